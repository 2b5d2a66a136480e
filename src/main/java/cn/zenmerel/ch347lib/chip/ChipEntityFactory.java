/*
 * Turns the interface list of an Android UsbDevice into a ChipEntity that has one SerialEntry per
 * UART and one SpiEntry. createChipEntity walks the interfaces in order and sorts each one by its
 * endpoints. A pending status interface is carried forward so that the next data interface claims
 * it. The counts are checked against the ChipType before the entity is built, so a half-filled
 * entity is never returned.
 */
package cn.zenmerel.ch347lib.chip;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import androidx.annotation.NonNull;

import device.ChipEntity;
import device.SerialEntry;
import device.SpiEntry;

import java.util.ArrayList;

/**
 * 从 USB 描述符建立芯片实体. Interfaces are read in order: one holding only an interrupt IN
 * endpoint is the modem-status interface of the UART that follows it; one holding an IN and an
 * OUT data endpoint (bulk, or interrupt on the HID modes) is the next UART while the chip has
 * UARTs left, then the SPI/I2C/GPIO/JTAG (or CH346 slave) interface.
 */
public class ChipEntityFactory {

    /**
     * Returns null when the descriptors do not give the chip type its UARTs and, where it needs
     * one, its SPI interface. CH341 types always give null.
     */
    public static ChipEntity createChipEntity(@NonNull UsbDevice device, @NonNull ChipType type) {
        // CH341 types have neither UARTs nor SPI, so they return here before any descriptor is
        // read.
        if (type.getSerialCount() == 0 && !type.isSupportSPI()) {
            return null;
        }
        ArrayList<SerialEntry> serialEntries = new ArrayList<>();
        SpiEntry spiEntry = null;
        UsbInterface intInterface = null;
        UsbEndpoint intEndpoint = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            UsbEndpoint notify = null;
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                boolean isIn = endpoint.getDirection() == UsbConstants.USB_DIR_IN;
                // The single-endpoint check stops an interrupt IN endpoint that shares an
                // interface with an OUT endpoint, as in the HID modes, from being taken as a
                // status endpoint; that endpoint falls through and becomes the data IN endpoint.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT && isIn && usbInterface.getEndpointCount() == 1) {
                    notify = endpoint;
                } else if (isIn) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            // The status interface is only remembered here; it is attached to the next data
            // interface, not to the one before it.
            if (notify != null) {
                intInterface = usbInterface;
                intEndpoint = notify;
            } else if (in != null && out != null) {
                if (serialEntries.size() < type.getSerialCount()) {
                    // The index is the count so far, so UARTs are numbered 0, 1 and so on in
                    // descriptor order. The pending status interface and endpoint go with the
                    // UART, or null when none came before it.
                    SerialEntry entry = new SerialEntry(serialEntries.size());
                    entry.setUsbInterface(usbInterface);
                    entry.setInEndpoint(in);
                    entry.setOutEndpoint(out);
                    entry.setIntUsbInterface(intInterface);
                    entry.setIntEndpoint(intEndpoint);
                    serialEntries.add(entry);
                } else if (spiEntry == null) {
                    spiEntry = new SpiEntry();
                    spiEntry.setUsbInterface(usbInterface);
                    spiEntry.setInEndpoint(in);
                    spiEntry.setOutEndpoint(out);
                }
                // Clearing here ties a status interface only to the data interface right after it,
                // whether that one became a UART or was skipped.
                intInterface = null;
                intEndpoint = null;
            }
        }
        // Example for CH347T_MODE_1 with a count of 1: the descriptors must yield exactly one UART
        // and a SPI entry, or the result is null. Every type that gets this far needs the SPI
        // entry.
        if (serialEntries.size() != type.getSerialCount() || spiEntry == null) {
            return null;
        }
        ChipEntity entity = new ChipEntity();
        entity.setChipType(type);
        entity.setUsbDevice(device);
        entity.setSerialEntries(serialEntries);
        entity.setSpiEntry(spiEntry);
        return entity;
    }
}
