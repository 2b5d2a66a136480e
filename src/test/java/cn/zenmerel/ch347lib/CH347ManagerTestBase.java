/*
 * Sets up every CH347Manager test. Before each test the Robolectric application and the
 * CH347Manager singleton are fetched and init is called; after each test, close releases whatever
 * the test opened, because the singleton lives on between tests. Subclasses use open to attach a
 * device with permission, let the main looper deliver the attach and open the device. They use
 * counting to build data in which a lost or reordered byte shows.
 */
package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chipstub.ShadowChipConnection;
import chipstub.ShadowChipRequest;
import chipstub.ShadowChipUsbManager;
import chipstub.StubUsb;
import cn.zenmerel.ch347lib.chip.ChipType;

/**
 * CH347Manager on the stand-in chips: init before each test, close after it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipRequest.class, ShadowChipUsbManager.class})
public abstract class CH347ManagerTestBase {
    protected Application app;
    protected CH347Manager manager;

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

    protected static void idle() {
        // Runs the tasks queued on the main looper, so broadcasts sent by an attach or a
        // permission request reach the manager before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bytes that differ from their neighbours, so a dropped or moved byte shows. */
    protected static byte[] counting(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            // i * 7 + 1 is cut to a byte, giving 1, 8, 15 and so on. Since 7 is odd, the sequence
            // repeats only every 256 bytes.
            data[i] = (byte) (i * 7 + 1);
        }
        return data;
    }

    protected UsbDevice open(ChipType type) throws Exception {
        UsbDevice device = StubUsb.attach(app, type, true);
        idle();
        // The open is asserted, so a failed open stops the test here rather than at a later call.
        assertTrue(manager.openDevice(device));
        return device;
    }
}
