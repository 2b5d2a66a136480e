package chipstub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the USB chip: a CH341. Bulk OUT is taken in 32-byte packets, each led by its
 * command byte. Vendor requests: 0x5F answers the version (the device's "major.minor" as two
 * bytes), 0x9A / 0x95 write and read one-byte registers (register 0x01 is the parallel mode), 0xB1
 * sets the parallel mode and clears the address latch. Once a mode is set, the parallel port has a
 * 256-byte memory behind an address latch: data1 (0xA7 write, 0xAD read) is the latch, data0 (0xA6
 * write, 0xAC read) the memory at the latch, which steps on. Before that, parallel commands get no
 * answer. 0xA1 and the UIO stream (0xAB) drive pins D7-D0 (inputs read high); the I2C stream
 * (0xAA) runs on an I2cBus with a 24C02 at 0x50 and answers one byte per byte out (1 ACK, 0 NAK)
 * and each byte in; its delays really wait. The SPI stream (0xA8) has MISO tied to MOSI.
 */
public class Ch341Model extends ChipModel {
    static final int REG_PARA_MODE = 0x01;

    private final UsbDevice device;
    private UsbEndpoint in;
    private final I2cBus i2c = new I2cBus();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final byte[] memory = new byte[256];
    private int parallelMode = -1;
    private int latch;
    private int direction;
    private int level;

    public Ch341Model(UsbDevice device) {
        super(false);
        this.device = device;
        UsbInterface usbInterface = device.getInterface(0);
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && isIn(endpoint)) {
                in = endpoint;
            }
        }
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        boolean read = (requestType & UsbConstants.USB_DIR_IN) != 0;
        if (read && request == 0x5F && buffer != null && length >= 2) {
            String[] version = device.getVersion().split("\\.");
            buffer[0] = (byte) Integer.parseInt(version[0]);
            buffer[1] = (byte) Integer.parseInt(version[1]);
            return 2;
        }
        if (read && request == 0x95 && buffer != null && length >= 1) {
            buffer[0] = (byte) (value == REG_PARA_MODE ? parallelMode : registers.getOrDefault(value, 0));
            return 1;
        }
        if (!read && request == 0x9A) {
            if (value == REG_PARA_MODE) {
                return setMode(index);
            }
            registers.put(value, index & 0xFF);
            return 0;
        }
        if (!read && request == 0xB1 && setMode(value) == 0) {
            latch = 0;
            return 0;
        }
        return -1;
    }

    private int setMode(int mode) {
        if (mode > 2) {
            return -1;
        }
        parallelMode = mode;
        return 0;
    }

    @Override
    public void bulkOut(UsbEndpoint endpoint, byte[] data) {
        long waitNanos = 0;
        for (int offset = 0; offset < data.length; offset += 32) {
            byte[] packet = new byte[Math.min(32, data.length - offset)];
            System.arraycopy(data, offset, packet, 0, packet.length);
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            synchronized (this) {
                waitNanos += packet(packet, answer);
            }
            if (answer.size() > 0) {
                send(in, answer.toByteArray());
            }
        }
        if (waitNanos > 0) {
            try {
                Thread.sleep(waitNanos / 1_000_000, (int) (waitNanos % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs one packet; returns how long the chip waits after it, in ns. */
    private long packet(byte[] packet, ByteArrayOutputStream answer) {
        int cmd = packet[0] & 0xFF;
        switch (cmd) {
            case 0xA6:
            case 0xA7:
                for (int i = 1; i < packet.length && parallelMode >= 0; i++) {
                    if (cmd == 0xA6) {
                        memory[latch] = packet[i];
                        latch = (latch + 1) & 0xFF;
                    } else {
                        latch = packet[i] & 0xFF;
                    }
                }
                return 0;
            case 0xAC:
            case 0xAD:
                for (int i = 0; packet.length > 1 && i < (packet[1] & 0xFF) && parallelMode >= 0; i++) {
                    if (cmd == 0xAC) {
                        answer.write(memory[latch]);
                        latch = (latch + 1) & 0xFF;
                    } else {
                        answer.write(latch);
                    }
                }
                return 0;
            case 0xA1:
                if (packet.length >= 4) {
                    int enable = packet[1] & 0xFF;
                    direction = (direction & ~enable) | (packet[2] & enable);
                    level = (level & ~enable) | (packet[3] & enable);
                }
                return 0;
            case 0xAB:
                return uio(packet, answer);
            case 0xAA:
                return i2c.stream(packet, 1, answer);
            case 0xA8:
                answer.write(packet, 1, packet.length - 1);
                return 0;
            default:
                return 0;
        }
    }

    /** 0x00|mask in (D7-D0), 0x40|dir and 0x80|data for D5-D0, 0xC0|n µs delay, 0x20 end. */
    private long uio(byte[] packet, ByteArrayOutputStream answer) {
        long waitNanos = 0;
        for (int pos = 1; pos < packet.length; pos++) {
            int sub = packet[pos] & 0xFF;
            if (sub == 0x20) {
                break;
            } else if ((sub & 0xC0) == 0x00) {
                answer.write(~direction | (level & direction));
            } else if ((sub & 0xC0) == 0x40) {
                direction = (direction & ~0x3F) | (sub & 0x3F);
            } else if ((sub & 0xC0) == 0x80) {
                level = (level & ~0x3F) | (sub & 0x3F);
            } else {
                waitNanos += (sub & 0x3F) * 1_000L;
            }
        }
        return waitNanos;
    }
}
