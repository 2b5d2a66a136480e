/*
 * Turns CH341 operations into the byte packets and vendor control requests listed in the class
 * comment: chip version, registers, EPP and MEM parallel transfers, pin I/O, I2C with 24Cxx
 * EEPROMs, and SPI. Public methods pass their work to parallelRead/parallelWrite, spi and i2c; i2c
 * builds its packets with I2cStream. Everything ends up in exchange, bulkWrite, controlIn or
 * controlOut, which all read the connection, endpoints and timeouts from the single static
 * transport. initialize must be called before anything else. The transport state also carries
 * settings between calls: setTimeout changes every later transfer, and the bit order that
 * setStream saves changes every later SPI stream.
 */
package app.usb;

import android.hardware.usb.UsbDeviceConnection;

import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CH341 commands on interface 0: bulk OUT packets of 32 bytes (a command byte, up to 31 bytes
 * after it), answers on bulk IN, and vendor control requests. Bulk OUT uses the ChipConfig write
 * timeout, bulk IN and vendor-in requests the read timeout. Frames:
 * <ul>
 * <li>version: vendor-in 0x5F, two bytes (major, minor).</li>
 * <li>register: vendor-out 0x9A, value = register, index = new value; vendor-in 0x95, value =
 * register, one byte back. The parallel mode is register 0x01.</li>
 * <li>parallel init: vendor-out 0xB1, value = mode (0 EPP 1.7, 1 EPP 1.9, 2 MEM).</li>
 * <li>parallel write: 0xA6 (data0: EPP data, MEM address 0) or 0xA7 (data1: EPP address, MEM
 * address 1), then up to 31 bytes; no answer.</li>
 * <li>parallel read: 0xAC (data0) or 0xAD (data1), then a count of 1 to 32; the chip answers that
 * many bytes.</li>
 * <li>set output: 0xA1, then the D7-D0 pins to change, their direction (1 out) and level; no
 * answer.</li>
 * <li>UIO stream: 0xAB, sub-commands, 0x20; one answer byte (D7-D0) per in sub-command.</li>
 * <li>I2C stream: 0xAA, sub-commands, 0x00; the chip answers, in order, one byte per byte sent
 * out (1 ACK, 0 NAK) and the bytes read in, at most 32 a packet.</li>
 * <li>SPI stream: 0xA8, then up to 31 bytes out; the chip answers the bytes read in meanwhile.
 * It shifts least significant bit first; with bit 7 of the stream mode set each byte's bits are
 * reversed on the way out and in.
 * Chip selects (CS1 on D0, CS2 on D1, active low) are set with 0xA1 around it.</li>
 * </ul>
 * All methods are static and share the transport given to initialize(), so they are serialised.
 */
public class Ch341Chip {
    /** Register holding the parallel port mode. */
    private static final int REG_PARA_MODE = 0x01;
    /** Parallel mode of CH34xInitMEM. */
    private static final int MODE_MEM = 2;
    /** Milliseconds a 24Cxx part needs to store a page. */
    private static final int EEPROM_WRITE_MS = 5;
    /** 7-bit address of a 24Cxx part, before the high address bits. */
    private static final int EEPROM_ADDRESS = 0x50;
    /** Most a stream sub-command carries (0x20). */
    private static final int SUB_MAX = UsbConstants.STREAM_CHUNK_MAX;

    /**
     * Null until initialize runs. Every helper takes the connection, the endpoints and the
     * per-device state (timeouts, bit order) from it.
     */
    private static UsbTransport transport;

    public static synchronized void initialize(UsbTransport usbTransport) {
        transport = usbTransport;
    }

    /**
     * Chip version (CH34x_GetChipVersion): the bytes the chip answered, or null when it did not.
     */
    public static synchronized byte[] readChipData() {
        byte[] version = new byte[2];
        // controlTransfer returns the number of bytes received, or a negative value on failure.
        // With n > 0 only the received bytes are kept, so a one-byte answer gives a one-element
        // array.
        int n = controlIn(UsbConstants.BYTE_5F, 0, version);
        return n > 0 ? Arrays.copyOf(version, n) : null;
    }

    /**
     * Parallel port mode (CH34xSetParaMode): writes the mode register and reads it back.
     */
    public static synchronized boolean setParaMode(byte mode) {
        // The register number goes in the value field and the new mode in the index field. A
        // negative result means the transfer failed.
        if (controlOut(UsbConstants.BYTE_9A, REG_PARA_MODE, mode) < 0) {
            return false;
        }
        byte[] value = new byte[1];
        // Reading the register back confirms the chip took the mode: there must be exactly one
        // answer byte and it must equal mode.
        return controlIn(UsbConstants.BYTE_95, REG_PARA_MODE, value) == 1 && value[0] == mode;
    }

    /**
     * Parallel port init in a mode (CH34xInitParallel).
     */
    public static synchronized boolean initParallel(byte mode) {
        // The mode goes in the value field. Any non-negative result counts as success.
        return controlOut(UsbConstants.BYTE_B1, mode, 0) >= 0;
    }

    /**
     * EPP read (CH34xEppRead): mode 0 data, 1 address.
     */
    public static synchronized boolean eppRead(byte[] buffer, int length, byte mode) {
        return parallelRead(mode, buffer, length);
    }

    /**
     * EPP write (CH34xEppWrite): mode 0 data, 1 address.
     */
    public static synchronized boolean eppWrite(byte[] buffer, int length, byte mode) {
        return parallelWrite(mode, buffer, length);
    }

    /** EPP data write (CH34xEppWriteData). */
    public static synchronized boolean eppWriteData(byte[] buffer, int length) {
        return parallelWrite(0, buffer, length);
    }

    /** EPP data read (CH34xEppReadData). */
    public static synchronized boolean eppReadData(byte[] buffer, int length) {
        return parallelRead(0, buffer, length);
    }

    /** EPP address write (CH34xEppWriteAddr). */
    public static synchronized boolean eppWriteAddr(byte[] buffer, int length) {
        return parallelWrite(1, buffer, length);
    }

    /** EPP address read (CH34xEppReadAddr). */
    public static synchronized boolean eppReadAddr(byte[] buffer, int length) {
        return parallelRead(1, buffer, length);
    }

    /**
     * EPP address (CH34xEppSetAddr): one address write.
     */
    public static synchronized boolean eppSetAddr(int address) {
        // The cast keeps only the low 8 bits of address.
        return parallelWrite(1, new byte[]{(byte) address}, 1);
    }

    /**
     * Timeouts (CH34xSetTimeout) in ms for the later bulk and control transfers.
     */
    public static synchronized void setTimeout(int writeTimeout, int readTimeout) {
        // Both values are stored in the shared state, so they hold for every later transfer until
        // they are set again.
        transport.getState().setWriteTimeout(writeTimeout);
        transport.getState().setReadTimeout(readTimeout);
    }

    /** MEM mode init (CH34xInitMEM). */
    public static synchronized boolean initMem() {
        return initParallel((byte) MODE_MEM);
    }

    /** MEM read (CH34xMEMReadData): mode 0 address 0, 1 address 1. */
    public static synchronized boolean memReadData(byte[] buffer, int length, byte mode) {
        return parallelRead(mode, buffer, length);
    }

    /** MEM write (CH34xMEMWriteData): mode 0 address 0, 1 address 1. */
    public static synchronized boolean memWriteData(byte[] buffer, int length, byte mode) {
        return parallelWrite(mode, buffer, length);
    }

    /**
     * Stream mode (CH34xSetStream): bits 0-1 I2C speed and bit 2 SPI I/O, sent as 0x60|mode; bit 7,
     * the SPI bit order (1 most significant bit first), stays here for the SPI streams.
     */
    public static synchronized boolean setStream(byte mode) {
        // Only bit 7 is kept. spi reads it on every call, and it is stored even if the stream
        // command below fails.
        transport.getState().setBitOrder((byte) (mode & 0x80));
        I2cStream stream = new I2cStream();
        // & binds tighter than |, so this sends 0x60 | (mode & 0x07) and drops bits 3 to 6. For
        // mode 0x81 the bit order becomes 0x80 and the sub-command 0x61.
        stream.command(UsbConstants.BYTE_60 | mode & 0x07);
        // On success run returns an array, empty when no answers were asked for. A non-null result
        // therefore means every transfer went through.
        return stream.run() != null;
    }

    /**
     * Delay (CH34xSetDelaymS): ms delay sub-commands of up to 15 ms; the chip waits before it
     * takes the next command.
     */
    public static synchronized boolean setDelayMs(int delay) {
        I2cStream stream = new I2cStream();
        // delayMs splits the wait into steps of at most 15 ms, so 40 ms becomes 15, 15 and 10. A
        // delay of 0 or less adds no packet, and run then returns an empty array, so the method
        // returns true without sending anything.
        stream.delayMs(delay);
        return stream.run() != null;
    }

    /**
     * Pin levels D7-D0 (CH34xGetInput), or -1 when the chip did not answer.
     */
    public static synchronized int getInput() {
        // A single UIO input sub-command, which makes the chip answer with exactly one byte.
        byte[] packet = {UsbConstants.BYTE_AB, UsbConstants.BYTE_00_ALT, UsbConstants.BYTE_20};
        byte[] answer = new byte[1];
        // & 0xFF turns a level such as 0x80 into 128 instead of -128, which keeps -1 free to mean
        // failure.
        return exchange(packet, answer, 0, 1) ? answer[0] & 0xFF : -1;
    }

    /**
     * Pins (CH34xSetOutput): D7-D0 set in enable take the direction and level of dirOut and
     * dataOut.
     */
    public static synchronized boolean setOutput(int enable, int dirOut, int dataOut) {
        return writeOutput(enable, dirOut, dataOut);
    }

    /**
     * D5-D0 (CH34xSet_D5_D0) through the UIO stream: direction, then level.
     */
    public static synchronized boolean setPins(byte dirOut, byte dataOut) {
        // The 0x3F masks keep only D5 to D0 in both the direction and the level sub-commands.
        byte[] packet = {UsbConstants.BYTE_AB, (byte) (UsbConstants.BYTE_40_B | (dirOut & 0x3F)),
                (byte) (UsbConstants.BYTE_80_ALT | (dataOut & 0x3F)), UsbConstants.BYTE_20};
        return bulkWrite(packet);
    }

    /**
     * I2C (CH34xStreamI2C): address is the 7-bit slave address, writeBuffer the bytes after it
     * (null for none). Writes, then with readLength above 0 reads after a repeated start. False
     * when a byte was not acknowledged or the chip did not answer.
     */
    public static synchronized boolean streamI2c(int address, byte[] writeBuffer, int readLength, byte[] readBuffer) {
        // A null writeBuffer becomes an empty array. With readLength 0, i2c still sends the
        // address byte alone, so the call reports only whether the slave acknowledged.
        return i2c(address, writeBuffer == null ? new byte[0] : writeBuffer, readLength, readBuffer, 0, 0);
    }

    /**
     * 24Cxx read (CH34xReadEEPROM), one read for each block the word address reaches.
     */
    public static synchronized boolean readEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) {
        // The number of bytes the word address can reach: 256 with one address byte, 65536 with
        // two. Address bits above that go into the device address through eepromDevice.
        int block = 1 << (8 * type.getAddressBytes());
        for (int done = 0; done < length; ) {
            int at = address + done;
            // Each read stops at a block boundary. With one address byte, address 0xF0 and length
            // 0x20, the first chunk reads 16 bytes at device 0x50, word 0xF0. The second reads 16
            // bytes from 0x100, which is device 0x51, word 0x00.
            int chunk = Math.min(block - at % block, length - done);
            // With null data and count 0, wordAddress gives only the address bytes. i2c writes
            // them, then reads chunk bytes into buffer starting at done.
            if (!i2c(eepromDevice(type, at), wordAddress(type, at, null, 0, 0), chunk, buffer, done, 0)) {
                return false;
            }
            done += chunk;
        }
        return true;
    }

    /**
     * 24Cxx write (CH34xWriteEEPROM), page by page, each followed by the part's write time.
     */
    public static synchronized boolean writeEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) {
        int page = type.getPageSize();
        for (int done = 0; done < length; ) {
            int at = address + done;
            // Writes must not cross a page. With 8-byte pages, address 0x1D and length 8, the
            // first chunk is 3 bytes (0x1D to 0x1F) and the second is 5.
            int chunk = Math.min(page - at % page, length - done);
            // The write time is appended as a delay after the stop, so the chip holds back the
            // next page while the part is still storing this one.
            if (!i2c(eepromDevice(type, at), wordAddress(type, at, buffer, done, chunk), 0, null, 0, EEPROM_WRITE_MS)) {
                return false;
            }
            done += chunk;
        }
        return true;
    }

    /**
     * SPI (CH34xStreamSPI4): ioBuffer goes out and is replaced by what comes in.
     */
    public static synchronized boolean streamSpi4(int chipSelect, int length, byte[] ioBuffer) {
        // The same array is both source and destination. This works because spi copies each chunk
        // into its packet before the answer overwrites that region.
        return spi(chipSelect, length, ioBuffer, ioBuffer);
    }

    /**
     * SPI (CH34xStreamSPI5): inBuffer goes out, what comes in fills outBuffer.
     */
    public static synchronized boolean streamSpi5(int chipSelect, int length, byte[] inBuffer, byte[] outBuffer) {
        return spi(chipSelect, length, inBuffer, outBuffer);
    }

    /**
     * iChipSelect: bit 0 CS1 (D0), bit 1 CS2 (D1); bit 7 ignores CS1, bit 6 CS2. Bit 5 is not
     * used: DOUT keeps its last level.
     */
    private static boolean spi(int chipSelect, int length, byte[] out, byte[] in) {
        boolean msbFirst = transport.getState().getBitOrder() != 0;
        // cs holds the selects to drive. For chipSelect 0x83, bit 7 cancels CS1 and only CS2
        // remains, giving cs = 0x02.
        int cs = ((chipSelect & 0x01) != 0 && (chipSelect & 0x80) == 0 ? 0x01 : 0)
                | ((chipSelect & 0x02) != 0 && (chipSelect & 0x40) == 0 ? 0x02 : 0);
        // Passing cs as both enable and direction makes those pins outputs, and level 0 pulls them
        // low, selecting the device before any data moves.
        if (cs != 0 && !writeOutput(cs, cs, 0)) {
            return false;
        }
        boolean ok = true;
        for (int done = 0; ok && done < length; ) {
            // Each packet carries at most PACKET_DATA_MAX data bytes after the 0xA8 command byte.
            int chunk = Math.min(UsbConstants.PACKET_DATA_MAX, length - done);
            byte[] packet = new byte[chunk + 1];
            packet[0] = UsbConstants.BYTE_A8;
            System.arraycopy(out, done, packet, 1, chunk);
            // Only the packet copy is reversed, so the caller's out array is left unchanged.
            if (msbFirst) {
                reverseBits(packet, 1, chunk);
            }
            ok = exchange(packet, in, done, chunk);
            // The answer is reversed in place only after a complete read, so a failed chunk is
            // left as received.
            if (ok && msbFirst) {
                reverseBits(in, done, chunk);
            }
            done += chunk;
        }
        // writeOutput is evaluated before ok. The selects are therefore raised again even after a
        // failed chunk, and the result is false if either step failed.
        return (cs == 0 || writeOutput(cs, cs, cs)) && ok;
    }

    /** The chip shifts least significant bit first: most significant first reverses each byte. */
    private static void reverseBits(byte[] data, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            // Integer.reverse moves bit 0 to bit 31, and >>> 24 brings the byte back down: 0x01
            // becomes 0x80. The & 0xFF stops sign bits from landing in the top byte.
            data[i] = (byte) (Integer.reverse(data[i] & 0xFF) >>> 24);
        }
    }

    private static boolean writeOutput(int enable, int dirOut, int dataOut) {
        return bulkWrite(new byte[]{UsbConstants.BYTE_A1, (byte) enable, (byte) dirOut, (byte) dataOut});
    }

    /** 0x50 with the address bits above the word address in bits 0..2 (1..3 of the address byte). */
    private static int eepromDevice(EEPROM_TYPE type, int address) {
        // With one address byte, address 0x1A5 gives 0x1A5 >> 8 = 1, so the device is 0x51. The
        // 0x07 mask limits the result to 0x50 to 0x57.
        return EEPROM_ADDRESS | ((address >> (8 * type.getAddressBytes())) & 0x07);
    }

    /** The word address, most significant byte first, then count bytes of data from offset. */
    private static byte[] wordAddress(EEPROM_TYPE type, int address, byte[] data, int offset, int count) {
        int wordBytes = type.getAddressBytes();
        byte[] frame = new byte[wordBytes + count];
        for (int i = 0; i < wordBytes; i++) {
            // Most significant byte first: with two address bytes, 0x1234 gives 0x12, 0x34.
            frame[i] = (byte) (address >> (8 * (wordBytes - 1 - i)));
        }
        if (count > 0) {
            System.arraycopy(data, offset, frame, wordBytes, count);
        }
        return frame;
    }

    /**
     * One I2C transaction: start, address and out bytes (skipped when only reading), then for a
     * read a (repeated) start, the address for reading and the bytes in; stop, then waitMs.
     */
    private static boolean i2c(int address, byte[] out, int readLength, byte[] in, int inOffset, int waitMs) {
        I2cStream stream = new I2cStream();
        int sent = 0;
        // The write phase runs when there are bytes to send or when nothing is read, which covers
        // an address-only probe. A plain read skips it and starts directly with the read address.
        if (out.length > 0 || readLength == 0) {
            byte[] frame = new byte[out.length + 1];
            // The 7-bit address is shifted left, leaving bit 0 (read/write) at 0 for a write.
            frame[0] = (byte) (address << 1);
            System.arraycopy(out, 0, frame, 1, out.length);
            stream.command(UsbConstants.BYTE_74);
            stream.out(frame);
            // sent counts the bytes the chip must acknowledge, one answer byte each: the address
            // byte plus every out byte.
            sent = frame.length;
        }
        if (readLength > 0) {
            stream.command(UsbConstants.BYTE_74);
            // Bit 0 is set for the read address, which adds one more acknowledge byte.
            stream.out(new byte[]{(byte) (address << 1 | 1)});
            stream.in(readLength);
            sent++;
        }
        stream.command(UsbConstants.BYTE_75);
        stream.delayMs(waitMs);
        byte[] answer = stream.run();
        if (answer == null) {
            return false;
        }
        // The first sent answer bytes are acknowledge flags, and anything but 1 fails the call.
        // The data read follows them. For a 24Cxx with two address bytes, the write phase gives 3
        // flags and the read address 1 more, so the data starts at answer[4].
        for (int i = 0; i < sent; i++) {
            if (answer[i] != 1) {
                return false;
            }
        }
        if (readLength > 0) {
            System.arraycopy(answer, sent, in, inOffset, readLength);
        }
        return true;
    }

    /**
     * Sub-commands packed into 0xAA packets: at most 30 a packet after the command byte, then the
     * end byte, and at most 32 answer bytes a packet.
     */
    private static class I2cStream {
        /**
         * Finished packets, each starting with 0xAA and ending with 0x00.
         */
        private final List<byte[]> packets = new ArrayList<>();
        /**
         * The answer byte count of each packet, kept in step with packets by index.
         */
        private final List<Integer> answers = new ArrayList<>();
        /**
         * The packet being filled, or null when none is open.
         */
        private ByteArrayOutputStream packet;
        /**
         * Answer bytes the open packet will produce. room keeps this at or below SIZE_32.
         */
        private int answer;

        /** A one-byte sub-command without answer. */
        void command(int sub) {
            room(1, 0);
            packet.write(sub);
        }

        /**
         * Each chunk becomes a 0x80|n sub-command followed by n bytes, and each byte sent is
         * answered by one acknowledge byte. The chunk is capped by SUB_MAX, by the space left (the
         * -1 leaves room for the sub-command byte) and by the answer room. After 0xAA and 0x74
         * (size 2), out of 3 bytes gives min(3, min(31-1-2, 32)) = 3.
         */
        void out(byte[] data) {
            for (int done = 0; done < data.length; ) {
                room(2, 1);
                int chunk = Math.min(Math.min(SUB_MAX, data.length - done),
                        Math.min(UsbConstants.PACKET_DATA_MAX - 1 - packet.size(), UsbConstants.SIZE_32 - answer));
                packet.write(UsbConstants.BYTE_80 | chunk);
                packet.write(data, done, chunk);
                answer += chunk;
                done += chunk;
            }
        }

        /**
         * A 0xC0|n sub-command takes one packet byte but n answer bytes, so the answer room is
         * what splits long reads. On an empty stream, in(40) fills one packet with 32 and starts a
         * second for 8.
         */
        void in(int length) {
            for (int done = 0; done < length; ) {
                room(1, 1);
                int chunk = Math.min(Math.min(SUB_MAX, length - done), UsbConstants.SIZE_32 - answer);
                packet.write(UsbConstants.BYTE_C0_C | chunk);
                answer += chunk;
                done += chunk;
            }
        }

        /**
         * A single delay sub-command carries at most 15 ms in its low 4 bits.
         */
        void delayMs(int ms) {
            while (ms > 0) {
                int step = Math.min(ms, UsbConstants.BYTE_0F);
                command(UsbConstants.BYTE_50 | step);
                ms -= step;
            }
        }

        /** Starts a new packet unless this one has bytes and answer bytes to spare. */
        private void room(int bytes, int answerBytes) {
            // The size counts the 0xAA header, so bytes must fit within PACKET_DATA_MAX together
            // with it. The closing 0x00 comes on top of that.
            if (packet != null && packet.size() + bytes <= UsbConstants.PACKET_DATA_MAX
                    && answer + answerBytes <= UsbConstants.SIZE_32) {
                return;
            }
            flush();
            packet = new ByteArrayOutputStream();
            packet.write(UsbConstants.BYTE_AA);
        }

        /**
         * Closes the open packet with the end byte and records its answer count. With no open
         * packet it only resets the counter.
         */
        private void flush() {
            if (packet != null) {
                packet.write(UsbConstants.BYTE_00);
                packets.add(packet.toByteArray());
                answers.add(answer);
            }
            packet = null;
            answer = 0;
        }

        /** Sends each packet and collects the answers; null when a transfer failed. */
        byte[] run() {
            // The last packet is closed before anything is sent.
            flush();
            int total = 0;
            for (int n : answers) {
                total += n;
            }
            byte[] result = new byte[total];
            int at = 0;
            for (int i = 0; i < packets.size(); i++) {
                // Each packet is sent and its answers are read before the next, and the answers
                // are joined in order. On the first failure the method returns null, but earlier
                // packets have already been sent.
                if (!exchange(packets.get(i), result, at, answers.get(i))) {
                    return null;
                }
                at += answers.get(i);
            }
            return result;
        }
    }

    /** Parallel write on data0 (0xA6) or data1 (0xA7), 31 bytes a packet, in one transfer. */
    private static boolean parallelWrite(int port, byte[] buffer, int length) {
        // Every chunk gets its own command byte, and the whole buffer then goes out in one
        // bulkWrite. Length 40 gives A6 plus 31 bytes, then A6 plus 9: 42 bytes in all.
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        for (int done = 0; done < length; ) {
            int chunk = Math.min(UsbConstants.PACKET_DATA_MAX, length - done);
            packets.write(port == 0 ? UsbConstants.BYTE_A6 : UsbConstants.BYTE_A7);
            packets.write(buffer, done, chunk);
            done += chunk;
        }
        // Length 0 sends nothing and counts as success.
        return length == 0 || bulkWrite(packets.toByteArray());
    }

    /** Parallel read on data0 (0xAC) or data1 (0xAD), 32 bytes a request. */
    private static boolean parallelRead(int port, byte[] buffer, int length) {
        for (int done = 0; done < length; ) {
            // At most 32 bytes a request. exchange waits until exactly chunk bytes have arrived.
            int chunk = Math.min(UsbConstants.SIZE_32, length - done);
            byte[] packet = {port == 0 ? UsbConstants.BYTE_AC : UsbConstants.BYTE_AD, (byte) chunk};
            if (!exchange(packet, buffer, done, chunk)) {
                return false;
            }
            done += chunk;
        }
        return true;
    }

    /** Sends one packet, then reads exactly count answer bytes into answer at offset. */
    private static boolean exchange(byte[] packet, byte[] answer, int offset, int count) {
        if (!bulkWrite(packet)) {
            return false;
        }
        UsbDeviceConnection connection = transport.getConnection();
        // bulkTransfer may return fewer bytes than asked, so it is called again. A result of 0 or
        // less aborts, which means a silent chip fails once the read timeout runs out.
        for (int done = 0; done < count; ) {
            int n = connection.bulkTransfer(transport.getInEndpoint(), answer, offset + done, count - done,
                    transport.getState().getReadTimeout());
            if (n <= 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    private static boolean bulkWrite(byte[] data) {
        UsbDeviceConnection connection = transport.getConnection();
        // The same loop as for reads, over partial writes, using the write timeout.
        for (int done = 0; done < data.length; ) {
            int n = connection.bulkTransfer(transport.getOutEndpoint(), data, done, data.length - done,
                    transport.getState().getWriteTimeout());
            if (n <= 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    private static int controlOut(byte request, int value, int index) {
        // & 0xFF turns a request byte such as 0x9A into a positive int. There is no data stage,
        // hence the null buffer of length 0.
        return transport.getConnection().controlTransfer(UsbConstants.BYTE_64, request & 0xFF, value, index,
                null, 0, transport.getState().getWriteTimeout());
    }

    private static int controlIn(byte request, int value, byte[] buffer) {
        // The index is always 0, and the buffer length sets how many bytes are asked for. The
        // return value is the count received, or negative on failure.
        return transport.getConnection().controlTransfer(UsbConstants.BYTE_C0 & 0xFF, request & 0xFF, value, 0,
                buffer, buffer.length, transport.getState().getReadTimeout());
    }
}
