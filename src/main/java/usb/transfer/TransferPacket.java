/*
 * Holds one received buffer with its endpoint and the count of valid bytes. The array is stored as
 * given, not copied, and may be longer than length.
 */
package usb.transfer;

import android.hardware.usb.UsbEndpoint;

/**
 * @Description 传输的包
 */
public class TransferPacket {

    /**
     * 接收到数据的端口
     */
    private UsbEndpoint endpoint;
    /**
     * 从缓冲区提取的数据包
     */
    private byte[] data;
    /**
     * 有效数据长度
     */
    private int length;

    public TransferPacket(UsbEndpoint endpoint, byte[] data, int length) {
        this.endpoint = endpoint;
        this.data = data;
        this.length = length;
    }

    public UsbEndpoint getEndpoint() {
        return endpoint;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

}
