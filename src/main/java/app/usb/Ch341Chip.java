package app.usb;

import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;

/** PLACEHOLDER: to be written (issue CH341 chip). */
public class Ch341Chip {

    public static void initialize(UsbTransport usbTransport) {
    }

    public static byte[] readChipData() {
        return null;
    }

    public static boolean writeByte(byte mode) {
        return false;
    }

    public static boolean readByte(byte mode) {
        return false;
    }

    public static boolean writeBlockFill(byte[] buffer, int length, byte mode) {
        return false;
    }

    public static boolean writeBlockMasked(byte[] buffer, int length, byte mode) {
        return false;
    }

    public static boolean readBlock(byte[] buffer, int length) {
        return false;
    }

    public static boolean writeBytes(byte[] buffer, int length) {
        return false;
    }

    public static boolean readBytes(byte[] buffer, int length) {
        return false;
    }

    public static boolean readBuffer(byte[] buffer, int length) {
        return false;
    }

    public static boolean readRegister(int address) {
        return false;
    }

    public static void writeRegister(int writeTimeout, int readTimeout) {
    }

    public static boolean checkStatus() {
        return false;
    }

    public static boolean writeBlockFillAlt(byte[] buffer, int length, byte mode) {
        return false;
    }

    public static boolean writeBlockMaskedAlt(byte[] buffer, int length, byte mode) {
        return false;
    }

    public static boolean writeFlag(byte mode) {
        return false;
    }

    public static boolean checkRegister(int delay) {
        return false;
    }

    public static int getMode() {
        return -1;
    }

    public static boolean setConfig(int enable, int dirOut, int dataOut) {
        return false;
    }

    public static boolean setPins(byte dirOut, byte dataOut) {
        return false;
    }

    public static boolean transferData(int address, byte[] writeBuffer, int readLength, byte[] readBuffer) {
        return false;
    }

    public static boolean readEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) {
        return false;
    }

    public static boolean writeEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) {
        return false;
    }

    public static boolean writeI2c(int chipSelect, int length, byte[] ioBuffer) {
        return false;
    }

    public static boolean transferI2c(int chipSelect, int length, byte[] inBuffer, byte[] outBuffer) {
        return false;
    }
}
