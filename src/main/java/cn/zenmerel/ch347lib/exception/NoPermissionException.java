/*
 * Checked, so callers of openDevice must handle a device that lacks USB permission.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown when a device is opened without USB permission.
 */
public class NoPermissionException extends Exception {

    public NoPermissionException(String message) {
        super(message);
    }
}
