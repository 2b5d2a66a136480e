/*
 * Checked exception with a message-only constructor, declared by each manager call that can fail.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown by the CH347 managers: init() not called, or the device is not connected.
 */
public class CH347LibException extends Exception {

    public CH347LibException(String message) {
        super(message);
    }
}
