package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chipstub.ShadowChipConnection;
import chipstub.ShadowChipRequest;
import chipstub.ShadowChipUsbManager;
import chipstub.StubUsb;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipRequest.class, ShadowChipUsbManager.class})
public class CH347ManagerTest {
    private Application app;
    private CH347Manager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = CH347Manager.getInstance();
        manager.init(app);
    }

    @After
    public void tearDown() {
        manager.close(app);
    }

    private UsbDevice open(ChipType type) throws Exception {
        UsbDevice device = StubUsb.attach(app, type, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.openDevice(device));
        return device;
    }

    @Test
    public void gpioPinSetAsOutputHighReadsBack() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        assertTrue(manager.CH347GPIO_Set(device, (byte) 0x04, (byte) 0x04, (byte) 0x04));
        GPIOStatus status = manager.CH347GPIO_Get(device);
        assertEquals(0x04, status.getDirection());
        assertEquals((byte) 0xFF, status.getData());
    }

    @Test
    public void eepromWriteThenReadGivesTheSameBytes() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_2);
        byte[] data = new byte[16];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0x30 + i);
        }
        assertTrue(manager.CH347WriteEEPROM(device, EEPROM_TYPE.ID_24C02, 0x10, 16, data));
        byte[] back = new byte[16];
        assertTrue(manager.CH347ReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0x10, 16, back));
        assertArrayEquals(data, back);
    }
}
