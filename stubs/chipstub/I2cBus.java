package chipstub;

import java.io.ByteArrayOutputStream;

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
    private int mode;

    /** The last 0x60|s stream mode (speed, SPI mode) set. */
    public int mode() {
        return mode;
    }

    /**
     * Runs an I2C stream's sub-commands from pos: 0x74 start, 0x75 stop, 0x80|n out, 0xC0|n in,
     * 0x60|s mode, 0x40|n µs and 0x50|n ms delays, 0x00 end. Answers one byte per byte out (1 ACK,
     * 0 NAK) and each byte in; returns the delays asked for, in ns.
     */
    long stream(byte[] commands, int pos, ByteArrayOutputStream answer) {
        long waitNanos = 0;
        while (pos < commands.length) {
            int sub = commands[pos++] & 0xFF;
            if (sub == 0x00) {
                break;
            } else if (sub == 0x74) {
                start();
            } else if (sub == 0x75) {
                stop();
            } else if ((sub & 0xC0) == 0x80) {
                for (int i = 0; i < (sub & 0x3F) && pos < commands.length; i++) {
                    answer.write(write(commands[pos++]) ? 1 : 0);
                }
            } else if ((sub & 0xC0) == 0xC0) {
                for (int i = 0; i < (sub & 0x3F); i++) {
                    answer.write(read());
                }
            } else if ((sub & 0xF0) == 0x60) {
                mode = sub & 0x0F;
            } else if ((sub & 0xF0) == 0x50) {
                waitNanos += (sub & 0x0F) * 1_000_000L;
            } else if ((sub & 0xF0) == 0x40) {
                waitNanos += (sub & 0x0F) * 1_000L;
            }
        }
        return waitNanos;
    }

    private void start() {
        addressPhase = true;
        selected = false;
    }

    /**
     * A real 24C02 starts its write cycle at a stop that ends a write, and leaves its address
     * unacknowledged until the cycle ends; here a stop only clears the selection, so the next
     * address is acknowledged at once.
     */
    private void stop() {
        addressPhase = false;
        selected = false;
    }

    /** Clocks one byte out to the bus; true when it was acknowledged. */
    private boolean write(int value) {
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
    private int read() {
        if (!selected || !reading) {
            return 0xFF;
        }
        int value = memory[pointer] & 0xFF;
        pointer = (pointer + 1) & 0xFF;
        return value;
    }
}
