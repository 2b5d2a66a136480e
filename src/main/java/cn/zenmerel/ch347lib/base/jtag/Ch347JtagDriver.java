/*
 * Drives a JTAG interface over USB bulk transfers by building command frames, sending them to the
 * out endpoint and, for scans with read-back, decoding the replies from the in endpoint. Every
 * frame is a command byte followed by a 16-bit little-endian payload length. In pin frames (0xD1,
 * and 0xD2 with read-back) each clock is a byte pair, low then high (bit 0 set), with 0x10
 * carrying the data bit, 0x02 on the final bit of an end-state scan and the stored enable bits
 * ORed in. Byte frames (0xD3, and 0xD4 with read-back) carry raw data bytes. init must run first;
 * configureChip then sets the block size, slots, window size and limit that the scan methods use
 * to split data, while the serial params (enable, phase, direction, mode) are shared state that
 * several methods update and every encoder reads.
 */
package cn.zenmerel.ch347lib.base.jtag;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.chip.ChipCommands;
import cn.zenmerel.ch347lib.chip.ChipInitializer;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.JTagException;
import device.ChipEntity;
import device.SpiEntry;

/**
 * Holds no buffers between calls; each public method builds its own frame, so the only state
 * carried across calls is the fields set by init and the params stored in the entity.
 */
public class Ch347JtagDriver {
    /**
     * Source of the serial params ORed into every pin byte and of the JTAG params (block size,
     * slots, window size, limit) that size each frame.
     */
    private ChipEntity entity;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private ChipType chipType;
    /**
     * Out and in bulk endpoints, taken from the entity once in init and used by every transfer.
     */
    private SpiEntry endpoints;

    /**
     * Must be called before any other method, since all of them dereference these fields.
     */
    public void init(@NonNull ChipEntity entity, @NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, @NonNull ChipType chipType) {
        this.entity = entity;
        this.connection = connection;
        this.device = device;
        this.chipType = chipType;
        endpoints = entity.getSpiEntry();
    }

    // 编码扫描字节数据
    // buf=数据缓冲区, nBytes=字节数, ucBuffer=编码后数据, endState=结束状态
    private int encodeScanBytes(byte[] buf, int nBytes, byte[] ucBuffer, boolean writeState, boolean endState) {
        int endCs = 0;
        // With endState the last byte is held back from the byte blocks so it can go out bit by
        // bit; e.g. nBytes 5 gives inCount 4, and nBytes 0 stays 0 instead of -1.
        int inCount = endState ? nBytes - (nBytes != 0 ? 1 : 0) : nBytes;
        int outputIndex = 0;
        int j = 0;
        int bytesToHandle = 0, bytesHandled = 0;
        while (j < inCount) {
            // Splits the data into blocks of at most blockSize bytes; e.g. inCount 600 with block
            // size 248 gives blocks of 248, 248 and 104.
            if ((bytesToHandle = inCount - j) > entity.getSpiParams().getJtagParams().getBlockSize())
                bytesToHandle = entity.getSpiParams().getJtagParams().getBlockSize();
            // 0xD4 asks the device to return the shifted-in bytes, 0xD3 only writes.
            if (writeState)
                ucBuffer[outputIndex++] = (byte) 0xD4;
            else
                ucBuffer[outputIndex++] = (byte) 0xD3;
            // Block length as a 16-bit little-endian count of data bytes.
            ucBuffer[outputIndex++] = (byte) ((bytesToHandle >> 0) & 0x00FF);
            ucBuffer[outputIndex++] = (byte) ((bytesToHandle >> 8) & 0x00FF);

            System.arraycopy(buf, j, ucBuffer, outputIndex, bytesToHandle);//拷贝数据
            outputIndex += bytesToHandle;
            j += bytesToHandle;
        }
        // After the loop j equals inCount, so nBits is 8 when a byte was held back for endState
        // and 0 otherwise.
        int nBits = (nBytes - j) * 8;
        if (nBits != 0) {
            if (writeState)
                ucBuffer[outputIndex++] = (byte) 0xD2;
            else
                ucBuffer[outputIndex++] = (byte) 0xD1;

            // The pin frame length counts two bytes per bit, so 8 bits give 16.
            bytesHandled = nBits * 2;
            ucBuffer[outputIndex ++] = (byte) ((bytesHandled >> 0) & 0x00FF);
            ucBuffer[outputIndex ++] = (byte) ((bytesHandled >> 8) & 0x00FF);
            int bitState;
            for (int i = 0; i < nBits; i ++) {
                // Bits of the held-back byte go out LSB first.
                if (((buf[j] >> i) & 0x01) != 0)
                    bitState = 0x10;
                else
                    bitState = 0x00;

                // Only the very last bit carries the 0x02 end marker.
                if (i + 1 == nBits && endState)
                    endCs = 0x02;

                ucBuffer[outputIndex ++] = (byte) (bitState | endCs | 0x00 | entity.getSerialParams().getEnable());
                ucBuffer[outputIndex ++] = (byte) (bitState | endCs | 0x01 | entity.getSerialParams().getEnable());
            }
        }
        // Returns the number of bytes written; e.g. nBytes 5 with endState gives 3 + 4 for the
        // block and 3 + 16 for the pin frame, 26 in all.
        return outputIndex;
    }


    // 编码扫描位数据
    private EncodeResult encodeScanBits(byte[] buf, int nBits, byte[] ucBuffer, boolean writeState, boolean endState) {
        int endCs = 0;
        int bitStateNow = 0;
        int encodedPos = 0;
        int readLength = 0;
        for (int i = 0; i < nBits; i++) {
            int remainCount = 0;
            // A new 0xD1/0xD2 header starts every getSlots() bits, so each pin frame holds at most
            // getSlots() clocks.
            if ((i % (entity.getSpiParams().getJtagParams().getSlots())) == 0) {
                //每个数据块开头写入命令头
                remainCount = nBits - i;
                // The header length is two bytes per bit of this frame; e.g. slots 100 and nBits
                // 130 give 200 for the first frame and 60 for the second.
                if (remainCount > entity.getSpiParams().getJtagParams().getSlots())
                    remainCount = entity.getSpiParams().getJtagParams().getSlots() * 2;
                else
                    remainCount = remainCount * 2;

                if (writeState)
                    ucBuffer[encodedPos++] = (byte) 0xD2;//需要回读
                else
                    ucBuffer[encodedPos++] = (byte) 0xD1;//不回读

                ucBuffer[encodedPos++] = (byte) ((remainCount >> 0) & 0xFF);//TMS字节数长度低字节
                ucBuffer[encodedPos++] = (byte) ((remainCount >> 8) & 0xFF);//TMS字节数长度高字节
                // The reply to each frame is one byte per bit plus a 3-byte header, so readLength
                // sums those; for the example above 103 + 33 = 136.
                readLength = remainCount / 2 + 3 + readLength;
            }

            // Bit i of the input is taken LSB first within each byte, so bit 9 is bit 1 of buf[1].
            if (((buf[i / 8] >> (i % 8)) & 0x01) != 0)
                bitStateNow = 0x10;
            else
                bitStateNow = 0x00;

            // The end marker goes only on the final bit of the whole call, not of each frame.
            if (((i + 1) == nBits) && endState) {
                endCs = 0x02;
            }

            ucBuffer[encodedPos++] = (byte) (bitStateNow | 0x00 | endCs | entity.getSerialParams().getEnable());
            ucBuffer[encodedPos++] = (byte) (bitStateNow | 0x01 | endCs | entity.getSerialParams().getEnable());

        }
        // Returns the byte count to read back and the number of bytes written into ucBuffer.
        return new EncodeResult(readLength, encodedPos);
    }

    // 写入 TMS 时钟序列，返回命令总长度
    private int fillTmsSequence(byte[] ucBuffer) {
        // Leaves room for the 3-byte header, which is filled after the pin bytes so their count is
        // known; 9 pin bytes give a return value of 12.
        int pos = 3;
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x12 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x13 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        // Header is a write-only pin frame whose length covers the nine bytes above.
        ucBuffer[0] = (byte) 0xD1;
        ucBuffer[1] = (byte) (pos - 3);
        ucBuffer[2] = (byte) ((pos - 3) >> 8);
        return pos;
    }

    // 写入 TMS 时钟序列，返回命令总长度
    private int fillTmsPattern(byte[] ucBuffer) {
        // Same frame layout as fillTmsSequence with a different pin pattern; it also returns 12.
        int pos = 3;
        ucBuffer[pos++] = (byte) (0x12 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x13 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x12 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x13 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[0] = (byte) 0xD1;
        ucBuffer[1] = (byte) (pos - 3);
        ucBuffer[2] = (byte) ((pos - 3) >> 8);
        return pos;
    }

    /**
     * Walks a reply buffer header by header, appending decoded bytes to out_buffer and counting
     * the bits seen.
     */
    private DecodeResult decodeScanResponse(byte[] ucBuffer, int nBytes, byte[] out_buffer) {
        int cmd = 0;
        int headerPos = 0;
        int bitCounter = 0, nCount = 0, ulIndex = 0;
        int bytePos = 0;
        // A header is parsed only when it and at least one byte after it lie within nBytes.
        while ((headerPos < nBytes) && ((headerPos + 3) < nBytes)) {
            cmd = ucBuffer[headerPos];
            // A 0xD2 reply has one byte per clock; bit 0 of each is one input bit, packed LSB
            // first so 8 reply bytes form one output byte.
            if (cmd == (byte) 0xD2) {
                // 16-bit little-endian length, each byte masked to keep it unsigned.
                nCount = (ucBuffer[headerPos + 1] & 0xff) + ((ucBuffer[(headerPos + 2)]&0xff) << 8 & 0xFF00);
                bytePos = headerPos + 3;
                int i = 0;
                while (i < nCount) {
                    out_buffer[ulIndex] = 0;
                    for (int j = 0; j < 8; j ++) {
                        if ((ucBuffer[bytePos] & 0x01) != 0)
                            out_buffer[ulIndex] |= (0x01 << j);
                        i ++;
                        bytePos ++;
                        // Stops at the end of the received data so a short reply does not index
                        // past nBytes.
                        if (bytePos >= nBytes)
                            break;
                    }
                    ulIndex ++;
                }
                headerPos = bytePos;
                bitCounter = bitCounter + i;
            } else if (cmd == (byte) 0xD4) {
                int move;
                nCount = (ucBuffer[headerPos + 1] & 0xff) + ((ucBuffer[(headerPos + 2)]&0xff) << 8 & 0xFF00); //数据块数据能长度
                move = nCount;
                // bitCounter adds the full declared length even when the copy below is cut short.
                bitCounter = bitCounter + nCount * 8;
                bytePos = headerPos + 3;
                // Trims the copy to the bytes actually received.
                if ((bytePos + nCount) > nBytes) move = nBytes - bytePos;
                System.arraycopy(ucBuffer, bytePos, out_buffer, ulIndex, move);
                ulIndex = ulIndex + move;
                headerPos = headerPos + 3 + move;
            } else {
                // Any other byte is skipped one at a time until a known header is found.
                headerPos ++;
            }
        }
        // Both byteCount and length are the number of bytes written to out_buffer.
        return new DecodeResult(ulIndex, bitCounter, ulIndex);
    }


    /**
     * Returns one clock pair for a single bit with 0x10 always set; state 1 adds 0x02, any other
     * value leaves it clear.
     */
    public byte[] buildModeBytes(int state) {
        int val = 0;
        if (state == 1)
            val = 0x02;

        byte[] buf = new byte[2];
        buf[0] = (byte) (val | 0x00 | 0x10 | entity.getSerialParams().getEnable());
        buf[1] = (byte) (val | 0x01 | 0x10 | entity.getSerialParams().getEnable());
        // Stores this bit's phase, direction 0x10 and mode 0x01 so a later getModeFlags reflects
        // the last bit built.
        entity.getSerialParams().setPhase(val);
        entity.getSerialParams().setDirection(0x10);
        entity.getSerialParams().setMode(0x01);
        return buf;
    }

    /**
     * The enable bits are always ORed in, so the result carries 0x20 whenever output is enabled.
     */
    public byte getModeFlags() {
        // Starts from the enable bits and adds 0x02 for a nonzero phase and 0x10 for a nonzero
        // direction; the stored mode is not included.
        byte flags = (byte) entity.getSerialParams().getEnable();
        if (entity.getSerialParams().getPhase() != 0)
            flags |= 0x02;

        if (entity.getSerialParams().getDirection() != 0)
            flags |= 0x10;

        return flags;
    }

    public boolean resetTap() {
        byte[] ucBuffer = new byte[512];
        int pos = 3;
        byte outlen;
        byte b = 0;
        // Seven clock pairs with 0x02 set, then a single low-clock byte, give a 15-byte payload
        // and an 18-byte frame.
        for (b = 0; b < 7; b += 1) {
            ucBuffer[pos ++] = (byte) (0x12 | entity.getSerialParams().getEnable());
            ucBuffer[pos ++] = (byte) (0x13 | entity.getSerialParams().getEnable());
        }

        ucBuffer[pos++] = (byte) (0x12 | entity.getSerialParams().getEnable());
        // The frame length fits in a byte here because it is fixed at 18.
        outlen = (byte) pos;
        // Records mode 0, direction 0x10 and phase 0x02, so getModeFlags afterwards yields 0x12
        // plus the enable bits.
        entity.getSerialParams().setMode(0x0);
        entity.getSerialParams().setDirection(0x10);
        entity.getSerialParams().setPhase(0x02);
        ucBuffer[0] = (byte) 0xD1;
        ucBuffer[1] = (byte) (pos - 3);
        ucBuffer[2] = (byte) ((pos - 3) >> 8);
        // Returns whether the bulk write succeeded; nothing is read back.
        return UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), ucBuffer, outlen);
    }

    /**
     * Sends a one-byte pin frame, so it changes the pins right away as well as storing the
     * setting.
     */
    public boolean setOutputEnable(boolean enable) {
        byte[] ucBuffer = new byte[32];
        ucBuffer[0] = (byte) 0xD1;
        ucBuffer[1] = (byte) 1;
        ucBuffer[2] = (byte) 0;
        // The stored enable value is ORed into every pin byte built afterwards by all encoders.
        if (enable) entity.getSerialParams().setEnable(0x20);
        else entity.getSerialParams().setEnable(0x00);
        // Combines the stored mode, direction and phase with the new enable bits into the single
        // pin byte.
        ucBuffer[3] = (byte) (entity.getSerialParams().getMode() | entity.getSerialParams().getDirection() | entity.getSerialParams().getPhase() | entity.getSerialParams().getEnable());
        return UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), ucBuffer, 4);
    }

    /**
     * Builds a 7-byte frame with a 4-byte payload; this is what opcode 0x06 sends at the end of
     * each scan.
     */
    private int fillJtagInit(byte[] ucBuffer) {
        byte pos = 0;
        ucBuffer[pos++] = (byte) 0xD1;
        ucBuffer[pos++] = (byte) 0x04;//ucLength
        ucBuffer[pos++] = (byte) 0x0;
        ucBuffer[pos++] = (byte) (0x12 | entity.getSerialParams().getEnable());//时钟低
        ucBuffer[pos++] = (byte) (0x13 | entity.getSerialParams().getEnable());//时钟高
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[pos++] = (byte) (0x11 | entity.getSerialParams().getEnable());
        return pos;
    }

    /**
     * Opcodes 0x00 to 0x06 select fixed pin sequences; any other value leaves nLen 0, so a
     * zero-length write is made.
     */
    public boolean sendOpcode(byte num) {
        byte[] buf = new byte[4096];
        int nLen = 0;
        switch (num) {
            case 0x00:
                nLen = resetTapBits(buf);
                break;
            case 0x01:
                // Three pin bytes without 0x02: low, high, low clock; total frame length 6.
                buf[3] = (byte) (0x10 | entity.getSerialParams().getEnable());
                buf[4] = (byte) (0x11 | entity.getSerialParams().getEnable());
                buf[5] = (byte) (0x10 | entity.getSerialParams().getEnable());
                nLen = 6;
                buf[0] = (byte) 0xD1;
                buf[1] = (byte) (nLen - 3);
                buf[2] = (byte) ((nLen - 3) >> 8);
                break;
            case 0x02:
                nLen = fillTmsSequence(buf);
                break;
            case 0x03:
                // Two clocks with 0x02 set and then one without, for a 6-byte payload and a frame
                // length of 9.
                buf[3] = (byte) (0x12 | entity.getSerialParams().getEnable());
                buf[4] = (byte) (0x13 | entity.getSerialParams().getEnable());
                buf[5] = (byte) (0x12 | entity.getSerialParams().getEnable());
                buf[6] = (byte) (0x13 | entity.getSerialParams().getEnable());
                buf[7] = (byte) (0x10 | entity.getSerialParams().getEnable());
                nLen = 9;
                buf[8] = (byte) (0x11 | entity.getSerialParams().getEnable());
                buf[0] = (byte) 0xD1;
                buf[1] = (byte) (nLen - 3);
                buf[2] = (byte) ((nLen - 3) >> 8);
                break;
            case 0x04:
                nLen = fillTmsPattern(buf);
                break;
            case 0x05:
                // Identical to opcode 0x03.
                buf[3] = (byte) (0x12 | entity.getSerialParams().getEnable());
                buf[4] = (byte) (0x13 | entity.getSerialParams().getEnable());
                buf[5] = (byte) (0x12 | entity.getSerialParams().getEnable());
                buf[6] = (byte) (0x13 | entity.getSerialParams().getEnable());
                buf[7] = (byte) (0x10 | entity.getSerialParams().getEnable());
                nLen = 9;
                buf[8] = (byte) (0x11 | entity.getSerialParams().getEnable());
                buf[0] = (byte) 0xD1;
                buf[1] = (byte) (nLen - 3);
                buf[2] = (byte) ((nLen - 3) >> 8);
                break;
            case 0x06:
                nLen = fillJtagInit(buf);
                break;
        }
        return UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), buf, nLen);
    }

    /**
     * Configures the clock setting and the frame sizes used by later scans; nFreq above 5 returns
     * false before anything is sent, while negative bytes pass the check.
     */
    public boolean configureChip(byte nFreq) throws JTagException {
        byte[] buf = new byte[256];
        if (nFreq > 5) return false;
        // For these chip types the work mode must be switched first; a failed switch returns false
        // without touching the params.
        if (chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2) {
            if (!ChipCommands.setWorkMode(chipType, connection, endpoints.getOutEndpoint(), endpoints.getInEndpoint(), (byte) 0x01))//设置工作模式
                return false;
        }
        entity.getSpiParams().getJtagParams().setTxSize((short) 512);
        entity.getSpiParams().getJtagParams().setRxSize((short) 512);
        entity.getSpiParams().getJtagParams().setWindowSize(512);
        // Worked out from the starting values ChipInitializer gives, so every call sets the same:
        // 510 rounds down to 496 and halves to 248.
        entity.getSpiParams().getJtagParams().setBlockSize(ChipInitializer.START_BLOCK_SIZE / 16 * 16 / 2);
        // Slots are the starting ones times how many blocks fit in 4096 bytes, using the block
        // size just set.
        entity.getSpiParams().getJtagParams().setSlots(ChipInitializer.START_SLOTS * (4096 / entity.getSpiParams().getJtagParams().getBlockSize()));
        // The byte-scan limit is 4096 minus 3 header bytes per block; e.g. block size 256 gives 16 blocks and
        // 4096 - 48 = 4048.
        entity.getSpiParams().getJtagParams().setLimit(4096 - ((4096 + entity.getSpiParams().getJtagParams().getBlockSize() - 1) / entity.getSpiParams().getJtagParams().getBlockSize() * 3));
        // 0xD0 frame with a 6-byte payload; only byte 4 (nFreq) is nonzero, and 9 bytes are sent
        // in all.
        buf[0] = (byte) 0xD0;
        buf[1] = 6;
        buf[2] = 0;
        buf[3] = 0;
        buf[4] = nFreq;

        if (UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), buf, 9)) {
            byte[] respBuf = new byte[4];
            // A reply of exactly 4 bytes is required; any other count throws.
            if (UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), respBuf, 4) == 4) {
                // Both reset sequences are sent once a reply arrives, before its content is
                // checked.
                sendOpcode((byte) 0x00);
                sendOpcode((byte) 0x01);
                // Succeeds only if the reply echoes 0xD0 and its byte 3 is zero.
                return respBuf[0] == (byte) 0xD0 && respBuf[3] == 0x00;
            } else
                throw new JTagException("CH347Jtag init bulk in fail#1");
        } else
            throw new JTagException("CH347Jtag init bulk out fail#1");
    }

    /**
     * Sends a 0xCA frame with the one payload byte 0x02 and returns byte 4 of a 9-byte reply; any
     * other reply length throws.
     */
    public byte readConfig() throws JTagException {
        byte[] buf = new byte[512];
        buf[0] = (byte) 0xCA;
        buf[1] = 0x01;
        buf[2] = 0x00;
        buf[3] = 0x02;

        if (UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), buf, 4)) {
            byte[] respBuf = new byte[9];
            if (UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), respBuf, 9) == 9)
                return respBuf[4];
            else
                throw new JTagException("CH347Jtag get config bulk in fail#1");
        } else
            throw new JTagException("CH347Jtag get config bulk out fail#1");
    }

    /**
     * Same clocks as resetTap but ends on 0x10 rather than 0x12 and leaves the serial params
     * unchanged; returns 18.
     */
    private int resetTapBits(byte[] ucBuffer) {
        int pos = 3;
        byte b0 = 0;
        for (b0 = 0; b0 < 7; b0 += 1) {
            ucBuffer[pos ++] = (byte) (0x12 | entity.getSerialParams().getEnable());
            ucBuffer[pos ++] = (byte) (0x13 | entity.getSerialParams().getEnable());
        }
        ucBuffer[pos++] = (byte) (0x10 | entity.getSerialParams().getEnable());
        ucBuffer[0] = (byte) 0xD1;
        ucBuffer[1] = (byte) (pos - 3);
        ucBuffer[2] = (byte) ((pos - 3) >> 8);
        return pos;
    }

    /**
     * Sends bits ulBitOffs through outBitLength - 1 as one pin frame, two bytes per bit plus one
     * closing byte, so the whole frame must fit in 4096 bytes (at most 2046 bits).
     */
    public boolean writeBits(byte[] outPtr, int outBitLength, int ulBitOffs) {
        int val;
        byte[] ucoutBuffer = new byte[4096];
        int nLenBuffer = 3;
        byte[] modeBytes;
        for (int i = ulBitOffs; i < outBitLength; i++) {
            val = outPtr[i / 8] >> (i % 8) & 0x01;
            // Each call also updates the stored phase, so the closing byte from getModeFlags
            // follows the last bit sent.
            modeBytes = buildModeBytes(val);
            System.arraycopy(modeBytes, 0, ucoutBuffer, nLenBuffer, modeBytes.length);
            nLenBuffer += modeBytes.length;
        }
        ucoutBuffer[nLenBuffer++] = getModeFlags();
        ucoutBuffer[0] = (byte) 0xD1;
        ucoutBuffer[1] = (byte) (nLenBuffer - 3);
        ucoutBuffer[2] = (byte) ((nLenBuffer - 3) >> 8);
        return UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), ucoutBuffer, nLenBuffer);
    }

    /**
     * Shorthand that always finishes with the end state.
     */
    public boolean writeAndReadFast(byte[] outPtr, int outBitLength, boolean readBack) throws JTagException {
        return this.writeAndReadFast(outPtr, outBitLength, readBack, true);
    }

    /**
     * When endState is true and the length is whole bytes, the last byte is moved to the per-bit
     * path so its final bit can carry 0x02; e.g. 16 bits gives byteCount 1 and remainBits 8. With
     * endState false, bits past the last whole byte go out on the same per-bit path without 0x02.
     */
    public boolean writeAndReadFast(byte[] outPtr, int outBitLength, boolean readBack, boolean endState) throws JTagException {
        int byteCount = outBitLength / 8;
        int remainBits = outBitLength % 8;
        int pos = 0;
        int byteIndex = 0;
        int lastLength = 0;
        byte[] cmdBuffer = new byte[8192];
        byte[] readBuffer = new byte[8192];
        byte[] extraBuffer = new byte[8192];
        byte[] tailBuffer = new byte[8192];
        // Byte blocks use the block size set by configureChip.
        int blockSize = entity.getSpiParams().getJtagParams().getBlockSize();
        byte[] resultBuffer = new byte[outBitLength + 512];
        //结束时最后一个字节按位输出
        if (endState && byteCount > 0 && remainBits == 0) {
            byteCount--;
            remainBits = 8;
        }
        // Sends whole bytes in blocks of at most blockSize, each behind its own 0xD4 or 0xD3
        // header.
        while (byteIndex < byteCount) {
            int chunk = byteCount - byteIndex;
            if (chunk > blockSize)
                chunk = blockSize;
            if (readBack)
                cmdBuffer[pos++] = (byte) 0xD4;
            else
                cmdBuffer[pos++] = (byte) 0xD3;
            cmdBuffer[pos++] = (byte) ((chunk >> 0) & 0xFF);
            cmdBuffer[pos++] = (byte) ((chunk >> 8) & 0xFF);
            if (outPtr != null)
                System.arraycopy(outPtr, byteIndex, cmdBuffer, pos, chunk);
            pos += chunk;
            // With read-back each block is flushed and its reply read before the next block is
            // built.
            if (readBack) {
                if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, pos))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#1");
                int remain;
                for (remain = chunk; remain > 0; ) {
                    // Asks for the chunk plus its 3-byte header. Data starts at offset 3 and lands
                    // in resultBuffer at byteIndex, after what earlier passes brought.
                    int readLen = remain + 3;
                    int nRet = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), readBuffer, readLen);
                    if (nRet <= 0)
                        throw new JTagException("CH347Jtag to scanT bulk in fail#1");
                    // A short read is completed with a second read of what is missing
                    if (nRet != readLen) {
                        int extra = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), extraBuffer, readLen - nRet);
                        if (extra <= 0)
                            throw new JTagException("CH347Jtag to scanT bulk in fail#2");
                        System.arraycopy(extraBuffer, 0, readBuffer, nRet, extra);
                        nRet += extra;
                    }
                    int received = nRet - 3;
                    System.arraycopy(readBuffer, 3, resultBuffer, byteIndex + chunk - remain, received);
                    // Fresh buffers each pass so no stale bytes from a longer earlier read are
                    // copied.
                    readBuffer = new byte[8192];
                    extraBuffer = new byte[8192];
                    remain -= received;
                }
                lastLength = remain;
                pos = 0;
            } else {
                // Without read-back blocks accumulate in cmdBuffer and are sent together.
                lastLength = chunk;
            }
            //缓冲区数据较多时先发送
            if (pos > 3276.8) {
                if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, pos))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#2");
                pos = 0;
            }
            byteIndex += chunk;
        }
        // Any blocks still queued are sent before the per-bit tail is built.
        if (pos > 0) {
            if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, pos))
                throw new JTagException("CH347Jtag to scanT bulk out fail#3");
            pos = 0;
        }
        if (endState || remainBits != 0) {
            if (outPtr != null) {
                if (readBack)
                    cmdBuffer[pos++] = (byte) 0xD2;
                else
                    cmdBuffer[pos++] = (byte) 0xD1;
                // Length counts two bytes per bit plus the closing low-clock byte written after
                // the loop; e.g. 8 bits give 17.
                lastLength = remainBits * 2 + 1;
                cmdBuffer[pos++] = (byte) ((lastLength >> 0) & 0xFF);
                cmdBuffer[pos++] = (byte) ((lastLength >> 8) & 0xFF);
                int endCs = 0;
                int bitState = 0;
                int i = 0;
                while (i < remainBits) {
                    // outPtr[byteCount] is the first byte not sent as a block, read LSB first.
                    if (((outPtr[byteCount] >> i) & 0x01) != 0)
                        bitState = 0x10;
                    else
                        bitState = 0x00;
                    // The pre-increment makes i equal remainBits on the last bit, so only that bit
                    // gets 0x02.
                    if (++i == remainBits && endState)
                        endCs = 0x02;
                    cmdBuffer[pos++] = (byte) (bitState | endCs | 0x00 | entity.getSerialParams().getEnable());
                    cmdBuffer[pos++] = (byte) (bitState | endCs | 0x01 | entity.getSerialParams().getEnable());
                }
                cmdBuffer[pos++] = (byte) (bitState | endCs | 0x00 | entity.getSerialParams().getEnable());
            }
            if (remainBits != 0 && readBack) {
                if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, pos))
                    throw new JTagException("CH347Jtag to scanT bulk out fail#4");
                // Reply is one byte per bit plus the 3-byte header; 17 / 2 + 3 = 11 for 8 bits,
                // integer division dropping the closing byte.
                int readLen = lastLength / 2 + 3;
                if (UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), tailBuffer, readLen) <= 0)
                    throw new JTagException("CH347Jtag to scanT bulk in fail#3");
                // Bit 0 of each reply byte after the header sets or clears the matching bit, so
                // bits of that byte beyond remainBits are left as they were.
                for (int i = 0; i < remainBits; i++) {
                    if ((tailBuffer[i + 3] & 0x01) != 0)
                        resultBuffer[byteCount] |= (0x01 << i);
                    else
                        resultBuffer[byteCount] &= ~(0x01 << i);
                }
                pos = 0;
            }
        }
        // Sends the tail when it was not already flushed for read-back.
        if (pos > 0 && !UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, pos))
            throw new JTagException("CH347Jtag to scanT bulk out fail#5");
        // With readBack, outPtr is overwritten in place with resultBuffer. Without it that buffer
        // is never filled, so outPtr keeps what the caller wrote.
        if (outPtr != null && readBack)
            System.arraycopy(resultBuffer, 0, outPtr, 0, (outBitLength + 8 - 1) / 8);
        // Closes an end-state scan with a one-byte pin frame built from the stored serial params.
        if (endState) {
            cmdBuffer[3] = getModeFlags();
            cmdBuffer[0] = (byte) 0xD1;
            cmdBuffer[1] = (byte) 1;
            cmdBuffer[2] = 0;
            if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), cmdBuffer, 4))
                throw new JTagException("CH347Jtag to scanT bulk out fail#6");
        }
        return true;
    }

    /**
     * Write-only with the 0xD1 prefix; with no input buffer the call returns 0, so this is true
     * unless an exception is thrown.
     */
    public boolean writeOnly(int bitLen, byte[] outBytes) throws JTagException {
        return this.writeAndReadFast(true, bitLen, outBytes, 0, null) == 0;
    }

    public int writeRead(int bitLen, byte[] inBytes) throws JTagException {
        // The output is all zero bytes, one byte per bitLen, so only zeros are shifted out while
        // bitLen units are read.
        byte[] outBytes = new byte[bitLen];

        return writeAndReadFast(true, bitLen, outBytes, bitLen, inBytes);
    }

    /**
     * Same as writeOnly but with the fillTmsPattern prefix.
     */
    public boolean writeOnlyLsb(int bitLen, byte[] outBytes) throws JTagException {
        return writeAndReadFast(false, bitLen, outBytes, 0, null) == 0;
    }

    /**
     * Same as writeRead but with the fillTmsPattern prefix.
     */
    public int writeReadLsb(int bitLen, byte[] inBytes) throws JTagException {
        byte[] outBytes = new byte[bitLen];
        return writeAndReadFast(false, bitLen, outBytes, bitLen, inBytes);
    }


    /**
     * Bit-frame path; inLen 0 makes the call return 0, so this is true unless an exception is
     * thrown.
     */
    public boolean writeScanOnly(int bitLen, byte[] outBytes) throws JTagException {
        return writeAndRead(true, bitLen, outBytes, 0, null) == 0;
    }

    /**
     * As writeScanOnly, with the fillTmsPattern prefix.
     */
    public boolean writeScanOnlyLsb(int bitLen, byte[] outBytes) throws JTagException {
        return writeAndRead(false, bitLen, outBytes, 0, null) == 0;
    }

    /**
     * Shifts out zeros while reading bitLen bits through the bit-frame path with the
     * fillTmsPattern prefix.
     */
    public int writeScanLsb(int bitLen, byte[] inBytes) throws JTagException {
        byte[] outBytes = new byte[bitLen];
        return writeAndRead(false, bitLen, outBytes, bitLen, inBytes);
    }

    /**
     * As writeScanLsb, with the fillTmsSequence prefix.
     */
    public int writeScan(int bitLen, byte[] inBytes) throws JTagException {
        byte[] outBytes = new byte[bitLen];
        return writeAndRead(true,  bitLen, outBytes, bitLen, inBytes);
    }

    /**
     * Scans bit by bit in windows of getWindowSize() bits, sending and reading each window before
     * encoding the next.
     */
    public int writeAndRead(boolean msb, int bitLen, byte[] outBytes, int inLen, byte[] inBytes) throws JTagException {
        int bufferLength = 4112;
        byte[] ucBuffer = new byte[bufferLength];
        // Reading needs a non-null inBytes and a non-negative inLen, and then inLen replaces
        // bitLen.
        boolean read = (inLen >= 0 && inBytes != null);
        if (read)
            bitLen = inLen;
        int pos = 0;
        int totalInputLen = 0;
        int consumed = 0;

        boolean last = false;
        // Without reading the return value is simply inLen.
        totalInputLen = read ? 0 : inLen;

        // Only the first window carries the 12-byte prefix, because pos is reset to 0 after every
        // send.
        if (msb) {
            pos += fillTmsSequence(ucBuffer);

        } else {
            pos += fillTmsPattern(ucBuffer);
        }
        int outBitOffset = 0;
        while (outBitOffset < bitLen) {
            int curBitLen = 0;
            // The window that reaches bitLen is marked last so its final bit gets the end marker;
            // e.g. bitLen 1000 with window 512 gives 512 then a last window of 488.
            if ((outBitOffset + (entity.getSpiParams().getJtagParams().getWindowSize())) > bitLen) {
                curBitLen = bitLen - outBitOffset;
                last = true;
            } else
                curBitLen = entity.getSpiParams().getJtagParams().getWindowSize();

            // Output is taken from byte offset outBitOffset / 8, which stays aligned while the
            // window size is a multiple of 8.
            byte[] newoutBuffer = new byte[outBytes.length - (outBitOffset / 8)];
            System.arraycopy(outBytes, outBitOffset / 8, newoutBuffer, 0, newoutBuffer.length);
            // Encodes into a copy of the buffer tail after the prefix, then copies it back at pos.
            byte[] tempBuffer = new byte[bufferLength - pos];
            System.arraycopy(ucBuffer, pos, tempBuffer, 0, tempBuffer.length);
            EncodeResult encodeResult = encodeScanBits(newoutBuffer, curBitLen, tempBuffer, read, last);
            System.arraycopy(tempBuffer, 0, ucBuffer, pos, tempBuffer.length);
            int nEpscanLen = encodeResult.readLength;
            pos += encodeResult.encodedLength;//数据长度
            outBitOffset += curBitLen;
            if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), ucBuffer, pos)) {
                throw new JTagException("CH347Jtag write and read bulk out fail#1");
            }
            if (read) {
                byte[] tmpBuffer = new byte[bufferLength];
                int nRet = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), tmpBuffer, nEpscanLen);
                if (nRet <= 0) {
                    throw new JTagException("CH347Jtag write and read bulk in fail#1");
                }
                byte[] newinBuffer = new byte[inBytes.length - consumed];
                DecodeResult decodeResult = decodeScanResponse(tmpBuffer, nEpscanLen, newinBuffer);
                System.arraycopy(newinBuffer, 0, inBytes, consumed, newinBuffer.length);
                int nBytesScan = decodeResult.byteCount;
                // A window that decodes no bits sends the opcode 0x06 sequence and returns -1.
                if (decodeResult.bitCount < 1) {
                    sendOpcode((byte) 0x06);
                    return -1;
                }
                // Bits are totalled for the return value, while consumed in bytes moves the write
                // offset in inBytes.
                totalInputLen += decodeResult.bitCount;
                consumed += nBytesScan;
            }
            pos = 0;
            last = false;
        }

        // Every successful scan ends with the opcode 0x06 sequence.
        sendOpcode((byte) 0x06);
        return totalInputLen;
    }

    /**
     * Byte-oriented scan: bitLen, inLen and the offsets here are counted in bytes, as
     * encodeScanBytes takes them, and each frame holds at most getLimit() bytes.
     */
    public int writeAndReadFast(boolean msb, int bitLen, byte[] outBytes, int inLen, byte[] inBytes) throws JTagException {
        int bufferLength = 8192;
        byte[] ucBuffer = new byte[bufferLength];
        boolean read = (inLen >= 0 && inBytes != null);
        if (read)
            bitLen = inLen;
        int pos = 0;
        int consumed = 0;

        boolean last = false;

        if (msb) {
            pos += fillTmsSequence(ucBuffer);

        } else {
            pos += fillTmsPattern(ucBuffer);
        }
        int outBitOffset = 0;
        while (outBitOffset < bitLen) {
            int curBitLen = 0;
            // The frame that reaches the end is marked last so encodeScanBytes sends its final
            // byte bit by bit with the end marker.
            if ((outBitOffset + entity.getSpiParams().getJtagParams().getLimit()) > bitLen) {
                curBitLen = bitLen - outBitOffset;
                last = true;
            } else
                curBitLen = entity.getSpiParams().getJtagParams().getLimit();

            // Only the first frame carries the TMS prefix. This keeps prefix plus data within
            // getLimit(); e.g. limit 4096 and a 12-byte prefix leave 4084. A frame shortened so
            // is not the last one: the rest follows in the next.
            if ((curBitLen + pos) > entity.getSpiParams().getJtagParams().getLimit()) {
                curBitLen = curBitLen - pos;
                last = false;
            }

            // Output is copied from byte offset outBitOffset, since offsets here are in bytes.
            byte[] newoutBuffer = new byte[outBytes.length - (outBitOffset)];
            System.arraycopy(outBytes, outBitOffset, newoutBuffer, 0, newoutBuffer.length);
            byte[] tempBuffer = new byte[bufferLength - pos];
            System.arraycopy(ucBuffer, pos, tempBuffer, 0, tempBuffer.length);
            int nEpscanLen = encodeScanBytes(newoutBuffer, curBitLen, tempBuffer, read, last);
            System.arraycopy(tempBuffer, 0, ucBuffer, pos, tempBuffer.length);
            pos += nEpscanLen;//数据长度
            outBitOffset += curBitLen;
            if (!UsbTransfer.bulkWriteAll(chipType, connection, endpoints.getOutEndpoint(), ucBuffer, pos)) {
                // Transfer failures also send the opcode 0x06 sequence before throwing.
                sendOpcode((byte) 0x06);
                throw new JTagException("CH347Jtag write and read fast bulk out fail#1");
            }
            if (read) {

                // For the last frame the 16 pin bytes of the final byte come back as 8, so the
                // expected reply is 8 shorter; e.g. 26 encoded bytes give 18.
                if(last)
                    nEpscanLen -= 8;
                byte[] tmpBuffer = new byte[bufferLength];
                int nRet = UsbTransfer.readBulkLength(chipType, connection, endpoints.getInEndpoint(), tmpBuffer, nEpscanLen);
                if (nRet <= 0) {
                    sendOpcode((byte) 0x06);
                    throw new JTagException("CH347Jtag write and read fast bulk in fail#1");
                }
                byte[] newinBuffer = new byte[inBytes.length - (consumed)];
                DecodeResult decodeResult = decodeScanResponse(tmpBuffer, nEpscanLen, newinBuffer);
                System.arraycopy(newinBuffer, 0, inBytes, consumed, newinBuffer.length);
                int nBytesScan = decodeResult.byteCount;
                // A frame that decodes no bytes sends the opcode 0x06 sequence and returns -1.
                if (nBytesScan < 1) {
                    sendOpcode((byte) 0x06);
                    return -1;
                }
                consumed += nBytesScan;
            }
            pos = 0;
        }

        sendOpcode((byte) 0x06);
        // Returns the number of bytes read into inBytes, 0 when not reading.
        return consumed;
    }


    /**
     * Result of encodeScanBits: the reply length to request and the encoded byte count.
     */
    private class EncodeResult {
        //readLength-需读取的长度
        //encodedLength-编码后长度
        int readLength;
        int encodedLength;

        public EncodeResult(int readLength, int encodedLength) {
            this.readLength = readLength;
            this.encodedLength = encodedLength;
        }
    }

    /**
     * Result of decodeScanResponse; byteCount and length are both set to the bytes written.
     */
    private class DecodeResult {
        //byteCount-输出字节数
        //bitCount-比特数
        int byteCount;
        int bitCount;
        int length;

        public DecodeResult(int byteCount, int bitCount, int length) {
            this.byteCount = byteCount;
            this.bitCount = bitCount;
            this.length = length;
        }
    }
}
