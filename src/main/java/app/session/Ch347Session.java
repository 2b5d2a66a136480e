/*
 * Drives one USB chip session. open() stores the connection, device and chip type, builds a
 * UsbReader on the SPI input endpoint and configures the driver's static transport, and the other
 * methods that use these fields rely on it having run. Mode setting and FIFO control are refused
 * unless the chip type is CHIP_CH346C_M0_M1, while reset and reading the mode do not check the
 * type. The FIFO count, read, clear and listener methods call FifoBuffer's class-level methods
 * rather than this session's fields, and enableFifo starts or stops the UsbReader on its own
 * thread.
 */
package app.session;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.driver.comm.UsbTransport;
import cn.zenmerel.driver.slave.DataFifoListener;

import app.chip.ChipRegisterConstants;
import config.ChipConfig;
import device.ChipEntity;
import device.SpiEntry;
import io.FifoBuffer;
import io.UsbReader;

import java.util.Arrays;

public class Ch347Session {
    private ChipEntity chip;
    private SpiEntry spiEntry;
    private ChipConfig chipConfig;
    private UsbReader fifoThread;
    private boolean fifoEnabled = false;
    private UsbDeviceConnection connection;
    private UsbDevice device;
    private ChipType chipType;

    public void open(@NonNull ChipEntity chip, @NonNull UsbDeviceConnection connection, @NonNull UsbDevice device, @NonNull ChipType chipType) {
        this.chip = chip;
        this.connection = connection;
        this.device = device;
        this.chipType = chipType;

        this.spiEntry = this.chip.getSpiEntry();

        this.chipConfig = this.chip.getChipConfig();

        this.fifoThread = new UsbReader(this.connection, this.spiEntry.getInEndpoint());

        // UsbTransport here is the imported cn.zenmerel.driver.comm class, configured through a
        // static call; it is not app.usb.UsbTransport.
        UsbTransport.setup(this.chipConfig, this.spiEntry.getInEndpoint(), this.spiEntry.getOutEndpoint(), this.connection);
    }

    public boolean setMode(byte mode) {

        if(this.chipType != ChipType.CHIP_CH346C_M0_M1)
            return false;

        // Only mode 0 or 1 gets past this check: mode 1 gives wValue 0x0001 | 0x0100 = 0x0101, and
        // mode 0 gives 0x0001.
        if (mode > 1)
            return false;

        // 组合模式值
        int value = 0x0001 | (mode << 8);
        int result = UsbTransfer.vendorWriteNoData(
                connection,
                (byte) 0xC2,   // 请求
                value,         // wValue = 0x0001 | (mode << 8)
                0,             // wIndex = 0
                2000             // 超时 2秒
        );

        // A negative result from the vendor write means failure, and zero or more counts as
        // success.
        return result >= 0;
    }

    /**
     * 读取 SPI 芯片模式配置（返回 0–3 对应 Mode）
     * @return 模式值 (0..3)。失败返回 -1。
     */
    public byte readMode() {
        // 模式位于返回数据第 5 字节的低两位
        byte[] buf = new byte[8];
        int n = UsbTransfer.vendorRead(
                connection,
                0x5F,
                0,
                0,
                buf,
                2000
        );
        if (n < 0) return (byte) -1;

        // Only the two low bits of byte 4 are kept, so 0x07 gives 3. If fewer than five bytes came
        // back, buf[4] is still 0 and the mode reads as 0.
        byte modeVal = (byte) (buf[4] & 0x03); // 0~3

        // The mode is also stored in the chip config and the SPI params before it is returned.
        chipConfig.setDataBits(modeVal);

        chip.getSpiParams().setBitOrder(modeVal);
        return modeVal;
    }

    public boolean resetChip() {
        int result = UsbTransfer.vendorWriteNoData(
                connection,
                (byte) 0xC5,   // 请求
                0,         // wValue = 0
                0,             // wIndex = 0
                2000             // 超时 2秒
        );

        return result >= 0;
    }

    public boolean enableFifo(boolean enabled) {
        if (chipType != ChipType.CHIP_CH346C_M0_M1)
            return false;

        if (enabled) {
            // Enabling twice starts no second thread, but enabling again after a disable starts a
            // new Thread on the same UsbReader.
            if (!fifoEnabled) {
                fifoEnabled = true;

                if (fifoThread != null) {
                    fifoThread.setRunning(true);

                    Thread thread = new Thread(fifoThread);
                    thread.start();
                }
            }
        } else {
            fifoEnabled = false;
            // fifoThread is set only by open(), so a disable before open() throws
            // NullPointerException.
            fifoThread.stop();
        }
        return true;
    }

    //写入数据到spi 总线
    public boolean writeData(byte[] data, int count) {
        // Counts above 1 MB are rejected. Larger counts go out at most 4096 bytes a call; a failed
        // call returns false after the earlier pieces have gone out.
        if (count > ChipRegisterConstants.BUFFER_1M) // 最大1MB
            return false;

        for (int offset = 0; offset < count; offset += 4096) {
            // For a count of 10000 the pieces are 4096, 4096 and 1808 bytes; a count of 0 or less
            // sends nothing and returns true.
            int length = Math.min(count - offset, 4096);
            if (!UsbTransport.writeChunked(Arrays.copyOfRange(data, offset, offset + length), length))
                return false;
        }
        return true;
    }

    public int getFifoCount() {
        return FifoBuffer.getSize();
    }

    public void clearFifo() {
        FifoBuffer.clear();
    }

    public int  readFifo(byte[] data, int count) {
        return FifoBuffer.read(data, count);
    }

    public void setFifoListener(DataFifoListener dataFifoListener) {
        FifoBuffer.setOverflowListener(dataFifoListener);
    }
}
