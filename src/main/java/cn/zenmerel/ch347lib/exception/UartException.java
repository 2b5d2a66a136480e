/*
 * Checked exception with a single message constructor, raised by the UART calls.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown when the chip has no UART, or the serial index is out of range.
 */
public class UartException extends Exception {

    public UartException(String message) {
        super(message);
    }
}
