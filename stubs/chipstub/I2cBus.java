package chipstub;

/**
 * Stand-in for the USB chip: its I2C bus with one 24C02 EEPROM (256 bytes, 8-byte pages) at
 * address 0x50. Other addresses do not acknowledge. The EEPROM keeps its memory for the life of
 * the chip model.
 */
public class I2cBus {
    static final int EEPROM_ADDRESS = 0x50;

    private final byte[] memory = new byte[256];
    private boolean addressPhase;
    private boolean selected;
    private boolean reading;
    private boolean pointerSet;
    private int pointer;

    public void start() {
        addressPhase = true;
        selected = false;
    }

    public void stop() {
        addressPhase = false;
        selected = false;
    }

    /** Clocks one byte out to the bus; true when it was acknowledged. */
    public boolean write(int value) {
        value &= 0xFF;
        if (addressPhase) {
            addressPhase = false;
            selected = (value >> 1) == EEPROM_ADDRESS;
            reading = (value & 1) != 0;
            pointerSet = false;
            return selected;
        }
        if (!selected || reading) {
            return false;
        }
        if (!pointerSet) {
            pointer = value;
            pointerSet = true;
        } else {
            memory[pointer] = (byte) value;
            pointer = (pointer & ~7) | ((pointer + 1) & 7);
        }
        return true;
    }

    /** Clocks one byte in from the bus; an idle bus reads 0xFF. */
    public int read() {
        if (!selected || !reading) {
            return 0xFF;
        }
        int value = memory[pointer] & 0xFF;
        pointer = (pointer + 1) & 0xFF;
        return value;
    }
}
