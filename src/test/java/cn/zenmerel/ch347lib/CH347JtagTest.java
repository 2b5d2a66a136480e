/*
 * Tests the JTAG calls of CH347Manager on devices opened by CH347ManagerTestBase. The first test
 * repeats INIT and pushes byte scans of 1000 and 4044 bytes through CH347Jtag_WriteRead_Fast. It
 * then checks the TAP moves and the TCK/TMS bytes they build, including the output-enable flag
 * that CH347Jtag_ResetTrst leaves in place for later calls. The second test runs bit scans, byte
 * scans and IR/DR writes and reads on a CH339W and checks that what goes out comes back. The third
 * shows that INIT is refused on a CH347T.
 */
package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.exception.JTagException;

import java.util.Arrays;

public class CH347JtagTest extends CH347ManagerTestBase {
    /** A buffer of the given size that starts with the given bytes. */
    private static byte[] buffer(int size, int... head) {
        byte[] data = new byte[size];
        for (int i = 0; i < head.length; i++) {
            data[i] = (byte) head[i];
        }
        return data;
    }

    @Test
    public void jtagSetUpAndTapMoves() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        // Each INIT sets the same block values, so a sixth still works and scans span blocks whole
        for (int i = 0; i < 6; i++) {
            assertTrue(manager.CH347Jtag_INIT(device, (byte) 4));
        }
        // GetCfg reports the clock index last given to INIT, here 4.
        assertEquals(4, manager.CH347Jtag_GetCfg(device));
        byte[] out = counting(1000);
        byte[] in = new byte[out.length];
        // The return value is the count read back, and the chip echoes, so in must equal out byte
        // for byte.
        assertEquals(out.length, manager.CH347Jtag_WriteRead_Fast(device, true, out.length, out, out.length, in));
        assertArrayEquals(out, in);
        // One byte short of the limit: the TMS prefix splits it, and the first frame still fits
        byte[] big = counting(4044);
        byte[] bigIn = new byte[big.length];
        assertEquals(big.length, manager.CH347Jtag_WriteRead_Fast(device, true, big.length, big, big.length, bigIn));
        assertArrayEquals(big, bigIn);
        // Reset and the switch to TAP state 1 are checked only for success; the pin state they
        // leave is seen through the bytes checked below.
        assertTrue(manager.CH347Jtag_Reset(device));
        assertTrue(manager.CH347Jtag_SwitchTapState(device, (byte) 1));
        // Output enable (0x20) goes into every TCK/TMS pair built after it
        assertTrue(manager.CH347Jtag_ResetTrst(device, true));
        // The two bytes differ only in their lowest bit, so one ClockTms call returns two steps of
        // the same TMS and enable state.
        assertArrayEquals(new byte[]{0x32, 0x33}, manager.CH347Jtag_ClockTms(device, 1));
        // TMS and TDI both high keep the enable too
        assertEquals(0x32, manager.CH347Jtag_IdleClock(device));
        // TMS bits 1 then 0: the last one, low, leaves the flags at direction and enable only
        assertTrue(manager.CH347Jtag_TmsChange(device, new byte[]{0x01}, 2, 0));
        // 0x30 is 0x32 without the TMS bit, so IdleClock builds its byte from the pin state that
        // TmsChange left behind.
        assertEquals(0x30, manager.CH347Jtag_IdleClock(device));
    }

    @Test
    public void jtagScansReturnWhatWasShiftedIn() throws Exception {
        // A CH339W goes through the same JTAG calls, here with clock index 2.
        UsbDevice device = open(ChipType.CH339W);
        assertTrue(manager.CH347Jtag_INIT(device, (byte) 2));

        // 12 bits: one byte shifted whole, then four bits one by one
        byte[] io = {(byte) 0xA5, 0x3C};
        assertTrue(manager.CH347Jtag_IoScan(device, io, 12, true));
        // Only the low four bits of the second byte were shifted, so bits past the 12 requested
        // are cleared: 0x3C becomes 0x3C & 0x0F = 0x0C.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x0C}, io);
        byte[] ioT = {0x5A, (byte) 0xC3};
        assertTrue(manager.CH347Jtag_IoScanT(device, ioT, 16, true, false));
        // With all 16 bits shifted, both bytes come back unchanged.
        assertArrayEquals(new byte[]{0x5A, (byte) 0xC3}, ioT);
        // Without the end state the four bits past the whole byte are shifted too
        byte[] ioT12 = {0x5A, (byte) 0xC3};
        assertTrue(manager.CH347Jtag_IoScanT(device, ioT12, 12, true, false));
        // 0xC3 keeps only its low four bits, 0x03, the same as in IoScan.
        assertArrayEquals(new byte[]{0x5A, 0x03}, ioT12);

        byte[] bitsIn = new byte[16];
        // Both the count passed and the count returned are 16, and 3 for the Fast call below; each
        // buffer must come back equal to what was sent.
        assertEquals(16, manager.CH347Jtag_WriteRead(device, true, 16, buffer(16, 0x96, 0x0F), 16, bitsIn));
        assertArrayEquals(buffer(16, 0x96, 0x0F), bitsIn);
        byte[] bytesIn = new byte[3];
        assertEquals(3, manager.CH347Jtag_WriteRead_Fast(device, true, 3, buffer(3, 0x11, 0x22, 0x33), 3, bytesIn));
        assertArrayEquals(buffer(3, 0x11, 0x22, 0x33), bytesIn);

        // The four write calls are checked only for success, and each length matches its buffer
        // size.
        assertTrue(manager.CH347Jtag_ByteWriteDR(device, 2, buffer(2, 0x12, 0x34)));
        assertTrue(manager.CH347Jtag_ByteWriteIR(device, 1, buffer(1, 0x0E)));
        assertTrue(manager.CH347Jtag_BitWriteDR(device, 8, buffer(8, 0x81)));
        assertTrue(manager.CH347Jtag_BitWriteIR(device, 5, buffer(5, 0x1F)));
        // The read calls shift zeros in, and zeros come back
        byte[] read = new byte[4];
        // Filling the buffer with 0xFF first makes a read that leaves it untouched fail the check.
        Arrays.fill(read, (byte) 0xFF);
        assertEquals(4, manager.CH347Jtag_ByteReadDR(device, 4, read));
        assertArrayEquals(new byte[4], read);
        Arrays.fill(read, (byte) 0xFF);
        // The return is the 2 requested, while the assertion covers the whole four-byte buffer.
        assertEquals(2, manager.CH347Jtag_ByteReadIR(device, 2, read));
        assertArrayEquals(new byte[4], read);
        byte[] bits = new byte[8];
        Arrays.fill(bits, (byte) 0xFF);
        assertEquals(8, manager.CH347Jtag_BitReadDR(device, 8, bits));
        assertArrayEquals(new byte[8], bits);
        Arrays.fill(bits, (byte) 0xFF);
        // The return is the 5 requested, while the assertion covers all eight entries.
        assertEquals(5, manager.CH347Jtag_BitReadIR(device, 5, bits));
        assertArrayEquals(new byte[8], bits);
    }

    /**
     * INIT on a CH347T throws JTagException rather than returning false; the expected attribute
     * makes that throw the pass condition.
     */
    @Test(expected = JTagException.class)
    public void jtagOnACh347tIsRefused() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_1);
        manager.CH347Jtag_INIT(device, (byte) 2);
    }
}
