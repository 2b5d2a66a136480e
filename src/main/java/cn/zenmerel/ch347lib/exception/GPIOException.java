/*
 * GpioController throws it when a frame is not fully sent or not correctly answered.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown when a GPIO transfer fails.
 */
public class GPIOException extends Exception {

    public GPIOException(String message) {
        super(message);
    }
}
