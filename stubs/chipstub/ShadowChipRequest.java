/*
 * Shadows UsbRequest so that queue and cancel hand the request to the ShadowChipConnection it was
 * initialized on, which completes it later.
 */
package chipstub;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;

/**
 * Stand-in for the USB chip: a UsbRequest queued on a ShadowChipConnection, completed by its
 * requestWait when the chip model has data for the endpoint.
 */
@Implements(UsbRequest.class)
public class ShadowChipRequest extends ShadowUsbRequest {
    @RealObject
    private UsbRequest realRequest;
    private ShadowChipConnection connection;
    private UsbEndpoint endpoint;
    private ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint) {
        connection = Shadow.extract(usbConnection);
        endpoint = usbEndpoint;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer byteBuffer) {
        buffer = byteBuffer;
        connection.queue(this);
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer byteBuffer, int length) {
        // The length is ignored here, unlike Android, where this call transfers only that many
        // bytes of the buffer.
        return queue(byteBuffer);
    }

    @Implementation
    protected boolean cancel() {
        connection.cancel(this);
        return true;
    }

    UsbRequest request() {
        return realRequest;
    }

    UsbEndpoint endpoint() {
        return endpoint;
    }

    ByteBuffer buffer() {
        return buffer;
    }
}
