/*
 * Configures and drives the serial ports of one bound chip through USB vendor control requests and
 * bulk writes. bind must run first, since it stores the connection, device and shared ModemRecords
 * that every other public method uses. Line setup sends the baud divisor and frame format in one
 * request, then compares the requested flow control with the cached modem byte and sends a
 * modem-control request only when the byte changes. setDtr and setRts edit single bits of that
 * same cached byte and send the whole byte, so DTR, RTS and flow bits always travel together.
 * writeBulk splits data into endpoint-sized bulk packets for the matching port.
 */
package usb.serial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.CH347LibException;

import device.ChipEntity;
import device.SerialEntry;
import util.DebugLog;

/**
 * @Description 从机串口控制
 */
public class SerialController {

    /**
     * Base request codes; ports 0 and 1 add their index, ports 2 and 3 move into the block 16
     * higher.
     */
    private static final byte CMD_SET_STATUS = (byte) 0xA4;
    private static final byte CMD_SET_LINE = (byte) 0xA1;

    /**
     * Used only to build the fixed low byte 0x8C of the line request value.
     */
    private static final byte HIGH_BIT_MASK = (byte) 0x80;

    private static final byte DTR_MASK = 0x20;
    private static final byte RTS_MASK = 0x40;
    private static final byte FLAG_MASK = 0x40;

    /**
     * All set by bind; calling any other public method before bind dereferences null fields.
     */
    private ChipEntity chip;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private ChipType chipType;

    private ModemRecords modemRecords;
    private SerialEntry pipe;

    /**
     * Sends the bitwise complement of the modem byte as the request value; returns -1 without any
     * transfer when index is above 3.
     */
    private int sendModemControl(UsbDeviceConnection connection, int index, int mask) {
        int control = mask & 0xFF;
        int ret = -1;
        if (index <= 1) {
            ret = UsbTransfer.vendorWriteNoData(connection, (byte) index + CMD_SET_STATUS, ~control, 0, 2000);
        } else if (index <= 3) {
            // The + 16 - 2 maps port 2 to base + 16 and port 3 to base + 17.
            ret = UsbTransfer.vendorWriteNoData(connection, (byte) index + CMD_SET_STATUS + 16 - 2, ~control, 0, 2000);
        }
        return ret;
    }

    public void bind(@NonNull ChipEntity chip, @NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, @NonNull ModemRecords modemRecords) {
        this.chip = chip;
        this.connection = connection;
        this.device = device;
        this.chipType = chip.getChipType();
        this.modemRecords = modemRecords;
    }

    public boolean configureLine(int serialIndex, int baudRate, int dataBit, int stopBit, int parity, boolean flow) {
        int baudIndex;
        long baseClock;
        // Six listed rates use a 12 MHz clock at divisor range 7; others pick a range by
        // threshold, e.g. 9600 falls in range 2 with 750000 and 115200 in range 3 with 6000000.
        switch (baudRate) {
            case 921600:
            case 2400000:
            case 256000:
            case 307200:
            case 4000000:
            case 6000000:
                baudIndex = 7;
                baseClock = 12000000;
                break;
            default:
                if (baudRate > 23529) {
                    baudIndex = 3;
                    baseClock = 6000000;
                } else if (baudRate > 2941) {
                    baudIndex = 2;
                    baseClock = 750000;
                } else if (baudRate > 367) {
                    baudIndex = 1;
                    baseClock = 93750;
                } else {
                    baudIndex = 0;
                    baseClock = 11719;
                }
                break;
        }
        byte m, d, l, t;
        // Integer division truncates: 9600 gives 750000/9600 = 78; a baudRate of 0 throws
        // ArithmeticException here.
        t = (byte) (baseClock / baudRate);
        if (0 == t || 0xFF == (t & 0xFF)) {
            return false;
        }
        // 选取更接近目标波特率的分频值
        if ((baseClock / (t & 0xFF) - baudRate) > baudRate - baseClock / ((t & 0xFF) + 1)) {
            // Integer-division check of which divisor lands closer: for 2000 at 93750, t=46 gives
            // 2038 (38 over) and 47 gives 1994 (6 under), so t becomes 47; for 9600, t=78 gives 15
            // over versus 107 under and stays.
            t++;
        }
        // The divisor goes to the chip as 256 minus t, e.g. t=78 becomes 178 (0xB2), and is sent
        // as the high byte of index.
        l = (byte) (256 - (0xFF & t));
        d = 0x00;
        if (2 == stopBit) {
            d |= 0x04;
        }
        // Parity codes 1 to 4 set 0x08, 0x18, 0x28 and 0x38; any other value leaves parity bits
        // clear.
        switch (parity) {
            case 1:
                d |= 0x08;
                break;
            case 2:
                d |= 0x18;
                break;
            case 3:
                d |= 0x28;
                break;
            case 4:
                d |= 0x38;
                break;
            default:
                break;
        }
        // Data bits 5, 6 and 7 give low bits 0 to 2; every other value means 8 bits, so 8N1 yields
        // m=0x03 and a request value of 0xC38C.
        switch (dataBit) {
            case 5:
                m = (byte) (d | 0x00);
                break;
            case 6:
                m = (byte) (d | 0x01);
                break;
            case 7:
                m = (byte) (d | 0x02);
                break;
            default:
                m = (byte) (d | 0x03);
                break;
        }
        // 低字节 0x8C，高字节为线路控制
        short value = (short) ((HIGH_BIT_MASK | 0x0C) & 0xFF | ((byte) (m | 0xC0) & 0xFF) << 8);
        // 低字节为分频档位，高字节为分频系数
        short index = (short) (baudIndex & 0xFF | (l & 0xFF) << 8);
        // Port 0 gives 0xA1, 1 gives 0xA2, 2 gives 0xB1 and 3 gives 0xB2.
        int request = CMD_SET_LINE & 0xFF;
        if (serialIndex <= 1) {
            request += serialIndex;
        } else if (serialIndex <= 3) {
            request += serialIndex - 2 + 16;
        }
        // On failure the method returns false before the modem byte is read or changed.
        int ret = UsbTransfer.vendorWriteNoData(connection, request, value, index, 2000);
        if (ret < 0) {
            DebugLog.logDebug("set baudRate fail:" + ret);
            return false;
        }
        try {
            byte modem = modemRecords.getModem(device, serialIndex);
            m = modem;
            // Enabling flow sets both 0x80 and 0x40 (the RTS bit); disabling clears only 0x80 and
            // leaves 0x40 as it was.
            if (flow) {
                m |= 0xC0;
            } else {
                m &= 0x7F;
            }
            if (m == modem) {
                DebugLog.logDebug("no need set flow");
                return true;
            }
            // The record is updated only after the send succeeds, so after a failed send a retry
            // with the same flow setting sends again.
            ret = sendModemControl(connection, serialIndex, m);
            if (ret >= 0) {
                modemRecords.setModem(device, serialIndex, m);
                return true;
            }
            DebugLog.logDebug("set flow fail:" + ret);
            return false;
        } catch (CH347LibException e) {
            // A missing modem record still returns true, because the line settings were already
            // sent; flow is then left unset.
            e.printStackTrace();
            return true;
        }
    }

    public boolean configureLineDirect(int serialIndex, int baudRate, int dataBit, int stopBit, int parity, boolean flow) {
        byte baudIndex;
        long baseClock;
        byte m, d, l, t = 0;
        // At or above 358400 the divisor is baudRate/200 split across the two bytes of index:
        // 921600 gives 4608 (0x1200), so l=0x00, baudIndex=0x12 and index=0x0012.
        if (baudRate >= 358400) {
            // 高波特率直接以 baudRate / 200 作为分频参数
            l = (byte) ((baudRate / 200) & 0xFF);
            baudIndex = (byte) ((baudRate / 200) >> 8);
        } else {
            // Only 256000 and 307200 take the 12 MHz range here, since the other listed rates in
            // configureLine are all above the threshold.
            switch (baudRate) {
                case 256000:
                case 307200:
                    baudIndex = 7;
                    baseClock = 12000000;
                    break;
                default:
                    if (baudRate > 23529) {
                        baudIndex = 3;
                        baseClock = 6000000;
                    } else if (baudRate > 2941) {
                        baudIndex = 2;
                        baseClock = 750000;
                    } else if (baudRate > 367) {
                        baudIndex = 1;
                        baseClock = 93750;
                    } else {
                        baudIndex = 0;
                        baseClock = 11719;
                    }
                    break;
            }
            t = (byte) (baseClock / baudRate);
            if (0 == t || 0xFF == (t & 0xFF)) {
                return false;
            }
            // 选取更接近目标波特率的分频值
            if ((baseClock / (t & 0xFF) - baudRate) > baudRate - baseClock / ((t & 0xFF) + 1)) {
                t++;
            }
            l = (byte) (256 - (0xFF & t));
        }
        // From here on the frame format, request mapping and flow handling match configureLine
        // step for step.
        d = 0x00;
        if (2 == stopBit) {
            d |= 0x04;
        }
        switch (parity) {
            case 1:
                d |= 0x08;
                break;
            case 2:
                d |= 0x18;
                break;
            case 3:
                d |= 0x28;
                break;
            case 4:
                d |= 0x38;
                break;
            default:
                break;
        }
        switch (dataBit) {
            case 5:
                m = (byte) (d | 0x00);
                break;
            case 6:
                m = (byte) (d | 0x01);
                break;
            case 7:
                m = (byte) (d | 0x02);
                break;
            default:
                m = (byte) (d | 0x03);
                break;
        }
        // 低字节 0x8C，高字节为线路控制
        short value = (short) ((HIGH_BIT_MASK | 0x0C) & 0xFF | ((byte) (m | 0xC0) & 0xFF) << 8);
        short index = (short) (baudIndex & 0xFF | (l & 0xFF) << 8);
        int request = CMD_SET_LINE & 0xFF;
        if (serialIndex <= 1) {
            request += serialIndex;
        } else if (serialIndex <= 3) {
            request += serialIndex - 2 + 16;
        }
        int ret = UsbTransfer.vendorWriteNoData(connection, request, value, index, 2000);
        if (ret < 0) {
            DebugLog.logDebug("set baudRate fail:" + ret);
            return false;
        }
        try {
            byte modem = modemRecords.getModem(device, serialIndex);
            m = modem;
            if (flow) {
                m |= 0xC0;
            } else {
                m &= 0x7F;
            }
            if (m == modem) {
                DebugLog.logDebug("no need set flow");
                return true;
            }
            ret = sendModemControl(connection, serialIndex, m);
            if (ret >= 0) {
                modemRecords.setModem(device, serialIndex, m);
                return true;
            }
            DebugLog.logDebug("set flow fail:" + ret);
            return false;
        } catch (CH347LibException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Sets or clears bit 0x20 of the cached modem byte. As in configureLine, the record is
     * updated only after the transfer succeeds, so a failure leaves it unchanged.
     */
    public boolean setDtr(int serialIndex, boolean active) {
        byte value;
        try {
            value = modemRecords.getModem(device, serialIndex);
        } catch (CH347LibException e) {
            DebugLog.logDebug(e.getMessage());
            return false;
        }
        // The cached byte is changed only locally until the transfer succeeds.
        if (active) {
            value |= DTR_MASK & 0xFF;
        } else {
            // DTR_MASK ^ 0xFF is 0xDF, which clears DTR and keeps the flow and RTS bits.
            value &= (DTR_MASK ^ 0xFF);
        }
        int ret = sendModemControl(connection, serialIndex, value);
        if (ret < 0) {
            return false;
        }
        try {
            modemRecords.setModem(device, serialIndex, value);
        } catch (CH347LibException e) {
            DebugLog.logDebug(e.getMessage());
            return false;
        }
        return true;
    }

    public boolean setRts(int serialIndex, boolean active) {
        byte value;
        try {
            value = modemRecords.getModem(device, serialIndex);
        } catch (CH347LibException e) {
            DebugLog.logDebug(e.getMessage());
            return false;
        }
        if (active) {
            value |= RTS_MASK & 0xFF;
        } else {
            // Clears 0x40, the same bit that enabling flow control sets, while bit 0x80 stays.
            value &= (RTS_MASK ^ 0xFF);
        }
        int ret = sendModemControl(connection, serialIndex, value);
        if (ret < 0) {
            return false;
        }
        try {
            modemRecords.setModem(device, serialIndex, value);
        } catch (CH347LibException e) {
            DebugLog.logDebug(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns -1 when no serial entry has this id; otherwise returns the bytes accepted before the
     * first failed packet.
     */
    public int writeBulk(int serialIndex, byte[] data, int length, int timeout) {
        for (SerialEntry serialEntry : chip.getSerialEntries()) {
            if (serialIndex != serialEntry.getSerialId()) {
                continue;
            }
            UsbEndpoint outEndpoint = serialEntry.getOutEndpoint();
            int maxLength = outEndpoint.getMaxPacketSize();
            // length is capped at data.length; a length of 0 returns 0 without any transfer.
            length = length < data.length ? length : data.length;
            int hasWrite = 0;
            // With a 64-byte endpoint and 150 bytes this sends 2 full packets and then a 22-byte
            // tail; a failure on the second packet returns 64.
            int count = length / maxLength;
            for (int i = 0; i < count; ++i) {
                byte[] sendData = new byte[maxLength];
                System.arraycopy(data, hasWrite, sendData, 0, maxLength);
                if (!UsbTransfer.bulkWriteWithTimeout(chip.getChipType(), connection, outEndpoint, sendData, maxLength, timeout)) {
                    return hasWrite;
                }
                hasWrite += maxLength;
            }
            int mod = length % maxLength;
            if (0 == mod) {
                return hasWrite;
            }
            byte[] sendData = new byte[mod];
            System.arraycopy(data, hasWrite, sendData, 0, mod);
            if (!UsbTransfer.bulkWriteWithTimeout(chip.getChipType(), connection, outEndpoint, sendData, mod, timeout)) {
                return hasWrite;
            }
            return hasWrite + mod;
        }
        return -1;
    }

}
