/*
 * Holds the byte, short and int values used for chip registers, commands, flags, modes, buffer
 * sizes and ports. Most are compile-time constants, so the compiler copies each value into the
 * code that uses it. Hex values above 0x7F that are cast to byte are negative in Java, so compare
 * them with another byte, or mask with 0xFF before comparing with an int. Several names share one
 * value, so a value read back cannot tell those names apart.
 */
package app.chip;

/**
 * 芯片寄存器常量定义
 */
public class ChipRegisterConstants {

    // ==================== 字节值常量 ====================
    public static final byte VALUE_0 = 0x00;
    public static final byte VALUE_32 = 0x20;
    public static final byte VALUE_48 = 0x30;
    /**
     * (byte) 0xFF is -1, and widened to int it stays -1, so (VALUE_FF & 0xFF) is needed to get
     * 255.
     */
    public static final byte VALUE_FF = (byte) 0xFF;

    // ==================== 偏移量常量 ====================
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
    public static final byte CODE_0 = 0;
    public static final byte CODE_1 = 1;

    // ==================== 移位常量 ====================
    public static final byte SHIFT_8 = 8;

    // ==================== 掩码常量 ====================
    public static final byte MASK_80 = (byte) 0x80;
    public static final byte MASK_C0 = (byte) 0xC0;
    /**
     * Math.min(0x3F, 0x20) gives 32, but the method call keeps this field from being a
     * compile-time constant, so it cannot be used as a switch case label.
     */
    public static final byte I2C_CHUNK_MAX = (byte) Math.min(0x3F, VALUE_32);
    public static final byte MASK_63 = 63;
    public static final byte MASK_96 = (byte) 96;
    public static final byte MASK_64 = (byte) 64;
    public static final byte CMD_I2C_DELAY_MS = (byte) 80;
    public static final byte MASK_0F = 0x0F;

    // ==================== 标志值常量 ====================
    public static final byte FLAG_W1 = 0x01;
    /**
     * FLAG_Q1, FLAG_L and FLAG_N all equal FLAG_W1 (1), and the six flags below all equal 0, so a
     * byte compared against them cannot tell same-valued names apart.
     */
    public static final byte FLAG_Q1 = 0x01;
    public static final byte FLAG_L = 0x01;
    public static final byte FLAG_N = 0x01;

    public static final byte FLAG_X = 0x00;
    public static final byte FLAG_Z = 0x00;
    public static final byte FLAG_M = 0x00;
    public static final byte FLAG_V = 0x00;
    public static final byte FLAG_K = 0x00;
    public static final byte FLAG_T = 0x00;

    /**
     * The pairs FLAG_Y32/FLAG_R32, FLAG_P2/FLAG_U2 and FLAG_S16/FLAG_O16 each share one value.
     */
    public static final byte FLAG_Y32 = (byte) 32;
    public static final byte FLAG_R32 = (byte) 32;

    public static final byte FLAG_P2 = (byte)2;
    public static final byte FLAG_U2 = (byte)2;

    public static final byte FLAG_S16 = (byte)16;
    public static final byte FLAG_O16 = (byte)16;
    // ==================== 命令常量 ====================
    public static final byte CMD_C0 = (byte) 0xC0;
    /**
     * As signed bytes, CMD_C0 to CMD_C4 hold -64 to -60 and CMD_D0 to CMD_D4 hold -48 to -44. For
     * example, CMD_C1 == 0xC1 is false because 0xC1 is the int 193, while (CMD_C1 & 0xFF) == 0xC1
     * is true.
     */
    public static final byte CMD_C1 = (byte) 0xC1;
    public static final byte CMD_C2 = (byte) 0xC2;
    public static final byte CMD_C3 = (byte) 0xC3;
    public static final byte CMD_C4 = (byte) 0xC4;

    public static final byte CMD_D0 = (byte) 0xD0;
    public static final byte CMD_D1 = (byte) 0xD1;
    public static final byte CMD_D2 = (byte) 0xD2;
    public static final byte CMD_D3 = (byte) 0xD3;
    public static final byte CMD_D4 = (byte) 0xD4;

    public static final byte CMD_I2C_STREAM = (byte) 0xAA;
    /**
     * 117 and 116 are 0x75 and 0x74, written in decimal unlike the hex command values above.
     */
    public static final byte CMD_I2C_STOP = (byte) 117;
    public static final byte CMD_I2C_START = (byte) 116;

    // ==================== 状态值常量 ====================
    public static final byte STATUS_D0 = (byte) 0x95;
    public static final byte REQ_WRITE_REGISTER = (byte) 0x9A;
    /**
     * STATUS_F0 holds the same value as CMD_C2 (0xC2, which is -62 as a byte).
     */
    public static final byte STATUS_F0 = (byte) 0xC2;
    public static final byte STATUS_G0 = (byte) 0xC5;

    // ==================== 模式常量 ====================
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final int COUNT_3 = 3;

    // ==================== 缓冲区常量 ====================
    public static final int BUFFER_SIZE_4K = 0x1000;           // 4KB
    public static final int MAX_FREQUENCY = 0x400000;
    public static final int BUFFER_32 = 32;                               // 32字节
    public static final int BUFFER_512 = 512;                             // 512字节
    public static final int BUFFER_4K_ALT = 4096;                           // 4KB
    public static final int BUFFER_1K = 1024;                             // 1KB
    public static final int BUFFER_1K_ALT = 1024;                             // 1KB
    public static final int BUFFER_128 = 128;                             // 128字节
    /**
     * 0x100000 is 1,048,576, and Ch347Session.writeData rejects counts above it.
     */
    public static final int BUFFER_1M = 0x100000;                      // 1MB

    // ==================== 命令索引常量 ====================
    public static final int CMD_202 = 202;
    /**
     * These indexes are ints because 201 to 226 exceed the byte maximum of 127 and would turn
     * negative if cast to byte.
     */
    public static final int CMD_201 = 201;
    public static final int CMD_203 = 203;
    public static final int CMD_204 = 204;
    public static final int CMD_205 = 205;
    public static final int CMD_218 = 218;
    public static final int CMD_225 = 225;
    public static final int CMD_226 = 226;

    // ==================== 端口常量 ====================
    public static final short PORT_0 = 0;
    public static final short PORT_0_ALT = 0;
    public static final short PORT_0_B = 0;
    public static final short PORT_1 = 1;
    public static final short PORT_2 = 2;
    /**
     * 260 fits in a short but not in a byte.
     */
    public static final short PORT_260 = 260;

    // ==================== 寄存器常量 ====================
    public static final byte REG_21 = (byte)21;
    public static final byte REG_22 = (byte)22;
    public static final byte REG_23 = (byte)23;
    public static final byte REG_24 = (byte)24;
    /**
     * 0x0011 and 0x0013 are int literals that a byte field accepts without a cast because they are
     * constants within -128..127.
     */
    public static final byte REG_17 = 0x0011; // 17
    public static final byte REG_19 = 0x0013; // 19

    // ==================== 时钟常量 ====================
    public static final int CLOCK_60MHZ = 60000000;
    public static final int CLOCK_218K = 218750;

}
