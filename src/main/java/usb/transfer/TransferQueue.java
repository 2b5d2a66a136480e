package usb.transfer;

import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * @Description 接收数据包的全局队列
 */
public class TransferQueue {

    /**
     * One static, bounded, fair queue shared by every reader and the dispatcher; fairness grants
     * blocked enqueue calls access in arrival order.
     */
    private static ArrayBlockingQueue<TransferPacket> queue = new ArrayBlockingQueue<>(2000, true);

    public static void enqueue(UsbEndpoint endpoint, byte[] data, int length) {
        TransferPacket pack = new TransferPacket(endpoint, data, length);
        try {
            // Blocks while the queue is full; an interrupt while waiting drops the packet
            // silently.
            queue.put(pack);
        } catch (InterruptedException e) {
        }
    }

    public static TransferPacket dequeue() {
        // Never waits: returns null when empty.
        return queue.poll();
    }

    public static int size() {
        return queue.size();
    }

    public static void clear() {
        queue.clear();
    }

}
