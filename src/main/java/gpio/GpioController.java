/*
 * Reads and sets the 8 CH347 GPIO pins, using one request-and-response frame for each call. open
 * stores the connection, the chip type and the SPI entry's endpoints, and it must run before
 * getStatus or setPins. Both of those build 8 pin bytes and hand them to transfer, which sends the
 * frame and returns the 8 pin bytes from the answer. getStatus packs the answer into direction and
 * data masks, while setPins expands its masks into pin bytes and ignores the answer.
 */
package gpio;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import app.chip.ChipRegisterConstants;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.GPIOException;

import device.ChipEntity;
import device.SpiEntry;

/**
 * CH347 GPIO over the command 0xCC on the SPI entry's endpoints. The frame carries one byte per
 * pin: 0x80 changes the pin, 0x40 makes it an output, 0x20 drives it high. The chip answers with
 * the same frame holding each pin's 0x40 (output) and 0x20 (high) bits.
 */
public class GpioController {
    private static final int PIN_COUNT = 8;
    private static final byte PIN_SET = (byte) 0x80;
    private static final byte PIN_OUTPUT = 0x40;
    private static final byte PIN_HIGH = 0x20;

    /**
     * These stay null until open is called, so a call made before it fails on the null connection
     * or endpoints.
     */
    private UsbDeviceConnection connection;
    private SpiEntry endpoints;
    private ChipType chipType;

    public void open(@NonNull ChipEntity chipEntity, @NonNull UsbDeviceConnection connection, @NonNull UsbDevice usbDevice, @NonNull ChipType chipType) {
        this.connection = connection;
        this.chipType = chipType;
        this.endpoints = chipEntity.getSpiEntry();
    }

    /**
     * Reads all 8 pins; no pin is changed.
     */
    public GPIOStatus getStatus() throws GPIOException {
        // All-zero pin bytes lack the change flag, so this frame only reads the pins.
        byte[] pins = transfer(new byte[PIN_COUNT]);
        byte direction = 0;
        byte data = 0;
        for (int i = 0; i < PIN_COUNT; i++) {
            if ((pins[i] & PIN_OUTPUT) != 0) {
                // Example: pin bytes with 0x40 at pins 0 and 7 give direction 0x81, which is -127
                // as a signed byte.
                direction |= 1 << i;
            }
            if ((pins[i] & PIN_HIGH) != 0) {
                data |= 1 << i;
            }
        }
        return new GPIOStatus(direction, data);
    }

    /**
     * Changes only the pins whose bit is set in mask: bit n of direction makes pin n an output (1)
     * or input (0), bit n of data drives it high (1) or low (0).
     */
    public boolean setPins(byte direction, byte data, byte mask) throws GPIOException {
        byte[] pins = new byte[PIN_COUNT];
        for (int i = 0; i < PIN_COUNT; i++) {
            // Pins outside the mask stay 0, without the change flag, so the chip leaves them
            // alone. Example: mask 0x01, direction 0x01 and data 0x00 give pin 0 the byte 0x80 |
            // 0x40 = 0xC0.
            if (((mask >> i) & 1) != 0) {
                pins[i] = (byte) (PIN_SET | (((direction >> i) & 1) != 0 ? PIN_OUTPUT : 0) | (((data >> i) & 1) != 0 ? PIN_HIGH : 0));
            }
        }
        transfer(pins);
        // Always true, because failures throw GPIOException; the returned pin bytes are not
        // compared with what was requested.
        return true;
    }

    private byte[] transfer(byte[] pins) throws GPIOException {
        byte[] frame = new byte[PIN_COUNT + 3];
        frame[0] = (byte) ChipRegisterConstants.CMD_204;
        // The 3-byte header is the command byte, then the payload length of 8 as a low byte and a
        // high byte.
        frame[1] = PIN_COUNT;
        frame[2] = 0;
        System.arraycopy(pins, 0, frame, 3, PIN_COUNT);
        if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), frame, frame.length)) {
            throw new GPIOException("CH347GPIO bulk out fail#1");
        }
        byte[] response = new byte[PIN_COUNT + 3];
        int len = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), response, response.length);
        // A short answer, or one with a different first byte, throws; the pin bytes themselves are
        // not checked.
        if (len != response.length || response[0] != (byte) ChipRegisterConstants.CMD_204) {
            throw new GPIOException("CH347GPIO bulk in fail#1");
        }
        byte[] result = new byte[PIN_COUNT];
        // The 3-byte header is skipped, so the result holds only the pin bytes.
        System.arraycopy(response, 3, result, 0, PIN_COUNT);
        return result;
    }
}
