/*
 * Mutable holder of SPI hardware init values, all short. Values are stored as given, with no range
 * checks, and start at zero. Java shorts are signed, so a 16-bit value above 0x7FFF reads back
 * negative; mask it with 0xFFFF to get the unsigned number.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * SPI 硬件初始化参数, the ten 16-bit fields at the start of the chip's SPI config block.
 */
public class SpiInitTypeDef {
    private short direction;
    private short mode;
    private short dataSize;
    private short cpol;
    private short cpha;
    private short nss;
    private short baudRatePrescaler;
    private short firstBit;
    private short crcPolynomial;

    public short getDirection() {
        return direction;
    }

    public void setDirection(short direction) {
        this.direction = direction;
    }

    public short getMode() {
        return mode;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }

    public short getDataSize() {
        return dataSize;
    }

    public void setDataSize(short dataSize) {
        this.dataSize = dataSize;
    }

    public short getCpol() {
        return cpol;
    }

    public void setCpol(short cpol) {
        this.cpol = cpol;
    }

    public short getCpha() {
        return cpha;
    }

    public void setCpha(short cpha) {
        this.cpha = cpha;
    }

    public short getNss() {
        return nss;
    }

    public void setNss(short nss) {
        this.nss = nss;
    }

    public short getBaudRatePrescaler() {
        return baudRatePrescaler;
    }

    public void setBaudRatePrescaler(short baudRatePrescaler) {
        this.baudRatePrescaler = baudRatePrescaler;
    }

    public short getFirstBit() {
        return firstBit;
    }

    public void setFirstBit(short firstBit) {
        this.firstBit = firstBit;
    }

    public short getCrcPolynomial() {
        return crcPolynomial;
    }

    public void setCrcPolynomial(short crcPolynomial) {
        this.crcPolynomial = crcPolynomial;
    }
}
