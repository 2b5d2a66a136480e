/*
 * Checked exception with a message-only constructor, so every CH346 call that can fail must
 * declare or catch it.
 */
package cn.zenmerel.ch347lib.base.ch346;

/**
 * Thrown by the CH346 calls: not connected, bad arguments, or the chip is not a CH346.
 */
public class CH346LibException extends Exception {

    public CH346LibException(String message) {
        super(message);
    }
}
