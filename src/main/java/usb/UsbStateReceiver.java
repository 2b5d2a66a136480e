/*
 * Turns USB broadcasts into calls on an IUsbStateChange listener for three events: a device
 * attached, a device detached, and the answer to a permission request. Broadcasts are dropped
 * while no listener is set.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import cn.zenmerel.ch347lib.callback.IUsbStateChange;

/**
 * describe :receiver usb state change
 */
public class UsbStateReceiver extends BroadcastReceiver {
    private IUsbStateChange listener;

    public void setListener(IUsbStateChange listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than the three matched below is ignored.
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (listener != null)
                listener.usbDeviceAttach(usbDevice);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (listener != null)
                listener.usbDeviceDetach(usbDevice);
        } else if ("cn.zenmerel.uartlib.permission".equals(action)) {
            if (listener != null) {
                listener.usbDevicePermission(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE), intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        }
    }
}
