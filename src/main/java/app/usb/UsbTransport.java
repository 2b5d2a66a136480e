/*
 * Holds the interface, endpoints, device and connection for one CH341 link, plus a ChipConfig
 * created with it. Ch341Device fills these fields through the setters and then hands the object to
 * Ch341Chip.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import config.ChipConfig;

public class UsbTransport {
    private ChipConfig state;
    private UsbInterface usbInterface;
    private UsbDevice device;          // 持有设备引用
    private UsbDeviceConnection connection;  // 持有连接
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;


    public UsbTransport() {
        // Each transport gets its own ChipConfig, and getState returns that same object, so
        // changes made through it stay with this transport.
        state = new ChipConfig();
    }

    public void setDevice(UsbDevice device) {
        this.device = device;
    }

    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public void setInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    // Getter 方法
    public UsbDevice getDevice() {
        return device;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public UsbInterface getInterface() {
        return usbInterface;
    }


    public ChipConfig getState() {
        return state;
    }

    public boolean isReady() {
        // The device and connection are not checked here; Ch341Device sets them only after isReady
        // has passed.
        return inEndpoint != null && outEndpoint != null &&
                usbInterface != null;
    }

}
