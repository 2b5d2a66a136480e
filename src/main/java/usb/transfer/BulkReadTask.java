/*
 * Runs a receive loop on its own thread that repeatedly bulk-reads one max-size packet from a
 * single endpoint and puts each successful read into the global TransferQueue. It is running from
 * construction until stop, so the task can be handed straight to a thread. Failed reads are
 * retried after a short or long pause chosen at construction.
 */
package usb.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

/**
 * @Description 接收任务
 */
public class BulkReadTask implements Runnable {

    /**
     * 从机的端点
     */
    private UsbEndpoint endpoint;
    private UsbDeviceConnection connection;
    /**
     * 包长度
     */
    private int packetSize;
    /**
     * 传输失败后是否快速重试
     */
    private boolean fastRetry;
    /**
     * Cleared by stop from another thread; the loop notices only after the current transfer (up to
     * 200 ms) or pause ends.
     */
    private volatile boolean running = false;

    public BulkReadTask(@NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint, boolean fastRetry) {
        this.endpoint = endpoint;
        this.connection = connection;
        this.fastRetry = fastRetry;
        packetSize = endpoint.getMaxPacketSize();
        running = true;
    }

    private void sleepQuietly(long millis, int nanos) {
        try {
            Thread.sleep(millis, nanos);
        } catch (InterruptedException e) {
        }
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        byte[] readBytes;
        int readLength;
        while (running) {
            // A new array each pass, because the queued packet keeps a reference to it.
            readBytes = new byte[packetSize];
            readLength = connection.bulkTransfer(endpoint, readBytes, readBytes.length, 200);
            // Only negative results are errors; a zero-length read is still queued.
            if (readLength < 0) {
                if (fastRetry) {
                    // 100 microseconds in fast-retry mode, otherwise 100 milliseconds.
                    sleepQuietly(0, 100_000);
                } else {
                    sleepQuietly(100, 0);
                }
                continue;
            }
            // May block while the queue holds 2000 packets, which also delays noticing stop.
            TransferQueue.enqueue(endpoint, readBytes, readLength);
        }
    }

}
