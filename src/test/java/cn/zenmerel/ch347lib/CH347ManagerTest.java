/*
 * Tests the public CH347Manager calls end to end on devices attached through StubUsb. It covers
 * permission and open/close; attach, permission and detach events; UART settings and data; GPIO;
 * I2C and EEPROM; and the CH346 slave FIFO. It also covers the checks that refuse a call before
 * init, without permission, without a connection, on the wrong chip or with bad parameters. Most
 * tests open a device with the base class helper open and compare the manager's results with what
 * Ch347Model recorded. The listener test also shows that CH341Manager reports only its own chip
 * type.
 */
package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import org.junit.Test;

import chipstub.Ch347Model;
import chipstub.StubUsb;
import cn.zenmerel.ch341lib.CH341Manager;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.ch347lib.exception.UartException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CH347ManagerTest extends CH347ManagerTestBase {
    @Test
    public void findsPermitsOpensAndClosesDevice() throws Exception {
        // The device is attached without permission, so enumDevice lists it but hasPermission
        // stays false until requestPermission runs.
        UsbDevice device = StubUsb.attach(app, ChipType.CH347F_MODE_1, false);
        idle();
        assertTrue(manager.enumDevice().contains(device));
        assertFalse(manager.hasPermission(device));
        manager.requestPermission(app, device);
        // The permission result arrives through the main looper, so hasPermission is checked only
        // after idle.
        idle();
        assertTrue(manager.hasPermission(device));
        assertTrue(manager.openDevice(device));
        assertTrue(manager.isConnected(device));
        assertTrue(manager.getConnectedDevices().contains(device));
        manager.closeDevice(device);
        assertFalse(manager.isConnected(device));
        // A closed device can be opened again, and close(app) then closes every connected device.
        assertTrue(manager.openDevice(device));
        manager.close(app);
        assertTrue(manager.getConnectedDevices().isEmpty());
    }

    @Test
    public void usbEventsReachTheListenersAndDetachClosesTheDevice() throws Exception {
        List<String> events = new ArrayList<>();
        IUsbStateChange listener = new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                events.add("attach " + usbDevice.getProductId());
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
                // This is recorded during the detach callback, so "detach false" shows that the
                // manager has already closed the device before it tells the listener.
                events.add("detach " + manager.isConnected(usbDevice));
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
                events.add("permission " + granted);
            }
        };
        manager.setUsbStateListener(listener);
        UsbDevice device = StubUsb.attach(app, ChipType.CH347T_MODE_1, false);
        idle();
        manager.requestPermission(app, device);
        idle();
        manager.openDevice(device);
        StubUsb.detach(app, device);
        idle();
        // Exactly three events arrive, in order: the attach carries the chip type's product id,
        // then the granted permission, then the detach.
        assertEquals(List.of("attach " + ChipType.CH347T_MODE_1.getPid(), "permission true", "detach false"), events);

        // CH341Manager is a separate singleton with its own listener. The base class inits and
        // closes only CH347Manager, so this test inits and closes CH341Manager itself.
        CH341Manager ch341 = CH341Manager.getInstance();
        ch341.init(app);
        List<UsbDevice> attached = new ArrayList<>();
        ch341.setUsbStateListener(new IUsbStateChange() {
            @Override
            public void usbDeviceAttach(UsbDevice usbDevice) {
                attached.add(usbDevice);
            }

            @Override
            public void usbDeviceDetach(UsbDevice usbDevice) {
            }

            @Override
            public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
            }
        });
        UsbDevice ch341Device = StubUsb.attach(app, ChipType.CH341_A, false);
        // A CH347T attached at the same time must not reach the CH341 listener, so attached ends
        // with the CH341 device alone.
        StubUsb.attach(app, ChipType.CH347T_MODE_1, false);
        idle();
        ch341.close(app);
        assertEquals(List.of(ch341Device), attached);
    }

    @Test
    public void uartLineSettingsAndModemLinesReachThePort() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        Ch347Model chip = (Ch347Model) StubUsb.modelOf(device);
        // A CH347F has two UARTs, indices 0 and 1; index 2 is refused at the end of this test.
        assertEquals(2, manager.getSerialCount(device));
        assertTrue(manager.setSerialParameter(device, 1, 115200, 7, 2, 2, false));
        // 6 MHz base (index 3), divisor 256 - 52; 0x8C, then 7 data bits, 2 stop bits, parity code 2
        assertArrayEquals(new int[]{0xCC03, 0xDE8C}, chip.line(1));
        assertTrue(manager.setDTR(device, 1, true));
        assertTrue(manager.setRTS(device, 1, true));
        assertEquals(0x60, chip.modem(1));
        assertTrue(manager.setDTR(device, 1, false));
        // DTR and RTS on together give 0x60, and DTR off leaves 0x40, so RTS alone is 0x40 and DTR
        // adds 0x20.
        assertEquals(0x40, chip.modem(1));
        // Port 2 is one past the last UART on this chip, so the index check throws UartException.
        assertThrows(UartException.class, () -> manager.setRTS(device, 2, true));
    }

    @Test
    public void uartDataIsSentAndReceived() throws Exception {
        for (ChipType type : new ChipType[]{ChipType.CH347F_MODE_1, ChipType.CH347T_MODE_2}) {
            UsbDevice device = open(type);
            // getSerialCount() - 1 picks the highest port index each chip type has.
            int port = type.getSerialCount() - 1;
            byte[] data = counting(700);
            byte[] received = new byte[data.length];
            int[] count = {0};
            CountDownLatch done = new CountDownLatch(1);
            // The callback may run on a reader thread and deliver the data in several pieces.
            // received and count are guarded by the received lock, and the latch opens once all
            // 700 bytes have arrived.
            manager.registerSerialDataCallback(device, (index, bytes, length) -> {
                synchronized (received) {
                    // Data for another port, or data that would run past the buffer, is ignored so
                    // that extra callbacks cannot overflow received.
                    if (index == port && count[0] + length <= received.length) {
                        System.arraycopy(bytes, 0, received, count[0], length);
                        count[0] += length;
                    }
                    if (count[0] == received.length) {
                        done.countDown();
                    }
                }
            });
            assertEquals(data.length, manager.writeSerialData(device, port, data, 1000, data.length));
            // The type name is the failure message, so a timeout names the chip type whose data
            // did not return within five seconds.
            assertTrue(type.name(), done.await(5, TimeUnit.SECONDS));
            assertArrayEquals(data, received);
            // The device is closed inside the loop, so the next chip type starts with only its own
            // device open.
            manager.closeDevice(device);
        }
    }

    @Test
    public void gpioPinSetAsOutputHighReadsBack() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        assertEquals(8, manager.queryGPIOCount(device));
        assertTrue(manager.CH347GPIO_Set(device, (byte) 0x06, (byte) 0x04, (byte) 0x06));
        // CH347GPIO_Get reads the state back from the chip, so these checks see what the set call
        // left there.
        GPIOStatus status = manager.CH347GPIO_Get(device);
        assertEquals(0x06, status.getDirection());
        assertEquals((byte) 0xFD, status.getData());
    }

    @Test
    public void i2cSettingsReachTheChip() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_1);
        Ch347Model chip = (Ch347Model) StubUsb.modelOf(device);
        assertTrue(manager.CH347I2C_Set(device, 2));
        assertTrue(manager.CH347I2C_SetStretch(device, true));
        assertTrue(manager.CH347I2C_SetDelaymS(device, 40));
        assertTrue(manager.CH347I2C_SetAckClk_DelayuS(device, 12));
        assertTrue(manager.CH347I2C_SetDriveMode(device, (byte) 1));
        // Speed 2 is stored as given. Registers 21 and 22 both read 1, register 23 holds the 12
        // passed to SetAckClk_DelayuS, and the 40 ms delay is not compared.
        assertEquals(2, chip.i2cSpeed());
        assertEquals(1, chip.register(21));
        assertEquals(1, chip.register(22));
        assertEquals(12, chip.register(23));
    }

    @Test
    public void i2cStreamWritesThenReadsAndReportsTheAck() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        // 0xA0 is the write address byte of device 0x50, followed by the position 0x40 and three
        // data bytes.
        byte[] write = {(byte) 0xA0, 0x40, 0x11, 0x22, 0x33};
        assertTrue(manager.CH347StreamI2C(device, write.length, write, 0, null));
        byte[] read = new byte[3];
        // RetAck returns how many written bytes were acknowledged: both address bytes give 2, then
        // the three bytes stored at 0x40 are read back.
        assertEquals(2, manager.CH347StreamI2C_RetAck(device, 2, new byte[]{(byte) 0xA0, 0x40}, 3, read));
        assertArrayEquals(new byte[]{0x11, 0x22, 0x33}, read);
        // nothing answers at 0x51
        assertEquals(0, manager.CH347StreamI2C_RetAck(device, 2, new byte[]{(byte) 0xA2, 0x40}, 3, read));
        // The plain stream call reports the same missing ack as false.
        assertFalse(manager.CH347StreamI2C(device, 2, new byte[]{(byte) 0xA2, 0x40}, 0, null));
    }

    @Test
    public void eepromWriteThenReadGivesTheSameBytes() throws Exception {
        UsbDevice device = open(ChipType.CH347T_MODE_2);
        byte[] data = counting(20);
        // 0x0E..0x21 crosses two 8-byte page boundaries
        assertTrue(manager.CH347WriteEEPROM(device, EEPROM_TYPE.ID_24C02, 0x0E, 20, data));
        byte[] back = new byte[20];
        // The write splits into 2 + 8 + 8 + 2 bytes at 0x0E-0x0F, 0x10-0x17, 0x18-0x1F and
        // 0x20-0x21, and reading back must rejoin the pieces in order.
        assertTrue(manager.CH347ReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0x0E, 20, back));
        assertArrayEquals(data, back);
    }

    @Test
    public void ch346SlaveModeAndFifo() throws Exception {
        UsbDevice device = open(ChipType.CHIP_CH346C_M0_M1);
        // The mode is set and read back, then slave init, a FIFO reset, a listener and
        // Control(true) run before any data is written.
        assertTrue(manager.CH346_SetMode(device, (byte) 1));
        assertEquals(1, manager.CH346_GetMode(device));
        assertTrue(manager.CH346_SlaveInit(device));
        manager.CH346_Slave_FIFOReset(device);
        manager.setDataFifoListener(device, () -> { });
        assertTrue(manager.CH346_Slave_Control(device, true));
        byte[] data = "slave fifo".getBytes();
        assertTrue(manager.CH346_Slave_WriteData(device, data, data.length));
        // One deadline covers all three waits below, so the whole test is bounded at about five
        // seconds.
        long deadline = System.currentTimeMillis() + 5000;
        // Data reaches the FIFO asynchronously, so QweryData is polled until it holds the written
        // length or the deadline passes.
        while (manager.CH346_Slave_QweryData(device) < data.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        byte[] read = new byte[32];
        // ReadData returns the count it took: 10, the length of "slave fifo", although 32 were
        // allowed.
        assertEquals(data.length, manager.CH346_Slave_ReadData(device, read, read.length));
        assertEquals("slave fifo", new String(read, 0, data.length));
        // More than 4096 bytes go out whole, in pieces
        byte[] many = counting(10000);
        assertTrue(manager.CH346_Slave_WriteData(device, many, many.length));
        while (manager.CH346_Slave_QweryData(device) < many.length && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        byte[] readMany = new byte[many.length];
        assertEquals(many.length, manager.CH346_Slave_ReadData(device, readMany, readMany.length));
        assertArrayEquals(many, readMany);
        // Only the first 4 bytes are written, leaving something in the FIFO for the reset to drop.
        assertTrue(manager.CH346_Slave_WriteData(device, data, 4));
        while (manager.CH346_Slave_QweryData(device) < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        manager.CH346_Slave_FIFOReset(device);
        // After the reset the count is 0, although 4 bytes were waiting.
        assertEquals(0, manager.CH346_Slave_QweryData(device));
        assertTrue(manager.CH346_Slave_Control(device, false));
    }

    @Test
    public void callsNeedInitPermissionAConnectionAndAFittingDevice() throws Exception {
        // An anonymous AbstractManager that never had init called, so each of its calls throws
        // CH347LibException.
        AbstractManager fresh = new AbstractManager() {
        };
        UsbDevice device = StubUsb.attach(app, ChipType.CH347F_MODE_1, false);
        assertThrows(CH347LibException.class, fresh::enumDevice);
        assertThrows(CH347LibException.class, () -> fresh.hasPermission(device));
        assertThrows(CH347LibException.class, () -> fresh.openDevice(device));
        // manager was inited, but this device was attached without permission, so openDevice
        // throws NoPermissionException.
        assertThrows(NoPermissionException.class, () -> manager.openDevice(device));
        // With no open connection, each feature call throws; the CH346 call throws its own
        // CH346LibException.
        assertThrows(CH347LibException.class, () -> manager.getSerialCount(device));
        assertThrows(CH347LibException.class, () -> manager.CH347GPIO_Get(device));
        assertThrows(CH346LibException.class, () -> manager.CH346_GetMode(device));
        // the ids of a CH347F with the interfaces of a CH347T (one UART)
        UsbDevice mismatch = StubUsb.attach(app, ChipType.CH347F_MODE_1, ChipType.CH347T_MODE_1, true);
        assertThrows(ChipException.class, () -> manager.openDevice(mismatch));
        // The failed chip check leaves the device unconnected.
        assertFalse(manager.isConnected(mismatch));
    }

    @Test
    public void parametersAreCheckedBeforeTheChipIsUsed() throws Exception {
        UsbDevice device = open(ChipType.CH347F_MODE_1);
        assertThrows(SPIException.class, () -> manager.CH347SPI_Write(device, true, 0, 10, 8, new byte[8]));
        // more bytes to write first than the buffer holds
        assertThrows(SPIException.class, () -> manager.CH347SPI_Read(device, false, 0x80, 10, 0, new byte[8]));
        // A negative clock is refused before any transfer.
        assertThrows(SPIException.class, () -> manager.CH347SPI_SetFrequency(device, -1));
        // Drive mode 2 is refused, while mode 1 passes in the I2C settings test.
        assertThrows(I2CException.class, () -> manager.CH347I2C_SetDriveMode(device, (byte) 2));
        // Asking to read 4 bytes with a null read buffer is refused.
        assertThrows(I2CException.class, () -> manager.CH347StreamI2C(device, 1, new byte[1], 4, null));
        // A length of 0 is refused.
        assertThrows(I2CException.class, () -> manager.CH347ReadEEPROM(device, EEPROM_TYPE.ID_24C02, 0, 0, new byte[4]));
        // Mode 2 is refused, while mode 1 is accepted in the slave test.
        assertThrows(CH346LibException.class, () -> manager.CH346_SetMode(device, (byte) 2));
        // a CH346 call on another chip
        assertThrows(CH346LibException.class, () -> manager.CH346_Slave_WriteData(device, new byte[4], 4));
    }
}
