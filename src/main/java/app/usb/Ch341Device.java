/*
 * Wraps one CH341 USB device. initialize() opens it, finds the bulk endpoints on interface 0,
 * claims that interface, passes the resulting transport to Ch341Chip and probes it with a
 * chip-data read. Every public method other than isInitialized and close first checks the
 * initialized flag, then forwards its arguments unchanged to the matching method called on the
 * Ch341Chip class. close() drops the connection and clears the flag, so the guarded methods throw
 * until initialize() succeeds again.
 */
package app.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.ch341lib.exception.CH341LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.exception.ChipException;

public class Ch341Device {
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbDevice device;


    private Ch341Chip chip;
    private UsbTransport transport;
    private boolean initialized = false;

    public Ch341Device(@NonNull UsbManager usbManager, @NonNull UsbDevice device) {
        this.device = device;
        this.usbManager = usbManager;
    }

    /**
     * Builds a fresh UsbTransport from interface 0 only, and throws ChipException unless it ends
     * up with an interface, a bulk IN endpoint and a bulk OUT endpoint.
     */
    private UsbTransport findEndpoints() throws ChipException {
        //ch341 查找设备端点和接口
        UsbTransport found = new UsbTransport();

        // 遍历所有接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int endpointCount = iface.getEndpointCount();

            int interfaceId = iface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint ep = iface.getEndpoint(j);

                // Interfaces with other ids are skipped endpoint by endpoint, so interface 0 is
                // recorded only if it has at least one endpoint; an interface 0 with none leaves
                // the transport not ready.
                if (interfaceId != 0) continue;

                found.setInterface(iface);

                // Inside package app.usb the simple name UsbConstants means app.usb.UsbConstants,
                // so the Android class has to be written out in full.
                if (ep.getType() == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN) {
                        // If several bulk endpoints share a direction, the last one seen replaces
                        // the earlier ones.
                        found.setInEndpoint(ep);
                    } else if (ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                        found.setOutEndpoint(ep);
                    }
                }
            }

        }

        if (found.isReady()) {
            return found;
        }

        throw new ChipException("ch341 entity invalid!");
    }

    /**
     * Order: open the device, locate the endpoints, claim the interface, hand the transport to
     * Ch341Chip, then probe with a read. initialized is set only if every step succeeds. Any
     * earlier failure throws, leaves it false and closes the connection it opened. A second call
     * first closes the connection of the first.
     */
    public void initialize() throws ChipException, CH341LibException {
        close();
        connection = usbManager.openDevice(device);

        // openDevice returns null when the device cannot be opened. This throws before the try
        // block, when there is no connection to close.
        if (connection == null) {
            throw new ChipException("open device fail!");
        }

        try {
            transport = findEndpoints();
            transport.setDevice(device);
            transport.setConnection(connection);

            // Passing force true lets Android detach a kernel driver that holds the interface. A
            // false result becomes an exception, and the finally block then closes the connection.
            if (!connection.claimInterface(transport.getInterface(), true)) {
                throw new ChipException("claim ch341 UsbInterface fail");
            }

            Ch341Chip.initialize(transport);
            // A null from readChipData is the only probe result checked here; an exception from
            // Ch341Chip also propagates and leaves initialized false.
            if (Ch341Chip.readChipData() == null) {
                throw new ChipException("get chip version fail");
            }

            this.initialized = true;
        } finally {
            // initialized is still false on any path that threw, so the connection stays open only
            // after full success.
            if (!initialized) {
                close();
            }
        }
    }

    public byte[] readChipData() throws CH341LibException {
        // Every forwarding method below repeats this guard: before a successful initialize(), or
        // after close(), it throws CH341LibException instead of reaching Ch341Chip.
        if (!initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readChipData();
    }

    public boolean setParaMode(byte mode) throws CH341LibException {

        if (!initialized)
            throw new CH341LibException("Please initialize it first");

        // mode is passed on as given, with no range check here.
        return Ch341Chip.setParaMode(mode);
    }

    public boolean initParallel(byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.initParallel(mode);
    }

    public boolean eppRead(byte[] buffer, int length, byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        // buffer, length and mode reach Ch341Chip unchanged, and length is not checked against
        // buffer.length here.
        return Ch341Chip.eppRead(buffer, length, mode);
    }

    public boolean eppWrite(byte[] buffer, int length, byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppWrite(buffer, length, mode);
    }

    public boolean eppWriteData(byte[] buffer, int length) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppWriteData(buffer, length);
    }

    public boolean eppReadData(byte[] buffer, int length) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppReadData(buffer, length);
    }

    public boolean eppWriteAddr(byte[] buffer, int length) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppWriteAddr(buffer, length);
    }

    public boolean eppReadAddr(byte[] buffer, int length) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppReadAddr(buffer, length);
    }

    public boolean eppSetAddr(int address) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.eppSetAddr(address);
    }

    /**
     * The only forwarded call with no result: the timeouts are only kept for later transfers.
     */
    public void setTimeout(int writeTimeout, int readTimeout) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        Ch341Chip.setTimeout(writeTimeout, readTimeout);
    }

    public boolean initMem() throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.initMem();
    }

    public boolean memReadData(byte[] buffer, int length, byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.memReadData(buffer, length, mode);
    }

    public boolean memWriteData(byte[] buffer, int length, byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.memWriteData(buffer, length, mode);
    }
    
    public boolean setStream(byte mode) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setStream(mode);
    }

    public boolean setDelayMs(int delay) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setDelayMs(delay);
    }

    public int getInput() throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        // The int result comes straight from Ch341Chip.getInput, unlike the boolean results of
        // most forwarders.
        return Ch341Chip.getInput();
    }

    public boolean setOutput(int enable, int dirOut, int dataOut) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setOutput(enable, dirOut, dataOut);
    }
    
    public boolean setPins(byte dirOut, byte dataOut) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setPins(dirOut, dataOut);
    }

    public boolean streamI2c(int address, byte[] writeBuffer, int readLength, byte[] readBuffer) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        // The write and read buffers go to a single Ch341Chip call, and readLength is not compared
        // with readBuffer.length here.
        return Ch341Chip.streamI2c(address, writeBuffer, readLength, readBuffer);
    }

    public boolean writeEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");

        // type, address, length and buffer are forwarded together, with no bounds check done here.
        return Ch341Chip.writeEeprom(type, address, length, buffer);
    }

    public boolean readEeprom(EEPROM_TYPE type, int address, int length, byte[] buffer) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readEeprom(type, address, length, buffer);
    }

    public boolean streamSpi4(int chipSelect, int length, byte[] ioBuffer) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.streamSpi4(chipSelect, length, ioBuffer);
    }

    public boolean streamSpi5(int chipSelect, int length, byte[] inBuffer, byte[] outBuffer) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        // streamSpi5 takes two buffers where streamSpi4 takes one, and both pass chipSelect and
        // length unchanged.
        return Ch341Chip.streamSpi5(chipSelect, length, inBuffer, outBuffer);
    }

    public boolean isInitialized()  {
        // Reports only the flag; it does not test whether the connection is still usable.
        return initialized;
    }

    /**
     * Closes the connection, whether or not initialize() got as far as setting initialized.
     * Afterwards every guarded method throws again until initialize() is called, and that call
     * reopens the device.
     */
    public void close() {
        // 关闭设备连接
        if (connection != null) {
            // The connection is set to null after closing, so a repeated close() skips it.
            connection.close();
            connection = null;
        }

        this.initialized = false;
    }
}
