/*
 * Tests CH347CoreManager, the singleton that takes a UsbDevice together with a connection the
 * caller already opened, runs EEPROM, GPIO and SPI calls through it, and drops the device on
 * removal. Each test attaches a device through StubUsb, opens it with the platform UsbManager and
 * registers it with addTargetDevice. The add helper records the resulting Ch347Device so that
 * tearDown can close its readers before removeAllTargetDevice empties the shared singleton. This
 * keeps one test's devices out of the next. The last test checks that the debug switch set on
 * either manager decides whether the CH347LOG tag gets entries.
 */
package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import chipstub.ShadowChipConnection;
import chipstub.ShadowChipRequest;
import chipstub.ShadowChipUsbManager;
import chipstub.StubUsb;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.SPIException;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipRequest.class, ShadowChipUsbManager.class})
public class CH347CoreManagerTest {
    private Application app;
    private UsbManager usbManager;
    private CH347CoreManager core;
    // Every Ch347Device this test registered, taken from core.devices right after adding. It is
    // kept here because removal does not stop a device's readers, so tearDown can still close a
    // device that the test itself already removed.
    private final List<Ch347Device> added = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // getInstance returns one object shared by all tests, so anything left registered in it
        // would reach the next test; tearDown is what clears it.
        core = CH347CoreManager.getInstance();
    }

    @After
    public void tearDown() {
        // removing a target leaves its readers running; stop them so they take no other device's data
        for (Ch347Device device : added) {
            device.close();
        }
        core.removeAllTargetDevice();
    }

    // StubUsb.attach is passed true, so the device already has permission and openDevice gives a
    // usable connection. The Ch347Device can only be looked up in core.devices after
    // addTargetDevice has run.
    private UsbDevice add(ChipType type) throws Exception {
        UsbDevice device = StubUsb.attach(app, type, true);
        core.addTargetDevice(device, usbManager.openDevice(device));
        added.add(core.devices.get(device));
        return device;
    }

    @Test
    public void callerConnectionCarriesTheFeatureCalls() throws Exception {
        UsbDevice device = add(ChipType.CH347F_MODE_1);
        byte[] data = {1, 2, 3, 4};
        // 0x80 plus 4 bytes stays inside the 256 bytes of a 24C02, and reading the same span back
        // must give what was written.
        assertTrue(core.CH347WriteEEPROM(device, EEPROM_TYPE.ID_24C02, 0x80, 4, data));
        byte[] back = new byte[4];
        assertTrue(core.CH347ReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0x80, 4, back));
        assertArrayEquals(data, back);
        assertTrue(core.CH347GPIO_Set(device, (byte) 0x01, (byte) 0x00, (byte) 0x01));
        // Only the data byte of the returned GPIOStatus is compared here; direction is checked in
        // CH347ManagerTest.
        assertEquals((byte) 0xFE, core.CH347GPIO_Get(device).getData());
        // more bytes to write first than the buffer holds
        assertThrows(SPIException.class, () -> core.CH347SPI_Read(device, false, 0x80, 10, 0, new byte[8]));

        // A second device is added before the first is removed, so the checks below show that
        // removal drops only the named device and leaves the other one usable.
        UsbDevice second = add(ChipType.CH347T_MODE_1);
        core.removeTargetDevice(device);
        try {
            core.CH347GPIO_Get(device);
            fail();
        } catch (CH347LibException e) {
            // A removed device is reported with a CH347LibException carrying this exact message.
            assertEquals("the usbDevice isn't connected", e.getMessage());
        }
        assertEquals(8, core.queryGPIOCount(second));
        // removeAllTargetDevice then drops the second device too, so the same message comes back
        // for it.
        core.removeAllTargetDevice();
        try {
            core.queryGPIOCount(second);
            fail();
        } catch (CH347LibException e) {
            assertEquals("the usbDevice isn't connected", e.getMessage());
        }
    }

    @Test
    public void onlyRecognisedDevicesAreAdded() throws Exception {
        // CH347F mode 2 ids are left out of the supported list
        UsbDevice device = StubUsb.attach(app, ChipType.CH347F_MODE_2, true);
        // The add helper is bypassed, so no Ch347Device is looked up; addTargetDevice throws
        // instead of registering the device.
        try {
            core.addTargetDevice(device, usbManager.openDevice(device));
            fail();
        } catch (CH347LibException e) {
            assertEquals("The device is not recognized", e.getMessage());
        }
    }

    // The debug flag acts as one setting for both singletons. Whichever of core or manager set it
    // last decides whether getConnectedDevices writes to CH347LOG: core on gives logs, manager off
    // gives none, and core off after manager on gives none.
    @Test
    public void debugSwitchTurnsTheLogOnAndOff() throws Exception {
        CH347Manager manager = CH347Manager.getInstance();
        core.setDebug(true);
        manager.getConnectedDevices();
        assertFalse(ShadowLog.getLogsForTag("CH347LOG").isEmpty());
        // ShadowLog keeps earlier entries, so it is cleared before each check for an empty log.
        ShadowLog.clear();
        manager.setDebug(false);
        manager.getConnectedDevices();
        assertTrue(ShadowLog.getLogsForTag("CH347LOG").isEmpty());
        manager.setDebug(true);
        core.setDebug(false);
        manager.getConnectedDevices();
        assertTrue(ShadowLog.getLogsForTag("CH347LOG").isEmpty());
        // The flag outlives the test in the shared singletons, so it is turned back on at the end.
        core.setDebug(true);
    }
}
