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

/**
 * Every data method throws CH341LibException until initialize() has completed, then forwards to a
 * static Ch341Chip method and returns its result unchanged.
 */
public class Ch341Device {
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbDevice device;


    private Ch341Chip chip;
    private UsbTransport transport;
    /**
     * Set only as the last step of initialize(), after the chip answered the version read. Cleared
     * by close().
     */
    private boolean initialized = false;

    public Ch341Device(@NonNull UsbManager usbManager, @NonNull UsbDevice device) {
        this.device = device;
        this.usbManager = usbManager;
    }

    /**
     * Only the interface with id 0 is used. Its bulk endpoints are picked by direction; if several
     * share a direction, the last one seen wins. Interrupt and control endpoints are ignored.
     * Throws when no interface 0 exists or it lacks a bulk IN or bulk OUT endpoint.
     */
    private UsbTransport findEndpoints() throws ChipException {
        //ch341 查找设备端点和接口
        UsbTransport transport2 = new UsbTransport();

        // 遍历所有接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            int endpointCount = iface.getEndpointCount();

            int intf_id = iface.getId();
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint ep = iface.getEndpoint(j);

                // The id test sits inside the endpoint loop, so an interface without endpoints
                // never sets the interface, and isReady() then fails.
                if (intf_id != 0) continue;

                transport2.setInterface(iface);

                if (ep.getType() == android.hardware.usb.UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_IN) {
                        transport2.setInEndpoint(ep);
                    } else if (ep.getDirection() == android.hardware.usb.UsbConstants.USB_DIR_OUT) {
                        transport2.setOutEndpoint(ep);
                    }
                }
            }

        }

        if (transport2.isReady()) {
            return transport2;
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

        if (connection == null) {
            throw new ChipException("open device fail!");
        }

        try {
            // Device and connection are attached after the lookup because findEndpoints() builds
            // a fresh UsbTransport that holds neither.
            transport = findEndpoints();
            transport.setDevice(device);
            transport.setConnection(connection);

            // force = true lets Android detach a kernel driver already bound to the interface.
            // Without it the claim can fail on such devices.
            if (!connection.claimInterface(transport.getInterface(), true)) {
                throw new ChipException("claim ch341 UsbInterface fail");
            }

            Ch341Chip.initialize(transport);
            // A null reply is taken as "chip not answering" and aborts initialisation.
            if (Ch341Chip.readChipData() == null) {
                throw new ChipException("get chip version fail");
            }

            this.initialized = true;
        } finally {
            if (!initialized) {
                close();
            }
        }
    }

    /**
     * This method and all later guarded ones share one rule: before initialize() has succeeded
     * they throw instead of touching Ch341Chip.
     */
    public byte[] readChipData() throws CH341LibException {
        if (!initialized) {
            throw new CH341LibException("Please initialize it first");
        }
        return Ch341Chip.readChipData();
    }

    public boolean writeByte(byte data) throws CH341LibException {

        if (!initialized)
            throw new CH341LibException("Please initialize it first");

        return Ch341Chip.writeByte(data);
    }

    public boolean readByte(byte port) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readByte(port);
    }

    public boolean writeBlockFill(byte[] data, int len, byte fillValue) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeBlockFill(data, len, fillValue);
    }

    public boolean writeBlockMasked(byte[] data, int len, byte cmd) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeBlockMasked(data, len, cmd);
    }

    public boolean readBlock(byte[] buffer, int len) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readBlock(buffer, len);
    }

    public boolean writeBytes(byte[] data, int count) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeBytes(data, count);
    }

    public boolean readBytes(byte[] buffer, int count) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readBytes(buffer, count);
    }

    public boolean readBuffer(byte[] buffer, int length) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readBuffer(buffer, length);
    }

    public boolean readRegister(int address) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readRegister(address);
    }

    /**
     * The only forwarded call with no result, so a failed register write is not reported here.
     */
    public void writeRegister(int address, int value) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        Ch341Chip.writeRegister(address, value);
    }

    public boolean checkStatus() throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.checkStatus();
    }

    public boolean writeBlockFillAlt(byte[] data, int len, byte fillValue) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeBlockFillAlt(data, len, fillValue);
    }

    public boolean writeBlockMaskedAlt(byte[] data, int len, byte cmd) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeBlockMaskedAlt(data, len, cmd);
    }
    
    public boolean writeFlag(byte flag) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeFlag(flag);
    }

    public boolean checkRegister(int address) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.checkRegister(address);
    }

    public int getMode() throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.getMode();
    }

    public boolean setConfig(int config1, int config2, int config3) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setConfig(config1, config2, config3);
    }
    
    public boolean setPins(byte dynValue0, byte dynValue1) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.setPins(dynValue0, dynValue1);
    }

    public boolean transferData(int sendLen, byte[] sendData, int recvLen, byte[] recvData) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.transferData(sendLen, sendData, recvLen, recvData);
    }

    public boolean writeEeprom(EEPROM_TYPE user, int i, int length, byte[] blocks) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");

        return Ch341Chip.writeEeprom(user, i, length, blocks);
    }

    public boolean readEeprom(EEPROM_TYPE user, int i, int length, byte[] blocks) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.readEeprom(user, i, length, blocks);
    }

    public boolean writeI2c(int nI2cId, int nAddressMode, byte[] input) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.writeI2c(nI2cId, nAddressMode, input);
    }

    public boolean transferI2c(int nI2cId, int nAddressMode, byte[] input, byte[] output) throws CH341LibException {
        if (!initialized)
            throw new CH341LibException("Please initialize it first");
        return Ch341Chip.transferI2c(nI2cId, nAddressMode, input, output);
    }

    public boolean isInitialized()  {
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
            connection.close();
            connection = null;
        }

        this.initialized = false;
    }
}
