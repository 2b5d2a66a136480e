/*
 * Runs once per connection after the ChipEntity exists. It queries chip info over the SPI entry's
 * endpoints and seeds the firmware version and the JTAG block parameters kept with the entity's
 * SPI params.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.bean.JtagParams;
import device.ChipEntity;
import device.SpiEntry;

/**
 * 芯片上电初始化, run before the feature controllers open.
 */
public class ChipInitializer {
    /** The starting JTAG block size in bytes and bits per bit-scan block; CH347Jtag_INIT works from them. */
    public static final int START_BLOCK_SIZE = 510;
    /**
     * Eight bits per bit-scan block at start.
     */
    public static final int START_SLOTS = 8;

    /**
     * Reads the firmware version (info type 0x00, bytes 0..1 little-endian) into the SPI params,
     * and sets the JTAG block parameters that apply until CH347Jtag_INIT recomputes them: 510-byte
     * blocks, eight bits per bit-scan block, 512-bit windows and a byte-scan limit of 4096 less one
     * 3-byte header per block. Returns false when the chip does not answer.
     */
    public static boolean initialize(@NonNull ChipEntity entity, @NonNull UsbDeviceConnection connection) {
        SpiEntry spiEntry = entity.getSpiEntry();
        byte[] info = ChipCommands.queryInfo(entity.getChipType(), connection, spiEntry.getOutEndpoint(), spiEntry.getInEndpoint(), (byte) 0x00);
        // The query gave no answer, so the SPI params are left untouched.
        if (info == null) {
            return false;
        }
        // Example: info bytes 0x41 and 0x02 give version 0x0241.
        entity.getSpiParams().setFirmwareVersion((info[0] & 0xFF) | (info[1] & 0xFF) << 8);
        JtagParams params = entity.getSpiParams().getJtagParams();
        params.setBlockSize(START_BLOCK_SIZE);
        params.setSlots(START_SLOTS);
        params.setWindowSize(512);
        // Worked: (4096 + 509) / 510 = 9 blocks, and 9 * 3 = 27 header bytes, so the limit is 4096
        // - 27 = 4069.
        params.setLimit(4096 - (4096 + START_BLOCK_SIZE - 1) / START_BLOCK_SIZE * 3);
        return true;
    }
}
