/*
 * Wraps Android's UsbDeviceConnection control and bulk transfers for the supported chips. Control
 * helpers pass straight through to controlTransfer, some fixing the vendor request type and
 * direction. Bulk reads and writes go through two private routines that first pick the framing
 * from the chip type: HID-mode chips wrap each packet in a two-byte length header, while other
 * chips use one raw bulk transfer. Timeouts and the interface type are static fields, so they are
 * shared by every caller and every connection in the process.
 */
package cn.zenmerel.ch347lib.comm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.utils.FormatUtil;
import util.DebugLog;

/**
 * USB Control / Bulk 传输（厂商控制请求与批量读写）
 */
public class UsbTransfer {

    private static final int hidPacketSize = 512;
    private static final int maxTransferSizeCh339w = 1024;
    private static final int hidBufferSize = 512;
    private static final int maxTransferSize = 4096;
    /**
     * Overwritten on every bulk read or write with the type derived from the chip, so it only
     * reflects the most recent call.
     */
    private static InterfaceType interfaceType;

    /**
     * Default timeouts in milliseconds for bulk calls that take no timeout argument; setTimeouts
     * changes them for all later calls.
     */
    private static int writeTimeout = 1_000;
    private static int readTimeout = 1_000;

    public UsbTransfer() {
    }

    /**
     * Takes the read timeout first and the write timeout second.
     */
    public static void setTimeouts(int inTimeout, int outTimeout) {
        readTimeout = inTimeout;
        writeTimeout = outTimeout;
    }

    /**
     * Sends a vendor OUT control request with no data stage and returns controlTransfer's result,
     * which is negative on failure.
     */
    public static int vendorWriteNoData(@NonNull UsbDeviceConnection connection, int requestCode, int value, int index, int timeout) {
        return connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                requestCode, value, index, null, 0, timeout);
    }

    public static int controlTransfer(@NonNull UsbDeviceConnection connection, int requestType, int request, int value,
                                      int index, byte[] buffer, int length, int timeoutMillis) {
        return connection.controlTransfer(requestType, request, value, index, buffer, length, timeoutMillis);
    }

    public static int controlTransferNoData(@NonNull UsbDeviceConnection connection, int requestType, int request,
                                            int value, int index, int timeoutMillis) {
        return connection.controlTransfer(requestType, request, value, index, null, 0, timeoutMillis);
    }

    /**
     * Sends the whole buffer, so buffer must not be null because its length is read.
     */
    public static int vendorWrite(@NonNull UsbDeviceConnection connection, int request, int value, int index,
                                  byte[] buffer, int timeoutMillis) {
        return connection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR,
                request, value, index, buffer, buffer.length, timeoutMillis);
    }

    public static int controlTransferEx(@NonNull UsbDeviceConnection connection, int requestType, int request, int value,
                                        int index, byte[] buffer, int length, int timeoutMillis) {
        return connection.controlTransfer(requestType, request, value, index, buffer, length, timeoutMillis);
    }

    /**
     * Reads up to buffer.length bytes through a vendor IN control request and returns the count
     * read, or a negative value on failure.
     */
    public static int vendorRead(@NonNull UsbDeviceConnection connection, int request, int value, int index,
                                 byte[] buffer, int timeoutMillis) {
        return connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR,
                request, value, index, buffer, buffer.length, timeoutMillis);
    }

    /**
     * True only when the full length is written with the default write timeout; a partial write, a
     * failure or a length over the chip's limit gives false.
     */
    public static boolean bulkWriteAll(ChipType type, UsbDeviceConnection connection,
                                       UsbEndpoint endpoint, byte[] buffer, int length) {
        return bulkWriteInternal(type, connection, endpoint, buffer, length, writeTimeout) == length;
    }

    public static boolean bulkWriteWithTimeout(ChipType type, UsbDeviceConnection connection,
                                               UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkWriteInternal(type, connection, endpoint, buffer, length, timeout) == length;
    }

    /**
     * Unlike bulkWriteAll, returns the raw count, or a negative value on failure.
     */
    public static int writeBulk(ChipType type, UsbDeviceConnection connection,
                                UsbEndpoint endpoint, byte[] buffer, int length) {
        return bulkWriteInternal(type, connection, endpoint, buffer, length, writeTimeout);
    }

    public static int readBulk(ChipType type, UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] buffer) {
        return bulkReadInternal(type, connection, endpoint, buffer, buffer.length, readTimeout);
    }

    public static int readBulkLength(ChipType type, UsbDeviceConnection connection,
                                     UsbEndpoint endpoint, byte[] buffer, int length) {
        return bulkReadInternal(type, connection, endpoint, buffer, length, readTimeout);
    }

    /**
     * Writes the request once, waits 30 ms, then does chunkCount reads of up to chunkLength bytes,
     * packing them back to back into output. Example: chunkLength 64, chunkCount 3 and reads of
     * 64, 40 and 64 bytes fill offsets 0 to 167 and return 168. output must hold chunkCount times
     * chunkLength bytes to be safe from overflow, and a failed write or read returns -1.
     */
    public static int writeThenReadChunks(ChipType type, UsbDeviceConnection connection,
                                          UsbEndpoint outEndpoint, UsbEndpoint inEndpoint,
                                          byte[] request, int requestLength,
                                          int chunkLength, int chunkCount, byte[] output) {
        int total = 0;
        if (bulkWriteAll(type, connection, outEndpoint, request, requestLength)) {
            SystemClock.sleep(30L);
            for (int i = 0; i < chunkCount; i++) {
                byte[] chunk = new byte[chunkLength];
                int received = bulkReadInternal(type, connection, inEndpoint, chunk, chunkLength, readTimeout);
                if (received < 0) {
                    return -1;
                }
                System.arraycopy(chunk, 0, output, total, received);
                total += received;
            }
            return total;
        }
        return -1;
    }

    /**
     * Treats the first two bytes as a length header decoded by
     * FormatUtil.bytesToShortLittleEndian, shifts that many payload bytes to the start of the same
     * array and returns the length. Example: a 10-byte array with header 5 moves bytes 2 to 6 into
     * 0 to 4 and returns 5; a header above 8 returns -1 and leaves data unchanged.
     */
    public static int stripHeader(byte[] data) {
        short payload = FormatUtil.bytesToShortLittleEndian(data, 0);
        if (payload < 0 || payload > data.length - 2) {
            return -1;
        }
        System.arraycopy(data, 2, data, 0, payload);
        return payload;
    }

    /**
     * Returns the number of bytes written, or -1 when length exceeds 4096 (1024 for CH339W) or any
     * HID frame fails.
     */
    private static int bulkWriteInternal(ChipType type, UsbDeviceConnection connection,
                                         UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        interfaceType = getInterfaceType(type);
        int maxPayload = (type == ChipType.CH339W) ? maxTransferSizeCh339w : maxTransferSize;
        if (length > maxPayload) {
            return -1;
        }
        if (interfaceType == InterfaceType.TYPE_HID) {
            // HID frames: 2-byte little-endian length prefix followed by at most 510 payload bytes
            int offset = 0;
            while (offset < length) {
                // Each frame carries at most 510 payload bytes. Example: length 1200 gives
                // segments of 510, 510 and 180 in frames of 512, 512 and 182 bytes, and the method
                // returns 1200; length 0 sends nothing and returns 0.
                int segment = (offset + hidBufferSize - 2 < length) ? hidBufferSize - 2 : length - offset;
                byte[] frame = new byte[segment + 2];
                frame[0] = (byte) segment;
                frame[1] = (byte) (segment >> 8);
                System.arraycopy(buffer, offset, frame, 2, segment);
                // A frame not sent in full aborts the whole write with -1, even if earlier frames
                // already went out.
                if (connection.bulkTransfer(endpoint, frame, frame.length, timeout) != frame.length) {
                    return -1;
                }
                offset += segment;
            }
            return offset;
        } else {
            // VCP and normal chips send the buffer in one transfer and return the raw count.
            int transferred = connection.bulkTransfer(endpoint, buffer, length, timeout);
            if (transferred < 0) {
                DebugLog.logDebug("CH347_bulkout: fail!");
            }
            return transferred;
        }
    }

    /**
     * Returns the payload bytes gathered into buffer, or -1 for an oversize length, a failed read
     * or a bad header.
     */
    private static int bulkReadInternal(ChipType type, UsbDeviceConnection connection,
                                        UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        interfaceType = getInterfaceType(type);
        int maxPayload = (type == ChipType.CH339W) ? maxTransferSizeCh339w : maxTransferSize;
        if (length > maxPayload) {
            return -1;
        }
        if (interfaceType == InterfaceType.TYPE_HID) {
            int totalRead = 0;
            while (true) {
                // Each HID read asks for a full 512-byte frame regardless of length.
                byte[] temp = new byte[hidBufferSize];
                int bytesRead = connection.bulkTransfer(endpoint, temp, temp.length, timeout);
                if (bytesRead < 0) {
                    return -1;
                }
                // A frame of fewer than 3 bytes ends the read with whatever has been gathered so
                // far.
                if (bytesRead < 3) {
                    break;
                }
                int payloadLen = FormatUtil.bytesToShortLittleEndian(temp, 0);
                // Rejects a header that is negative, longer than the frame's data, or would
                // overflow the caller's buffer.
                if (payloadLen < 0 || payloadLen > bytesRead - 2 || payloadLen > buffer.length - totalRead) {
                    return -1;
                }
                System.arraycopy(temp, 2, buffer, totalRead, payloadLen);
                totalRead += payloadLen;
                // Stops once the total is a whole multiple of 510 and has reached length. Example:
                // length 1020 stops after two full 510-byte frames without a third read.
                if (((totalRead % (hidBufferSize - 2)) == 0) && totalRead >= length) {
                    break;
                }
                // A frame with fewer than 510 payload bytes is taken as the last one.
                if (payloadLen < hidBufferSize - 2) {
                    break;
                }
            }
            return totalRead;
        } else {
            int transferred = connection.bulkTransfer(endpoint, buffer, length, timeout);
            if (transferred < 0) {
                DebugLog.logDebug("CH347_bulkIn: fail!");
            }
            return transferred;
        }
    }

    /**
     * Only the CH347 mode-1 and mode-2 types map to VCP and HID; every other chip is NORMAL, which
     * the bulk routines handle the same way as VCP.
     */
    public static InterfaceType getInterfaceType(ChipType chipType) {
        switch (chipType) {
            case CH347T_MODE_1:
            case CH347F_MODE_1:
                return InterfaceType.TYPE_VCP;
            case CH347F_MODE_2:
            case CH347T_MODE_2:
                return InterfaceType.TYPE_HID;
            default:
                return InterfaceType.TYPE_NORMAL;
        }
    }

    public enum InterfaceType {
        TYPE_NORMAL,
        TYPE_VCP,
        TYPE_HID;

        /**
         * Uses Enum.valueOf, so a name matching no constant throws IllegalArgumentException.
         */
        public static InterfaceType fromName(String name) {
            return Enum.valueOf(InterfaceType.class, name);
        }
    }

    /**
     * NONE_FLAG and DEFAULT_FLAG are both 0, while 128 and 64 equal the USB direction-in bit and
     * the vendor request type bit.
     */
    public final class TransferFlags {
        public static final int NONE_FLAG = 0;
        public static final int DEFAULT_FLAG = 0;
        public static final int VENDOR_FLAG = 128;
        public static final int VENDOR_WRITE_TYPE = 64;
    }
}
