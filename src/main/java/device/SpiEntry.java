/*
 * Records the USB interface and the OUT, IN and AUX endpoints that a chip uses for SPI. Setters
 * fill it in piece by piece. hasEndpoints tells whether the OUT and IN pair is present, and
 * toString prints the numbers of those two endpoints.
 */
package device;

import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * describe :spi port used to store usb information
 */
public class SpiEntry {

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
     * The AUX side UsbEndpoint
     */
    private UsbEndpoint auxEndpoint;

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

    public UsbEndpoint getAuxEndpoint() {
        return auxEndpoint;
    }

    public void setAuxEndpoint(UsbEndpoint auxEndpoint) {
        this.auxEndpoint = auxEndpoint;
    }

    /**
     * AUX is not checked, so an entry passes with auxEndpoint still null.
     */
    public boolean hasEndpoints(){
        return this.outEndpoint != null && this.inEndpoint != null;
    }

    @Override
    public String toString() {
        // Both endpoint numbers are read directly, so OUT and IN must be set first. The interface
        // and the AUX endpoint are not printed.
        return "SpiEntry{" +
                ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                '}';
    }
}
