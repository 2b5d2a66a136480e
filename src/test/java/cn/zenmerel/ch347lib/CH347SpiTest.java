/*
 * Tests the SPI calls of CH347Manager and one SPI call of CH347CoreManager. Values given to
 * SetFrequency, SetDataBits, SetAutoCS and Init are read back through GetCfg, GetHwStreamCfg and
 * Ch347Model's chip select. The data tests write, read back the configured default byte, and check
 * that an exchange echoes: on a CH347T, with 16-bit words, and over the HID frames of a CH347F in
 * mode 2. SetFrequency accepts a clock that Init later refuses, so a frequency can only be checked
 * through Init.
 */
package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Test;

import chipstub.Ch347Model;
import chipstub.StubUsb;
import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.chip.ChipType;

import java.util.Arrays;

public class CH347SpiTest extends CH347ManagerTestBase {
    /** Chip-select byte the SPI data calls take: asserts with 0x80, releases with 0x80 >> 7. */
    private static final int CS1 = 0x80;

    @Test
    public void spiSetUpIsWhatTheChipReportsBack() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        Ch347Model chip = (Ch347Model) StubUsb.modelOf(device);
        assertTrue(manager.CH347SPI_SetFrequency(device, 15_000_000));
        // Data bits 1 selects 16-bit words, as sixteenBitSpiTakesEvenLengthsOnly shows.
        assertTrue(manager.CH347SPI_SetDataBits(device, (byte) 1));
        assertTrue(manager.CH347SPI_SetAutoCS(device, true));
        SPIConfig config = new SPIConfig();
        config.setiMode((byte) 3);
        config.setiSpiOutDefaultData((byte) 0xA5);
        config.setCS1Polarity((byte) 1);
        config.setiByteOrder((byte) 1);
        // Init is given the config fields after frequency, data bits and auto CS were set, and
        // GetCfg must report all of them together.
        assertTrue(manager.CH347SPI_Init(device, config));

        SPIConfig back = manager.CH347SPI_GetCfg(device);
        assertEquals(3, back.getiMode());
        // 15 MHz is 60 MHz halved twice
        assertEquals(2, back.getiClock());
        assertEquals((byte) 0xA5, back.getiSpiOutDefaultData());
        assertEquals(1, back.getCS1Polarity());
        assertEquals(1, back.getiByteOrder());
        StreamHwConfig hw = manager.CH347SPI_GetHwStreamCfg(device);
        assertEquals(2048, hw.getSpiInitTypeDef().getDataSize());
        // 2 * 8 is the clock index 2 times 8, and the data size is 2048.
        assertEquals(2 * 8, hw.getSpiInitTypeDef().getBaudRatePrescaler());

        assertTrue(manager.CH347SPI_ChangeCS(device, (byte) 0));
        // ChangeCS 0 selects chip 0 and ChangeCS 1 releases it, as Ch347Model reports.
        assertTrue(chip.chipSelected(0));
        assertTrue(manager.CH347SPI_ChangeCS(device, (byte) 1));
        assertFalse(chip.chipSelected(0));

        // CH347CoreManager drives a chip through a connection the caller opened
        UsbDevice other = StubUsb.attach(app, ChipType.CH347F_MODE_1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The connection is opened directly through UsbManager and given to core, so this test
        // owns the connection and must close it.
        UsbDeviceConnection connection = ((UsbManager) app.getSystemService(Context.USB_SERVICE)).openDevice(other);
        CH347CoreManager core = CH347CoreManager.getInstance();
        core.addTargetDevice(other, connection);
        try {
            assertTrue(core.CH347SPI_SetChipSelect(other, (short) 1, (short) 0, 0, 10, 20));
            assertTrue(((Ch347Model) StubUsb.modelOf(other)).chipSelected(0));
        } finally {
            // removing a target leaves its readers running; stop them so they take no other device's data
            core.devices.get(other).close();
            core.removeTargetDevice(other);
            // The connection is closed last, after the device is removed from core.
            connection.close();
        }
    }

    @Test
    public void spiDataWritesReadsTheDefaultByteAndEchoesAnExchange() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_1);
        SPIConfig config = new SPIConfig();
        // 0x3C is the byte the chip sends out when nothing is written, so a pure read returns it.
        config.setiSpiOutDefaultData((byte) 0x3C);
        assertTrue(manager.CH347SPI_Init(device, config));

        assertTrue(manager.CH347SPI_Write(device, false, CS1, 600, 600, counting(600)));
        // Nothing written first, 600 bytes read: packets of 507 and 93
        byte[] in = new byte[600];
        assertEquals(600, manager.CH347SPI_Read(device, false, CS1, 0, 600, in));
        byte[] idle = new byte[600];
        Arrays.fill(idle, (byte) 0x3C);
        assertArrayEquals(idle, in);

        byte[] io = counting(100);
        // WriteRead replaces io with what came back, and the chip echoes, so io must still equal
        // counting(100).
        assertTrue(manager.CH347SPI_WriteRead(device, false, CS1, io.length, io));
        assertArrayEquals(counting(100), io);
    }

    @Test
    public void spiClockOutsideTheRangeIsRefused() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        assertTrue(manager.CH347SPI_SetFrequency(device, 100_000_000));
        // SetFrequency accepts 100 MHz, but Init then refuses it and returns false rather than
        // throwing.
        assertFalse(manager.CH347SPI_Init(device, new SPIConfig()));
    }

    @Test
    public void sixteenBitSpiTakesEvenLengthsOnly() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_1);
        assertTrue(manager.CH347SPI_SetDataBits(device, (byte) 1));
        assertTrue(manager.CH347SPI_Init(device, new SPIConfig()));
        // In 16-bit mode an odd length of 3 is refused with false, while 4 bytes pass and echo.
        assertFalse(manager.CH347SPI_WriteRead(device, false, CS1, 3, counting(3)));
        byte[] io = counting(4);
        assertTrue(manager.CH347SPI_WriteRead(device, false, CS1, io.length, io));
        assertArrayEquals(counting(4), io);
    }

    @Test
    public void spiExchangeOverHidFramesEchoes() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_2);
        assertTrue(manager.CH347SPI_Init(device, new SPIConfig()));
        // 604 bytes each way: two HID frames out and two back
        byte[] io = counting(600);
        assertTrue(manager.CH347SPI_WriteRead(device, false, CS1, io.length, io));
        // The echo must come back whole and in order across both frames.
        assertArrayEquals(counting(600), io);
    }
}
