package chipstub;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for the USB chip: the CH347's SPI, JTAG, info and mode commands, the same on every
 * CH347-family type. It reports firmware 833 and keeps what it is given: the 26-byte SPI config
 * block (0xC0), the SPI clock mode (0xE1), the work mode (0xE2), the JTAG clock (0xD0) and the
 * level of each chip select (0xC1). MISO is tied to MOSI and TDO to TDI, so a read-back returns
 * what was shifted out; a plain SPI read drives nothing and gets the config block's default out
 * byte. With a DataSize of 2048 (16-bit) in the config block, SPI data frames carry one zero byte
 * after the length.
 */
class Ch347SpiJtagModel {
    static final int FIRMWARE_VERSION = 833;
    /** Data bytes in one SPI read packet, one less when the zero byte is added. */
    private static final int READ_PACKET = 507;

    /** Master (0x0104), 8-bit, CPOL and CPHA 0, soft NSS (0x0200), prescaler 8, MSB first, CRC 7, default out byte 0xFF. */
    private final byte[] spiConfig = {0, 0, 0x04, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x02, 0x08, 0, 0, 0, 0x07, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0, 0};
    private final byte[] workMode = new byte[8];
    private final boolean[] selected = new boolean[2];
    private int clockMode;
    private int jtagClock;

    /** Whether chip select 0 (CS1) or 1 (CS2) is active. */
    boolean chipSelected(int cs) {
        return selected[cs];
    }

    /** Bytes after the 3-byte header of a frame with this command and length field; -1 when the command is not one of these. */
    int payloadLength(int cmd, int lengthField) {
        switch (cmd) {
            case 0xC2:
                // The high nibble carries chip-select flags
                return (lengthField & 0x0FFF) + extra();
            case 0xC4:
                return lengthField + extra();
            case 0xC0:
            case 0xC1:
            case 0xC3:
            case 0xCA:
            case 0xD0:
            case 0xD1:
            case 0xD2:
            case 0xD3:
            case 0xD4:
            case 0xE1:
            case 0xE2:
                return lengthField;
            default:
                return -1;
        }
    }

    /** The answer to one frame, or null when the chip sends none. */
    byte[] handle(int cmd, int lengthField, byte[] payload) {
        switch (cmd) {
            case 0xCA:
                return info(payload[0]);
            case 0xC0:
                System.arraycopy(payload, 0, spiConfig, 0, Math.min(payload.length, spiConfig.length));
                return status(cmd);
            case 0xE1:
                clockMode = payload[0] & 0xFF;
                return status(cmd);
            case 0xE2:
                System.arraycopy(payload, 0, workMode, 0, Math.min(payload.length, workMode.length));
                return status(cmd);
            case 0xC1:
                chipSelect(payload[0], 0);
                chipSelect(payload[5], 1);
                return null;
            case 0xC2:
                // 0xC0 (CS1) or 0x30 (CS2) selects for the transfer and releases after it
                if ((lengthField & 0xC000) != 0) {
                    selected[0] = false;
                }
                if ((lengthField & 0x3000) != 0) {
                    selected[1] = false;
                }
                return spiFrame(cmd, payload, extra(), payload.length - extra());
            case 0xC3:
                return read((payload[0] & 0xFF) | (payload[1] & 0xFF) << 8 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 24);
            case 0xC4:
                return status(cmd);
            case 0xD0:
                jtagClock = payload[1] & 0xFF;
                return status(cmd);
            case 0xD2:
                return tdo(payload);
            case 0xD4:
                return Ch347Model.frame(cmd, payload);
            default:
                return null;
        }
    }

    /** Type 0: firmware version; 1: the SPI config block; 2: JTAG clock and SPI clock mode in data bytes 1 and 2. */
    private byte[] info(int infoType) {
        switch (infoType) {
            case 0x00:
                return Ch347Model.frame(0xCA, new byte[]{(byte) FIRMWARE_VERSION, (byte) (FIRMWARE_VERSION >> 8), 0, 0});
            case 0x01:
                return Ch347Model.frame(0xCA, spiConfig);
            case 0x02:
                return Ch347Model.frame(0xCA, new byte[]{0, (byte) jtagClock, (byte) clockMode, 0, 0, 0});
            case 0x03:
            case 0x04:
                return Ch347Model.frame(0xCA, new byte[8]);
            default:
                return null;
        }
    }

    /** Flags of one chip select: 0x80 it is addressed, then 0x40 releases it and its absence selects it. */
    private void chipSelect(int flags, int cs) {
        if ((flags & 0x80) != 0) {
            selected[cs] = (flags & 0x40) == 0;
        }
    }

    /** Packets of the default out byte, as many as the read asks for. */
    private byte[] read(int length) {
        byte[] idle = new byte[READ_PACKET];
        Arrays.fill(idle, spiConfig[20]);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int done = 0; done < length; ) {
            int n = Math.min(READ_PACKET - extra(), length - done);
            byte[] packet = spiFrame(0xC3, idle, 0, n);
            answer.write(packet, 0, packet.length);
            done += n;
        }
        return answer.toByteArray();
    }

    /** One byte for each byte with TCK (bit 0) set, carrying that byte's TDI (bit 4) in bit 0. */
    private static byte[] tdo(byte[] payload) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        for (byte b : payload) {
            if ((b & 0x01) != 0) {
                bits.write(b >> 4 & 0x01);
            }
        }
        return Ch347Model.frame(0xD2, bits.toByteArray());
    }

    /** 1 when the config block's DataSize is 16-bit: SPI data frames then have a zero byte after the length. */
    private int extra() {
        return ((spiConfig[4] & 0xFF) | (spiConfig[5] & 0xFF) << 8) == 2048 ? 1 : 0;
    }

    /** Command, 16-bit length of the data, the zero byte in 16-bit mode, then the data. */
    private byte[] spiFrame(int cmd, byte[] data, int offset, int length) {
        int header = 3 + extra();
        byte[] frame = new byte[header + length];
        frame[0] = (byte) cmd;
        frame[1] = (byte) length;
        frame[2] = (byte) (length >> 8);
        System.arraycopy(data, offset, frame, header, length);
        return frame;
    }

    /** {cmd, 1, 0, 0}: success. */
    private static byte[] status(int cmd) {
        return Ch347Model.frame(cmd, new byte[]{0});
    }
}
