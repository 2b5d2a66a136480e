/*
 * Checked exception with a message-only constructor, raised by the JTAG calls.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown for bad JTAG arguments, a chip without JTAG, or a failed JTAG transfer.
 */
public class JTagException extends Exception {

    public JTagException(String message) {
        super(message);
    }
}
