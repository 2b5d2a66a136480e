/*
 * Matches a connected USB device's vendor and product IDs against the ChipType constants, either
 * to answer yes or no for support or CH341 membership, or to return the matching type.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

/**
 * 从连接的 USB 设备识别已知 WCH 芯片
 */
public class ChipDetector {

    public static boolean isSupported(@NonNull UsbDevice device) {
        for (ChipType type : ChipType.values()) {
            // A device that matches only CH347F_MODE_2 does not count as supported here, although
            // findChipType still maps it.
            if (type == ChipType.CH347F_MODE_2) {
                continue;
            }
            if (device.getVendorId() == type.getVid() && device.getProductId() == type.getPid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the IDs of CH341_A, CH341_B or CH341_F.
     */
    public static boolean isCh341(@NonNull UsbDevice device) {
        if (device.getVendorId() == ChipType.CH341_A.getVid() && device.getProductId() == ChipType.CH341_A.getPid()) {
            return true;
        }
        if (device.getVendorId() == ChipType.CH341_B.getVid() && device.getProductId() == ChipType.CH341_B.getPid()) {
            return true;
        }
        return device.getVendorId() == ChipType.CH341_F.getVid() && device.getProductId() == ChipType.CH341_F.getPid();
    }

    public static ChipType findChipType(@NonNull UsbDevice device) {
        // Returns the first constant in declaration order whose IDs match, including
        // CH347F_MODE_2, or null when none do.
        for (ChipType type : ChipType.values()) {
            if (device.getVendorId() == type.getVid() && device.getProductId() == type.getPid()) {
                return type;
            }
        }
        return null;
    }
}
