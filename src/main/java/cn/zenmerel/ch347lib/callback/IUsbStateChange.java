/*
 * Listener for USB attach, detach and permission events; there are no default methods, so every
 * one must be implemented.
 */
package cn.zenmerel.ch347lib.callback;

import android.hardware.usb.UsbDevice;

/**
 * USB 设备接入、拔出与授权结果的回调
 */
public interface IUsbStateChange {

    void usbDeviceAttach(UsbDevice usbDevice);

    void usbDeviceDetach(UsbDevice usbDevice);

    void usbDevicePermission(UsbDevice usbDevice, boolean granted);
}
