/*
 * Mutable holder of JTAG sizes with no checks: every field starts at zero until a setter runs.
 * txSize and rxSize can be set but cannot be read back through this class.
 */
package cn.zenmerel.ch347lib.base.bean;

/**
 * JTAG frame limits: block size in bytes, bits per bit-scan block, bytes per byte-scan frame (limit) and bits per bit-scan frame (windowSize).
 */
public class JtagParams {
    private int blockSize;
    /**
     * The count of bits in a bit-scan block, which is separate from blockSize, a size in bytes.
     */
    private int slots;
    private int limit;
    private int windowSize;
    private short txSize;
    private short rxSize;

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    public int getSlots() {
        return slots;
    }

    public void setSlots(int slots) {
        this.slots = slots;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void setTxSize(short txSize) {
        this.txSize = txSize;
    }

    public void setRxSize(short rxSize) {
        this.rxSize = rxSize;
    }
}
