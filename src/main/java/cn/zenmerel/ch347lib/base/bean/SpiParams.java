/*
 * Holds the SPI state of one chip between calls: firmware version, clock, mode, data bits, bit
 * order and the chunked flag. The nested TransferConfig and JtagParams are created with the object
 * and have no setters.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * Per-chip SPI state kept between calls.
 */
public class SpiParams {
    private int firmwareVersion;
    private int clockFrequency;
    private byte clockMode;
    private byte dataBits;
    private byte bitOrder;
    private boolean chunkedTransfer;
    /**
     * Created once with no setter, so callers change it in place through the getter, and every
     * caller of getTransferConfig sees the same instance.
     */
    private TransferConfig transferConfig = new TransferConfig();
    /**
     * The same rule applies as for transferConfig: one instance for the life of this object,
     * changed in place.
     */
    private JtagParams jtagParams = new JtagParams();

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public int getClockFrequency() {
        return clockFrequency;
    }

    public void setClockFrequency(int clockFrequency) {
        this.clockFrequency = clockFrequency;
    }

    public byte getClockMode() {
        return clockMode;
    }

    public void setClockMode(byte clockMode) {
        this.clockMode = clockMode;
    }

    public byte getDataBits() {
        return dataBits;
    }

    public void setDataBits(byte dataBits) {
        this.dataBits = dataBits;
    }

    public byte getBitOrder() {
        return bitOrder;
    }

    public void setBitOrder(byte bitOrder) {
        this.bitOrder = bitOrder;
    }

    public boolean isChunkedTransfer() {
        return chunkedTransfer;
    }

    public void setChunkedTransfer(boolean chunkedTransfer) {
        this.chunkedTransfer = chunkedTransfer;
    }

    public TransferConfig getTransferConfig() {
        return transferConfig;
    }

    public JtagParams getJtagParams() {
        return jtagParams;
    }

}
