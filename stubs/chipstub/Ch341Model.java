package chipstub;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;

/** PLACEHOLDER: Stand-in for the USB chip: the CH341 (to be written). */
public class Ch341Model extends ChipModel {

    public Ch341Model(UsbDevice device) {
        super(false);
    }

    @Override
    public void bulkOut(UsbEndpoint endpoint, byte[] data) {
    }
}
