/*
 * Checked exception whose only constructor takes a message, so no cause is attached when it is
 * created.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown when a chip cannot be opened, recognised or initialised.
 */
public class ChipException extends Exception {

    public ChipException(String message) {
        super(message);
    }
}
