package cn.zenmerel.driver.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.utils.FormatUtil;

import config.ChipConfig;
import util.DebugLog;

/**
 * @Description: 数据传输交互
 */
public class UsbTransport {

    /**
     * Shared by every method. setup must run before any transfer, and all callers use the same
     * connection and endpoints.
     */
    private static ChipConfig config;
    private static UsbEndpoint inEndpoint;
    private static UsbEndpoint outEndpoint;
    private static UsbDeviceConnection connection;

    public static void setup(ChipConfig chipConfig, UsbEndpoint chipInEndpoint, UsbEndpoint chipOutEndpoint, UsbDeviceConnection chipConnection) {
        config = chipConfig;
        inEndpoint = chipInEndpoint;
        outEndpoint = chipOutEndpoint;
        connection = chipConnection;
    }

    /**
     * Reads data packet by packet; each packet is preceded by a two-byte request
     * (bit order, packet length) on the out endpoint.
     */
    public static int readWithRequests(byte[] recvData, int length) {
        int readed_length_all = 0;
        byte[] pktInMpsize = new byte[2];
        byte[] pkt = new byte[4];

        // A length of zero or more than 4096 returns -1.
        if (length == 0 || length > 4096) return -1;

        // From frequency 32 up a packet is 0xE0 (224) bytes; the request byte carries it unsigned.
        int packetSize = config.getFrequency() >= 32 ? 0xE0 : 31;
        // With a packet size of 31, a length of 100 gives three full packets and a final request
        // for 7 bytes, four requests in all.
        int nLoopCount = length / packetSize;
        byte cmdSPI = config.getBitOrder();
        pkt[0] = cmdSPI;
        pkt[2] = cmdSPI;
        pktInMpsize[0] = cmdSPI;
        pkt[1] = (byte) packetSize;
        pkt[3] = (byte) (length - nLoopCount * packetSize);
        if (pkt[3] != 0) {
            nLoopCount++;
        }

        for (int i = 0; i < nLoopCount; ) {
            int mpsize_len;
            // i is advanced here, so the test is true only on the last pass, which asks for the
            // remainder.
            if ((++i) == nLoopCount && pkt[3] != 0) {
                pktInMpsize[1] = pkt[3];
                mpsize_len = pkt[3] & 0xFF;
            } else {
                pktInMpsize[1] = pkt[1];
                mpsize_len = pkt[1] & 0xFF;
            }
            byte[] recvPacket = new byte[mpsize_len];

            if (connection.bulkTransfer(outEndpoint, pktInMpsize, 2, config.getReadTimeout()) < 0) {
                return -1;
            }
            int readed_length = connection.bulkTransfer(inEndpoint, recvPacket, mpsize_len, config.getWriteTimeout());
            if (readed_length < 0) {
                return -1;
            }
            // A short read copies only what arrived, and the next packet lands right after it.
            // recvData must hold length bytes. Any failed transfer returns -1 and drops the count
            // read so far.
            System.arraycopy(recvPacket, 0, recvData, readed_length_all, readed_length);
            readed_length_all += readed_length;
        }
        return readed_length_all;
    }

    /**
     * Writes the data in 32-byte frames: one chip select byte followed by up to 31 data bytes.
     */
    public static boolean writeFramed(byte[] send_data, int length) {
        // 70 bytes gives two full 32-byte frames and a 9-byte frame, 73 bytes sent. The 4096-byte
        // staging buffer holds 128 frames, so length must not exceed 3968.
        int nLoopCount = length / 31;
        int LoopCount_re = length - nLoopCount * 31;
        int write_data_len = nLoopCount * 32;
        int j = 0, buff_pos = 0, buff_len = 0;
        byte[] buff = new byte[4096];
        for (int i = 0; i < write_data_len; i += 32) {
            buff[i] = config.getChipSelect();
            System.arraycopy(send_data, j, buff, i + 1, 31);
            j += 31;
            buff_pos = i + 32;
        }
        if (LoopCount_re != 0) {
            buff[buff_pos] = config.getChipSelect();
            System.arraycopy(send_data, j, buff, buff_pos + 1, LoopCount_re);
            buff_len = buff_pos + LoopCount_re + 1;
        } else {
            buff_len = buff_pos;
        }
        byte[] buff_use = new byte[buff_len];
        System.arraycopy(buff, 0, buff_use, 0, buff_len);
        DebugLog.logDebug("write data:" + buff_len + " " + FormatUtil.bytesToHexString(buff_use, buff_len));
        // All frames go out in one transfer; the result is true only if all of it was accepted.
        int requested = connection.bulkTransfer(outEndpoint, buff_use, buff_len, config.getReadTimeout());
        return requested == buff_len;
    }

    /**
     * Sends 1 to 4096 bytes in 1024-byte pieces, so 2500 gives 1024, 1024 and 452. A short send
     * returns false after the earlier pieces have already gone out.
     */
    public static boolean writeChunked(byte[] send_data, int length) {
        if (length > 4096 || length <= 0) {
            return false;
        }
        int offset = 0;
        int remaining = length;
        int payload_size = 1024;
        while (offset < length) {
            int currentChunk = Math.min(remaining, payload_size);
            byte[] chunk = new byte[currentChunk];
            System.arraycopy(send_data, offset, chunk, 0, currentChunk);
            int requested = connection.bulkTransfer(outEndpoint, chunk, chunk.length, config.getReadTimeout());
            if (requested != chunk.length) {
                return false;
            }
            offset += currentChunk;
            remaining -= currentChunk;
        }
        return true;

    }

    /**
     * Reads up to length bytes from the in endpoint in a single transfer.
     */
    public static int read(byte[] recvData, int length) {
        int readed_length = 0;
        if (length > 4096 || length == 0) {
            return -1;
        }
        // sync- receive data
        byte[] recvBuffer = new byte[length];
        // One transfer may return fewer than length bytes; only those are copied to the start of
        // recvData.
        readed_length = connection.bulkTransfer(inEndpoint, recvBuffer, length, config.getWriteTimeout());
        if (readed_length < 0) {
            return -1;
        }
        System.arraycopy(recvBuffer, 0, recvData, 0, readed_length);
        return readed_length;
    }


    /**
     * Sends data on a background thread while reading nPacketRead packets of 32 bytes.
     */
    public static int transferPipelined(byte[] bufWrite, byte[] result_data, int nRead, int nPacketRead, int nPacketWrite){
        int total_receive_data_length = 0;
        // With nRead 32 and nPacketRead 4 the buffer is 128 bytes. At least 32 is kept so that one
        // 32-byte read fits.
        int receive_length = nRead * nPacketRead;
        if(nPacketWrite > 4096 || receive_length > 4096){
            return -1;
        }
        if(receive_length < 32){
            receive_length = 32;
        }
        byte[] buf = new byte[receive_length];
        int write_length = Math.min(nPacketWrite, 1024);
        // Sends only the first min(nPacketWrite, 1024) bytes of bufWrite. The thread is not joined,
        // so the return value does not show whether the write finished, and a failed send just
        // ends it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                while (offset < write_length) {
                    int sent = connection.bulkTransfer(outEndpoint, bufWrite, offset, write_length - offset,
                            config.getReadTimeout());
                    if (sent < 0) {
                        break;
                    }
                    offset = offset + sent;
                }
            }
        }).start();

        for (int i = 0; i < nPacketRead; i++) {
            // Each read asks for 32 bytes at the running offset, or what is left of the buffer
            // when that is less. A failed read adds nothing and the loop moves on.
            int rawRead = connection.bulkTransfer(inEndpoint, buf, total_receive_data_length, Math.min(32, receive_length - total_receive_data_length), config.getWriteTimeout());
            if (rawRead >= 0) {
                total_receive_data_length += rawRead;
            }
        }
        System.arraycopy(buf, 0, result_data, 0, total_receive_data_length);

        return total_receive_data_length;
    }
}
