/*
 * Exposes one shared facade that drives CH347 USB bridge chips over SPI, I2C and JTAG from Android
 * code, along with the CH346 slave FIFO. Each device operation takes a UsbDevice and looks up its
 * Ch347Device through connections, which is inherited from AbstractManager. It then checks the
 * arguments and hands the call straight to that Ch347Device, returning the result unchanged. The
 * connections lookup is the only state the methods share. Nothing here adds or removes entries, so
 * a UsbDevice must already be registered there before any bus call can succeed. A bad argument
 * raises the exception for that bus, while a device with no entry raises CH347LibException, or
 * CH346LibException for the CH346 methods.
 */
package cn.zenmerel.ch347lib;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.base.ch346.CH346LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.I2CException;
import cn.zenmerel.ch347lib.exception.JTagException;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.driver.slave.DataFifoListener;

import util.DebugLog;

/**
 * Description：CH347  管理者
 */
public class CH347Manager extends AbstractManager implements IUsbStateChange {

    /**
     * Holds the single shared manager. It is volatile so that a thread passing the unlocked test
     * in getInstance sees a fully constructed object, not one that is only partly written.
     */
    private static volatile CH347Manager instance;

    /**
     * Creates the manager lazily with double-checked locking. The unlocked null test keeps later
     * calls cheap, and the test inside the lock stops two threads that both saw null from each
     * building their own manager.
     */
    public static CH347Manager getInstance() {
        if (instance == null) {
            synchronized (CH347Manager.class) {
                // This second test is what makes the lock worthwhile: a thread that waited on the
                // monitor finds the instance already set and reuses it.
                if (instance == null) {
                    instance = new CH347Manager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get a manager, which means every caller works
     * against the same connections lookup.
     */
    private CH347Manager() {
    }




    /**
     * All five values must be zero or greater, and zero is accepted. As in every method
     * here, an unconnected device is reported before any parameter is checked.
     */
    private boolean setSpiChipSelect(@NonNull UsbDevice usbDevice, short chipSelect, short csPolarity, int autoDeactivate, int activeDelay, int deactiveDelay) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Each value is checked only for sign. For the short chipSelect and csPolarity,
            // anything from 0 to 32767 passes this test.
            if (chipSelect < 0 || csPolarity < 0 || autoDeactivate < 0 || activeDelay < 0 || deactiveDelay < 0) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.setSpiChipSelect(chipSelect, csPolarity, autoDeactivate, activeDelay, deactiveDelay);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * Takes nothing beyond the device, so the only error raised here is the not-connected one. The
     * StreamHwConfig returned is whatever getStreamHwConfig gives back.
     */
    public StreamHwConfig CH347SPI_GetHwStreamCfg(@NonNull UsbDevice usbDevice) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            return usbDeviceMode.getStreamHwConfig();
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347SPI_SetFrequency(@NonNull UsbDevice usbDevice, int frequency) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Only negative values are rejected, so a frequency of 0 passes this check and reaches
            // setSpiSpeed unchanged.
            if (frequency < 0) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.setSpiSpeed(frequency);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * No validation is needed for a boolean. Both true and false go straight to setSpiAutoCs, and
     * its result is returned as is.
     */
    public boolean CH347SPI_SetAutoCS(@NonNull UsbDevice usbDevice, boolean autoDeselect) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            return usbDeviceMode.setSpiAutoCs(autoDeselect);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347SPI_SetDataBits(@NonNull UsbDevice usbDevice, byte bits) throws CH347LibException, SPIException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // bits is a signed Java byte, so this check accepts 0 to 127. It rejects any byte with
            // the top bit set; for example, (byte) 0x80 reads as -128.
            if (bits < 0) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.setSpiDataBits(bits);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * The SPIConfig object is forwarded as it is, and none of its fields is range checked in this
     * method.
     */
    public boolean CH347SPI_Init(@NonNull UsbDevice usbDevice, @NonNull SPIConfig spiConfig) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            return usbDeviceMode.setSpiConfig(spiConfig);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * Reads the configuration back through getSpiConfig. No argument besides the device is
     * involved, so only a missing connection can fail here.
     */
    public SPIConfig CH347SPI_GetCfg(@NonNull UsbDevice usbDevice) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            return usbDeviceMode.getSpiConfig();
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347SPI_ChangeCS(@NonNull UsbDevice usbDevice, byte enable) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // The same signed-byte rule applies as for the data-bits setter: 0 to 127 pass, so
            // enable values of 0 and 1 both reach changeSpiCs.
            if (enable < 0) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.changeSpiCs(enable);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347SPI_Write(@NonNull UsbDevice usbDevice, boolean chipSelectControl, int chipSelect, int writeLength, int writeStepSize, byte[] writeBuffer) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A write must carry at least one byte and a positive step size. For example,
            // writeLength 10 with an 8-byte writeBuffer is rejected, while writeLength 8 with the
            // same buffer passes. chipSelect is not range checked.
            if (writeLength <= 0 || writeStepSize <= 0 || writeBuffer == null || writeLength > writeBuffer.length) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.spiWrite(chipSelectControl, chipSelect, writeLength, writeStepSize, writeBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * Returns an int rather than a boolean. A writeLength or readLength of zero is accepted, and
     * both must fit within readBuffer: writeLength bytes are written from it first, then
     * readLength bytes are read into it.
     */
    public int CH347SPI_Read(@NonNull UsbDevice usbDevice, boolean chipSelectControl, int chipSelect, int writeLength, int readLength, byte[] readBuffer) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // The two lengths are checked separately, not summed. For example, writeLength 4 and
            // readLength 6 both pass against a 6-byte readBuffer.
            if (writeLength < 0 || readLength < 0 || readBuffer == null || writeLength > readBuffer.length || readLength > readBuffer.length) {
                throw new SPIException("parameter exception");
            }
            // The int from spiRead is passed back untouched, so its meaning is whatever spiRead
            // defines.
            return usbDeviceMode.spiRead(chipSelectControl, chipSelect, writeLength, readLength, readBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347SPI_WriteRead(@NonNull UsbDevice usbDevice, boolean chipSelectControl, int chipSelect, int writeReadLength, byte[] ioBuffer) throws SPIException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A single length is checked against ioBuffer. Zero passes, while a negative length or
            // one longer than the array raises SPIException.
            if (writeReadLength < 0 || ioBuffer == null || writeReadLength > ioBuffer.length) {
                throw new SPIException("parameter exception");
            }
            return usbDeviceMode.spiWriteRead(chipSelectControl, chipSelect, writeReadLength, ioBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347I2C_Set(@NonNull UsbDevice usbDevice, int iSpeed) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iSpeed goes to setI2cSpeed without any range check, so even a negative value is
            // forwarded.
            return usbDeviceMode.setI2cSpeed(iSpeed);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347I2C_SetStretch(@NonNull UsbDevice usbDevice, boolean iEnable) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // The boolean is forwarded unchecked, and setI2cStretch's result is returned directly.
            return usbDeviceMode.setI2cStretch(iEnable);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347I2C_SetDelaymS(@NonNull UsbDevice usbDevice, int iDelay) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A delay of zero is accepted; only negative values raise I2CException.
            if (iDelay < 0) {
                throw new I2CException("parameter exception");
            }
            return usbDeviceMode.delayI2c(iDelay);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347I2C_SetAckClk_DelayuS(@NonNull UsbDevice usbDevice, int iDelay) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Uses the same sign-only rule as the millisecond delay above; here the value is
            // forwarded to setI2cDelay.
            if (iDelay < 0) {
                throw new I2CException("parameter exception");
            }
            return usbDeviceMode.setI2cDelay(iDelay);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347I2C_SetDriveMode(@NonNull UsbDevice usbDevice, byte iEnable) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Only 0 and 1 pass this range check. For example, 2 or -1 raise I2CException before
            // setI2cDriveMode is ever called.
            if (iEnable < 0 || iEnable > 1) {
                throw new I2CException("parameter exception");
            }
            return usbDeviceMode.setI2cDriveMode(iEnable);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347StreamI2C(@NonNull UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int iReadLength, byte[] oReadBuffer) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iWriteBuffer must be non-null even when iWriteLength is 0, so a transfer that only
            // reads still needs an array, which may be empty.
            if ((iWriteLength < 0) || (iWriteBuffer == null) || (iWriteLength > iWriteBuffer.length)) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength < 0) {
                throw new I2CException("parameter exception");
            }
            // oReadBuffer is only required when there is something to read. With iReadLength 0 it
            // may be null; with iReadLength 4 it must hold at least 4 bytes.
            if (iReadLength != 0) {
                if (oReadBuffer == null) {
                    throw new I2CException("parameter exception");
                }
                if (iReadLength > oReadBuffer.length) {
                    throw new I2CException(("parameter exception"));
                }
            }
            return usbDeviceMode.streamI2c(iWriteLength, iWriteBuffer, iReadLength, oReadBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * Applies exactly the checks of CH347StreamI2C, but returns the int from streamI2cRetAck
     * rather than a boolean.
     */
    public int CH347StreamI2C_RetAck(@NonNull UsbDevice usbDevice, int iWriteLength, byte[] iWriteBuffer, int iReadLength, byte[] oReadBuffer) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            if ((iWriteLength < 0) || (iWriteBuffer == null) || (iWriteLength > iWriteBuffer.length)) {
                throw new I2CException("parameter exception");
            }
            if (iReadLength < 0) {
                throw new I2CException("parameter exception");
            }
            // As in CH347StreamI2C, a null oReadBuffer is fine only when no bytes are to be read.
            if (iReadLength != 0) {
                if (oReadBuffer == null) {
                    throw new I2CException("parameter exception");
                }
                if (iReadLength > oReadBuffer.length) {
                    throw new I2CException("parameter exception");
                }
            }
            return usbDeviceMode.streamI2cRetAck(iWriteLength, iWriteBuffer, iReadLength, oReadBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347ReadEEPROM(@NonNull UsbDevice usbDevice, @NonNull EEPROM_TYPE eepromType, int iAddr, int iLength, byte[] oBuffer) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // At least one byte must be read. iAddr only has to be non-negative and is not bounded
            // here by eepromType. For example, iLength 16 with a 16-byte oBuffer passes, while 17
            // fails.
            if (iAddr < 0 || iLength <= 0 || oBuffer == null || iLength > oBuffer.length) {
                throw new I2CException("parameter exception");
            }
            return usbDeviceMode.eepromRead(eepromType, iAddr, iLength, oBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347WriteEEPROM(@NonNull UsbDevice usbDevice, @NonNull EEPROM_TYPE eepromType, int iAddr, int iLength, byte[] iBuffer) throws I2CException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Mirrors the read checks, with iBuffer as the data source. A zero-length write is
            // rejected just as a zero-length read is.
            if (iAddr < 0 || iLength <= 0 || iBuffer == null || iLength > iBuffer.length) {
                throw new I2CException("parameter exception");
            }
            return usbDeviceMode.eepromWrite(eepromType, iAddr, iLength, iBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_Reset(@NonNull UsbDevice usbDevice) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // There are no arguments to check here. Apart from a missing connection, the result
            // depends entirely on resetJtag.
            return usbDeviceMode.resetJtag();
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_ResetTrst(@NonNull UsbDevice usbDevice, boolean iReset) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iReset is forwarded unchecked to setJtagTrst.
            return usbDeviceMode.setJtagTrst(iReset);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_INIT(@NonNull UsbDevice usbDevice, byte iTckFre) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iTckFre is a signed byte, so 0 to 127 pass and any byte with the top bit set is
            // rejected as negative.
            if (iTckFre < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.initJtag(iTckFre);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public byte CH347Jtag_GetCfg(@NonNull UsbDevice usbDevice) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Returns the single byte from getJtagConfig unchanged.
            return usbDeviceMode.getJtagConfig();
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public byte[] CH347Jtag_ClockTms(@NonNull UsbDevice usbDevice, int iTmsBitCnt) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A bit count of zero is allowed. The returned array comes straight from clockJtagTms.
            if (iTmsBitCnt < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.clockJtagTms(iTmsBitCnt);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public byte CH347Jtag_IdleClock(@NonNull UsbDevice usbDevice) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Takes no arguments and returns the byte reported by getJtagModeFlags.
            return usbDeviceMode.getJtagModeFlags();
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_TmsChange(@NonNull UsbDevice usbDevice, byte[] iTmsTdoBuffer, int iBytesCnt,
                                       int iTmsOrTdi) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Only a null buffer or a negative count is rejected. iBytesCnt is not compared with
            // iTmsTdoBuffer.length in this method.
            if (iTmsTdoBuffer == null || iBytesCnt < 0 || iTmsOrTdi < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagWrite(iTmsTdoBuffer, iBytesCnt, iTmsOrTdi);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_IoScan(@NonNull UsbDevice usbDevice, byte[] iTmsTdoBuffer, int iBitCnt, boolean iEnTdo) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // As in the TMS method, iBitCnt is checked only for sign and not against the buffer
            // length. iEnTdo is passed on as given.
            if (iTmsTdoBuffer == null || iBitCnt < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagShift(iTmsTdoBuffer, iBitCnt, iEnTdo);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_IoScanT(@NonNull UsbDevice usbDevice, byte[] iTmsTdoBuffer, int iBitCnt, boolean iEnTdo,
                                     boolean iEnTms) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Uses the same checks as CH347Jtag_IoScan. The extra iEnTms flag is forwarded
            // unchecked to jtagShiftBits.
            if (iTmsTdoBuffer == null || iBitCnt < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagShiftBits(iTmsTdoBuffer, iBitCnt, iEnTdo, iEnTms);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_WriteRead(@NonNull UsbDevice usbDevice, boolean iMode, int iBitCnt, byte[] iBuffer,
                                   int iWrBits, byte[] iWrBytes) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iBitCnt is compared directly with iBuffer.length. For example, 32 passes for a
            // 32-element buffer and fails for a 16-element one.
            if (iBitCnt < 0 || iBuffer == null || iBitCnt > iBuffer.length) {
                throw new JTagException("parameter exception");
            }
            if (iWrBits < 0) {
                throw new JTagException("parameter exception");
            }
            // iWrBytes matters only when iWrBits is non-zero. With 0 it may be null; otherwise it
            // needs at least iWrBits elements, so iWrBits 8 requires an array of 8 or more.
            if (iWrBits != 0) {
                if (iWrBytes == null) {
                    throw new JTagException("parameter exception");
                }
                if (iWrBits > iWrBytes.length) {
                    throw new JTagException("parameter exception");
                }
            }
            return usbDeviceMode.jtagTransfer(iMode, iBitCnt, iBuffer, iWrBits, iWrBytes);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_WriteRead_Fast(@NonNull UsbDevice usbDevice, boolean iIsDR, int iLen, byte[] ioBuffer,
                                        int iWrBits, byte[] oWrBuf) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Uses the same validation pattern as CH347Jtag_WriteRead: ioBuffer bounds iLen, and
            // iIsDR is passed on unchecked.
            if (iLen < 0 || ioBuffer == null || iLen > ioBuffer.length) {
                throw new JTagException("parameter exception");
            }
            if (iWrBits < 0) {
                throw new JTagException("parameter exception");
            }
            // oWrBuf is required only for a non-zero iWrBits, and it must then be at least that
            // long.
            if (iWrBits != 0) {
                if (oWrBuf == null) {
                    throw new JTagException("parameter exception");
                }
                if (iWrBits > oWrBuf.length) {
                    throw new JTagException("parameter exception");
                }
            }
            return usbDeviceMode.jtagExchange(iIsDR, iLen, ioBuffer, iWrBits, oWrBuf);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_SwitchTapState(@NonNull UsbDevice usbDevice, byte iTapState) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Another signed-byte check, so tap states 0 to 127 pass and jtagSwitchTapState
            // receives only those.
            if (iTapState < 0) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.switchJtagTapState(iTapState);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_ByteWriteDR(@NonNull UsbDevice usbDevice, int iWriteDataSize, byte[] iWriteDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A size of zero is accepted here, so an empty write reaches jtagWriteData. The size
            // may not exceed the buffer length.
            if (iWriteDataSize < 0 || iWriteDataBuffer == null || iWriteDataSize > iWriteDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagWriteData(iWriteDataSize, iWriteDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_ByteReadDR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] oReadDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Unlike the write methods, zero is rejected here as well as negatives. The smallest
            // call that passes is iWriteBits 1 with a one-element buffer.
            if (iWriteBits <= 0 || oReadDataBuffer == null || iWriteBits > oReadDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagReadData(iWriteBits, oReadDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    /**
     * The instruction-register counterpart of CH347Jtag_ByteWriteDR, with identical checks; only
     * the delegate differs.
     */
    public boolean CH347Jtag_ByteWriteIR(@NonNull UsbDevice usbDevice, int iWriteDataSize, byte[] iWriteDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            if (iWriteDataSize < 0 || iWriteDataBuffer == null || iWriteDataSize > iWriteDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagWriteIr(iWriteDataSize, iWriteDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_ByteReadIR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] oReadDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Same rule as CH347Jtag_ByteReadDR: a count of zero raises JTagException.
            if (iWriteBits <= 0 || oReadDataBuffer == null || iWriteBits > oReadDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagReadIr(iWriteBits, oReadDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_BitWriteDR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] iWriteDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // iWriteBits is compared with the buffer length as a plain number. For example, 8 with
            // an 8-element buffer passes and 9 fails, while 0 passes.
            if (iWriteBits < 0 || iWriteDataBuffer == null || iWriteBits > iWriteDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagWriteDrBits(iWriteBits, iWriteDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH347Jtag_BitWriteIR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] iWriteDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Identical checks to the data-register bit write, forwarded to jtagWriteIrBits.
            if (iWriteBits < 0 || iWriteDataBuffer == null || iWriteBits > iWriteDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagWriteIrBits(iWriteBits, iWriteDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_BitReadIR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] oReadDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A read of zero bits is rejected, matching the byte-level read methods.
            if (iWriteBits <= 0 || oReadDataBuffer == null || iWriteBits > oReadDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagReadIrBits(iWriteBits, oReadDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public int CH347Jtag_BitReadDR(@NonNull UsbDevice usbDevice, int iWriteBits, byte[] oReadDataBuffer) throws JTagException,CH347LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Same checks as the IR bit read above, forwarded to jtagReadDrBits.
            if (iWriteBits <= 0 || oReadDataBuffer == null || iWriteBits > oReadDataBuffer.length) {
                throw new JTagException("parameter exception");
            }
            return usbDeviceMode.jtagReadDrBits(iWriteBits, oReadDataBuffer);
        }
        throw new CH347LibException("the usbDevice isn't connected");
    }

    public boolean CH346_SetMode(@NonNull UsbDevice usbDevice, byte iMode) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Only 0 and 1 pass. The CH346 methods raise CH346LibException both for bad arguments
            // and for a missing connection, so the two cases differ only by message.
            if (iMode < 0 || iMode > 1) {
                throw new CH346LibException("parameter exception");
            }
            return usbDeviceMode.setCh346Mode(iMode);
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public byte CH346_GetMode(@NonNull UsbDevice usbDevice) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Returns the mode byte from getCh346Mode without interpreting it.
            return usbDeviceMode.getCh346Mode();
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    /**
     * Returns whatever initCh346Slave reports. There are no arguments to
     * validate.
     */
    public boolean CH346_SlaveInit(@NonNull UsbDevice usbDevice) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            return usbDeviceMode.initCh346Slave();
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public boolean CH346_Slave_Control(@NonNull UsbDevice usbDevice, boolean enable) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // The enable flag is forwarded unchecked, and enableCh346Fifo's boolean result is
            // returned as is.
            return usbDeviceMode.enableCh346Fifo(enable);
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public boolean CH346_Slave_WriteData(@NonNull UsbDevice usbDevice, byte[] bytes, int length) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // At least one byte must be written, so a length of 0 is rejected here. ReadData below
            // accepts a length of 0.
            if (bytes == null || length <= 0 || length > bytes.length) {
                throw new CH346LibException("parameter exception");
            }
            return usbDeviceMode.writeCh346(bytes, length);
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public int CH346_Slave_QweryData(@NonNull UsbDevice usbDevice) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // Returns the int from getCh346Count unchanged. No argument other than the device is
            // involved.
            return usbDeviceMode.getCh346Count();
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public void CH346_Slave_FIFOReset(@NonNull UsbDevice usbDevice) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            usbDeviceMode.resetCh346();
            // The method has no result, so this explicit return is what keeps a connected device
            // from falling through to the throw below.
            return;
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public int CH346_Slave_ReadData(@NonNull UsbDevice usbDevice, byte[] bytes, int length) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // A length of 0 passes here, as does any length up to bytes.length.
            if (bytes == null || length < 0 || length > bytes.length) {
                throw new CH346LibException("parameter exception");
            }
            // The int from readCh346 is returned without adjustment, so callers read its meaning
            // from that method.
            return usbDeviceMode.readCh346(bytes, length);
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public void setDataFifoListener(@NonNull UsbDevice usbDevice, DataFifoListener listener) throws CH346LibException {
        Ch347Device usbDeviceMode = connections.get(usbDevice);
        if (usbDeviceMode != null) {
            // The listener is handed over without a null check. The return that follows is needed
            // for the same reason as in the FIFO reset.
            usbDeviceMode.setCh346DataListener(listener);
            return;
        }
        throw new CH346LibException("the usbDevice isn't connected");
    }

    public void setDebug(boolean debug) {
        // Needs no device or connection; it only passes the flag to DebugLog through a static
        // call.
        DebugLog.setDebugEnabled(debug);
    }
}
