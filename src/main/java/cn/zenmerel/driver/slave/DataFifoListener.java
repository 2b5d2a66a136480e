/*
 * Single-method listener, so a lambda can receive the FIFO overflow notice.
 */
package cn.zenmerel.driver.slave;

/**
 * Told when the CH346 receive FIFO is full and data has been lost.
 */
public interface DataFifoListener {

    void onFifoOverFlow();
}
