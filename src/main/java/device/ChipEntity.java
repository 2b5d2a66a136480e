/*
 * Holds the state kept for one USB chip: its type, the UsbDevice, the SPI endpoint holder, a list
 * of serial endpoint holders, and parameter objects for SPI, serial and the SPI configuration.
 * Setters only replace references and getters return the same objects, so a change made through a
 * getter's result is seen by every holder of this entity.
 */
package device;

import android.hardware.usb.UsbDevice;

import cn.zenmerel.ch347lib.base.bean.SerialParams;
import cn.zenmerel.ch347lib.base.bean.SpiParams;
import cn.zenmerel.ch347lib.chip.ChipType;
import config.ChipConfig;

import java.util.ArrayList;

/**
 * describe : chip entity
 */
public class ChipEntity {

    private ChipType chipType;

    private UsbDevice usbDevice;

    private SpiEntry spiEntry;

    /**
     * No default list is created, so getSerialEntries returns null until setSerialEntries is
     * called.
     */
    private ArrayList<SerialEntry> serialEntries;

    /**
     * The three parameter objects start as fresh instances, so their getters return non-null
     * values unless a setter passes null; the ChipConfig starts with read and write timeouts of
     * 1000.
     */
    private SpiParams spiParams = new SpiParams();

    private SerialParams serialParams = new SerialParams();

    private ChipConfig chipConfig = new ChipConfig();


    public ChipType getChipType() {
        return chipType;
    }

    public void setChipType(ChipType chipType) {
        this.chipType = chipType;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public SpiEntry getSpiEntry() {
        return spiEntry;
    }

    public void setSpiEntry(SpiEntry spiEntry) {
        this.spiEntry = spiEntry;
    }

    public ArrayList<SerialEntry> getSerialEntries() {
        return serialEntries;
    }

    public void setSerialEntries(ArrayList<SerialEntry> serialEntries) {
        this.serialEntries = serialEntries;
    }

    public SpiParams getSpiParams() {
        return spiParams;
    }

    public void setSpiParams(SpiParams spiParams) {
        this.spiParams = spiParams;
    }

    public SerialParams getSerialParams() {
        return serialParams;
    }

    public void setSerialParams(SerialParams serialParams) {
        this.serialParams = serialParams;
    }

    public ChipConfig getChipConfig() {
        return chipConfig;
    }

    public void setChipConfig(ChipConfig chipConfig) {
        this.chipConfig = chipConfig;
    }

    @Override
    public String toString() {
        // Prints only the chip type and the SPI entry, under the label speEntries; printing the
        // entry calls SpiEntry.toString.
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", speEntries=" + spiEntry +
                '}';
    }
}
