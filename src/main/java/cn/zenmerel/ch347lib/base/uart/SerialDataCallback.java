/*
 * Single-method interface, so a lambda or a method reference can serve as the callback.
 */
package cn.zenmerel.ch347lib.base.uart;

/**
 * 串口数据回调; called on a reader thread with the first length bytes of data valid.
 */
public interface SerialDataCallback {

    void onData(int serialIndex, byte[] data, int length);
}
