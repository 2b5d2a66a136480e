package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.chip.ChipDetector;
import util.UsbManagerHelper;

import java.util.ArrayList;

/**
 * describe :Filter supported models
 */
public class UsbDeviceFilter {
    /**
     * Check if the device is supported serial port.
     *
     * @param usbDevice The {@link UsbDevice}
     * @return true if supported, false otherwise
     */
    public static boolean isSerialDevice(@NonNull final UsbDevice usbDevice) {
        // Any chip that ChipDetector supports counts here, so the serial list is a superset of the
        // SPI list only if isCh341 implies isSupported.
        return ChipDetector.isSupported(usbDevice);
    }

    /**
     * Check if the device is supported spi port.
     *
     * @param usbDevice The {@link UsbDevice}
     * @return true if supported, false otherwise
     */
    public static boolean isSpiDevice(@NonNull final UsbDevice usbDevice) {
        // Only devices for which ChipDetector.isCh341 is true pass.
        return ChipDetector.isCh341(usbDevice);
    }

    /**
     * List supported serial devices.
     *
     * @param usbManager The {@link UsbManager}
     * @return A list of supported USB devices
     */
    public static ArrayList<UsbDevice> listSerialDevices(@NonNull final UsbManager usbManager) {
        // Always a new list, and empty when nothing matches, never null. The order follows
        // UsbManagerHelper.listDevices.
        final ArrayList<UsbDevice> devices = new ArrayList<>();

        ArrayList<UsbDevice> usbDevices = UsbManagerHelper.listDevices(usbManager);
        for (UsbDevice usbDevice : usbDevices) {
            if (isSerialDevice(usbDevice)) {
                devices.add(usbDevice);
            }
        }

        return devices;
    }

    /**
     * List supported spi devices.
     *
     * @param usbManager The {@link UsbManager}
     * @return A list of supported USB devices
     */
    public static ArrayList<UsbDevice> listSpiDevices(@NonNull final UsbManager usbManager) {
        // Same shape as listSerialDevices, but filtered with isSpiDevice.
        final ArrayList<UsbDevice> devices = new ArrayList<>();

        ArrayList<UsbDevice> usbDevices = UsbManagerHelper.listDevices(usbManager);
        for (UsbDevice usbDevice : usbDevices) {
            if (isSpiDevice(usbDevice)) {
                devices.add(usbDevice);
            }
        }

        return devices;
    }
}
