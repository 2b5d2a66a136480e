package config;

/**
 * describe : The CH347 series supports spi operation method and parameter configuration
 */
public class ChipConfig {
    //spi clock polarity
    private byte clockPolarity;
    //spi clock phase
    private byte clockPhase;
    //data storage order
    private byte bitOrder;
    //spi chip select
    private byte chipSelect;
    /**
     * number of data bits
     */
    private byte dataBits;
    /**
     * spi Frequency
     */
    private short frequency;
    /**
     * spi Write Timeout period
     */
    private int writeTimeout = 1000;
    /**
     * spi read Timeout period
     */
    private int readTimeout = 1000;

    /**
     * No setter checks its value; whatever is set is stored as-is. Unset byte fields and frequency
     * read as 0.
     */
    public byte getClockPolarity() {
        return clockPolarity;
    }

    public void setClockPolarity(byte clockPolarity) {
        this.clockPolarity = clockPolarity;
    }

    public byte getClockPhase() {
        return clockPhase;
    }

    public void setClockPhase(byte clockPhase) {
        this.clockPhase = clockPhase;
    }

    public byte getBitOrder() {
        return bitOrder;
    }

    public void setBitOrder(byte bitOrder) {
        this.bitOrder = bitOrder;
    }

    public byte getChipSelect() {
        return chipSelect;
    }

    public void setChipSelect(byte chipSelect) {
        this.chipSelect = chipSelect;
    }

    public short getFrequency() {
        return frequency;
    }

    /**
     * Stored as a short, so values above 32767 cannot be held.
     */
    public void setFrequency(short frequency) {
        this.frequency = frequency;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public void setDataBits(byte dataBits) {
        this.dataBits = dataBits;
    }

    /**
     * Defaults to 1000 when never set, unlike the SPI fields, which default to 0.
     */
    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
