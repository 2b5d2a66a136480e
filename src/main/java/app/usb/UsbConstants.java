/*
 * Holds fixed byte and int values. Hex values above 0x7F that are cast to byte are negative, and
 * several names share one value.
 */
package app.usb;

/**
 * USB常量定义
 */
public class UsbConstants {

    public static final int SIZE_32 = 32;

    public static final int LIMIT_200 = 200;

    /**
     * 31 is one less than SIZE_32.
     */
    public static final int PACKET_DATA_MAX = 31;

    public static final byte BYTE_75 = 0x75;  // 117

    public static final byte BYTE_AC = (byte) 0xAC;  // -84

    public static final byte BYTE_AD = (byte) 0xAD;  // -83

    /**
     * -85 is the byte form of 0xAB. BYTE_95 (-107), BYTE_C3 (-61), BYTE_AA (-86), BYTE_9A (-102),
     * BYTE_A1 (-95) and BYTE_A8 (-88) are likewise written as negative decimals.
     */
    public static final byte BYTE_AB = (byte)-85;

    public static final int SIZE_512 = 512;

    public static final byte BYTE_5F = 0x5F;  // 95

    public static final int TIMEOUT_1000 = 1000;

    public static final byte BYTE_C0 = (byte) 0xC0;  // -64

    public static final byte BYTE_B1 = (byte) 0xB1;  // -79

    public static final int SIZE_1K = 1024;  // 1KB

    public static final int SIZE_4K = 4096;  // 4KB

    public static final int SIZE_64K = 65536;  // 64KB
    /**
     * Math.min(0x3F, 32) gives 32, but the method call keeps this field from being a compile-time
     * constant.
     */
    public static final byte STREAM_CHUNK_MAX = (byte) Math.min(0x3F, SIZE_32);

    public static final byte BYTE_FF = (byte) 0xFF;

    public static final byte BYTE_95 = (byte)-107;

    public static final byte BYTE_C3 = (byte)-61;

    /**
     * BYTE_64 is 64, which is 0x40, the same value as BYTE_40_ALT and BYTE_40_B.
     */
    public static final byte BYTE_64 = (byte)64;

    public static final byte BYTE_80 = (byte)0x80;

    public static final byte BYTE_74 = (byte)0x74;

    public static final byte BYTE_60 = (byte)0x60;

    public static final byte BYTE_40_ALT = (byte)0x40;


    public static final byte BYTE_50 = (byte)0x50;

    public static final byte BYTE_0F = (byte)0x0F;

    public static final byte BYTE_00 = (byte)0x00;

    public static final byte BYTE_00_ALT = (byte)0x00;

    public static final byte BYTE_A6 = (byte)0xA6;

    public static final byte BYTE_A7 = (byte)0xA7;

    public static final byte BYTE_40_B = (byte)0x40;

    /**
     * BYTE_80_ALT equals BYTE_80, BYTE_00_ALT equals BYTE_00, and BYTE_C0_C and BYTE_C0_ALT both
     * equal BYTE_C0.
     */
    public static final byte BYTE_80_ALT = (byte)0x80;

    public static final byte BYTE_AA = (byte)-86;

    public static final byte BYTE_C0_C = (byte)0xC0;

    public static final byte BYTE_20 = (byte)0x20;

    public static final byte BYTE_C0_ALT = (byte)0xC0;

    public static final byte BYTE_9A = (byte)-102;

    public static final byte BYTE_A1 = (byte)-95;

    public static final byte BYTE_A8 = (byte)-88;
}
