/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package cn.zenmerel.ch341lib.exception;

/**
 * Thrown by CH341Manager: init() not called, bad arguments, or the device is not connected.
 */
public class CH341LibException extends Exception {

    public CH341LibException(String message) {
        super(message);
    }
}
