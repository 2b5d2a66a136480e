/*
 * Drives two simulated USB chips under Robolectric, first a CH347F through the CH347Manager
 * singleton and then a CH341 through the CH341Manager singleton, printing each result to standard
 * output. The @Config shadows replace the Android USB connection, request and manager classes, and
 * StubUsb.attach hands back the UsbDevice the managers then open. Each manager has to be init-ed
 * with the Application before a device is attached and opened. Each manager is also closed before
 * the next part begins.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import chipstub.ShadowChipConnection;
import chipstub.ShadowChipRequest;
import chipstub.ShadowChipUsbManager;
import chipstub.StubUsb;
import cn.zenmerel.ch341lib.CH341Manager;
import cn.zenmerel.ch347lib.CH347Manager;
import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.utils.FormatUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example: a stand-in CH347F through CH347Manager (UART echo, SPI exchange, EEPROM round trip)
 * and a stand-in CH341 through CH341Manager (chip version), run under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowChipConnection.class, ShadowChipRequest.class, ShadowChipUsbManager.class})
public class CH347Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CH347Manager ch347 = CH347Manager.getInstance();
        ch347.setDebug(false);
        ch347.init(app);
        UsbDevice device = StubUsb.attach(app, ChipType.CH347F_MODE_1, false);
        ch347.requestPermission(app, device);
        // Runs the tasks queued on the main looper, so any work that requestPermission posted
        // there has finished before openDevice is called.
        shadowOf(Looper.getMainLooper()).idle();
        ch347.openDevice(device);
        System.out.println("CH347F opened: " + ch347.isConnected(device) + ", UARTs: " + ch347.getSerialCount(device));

        byte[] text = "hello".getBytes(StandardCharsets.US_ASCII);
        // The callback may run on another thread, so the latch lets the test wait for it. The
        // await below gives up after 5 seconds and its result is ignored, so the test goes on even
        // if no data came back.
        CountDownLatch received = new CountDownLatch(1);
        ch347.registerSerialDataCallback(device, (index, data, length) -> {
            System.out.println("UART " + index + " received: " + new String(data, 0, length, StandardCharsets.US_ASCII));
            received.countDown();
        });
        // UART 0 must be configured at 115200 baud with 8 data bits before anything is written to
        // it.
        ch347.setSerialParameter(device, 0, 115200, 8, 1, 0, false);
        System.out.println("UART 0 sent " + ch347.writeSerialData(device, 0, text, 1000, text.length) + " bytes");
        received.await(5, TimeUnit.SECONDS);

        SPIConfig config = new SPIConfig();
        config.setiMode((byte) 0);
        config.setiSpiOutDefaultData((byte) 0xFF);
        ch347.CH347SPI_Init(device, config);
        // The same array is sent and, after CH347SPI_WriteRead, holds the bytes read back, which
        // is why the print below reads from spi.
        byte[] spi = {(byte) 0x9F, 0x01, 0x02, 0x03};
        ch347.CH347SPI_WriteRead(device, false, 0x80, spi.length, spi);
        System.out.println("SPI exchange read back: " + FormatUtil.bytesToHexString(spi, spi.length));

        byte[] eeprom = "stand-in".getBytes(StandardCharsets.US_ASCII);
        // Writes 8 ASCII bytes from word address 0x20 of a 24C02, then reads them into a separate
        // buffer, so the printout shows what the device returned rather than the source bytes.
        ch347.CH347WriteEEPROM(device, EEPROM_TYPE.ID_24C02, 0x20, eeprom.length, eeprom);
        byte[] back = new byte[eeprom.length];
        ch347.CH347ReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0x20, back.length, back);
        System.out.println("EEPROM 24C02 at 0x20 read back: " + new String(back, StandardCharsets.US_ASCII));
        // Closes the CH347 side before the CH341 manager is set up with the same Application.
        ch347.close(app);

        CH341Manager ch341 = CH341Manager.getInstance();
        ch341.init(app);
        UsbDevice ch341Device = StubUsb.attach(app, ChipType.CH341_A, true);
        ch341.openDevice(ch341Device);
        byte[] version = ch341.CH34x_GetChipVersion(ch341Device);
        System.out.println("CH341 version: " + FormatUtil.bytesToHexString(version, version.length));
        ch341.close(app);
    }
}
