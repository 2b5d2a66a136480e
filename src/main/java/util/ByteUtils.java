package util;

import androidx.annotation.NonNull;

/**
 * describe :byte util
 */
public class ByteUtils {

    /**
     * Cut the byte array
     *
     * @param data  Source byte array to be cut
     * @param start Cut the starting position
     * @param len   Cut length
     * @return return the clipped byte, or null if the range does not fit
     */
    public static byte[] copyBytes(@NonNull byte[] data, int start, int len) {
        // With length 10, start 8 and len 2, two bytes are copied. With len 3 the result is null.
        if (data.length == 0 || start + len > data.length) {
            return null;
        }
        byte[] bytes = new byte[len];
        System.arraycopy(data, start, bytes, 0, len);
        return bytes;
    }

    /**
     * littleendian, uses at most the first 4 bytes
     */
    public static int bytesToIntLittle(byte[] bytes) {
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i > 3) break;
            // {0x01, 0x02} gives 0x0201 = 513. A fourth byte of 0x80 or more makes the int
            // negative.
            num |= ((bytes[i] & 0xff) << (8 * i));
        }
        return num;
    }

    /**
     * littleendian, reads length bytes starting at offset
     */
    public static int readIntLittle(byte[] receiveBuff, int offset, int length) {
        int num = 0;
        for (int i = 0; i < length; i++) {
            // No limit on length. Java masks shift counts to 5 bits, so a fifth byte would OR into
            // bits 0 to 7 again.
            num |= ((receiveBuff[offset + i] & 0xff) << (8 * i));
        }
        return num;
    }

    /**
     * bigendian, uses at most the last 4 bytes
     */
    public static int bytesToIntBig(byte[] bytes) {
        int num = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (i > 3) {
                break;
            }
            // {0x01, 0x02} gives 0x0102 = 258. Bytes before the last four are ignored.
            num |= ((bytes[bytes.length - i - 1] & 0xff) << (8 * i));
        }
        return num;
    }

    /**
     * bigendian
     */
    public static byte[] intToBytesBig(int num, int byteNum) {
        byte[] byteArray = new byte[byteNum];
        for (int ix = 0; ix < byteNum; ++ix) {
            int offset = 8 * (byteNum - ix - 1);
            // intToBytesBig(0x1234, 2) gives {0x12, 0x34}. Keep byteNum at 4 or less, since
            // offsets of 32 or more wrap.
            byteArray[ix] = (byte) ((num >> offset) & 0xFF);
        }

        return byteArray;
    }

    /**
     * littleendian, fills at most the first 4 bytes
     */
    public static byte[] intToBytesLittle(int num, int byteNum) {
        byte[] byteArray = new byte[byteNum];
        for (int ix = 0; ix < byteNum; ++ix) {
            // Bytes beyond index 3 stay zero. intToBytesLittle(0x1234, 6) gives {0x34, 0x12, 0, 0,
            // 0, 0}.
            if (ix > 3) {
                break;
            }
            int offset = 8 * ix;
            byteArray[ix] = (byte) ((num >> offset) & 0xFF);
        }
        return byteArray;
    }
}
