/*
 * Keeps one process-wide registry of open CH341 devices and routes parallel, EPP, MEM, GPIO, I2C,
 * EEPROM and SPI calls to the Ch341Device held for a given UsbDevice. init must run first. It
 * fetches the UsbManager, creates the connection map and registers a broadcast receiver, whose
 * attach, detach and permission events come back through the IUsbStateChange methods at the end.
 * openDevice adds a device to the map once permission is granted. Each chip operation looks the
 * device up there and throws CH341LibException if it is absent or, where the method checks them,
 * if an argument is out of range; otherwise it returns the device's own result. Detach events and
 * close remove entries and close their devices.
 */
package cn.zenmerel.ch341lib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch341lib.exception.CH341LibException;
import cn.zenmerel.ch347lib.base.i2c.EEPROM_TYPE;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

import app.usb.Ch341Device;
import usb.UsbDeviceFilter;
import usb.UsbStateReceiver;
import util.DebugLog;
import util.UsbManagerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CH341管理类，实现了CH341设备的枚举、连接、断开等基本操作
 */
public class CH341Manager implements IUsbStateChange {
    /**
     * Volatile so that a thread which reads a non-null value outside the lock in getInstance also
     * sees a fully built manager; without it the double-checked locking below could hand out a
     * half-constructed object.
     */
    private static volatile CH341Manager instance = null;

    /**
     * 内部唯一实例
     */
    public static CH341Manager getInstance() {
        // The unsynchronized first check lets every call after creation return without taking the
        // class lock.
        if (instance == null) {
            synchronized (CH341Manager.class) {
                // Checked again under the lock, so two threads that both passed the outer check
                // still get one manager.
                if (instance == null) {
                    instance = new CH341Manager();
                }
            }
        }
        return instance;
    }

    /**
     * 请求设备权限用的requestCode
     */
    private final AtomicInteger permissionRequestCode = new AtomicInteger(111);
    /**
     * Only one listener is held. Each setUsbStateListener call replaces the previous one, and the
     * three callbacks at the end forward to it only when it is non-null.
     */
    private IUsbStateChange stateListener;

    // 已连接的设备列表
    protected HashMap<UsbDevice, Ch341Device> connections;
    // 管理器
    protected UsbManager usbManager;

    //usb事件监听器
    private UsbStateReceiver usbStateReceiver;
    //是否已经注册了usb事件监听器
    private boolean receiverRegistered = false;

    /**
     * 注册usb事件监听器，监听usb设备的连接、断开事件
     */
    private void registerUsbReceiver(@NonNull Context context) {
        // Makes repeated init calls harmless: the receiver is registered once, until
        // unregisterUsbReceiver clears the flag.
        if (receiverRegistered) {
            return;
        }
        // The receiver is registered for three actions only: device attached, device detached, and
        // the custom permission action string added below.
        IntentFilter intentFilter = new IntentFilter();
        //usb设备接入事件
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        //usb设备拔出事件
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        //usb设备授权
        intentFilter.addAction("cn.zenmerel.uartlib.permission");

        // A fresh receiver is created on each registration, so after close and a new init the
        // earlier instance is no longer referenced here.
        usbStateReceiver = new UsbStateReceiver();
        // Android 13及以上需要指定接收器是否导出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and broadcasts from this
            // app. The flag and this three-argument overload are used only on versions where the
            // constant is defined, hence the version check.
            context.registerReceiver(usbStateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbStateReceiver, intentFilter);
        }
        // The receiver's events are routed back to this manager, which filters them for CH341
        // devices before passing them to the app's listener.
        usbStateReceiver.setListener(this);

        receiverRegistered = true;
    }

    /**
     * 注销usb事件监听器
     */
    private void unregisterUsbReceiver(@NonNull Context context) {
        // Calling close before init, or calling it twice, returns here instead of unregistering a
        // receiver that is not registered, which Android rejects with IllegalArgumentException.
        if (!receiverRegistered) {
            return;
        }
        context.unregisterReceiver(usbStateReceiver);
        // Clearing the flag lets a later init register a new receiver.
        receiverRegistered = false;
    }

    /**
     * 处理设备断开连接（被动断开），非用户主动断开
     *
     * @param device 设备对象
     */
    private void passiveDisconnect(@NonNull UsbDevice device) {
        DebugLog.logDebug("passive disconnect " + device.getDeviceName());
        // Reached from usbDeviceDetach. A detached device that was never opened has no entry, so
        // the call only writes the log line.
        Ch341Device chDevice = connections.get(device);
        if (null != chDevice) {
            // The device is closed before its entry is dropped, so the map never loses the only
            // reference to a device that is still open.
            chDevice.close();
            connections.remove(device);
        }
    }


    /**
     * 在app的入口初始化sdk
     */
    public void init(Application application) {
        //获取UsbManager
        usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        //存放usb设备
        // A second call keeps the map, so the devices already open stay reachable.
        if (connections == null) {
            connections = new HashMap<>();
        }
        //注册usb事件监听
        registerUsbReceiver(application);
    }


    /**
     * 用于获取设备列表
     *
     * @return All the connected UsbDevice
     */
    public ArrayList<UsbDevice> enumDevice() throws CH341LibException {
        // usbManager is set only by init, so a null here means init has not run, and the method
        // throws instead of returning an empty list.
        if (usbManager != null) {
            // The list comes from UsbDeviceFilter applied to this manager's UsbManager; it does
            // not depend on which devices are in the connection map.
            return UsbDeviceFilter.listSpiDevices(usbManager);
        }
        throw new CH341LibException("invoke method init() firstly in Application");
    }

    /**
     * 查询设备是否有权限
     *
     * @param usbDevice 设备
     * @return true，有权限； false，无权限
     */
    public boolean hasPermission(@NonNull UsbDevice usbDevice) throws CH341LibException {
        if (usbManager != null) {
            return UsbManagerHelper.hasDevicePermission(usbManager, usbDevice);
        }
        throw new CH341LibException("invoke method init() firstly");
    }

    /**
     * 请求设备权限。
     *
     * @param context   用于显示请求弹窗
     * @param usbDevice 设备
     */
    public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws CH341LibException {
        if (usbManager != null) {
            // A request is sent only when permission is missing, so a device that already has
            // permission uses no request code. Each request that is sent takes the next code from
            // the counter: the first uses 111, the next 112, and so on.
            if (!UsbManagerHelper.hasDevicePermission(usbManager, usbDevice)) {
                UsbManagerHelper.requestDevicePermission(usbManager, context, usbDevice, permissionRequestCode.getAndIncrement());
            }
            return;
        }
        throw new CH341LibException("invoke method init() firstly");
    }

    /**
     * 连接设备。连接成功或已连接时返回true
     */
    public boolean openDevice(@NonNull UsbDevice usbDevice) throws CH341LibException, NoPermissionException, ChipException {
        if (usbManager != null) {
            // Permission is checked on the UsbManager directly. Without it the method throws
            // NoPermissionException rather than returning false, so callers must obtain the grant
            // through requestPermission first.
            if (usbManager.hasPermission(usbDevice)) {
                // An entry whose device reports itself initialized counts as open, so opening
                // twice returns true without building a second Ch341Device.
                if (isConnected(usbDevice)) {
                    //已经连接
                    return true;
                }

                Ch341Device chDevice = new Ch341Device(usbManager, usbDevice);
                // initialize runs before the put, so if it throws, the device is never added to
                // the map and later calls treat it as not connected.
                chDevice.initialize();
                connections.put(usbDevice, chDevice);
                return true;
            }
            throw new NoPermissionException("No permission: " + usbDevice.toString());
        }
        throw new CH341LibException("invoke method init() firstly in Application");
    }

    /**
     * 设置USB状态监听器，用于监听CH34x设备接入与拔出，以及CH34x设备的授权状态
     *
     * @param listener USB状态监听器
     */
    public void setUsbStateListener(@NonNull IUsbStateChange listener) {
        // A second call replaces the first listener rather than adding another.
        stateListener = listener;
    }

    /**
     * 可用于读取CH34X固件版本
     *
     * @param usbDevice 设备对象
     */
    public byte[] CH34x_GetChipVersion(@NonNull UsbDevice usbDevice) throws CH341LibException {
        // Like every CH34x method below, the lookup uses the UsbDevice as the map key, so callers
        // must pass a device equal to the one given to openDevice.
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            return chDevice.readChipData();
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置并行口模式
     *
     * @param usbDevice 设备对象
     * @param iMode     并行口模式
     */
    public boolean CH34xSetParaMode(@NonNull UsbDevice usbDevice, byte iMode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Only modes 0, 1 and 2 pass. A value such as 3 or -1 is rejected with Parameter error
            // before anything reaches the device.
            if (iMode >= 0 && iMode <= 2) {
                return chDevice.setParaMode(iMode);
            } else {
                throw new CH341LibException("Parameter error");
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 初始化并行口
     *
     * @param usbDevice 设备对象
     * @param iMode     并行口模式
     */
    public boolean CH34xInitParallel(@NonNull UsbDevice usbDevice, byte iMode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Uses the same 0 to 2 range check as CH34xSetParaMode.
            if (iMode >= 0 && iMode <= 2) {
                return chDevice.initParallel(iMode);
            } else {
                throw new CH341LibException("Parameter error");
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 并口从EPP/EPC硬件接口读取数据
     *
     * @param usbDevice 设备对象
     * @param oBuffer   用于缓冲读出数据的缓冲区
     * @param iLen      准备读出的数据的字节数,返回后是实际读出的字节数
     * @param iMode     可选不同模式
     */
    public boolean CH34xEppRead(@NonNull UsbDevice usbDevice, byte[] oBuffer, int iLen, byte iMode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // iLen must fit in the buffer and the mode must be 0 or 1. With a 64-byte buffer, an
            // iLen of 64 passes and 65 throws; an iLen of 0 passes and is handed on unchanged.
            if (oBuffer == null || iLen > oBuffer.length || iLen < 0 || iMode < 0 || iMode > 1) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppRead(oBuffer, iLen, iMode);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 并口向EPP/EPC硬件接口写出数据
     *
     * @param usbDevice 设备对象
     * @param iBuffer   准备写出数据的缓冲区
     * @param iLen      准备写出的数据的字节数,返回后是实际写出的字节数
     * @param iMode     可选不同模式
     */
    public boolean CH34xEppWrite(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen, byte iMode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Applies the same checks as CH34xEppRead, here to the source buffer.
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0 || iMode < 0 || iMode > 1) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppWrite(iBuffer, iLen, iMode);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 向并口写出EPP数据
     *
     * @param usbDevice 设备对象
     * @param iBuffer   准备写出数据的缓冲区
     * @param iLen      准备写出的数据的字节数,返回后是实际写出的字节数
     */
    public boolean CH34xEppWriteData(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // There is no mode argument, so only the buffer and the length are checked; any length
            // from 0 up to iBuffer.length is allowed.
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppWriteData(iBuffer, iLen);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 从并口读取EPP数据,把数据写入到iBuffer
     *
     * @param usbDevice 设备对象
     * @param iBuffer   存放读取数据的缓冲区
     * @param iLen      准备读取的数据的字节数,返回后是实际读取的字节数
     */
    public boolean CH34xEppReadData(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppReadData(iBuffer, iLen);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * EPP写地址
     *
     * @param usbDevice 设备对象
     * @param iBuffer   准备写出数据的缓冲区
     * @param iLen      准备写出的数据的字节数
     */
    public boolean CH34xEppWriteAddr(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppWriteAddr(iBuffer, iLen);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 读EPP地址,把数据写入到iBuffer
     *
     * @param usbDevice 设备对象
     * @param iBuffer   存放读取数据的缓冲区
     * @param iLen      准备读取的数据的字节数,返回后是实际读取的字节数
     */
    public boolean CH34xEppReadAddr(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.eppReadAddr(iBuffer, iLen);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 向EPP/EPC硬件接口设置地址
     *
     * @param usbDevice 设备对象
     * @param iAddr     准备设置的地址
     */
    public boolean CH34xEppSetAddr(@NonNull UsbDevice usbDevice, int iAddr) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Any non-negative int passes. No upper limit on the address is checked here, so a
            // value such as 0x1FF is passed on unchanged.
            if (iAddr >= 0) {
                return chDevice.eppSetAddr(iAddr);
            } else {
                throw new CH341LibException("Parameter error");
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置超时时间
     *
     * @param usbDevice 设备对象
     * @param iWriteTimeout 写超时
     * @param iReadTimeout  读超时
     */
    public void CH34xSetTimeout(@NonNull UsbDevice usbDevice, int iWriteTimeout, int iReadTimeout) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // A timeout of zero passes the check for either direction; a negative value throws
            // before the device is touched.
            if (iWriteTimeout >= 0 && iReadTimeout >= 0) {
                chDevice.setTimeout(iWriteTimeout, iReadTimeout);
            } else {
                throw new CH341LibException("Parameter error");
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 初始化MEM模式
     *
     * @param usbDevice 设备对象
     */
    public boolean CH34xInitMEM(@NonNull UsbDevice usbDevice) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // There are no arguments to check, so the result is whatever initMem reports.
            return chDevice.initMem();
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 从并口EPP/MEM读数据
     *
     * @param usbDevice 设备对象
     * @param oBuffer   准备读取数据的缓冲区
     * @param iLen      准备读取的数据的字节数,返回后是实际读取的字节数
     * @param Mode      可选不同模式
     */
    public boolean CH34xMEMReadData(@NonNull UsbDevice usbDevice, byte[] oBuffer, int iLen, byte Mode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Follows the same rules as the EPP transfers: iLen must be between 0 and
            // oBuffer.length, and Mode must be 0 or 1.
            if (oBuffer == null || iLen > oBuffer.length || iLen < 0 || Mode < 0 || Mode > 1) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.memReadData(oBuffer, iLen, Mode);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 向并口写出数据
     *
     * @param usbDevice 设备对象
     * @param iBuffer   准备写出数据的缓冲区
     * @param iLen      准备写出的数据的字节数,返回后是实际写出的字节数
     * @param Mode      可选不同模式
     */
    public boolean CH34xMEMWriteData(@NonNull UsbDevice usbDevice, byte[] iBuffer, int iLen, byte Mode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Applies the same checks as CH34xMEMReadData, here to the source buffer.
            if (iBuffer == null || iLen > iBuffer.length || iLen < 0 || Mode < 0 || Mode > 1) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.memWriteData(iBuffer, iLen, Mode);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 并口初始化为SPI接口
     *
     * @param usbDevice 设备对象
     * @param iMode     SPI模式
     */
    public boolean CH34xSetStream(@NonNull UsbDevice usbDevice, byte iMode) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // iMode is passed on without any range check here.
            return chDevice.setStream(iMode);
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 设置延时
     *
     * @param usbDevice 设备对象
     * @param iDelay    延时时间
     * @return 返回是否设置成功
     */
    public boolean CH34xSetDelaymS(@NonNull UsbDevice usbDevice, int iDelay) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // A delay of 0 passes the check; negative values throw.
            if (iDelay >= 0) {
                return chDevice.setDelayMs(iDelay);
            } else {
                throw new CH341LibException("Parameter error");
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 获取输入数据
     *
     * @param usbDevice 设备对象
     * @return 返回CH34X设备的D5-D0,或D6-D0或D7-D0
     */
    public int CH34xGetInput(@NonNull UsbDevice usbDevice) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Nothing is validated; the value comes straight from getInput.
            return chDevice.getInput();
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置输出数据
     *
     * @param usbDevice 设备对象
     * @param iEnable   数据使能端,对应的位为1时,表示需要设置对应数据位所对应的引脚
     * @param iSetDirOut 设置引脚的方向也就是输入/输出,为1时设置对应的引脚为输出,否则为输入;位0~2依次对应DCK/DOUT2,D3~D5
     * @param iSetDataOut 设置输出信号引脚对应的数据是0还是1
     */
    public boolean CH34xSetOutput(@NonNull UsbDevice usbDevice, int iEnable, int iSetDirOut, int iSetDataOut) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Only negative masks are rejected. There is no upper bound, so a value such as 0xFFFF
            // reaches setOutput as given.
            if (iEnable < 0 || iSetDirOut < 0 || iSetDataOut < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.setOutput(iEnable, iSetDirOut, iSetDataOut);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置D5-D0
     *
     * @param usbDevice 设备对象
     * @param iSetDirOut 设置引脚的方向也就是输入/输出,为1时设置对应的引脚为输出,否则为输入;位0~2依次对应DCK/DOUT2,D3~D5
     * @param iSetDataOut 设置输出信号引脚对应的数据是0还是1
     */
    public boolean CH34xSet_D5_D0(@NonNull UsbDevice usbDevice, byte iSetDirOut, byte iSetDataOut) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // The parameters are signed bytes, so only 0 to 127 pass. A mask with bit 7 set, such
            // as (byte) 0x80, equals -128 and throws.
            if (iSetDirOut < 0 || iSetDataOut < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.setPins(iSetDirOut, iSetDataOut);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 流I2C接口,先写后读
     * @param usbDevice 设备对象
     * @param addr 从机地址
     * @param iWriteBuffer 准备写出到从机的数据
     * @param iReadLength 准备读取数据的长度
     * @param oReadBuffer 存放从机读出数据的缓冲区
     */
    public boolean CH34xStreamI2C(@NonNull UsbDevice usbDevice, int addr, byte[] iWriteBuffer, int iReadLength, byte[] oReadBuffer) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Unlike the other transfer methods, this one checks no argument: null buffers,
            // negative lengths and any address go straight to streamI2c.
            return chDevice.streamI2c(addr, iWriteBuffer, iReadLength, oReadBuffer);
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * I2c外接EEPROM数据读取
     *
     * @param usbDevice 设备对象
     * @param iInitStatus EEPROM类型
     * @param addr        数据地址
     * @param iLen        准备读取数据的长度
     * @param oBuffer     存放读出数据的缓冲区
     */
    public boolean CH34xReadEEPROM(@NonNull UsbDevice usbDevice, EEPROM_TYPE iInitStatus, int addr, int iLen, byte[] oBuffer) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Rejects a null EEPROM type, a negative address and a length outside 0 to
            // oBuffer.length. No upper bound on the address is checked here.
            if (iInitStatus == null || addr < 0 || oBuffer == null || iLen > oBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.readEeprom(iInitStatus, addr, iLen, oBuffer);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * I2c外接EEPROM数据写入
     *
     * @param usbDevice 设备对象
     * @param iInitStatus EEPROM类型
     * @param addr        数据地址
     * @param iLen        准备写入的数据的长度
     * @param iBuffer     准备写入的数据
     */
    public boolean CH34xWriteEEPROM(@NonNull UsbDevice usbDevice, EEPROM_TYPE iInitStatus, int addr, int iLen, byte[] iBuffer) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Applies the same checks as CH34xReadEEPROM, here to the data to be written.
            if (iInitStatus == null || addr < 0 || iBuffer == null || iLen > iBuffer.length || iLen < 0) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.writeEeprom(iInitStatus, addr, iLen, iBuffer);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * SPI4 设置cs0/cs1的片选 接口数据流
     *
     * @param usbDevice 设备对象
     * @param iChipSelect 该字节的位7设置忽略CS1引脚,该字节的位6为1时忽略CS2引脚,该字节的位5为0时Dout引脚在流结束时保持原状,该字节的位1为1时片选选择CS2引脚,该字节的位0为1时片选选择CS1引脚
     * @param iLength 准备读取的或者写入的数据个数,该命令不含长度为1的片选(CS0或者CS1或者CS2或者CS3)
     * @param ioBuffer 用作SPI的输入输出数据
     */
    public boolean CH34xStreamSPI4(@NonNull UsbDevice usbDevice, int iChipSelect, int iLength, byte[] ioBuffer) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // ioBuffer carries data in both directions, so iLength only has to fit in it.
            // iChipSelect is passed on unchecked.
            if (iLength < 0 || ioBuffer == null || iLength > ioBuffer.length) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.streamSpi4(iChipSelect, iLength, ioBuffer);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * SPI5 设置cs0/cs1的片选 接口数据流
     * @param usbDevice 设备对象
     * @param iChipSelect 该字节的位7设置忽略CS1引脚,该字节的位6为1时忽略CS2引脚,该字节的位5为0时Dout引脚在流结束时保持原状,该字节的位1为1时片选选择CS2引脚,该字节的位0为1时片选选择CS1引脚
     * @param iLength 准备读取的或者写入的数据个数,该命令不含长度为1的片选(CS0或者CS1或者CS2或者CS3)
     * @param iBuffer 用作SPI的写数据从机上读取出的数据
     * @param oBuffer 用作SPI的读数据 从机上写入数据
     */
    public boolean CH34xStreamSPI5(@NonNull UsbDevice usbDevice, int iChipSelect, int iLength, byte[] iBuffer, byte[] oBuffer) throws CH341LibException {
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            // Both buffers must hold iLength bytes. With a 32-byte iBuffer and a 16-byte oBuffer,
            // an iLength of 16 passes and 17 throws.
            if (iLength < 0 || iBuffer == null || oBuffer == null || iLength > iBuffer.length || iLength > oBuffer.length) {
                throw new CH341LibException("Parameter error");
            } else {
                return chDevice.streamSpi5(iChipSelect, iLength, iBuffer, oBuffer);
            }
        } else {
            throw new CH341LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 判断usbDevice是否已连接
     */
    public boolean isConnected(@NonNull UsbDevice usbDevice) {
        // A device that is in the map but whose Ch341Device is not initialized counts as not
        // connected here, although getConnectedDevices still lists it.
        Ch341Device chDevice = connections.get(usbDevice);
        if (null == chDevice) {
            return false;
        } else {
            return chDevice.isInitialized();
        }
    }

    /**
     * 获取已连接的设备列表
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        Set<UsbDevice> devices = connections.keySet();
        // Copies the keys into a new list, so the caller can iterate over it while entries are
        // removed. The order follows HashMap iteration and is not guaranteed.
        ArrayList<UsbDevice> deviceList = new ArrayList<>(devices);
        DebugLog.logDebug("current connected device count：" + deviceList.size());
        return deviceList;
    }


    /**
     * 断开usbDevice
     */
    public void closeDevice(@NonNull UsbDevice usbDevice) {
        DebugLog.logDebug("disconnect " + usbDevice.getDeviceName());
        // An unknown device causes nothing beyond the log line, so closing the same device twice
        // is harmless.
        Ch341Device chDevice = connections.get(usbDevice);
        if (null != chDevice) {
            chDevice.close();
            connections.remove(usbDevice);
        }
    }

    /**
     * 断开与所有usb设备的连接
     */
    public void close(@NonNull Context context) {
        // Works on a copy of the keys because closeDevice removes entries; removing while
        // iterating over keySet directly would throw ConcurrentModificationException.
        ArrayList<UsbDevice> connectedDevices = getConnectedDevices();
        for (UsbDevice usbDevice : connectedDevices) {
            closeDevice(usbDevice);
        }
        // The receiver is unregistered only after every device is closed, so a later init starts
        // with an empty map and a new receiver.
        unregisterUsbReceiver(context);
    }


    @Override
    public void usbDeviceDetach(UsbDevice device) {
        // Events for devices that are not CH341 stop here and never reach the connection map or
        // the listener.
        if (!ChipDetector.isCh341(device)) {
            return;
        }
        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s detach", device.getDeviceName()));
        //拔出时，自动关闭连接
        passiveDisconnect(device);
        // The entry is closed and removed before the listener runs, so isConnected already returns
        // false inside the callback.
        if (null != stateListener) {
            stateListener.usbDeviceDetach(device);
        }
    }

    @Override
    public void usbDeviceAttach(UsbDevice device) {
        if (!ChipDetector.isCh341(device)) {
            return;
        }
        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s attach", device.getDeviceName()));
        // An attach event only notifies the listener. The device is not opened, so the app still
        // has to request permission and call openDevice.
        if (null != stateListener) {
            stateListener.usbDeviceAttach(device);
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice device, boolean allow) {
        if (!ChipDetector.isCh341(device)) {
            return;
        }
        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s request permission result:" + allow, device.getDeviceName()));
        // The permission result is only logged and forwarded; a grant does not open the device.
        if (null != stateListener) {
            stateListener.usbDevicePermission(device, allow);
        }
    }
}
