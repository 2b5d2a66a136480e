/*
 * Builds fixed-layout bulk commands for the chip, writes them on the out endpoint through
 * UsbTransfer, then reads and checks a fixed-size reply on the in endpoint. queryInfo is the
 * shared request and reply helper, and readStatus sits on top of it to copy one reply byte into
 * the entity's SPI parameters. setWorkMode and writeConfig each send their own command and accept
 * the reply only when it has the exact expected length and a zero status byte. Every method
 * reports failure as null or false rather than throwing.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.zenmerel.ch347lib.comm.UsbTransfer;
import device.ChipEntity;

/**
 * USB 控制/批量命令编解码
 */
public class ChipCommands {

    public static byte[] queryInfo(ChipType type, UsbDeviceConnection connection,
                                   UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte infoType) {
        // The request is four bytes with infoType in the last position; the reply length depends
        // on infoType and is fixed by the switch below.
        byte[] cmd = new byte[]{(byte) 0xCA, 0x01, 0x00, infoType};
        if (!UsbTransfer.bulkWriteAll(type, connection, outEndpoint, cmd, cmd.length)) {
            return null;
        }
        int size;
        switch (infoType) {
            case 0x00:
                size = 7;
                break;
            case 0x01:
                size = 29;
                break;
            case 0x02:
                size = 9;
                break;
            case 0x03:
            case 0x04:
                size = 11;
                break;
            default:
                // Any other infoType returns null, but only after the request has already been
                // sent.
                return null;
        }
        byte[] rsp = new byte[size];
        int len = UsbTransfer.readBulkLength(type, connection, inEndpoint, rsp, rsp.length);
        // A short read counts as failure, because the read must fill the whole buffer.
        if (len < 0 || len != rsp.length) {
            return null;
        }
        // The first three reply bytes are dropped as a header, so for infoType 0x02 the 9-byte
        // reply yields 6 data bytes and for 0x01 the 29-byte reply yields 26.
        byte[] data = new byte[rsp.length - 3];
        System.arraycopy(rsp, 3, data, 0, data.length);
        return data;
    }

    public static boolean setWorkMode(ChipType type, UsbDeviceConnection connection,
                                      UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, byte mode) {
        // Only the first 11 bytes of this zero-filled buffer are sent, so bytes 3 to 10 carry the
        // mode flags and every byte the switch does not set stays zero.
        byte[] setCmd = new byte[512];
        setCmd[0] = (byte) 0xE2;
        setCmd[1] = 0x08;
        setCmd[2] = 0x00;
        switch (mode) {
            case 0:
                setCmd[3] = (byte) 0x81;
                break;
            case 1:
                setCmd[4] = (byte) 0x81;
                break;
            case 2:
                setCmd[4] = (byte) 0x82;
                break;
            case 3:
                setCmd[5] = (byte) 0x81;
                setCmd[6] = (byte) 0x81;
                break;
            case 4:
                setCmd[7] = (byte) 0x81;
                break;
            // An unknown mode sends the header with all flag bytes zero.
            default:
                break;
        }
        if (!UsbTransfer.bulkWriteAll(type, connection, outEndpoint, setCmd, 11)) {
            return false;
        }
        byte[] response = new byte[4];
        int len = UsbTransfer.readBulkLength(type, connection, inEndpoint, response, response.length);
        // Success needs a full 4-byte reply whose first byte echoes the command byte and whose
        // fourth byte is zero.
        return len >= 0 && len == response.length && response[0] == (byte) 0xE2 && response[3] == 0x00;
    }

    public static boolean readStatus(ChipEntity entity, ChipType type, UsbDeviceConnection connection,
                                     UsbEndpoint outEndpoint, UsbEndpoint inEndpoint) {
        byte[] info = queryInfo(type, connection, outEndpoint, inEndpoint, (byte) 0x02);
        if (info != null) {
            // info[2] is byte 5 of the 9-byte 0x02 reply, since queryInfo removed the three header
            // bytes.
            entity.getSpiParams().setClockMode(info[2]);
            return true;
        }
        return false;
    }

    public static boolean writeConfig(ChipEntity entity, ChipType type, UsbDeviceConnection connection,
                                      UsbEndpoint outEndpoint, UsbEndpoint inEndpoint, int status) {
        byte[] configCmd = new byte[512];
        configCmd[0] = (byte) 0xE1;
        configCmd[1] = 0x01;
        configCmd[2] = 0x00;
        int length = 4;
        // Only the low byte of status is sent.
        configCmd[3] = (byte) status;
        if (!UsbTransfer.bulkWriteAll(type, connection, outEndpoint, configCmd, length)) {
            return false;
        }
        // The command buffer is reused for the reply, so byte 3 now holds the device's status,
        // where zero means success.
        int len = UsbTransfer.readBulkLength(type, connection, inEndpoint, configCmd, length);
        return len >= 0 && len == length && configCmd[3] == 0x00;
    }
}
