package chipstub;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import cn.zenmerel.ch347lib.chip.ChipType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the USB chip: plugs stand-in chips into Robolectric's UsbManager. Each device gets
 * the VID/PID of its ChipType and the interfaces the library reads: per UART a CDC notification
 * interface (interrupt IN) and a CDC data interface (bulk IN/OUT), then a vendor interface (bulk
 * IN/OUT) for SPI, I2C, GPIO, JTAG and the CH346 FIFO. The HID modes have one HID interface
 * (interrupt IN/OUT) per UART and one for the rest; a CH341 has interface 0 with bulk IN/OUT and
 * an interrupt IN.
 */
public class StubUsb {
    private static final Map<String, ChipModel> MODELS = new ConcurrentHashMap<>();
    private static int deviceCount = 0;

    public static ChipModel modelOf(UsbDevice device) {
        return MODELS.get(device.getDeviceName());
    }

    /** Attaches a chip of the given type and sends the attach broadcast. */
    public static UsbDevice attach(Context context, ChipType type, boolean permitted) {
        return attach(context, type, type, permitted);
    }

    /** A device with the ids of one type and the interfaces of another, for a mismatch. */
    public static UsbDevice attach(Context context, ChipType ids, ChipType layout, boolean permitted) {
        UsbDevice device = build(ids, layout);
        MODELS.put(device.getDeviceName(), isCh341(layout) ? new Ch341Model(device) : new Ch347Model(device, layout));
        usbManager(context).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the chip and sends the detach broadcast. */
    public static void detach(Context context, UsbDevice device) {
        usbManager(context).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    static boolean isCh341(ChipType type) {
        return type == ChipType.CH341_A || type == ChipType.CH341_B || type == ChipType.CH341_F;
    }

    static boolean isHid(ChipType type) {
        return type == ChipType.CH347T_MODE_2 || type == ChipType.CH347F_MODE_2;
    }

    private static ShadowUsbManager usbManager(Context context) {
        return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
    }

    private static UsbDevice build(ChipType ids, ChipType layout) {
        List<UsbInterface> interfaces = new ArrayList<>();
        int endpoint = 1;
        if (isCh341(layout)) {
            interfaces.add(usbInterface(0, 0xFF, bulk(0x82), bulk(0x02), interrupt(0x81)));
        } else {
            boolean hid = isHid(layout);
            for (int i = 0; i <= layout.getSerialCount(); i++) {
                if (!hid && i < layout.getSerialCount()) {
                    interfaces.add(usbInterface(interfaces.size(), UsbConstants.USB_CLASS_COMM, interrupt(0x80 | endpoint++)));
                }
                int cls = hid ? UsbConstants.USB_CLASS_HID : i < layout.getSerialCount() ? UsbConstants.USB_CLASS_CDC_DATA : UsbConstants.USB_CLASS_VENDOR_SPEC;
                UsbEndpoint in = hid ? interrupt(0x80 | endpoint) : bulk(0x80 | endpoint);
                UsbEndpoint out = hid ? interrupt(endpoint) : bulk(endpoint);
                endpoint++;
                interfaces.add(usbInterface(interfaces.size(), cls, in, out));
            }
        }
        UsbConfiguration configuration = new UsbConfiguration(1, "stand-in", 0x80, 50);
        configuration.setInterfaces(interfaces.toArray(new UsbInterface[0]));
        String name = String.format("/dev/bus/usb/001/%03d", ++deviceCount);
        return new UsbDevice.Builder(name, ids.getVid(), ids.getPid(), 0, 0, 0, "wch.cn", ids.name(), "1.0",
                new UsbConfiguration[]{configuration}, "stand-in " + deviceCount, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "stand-in";
                    }
                });
    }

    private static UsbInterface usbInterface(int id, int cls, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, cls, 0, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    }

    private static UsbEndpoint interrupt(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_INT, 512, 1);
    }

    /** Does the system dialog's part of UsbManager.requestPermission: the user allows. */
    static void allow(Context context, UsbDevice device, PendingIntent pendingIntent) {
        usbManager(context).addOrUpdateUsbDevice(device, true);
        Intent result = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(context, 0, result);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
