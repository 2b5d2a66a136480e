/*
 * Grants USB permission at once, with no dialog, and counts each opened connection in that
 * device's chip model.
 */
package chipstub;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the USB chip's host side: a UsbManager whose permission request is answered at
 * once, as the system does when the user allows the device, and which counts the connections
 * opened on each chip.
 */
@Implements(UsbManager.class)
public class ShadowChipUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        StubUsb.allow(RuntimeEnvironment.getApplication(), device, pendingIntent);
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection connection = super.openDevice(device);
        StubUsb.modelOf(device).connectionOpened();
        return connection;
    }
}
