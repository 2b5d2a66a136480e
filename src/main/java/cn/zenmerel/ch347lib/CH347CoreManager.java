package cn.zenmerel.ch347lib;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.driver.slave.DataFifoListener;

import java.util.HashMap;

import util.DebugLog;

/**
 * sdk's entry point
 */
public class CH347CoreManager {

    /**
     * Lazily created singleton. The field is volatile so that the double-checked locking in
     * getInstance publishes a fully constructed manager to other threads.
     */
    private static volatile CH347CoreManager instance = null;

    public static CH347CoreManager getInstance() {
        // The first, unlocked check lets calls after the first one return without taking the class
        // lock.
        if (instance == null) {
            synchronized (CH347CoreManager.class) {
                // This is checked again under the lock because two threads can both pass the outer
                // check. Only the first of them creates the manager.
                if (instance == null) {
                    instance = new CH347CoreManager();
                }
            }
        }
        return instance;
    }

    /**
     * Registry of the devices this manager drives, keyed by the UsbDevice passed to
     * addTargetDevice. Every other method looks its device up here first. The methods here take no
     * lock around this plain HashMap, so callers that share the manager across threads have to
     * order add and remove calls against the other calls themselves.
     */
    protected HashMap<UsbDevice, Ch347Device> devices = new HashMap<UsbDevice, Ch347Device>();

    /**
     * 添加目标设别
     * @param device 目标USB设备
     * @param connection 目标USB设备连接对象
     * @throws CH347LibException sdk exception
     * @throws ChipException sdk exception
     */
    public void addTargetDevice(@NonNull UsbDevice device, @NonNull UsbDeviceConnection connection) throws CH347LibException, ChipException {
        if (ChipDetector.isSupported(device)) {
            // A device that is already registered returns early. The first Ch347Device and its
            // connection stay in place, and the connection passed in this call is not used.
            if (devices.containsKey(device)) return;
            Ch347Device ch347Device = new Ch347Device(device, connection);
            // initChip runs before put. If it throws, the device is never registered, and later
            // calls for it fail with "the usbDevice isn't connected".
            ch347Device.initChip();
            devices.put(device, ch347Device);
        } else {
            throw new CH347LibException("The device is not recognized");
        }
    }

    /**
     * 移除目标设备
     * @param device 目标USB设备
     */
    public void removeTargetDevice(@NonNull UsbDevice device) {
        if (!devices.containsKey(device)) return;
        // Only the map entry is dropped. Nothing here closes the UsbDeviceConnection, so that
        // stays with the caller.
        devices.remove(device);
    }

    /**
     * 移除所有目标设备
     */
    public void removeAllTargetDevice() {
        // Drops every registry entry without touching the connections, the same as
        // removeTargetDevice for each device.
        devices.clear();
    }

    /**
     * Query gpio number
     * <p>
     * 查询GPIO数量
     *
     * @param usbDevice the usbDevice
     * @return the number of gpio
     * @throws Exception error msg
     */
    public int queryGPIOCount(@NonNull UsbDevice usbDevice) throws Exception {
        // The lookup only checks that the device is registered. The count returned does not depend
        // on the device.
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // the count is fixed for every connected device
            return 8;
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Gets the current GPIO status
     * <p>
     * 获取GPIO的值或者输入状态
     *
     * @param usbDevice the usbDevice
     * @return the status of gpio
     * @throws Exception error msg
     */
    public GPIOStatus CH347GPIO_Get(@NonNull UsbDevice usbDevice) throws GPIOException, CH347LibException {
        // Every method below follows this pattern. It looks up the registered device, checks the
        // arguments, and only then calls into Ch347Device. An unregistered device raises
        // CH347LibException, or CH346LibException in the CH346 methods, before any argument is
        // checked.
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getGpioStatus();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Sets the GPIO direction and output level
     * <p>
     * 设置GPIO为输出或者输出，并且设置输出高低电平
     *
     * @param direction     Directly is the value to set the direction of IO, where 0 makes the data line an input and 1 an output.
     * @param data          Data is the value written, where 0 is low and 1 is high.
     * @param mask          Mask is the mask value of multi-path GPIO data lines, only 1 can be modified, and 0 cannot be modified.
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347GPIO_Set(@NonNull UsbDevice usbDevice, byte direction, byte data, byte mask) throws GPIOException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.setGpio(direction, data, mask);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Retrieves the SPI config
     * <p>
     * 获取SPI接口的参数配置
     *
     * @param usbDevice the usbDevice
     * @return the object of config  配置参数对象
     * @throws Exception error msg
     */
    public StreamHwConfig CH347SPI_GetHwStreamCfg(@NonNull UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getStreamHwConfig();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Set the spi speed
     * <p>
     * 设置SPI接口速率
     *
     * @param speedType     SPI speed 0:60MHz 1:30MHz 2:15MHz 3:7.5MHz 4:3.75MHz 5:1.875MHz 6:937.5kHz 7:468.75kHz
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_SetFrequency(@NonNull UsbDevice usbDevice, int speedType) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Only negative values are rejected. The documented range is 0 to 7, but a larger
            // speedType is passed to setSpiSpeed unchanged.
            if (speedType < 0) throw new SPIException("parameter exception");
            return device.setSpiSpeed(speedType);
        }else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Set the spi auto CS mode or Manual CS mode
     * <p>
     * 设置SPI接口为自动读写片选或者手动读写片选模式
     *
     * @param isAutoDeativeCS if true,spi auto CS mode,if false,spi Manual CS mode
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_SetAutoCS(@NonNull UsbDevice usbDevice, boolean isAutoDeativeCS) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.setSpiAutoCs(isAutoDeativeCS);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Set the SPI data bits
     * <p>
     * 设置SPI接口的数据位
     *
     * @param bit     SPI data bits
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_SetDataBits(@NonNull UsbDevice usbDevice, byte bit) throws CH347LibException, SPIException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Because bit is a signed byte, this rejects every value from 0x80 to 0xFF, so the
            // accepted range is 0 to 127.
            if (bit < 0) throw new SPIException("parameter exception");
            return device.setSpiDataBits(bit);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Initializes the SPI interface
     * <p>
     * 初始化SPI接口
     *
     * @param spiConfig the spi config
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_Init(@NonNull UsbDevice usbDevice, @NonNull SPIConfig spiConfig) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.setSpiConfig(spiConfig);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Gets the SPI initialization parameters
     * <p>
     * 获取SPI接口初始化参数
     *
     * @param usbDevice the usbDevice
     * @return the config of spi
     * @throws Exception error msg
     */
    public SPIConfig CH347SPI_GetCfg(@NonNull UsbDevice usbDevice) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getSpiConfig();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * uint16_tiSetBit;./* 设置有效位，
     * <p>
     * bit 0: 置1 表示iChipSelect有效，否则iChipSelect无效 report parameters change valid setbit 0 1:CS is valid; CS invalid is 0
     * <p>
     * bit 1: 置1 表示iCS1有效，否则iCS1无效
     * <p>
     * bit 2: 置1 表示iIsAutoDeativeCS 有效
     * <p>
     * bit 3: 置1 表示iActiveDelay有效
     * <p>
     * bit 4: 置1 表示iDelayDeactive有效
     * <p>
     * uint16_t iChipSelect; CS(D3\D4)，用来设置 CS1和CS2 的电平有效性（报告SPI参数改变有效性）
     * <p>
     * uint16_t iCS1Polarity 0:CS1=Low Active; 1:CS2=High Active
     * <p>
     * uint16_t iIsAutoDeativeCS 0:在操作完成后CS不需要反向.1:在操作完成后CS自动反向.
     * <p>
     * uint16_t iActiveDelay 设置使能片选后,开始读写数据的延时
     * <p>
     * uint32_t iDelayDeactive 停用片选后,延时(uS)
     *
     * @param usbDevice      the usbDevice
     * @param iChipSelect    Setup Chip select valid,(report parameters change valid)
     * @param CS1Polarity    CS1 polarity, 0: low active;
     * @param IsAutoDeativeC Whether enable auto deactive chip select or not
     * @param ActiveDelay    Effective delay time after activating chip select (taking data operation)
     * @param DelayDeactive  Inactive delay time after chip selection is deselected
     * @return the set state
     * @throws Exception error msg
     */
    public boolean CH347SPI_SetChipSelect(@NonNull UsbDevice usbDevice, short iChipSelect, short CS1Polarity,
                                          int IsAutoDeativeC, int ActiveDelay, int DelayDeactive) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // All five values must be non-negative. The upper bounds and the meaning of the bits
            // listed above are not checked here.
            if (iChipSelect < 0 || CS1Polarity < 0 || IsAutoDeativeC < 0 || ActiveDelay < 0 || DelayDeactive < 0) {
                throw new SPIException("parameter exception");
            }
            return device.setSpiChipSelect(iChipSelect, CS1Polarity, IsAutoDeativeC, ActiveDelay, DelayDeactive);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Changes the chip select state of the SPI interface
     * <p>
     * 改变SPI接口的片选状态
     *
     * @param iStatus 0=chip select valid, 1=chip select invalid
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_ChangeCS(@NonNull UsbDevice usbDevice, byte iStatus) throws SPIException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iStatus is a signed byte, so 0 to 127 pass this check. The documented values are 0
            // and 1.
            if (iStatus < 0) {
                throw new SPIException("parameter exception");
            }
            return device.changeSpiCs(iStatus);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Send the SPI data stream to output (MOSI) and receive the SPI data on the input (MISO)
     * <p>
     * in: io_buffer Stores the written SPI data stream
     * <p>
     * Out:io_buffer returns the received SPI data stream
     * <p>
     * 将SPI数据流通过输出(MOSI)发送,并同时通过输入(MISO)接收SPI数据
     * <p>
     * 输入:io_buffer 存放写入的SPI数据流
     * <p>
     * 输出:io_buffer返回接收到的SPI数据流
     *
     * @param usbDevice the usbDevice
     * @param writeLength                     Requires the length of the data to transmit
     * @param io_buffer                       IO buffer store
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_Write(@NonNull UsbDevice usbDevice,
                                  boolean chipSelectControl,
                                  int chipSelect,
                                  int writeLength,
                                  int writeStepSize,
                                  byte[] io_buffer) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // chipSelect may be 0, but writeLength and writeStepSize must both be at least 1. Only
            // writeLength is compared with the buffer. With a 64-byte io_buffer, a writeLength of 64
            // passes and 65 is rejected, and chipSelect is never compared with the buffer length.
            if (chipSelect < 0
                    || writeLength <= 0
                    || writeStepSize <= 0
                    || io_buffer == null
                    || writeLength > io_buffer.length) {
                throw new SPIException("parameter exception");
            }
            return device.spiWrite(chipSelectControl, chipSelect, writeLength, writeStepSize, io_buffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * <p>
     * Send the SPI data stream to the output (MOSI) and read the SPI data from the input (MISO)
     * <p>
     * in: oBuffer Stores the SPI data stream to be written
     * <p>
     * Out:oBuffer returns the received SPI data stream
     * <p>
     * 将SPI数据流通过输出(MOSI)发送,并同时通过输入(MISO)读取SPI数据
     * <p>
     * 输入:oBuffer 存放写入的SPI数据流
     * <p>
     * 输出:oBuffer返回接收到的SPI数据流
     *
     * @param usbDevice the usbDevice
     * @param writeLength                     Requires the number of bytes to transmit
     * @param oBuffer                         Fetch buffer store
     * @return the status of action
     * @throws Exception error msg
     */
    public int CH347SPI_Read(@NonNull UsbDevice usbDevice,
                             boolean chipSelectControl,
                             int chipSelect,
                             int writeLength,
                             int readLength,
                             byte[] oBuffer) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Unlike CH347SPI_Write, this accepts a writeLength of 0 and a readLength of 0.
            if (chipSelect < 0
                    || writeLength < 0
                    || readLength < 0
                    || oBuffer == null
                    || writeLength > oBuffer.length
                    || readLength > oBuffer.length) {
                throw new SPIException("parameter exception");
            }
            // This returns the int result of spiRead rather than a boolean.
            return device.spiRead(chipSelectControl, chipSelect, writeLength, readLength, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Sends the SPI data stream through the output (MOSI)
     * <p>
     * 将SPI数据流通过输出(MOSI)发送
     *
     * @param writeReadLength         Requires byte length of data to send
     * @param outBuffer               buffered data storage
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347SPI_WriteRead(@NonNull UsbDevice usbDevice,
                                      boolean chipSelectControl,
                                      int chipSelect,
                                      int writeReadLength,
                                      byte[] outBuffer) throws SPIException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // writeReadLength may be 0 here but must not exceed outBuffer.length. chipSelect is only
            // checked for sign.
            if (chipSelect < 0
                    || writeReadLength < 0
                    || outBuffer == null
                    || writeReadLength > outBuffer.length) {
                throw new SPIException("parameter exception");
            }
            return device.spiWriteRead(chipSelectControl, chipSelect, writeReadLength, outBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Initialize the I2C interface
     * <p>
     * 初始化I2C接口
     *
     * @param iSpeed   I2C speed grade, 0-3
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347I2C_Set(@NonNull UsbDevice usbDevice, int iSpeed) throws I2CException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Only negative values are rejected. The documented speed grades are 0 to 3, and a
            // larger iSpeed reaches setI2cSpeed as given.
            if (iSpeed < 0) {
                throw new I2CException("parameter exception");
            }
            return device.setI2cSpeed(iSpeed);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Set the I2C interface stretch
     * <p>
     * 设置I2C接口的拉伸
     *
     * @param iMode       I2C stretch mode, false=stretch(default),true=no stretch
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347I2C_SetStretch(@NonNull UsbDevice usbDevice, boolean iMode) throws I2CException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.setI2cStretch(iMode);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Set the I2C interface overtime
     * <p>
     * 设置I2C接口的超时时间
     *
     * @param iDelay      I2C timeout, unit: mS
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347I2C_SetDelaymS(@NonNull UsbDevice usbDevice, int iDelay) throws I2CException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // A timeout of 0 ms is accepted.
            if (iDelay < 0) {
                throw new I2CException("parameter exception");
            }
            return device.delayI2c(iDelay);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Set the I2C data interval latency
     * <p>
     * 设置I2C接口数据间隔延时
     *
     * @param iDelay      I2C delay data ,unit: uS
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347I2C_SetAckClk_DelayuS(@NonNull UsbDevice usbDevice, int iDelay) throws I2CException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // A delay of 0 µs is accepted.
            if (iDelay < 0) {
                throw new I2CException("parameter exception");
            }
            return device.setI2cDelay(iDelay);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Set the I2C interface driver mode
     * <p>
     * 设置I2C接口的驱动模式
     *
     * @param iMode      0: open-drain mode, 1: push-pull mode
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347I2C_SetDriveMode(@NonNull UsbDevice usbDevice, byte iMode) throws I2CException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Only 0 (open drain) and 1 (push pull) pass this check.
            if (iMode < 0 || iMode > 1) {
                throw new I2CException("parameter exception");
            }
            return device.setI2cDriveMode(iMode);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * I2C Read-write operation
     * <p>
     * I2C读写操作
     *
     * @param iWriteLength Requires the length of data to write
     * @param oWriteBuffer Data Write Buffer Store
     * @param oReadBuffer  data read buffer storage
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347StreamI2C(@NonNull UsbDevice usbDevice, int iWriteLength, byte[] oWriteBuffer, int iReadLength, byte[] oReadBuffer) throws I2CException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // A write length of 0 is allowed, but oWriteBuffer must still be non-null. An empty
            // array works and null does not.
            if (iWriteLength < 0 || oWriteBuffer == null || iWriteLength > oWriteBuffer.length) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength < 0) {
                throw new I2CException("parameter exception");
            }
            // With a read length of 0, oReadBuffer is not inspected and may be null, which makes
            // the call write-only. Any positive read length needs a non-null buffer at least that
            // long. For example, reading 8 bytes into a 4-byte array is rejected.
            if (iReadLength != 0) {
                if (oReadBuffer == null) {
                    throw new I2CException("parameter exception");
                }
                if (iReadLength > oReadBuffer.length) {
                    throw new I2CException("parameter exception");
                }
            }
            return device.streamI2c(iWriteLength, oWriteBuffer, iReadLength, oReadBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * I2C Read-write operation
     * <p>
     * I2C读写操作
     *
     * @param iWriteLength Requires the length of data to write
     * @param oWriteBuffer Data Write Buffer Store
     * @param oReadBuffer  data read buffer storage
     * @param usbDevice the usbDevice
     * @return the status of action 0x00 Error, device does not generate acknowledge is returned (NAK)
     * 0x01 timeout. No response data is received within the set timeout period
     * 0x02 Successful operation
     * @throws Exception error msg
     */
    public int CH347StreamI2C_RetAck(@NonNull UsbDevice usbDevice, int iWriteLength, byte[] oWriteBuffer, int iReadLength, byte[] oReadBuffer) throws I2CException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same argument rules as CH347StreamI2C: a zero write length still needs a non-null
            // write buffer.
            if (iWriteLength < 0 || oWriteBuffer == null || iWriteLength > oWriteBuffer.length) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength < 0) {
                throw new I2CException("parameter exception");
            }
            // As above, a zero read length lets oReadBuffer be null.
            if (iReadLength != 0) {
                if (oReadBuffer == null) {
                    throw new I2CException("parameter exception");
                }
                if (iReadLength > oReadBuffer.length) {
                    throw new I2CException("parameter exception");
                }
            }
            // The int is passed through unchanged. Per the documentation above, 0x00 means NAK,
            // 0x01 means timeout and 0x02 means success.
            return device.streamI2cRetAck(iWriteLength, oWriteBuffer, iReadLength, oReadBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Read data from the EEPROM
     * <p>
     * 从EEPROM中读取数据
     *
     * @param iEepromID    EEPROM I2C interface device ID
     * @param iAddr        EEPROM specifies the start address of the data unit.
     * @param iLength      need to read the data length
     * @param oReadBuffer  data read buffer storage
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347ReadEEPROM(@NonNull UsbDevice usbDevice, @NonNull EEPROM_TYPE iEepromID, int iAddr, int iLength, byte[] oReadBuffer) throws I2CException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // At least one byte must be transferred and the start address must be non-negative.
            // The address is not checked against the size of the chosen EEPROM_TYPE here.
            if (iAddr < 0 || iLength <= 0 || oReadBuffer == null || iLength > oReadBuffer.length) {
                throw new I2CException("parameter exception");
            }
            return device.eepromRead(iEepromID, iAddr, iLength, oReadBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Write data to the EEPROM
     * <p>
     * 写数据到EEPROM中
     *
     * @param iEepromID     EEPROM I2C interface device ID
     * @param iAddr         EEPROM specifies the start address of the data unit.
     * @param iLength       Requires the length of data to write
     * @param oWriteBuffer  Data Write Buffer Store
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347WriteEEPROM(@NonNull UsbDevice usbDevice, @NonNull EEPROM_TYPE iEepromID, int iAddr, int iLength, byte[] oWriteBuffer) throws I2CException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same rule as the read: the length must be at least 1, fit oWriteBuffer, and start at
            // an address of 0 or higher.
            if (iAddr < 0 || iLength <= 0 || oWriteBuffer == null || iLength > oWriteBuffer.length) {
                throw new I2CException("parameter exception");
            }
            return device.eepromWrite(iEepromID, iAddr, iLength, oWriteBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Directly reset the JTAG
     * <p>
     * 直接复位JTAG
     *
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_Reset(@NonNull UsbDevice usbDevice) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.resetJtag();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Controls the reset pin of the JTAG
     * <p>
     * 控制JTAG的复位引脚
     *
     * @param usbDevice the usbDevice
     * @param iMode        control mode, 0: set the reset pin to 0, 1: set the reset pin to 1
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_ResetTrst(@NonNull UsbDevice usbDevice, boolean iMode) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.setJtagTrst(iMode);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Initializes the JTAG
     * <p>
     * 初始化JTAG
     *
     * @param iTckFre     The argument is only used if the cfg parameter is called, which can also be filled with 0
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_INIT(@NonNull UsbDevice usbDevice, byte iTckFre) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iTckFre is a signed byte, so values of 0x80 and above are rejected. The documentation
            // allows passing 0.
            if (iTckFre < 0) {
                throw new JTagException("parameter exception");
            }
            return device.initJtag(iTckFre);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * The values of cfg are distinguished by bits, as shown in the table below:
     * <p>
     * cfg=0:
     * <p>
     * bit 0:TDO bit 1: TDI bit 2:TCK bit 3 :TMS bit 4:-bit 5:TRET bit 6:TSRT bit 7: TRST
     * <p>
     * cfg=1: Output
     * cfg=2: Input
     * cfg=3: All input and output
     * <p>
     * The signal of the corresponding bit is output/input when the corresponding bit is 1
     * <p>
     * Return result: Same as the CH347Jtag_INIT parameter when cfg=1,2,3, that is, the current JTAG pins
     * configuration
     * <p>
     * CH347Jtag_IO的输入输出数据最大长度超过4096，多余的数据要在调用函数里分段 多次 发送 并分别接收返回数据
     * <p>
     * Gets the CFG parameter value of the current JTAG
     * <p>
     * 获取当前JTAG的CFG参数值
     *
     * @param usbDevice the usbDevice
     * @return cfg
     * @throws Exception error msg
     */
    public byte CH347Jtag_GetCfg(@NonNull UsbDevice usbDevice) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getJtagConfig();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * set jtag into IDLE state
     * <p>
     * 設置JTAG為IDLE狀態
     *
     * @param iClockTck   clock number
     * @param usbDevice The handle identifier of the USB device
     * @return data read back after the jtag transfer
     * @throws Exception error msg
     */
    public byte[] CH347Jtag_ClockTms(@NonNull UsbDevice usbDevice, int iClockTck) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iClockTck may be 0. Only negative clock counts are rejected.
            if (iClockTck < 0) {
                throw new JTagException("parameter exception");
            }
            return device.clockJtagTms(iClockTck);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * set idle clock when jtag is at idle state
     * <p>
     * 設置JTAG爲IDLE狀態時的IDLE虛擬時鐘
     *
     * @param usbDevice to determine the operation
     * @return idle clock
     * @throws Exception error msg
     */
    public byte CH347Jtag_IdleClock(@NonNull UsbDevice usbDevice) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getJtagModeFlags();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * TMS optional I/O flow
     * <p>
     * 通過JTAG發送TMS可選的IO流
     * <p>
     * Pay Attention：Currently, the maximum length of data in CH347Jtag_IO is 4096 bytes.
     * The excessive data should be divided into multiple sections before sending them in multiple transmissions. The maximum data length of each transmission is 4096 byte.
     * 目前CH347Jtag_IO函數最大接收數據的長度爲4096字節，超出部分的數據要在調用函數里分段多次發送，每次發送數據最大長度爲4096字節。
     *
     * @param usbDevice the usbDevice
     * @param ioType          Bit 0, output control for the TDI signal, 0 for high; 1 for low
     *                        Bit 1, control of TCK signal output, 0 for high, 1 for low
     *                        Bit 2 to 5, number of bits of data waiting to be written, 1, 2, 3... For TDI alignment, fill in 0
     *                        Bit 6, whether data needs to be sent and received, 0 means data needs to be sent and received, 1 means only data needs to be sent
     *                        Bit 7, status of ending TMS
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_TmsChange(@NonNull UsbDevice usbDevice, byte[] ioType, int iLen, int iOffset) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // ioType must be non-null, and both iLen and iOffset must be non-negative. Their sum
            // is not compared with ioType.length here.
            if (ioType == null
                    || iLen < 0
                    || iOffset < 0) throw new JTagException("parameter exception");
            return device.jtagWrite(ioType, iLen, iOffset);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }

    }

    /**
     * Control the JTAG to access the Shift-DR or Shift-IR state and scan inputs and outputs
     * <p>
     * 控制JTAG访问Shift-DR或者Shift-IR状态并扫描输入和输出
     * <p>
     * CH347Jtag_IO的输入输出数据最大长度超过4096，多余 的数据要在调用函数里分段多次发送并分别接收返回数据。
     *
     * @param oBuffer     Data Buffer Store
     * @param bitNum      the number of datas for io
     * @param iEnTdo      false: only write the bits, true: also read TDO back into oBuffer
     * @param usbDevice the usbDevice
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_IoScan(@NonNull UsbDevice usbDevice, byte[] oBuffer, int bitNum, boolean iEnTdo) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // bitNum is only checked for sign and is not compared with oBuffer.length. It always
            // counts bits.
            if (oBuffer == null || bitNum < 0) {
                throw new JTagException("parameter exception");
            }
            return device.jtagShift(oBuffer, bitNum, iEnTdo);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    public boolean CH347Jtag_IoScanT(@NonNull UsbDevice usbDevice, byte[] oBuffer, int bitNum, boolean iEnTdo, boolean isEnd) throws JTagException, CH347LibException {


        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same checks as CH347Jtag_IoScan. isEnd is passed to jtagShiftBits untouched.
            if (oBuffer == null || bitNum < 0) {
                throw new JTagException("parameter exception");
            }
            return device.jtagShiftBits(oBuffer, bitNum, iEnTdo, isEnd);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * JTAG read and write operations
     * <p>
     * JTAG读写操作
     *
     * @param oReadBuffer 声明一个返回接收到的长度的指针
     * @param usbDevice   The handle identifier of the USB device
     * @param iWriteLen   Need to write how many 4K Byte
     *                    每次发送最大长度为4096字节，超出部分的数据要分段多次发送。
     * @param iWriteBytes write buffer
     * @param byteOrBit   0=bit  1=byte
     * @return A zero return indicates an error
     * @throws Exception error msg
     */
    public int CH347Jtag_WriteRead(@NonNull UsbDevice usbDevice, boolean byteOrBit, int iWriteLen, byte[] iWriteBytes, int iReadLen, byte[] oReadBuffer) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iWriteLen may be 0 but needs a non-null iWriteBytes at least that long. The
            // documentation limits each transfer to 4096 bytes, and that limit is not enforced
            // here.
            if (iWriteLen < 0 || iWriteBytes == null || iWriteLen > iWriteBytes.length) {
                throw new JTagException("parameter exception");
            }
            if (iReadLen < 0) {
                throw new JTagException("parameter exception");
            }
            // A zero read length lets oReadBuffer be null. Otherwise the buffer must hold iReadLen
            // entries.
            if (iReadLen != 0) {
                if (oReadBuffer == null) {
                    throw new JTagException("parameter exception");
                }
                if (iReadLen > oReadBuffer.length) {
                    throw new JTagException("parameter exception");
                }
            }
            return device.jtagTransfer(byteOrBit, iWriteLen, iWriteBytes, iReadLen, oReadBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * Control the JTAG to access the Shift-DR or Shift-IR state and scan inputs and outputs
     * <p>
     * 控制JTAG访问Shift-DR或者Shift-IR状态并扫描输入和输出
     * <p>
     * CH347Jtag_IO的输入输出数据最大长度超过4096，多余 的数据要在调用函数里分段多次发送并分别接收返回数据。
     *
     * @param oReadLen    数据数量
     * @param oWriteBuff  Data Buffer Store
     * @param byteOrBit   Optional Parameter Flag 0: Sets the number of bits of data 1: Sets the number of data bytes
     * @param ioBuffer    data read buffer
     * @param usbDevice   The handle identifier of the USB device
     * @return A zero return indicates an error
     * @throws Exception error msg
     */
    public int CH347Jtag_WriteRead_Fast(@NonNull UsbDevice usbDevice, boolean byteOrBit, int oWriteLen, byte[] oWriteBuff, int oReadLen, byte[] ioBuffer) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same write-side rule as CH347Jtag_WriteRead: a zero length still needs a non-null
            // buffer.
            if (oWriteLen < 0 || oWriteBuff == null || oWriteLen > oWriteBuff.length) {
                throw new JTagException("parameter exception");
            }
            if (oReadLen < 0) {
                throw new JTagException("parameter exception");
            }
            // A zero read length lets ioBuffer be null.
            if (oReadLen != 0) {
                if (ioBuffer == null) {
                    throw new JTagException("parameter exception");
                }
                if (oReadLen > ioBuffer.length) {
                    throw new JTagException("parameter exception");
                }
            }
            return device.jtagExchange(byteOrBit, oWriteLen, oWriteBuff, oReadLen, ioBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * set Tap state by write TMS
     * <p>
     * 通過TMS切換TAP的狀態
     *
     * @param usbDevice the usbDevice
     * @param iTapState the tap state
     * @return the status of action
     * @throws Exception error msg
     */
    public boolean CH347Jtag_SwitchTapState(@NonNull UsbDevice usbDevice, byte iTapState) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iTapState is a signed byte, so only 0 to 127 are accepted.
            if (iTapState < 0) {
                throw new JTagException("parameter exception");
            }
            return device.switchJtagTapState(iTapState);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    public boolean CH347Jtag_ByteWriteDR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // The write variants accept iLen of 0. The matching read variants below require at
            // least 1.
            if (iLen < 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagWriteData(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }
    
    public int CH347Jtag_ByteReadDR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // A read must ask for at least one unit, and iLen must not exceed oBuffer.length.
            if (iLen<=0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagReadData(iLen, oBuffer);
        }else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    public boolean CH347Jtag_ByteWriteIR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same rule as CH347Jtag_ByteWriteDR: iLen may be 0 and must fit oBuffer.
            if (iLen < 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagWriteIr(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    public int CH347Jtag_ByteReadIR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Reads require iLen of at least 1, and oBuffer must hold that many elements.
            if (iLen <= 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagReadIr(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    public boolean CH347Jtag_BitWriteDR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // For this bit-level call, iLen is still bounded by the number of array elements, so a
            // 4-byte oBuffer allows an iLen of at most 4.
            if (iLen < 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagWriteDrBits(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    public boolean CH347Jtag_BitWriteIR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Same bound as CH347Jtag_BitWriteDR: iLen is at most oBuffer.length, and 0 is
            // accepted.
            if (iLen < 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagWriteIrBits(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    public int CH347Jtag_BitReadIR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Bit reads, like the byte reads, reject an iLen of 0.
            if (iLen <= 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagReadIrBits(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    public int CH347Jtag_BitReadDR(@NonNull UsbDevice usbDevice, int iLen, byte[] oBuffer) throws JTagException, CH347LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // iLen must be 1 or more and must not exceed oBuffer.length.
            if (iLen <= 0 || oBuffer == null || iLen > oBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return device.jtagReadDrBits(iLen, oBuffer);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * The CH346 methods report both argument errors and unregistered devices as CH346LibException,
     * not CH347LibException.
     */
    public boolean CH346_SetMode(@NonNull UsbDevice usbDevice, byte flag) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Only 0 and 1 are accepted as mode flags.
            if (flag < 0 || flag > 1) {
                throw new CH346LibException("parameter exception");
            }
            return device.setCh346Mode(flag);
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }

    public byte CH346_GetMode(@NonNull UsbDevice usbDevice) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getCh346Mode();
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }


    public boolean CH346_Slave_Control(@NonNull UsbDevice usbDevice, boolean isControl) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.enableCh346Fifo(isControl);
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }

    public boolean CH346_Slave_WriteData(@NonNull UsbDevice usbDevice, byte[] oBuffer, int iLen) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // At least one byte must be written, and iLen must fit in oBuffer.
            if (oBuffer == null || iLen <= 0 || iLen > oBuffer.length) {
                throw new CH346LibException("parameter exception");
            }
            return device.writeCh346(oBuffer, iLen);
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }


    /**
     * Returns the count from getCh346Count without any checks beyond registration.
     */
    public int CH346_Slave_QweryData(@NonNull UsbDevice usbDevice) throws CH346LibException {
        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            return device.getCh346Count();
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }

    public void CH346_Slave_FIFOReset(@NonNull UsbDevice usbDevice) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            device.resetCh346();
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }

    public int CH346_Slave_ReadData(@NonNull UsbDevice usbDevice, byte[] oBuffer, int iLen) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            // Unlike CH346_Slave_WriteData, a read length of 0 is accepted here.
            if (oBuffer == null || iLen < 0 || iLen > oBuffer.length) {
                throw new CH346LibException("parameter exception");
            }
            return device.readCh346(oBuffer, iLen);
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }

    /**
     * listener is not checked for null and is passed to setCh346DataListener as given.
     */
    public void setDataFifoListener(@NonNull UsbDevice usbDevice, DataFifoListener listener) throws CH346LibException {

        Ch347Device device = devices.get(usbDevice);
        if (device != null) {
            device.setCh346DataListener(listener);
        } else {
            throw new CH346LibException("the usbDevice isn't connected");
        }
    }


    /**
     * This switches logging for the whole process, not per device, and it works whether or not any
     * device is registered.
     */
    public void setDebug(boolean isDebug) {
        DebugLog.setDebugEnabled(isDebug);
    }

}
