/*
 * Drives an SPI bus over USB bulk transfers. initialize stores the connection, the endpoints and a
 * device entity whose SPI parameters all methods share: frequency, data bits, firmware version,
 * transfer sizes and the cached SPIConfig. initSpi reads the device's 26-byte stream
 * configuration, rewrites its clock, mode, bit order and chip-select polarity from an SPIConfig
 * and the stored frequency, and sends it back. readSpiConfig decodes the same block into an
 * SPIConfig. writeData, readData and writeReadData put each payload behind a command byte and a
 * little-endian length, read a reply per frame, and toggle chip select through setChipSelect and
 * sendCsConfig unless the caller drives it. The required order is initialize, then the setters,
 * then initSpi before any transfer or chip-select call, because initSpi sets the maxDataLength
 * used for chunking and the cached SPIConfig that chip select reads.
 */
package spi;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.bean.SpiInitTypeDef;
import cn.zenmerel.ch347lib.base.bean.StreamHwConfig;
import cn.zenmerel.ch347lib.chip.ChipCommands;
import cn.zenmerel.ch347lib.chip.ChipType;
import cn.zenmerel.ch347lib.comm.UsbTransfer;
import cn.zenmerel.ch347lib.exception.SPIException;
import cn.zenmerel.ch347lib.utils.FormatUtil;

import device.ChipEntity;
import device.SpiEntry;

import java.util.Arrays;

public class Ch347SpiController {
    /**
     * Shared device state: its SPI parameters hold the frequency and data bits written by the
     * setters, the firmware version and clock mode that initSpi checks, the transfer sizes, and
     * the SPIConfig cached for chip-select calls.
     */
    private ChipEntity ch347Device;
    /**
     * Connection that every command frame is written through and every reply is read from, using
     * the OUT and IN endpoints held in endpoints.
     */
    private UsbDeviceConnection connection;
    private SpiEntry endpoints;
    /**
     * Selects the chip-specific branches: ChipType.CH339W refuses data bits and the second chip
     * select, and CH347F_MODE_1 and CH347F_MODE_2 always use clock groups and the extra header
     * byte.
     */
    private ChipType chipType;
    private UsbDevice usbDevice;

    /**
     * Fills streamHwConfig from sPIConfig and the stored frequency, then returns the clock-group
     * number that initSpi passes to writeConfig, or -1 when the mode or frequency is out of range.
     * It also writes the byte order back into the caller's sPIConfig, and sets iClock there
     * whenever a nonzero frequency is stored.
     */
    private byte configureClock(SPIConfig sPIConfig, StreamHwConfig streamHwConfig, boolean useClockGroups) {
        byte clockGroup = 0;
        boolean noFrequency = true;
        // Supported SPI clock frequencies, fastest first
        int[] frequencies = {72000000, 60000000, 48000000, 36000000, 30000000, 28000000, 24000000, 18000000, 15000000, 14000000, 12000000, 9000000, 7500000, 7000000, 6000000, 4500000, 3750000, 3500000, 3000000, 2250000, 1875000, 1750000, 1500000, 1125000, 937500, 875000, 750000, 562500, 468750, 437500, 375000, 218750};
        // The same frequencies grouped by base clock, eight halving steps per group
        int[] groupedFrequencies = {28000000, 14000000, 7000000, 3500000, 1750000, 875000, 437500, 218750, 72000000, 36000000, 18000000, 9000000, 4500000, 2250000, 1125000, 562500, 48000000, 24000000, 12000000, 6000000, 3000000, 1500000, 750000, 375000, 60000000, 30000000, 15000000, 7500000, 3750000, 1875000, 937500, 468750};
        // Frequencies available from the 60 MHz base clock only
        int[] frequencies60Mhz = {60000000, 30000000, 15000000, 7500000, 3750000, 1875000, 937500, 468750};
        // Mode is written as 260 before any check, so a call that returns -1 has already changed
        // the configuration.
        streamHwConfig.getSpiInitTypeDef().setMode((short) 260);
        // Only the low four bits of iMode are checked, and values 4 to 15 are refused; higher bits
        // such as 128 are ignored here.
        if ((sPIConfig.getiMode() & 15) > 3) {
            return (byte) -1;
        }
        // A frequency of 0 means none was set. It is accepted and leads to clock group 4, with
        // iClock left as the caller gave it. A nonzero value must lie between 218750 and 60000000
        // Hz, so the 72 MHz table entries are never picked.
        if (this.ch347Device.getSpiParams().getClockFrequency() != 0) {
            if (this.ch347Device.getSpiParams().getClockFrequency() <= 60000000 && this.ch347Device.getSpiParams().getClockFrequency() >= 218750) {
                noFrequency = false;
            } else {
                return (byte) -1;
            }
        }
        // The byte order is masked to 0 or 1 and stored back. Byte order 1 gives firstBit 0 and
        // byte order 0 gives 128; copyFromHwConfig reverses this mapping.
        sPIConfig.setiByteOrder((byte) (sPIConfig.getiByteOrder() & 1));
        streamHwConfig.getSpiInitTypeDef().setFirstBit((short) (sPIConfig.getiByteOrder() != 0 ? 0 : 128));
        // Maps the SPI mode to the clock fields: mode 0 is cpha 0 and cpol 0, mode 1 is cpha 1 and
        // cpol 0, mode 2 is cpha 0 and cpol 2, and mode 3 is cpha 1 and cpol 2. Polarity uses the
        // value 2, not 1, and copyFromHwConfig expects the same values.
        int iMode = sPIConfig.getiMode() & 15;
        if (iMode != 0) {
            if (iMode != 1) {
                if (iMode != 2) {
                    streamHwConfig.getSpiInitTypeDef().setCpha((short) 1);
                    streamHwConfig.getSpiInitTypeDef().setCpol((short) 2);
                } else {
                    streamHwConfig.getSpiInitTypeDef().setCpha((short) 0);
                    streamHwConfig.getSpiInitTypeDef().setCpol((short) 2);
                }
            } else {
                streamHwConfig.getSpiInitTypeDef().setCpha((short) 1);
                streamHwConfig.getSpiInitTypeDef().setCpol((short) 0);
            }
        } else {
            streamHwConfig.getSpiInitTypeDef().setCpha((short) 0);
            streamHwConfig.getSpiInitTypeDef().setCpol((short) 0);
        }
        // Any nonzero data-bits setting gives a data size of 2048, and zero gives 0. On the same
        // devices that use clock groups, that setting also adds a zero byte after each transfer
        // header.
        streamHwConfig.getSpiInitTypeDef().setDataSize((short) (this.ch347Device.getSpiParams().getDataBits() != 0 ? 2048 : 0));
        // Group 4 is also the number the grouped search yields for the 60 MHz-based row, grouped
        // indices 24 to 31.
        if (noFrequency) {
            clockGroup = 4;
        } else if (useClockGroups) {
            int frequencyIndex = 0;
            // Finds the fastest entry that is not above the requested frequency. The range check
            // above guarantees a match, so the index stays below 32.
            while (frequencyIndex < 32 && frequencies[frequencyIndex] > this.ch347Device.getSpiParams().getClockFrequency()) {
                frequencyIndex++;
            }
            if (frequencyIndex < 32) {
                int groupedIndex = 0;
                // Finds the same frequency in the grouped table; its row of eight gives the group
                // as index / 8 + 1, a value from 1 to 4.
                while (groupedIndex < 32 && frequencies[frequencyIndex] != groupedFrequencies[groupedIndex]) {
                    groupedIndex++;
                }
                clockGroup = (byte) ((groupedIndex / 8) + 1);
                // Ratio of the chosen frequency to the slowest one in its group, a power of two
                // from 1 to 128. Example: 20 MHz first matches 18 MHz at index 10, so the group is
                // 10 / 8 + 1 = 2 and ratio = 18000000 / 562500 = 32.
                byte ratio = (byte) (groupedFrequencies[groupedIndex] / groupedFrequencies[(clockGroup * 8) - 1]);
                // Group 2, the row based on 72 MHz, is sent as 5; groups 1, 3 and 4 are sent as
                // computed.
                if (clockGroup == 2) {
                    clockGroup = 5;
                }
                // iClock starts at 7 and drops by one each time ratio halves, so it ends at 7
                // minus log2(ratio). Example: ratio 32 halves five times, giving iClock 2 and a
                // prescaler of 16. Ratio 128 becomes -128 as a byte, but because integer division
                // truncates toward zero it still halves seven times to -1, giving iClock 0.
                sPIConfig.setiClock((byte) 7);
                while (true) {
                    int halved = ratio / 2;
                    if (halved == 0) {
                        break;
                    }
                    sPIConfig.setiClock((byte) (sPIConfig.getiClock() - 1));
                    ratio = (byte) halved;
                }
            }
        } else {
            // Without clock groups only the 60 MHz-based row is searched, and the first entry not
            // above the request is used. Example: 20 MHz picks 15 MHz, ratio 15000000 / 468750 =
            // 32, so iClock is 2. A request from 218750 to 468749 Hz matches no entry, and iClock
            // keeps its incoming value.
            for (int i = 0; i < 8; i++) {
                if (frequencies60Mhz[i] <= this.ch347Device.getSpiParams().getClockFrequency()) {
                    byte ratio = (byte) (frequencies60Mhz[i] / frequencies60Mhz[7]);
                    sPIConfig.setiClock((byte) 7);
                    while (true) {
                        int halved = ratio / 2;
                        if (halved == 0) {
                            break;
                        }
                        sPIConfig.setiClock((byte) (sPIConfig.getiClock() - 1));
                        ratio = (byte) halved;
                    }
                    break;
                }
            }
        }
        // The prescaler is stored as iClock * 8; copyFromHwConfig divides by 8 to get iClock back.
        streamHwConfig.getSpiInitTypeDef().setBaudRatePrescaler((short) (sPIConfig.getiClock() * 8));
        streamHwConfig.setSpiOutDefaultData(sPIConfig.getiSpiOutDefaultData());
        streamHwConfig.setSpiWriteReadInterval(sPIConfig.getiSpiWriteReadInterval());
        // Bit 7 of otherCfg holds the CS1 polarity and bit 6 the CS2 polarity. The other bits keep
        // the values read from the device.
        if (sPIConfig.getCS1Polarity() != 0) {
            streamHwConfig.setOtherCfg((byte) (streamHwConfig.getOtherCfg() | 128));
        } else {
            streamHwConfig.setOtherCfg((byte) (streamHwConfig.getOtherCfg() & 127));
        }
        if (sPIConfig.getCS2Polarity() != 0) {
            streamHwConfig.setOtherCfg((byte) (streamHwConfig.getOtherCfg() | 64));
        } else {
            streamHwConfig.setOtherCfg((byte) (streamHwConfig.getOtherCfg() & 191));
        }
        return clockGroup;
    }

    /**
     * Decodes the 26-byte configuration body. Offsets 0 to 18 hold ten little-endian 16-bit
     * values: the nine SpiInitTypeDef fields, then the write-read interval. The default output
     * byte is at 20, otherCfg at 21, and four reserved bytes at 22 to 25. bArr must hold at least
     * 26 bytes.
     */
    private StreamHwConfig parseHwConfig(byte[] bArr) {
        StreamHwConfig streamHwConfig = new StreamHwConfig();
        SpiInitTypeDef spiInitTypeDef = streamHwConfig.getSpiInitTypeDef();
        spiInitTypeDef.setDirection(FormatUtil.bytesToShortLittleEndian(bArr, 0));
        spiInitTypeDef.setMode(FormatUtil.bytesToShortLittleEndian(bArr, 2));
        spiInitTypeDef.setDataSize(FormatUtil.bytesToShortLittleEndian(bArr, 4));
        spiInitTypeDef.setCpol(FormatUtil.bytesToShortLittleEndian(bArr, 6));
        spiInitTypeDef.setCpha(FormatUtil.bytesToShortLittleEndian(bArr, 8));
        spiInitTypeDef.setNss(FormatUtil.bytesToShortLittleEndian(bArr, 10));
        spiInitTypeDef.setBaudRatePrescaler(FormatUtil.bytesToShortLittleEndian(bArr, 12));
        spiInitTypeDef.setFirstBit(FormatUtil.bytesToShortLittleEndian(bArr, 14));
        spiInitTypeDef.setCrcPolynomial(FormatUtil.bytesToShortLittleEndian(bArr, 16));
        streamHwConfig.setSpiWriteReadInterval(FormatUtil.bytesToShortLittleEndian(bArr, 18));
        streamHwConfig.setSpiOutDefaultData(bArr[20]);
        streamHwConfig.setOtherCfg(bArr[21]);
        byte[] bArr2 = new byte[4];
        System.arraycopy(bArr, 22, bArr2, 0, 4);
        streamHwConfig.setReserved(bArr2);
        return streamHwConfig;
    }

    /**
     * Writes the fields in the same order parseHwConfig reads them, each at a running offset, so
     * the result is 22 bytes plus the reserved array. That is 26 bytes when reserved holds four
     * bytes, as parseHwConfig leaves it. The 1024-byte buffer is scratch and is trimmed to the
     * written length.
     */
    private byte[] serializeHwConfig(StreamHwConfig streamHwConfig) {
        byte[] bArr = new byte[1024];
        byte[] shortToBytesLittleEndian = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getDirection());
        System.arraycopy(shortToBytesLittleEndian, 0, bArr, 0, shortToBytesLittleEndian.length);
        int length = shortToBytesLittleEndian.length;
        byte[] shortToBytesLittleEndian2 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getMode());
        System.arraycopy(shortToBytesLittleEndian2, 0, bArr, length, shortToBytesLittleEndian2.length);
        int length2 = length + shortToBytesLittleEndian2.length;
        byte[] shortToBytesLittleEndian3 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getDataSize());
        System.arraycopy(shortToBytesLittleEndian3, 0, bArr, length2, shortToBytesLittleEndian3.length);
        int length3 = length2 + shortToBytesLittleEndian3.length;
        byte[] shortToBytesLittleEndian4 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getCpol());
        System.arraycopy(shortToBytesLittleEndian4, 0, bArr, length3, shortToBytesLittleEndian4.length);
        int length4 = length3 + shortToBytesLittleEndian4.length;
        byte[] shortToBytesLittleEndian5 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getCpha());
        System.arraycopy(shortToBytesLittleEndian5, 0, bArr, length4, shortToBytesLittleEndian5.length);
        int length5 = length4 + shortToBytesLittleEndian5.length;
        byte[] shortToBytesLittleEndian6 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getNss());
        System.arraycopy(shortToBytesLittleEndian6, 0, bArr, length5, shortToBytesLittleEndian6.length);
        int length6 = length5 + shortToBytesLittleEndian6.length;
        byte[] shortToBytesLittleEndian7 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getBaudRatePrescaler());
        System.arraycopy(shortToBytesLittleEndian7, 0, bArr, length6, shortToBytesLittleEndian7.length);
        int length7 = length6 + shortToBytesLittleEndian7.length;
        byte[] shortToBytesLittleEndian8 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getFirstBit());
        System.arraycopy(shortToBytesLittleEndian8, 0, bArr, length7, shortToBytesLittleEndian8.length);
        int length8 = length7 + shortToBytesLittleEndian8.length;
        byte[] shortToBytesLittleEndian9 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiInitTypeDef().getCrcPolynomial());
        System.arraycopy(shortToBytesLittleEndian9, 0, bArr, length8, shortToBytesLittleEndian9.length);
        int length9 = length8 + shortToBytesLittleEndian9.length;
        byte[] shortToBytesLittleEndian10 = FormatUtil.shortToBytesLittleEndian(streamHwConfig.getSpiWriteReadInterval());
        System.arraycopy(shortToBytesLittleEndian10, 0, bArr, length9, shortToBytesLittleEndian10.length);
        int length10 = length9 + shortToBytesLittleEndian10.length;
        int i = length10 + 1;
        bArr[length10] = streamHwConfig.getSpiOutDefaultData();
        int i2 = i + 1;
        bArr[i] = streamHwConfig.getOtherCfg();
        byte[] reserved = streamHwConfig.getReserved();
        System.arraycopy(reserved, 0, bArr, i2, reserved.length);
        byte[] bArr2 = new byte[i2 + reserved.length];
        System.arraycopy(bArr, 0, bArr2, 0, i2 + reserved.length);
        return bArr2;
    }

    /**
     * Reverses configureClock's mapping into sPIConfig. Any cpha and cpol pair other than the
     * first three is read as mode 3, and a Mode field of 0 adds bit 128 to iMode. The chip-select
     * choice and the delays are not set here, and the method always returns true.
     */
    private boolean copyFromHwConfig(SPIConfig sPIConfig, StreamHwConfig streamHwConfig) {
        sPIConfig.setiByteOrder((byte) ((streamHwConfig.getSpiInitTypeDef().getFirstBit() & 128) != 0 ? 0 : 1));
        if (streamHwConfig.getSpiInitTypeDef().getCpha() == 0 && streamHwConfig.getSpiInitTypeDef().getCpol() == 0) {
            sPIConfig.setiMode((byte) 0);
        } else if (streamHwConfig.getSpiInitTypeDef().getCpha() == 1 && streamHwConfig.getSpiInitTypeDef().getCpol() == 0) {
            sPIConfig.setiMode((byte) 1);
        } else if (streamHwConfig.getSpiInitTypeDef().getCpha() == 0 && streamHwConfig.getSpiInitTypeDef().getCpol() == 2) {
            sPIConfig.setiMode((byte) 2);
        } else {
            sPIConfig.setiMode((byte) 3);
        }
        if (streamHwConfig.getSpiInitTypeDef().getMode() == 0) {
            sPIConfig.setiMode((byte) (sPIConfig.getiMode() | 128));
        }
        sPIConfig.setiClock((byte) (streamHwConfig.getSpiInitTypeDef().getBaudRatePrescaler() / 8));
        sPIConfig.setiSpiOutDefaultData(streamHwConfig.getSpiOutDefaultData());
        sPIConfig.setiSpiWriteReadInterval(streamHwConfig.getSpiWriteReadInterval());
        if ((streamHwConfig.getOtherCfg() & 128) > 0) {
            sPIConfig.setCS1Polarity((byte) 1);
        } else {
            sPIConfig.setCS1Polarity((byte) 0);
        }
        if ((streamHwConfig.getOtherCfg() & 64) > 0) {
            sPIConfig.setCS2Polarity((byte) 1);
        } else {
            sPIConfig.setCS2Polarity((byte) 0);
        }
        return true;
    }

    /**
     * Passes each 16-bit field through FormatUtil.le16toh. The byte fields and the reserved bytes
     * are left unchanged.
     */
    private void fromLittleEndian(StreamHwConfig streamHwConfig) {
        streamHwConfig.setSpiWriteReadInterval(FormatUtil.le16toh(streamHwConfig.getSpiWriteReadInterval()));
        streamHwConfig.getSpiInitTypeDef().setDirection(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getDirection()));
        streamHwConfig.getSpiInitTypeDef().setMode(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getMode()));
        streamHwConfig.getSpiInitTypeDef().setDataSize(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getDataSize()));
        streamHwConfig.getSpiInitTypeDef().setCpol(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getCpol()));
        streamHwConfig.getSpiInitTypeDef().setCpha(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getCpha()));
        streamHwConfig.getSpiInitTypeDef().setNss(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getNss()));
        streamHwConfig.getSpiInitTypeDef().setBaudRatePrescaler(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getBaudRatePrescaler()));
        streamHwConfig.getSpiInitTypeDef().setFirstBit(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getFirstBit()));
        streamHwConfig.getSpiInitTypeDef().setCrcPolynomial(FormatUtil.le16toh(streamHwConfig.getSpiInitTypeDef().getCrcPolynomial()));
    }

    /**
     * Same field set as fromLittleEndian, each passed through FormatUtil.htole16 instead.
     */
    private void toLittleEndian(StreamHwConfig streamHwConfig) {
        streamHwConfig.setSpiWriteReadInterval(FormatUtil.htole16(streamHwConfig.getSpiWriteReadInterval()));
        streamHwConfig.getSpiInitTypeDef().setDirection(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getDirection()));
        streamHwConfig.getSpiInitTypeDef().setMode(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getMode()));
        streamHwConfig.getSpiInitTypeDef().setDataSize(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getDataSize()));
        streamHwConfig.getSpiInitTypeDef().setCpol(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getCpol()));
        streamHwConfig.getSpiInitTypeDef().setCpha(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getCpha()));
        streamHwConfig.getSpiInitTypeDef().setNss(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getNss()));
        streamHwConfig.getSpiInitTypeDef().setBaudRatePrescaler(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getBaudRatePrescaler()));
        streamHwConfig.getSpiInitTypeDef().setFirstBit(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getFirstBit()));
        streamHwConfig.getSpiInitTypeDef().setCrcPolynomial(FormatUtil.htole16(streamHwConfig.getSpiInitTypeDef().getCrcPolynomial()));
    }

    /**
     * Sends the 4-byte read request and expects exactly 29 bytes back: a 3-byte header followed by
     * the 26-byte body that is parsed.
     */
    public StreamHwConfig getHwStreamConfig() throws SPIException {
        byte[] request = {-54, 1, 0, 1};
        if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), request, 4)) {
            int i = 29;
            byte[] bArr2 = new byte[i];
            int readBulkLength = UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), bArr2, i);
            // Only an exact 29-byte reply is accepted. A short read or an error throws, and so
            // does a failed write below.
            if (readBulkLength >= 0 && readBulkLength == i) {
                byte[] bArr3 = new byte[26];
                System.arraycopy(bArr2, 3, bArr3, 0, 26);
                return parseHwConfig(bArr3);
            }
            throw new SPIException("CH347SPI getHwStreamCfg bulk in fail#1");
        }
        throw new SPIException("CH347SPI getHwStreamCfg bulk out fail#1");
    }

    /**
     * The value is only stored and takes effect at the next initSpi, where configureClock reads
     * it. Zero means no frequency, and an out-of-range value makes initSpi return false.
     */
    public boolean setFrequency(int frequency) {
        this.ch347Device.getSpiParams().setClockFrequency(frequency);
        return true;
    }

    /**
     * Stored inverted as chunkedTransfer, so passing true turns chunking off. With firmware 833 or
     * above, or an F-mode chip, writeReadData then sends the whole buffer in one frame with
     * chip-select flags in its header.
     */
    public boolean setAutoDeactivate(boolean autoDeactivate) {
        this.ch347Device.getSpiParams().setChunkedTransfer(!autoDeactivate);
        return true;
    }

    /**
     * The request is refused on CH339W.
     */
    public boolean setDataBits(byte dataBits) {
        if (this.chipType == ChipType.CH339W) {
            return false;
        }
        // The value is only stored. initSpi turns a nonzero value into data size 2048, and the
        // transfer methods then add a zero byte after each length header on devices that use clock
        // groups.
        this.ch347Device.getSpiParams().setDataBits(dataBits);
        return true;
    }

    public boolean initSpi(SPIConfig sPIConfig) throws SPIException {
        boolean useClockGroups;
        byte[] bArr = new byte[512];
        // On CH339W, asking for the second chip select, meaning any bit in the upper byte of
        // iChipSelect, returns false with nothing sent.
        if (this.chipType != ChipType.CH339W || (sPIConfig.getiChipSelect() & 65280) == 0) {
            // The transfer sizes are set first. readData and chunked writeReadData split payloads
            // by this 507-byte maxDataLength.
            this.ch347Device.getSpiParams().getTransferConfig().setMaxDataLength(507);
            this.ch347Device.getSpiParams().getTransferConfig().setWritePacketSize((short) 512);
            this.ch347Device.getSpiParams().getTransferConfig().setReadPacketSize((short) 512);
            // The device's current configuration is used as the base. Fields that configureClock
            // does not write, such as direction, NSS, CRC polynomial and reserved, are sent back
            // as they were read.
            StreamHwConfig hwStreamConfig = getHwStreamConfig();
            // Clock groups are used from firmware version 833 on, and always on the two F-mode
            // chip types.
            useClockGroups = this.ch347Device.getSpiParams().getFirmwareVersion() >= 833 || this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2;
            // On the F-mode chips, selecting the second chip select first sets the work mode to 0;
            // if that fails, initSpi returns false.
            if ((this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2) && (sPIConfig.getiChipSelect() & 65280) != 0 && !ChipCommands.setWorkMode(this.chipType, this.connection, this.endpoints.getOutEndpoint(), this.endpoints.getInEndpoint(), (byte) 0)) {
                return false;
            }
            byte clockGroup = configureClock(sPIConfig, hwStreamConfig, useClockGroups);
            if (clockGroup == -1) {
                return false;
            }
            // Non-F chips write the clock group on every call. F chips first read their status and
            // write only when the reported clock mode differs from the new group.
            if (useClockGroups) {
                if (this.chipType != ChipType.CH347F_MODE_1 && this.chipType != ChipType.CH347F_MODE_2) {
                    if (!ChipCommands.writeConfig(this.ch347Device, this.chipType, this.connection, this.endpoints.getOutEndpoint(), this.endpoints.getInEndpoint(), clockGroup)) {
                        return false;
                    }
                } else {
                    if (!ChipCommands.readStatus(this.ch347Device, this.chipType, this.connection, this.endpoints.getOutEndpoint(), this.endpoints.getInEndpoint())) {
                        return false;
                    }
                    if (this.ch347Device.getSpiParams().getClockMode() != clockGroup && !ChipCommands.writeConfig(this.ch347Device, this.chipType, this.connection, this.endpoints.getOutEndpoint(), this.endpoints.getInEndpoint(), clockGroup)) {
                        return false;
                    }
                }
            }
            // Frame layout: command byte -64, the body length as 16-bit little-endian, then the
            // body. A 26-byte body gives a 29-byte frame.
            byte[] serializeHwConfig = serializeHwConfig(hwStreamConfig);
            int length = serializeHwConfig.length;
            bArr[0] = -64;
            bArr[1] = (byte) (length & 255);
            bArr[2] = (byte) ((length >> 8) & 255);
            System.arraycopy(serializeHwConfig, 0, bArr, 3, length);
            if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), bArr, length + 3)) {
                byte[] bArr2 = new byte[4];
                // The reply must be exactly 4 bytes, and its first byte must echo the command.
                if (UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), bArr2, 4) != 4) {
                    throw new SPIException("CH347SPI init bulk in fail#1");
                }
                if (bArr2[0] != -64) {
                    return false;
                }
                // Only a zero status in byte 3 caches sPIConfig. A nonzero status still returns
                // true, and the previously cached config stays in place for chip-select and
                // transfer calls.
                if (bArr2[3] == 0) {
                    this.ch347Device.getSpiParams().getTransferConfig().setSpiConfig(sPIConfig);
                }
                return true;
            }
            throw new SPIException("CH347SPI init bulk out fail#1");
        }
        return false;
    }

    /**
     * Replaces the cached config with the decoded one. copyFromHwConfig does not fill the
     * chip-select and delay fields, so later setChipSelect calls read them as this new SPIConfig
     * holds them.
     */
    public SPIConfig readSpiConfig() throws SPIException {
        SPIConfig sPIConfig = new SPIConfig();
        if (!copyFromHwConfig(sPIConfig, getHwStreamConfig())) {
            return null;
        }
        this.ch347Device.getSpiParams().getTransferConfig().setSpiConfig(sPIConfig);
        return sPIConfig;
    }

    /**
     * selects has bit 0 for CS1 and bit 8 for CS2, and at least one is required. The low
     * byte or low 16 bits of each argument go to CS1 and the high ones to CS2. The frame is
     * command, length 10, then 10 bytes.
     */
    public boolean sendCsConfig(short selects, short levels, int autoDeactivate, int activeDelay, int deactivateDelay) {
        byte[] bArr = new byte[512];
        if ((selects & 257) == 0) {
            return false;
        }
        bArr[0] = -63;
        // Byte 3 holds the flags for CS1, byte 8 those for CS2
        if ((selects & 255) != 0) {
            bArr[3] = (byte) (bArr[3] | 128);
        } else {
            bArr[3] = (byte) (bArr[3] & 127);
        }
        // In each flag byte, bit 7 marks the select as addressed, bit 6 takes the level and bit 5
        // the auto-deactivate flag. CS1 reads bit 0 of levels and the low byte of autoDeactivate;
        // CS2 reads bit 8 and the high byte.
        if ((levels & 1) == 0) {
            bArr[3] = (byte) (bArr[3] & 191);
        } else {
            bArr[3] = (byte) (bArr[3] | 64);
        }
        if ((autoDeactivate & 255) != 0) {
            bArr[3] = (byte) (bArr[3] | 32);
        } else {
            bArr[3] = (byte) (bArr[3] & 223);
        }
        // Bytes 4 to 7 take the low 16 bits of each delay, little-endian, and bytes 9 to 12 take
        // the high 16 bits. Example: setChipSelect for CS2 with activeDelay 5 passes 5 << 16 =
        // 327680, so byte 9 is 5 and bytes 4 and 5 stay 0.
        bArr[4] = (byte) (activeDelay & 255);
        bArr[5] = (byte) ((activeDelay >> 8) & 255);
        bArr[6] = (byte) (deactivateDelay & 255);
        bArr[7] = (byte) ((deactivateDelay >> 8) & 255);
        if ((selects & 65280) != 0) {
            bArr[8] = (byte) (bArr[8] | 128);
        } else {
            bArr[8] = (byte) (bArr[8] & 127);
        }
        if ((levels & 256) == 0) {
            bArr[8] = (byte) (bArr[8] & 191);
        } else {
            bArr[8] = (byte) (bArr[8] | 64);
        }
        if ((autoDeactivate & 65280) != 0) {
            bArr[8] = (byte) (bArr[8] | 32);
        } else {
            bArr[8] = (byte) (bArr[8] & 223);
        }
        bArr[9] = (byte) ((activeDelay >> 16) & 255);
        bArr[10] = (byte) ((activeDelay >> 24) & 255);
        bArr[11] = (byte) ((deactivateDelay >> 16) & 255);
        bArr[12] = (byte) ((deactivateDelay >> 24) & 255);
        // The length of 10 covers bytes 3 to 12. All 13 bytes are written in one bulk transfer,
        // and no reply is read.
        bArr[1] = 10;
        bArr[2] = 0;
        return UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), bArr, 13);
    }

    /**
     * Sends the chip-select command for whichever select iChipSelect names. Bit 15 means the
     * second one. The low bit of level is the level flag. Example: the callers' csLevel = 128
     * asserts with 128, flag clear, and releases with 128 >> 7 = 1, flag set.
     */
    public boolean setChipSelect(byte level) {
        // These values come from the cached SPIConfig, which must already be set by initSpi or
        // readSpiConfig.
        short iIsAutoDeativeCS = this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiIsAutoDeativeCS();
        short iActiveDelay = this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiActiveDelay();
        int iDelayDeactive = this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiDelayDeactive();
        short levels = level;
        // CH339W with the second chip select returns false and sends nothing.
        if ((this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiChipSelect() & 32768) == 0 || this.chipType != ChipType.CH339W) {
            int selects = 1;
            int autoDeactivate = iIsAutoDeativeCS;
            int activeDelay = iActiveDelay;
            int deactivateDelay = iDelayDeactive;
            // The second chip select uses the upper halves of each field
            if ((this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiChipSelect() & 32768) != 0) {
                selects = 256;
                // Shifting each value up places it where sendCsConfig reads CS2. Example: level 1
                // becomes levels 256, which sets bit 6 in byte 8. A level of 128 is -128 as a byte
                // and has 0 in its low bit, so the level flag stays clear for either select.
                levels = (short) ((levels << 8) & 65280);
                autoDeactivate = (iIsAutoDeativeCS << 8) & 65280;
                activeDelay = (iActiveDelay << 16) & (-65536);
                deactivateDelay = (iDelayDeactive << 16) & (-65536);
            }
            return sendCsConfig((short) selects, levels, autoDeactivate, activeDelay, deactivateDelay);
        }
        return false;
    }

    /**
     * Writes length bytes from payload in chunks of chunkSize bytes. chunkSize above 1024 on
     * CH339W, or above 4096 elsewhere, is refused; otherwise it is capped at 507. Example: 1200
     * bytes give chunks of 507, 507 and 186. Each chunk's reply is read but only checked for
     * failure.
     */
    public boolean writeData(boolean callerDrivesCs, int csLevel, int length, int chunkSize, byte[] payload) throws SPIException {
        // Each frame is a 3- or 4-byte header followed by at most 507 data bytes.
        byte[] packet = new byte[8192];
        int maxChunkSize = chipType == ChipType.CH339W ? 1024 : 4096;
        if (chunkSize > maxChunkSize) {
            return false;
        }
        // An allowed chunkSize above 507 is reduced to 507, the maxDataLength that initSpi sets.
        if (chunkSize > 507) {
            chunkSize = 507;
        }
        // With callerDrivesCs true the caller owns chip select and nothing is toggled here.
        if (!callerDrivesCs && !setChipSelect((byte) csLevel)) {
            // If asserting chip select fails, the release level is still sent before returning
            // false.
            setChipSelect((byte) (csLevel >> 7));
            return false;
        }
        // A zero byte follows the length when data bits are set and the firmware is 833 or above
        // or the chip is F-mode. The header's chunkLength counts only payload bytes.
        int extraBytes = ((chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2 || this.ch347Device.getSpiParams().getFirmwareVersion() >= 833) && this.ch347Device.getSpiParams().getDataBits() != 0) ? 1 : 0;
        int offset = 0;
        while (offset < length) {
            int chunkLength = offset + chunkSize > length ? length - offset : chunkSize;
            packet[0] = -60;
            packet[1] = (byte) ((chunkLength >> 0) & 255);
            packet[2] = (byte) ((chunkLength >> 8) & 255);
            int headerLength = 3;
            if (extraBytes != 0) {
                packet[3] = 0;
                headerLength = 4;
            }
            System.arraycopy(payload, offset, packet, headerLength, chunkLength);
            if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packet, headerLength + chunkLength)) {
                byte[] reply = new byte[64];
                if (UsbTransfer.readBulk(this.chipType, this.connection, this.endpoints.getInEndpoint(), reply) < 0) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    throw new SPIException("CH347SPI write bulk in fail#1");
                }
                offset += chunkLength;
            } else {
                if (!callerDrivesCs) {
                    setChipSelect((byte) (csLevel >> 7));
                }
                throw new SPIException("CH347SPI write bulk out fail#1");
            }
        }
        // The release is sent after the last chunk. The same release comes before each exception
        // above, so chip select is not left asserted when a transfer throws.
        if (!callerDrivesCs) {
            setChipSelect((byte) (csLevel >> 7));
        }
        return true;
    }

    /**
     * Optionally sends writeLength bytes from payload first, then asks for readLength bytes and
     * copies them into payload from index 0, overwriting what was sent. Returns the byte count
     * read, 0 when readLength < 1, or -1 on a bad reply. With callerDrivesCs false, chip select is
     * set from csLevel and released with csLevel >> 7 on every exit path.
     */
    public int readData(boolean callerDrivesCs, int csLevel, int writeLength, int readLength, byte[] payload) throws SPIException {
        byte[] packet = new byte[8192];
        int totalRead = 0;
        if (!callerDrivesCs && !setChipSelect((byte) csLevel)) {
            setChipSelect((byte) (csLevel >> 7));
            return -1;
        }
        // This is the same extra-byte test that writeData and writeReadData use.
        boolean hasExtraByte = (chipType == ChipType.CH347F_MODE_1 || chipType == ChipType.CH347F_MODE_2 || this.ch347Device.getSpiParams().getFirmwareVersion() >= 833) && this.ch347Device.getSpiParams().getDataBits() != 0;
        // Write phase: the whole writeLength goes in one frame without chunking. The 8192-byte
        // packet bounds it at 8188 bytes with the extra byte and 8189 without it.
        if (writeLength != 0) {
            packet[0] = -62;
            packet[1] = (byte) (writeLength & 255);
            packet[2] = (byte) ((writeLength >> 8) & 255);
            int headerLength = 3;
            if (hasExtraByte) {
                packet[3] = 0;
                headerLength = 4;
            }
            System.arraycopy(payload, 0, packet, headerLength, writeLength);
            int frameLength = headerLength + writeLength;
            if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packet, frameLength)) {
                byte[] reply = new byte[frameLength];
                // The reply length is not compared with the frame. Only a negative read, or a
                // first byte other than the command, counts as failure.
                if (UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), reply, frameLength) < 0) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    throw new SPIException("CH347SPI read bulk in fail#1");
                } else if (reply[0] != -62) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    return -1;
                }
            } else {
                if (!callerDrivesCs) {
                    setChipSelect((byte) (csLevel >> 7));
                }
                throw new SPIException("CH347SPI read bulk out fail#1");
            }
        }
        // A readLength of 0 or less makes this a write-only call that returns 0.
        if (readLength < 1) {
            if (!callerDrivesCs) {
                setChipSelect((byte) (csLevel >> 7));
            }
            return 0;
        }
        // Read request: command -61, body length 4, then readLength as a 32-bit little-endian
        // value.
        packet[0] = -61;
        packet[1] = 4;
        packet[2] = 0;
        packet[3] = (byte) ((readLength >> 0) & 255);
        packet[4] = (byte) ((readLength >> 8) & 255);
        packet[5] = (byte) ((readLength >> 16) & 255);
        packet[6] = (byte) ((readLength >> 24) & 255);
        if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packet, 7)) {
            // Reply packets hold at most maxDataLength bytes each, rounded up. Example:
            // readLength = 1200 with 507 gives (507 + 1200 - 1) / 507 = 3 packets. maxDataLength
            // comes from initSpi, so that must run first.
            int packetCount = ((this.ch347Device.getSpiParams().getTransferConfig().getMaxDataLength() + readLength) - 1) / this.ch347Device.getSpiParams().getTransferConfig().getMaxDataLength();
            for (int packetIndex = 0; packetIndex < packetCount; packetIndex++) {
                int replySize = this.ch347Device.getSpiParams().getTransferConfig().getMaxDataLength() + 3;
                byte[] reply = new byte[replySize];
                int readBulkLength = UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), reply, replySize);
                // Data starts after the 3 header bytes, or after 4 when the extra byte is in use.
                int headerLength = (hasExtraByte ? 1 : 0) + 3;
                if (readBulkLength < 0) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    throw new SPIException("CH347SPI read bulk in fail#2");
                } else if (readBulkLength < headerLength) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    return -1;
                } else if (reply[0] != -61) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    return -1;
                } else {
                    // The byte count is 16-bit little-endian, and the mask keeps a sign-extended
                    // byte 2 from going negative. Example: bytes 0xFB and 0x01 give 251 + 256 =
                    // 507. payload must have room for every count the device reports.
                    int dataLength = (reply[1] & 255) + ((reply[2] << 8) & 65280);
                    System.arraycopy(reply, headerLength, payload, totalRead, dataLength);
                    totalRead += dataLength;
                }
            }
            if (!callerDrivesCs) {
                setChipSelect((byte) (csLevel >> 7));
            }
            // totalRead is the sum of the counts the device reported, and it can differ from
            // readLength.
            return totalRead;
        }
        if (!callerDrivesCs) {
            setChipSelect((byte) (csLevel >> 7));
        }
        throw new SPIException("CH347SPI read bulk out fail#2");
    }

    /**
     * Full-duplex exchange of size bytes (1..4096). The bytes read replace the contents of
     * payload, and the rest of payload is zeroed. With 16-bit data, size must be even.
     */
    public boolean writeReadData(boolean callerDrivesCs, int csLevel, int size, byte[] payload) throws SPIException {
        byte[] packet = new byte[8192];
        byte[] received = new byte[8192];
        int receivedLength = 0;
        int extraBytes = 0;
        boolean newerDevice = false;
        // A size outside 1 to 4096 returns false with nothing sent.
        if (size >= 1 && size <= 4096) {
            // Newer means firmware 833 or above, or an F-mode chip. This same test decides the
            // extra header byte.
            if (this.ch347Device.getSpiParams().getFirmwareVersion() >= 833 || this.chipType == ChipType.CH347F_MODE_1 || this.chipType == ChipType.CH347F_MODE_2) {
                newerDevice = true;
            }
            if (newerDevice && this.ch347Device.getSpiParams().getDataBits() != 0) {
                if (size % 2 != 0) {
                    return false;
                }
                extraBytes = 1;
            }
            if (newerDevice & !this.ch347Device.getSpiParams().isChunkedTransfer()) {
                // Single transfer; the chip select is driven by flags in the length field
                packet[0] = -62;
                if (!callerDrivesCs) {
                    // Chip select is carried in the high bits of length byte 2: bits 7 and 6 for
                    // CS1, bits 5 and 4 for the second select. Example: size 300 on CS1 gives byte
                    // 1 = 44 and byte 2 = 1 | 192 = 193. With callerDrivesCs true these bits stay
                    // clear, and setChipSelect is never called on this path.
                    if ((this.ch347Device.getSpiParams().getTransferConfig().getSpiConfig().getiChipSelect() & 32768) != 0) {
                        packet[1] = (byte) ((size >> 0) & 255);
                        packet[2] = (byte) ((((size >> 8) & 255) | 32) | 16);
                    } else {
                        packet[1] = (byte) ((size >> 0) & 255);
                        packet[2] = (byte) ((((size >> 8) & 255) | 128) | 64);
                    }
                } else {
                    packet[1] = (byte) ((size >> 0) & 255);
                    packet[2] = (byte) ((size >> 8) & 255);
                }
                int headerLength = 3;
                if (extraBytes != 0) {
                    packet[3] = 0;
                    headerLength = 4;
                }
                System.arraycopy(payload, 0, packet, headerLength, size);
                int frameLength = headerLength + size;
                if (UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packet, frameLength)) {
                    byte[] reply = new byte[frameLength];
                    // The reply must be exactly as long as the frame. The reply's own length
                    // field, not size, decides how many bytes reach payload.
                    if (UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), reply, frameLength) != frameLength) {
                        throw new SPIException("CH347SPI write read bulk in fail#1");
                    }
                    if (reply[0] != -62) {
                        return false;
                    }
                    short dataLength = FormatUtil.bytesToShortLittleEndian(reply, 1);
                    // payload is cleared first, so any bytes beyond dataLength read back as zero.
                    Arrays.fill(payload, (byte) 0);
                    System.arraycopy(reply, 3 + extraBytes, payload, 0, dataLength);
                    return true;
                } else {
                    throw new SPIException("CH347SPI write read bulk out fail#1");
                }
            }
            // Chunked path, used for older devices or when chunking is on. Chip select is asserted
            // once around all chunks, and a failed assert returns false at once.
            if (!callerDrivesCs && !setChipSelect((byte) csLevel)) {
                return false;
            }
            short dataLength;
            // Each chunk carries maxDataLength minus the extra byte. Example: size 1200 with the
            // extra byte gives chunks of 506, 506 and 188. The offset advances by the count the
            // device reports, not by chunkLength.
            for (int offset = 0; offset < size; offset += dataLength) {
                int chunkLength;
                if ((this.ch347Device.getSpiParams().getTransferConfig().getMaxDataLength() + offset) - extraBytes > size) {
                    chunkLength = size - offset;
                } else {
                    chunkLength = this.ch347Device.getSpiParams().getTransferConfig().getMaxDataLength() - extraBytes;
                }
                packet[0] = -62;
                packet[1] = (byte) ((chunkLength >> 0) & 255);
                packet[2] = (byte) ((chunkLength >> 8) & 255);
                int headerLength = 3;
                if (extraBytes != 0) {
                    packet[3] = 0;
                    headerLength = 4;
                }
                System.arraycopy(payload, offset, packet, headerLength, chunkLength);
                int frameLength = headerLength + chunkLength;
                if (!UsbTransfer.bulkWriteAll(this.chipType, this.connection, this.endpoints.getOutEndpoint(), packet, frameLength)) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    throw new SPIException("CH347SPI write read bulk out fail#2");
                }
                byte[] reply = new byte[frameLength];
                // Each chunk's reply must match its frame length exactly, as in the single-frame
                // path.
                if (UsbTransfer.readBulkLength(this.chipType, this.connection, this.endpoints.getInEndpoint(), reply, frameLength) != frameLength) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    throw new SPIException("CH347SPI write read bulk in fail#2");
                } else if (reply[0] != -62) {
                    if (!callerDrivesCs) {
                        setChipSelect((byte) (csLevel >> 7));
                    }
                    return false;
                } else {
                    dataLength = FormatUtil.bytesToShortLittleEndian(reply, 1);
                    // Replies collect in received because payload still holds bytes not yet sent.
                    System.arraycopy(reply, extraBytes + 3, received, receivedLength, dataLength);
                    receivedLength += dataLength;
                }
            }
            if (!callerDrivesCs) {
                setChipSelect((byte) (csLevel >> 7));
            }
            // payload is cleared and refilled with the collected reply bytes only after every
            // chunk has been exchanged.
            Arrays.fill(payload, (byte) 0);
            System.arraycopy(received, 0, payload, 0, receivedLength);
            return true;
        }
        return false;
    }

    /**
     * Must run before any other method, since every command reads these fields. endpoints is taken
     * from chipEntity's SPI entry.
     */
    public void initialize(@NonNull ChipEntity chipEntity, @NonNull UsbDeviceConnection usbDeviceConnection, @NonNull UsbDevice usbDevice, @NonNull ChipType chipType) {
        this.ch347Device = chipEntity;
        this.connection = usbDeviceConnection;
        this.usbDevice = usbDevice;
        this.chipType = chipType;
        this.endpoints = chipEntity.getSpiEntry();
    }
}
