package chipstub;

import cn.zenmerel.ch347lib.chip.ChipType;

/** PLACEHOLDER: Stand-in for the USB chip: the CH347's SPI, JTAG, info and mode commands (to be written). */
class Ch347SpiJtagModel {

    Ch347SpiJtagModel(ChipType type) {
    }

    /** Bytes after the 3-byte header of a frame with this command and length field; -1 when the command is not one of these. */
    int payloadLength(int cmd, int lengthField) {
        return -1;
    }

    /** The answer to one frame, or null when the chip sends none. */
    byte[] handle(int cmd, int lengthField, byte[] payload) {
        return null;
    }
}
