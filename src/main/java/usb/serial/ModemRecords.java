/*
 * Keeps one modem control byte for each serial port of each USB device, so callers can change
 * single bits and resend the whole byte. A device's record must be created, with every port
 * starting at zero, before getModem or setModem succeed. Removing it makes both throw again until
 * it is recreated.
 */
package usb.serial;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch347lib.exception.CH347LibException;

import util.DebugLog;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 记录每个设备各串口的 modem 控制字节
 */
public class ModemRecords {

    /**
     * The outer map is concurrent, but each per-device HashMap is a plain map that getModem and
     * setModem read and change in place.
     */
    private ConcurrentHashMap<UsbDevice, HashMap<Integer, Byte>> records = new ConcurrentHashMap<>();

    /**
     * Ports are keyed 0 to serialCount-1; a serialCount of 0 gives an empty record, so every later
     * get or set for that device throws.
     */
    public void createRecord(UsbDevice device, int serialCount) {
        if (!records.containsKey(device)) {
            HashMap<Integer, Byte> hashMap = new HashMap<>();
            for (int i = 0; i < serialCount; i++) {
                hashMap.put(i, (byte) 0x0);
            }
            records.put(device, hashMap);
        } else {
            // A second call for the same device keeps the existing bytes rather than resetting
            // them to zero.
            DebugLog.logDebug("the device already has modem record");
        }
    }

    /**
     * Throws a different message for a device with no record and for a port index outside the
     * record.
     */
    public byte getModem(UsbDevice device, int serialIndex) throws CH347LibException {
        if (records.containsKey(device)) {
            HashMap<Integer, Byte> hashMap = records.get(device);
            if (hashMap != null && hashMap.containsKey(serialIndex)) {
                Byte data = hashMap.get(serialIndex);
                if (data != null) {
                    return data.byteValue();
                } else {
                    throw new CH347LibException("this serial's modem is null");
                }
            } else {
                throw new CH347LibException("this device has no modem record about the serial");
            }
        } else {
            throw new CH347LibException("this device has no modem record");
        }
    }

    /**
     * Only overwrites ports created by createRecord and never adds a new index.
     */
    public void setModem(UsbDevice device, int serialIndex, byte data) throws CH347LibException {
        if (records.containsKey(device)) {
            HashMap<Integer, Byte> hashMap = records.get(device);
            if (hashMap != null && hashMap.containsKey(serialIndex)) {
                hashMap.put(serialIndex, data);
                // Stores the same map object again.
                records.put(device, hashMap);
            } else {
                throw new CH347LibException("this device has no modem record about the serial");
            }
        } else {
            throw new CH347LibException("this device has no modem record");
        }
    }

    /**
     * Later getModem and setModem calls for this device throw until createRecord runs again.
     */
    public void removeRecord(UsbDevice device) {
        records.remove(device);
    }
}
