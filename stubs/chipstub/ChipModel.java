package chipstub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB chip: the base of the chip models that ShadowChipConnection hands every
 * transfer to. A model parses what the library sends and queues its answers on IN endpoints,
 * where bulk reads and queued UsbRequests pick them up.
 */
public abstract class ChipModel {
    private final Map<Integer, ArrayDeque<byte[]>> inPackets = new HashMap<>();
    /** HID chips deliver one frame per read; the others read as a byte stream. */
    private final boolean packetReads;
    private int openConnections;

    protected ChipModel(boolean packetReads) {
        this.packetReads = packetReads;
    }

    /** A vendor control request; returns the byte count, or -1 when the chip stalls it. */
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    /** Everything the library wrote to an OUT endpoint, in one call per bulk transfer. */
    public abstract void bulkOut(UsbEndpoint endpoint, byte[] data);

    public boolean claim(UsbInterface usbInterface) {
        return true;
    }

    synchronized void connectionOpened() {
        openConnections++;
    }

    synchronized void connectionClosed() {
        openConnections--;
    }

    /** Connections opened on this chip and not closed yet. */
    public synchronized int openConnections() {
        return openConnections;
    }

    /** Queues an answer on an IN endpoint. */
    protected synchronized void send(UsbEndpoint endpoint, byte[] data) {
        inPackets.computeIfAbsent(endpoint.getAddress(), k -> new ArrayDeque<>()).add(data);
        notifyAll();
    }

    public synchronized boolean hasData(UsbEndpoint endpoint) {
        ArrayDeque<byte[]> queue = inPackets.get(endpoint.getAddress());
        return queue != null && !queue.isEmpty();
    }

    /** Waits up to timeoutMs for data on an IN endpoint; -1 when none came. */
    public synchronized int bulkIn(UsbEndpoint endpoint, byte[] buffer, int offset, int length, long timeoutMs) {
        long deadline = System.currentTimeMillis() + Math.max(timeoutMs, 1);
        while (!hasData(endpoint)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        ArrayDeque<byte[]> queue = inPackets.get(endpoint.getAddress());
        int done = 0;
        // Unless packetReads is set, one read takes queued answers one after another until the
        // buffer is full; a real USB bulk read stops at the first short packet, so two short
        // answers never merge into one read there.
        while (done < length && !queue.isEmpty()) {
            byte[] packet = queue.poll();
            int n = Math.min(packet.length, length - done);
            System.arraycopy(packet, 0, buffer, offset + done, n);
            done += n;
            if (n < packet.length) {
                byte[] rest = new byte[packet.length - n];
                System.arraycopy(packet, n, rest, 0, rest.length);
                queue.addFirst(rest);
            }
            if (packetReads) {
                break;
            }
        }
        return done;
    }

    static boolean isIn(UsbEndpoint endpoint) {
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN;
    }
}
