/*
 * Converts between byte arrays and their text or fixed-width integer forms: hex dumps with a space
 * after each byte, hex text parsed back into bytes, strings encoded as hex codes, and 16-, 32- and
 * 64-bit values packed or unpacked in a chosen byte order. All methods are static and keep no
 * state, so they can be called in any order. The numeric conversions go through a fresh ByteBuffer
 * each time, and the two 16-bit helpers swap the bytes of a short directly.
 */
package cn.zenmerel.ch347lib.utils;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * description：格式化工具类
 */
public class FormatUtil {

    /**
     * Returns "" for a null or empty array or when length exceeds the array. Otherwise each of the
     * first length bytes becomes two uppercase digits and a space, so {0x0A, -1} gives "0A FF "
     * with a trailing space.
     */
    public static String bytesToHexString(byte[] src, int length) {
        if (src == null || src.length == 0) {
            return "";
        }
        if (length > src.length) {
            return "";
        }
        int tmpLength = Math.min(src.length, length);
        StringBuffer stringBuffer = new StringBuffer(tmpLength);
        String hex;
        for (int i = 0; i < tmpLength; i++) {
            // Masking with 0xFF keeps negative bytes from printing as eight-digit sign-extended
            // ints.
            hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2) {
                stringBuffer.append(0);
            }
            hex = hex.toUpperCase() + " ";
            stringBuffer.append(hex);
        }
        return stringBuffer.toString();
    }

    /**
     * Same output as the two-argument form, but starting at index during. The length check
     * compares against the whole array, and the count is then clipped to what remains after
     * during: a 10-byte array with during 8 and length 5 prints bytes 8 and 9 only.
     */
    public static String bytesToHexString(byte[] src, int during, int length) {
        if (src == null || src.length == 0) {
            return "";
        }
        if (length > src.length) {
            return "";
        }
        int tmpLength = Math.min(src.length - during, length);
        StringBuffer stringBuffer = new StringBuffer(tmpLength);
        String hex;
        for (int i = during; i < tmpLength + during; i++) {
            hex = Integer.toHexString(src[i] & 0xFF);
            if (hex.length() < 2) {
                stringBuffer.append(0);
            }
            hex = hex.toUpperCase() + " ";
            stringBuffer.append(hex);
        }
        return stringBuffer.toString();
    }

    /**
     * Spaces are skipped. Any other character that is not a hex digit leaves its nibble at 0.
     * Returns an empty array when no characters remain.
     */
    public static byte[] hexStringToBytes(@NonNull String hex) {
        if (hex == null) return new byte[0];
        char[] tempChar = new char[hex.length()];
        char[] hexChars = hex.toCharArray();
        int nMax = hexChars.length;
        int nIndex = 0;
        for (int i = 0; i < nMax; i++) {
            char ch = hexChars[i];
            if (ch == ' ') {
                continue;
            }
            tempChar[nIndex] = ch;
            nIndex++;
        }
        // An odd digit count is rounded up to an even one, so the last digit becomes a high nibble
        // over a zero low nibble: "ABC" fills buf with 10, 11, 12, 0 and yields 0xAB, 0xC0.
        int nNum = nIndex % 2 == 0 ? nIndex : nIndex + 1;

        if (nNum == 0) return new byte[0];
        int[] buf = new int[nNum];
        // The padding nibble must be zero for the odd-length case.
        buf[nNum - 1] = 0;
        for (int i = 0; i < nIndex; i++) {
            char ch = tempChar[i];
            if (ch >= '0' && ch <= '9') {
                buf[i] = ch - '0';
                continue;
            }
            if (ch >= 'a' && ch <= 'f') {
                buf[i] = ch - 'a' + 10;
                continue;
            }
            if (ch >= 'A' && ch <= 'F') {
                buf[i] = ch - 'A' + 10;
            }
        }
        nMax = nNum / 2;
        byte[] ret = new byte[nMax];
        for (int i = 0; i < nMax; i++) {
            // Each pair of nibbles forms one byte, high nibble first.
            ret[i] = (byte) (buf[i * 2] * 16 + buf[i * 2 + 1]);
        }
        return ret;
    }

    /**
     * 将字符串编码成16进制数字
     */
    public static String string2HexString(String strPart) {
        // Each char's code is appended as lowercase hex with no padding or separator, so chars
        // below 0x10 give one digit and chars above 0xFF give three or four. "AB" gives "4142".
        String hexString = "";
        for (int i = 0; i < strPart.length(); i++) {
            int ch = strPart.charAt(i);
            String strHex = Integer.toHexString(ch);
            hexString = hexString + strHex;
        }
        return hexString;
    }

    /**
     * 将16进制数字解码成字符串（GBK）
     */
    public static String hexString2String(String hexString) {
        // Spaces are removed first, and a trailing odd digit is dropped by the length / 2 sizing.
        // A pair that fails to parse is logged and left as byte 0. "41 42" decodes to "AB". If GBK
        // decoding throws, the space-stripped hex text is returned instead.
        if (hexString != null && !hexString.equals("")) {
            hexString = hexString.replace(" ", "");
            byte[] baKeyword = new byte[hexString.length() / 2];
            for (int i = 0; i < baKeyword.length; i++) {
                try {
                    baKeyword[i] = (byte) (0xff & Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                hexString = new String(baKeyword, "gbk");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return hexString;
        } else {
            return "";
        }
    }

    /**
     * Uses ByteBuffer's default big-endian order, so bytes 00 00 01 02 give 258. After flip,
     * getInt needs four bytes before the limit, so len must be 4.
     */
    public static int bytes2Int(byte[] bytes, int off, int len) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.put(bytes, off, len);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getInt();
    }

    /**
     * 258 becomes 02 01 00 00. array() returns the whole backing array, so the flip has no effect
     * on the result.
     */
    public static byte[] intToBytesLittleEndian(int x) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    /**
     * 258 becomes 00 00 01 02.
     */
    public static byte[] intToBytesBigEndian(int x) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    /**
     * Exactly four bytes are copied from off, so off + 4 must not pass the array end. 02 01 00 00
     * gives 258.
     */
    public static int bytesToIntLittleEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[4];
        System.arraycopy(bytes, off, bInt, 0, 4);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getInt();
    }

    public static int bytesToIntBigEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[4];
        System.arraycopy(bytes, off, bInt, 0, 4);
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getInt();
    }

    /**
     * Two bytes, low byte first: 0x1234 becomes 34 12.
     */
    public static byte[] shortToBytesLittleEndian(short x) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    public static byte[] shortToBytesBigEndian(short x) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putShort(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    /**
     * Bytes 34 12 read from off give 0x1234.
     */
    public static short bytesToShortLittleEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[2];
        System.arraycopy(bytes, off, bInt, 0, 2);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getShort();
    }

    /**
     * Bytes 12 34 read from off give 0x1234.
     */
    public static short bytesToShortBigEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[2];
        System.arraycopy(bytes, off, bInt, 0, 2);
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getShort();
    }


    /**
     * Eight bytes, least significant first.
     */
    public static byte[] longToBytesLittleEndian(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    public static byte[] longToBytesBigEndian(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(x);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.array();
    }

    /**
     * Exactly eight bytes are read from off, so off + 8 must fit inside the array.
     */
    public static long bytesToLongLittleEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[8];
        System.arraycopy(bytes, off, bInt, 0, 8);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getLong();
    }

    public static long bytesToLongBigEndian(byte[] bytes, int off) {
        byte[] bInt = new byte[8];
        System.arraycopy(bytes, off, bInt, 0, 8);
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(bInt);
        ((Buffer) buffer).flip();//需要调用flip方法，做复位操作，把指向一会操作之后的位置指向0去
        return buffer.getLong();
    }


    /**
     * Swaps the two bytes on every call, whatever the host order: 0x1234 becomes 0x3412. The short
     * is sign-extended when promoted to int, and the 0x00FF mask after >>> 8 drops those extra
     * bits.
     */
    public static short le16toh(short src) {
        return (short) (((src & 0x00FF) << 8) | ((src >>> 8) & 0x00FF));
    }

    /**
     * Same swap as le16toh, so applying either one twice restores the input.
     */
    public static short htole16(short src) {
        return (short) (((src & 0x00FF) << 8) | ((src >>> 8) & 0x00FF));
    }

}
