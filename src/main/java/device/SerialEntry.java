/*
 * Records the USB interface and endpoints that carry one serial port of a chip, identified by a
 * serialId fixed at construction. The INT endpoint can have its own interface, kept apart from the
 * one for OUT and IN. hasEndpoints reports whether the OUT and IN pair is present, and toString
 * prints endpoint numbers for logging.
 */
package device;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * describe : serial port used to store usb information
 */
public class SerialEntry {
    /**
     * Set only by the constructor, with no setter, so it names the same port for the entry's whole
     * lifetime.
     */
    private int serialId;

    /**
     * The UsbInterface
     **/
    private UsbInterface usbInterface;

    /**
     * The OUT side UsbEndpoint
     */
    private UsbEndpoint outEndpoint;

    /**
     * The IN side UsbEndpoint
     */
    private UsbEndpoint inEndpoint;

    /**
     * The INT side UsbEndpoint
     */
    private UsbEndpoint intEndpoint;


    /**
     * Interface that holds the INT endpoint; it may stay null, and toString then prints null for
     * it.
     */
    private UsbInterface intUsbInterface;

    public SerialEntry(int serialId) {
        this.serialId = serialId;
    }

    public int getSerialId() {
        return serialId;
    }

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    public void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public UsbEndpoint getIntEndpoint() {
        return intEndpoint;
    }

    public void setIntEndpoint(UsbEndpoint intEndpoint) {
        this.intEndpoint = intEndpoint;
    }

    public UsbInterface getIntUsbInterface() {
        return intUsbInterface;
    }

    public void setIntUsbInterface(UsbInterface intUsbInterface) {
        this.intUsbInterface = intUsbInterface;
    }

    /**
     * True only when both OUT and IN are set; the INT endpoint and both interfaces are not
     * checked.
     */
    public boolean hasEndpoints(){
        return this.outEndpoint != null && this.inEndpoint != null;
    }

    @Override
    public String toString() {
        // Expects OUT and IN to be set, because their endpoint numbers are read without a null
        // check. The INT interface and the INT endpoint may be null, and each then prints as null.
        return "SerialEntry{" +
                "serialId=" + serialId +
                ",intUsbInterface id: " + (intUsbInterface!=null?(intUsbInterface.getId()+""):"null") +
                ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                ", intEndpoint=" +  (intEndpoint!=null?(intEndpoint.getEndpointNumber()+""):"null") +
                '}';
    }
}
