/*
 * Plain mutable holder of SPI settings with no validation: each setter stores what it is given and
 * each getter returns it, so any field never set stays zero. The example sets only iMode and
 * iSpiOutDefaultData. Because the fields are byte or short, callers cast wider values, and bits
 * above the type are dropped; for example 0xFF stored as a byte reads back as -1.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * SPI 配置, built by the caller for CH347SPI_Init and returned by CH347SPI_GetCfg.
 */
public class SPIConfig {
    private byte iMode;
    private byte iClock;
    private byte iByteOrder;
    private short iSpiWriteReadInterval;
    private byte iSpiOutDefaultData;
    /**
     * A short, unlike the byte polarity fields below, so the chip-select value can use more than 8
     * bits.
     */
    private short iChipSelect;
    private byte CS1Polarity;
    private byte CS2Polarity;
    private short iIsAutoDeativeCS;
    private short iActiveDelay;
    /**
     * An int, while iActiveDelay is a short, so the two delays have different ranges.
     */
    private int iDelayDeactive;

    public byte getiMode() {
        return iMode;
    }

    public void setiMode(byte iMode) {
        this.iMode = iMode;
    }

    public byte getiClock() {
        return iClock;
    }

    public void setiClock(byte iClock) {
        this.iClock = iClock;
    }

    public byte getiByteOrder() {
        return iByteOrder;
    }

    public void setiByteOrder(byte iByteOrder) {
        this.iByteOrder = iByteOrder;
    }

    public short getiSpiWriteReadInterval() {
        return iSpiWriteReadInterval;
    }

    public void setiSpiWriteReadInterval(short iSpiWriteReadInterval) {
        this.iSpiWriteReadInterval = iSpiWriteReadInterval;
    }

    public byte getiSpiOutDefaultData() {
        return iSpiOutDefaultData;
    }

    public void setiSpiOutDefaultData(byte iSpiOutDefaultData) {
        this.iSpiOutDefaultData = iSpiOutDefaultData;
    }

    public short getiChipSelect() {
        return iChipSelect;
    }

    public void setiChipSelect(short iChipSelect) {
        this.iChipSelect = iChipSelect;
    }

    public byte getCS1Polarity() {
        return CS1Polarity;
    }

    public void setCS1Polarity(byte CS1Polarity) {
        this.CS1Polarity = CS1Polarity;
    }

    public byte getCS2Polarity() {
        return CS2Polarity;
    }

    public void setCS2Polarity(byte CS2Polarity) {
        this.CS2Polarity = CS2Polarity;
    }

    public short getiIsAutoDeativeCS() {
        return iIsAutoDeativeCS;
    }

    public void setiIsAutoDeativeCS(short iIsAutoDeativeCS) {
        this.iIsAutoDeativeCS = iIsAutoDeativeCS;
    }

    public short getiActiveDelay() {
        return iActiveDelay;
    }

    public void setiActiveDelay(short iActiveDelay) {
        this.iActiveDelay = iActiveDelay;
    }

    public int getiDelayDeactive() {
        return iDelayDeactive;
    }

    public void setiDelayDeactive(int iDelayDeactive) {
        this.iDelayDeactive = iDelayDeactive;
    }
}
