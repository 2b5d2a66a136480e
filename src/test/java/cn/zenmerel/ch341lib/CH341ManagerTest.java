/*
 * Robolectric tests for CH341Manager that drive stubbed USB devices. Shadows replace the USB
 * manager, the connection and the requests, and StubUsb attaches model chips whose state the tests
 * read back. Every test uses the singleton manager, initialised in setUp and closed in tearDown.
 * Attaching posts events to the main looper, which must be idled before the manager sees the
 * device. The tests cover discovery and permission, the parallel port, pins, I2C and EEPROM, SPI,
 * and the checks for missing init, missing connection and bad arguments.
 */
package cn.zenmerel.ch341lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chipstub.ShadowChipConnection;
import chipstub.ShadowChipRequest;
import chipstub.ShadowChipUsbManager;
import chipstub.StubUsb;
import cn.zenmerel.ch341lib.exception.CH341LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipRequest.class, ShadowChipUsbManager.class})
public class CH341ManagerTest {
    private Application app;
    private CH341Manager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = CH341Manager.getInstance();
        // init runs before every test on the same singleton; the first test shows that calling
        // init again keeps the devices already open.
        manager.init(app);
    }

    @After
    public void tearDown() {
        // close must release every device a test opened, as the first test checks through
        // openConnections.
        manager.close(app);
    }

    private UsbDevice attach(boolean permitted) {
        UsbDevice device = StubUsb.attach(app, ChipType.CH341_A, permitted);
        // Idling runs the posted attach event, so the manager's listener sees the device before
        // the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return device;
    }

    private UsbDevice open() throws Exception {
        UsbDevice device = attach(true);
        // Every test that opens a device needs it permitted and opened first, so a failed open
        // stops the test here.
        assertTrue(manager.openDevice(device));
        return device;
    }

    private static byte[] pattern(int length, int first) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // A step of 7 makes neighbouring bytes differ, so a shifted or swapped read-back fails
            // the comparison; starting at 0x11 gives 0x11, 0x18, 0x1F.
            data[i] = (byte) (first + 7 * i);
        }
        return data;
    }

    private static long millisOf(ThrowingRunnable call) throws Throwable {
        // Elapsed time comes from nanoTime and is truncated to whole milliseconds.
        long start = System.nanoTime();
        call.run();
        return (System.nanoTime() - start) / 1_000_000;
    }

    /** J15 */
    @Test
    public void deviceIsFoundPermittedOpenedAndClosed() throws Exception {
        List<String> granted = new ArrayList<>();
        manager.setUsbStateListener(new IUsbStateChange() {
            public void usbDeviceAttach(UsbDevice d) { }
            public void usbDeviceDetach(UsbDevice d) { }
            public void usbDevicePermission(UsbDevice d, boolean allow) {
                granted.add(d.getDeviceName() + "=" + allow);
            }
        });
        // The device is attached without permission, yet enumDevice still lists it.
        UsbDevice device = attach(false);
        assertEquals(Collections.singletonList(device), manager.enumDevice());
        assertFalse(manager.hasPermission(device));
        manager.requestPermission(app, device);
        // The permission result arrives through the looper, so it is idled before the listener's
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(device.getDeviceName() + "=true"), granted);
        assertTrue(manager.hasPermission(device));

        assertTrue(manager.openDevice(device));
        byte[] version = manager.CH34x_GetChipVersion(device);
        // The two version bytes must match the stub's version string, read as major.minor.
        assertEquals(device.getVersion(), version[0] + "." + version[1]);
        assertTrue(manager.isConnected(device));
        assertEquals(Collections.singletonList(device), manager.getConnectedDevices());

        // After closeDevice, the same device can be opened again on the next lines.
        manager.closeDevice(device);
        assertFalse(manager.isConnected(device));
        assertTrue(manager.getConnectedDevices().isEmpty());
        assertTrue(manager.openDevice(device));
        // A second init keeps the devices already open, so close still reaches them
        manager.init(app);
        assertTrue(manager.isConnected(device));
        // A chip that fails to start leaves no connection open
        UsbDevice wrong = StubUsb.attach(app, ChipType.CH341_A, ChipType.CH347F_MODE_1, true);
        assertThrows(ChipException.class, () -> manager.openDevice(wrong));
        assertEquals(0, StubUsb.modelOf(wrong).openConnections());
        // close(app) shuts every device, including the one that stayed open through the second
        // init.
        manager.close(app);
        assertTrue(manager.getConnectedDevices().isEmpty());
        assertEquals(0, StubUsb.modelOf(device).openConnections());
    }

    /** J16 */
    @Test
    public void parallelPortStoresWhatEppAndMemWrite() throws Throwable {
        UsbDevice device = open();
        manager.CH34xSetTimeout(device, 200, 60);
        // No mode set yet: the port does not answer, so the read gives up after 60 ms, not 1 s.
        long waited = millisOf(() -> assertFalse(manager.CH34xEppReadData(device, new byte[1], 1)));
        // The measured time goes into the message, so a failure shows how long the read took.
        assertTrue(waited + " ms", waited >= 60 && waited < 1000);

        assertTrue(manager.CH34xSetParaMode(device, (byte) 1));
        assertTrue(manager.CH34xInitParallel(device, (byte) 0));
        byte[] abc = "abc".getBytes();
        byte[] back = new byte[3];
        // Address 3 is set before both the write and the read, so the read starts where the write
        // began.
        assertTrue(manager.CH34xEppSetAddr(device, 3));
        assertTrue(manager.CH34xEppWriteData(device, abc, 3));
        assertTrue(manager.CH34xEppSetAddr(device, 3));
        assertTrue(manager.CH34xEppReadData(device, back, 3));
        assertArrayEquals(abc, back);

        byte[] address = {0x40};
        byte[] readAddress = new byte[1];
        assertTrue(manager.CH34xEppWriteAddr(device, address, 1));
        assertTrue(manager.CH34xEppReadAddr(device, readAddress, 1));
        assertArrayEquals(address, readAddress);
        byte[] block = pattern(70, 1);
        byte[] blockBack = new byte[70];
        assertTrue(manager.CH34xEppWrite(device, block, 70, (byte) 0));
        // The address is reset to 0x40 so the block read starts at its first byte. Reading 70
        // bytes then leaves the address at 0x40 + 70 = 0x86, as checked below.
        assertTrue(manager.CH34xEppWrite(device, address, 1, (byte) 1));
        assertTrue(manager.CH34xEppRead(device, blockBack, 70, (byte) 0));
        assertArrayEquals(block, blockBack);
        assertTrue(manager.CH34xEppRead(device, readAddress, 1, (byte) 1));
        assertEquals(0x40 + 70, readAddress[0] & 0xFF);

        assertTrue(manager.CH34xInitMEM(device));
        byte[] mem = pattern(5, 0x90);
        byte[] memBack = new byte[5];
        // Address byte 0xF0 is written, with a last argument of 1, before both the data write and
        // the data read, so both use the same location.
        assertTrue(manager.CH34xMEMWriteData(device, new byte[]{(byte) 0xF0}, 1, (byte) 1));
        assertTrue(manager.CH34xMEMWriteData(device, mem, 5, (byte) 0));
        assertTrue(manager.CH34xMEMWriteData(device, new byte[]{(byte) 0xF0}, 1, (byte) 1));
        assertTrue(manager.CH34xMEMReadData(device, memBack, 5, (byte) 0));
        assertArrayEquals(mem, memBack);

        // Only a lower bound of 40 ms is checked, because the call may take longer.
        waited = millisOf(() -> assertTrue(manager.CH34xSetDelaymS(device, 40)));
        assertTrue(waited + " ms", waited >= 40);
    }

    /** J17 */
    @Test
    public void pinsReadBackTheirOutputLevelsAndInputsHigh() throws Exception {
        UsbDevice device = open();
        int dir = 0xE1;
        int data = 0x41;
        assertTrue(manager.CH34xSetOutput(device, 0xFF, dir, data));
        // Worked: dir 0xE1 and data 0x41. Inputs, the 0 bits of dir, read high and outputs read
        // their data, so ~0xE1 = 0x1E and 0x1E | 0x41 = 0x5F.
        assertEquals((~dir | data) & 0xFF, manager.CH34xGetInput(device));

        // D5-D0 take the new direction and level; D7 and D6 keep theirs.
        byte lowDir = 0x03;
        byte lowData = 0x01;
        assertTrue(manager.CH34xSet_D5_D0(device, lowDir, lowData));
        int newDir = (dir & 0xC0) | lowDir;
        int newData = (data & 0xC0) | lowData;
        // newDir = 0xC0 | 0x03 = 0xC3 and newData = 0x40 | 0x01 = 0x41, so the expected value is
        // 0x3C | (0x41 & 0xC3) = 0x7D.
        assertEquals((~newDir | (newData & newDir)) & 0xFF, manager.CH34xGetInput(device));
    }

    /** J18 */
    @Test
    public void i2cAndEepromWritesReadBack() throws Exception {
        UsbDevice device = open();
        byte[] data = pattern(3, 0x11);
        // 0x20 leads both frames, so the read below starts where this write put the data.
        byte[] frame = {0x20, data[0], data[1], data[2]};
        // Address 0x50 is passed unshifted; readLen 0 and a null buffer make this a write only.
        assertTrue(manager.CH34xStreamI2C(device, 0x50, frame, 0, null));
        byte[] back = new byte[3];
        assertTrue(manager.CH34xStreamI2C(device, 0x50, new byte[]{0x20}, 3, back));
        assertArrayEquals(data, back);

        // 0x3C..0x4F crosses two 8-byte page boundaries of the 24C02.
        byte[] block = pattern(20, 0x61);
        byte[] blockBack = new byte[20];
        // The 20 bytes split into 4 (0x3C to 0x3F), 8 (0x40 to 0x47) and 8 (0x48 to 0x4F).
        assertTrue(manager.CH34xWriteEEPROM(device, EEPROM_TYPE.ID_24C02, 0x3C, 20, block));
        assertTrue(manager.CH34xReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0x3C, 20, blockBack));
        assertArrayEquals(block, blockBack);
    }

    /** J19 */
    @Test
    public void spiLoopbackReturnsWhatWasSent() throws Exception {
        UsbDevice device = open();
        // Bit 7, most significant bit first, stays with the host and leaves no stray answer behind
        assertTrue(manager.CH34xSetStream(device, (byte) 0x81));
        byte[] sent = pattern(70, 0x23);
        byte[] io = sent.clone();
        // StreamSPI4 sends and receives in the same buffer, so io still holding sent afterwards
        // shows that the data came back.
        assertTrue(manager.CH34xStreamSPI4(device, 0x80, 70, io));
        assertArrayEquals(sent, io);

        byte[] received = new byte[70];
        // StreamSPI5 keeps the sent and received buffers apart, so received must equal sent while
        // sent stays untouched.
        assertTrue(manager.CH34xStreamSPI5(device, 0x02, 70, sent, received));
        assertArrayEquals(sent, received);
    }

    @Test
    public void callsBeforeInitThrow() {
        // A new instance rather than the singleton, so init has never run on it and every call
        // must throw.
        CH341Manager fresh = new CH341Manager();
        UsbDevice device = StubUsb.attach(app, ChipType.CH341_A, true);
        assertThrows(CH341LibException.class, fresh::enumDevice);
        assertThrows(CH341LibException.class, () -> fresh.hasPermission(device));
        assertThrows(CH341LibException.class, () -> fresh.requestPermission(app, device));
        assertThrows(CH341LibException.class, () -> fresh.openDevice(device));
    }

    @Test
    public void callsOnADeviceNotConnectedThrow() throws Exception {
        UsbDevice unpermitted = attach(false);
        // Without permission, openDevice throws NoPermissionException rather than
        // CH341LibException.
        assertThrows(NoPermissionException.class, () -> manager.openDevice(unpermitted));
        UsbDevice device = attach(true);
        // Attached and permitted but never opened, so every device call below must throw
        // CH341LibException.
        assertFalse(manager.isConnected(device));
        assertThrows(CH341LibException.class, () -> manager.CH34x_GetChipVersion(device));
        assertThrows(CH341LibException.class, () -> manager.CH34xEppWriteData(device, new byte[1], 1));
        assertThrows(CH341LibException.class, () -> manager.CH34xGetInput(device));
        assertThrows(CH341LibException.class, () -> manager.CH34xStreamI2C(device, 0x50, null, 0, null));
        assertThrows(CH341LibException.class, () -> manager.CH34xStreamSPI4(device, 0, 1, new byte[1]));
    }

    @Test
    public void badParametersThrowBeforeTheChipIsUsed() throws Exception {
        UsbDevice device = open();
        byte[] four = new byte[4];
        // Each call has one argument out of range, such as length 5 for a 4-byte buffer, a
        // negative address or length, a mode above its range or a null EEPROM type; each one must
        // throw CH341LibException.
        List<ThrowingRunnable> calls = List.of(
                () -> manager.CH34xSetParaMode(device, (byte) 3),
                () -> manager.CH34xInitParallel(device, (byte) -1),
                () -> manager.CH34xEppRead(device, four, 5, (byte) 0),
                () -> manager.CH34xEppWrite(device, four, 4, (byte) 2),
                () -> manager.CH34xEppWriteData(device, null, 0),
                () -> manager.CH34xEppReadAddr(device, four, -1),
                () -> manager.CH34xEppSetAddr(device, -1),
                () -> manager.CH34xSetTimeout(device, 10, -1),
                () -> manager.CH34xMEMReadData(device, four, 4, (byte) 2),
                () -> manager.CH34xSetDelaymS(device, -1),
                () -> manager.CH34xSetOutput(device, 1, -1, 0),
                () -> manager.CH34xSet_D5_D0(device, (byte) 0x80, (byte) 0),
                () -> manager.CH34xReadEEPROM(device, null, 0, 4, four),
                () -> manager.CH34xWriteEEPROM(device, EEPROM_TYPE.ID_24C02, -1, 4, four),
                () -> manager.CH34xStreamSPI4(device, 0, 5, four),
                () -> manager.CH34xStreamSPI5(device, 0, 4, four, new byte[3]));
        for (ThrowingRunnable call : calls) {
            assertThrows(CH341LibException.class, call);
        }
    }

    @Test
    public void i2cToAnAbsentAddressIsNotAcknowledged() throws Exception {
        UsbDevice device = open();
        byte[] read = {0x5A};
        // No stub device answers at 0x51, so the NAK makes the call return false and read keeps
        // 0x5A.
        assertFalse(manager.CH34xStreamI2C(device, 0x51, new byte[]{0x00}, 1, read));
        assertEquals(0x5A, read[0]);
        // A 24C04's second 256 bytes sit at 0x51, where no part answers.
        assertFalse(manager.CH34xReadEEPROM(device, EEPROM_TYPE.ID_24C04, 0x100, 1, read));
    }
}
