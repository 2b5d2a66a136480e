/*
 * Four int fields holding JTAG line state, set and read with no checks. A value stays in place
 * until it is set again, and all start at zero.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * JTAG line state OR-ed into every bit frame: output enable (0x20 or 0), and the mode, direction and phase bits last set.
 */
public class SerialParams {
    private int enable;
    private int phase;
    private int direction;
    private int mode;

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
