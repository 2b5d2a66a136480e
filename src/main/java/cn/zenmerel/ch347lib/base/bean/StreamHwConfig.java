/*
 * Java copy of the chip's SPI config block, with an init part, write-read interval, default out
 * byte, other settings and reserved bytes.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * The chip's SPI config block, as read and written with the 0xCA / 0xC0 commands.
 */
public class StreamHwConfig {
    /**
     * Created once with no setter, so its fields are changed in place through the getter.
     */
    private SpiInitTypeDef spiInitTypeDef = new SpiInitTypeDef();
    private short spiWriteReadInterval;
    private byte spiOutDefaultData;
    private byte otherCfg;
    /**
     * Starts as 4 zero bytes. setReserved stores the array it is given, not a copy, so the
     * caller's later changes show up here.
     */
    private byte[] reserved = new byte[4];

    public SpiInitTypeDef getSpiInitTypeDef() {
        return spiInitTypeDef;
    }

    public short getSpiWriteReadInterval() {
        return spiWriteReadInterval;
    }

    public void setSpiWriteReadInterval(short spiWriteReadInterval) {
        this.spiWriteReadInterval = spiWriteReadInterval;
    }

    public byte getSpiOutDefaultData() {
        return spiOutDefaultData;
    }

    public void setSpiOutDefaultData(byte spiOutDefaultData) {
        this.spiOutDefaultData = spiOutDefaultData;
    }

    public byte getOtherCfg() {
        return otherCfg;
    }

    public void setOtherCfg(byte otherCfg) {
        this.otherCfg = otherCfg;
    }

    public byte[] getReserved() {
        return reserved;
    }

    public void setReserved(byte[] reserved) {
        this.reserved = reserved;
    }
}
