package chipstub;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import cn.zenmerel.ch347lib.chip.ChipType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the USB chip: a CH347-family chip (CH347T/F, CH339W, CH346). Each UART sends what
 * it receives back on its own RX. The vendor (or HID) interface takes command frames (command
 * byte, 16-bit little-endian length, payload): I2C streams (0xAA) on a bus with a 24C02 at 0x50,
 * GPIO (0xCC) on 8 pins that keep direction and level (inputs read high), and the SPI, JTAG, info
 * and mode commands of Ch347SpiJtagModel. On a CH346 that interface is the slave FIFO, and what is
 * written there comes back into it. The HID modes carry every transfer in frames of a 16-bit
 * length and up to 510 bytes.
 */
public class Ch347Model extends ChipModel {
    private final ChipType type;
    private final boolean hid;
    /** The UARTs' data endpoints in port order, then the vendor interface's. */
    private final List<UsbEndpoint[]> pipes = new ArrayList<>();
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    private final Ch347SpiJtagModel spiJtag;
    private final I2cBus i2c = new I2cBus();
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final Map<Integer, int[]> lines = new HashMap<>();
    private final Map<Integer, Integer> modems = new HashMap<>();
    private int gpioOutput;
    private int gpioLevel;
    private int ch346Mode;

    public Ch347Model(UsbDevice device, ChipType type) {
        super(StubUsb.isHid(type));
        this.type = type;
        this.hid = StubUsb.isHid(type);
        this.spiJtag = new Ch347SpiJtagModel();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getEndpointCount() == 2) {
                UsbEndpoint a = usbInterface.getEndpoint(0);
                UsbEndpoint b = usbInterface.getEndpoint(1);
                pipes.add(isIn(a) ? new UsbEndpoint[]{a, b} : new UsbEndpoint[]{b, a});
            }
        }
    }

    /** Baud index and divisor, then line control, last set on a UART: {index, value}. */
    public synchronized int[] line(int port) {
        return lines.get(port);
    }

    /** The modem control byte (DTR 0x20, RTS 0x40) last set on a UART. */
    public synchronized int modem(int port) {
        return modems.getOrDefault(port, 0);
    }

    /** Whether SPI chip select 0 (CS1) or 1 (CS2) is active. */
    public synchronized boolean chipSelected(int cs) {
        return spiJtag.chipSelected(cs);
    }

    public synchronized int register(int address) {
        return registers.getOrDefault(address, 0);
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        boolean in = (requestType & UsbConstants.USB_DIR_IN) != 0;
        if (!in && (request == 0xA1 || request == 0xA2 || request == 0xB1 || request == 0xB2)) {
            lines.put(port(request - 0xA1), new int[]{index, value});
            return 0;
        }
        if (!in && (request == 0xA4 || request == 0xA5 || request == 0xB4 || request == 0xB5)) {
            modems.put(port(request - 0xA4), ~value & 0xFF);
            return 0;
        }
        if (!in && request == 0x9A) {
            registers.put(value, index);
            return 0;
        }
        if (type == ChipType.CHIP_CH346C_M0_M1) {
            if (!in && request == 0xC2 && (value & 0xFF) == 0x01) {
                ch346Mode = value >> 8;
                return 0;
            }
            if (!in && request == 0xC5) {
                return 0;
            }
            if (in && request == 0x5F && buffer != null && length >= 5) {
                buffer[4] = (byte) ch346Mode;
                return Math.min(length, 8);
            }
        }
        return -1;
    }

    private static int port(int offset) {
        return offset <= 1 ? offset : offset - 16 + 2;
    }

    @Override
    public void bulkOut(UsbEndpoint endpoint, byte[] data) {
        int pipe = 0;
        while (pipes.get(pipe)[1].getAddress() != endpoint.getAddress()) {
            pipe++;
        }
        UsbEndpoint in = pipes.get(pipe)[0];
        if (pipe < pipes.size() - 1 || type == ChipType.CHIP_CH346C_M0_M1) {
            send(in, data);
            return;
        }
        byte[] answer;
        synchronized (this) {
            if (hid) {
                stream.write(data, 2, (data[0] & 0xFF) | (data[1] & 0xFF) << 8);
            } else {
                stream.write(data, 0, data.length);
            }
            answer = commands();
        }
        if (answer.length == 0) {
            return;
        }
        if (!hid) {
            send(in, answer);
            return;
        }
        for (int offset = 0; offset < answer.length; offset += 510) {
            int n = Math.min(510, answer.length - offset);
            byte[] frame = new byte[n + 2];
            frame[0] = (byte) n;
            frame[1] = (byte) (n >> 8);
            System.arraycopy(answer, offset, frame, 2, n);
            send(in, frame);
        }
    }

    /** Runs every whole frame in the command stream and returns their answers. */
    private byte[] commands() {
        byte[] buffer = stream.toByteArray();
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        int pos = 0;
        while (buffer.length - pos >= 3) {
            int cmd = buffer[pos] & 0xFF;
            int lengthField = (buffer[pos + 1] & 0xFF) | (buffer[pos + 2] & 0xFF) << 8;
            int length = cmd == 0xAA || cmd == 0xCC ? lengthField : spiJtag.payloadLength(cmd, lengthField);
            if (length < 0) {
                pos = buffer.length;
                break;
            }
            if (buffer.length - pos - 3 < length) {
                break;
            }
            byte[] payload = new byte[length];
            System.arraycopy(buffer, pos + 3, payload, 0, length);
            pos += 3 + length;
            byte[] answer = cmd == 0xAA ? i2cStream(payload) : cmd == 0xCC ? gpio(payload) : spiJtag.handle(cmd, lengthField, payload);
            if (answer != null) {
                answers.write(answer, 0, answer.length);
            }
        }
        stream.reset();
        stream.write(buffer, pos, buffer.length - pos);
        return answers.toByteArray();
    }

    private byte[] i2cStream(byte[] payload) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        i2c.stream(payload, 0, result);
        return frame(0xAA, result.toByteArray());
    }

    /** The I2C speed grade last set. */
    public synchronized int i2cSpeed() {
        return i2c.mode();
    }

    /** One byte a pin: 0x80 change it, 0x40 output, 0x20 high. The answer gives each pin's 0x40 and 0x20. */
    private byte[] gpio(byte[] payload) {
        byte[] pins = new byte[8];
        for (int i = 0; i < 8; i++) {
            int bit = 1 << i;
            int pin = i < payload.length ? payload[i] : 0;
            if ((pin & 0x80) != 0) {
                gpioOutput = (pin & 0x40) != 0 ? gpioOutput | bit : gpioOutput & ~bit;
                gpioLevel = (pin & 0x20) != 0 ? gpioLevel | bit : gpioLevel & ~bit;
            }
            boolean output = (gpioOutput & bit) != 0;
            boolean high = !output || (gpioLevel & bit) != 0;
            pins[i] = (byte) ((output ? 0x40 : 0) | (high ? 0x20 : 0));
        }
        return frame(0xCC, pins);
    }

    static byte[] frame(int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) cmd;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }
}
