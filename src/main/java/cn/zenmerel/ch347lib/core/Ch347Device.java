/*
 * Wraps one CH347-family USB device and routes calls to per-interface controllers for UART, GPIO,
 * I2C, SPI, JTAG and the CH346 FIFO session, all sharing one UsbDeviceConnection. initChip must
 * succeed before anything else is called. It opens or adopts the connection, detects the chip type
 * and builds the chip entity. For UART-capable chips it claims the serial interfaces and starts
 * reader tasks plus a dispatcher on a thread pool, whose listener forwards incoming data to the
 * registered callback. Most public methods check the detected chip type's capability and throw the
 * matching exception otherwise, and close tears down threads, the CH346 FIFO and the connection in
 * that order.
 */
package cn.zenmerel.ch347lib.core;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.base.jtag.Ch347JtagDriver;
import cn.zenmerel.ch347lib.base.uart.SerialDataCallback;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.chip.ChipEntityFactory;
import cn.zenmerel.ch347lib.chip.ChipInitializer;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.ch347lib.exception.UartException;
import cn.zenmerel.driver.slave.DataFifoListener;

import app.session.Ch347Session;

import gpio.GpioController;

import device.ChipEntity;
import device.SerialEntry;

import i2c.I2cController;

import spi.Ch347SpiController;

import usb.serial.ModemRecords;
import usb.serial.SerialController;

import usb.transfer.BulkReadTask;
import usb.transfer.TransferDispatcher;

import util.DebugLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Almost every public method reads chipEntity, which stays null until initChip has built it, so
 * calling them earlier fails with a NullPointerException rather than the capability exception.
 */
public class Ch347Device {
    /**
     * Set only by the first constructor and used only in initChip to open the device when this
     * instance owns the connection.
     */
    private UsbManager usbManager;
    private UsbDevice device;
    /**
     * Supplied by the second constructor or opened in initChip, then handed to every controller,
     * reader task and interface claim, so its lifetime bounds all of them.
     */
    private UsbDeviceConnection connection;
    // true when this instance opens the connection itself and closes it again in close()
    private final boolean ownsConnection;
    private final GpioController gpio;
    private final I2cController i2c;
    private final Ch347SpiController spi;
    private final Ch347JtagDriver jtag;
    private final SerialController uart;
    private final ModemRecords uartInitializer;
    private final Ch347Session ch346;
    /**
     * Built by ChipEntityFactory in initChip; its chip type decides which feature gates below
     * pass, and its serial entries drive both interface claiming and endpoint-to-port lookup.
     */
    private ChipEntity chipEntity;
    /**
     * Created only for chips that support UART; stays null otherwise, which is why close checks it
     * before shutdown.
     */
    private ThreadPoolExecutor executor;
    /**
     * Reader tasks keyed "INT n" or "BULK n" by serial id, kept so close can stop each one.
     */
    private HashMap<String, BulkReadTask> transferTasks;
    /**
     * Only created on the UART path of initChip; null for chips without UART.
     */
    private TransferDispatcher dispatcher;
    /**
     * Volatile so a callback set or cleared through setSerialDataCallback becomes visible to
     * whichever thread runs the listener, without extra locking.
     */
    private volatile SerialDataCallback dataCallback;
    /**
     * Receives data per endpoint from the dispatcher, works out which serial port it belongs to,
     * and passes it to the current callback; data for an unknown endpoint is logged and dropped.
     */
    private final TransferDispatcher.Listener dataListener = new TransferDispatcher.Listener() {
        @Override
        public void onData(UsbEndpoint endpoint, byte[] data,  int length) {
            // For example, data from IN endpoint number 2 maps to the serial id of the entry whose
            // IN endpoint number is 2; -1 means no entry matched.
            int serialIndex = findSerialIndex(chipEntity,endpoint);
            if (serialIndex < 0) {
                DebugLog.logDebug("serial number not found!");
                return;
            }

            // Read once, so a callback cleared meanwhile cannot turn null between the check and the
            // call.
            SerialDataCallback callback = dataCallback;
            if (callback != null) {

                // HID-type chips carry a header in each packet, so the length handed to the
                // callback is the one stripHeader computes from the buffer rather than the raw
                // transfer length.
                UsbTransfer.InterfaceType type = UsbTransfer.getInterfaceType(chipEntity.getChipType());
                if (type == UsbTransfer.InterfaceType.TYPE_HID) {
                    int len = UsbTransfer.stripHeader(data);
                    callback.onData(serialIndex, data, len);
                } else {
                    callback.onData(serialIndex, data, length);
                }
            }
        }
    };

    /**
     * Owning constructor: initChip opens the connection through usbManager and close releases it.
     * The controllers exist from here on but stay unusable until initChip opens them.
     */
    public Ch347Device(@NonNull UsbManager usbManager, @NonNull UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
        this.gpio = new GpioController();
        this.i2c = new I2cController();
        this.spi = new Ch347SpiController();
        this.jtag = new Ch347JtagDriver();
        this.ch346 = new Ch347Session();
        this.uart = new SerialController();
        this.uartInitializer = new ModemRecords();
        this.transferTasks = new HashMap<>();
        this.ownsConnection = true;
    }

    /**
     * Constructor for a connection the caller already opened; usbManager stays null, initChip
     * skips opening, and close leaves the connection open for the caller to release.
     */
    public Ch347Device(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
        this.gpio = new GpioController();
        this.i2c = new I2cController();
        this.spi = new Ch347SpiController();
        this.jtag = new Ch347JtagDriver();
        this.ch346 = new Ch347Session();
        this.uart = new SerialController();
        this.uartInitializer = new ModemRecords();
        this.transferTasks = new HashMap<>();
        this.ownsConnection = false;
    }

    /**
     * Scans serial entries in order and returns the first serial id whose OUT endpoint (for an OUT
     * endpoint) or IN endpoint (for an IN endpoint) has the same endpoint number. Direction is
     * checked first, so an IN and an OUT endpoint sharing number 1 still map to their own entries.
     * Returns -1 when nothing matches.
     */
    private int findSerialIndex(@NonNull ChipEntity chip, @NonNull UsbEndpoint endpoint) {
        int num = endpoint.getEndpointNumber();
        int dir = endpoint.getDirection();
        
        for (SerialEntry entry : chip.getSerialEntries()) {

            UsbEndpoint inEndpoint = entry.getInEndpoint();
            UsbEndpoint outEndpoint = entry.getOutEndpoint();

            if (dir == UsbConstants.USB_DIR_OUT && num == outEndpoint.getEndpointNumber()) {
                return entry.getSerialId();
            } else if (dir == UsbConstants.USB_DIR_IN && num == inEndpoint.getEndpointNumber()) {
                return entry.getSerialId();
            }
        }
        return -1;
    }

    /**
     * Steps run in a fixed order, each needing the one before: connection, chip type, chip entity,
     * UART interfaces and reader threads, SPI interface, then either the CH346 session or the
     * chip-level init followed by the GPIO, I2C, JTAG and SPI controllers. Any failure throws
     * ChipException and stops at that point, leaving earlier steps in place.
     */
    public void initChip() throws ChipException {
        
        // Only the owning constructor leaves connection unset; openDevice returns null when the
        // device cannot be opened, for example without permission.
        if (ownsConnection) {
            connection = usbManager.openDevice(device);
            if (connection == null) {
                throw new ChipException("open device fail!");
            }
        }

        // The type is derived from the UsbDevice alone and decides every later branch, including
        // which capability gates the public methods pass.
        ChipType type = ChipDetector.findChipType(device);
        if (type == null) {
            throw new ChipException("init get chip type fail");
        }

        chipEntity = ChipEntityFactory.createChipEntity(device, type);
        if (chipEntity == null) {
            throw new ChipException("get chipEntity fail");
        }

        // The record is created with the chip's serial count before bind, since the UART
        // controller is bound with this initializer and the chip entity.
        if (type.isSupportUART()) {
            uartInitializer.createRecord(device, type.getSerialCount());
            uart.bind(chipEntity, connection, device, uartInitializer);

            // For each serial entry the optional interrupt interface is claimed before the bulk
            // interface, both with force set so a kernel driver is detached; the reader tasks
            // below need these interfaces claimed.
            for (SerialEntry entry : chipEntity.getSerialEntries()) {
                if (entry.getIntUsbInterface() != null) {
                    boolean success = connection.claimInterface(entry.getIntUsbInterface(), true);
                    if (!success) {
                        throw new ChipException("claim serial IntUsbInterface fail");
                    }
                }
                boolean bulkClaimed = connection.claimInterface(entry.getUsbInterface(), true);
                if (!bulkClaimed) {
                    throw new ChipException("claim serial BulkUsbInterface fail");
                }
            }

            // Sized so each serial port can run an interrupt reader and a bulk reader plus one
            // thread for the dispatcher, e.g. 2 ports gives a fixed pool of 5. Work beyond the
            // pool goes into a queue of 8, and anything rejected past that is only logged, so a
            // task may silently never run.
            executor = new ThreadPoolExecutor(
                type.getSerialCount() * 2 + 1,
                type.getSerialCount() * 2 + 1,
                5,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8),
                Executors.defaultThreadFactory(),
                new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        DebugLog.logDebug("ThreadPool rejected");
                    }
                }
            );

            // Each reader is stored under a key built with Locale.US so the digits stay ASCII,
            // e.g. serial id 0 gives "INT 0" and "BULK 0".
            for (SerialEntry entry : chipEntity.getSerialEntries()) {
                if (entry.getIntEndpoint() != null) {
                    BulkReadTask reader = new BulkReadTask(connection, entry.getIntEndpoint(), false);
                    transferTasks.put(String.format(Locale.US, "INT %d", entry.getSerialId()), reader);
                    executor.execute(reader);
                }
                BulkReadTask bulkReader = new BulkReadTask(connection, entry.getInEndpoint(), true);
                transferTasks.put(String.format(Locale.US, "BULK %d", entry.getSerialId()), bulkReader);
                executor.execute(bulkReader);
            }

            // The listener is attached before the dispatcher is submitted, so it is in place when
            // the dispatcher starts running.
            dispatcher = new TransferDispatcher();
            dispatcher.setListener(dataListener);
            executor.execute(dispatcher);
        }

        // Claimed for any chip entity that has an SPI entry, independently of the UART branch
        // above.
        if (chipEntity.getSpiEntry() != null) {
            boolean success = connection.claimInterface(chipEntity.getSpiEntry().getUsbInterface(), true);
            if (!success) {
                throw new ChipException("claim SPI BulkUsbInterface fail");
            }
        }

        // CH346 chips return here: ChipInitializer and the GPIO, I2C, JTAG and SPI controllers are
        // never opened for them, so only the CH346 methods work afterwards.
        if (type == ChipType.CHIP_CH346C_M0_M1) {
            ch346.open(chipEntity, connection, device, type);
            return;
        }

        // Chip-level initialization must succeed before the per-function controllers are opened on
        // the same connection.
        boolean success = ChipInitializer.initialize(chipEntity, connection);
        if (!success) {
            throw new ChipException("init chip fail");
        }
        gpio.open(chipEntity, connection, device, type);
        i2c.open(chipEntity, connection, device, type);
        jtag.init(chipEntity, connection, device, type);
        spi.initialize(chipEntity, connection, device, type);
    }

    /**
     * Like the UART methods below, gated on the chip type's UART support and throws UartException
     * otherwise.
     */
    public int getSerialCount() throws UartException {
        if (chipEntity.getChipType().isSupportUART()) {
            return chipEntity.getChipType().getSerialCount();
        }
        throw new UartException("this usb device not support Uart");
    }

    /**
     * Passes the line settings straight to the serial controller for the given port; the setAll
     * flag is forwarded unchanged.
     */
    public boolean setUartConfig(int serialIndex, int baudRate, int dataBits, int stopBits, int parity, boolean setAll) throws UartException {
        if (chipEntity.getChipType().isSupportUART()) {
            return uart.configureLineDirect(serialIndex, baudRate, dataBits, stopBits, parity, setAll);
        }
        throw new UartException("this usb device not support Uart");
    }

    public boolean setUartDtr(int serialIndex, boolean enable) throws UartException {
        if (chipEntity.getChipType().isSupportUART()) {
            return uart.setDtr(serialIndex, enable);
        }
        throw new UartException("this usb device not support Uart");
    }

    public boolean setUartRts(int serialIndex, boolean enable) throws UartException {
        if (chipEntity.getChipType().isSupportUART()) {
            return uart.setRts(serialIndex, enable);
        }
        throw new UartException("this usb device not support Uart");
    }

    /**
     * Returns whatever count the serial controller reports for the bulk write of buffer from
     * offset for length bytes.
     */
    public int writeUart(int serialIndex, byte[] buffer, int offset, int length) throws UartException {
        if (chipEntity.getChipType().isSupportUART()) {
            return uart.writeBulk(serialIndex, buffer, offset, length);
        }
        throw new UartException("this usb device not support Uart");
    }

    /**
     * Passing null stops delivery; the listener drops data while no callback is set.
     */
    public void setSerialDataCallback(SerialDataCallback callback) {
        dataCallback = callback;
    }
    
    /**
     * Unlike the other feature methods, the GPIO calls do no capability check and go straight to
     * the controller opened in initChip.
     */
    public GPIOStatus getGpioStatus() throws GPIOException {
        return gpio.getStatus();
    }

    public boolean setGpio(byte mask, byte release, byte clearMask) throws GPIOException {
        return gpio.setPins(mask, release, clearMask);
    }

    /**
     * This and the following SPI methods pass only when the chip type reports SPI support and
     * otherwise throw SPIException.
     */
    public StreamHwConfig getStreamHwConfig() throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.getHwStreamConfig();
        }
        throw new SPIException("this usb device not support SPI");
    }

    /**
     * The index is forwarded unchanged to the SPI controller's setFrequency.
     */
    public boolean setSpiSpeed(int gdIndex) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.setFrequency(gdIndex);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean setSpiAutoCs(boolean autoDeselect) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.setAutoDeactivate(autoDeselect);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean setSpiDataBits(byte iByte) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.setDataBits(iByte);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean setSpiConfig(SPIConfig config) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.initSpi(config);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public SPIConfig getSpiConfig() throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.readSpiConfig();
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean setSpiChipSelect(short chipSelect, short csPolarity, int autoDeactivate, int activeDelay, int deactiveDelay) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.sendCsConfig(chipSelect, csPolarity, autoDeactivate, activeDelay, deactiveDelay);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean changeSpiCs(byte cmd) throws SPIException  {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.setChipSelect(cmd);
        }
        throw new SPIException("this usb device not support SPI");
    }

    /**
     * Arguments go to the SPI controller unchanged; the method adds only the capability gate.
     */
    public boolean spiWrite(boolean useCs, int csId, int length, int chunkSize, byte[] payload) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.writeData(useCs, csId, length, chunkSize, payload);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public int spiRead(boolean useCs, int csId, int writeLength, int readLength, byte[] payload) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.readData(useCs, csId, writeLength, readLength, payload);
        }
        throw new SPIException("this usb device not support SPI");
    }

    public boolean spiWriteRead(boolean useCs, int csId, int size, byte[] response) throws SPIException {
        if (chipEntity.getChipType().isSupportSPI()) {
            return spi.writeReadData(useCs, csId, size, response);
        }
        throw new SPIException("this usb device not support SPI");
    }

    /**
     * This and the following I2C methods pass only when the chip type reports I2C support and
     * otherwise throw I2CException.
     */
    public boolean setI2cSpeed(int gdIndex) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.setSpeed(gdIndex);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public boolean setI2cStretch(boolean enabled) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.setStretch(enabled);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public boolean delayI2c(int delayMs) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.delay(delayMs);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public boolean setI2cDelay(int delay) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.setAckDelay(delay);
        }
        throw new I2CException("this usb device not support I2C");
    }

    /**
     * Returns the controller's boolean result, while streamI2cRetAck below returns an int from a
     * different controller call with the same arguments.
     */
    public boolean streamI2c(int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.write(writeLength, writeBuffer, readLength, readBuffer);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public int streamI2cRetAck(int writeLength, byte[] writeBuffer, int readLength, byte[] readBuffer) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.read(writeLength, writeBuffer, readLength, readBuffer);
        }
        throw new I2CException("this usb device not support I2C");
    }

    /**
     * The EEPROM type, address, length and buffer go through unchanged to the I2C controller.
     */
    public boolean eepromWrite(EEPROM_TYPE type, int addr, int len, byte[] buffer) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.eepromWrite(type, addr, len, buffer);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public boolean eepromRead(EEPROM_TYPE type, int addr, int len, byte[] buffer) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.eepromRead(type, addr, len, buffer);
        }
        throw new I2CException("this usb device not support I2C");
    }

    public boolean setI2cDriveMode(byte data) throws I2CException {
        if (chipEntity.getChipType().isSupportI2C()) {
            return i2c.setDriveMode(data);
        }
        throw new I2CException("this usb device not support I2C");
    }

    /**
     * This and the following JTAG methods pass only when the chip type reports JTAG support and
     * otherwise throw JTagException.
     */
    public boolean resetJtag() throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.resetTap();
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean setJtagTrst(boolean enable) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.setOutputEnable(enable);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean initJtag(byte clockDiv) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.configureChip(clockDiv);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public byte getJtagConfig() throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.readConfig();
        }
        throw new JTagException("this usb device not support jtag");
    }

    /**
     * Returns the byte array the driver builds from the tms value.
     */
    public byte[] clockJtagTms(int tms) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.buildModeBytes(tms);
        }
        throw new JTagException("this usb device not support jtag");
    }
    
    public byte getJtagModeFlags() throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.getModeFlags();
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean jtagWrite(byte[] bits, int bitLength, int bitOffset) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeBits(bits, bitLength, bitOffset);
        }
        throw new JTagException("this usb device not support jtag");
    }
    
    /**
     * Uses the three-argument overload of writeAndReadFast; jtagShiftBits below uses the
     * four-argument one with endState.
     */
    public boolean jtagShift(byte[] cmd, int len, boolean readBack) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeAndReadFast(cmd, len, readBack);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean jtagShiftBits(byte[] cmd, int len, boolean readBack, boolean endState) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeAndReadFast(cmd, len, readBack, endState);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public int jtagTransfer(boolean tms, int tdiLength, byte[] tdiData, int tdoLength, byte[] tdoData) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeAndRead(tms, tdiLength, tdiData, tdoLength, tdoData);
        }
        throw new JTagException("this usb device not support jtag");
    }

    /**
     * Same arguments as jtagTransfer but routed to writeAndReadFast instead of writeAndRead.
     */
    public int jtagExchange(boolean tms, int tdiLength, byte[] tdiData, int tdoLength, byte[] tdoData) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeAndReadFast(tms, tdiLength, tdiData, tdoLength, tdoData);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean switchJtagTapState(byte tapState) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.sendOpcode(tapState);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean jtagWriteData(int length, byte[] data) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeOnly(length, data);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public int jtagReadData(int length, byte[] buffer) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeRead(length, buffer);
        }
        throw new JTagException("this usb device not support jtag");
    }

    /**
     * The IR and bit variants map to the driver's LSB and scan methods as named in each call.
     */
    public boolean jtagWriteIr(int length, byte[] data) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeOnlyLsb(length, data);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public int jtagReadIr(int length, byte[] buffer) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeReadLsb(length, buffer);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean jtagWriteDrBits(int length, byte[] data) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeScanOnly(length, data);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public boolean jtagWriteIrBits(int length, byte[] data) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeScanOnlyLsb(length, data);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public int jtagReadIrBits(int length, byte[] buffer) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeScanLsb(length, buffer);
        }
        throw new JTagException("this usb device not support jtag");
    }

    public int jtagReadDrBits(int length, byte[] buffer) throws JTagException {
        if (chipEntity.getChipType().isSupportJTAG()) {
            return jtag.writeScan(length, buffer);
        }
        throw new JTagException("this usb device not support jtag");
    }

    /**
     * CH346 methods gate on the exact chip type rather than a capability flag, matching the early
     * return in initChip that opens only the CH346 session for this type.
     */
    public boolean setCh346Mode(byte mode) throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.setMode(mode);
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    public byte getCh346Mode() throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.readMode();
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    public boolean initCh346Slave() throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.resetChip();
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    public boolean enableCh346Fifo(boolean flag) throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.enableFifo(flag);
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    public boolean writeCh346(byte[] data, int length) throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.writeData(data, length);
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    public int getCh346Count() throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.getFifoCount();
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    /**
     * Written with an explicit else because it returns nothing; the gate behaves the same as in
     * the other CH346 methods.
     */
    public void resetCh346() throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            ch346.clearFifo();
        } else {
            throw new CH346LibException("The current chip is not CH346");
        }
    }

    public int readCh346(byte[] buffer, int length) throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            return ch346.readFifo(buffer, length);
        }
        throw new CH346LibException("The current chip is not CH346");
    }

    /**
     * The listener is handed to the CH346 session as is.
     */
    public void setCh346DataListener(DataFifoListener listener) throws CH346LibException {
        if (chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            ch346.setFifoListener(listener);
        } else {
            throw new CH346LibException("The current chip is not CH346");
        }
    }

    /**
     * Works whether or not initChip ran: transferTasks starts empty and the other fields are
     * null-checked. Reader tasks and the dispatcher are stopped before executor.shutdown, because
     * shutdown only refuses new work and does not interrupt running tasks.
     */
    public void close() {
        for (BulkReadTask readTask : transferTasks.values()) {
            if (readTask != null) {
                readTask.stop();
            }
        }

        if (dispatcher != null) {
            dispatcher.stop();
        }
        
        if (executor != null) {
            executor.shutdown();
        }
        
        // The CH346 FIFO is turned off while the connection is still open.
        if (chipEntity != null && chipEntity.getChipType() == ChipType.CHIP_CH346C_M0_M1) {
            try {
                enableCh346Fifo(false);
            } catch (CH346LibException e) {

            }
        }

        // Only a connection this instance opened is closed; a supplied one stays with its owner.
        if (ownsConnection && connection != null) {
            connection.close();
        }
    }

    /**
     * Null until initChip has created it.
     */
    public ChipEntity getChipEntity() {
        return chipEntity;
    }

}
