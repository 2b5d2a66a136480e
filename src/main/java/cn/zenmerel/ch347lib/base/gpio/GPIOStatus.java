/*
 * Immutable snapshot of the pin direction and level masks, built once for each read and never
 * changed afterwards.
 */
package cn.zenmerel.ch347lib.base.gpio;

/**
 * The 8 GPIO pins as the chip reports them: bit n of direction is 1 when pin n is an output, bit n
 * of data is 1 when pin n is high.
 */
public class GPIOStatus {
    /**
     * This is a signed byte, so pin 7's bit makes the value negative; mask it with 0xFF before
     * comparing it as a number.
     */
    private final byte direction;
    private final byte data;

    public GPIOStatus(byte direction, byte data) {
        this.direction = direction;
        this.data = data;
    }

    public byte getDirection() {
        return direction;
    }

    public byte getData() {
        return data;
    }
}
