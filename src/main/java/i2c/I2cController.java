/*
 * Runs I2C transactions, bus speed, delays and 24Cxx EEPROM access on a CH347 by packing
 * sub-commands into stream frames. open must run first to store the connection, the chip type and
 * the SPI entry's endpoints. Every bus operation builds a sub-command list and passes it to
 * stream, which adds the header, sends the frame and returns the expected payload. Register
 * settings go through writeRegister instead. eepromRead and eepromWrite split their range into
 * pieces, build addressing frames with eepromAddress and reuse write for each piece.
 */
package i2c;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import app.chip.ChipRegisterConstants;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.I2CException;

import device.ChipEntity;
import device.SpiEntry;

import java.io.ByteArrayOutputStream;

/**
 * CH347 I2C over the stream command 0xAA on the SPI entry's endpoints. A frame carries
 * sub-commands: 0x74 start, 0x75 stop, 0x80|n out n bytes, 0xC0|n in n bytes, 0x60|s speed,
 * 0x50|n delay n ms, 0x00 end. The chip answers each frame with 0xAA, a 16-bit length, one
 * acknowledge byte (1 ACK, 0 NAK) per byte sent out, then the bytes read in. Clock stretching,
 * drive mode and the ACK clock delay are chip registers written with the vendor request 0x9A.
 */
public class I2cController {
    private static final int STREAM_END = ChipRegisterConstants.VALUE_0;
    private static final int STREAM_SPEED = 0x60;
    private static final int STREAM_OUT = ChipRegisterConstants.MASK_80 & 0xFF;
    private static final int STREAM_IN = ChipRegisterConstants.MASK_C0 & 0xFF;
    private static final int STREAM_DELAY_MS = ChipRegisterConstants.CMD_I2C_DELAY_MS;
    /** Bytes one out or in sub-command carries at most. */
    private static final int STREAM_CHUNK = ChipRegisterConstants.I2C_CHUNK_MAX;
    /** Bytes of EEPROM read in one stream. */
    private static final int EEPROM_READ_CHUNK = 256;

    /**
     * These stay null until open is called.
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
     * Grade 0 to 3 (20 kHz, 100 kHz, 400 kHz, 750 kHz).
     */
    public boolean setSpeed(int grade) throws I2CException {
        // Only the low two bits of grade are used, so grade 4 silently becomes 0; grade 2 gives
        // the sub-command 0x62. Nothing is read back, so expected is 0.
        return stream(new byte[]{(byte) (STREAM_SPEED | (grade & 0x03)), STREAM_END}, 0) != null;
    }

    public boolean setStretch(boolean stretch) throws I2CException {
        // The register takes 1 to enable stretching and 0 to disable it.
        return writeRegister(ChipRegisterConstants.REG_21, stretch ? 1 : 0);
    }

    /**
     * Has the chip wait the given milliseconds before the next stream, in 15 ms delay
     * sub-commands.
     */
    public boolean delay(int delayMs) throws I2CException {
        // A delayMs of 0 or less sends nothing and returns true.
        while (delayMs > 0) {
            ByteArrayOutputStream cmd = new ByteArrayOutputStream();
            // At most 1024 delay sub-commands go into one frame. Example: 2000 ms becomes 133
            // steps of 15 and one step of 5, all in a single frame.
            while (delayMs > 0 && cmd.size() < 1024) {
                // 0x0F is the largest count the low four bits of the sub-command can hold.
                int step = Math.min(delayMs, 0x0F);
                cmd.write(STREAM_DELAY_MS | step);
                delayMs -= step;
            }
            cmd.write(STREAM_END);
            // A short answer stops the remaining frames and returns false.
            if (stream(cmd.toByteArray(), 0) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Delay in microseconds after the ACK clock.
     */
    public boolean setAckDelay(int delayUs) throws I2CException {
        // The value goes to the register as given, with no range check here.
        return writeRegister(ChipRegisterConstants.REG_23, delayUs);
    }

    /**
     * Drive mode: 0 open drain, 1 push-pull.
     */
    public boolean setDriveMode(byte mode) throws I2CException {
        return writeRegister(ChipRegisterConstants.REG_22, mode);
    }

    /**
     * One transaction: writeBuf[0] is the device address byte (address << 1), the rest is written
     * after it; with readLen above 0 a repeated start addresses the device for reading and readLen
     * bytes go into readBuf.
     */
    public boolean write(int writeLen, byte[] writeBuf, int readLen, byte[] readBuf) throws I2CException {
        // Only the success code 2 maps to true, so a NAK and a short answer both give false.
        return read(writeLen, writeBuf, readLen, readBuf) == 2;
    }

    /**
     * Same transaction as write; returns 0 when a byte was not acknowledged, 1 when the chip's
     * answer came short, 2 on success.
     */
    public int read(int writeLen, byte[] writeBuf, int readLen, byte[] readBuf) throws I2CException {
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        int sent = 0;
        // With writeLen 0 the write phase is skipped, but the read phase below still reads
        // writeBuf[0], so writeBuf must hold the address byte either way.
        if (writeLen > 0) {
            cmd.write(ChipRegisterConstants.CMD_I2C_START);
            out(cmd, writeBuf, writeLen);
            // Each byte sent out gets one acknowledge byte in the answer, so sent counts them all,
            // including the address byte.
            sent += writeLen;
        }
        if (readLen > 0) {
            cmd.write(ChipRegisterConstants.CMD_I2C_START);
            // Repeated start with the read bit set on the same address byte; for example, 0xA0
            // becomes 0xA1.
            out(cmd, new byte[]{(byte) (writeBuf[0] | 0x01)}, 1);
            sent++;
            // readLen is split into in sub-commands of at most STREAM_CHUNK bytes each, the last
            // one carrying the remainder.
            for (int done = 0; done < readLen; done += STREAM_CHUNK) {
                cmd.write(STREAM_IN | Math.min(STREAM_CHUNK, readLen - done));
            }
        }
        // A stop ends every transaction, even one that wrote and read nothing.
        cmd.write(ChipRegisterConstants.CMD_I2C_STOP);
        cmd.write(STREAM_END);
        // The answer holds the acknowledge bytes for everything sent, followed by readLen data
        // bytes.
        byte[] answer = stream(cmd.toByteArray(), sent + readLen);
        // On a short answer, and on a NAK below, readBuf is left unchanged.
        if (answer == null) {
            return 1;
        }
        for (int i = 0; i < sent; i++) {
            // Any zero acknowledge fails the whole transaction, including one that came before the
            // read phase.
            if (answer[i] == 0) {
                return 0;
            }
        }
        if (readLen > 0) {
            System.arraycopy(answer, sent, readBuf, 0, readLen);
        }
        return 2;
    }

    /**
     * Reads in pieces of 256 bytes, each a full transaction that sends the word address again; 600
     * bytes become 256, 256 and 88. It returns false on the first failed piece, and the pieces
     * already read stay in buffer.
     */
    public boolean eepromRead(EEPROM_TYPE type, int addr, int len, byte[] buffer) throws I2CException {
        for (int done = 0; done < len; ) {
            int chunk = Math.min(EEPROM_READ_CHUNK, len - done);
            byte[] data = new byte[chunk];
            // Null data with a count of 0 yields only the device byte and the word-address bytes,
            // which is the write part of the transaction.
            if (!write(type.getAddressBytes() + 1, eepromAddress(type, addr + done, null, 0, 0), chunk, data)) {
                return false;
            }
            System.arraycopy(data, 0, buffer, done, chunk);
            done += chunk;
        }
        return true;
    }

    /**
     * Writes page by page, so no write crosses a page boundary, and gives the part 5 ms to store
     * each page.
     */
    public boolean eepromWrite(EEPROM_TYPE type, int addr, int len, byte[] buffer) throws I2CException {
        for (int done = 0; done < len; ) {
            int at = addr + done;
            // Example on a 24C02, which has 8-byte pages: address 0x3C with length 20 gives chunks
            // of 4 (0x3C to 0x3F), then 8, then 8.
            int chunk = Math.min(type.getPageSize() - at % type.getPageSize(), len - done);
            byte[] frame = eepromAddress(type, at, buffer, done, chunk);
            // A failed page returns false, and the pages written before it stay written. The delay
            // runs after every page, including the last one.
            if (!write(frame.length, frame, 0, null) || !delay(5)) {
                return false;
            }
            done += chunk;
        }
        return true;
    }

    /**
     * Device address with the address bits above the word address, the word address, then count
     * bytes of data from offset.
     */
    private byte[] eepromAddress(EEPROM_TYPE type, int addr, byte[] data, int offset, int count) {
        int wordBytes = type.getAddressBytes();
        byte[] frame = new byte[1 + wordBytes + count];
        // Example for a 24C16, which has one word-address byte: address 0x5A3 gives 0xA0 | (5 <<
        // 1) = 0xAA, then the word byte 0xA3.
        frame[0] = (byte) (0xA0 | ((addr >> (8 * wordBytes)) & 0x07) << 1);
        for (int i = 0; i < wordBytes; i++) {
            // The word address goes most significant byte first; with two bytes, 0x1234 gives 0x12
            // and then 0x34.
            frame[1 + i] = (byte) (addr >> (8 * (wordBytes - 1 - i)));
        }
        if (count > 0) {
            System.arraycopy(data, offset, frame, 1 + wordBytes, count);
        }
        return frame;
    }

    private void out(ByteArrayOutputStream cmd, byte[] data, int length) {
        for (int done = 0; done < length; done += STREAM_CHUNK) {
            int chunk = Math.min(STREAM_CHUNK, length - done);
            // Each out sub-command carries its count in its low bits and is followed by that many
            // data bytes.
            cmd.write(STREAM_OUT | chunk);
            cmd.write(data, done, chunk);
        }
    }

    /**
     * Sends one stream frame and returns the answer's payload, or null when it is shorter than
     * expected. Transfer failures throw.
     */
    private byte[] stream(byte[] subCommands, int expected) throws I2CException {
        byte[] frame = new byte[subCommands.length + 3];
        frame[0] = ChipRegisterConstants.CMD_I2C_STREAM;
        // The length field is 16 bits, low byte first, so subCommands must stay under 65536 bytes.
        frame[1] = (byte) subCommands.length;
        frame[2] = (byte) (subCommands.length >> 8);
        System.arraycopy(subCommands, 0, frame, 3, subCommands.length);
        if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), frame, frame.length)) {
            throw new I2CException("CH347I2C stream bulk out fail#1");
        }
        // The answer is read as the 3-byte header plus exactly expected bytes.
        byte[] response = new byte[expected + 3];
        int len = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), response, response.length);
        // A negative length is a transfer failure and throws. A short but valid answer returns
        // null, which the callers treat as a failed transaction rather than an exception.
        if (len < 0) {
            throw new I2CException("CH347I2C stream bulk in fail#1");
        }
        if (len < response.length || response[0] != ChipRegisterConstants.CMD_I2C_STREAM) {
            return null;
        }
        byte[] payload = new byte[expected];
        System.arraycopy(response, 3, payload, 0, expected);
        return payload;
    }

    private boolean writeRegister(int register, int value) throws I2CException {
        // Register writes go out as a vendor control request instead of a stream frame, so they do
        // not use the bulk endpoints.
        if (UsbTransfer.vendorWriteNoData(connection, ChipRegisterConstants.REQ_WRITE_REGISTER & 0xFF, register, value, 1000) < 0) {
            throw new I2CException("CH347I2C set register fail#1");
        }
        // Always true, because a failed request throws.
        return true;
    }
}
