package util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * describe :Usb Manager Helper
 */
public class UsbManagerHelper {
    /**
     * List all {@link UsbDevice}
     *
     * @param usbManager {@link UsbManager} to get USB list
     * @return A list of usb devices.
     */
    public static ArrayList<UsbDevice> listDevices(@NonNull final UsbManager usbManager) {
        // The values are copied into a new list. Its order comes from HashMap iteration and is not
        // specified.
        final HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        final Collection<UsbDevice> values = usbDevices.values();
        return new ArrayList<>(values);
    }

    /**
     * Check if USB device has permission.
     *
     * @param usbManager The {@link UsbManager}
     * @param usbDevice The {@link UsbDevice}
     * @return true if granted, false otherwise
     */
    public static boolean hasDevicePermission(@NonNull final UsbManager usbManager,
                                              @NonNull final UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    /**
     * Request permission to access USB device.
     *
     * @param usbManager    The {@link UsbManager}
     * @param context       The {@link Context}
     * @param usbDevice     The {@link UsbDevice}
     * @param requestCode   Request code of the permission {@link PendingIntent}
     */
    public static void requestDevicePermission(@NonNull final UsbManager usbManager,
                                               @NonNull final Context context,
                                               @NonNull final UsbDevice usbDevice,
                                               int requestCode) {
        // This action string is the one UsbStateReceiver matches to report permission results.
        Intent intent = new Intent("cn.zenmerel.uartlib.permission");
        // An explicit package limits the broadcast to this app's own receiver.
        intent.setPackage(context.getPackageName());
        PendingIntent pi;
        // From Android 12 a mutability flag is required. It must be mutable so the system can add
        // EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // requestCode tells apart PendingIntents that share the same action, so concurrent
            // requests don't replace each other.
            pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            pi = PendingIntent.getBroadcast(context, requestCode, intent, 0);
        }
        usbManager.requestPermission(usbDevice, pi);
    }
}
