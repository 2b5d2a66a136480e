/*
 * Holds the SPI transfer limits and the SPI config together in one mutable bean. spiConfig starts
 * as a fresh SPIConfig, so getSpiConfig returns a usable object until setSpiConfig replaces it.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * SPI transfer limits and the SPI config last accepted by the chip.
 */
public class TransferConfig {
    /**
     * Stays 0 until setMaxDataLength is called.
     */
    private int maxDataLength;
    private short writePacketSize;
    private short readPacketSize;
    private SPIConfig spiConfig = new SPIConfig();

    public int getMaxDataLength() {
        return maxDataLength;
    }

    public void setMaxDataLength(int maxDataLength) {
        this.maxDataLength = maxDataLength;
    }

    public void setWritePacketSize(short writePacketSize) {
        this.writePacketSize = writePacketSize;
    }

    public void setReadPacketSize(short readPacketSize) {
        this.readPacketSize = readPacketSize;
    }

    public SPIConfig getSpiConfig() {
        return spiConfig;
    }

    public void setSpiConfig(SPIConfig spiConfig) {
        this.spiConfig = spiConfig;
    }
}
