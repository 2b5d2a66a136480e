/*
 * I2cController throws it on a failed bulk transfer or register write; a NAK is returned as a
 * result instead.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown for bad I2C arguments, a chip without I2C, or a failed I2C transfer.
 */
public class I2CException extends Exception {

    public I2CException(String message) {
        super(message);
    }
}
