/*
 * Checked exception with only a message constructor, raised by the SPI calls.
 */
package cn.zenmerel.ch347lib.exception;

/**
 * Thrown for bad SPI arguments, a chip without SPI, or a failed SPI transfer.
 */
public class SPIException extends Exception {

    public SPIException(String message) {
        super(message);
    }
}
