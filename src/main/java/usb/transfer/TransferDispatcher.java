/*
 * Drains the global TransferQueue on its own thread and hands each packet to the current listener.
 * The loop runs only after setListener, so starting run earlier makes it exit at once; when the
 * queue is empty it pauses about 10 microseconds and polls again.
 */
package usb.transfer;

import android.hardware.usb.UsbEndpoint;

/**
 * @Description 从传输队列取出数据包并分发给监听者
 */
public class TransferDispatcher implements Runnable {

    public interface Listener {
        void onData(UsbEndpoint endpoint, byte[] data, int length);
    }

    private volatile Listener listener;
    private volatile boolean running = false;

    private void sleepQuietly(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // Also arms the loop, so setListener must precede starting the thread.
        running = true;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        TransferPacket packet;
        while (running) {
            packet = TransferQueue.dequeue();
            if (packet != null) {
                // Read once into a local so a concurrent change to null cannot slip in between the
                // check and the call.
                Listener current = listener;
                if (current != null) {
                    // Runs on the dispatcher thread; a slow listener holds up every later packet.
                    current.onData(packet.getEndpoint(), packet.getData(), packet.getLength());
                }
            } else {
                sleepQuietly(0, 10_000);
            }
        }
    }

}
