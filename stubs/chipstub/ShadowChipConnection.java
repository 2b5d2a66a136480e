package chipstub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the USB chip: the pipe between the library and the chip model. Control and bulk
 * transfers, interface claims, the UsbRequest queue and the close of a connection go to the model of
 * the device it was opened on.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowChipConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private final List<ShadowChipRequest> queued = new ArrayList<>();
    private boolean closed;

    private ChipModel model() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return StubUsb.modelOf(device);
    }

    @Implementation
    protected void close() {
        if (!closed) {
            closed = true;
            model().connectionClosed();
        }
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Android's claim can fail and return false; here the model decides, and ChipModel always
        // allows it.
        return model().claim(usbInterface);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return model().control(requestType, request & 0xFF, value & 0xFFFF, index & 0xFFFF, buffer, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        byte[] part = new byte[length];
        if (buffer != null) {
            System.arraycopy(buffer, offset, part, 0, length);
        }
        int n = controlTransfer(requestType, request, value, index, buffer == null ? null : part, length, timeout);
        if (buffer != null && n > 0) {
            System.arraycopy(part, 0, buffer, offset, n);
        }
        return n;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (ChipModel.isIn(endpoint)) {
            // Android treats a bulk timeout of 0 as no limit; here a 0 or negative timeout waits
            // 1000 ms, then -1 comes back if nothing arrived.
            return model().bulkIn(endpoint, buffer, offset, length, timeout <= 0 ? 1000 : timeout);
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        model().bulkOut(endpoint, data);
        return length;
    }

    @Implementation
    protected UsbRequest requestWait() {
        try {
            // Android's requestWait() blocks until a request completes; this one gives up after
            // 100 ms and returns null.
            return requestWait(0);
        } catch (TimeoutException e) {
            return null;
        }
    }

    /** Completes the first queued request whose endpoint has data; a wait of 0 gives up at 100 ms. */
    @Implementation
    protected UsbRequest requestWait(long timeout) throws TimeoutException {
        long deadline = System.currentTimeMillis() + (timeout <= 0 ? 100 : timeout);
        ChipModel model = model();
        while (System.currentTimeMillis() < deadline) {
            ShadowChipRequest ready = null;
            synchronized (queued) {
                for (ShadowChipRequest request : queued) {
                    if (model.hasData(request.endpoint())) {
                        ready = request;
                        break;
                    }
                }
                queued.remove(ready);
            }
            if (ready != null) {
                ByteBuffer buffer = ready.buffer();
                byte[] data = new byte[buffer.remaining()];
                int n = model.bulkIn(ready.endpoint(), data, 0, data.length, 1);
                buffer.put(data, 0, Math.max(n, 0));
                return ready.request();
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new TimeoutException();
    }

    void queue(ShadowChipRequest request) {
        synchronized (queued) {
            queued.add(request);
        }
    }

    void cancel(ShadowChipRequest request) {
        synchronized (queued) {
            queued.remove(request);
        }
    }
}
