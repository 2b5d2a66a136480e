/*
 * Maps each supported chip to its product id under the shared vendor id, to its UART count and to
 * its SPI, I2C and JTAG flags. ChipEntityFactory uses serialCount and isSupportSPI to decide how
 * many UARTs to take from the USB descriptors, and the controllers check the flags before they run
 * a feature.
 */
package cn.zenmerel.ch347lib.chip;

/**
 * 支持的 WCH 芯片: USB ids, number of UARTs and the features each chip offers. The CH341 types
 * offer none of the CH347 features; they are driven through CH341Manager.
 */
public enum ChipType {
    CH339W(0x55E7, 1, true, true, true),
    CH341_A(0x5512, 0, false, false, false),
    CH341_B(0x5584, 0, false, false, false),
    CH341_F(0x55E9, 0, false, false, false),
    CH347F_MODE_1(0x55DE, 2, true, true, true),
    CH347F_MODE_2(0x55DF, 2, true, true, true),
    CH347T_MODE_1(0x55DA, 1, true, true, false),
    CH347T_MODE_2(0x55DB, 1, true, true, false),
    /**
     * Has one UART but none of the SPI, I2C or JTAG flags.
     */
    CHIP_CH346C_M0_M1(0x55E8, 1, false, false, false);

    /**
     * Every type shares this vendor id, so getVid returns the same value for all of them.
     */
    private static final int WCH_VID = 0x1A86;

    private final int pid;
    private final int serialCount;
    private final boolean spi;
    private final boolean i2c;
    private final boolean jtag;

    ChipType(int pid, int serialCount, boolean spi, boolean i2c, boolean jtag) {
        this.pid = pid;
        this.serialCount = serialCount;
        this.spi = spi;
        this.i2c = i2c;
        this.jtag = jtag;
    }

    public int getVid() {
        return WCH_VID;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }

    /**
     * UART support is derived from the count rather than stored, so the two cannot disagree.
     */
    public boolean isSupportUART() {
        return serialCount > 0;
    }

    public boolean isSupportSPI() {
        return spi;
    }

    public boolean isSupportI2C() {
        return i2c;
    }

    public boolean isSupportJTAG() {
        return jtag;
    }
}
