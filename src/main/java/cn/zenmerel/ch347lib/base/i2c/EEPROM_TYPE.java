/*
 * Fixed table of EEPROM geometry, used to build I2C addressing frames and to split writes at page
 * boundaries.
 */
package cn.zenmerel.ch347lib.base.i2c;

/**
 * 24Cxx 系列 EEPROM 型号: capacity in bytes, bytes of word address sent after the device address,
 * and write page size. Address bits above the word address go into bits 1..3 of the device
 * address (24C04-24C16, 24C1024 and up).
 */
public enum EEPROM_TYPE {
    /**
     * Example for ID_24C04, which holds 512 bytes with one word-address byte: address 0x1FF puts
     * 0x1FF >> 8 = 1 into device address bit 1, giving 0xA2.
     */
    ID_24C01(128, 1, 8),
    ID_24C02(256, 1, 8),
    ID_24C04(512, 1, 16),
    ID_24C08(1024, 1, 16),
    ID_24C16(2048, 1, 16),
    ID_24C32(4096, 2, 32),
    ID_24C64(8192, 2, 32),
    ID_24C128(16384, 2, 64),
    ID_24C256(32768, 2, 64),
    ID_24C512(65536, 2, 128),
    /**
     * 131072 bytes go past the 65536 that two word-address bytes can reach, so address bit 16
     * moves into device address bit 1.
     */
    ID_24C1024(131072, 2, 256),
    ID_24C2048(262144, 2, 256),
    ID_24C4096(524288, 2, 256);

    private final int size;
    private final int addressBytes;
    private final int pageSize;

    EEPROM_TYPE(int size, int addressBytes, int pageSize) {
        this.size = size;
        this.addressBytes = addressBytes;
        this.pageSize = pageSize;
    }

    public int getSize() {
        return size;
    }

    public int getAddressBytes() {
        return addressBytes;
    }

    public int getPageSize() {
        return pageSize;
    }
}
