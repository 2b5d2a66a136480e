/*
 * Manages CH347 USB devices for an Android app. init fetches the UsbManager and registers a
 * broadcast receiver that reports attach, detach and permission results back to this object.
 * Callers then enumerate devices, check or request permission and open a device, which builds a
 * Ch347Device, initialises its chip and stores it in a map keyed by UsbDevice. Every UART and GPIO
 * call looks the device up in that map and throws CH347LibException if it is absent. Receiver
 * events for unsupported chips are dropped; the others close a detached device and then go to the
 * optional listener, and close shuts every open device before unregistering the receiver.
 */
package cn.zenmerel.ch347lib;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.base.uart.SerialDataCallback;
import cn.zenmerel.ch347lib.callback.IUsbStateChange;
import cn.zenmerel.ch347lib.chip.ChipDetector;
import cn.zenmerel.ch347lib.core.Ch347Device;
import cn.zenmerel.ch347lib.exception.CH347LibException;
import cn.zenmerel.ch347lib.exception.ChipException;
import cn.zenmerel.ch347lib.exception.GPIOException;
import cn.zenmerel.ch347lib.exception.NoPermissionException;
import cn.zenmerel.ch347lib.exception.UartException;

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
 * Declared abstract, so callers work through a subclass; it implements IUsbStateChange itself so
 * the receiver can report straight back to it.
 */
public abstract class AbstractManager implements IUsbStateChange {

    /**
     * Set only after registerReceiver returns, so a failed registration leaves it false and a
     * later init tries again.
     */
    private boolean receiverRegistered = false;    //UsbStateReceiver是否注册了，防止重复注册
    /**
     * Null until init runs; every method that needs it throws CH347LibException while it is null.
     */
    protected UsbManager usbManager;
    /**
     * Holds one Ch347Device per opened UsbDevice; an entry is added only after initChip succeeds
     * and removed by closeDevice or a detach event, and isConnected is just membership in this
     * map.
     */
    protected HashMap<UsbDevice, Ch347Device> connections;
    private UsbStateReceiver usbReceiver;
    /**
     * getAndIncrement hands out 110 for the first request sent, 111 for the next, so each
     * permission request gets its own code.
     */
    private AtomicInteger permissionRequestCode = new AtomicInteger(110);    //请求权限码
    /**
     * Only one listener is kept; it stays null until setUsbStateListener is called, and every
     * callback checks for that.
     */
    private IUsbStateChange mUsbStateListener;   //usb状态变化监听器

    public AbstractManager() {
        connections = new HashMap<>();
    }

    /**
     * 注册广播
     */
    private void registerUsbReceiver(@NonNull Context context) {
        // The private action is listed next to the two system actions so the same receiver also
        // gets broadcasts sent with it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);     //用于detect USB plug-in.
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);     //用于detect USB plugout.
        filter.addAction("cn.zenmerel.uartlib.permission");       //This is a private action
        this.usbReceiver = new UsbStateReceiver();
        //sdk 33 及以上使用带标志的注册方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.usbReceiver, filter);
        }
        this.receiverRegistered = true;

        //当USB设备变化时提供回调接口
        this.usbReceiver.setListener(this);
    }

    /**
     * 反注册广播
     */
    private void unregisterUsbReceiver(@NonNull Context context) {
        // Without this guard, calling close twice or before init would call unregisterReceiver on
        // a receiver that is not registered, which Android rejects with IllegalArgumentException.
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            context.unregisterReceiver(this.usbReceiver);
        }
    }

    /**
     * 被动关闭设备
     */
    private void disconnectPassively(@NonNull UsbDevice usbDevice) {
        DebugLog.logDebug("passive disconnect " + usbDevice.getDeviceName());
        // The key is the UsbDevice from the broadcast, so a match depends on UsbDevice equality
        // rather than on it being the same object passed to openDevice.
        Ch347Device device = this.connections.get(usbDevice);
        // A device that was never opened here has nothing to close, so the event only logs.
        if (device != null) {
            device.close();
            this.connections.remove(usbDevice);
        }
    }


    /**
     * 必须要先调用这个方法，在自定义Application实现初始化操作
     */
    public void init(@NonNull Application application) {
        // The Application context is used, so the receiver lives as long as the app rather than
        // one screen.
        this.usbManager = (UsbManager) application.getSystemService(Context.USB_SERVICE);
        // A repeated init refreshes usbManager but does not register a second receiver.
        if (!this.receiverRegistered) {
            registerUsbReceiver(application);
        }
    }

    /**
     * 枚举设备
     */
    public ArrayList<UsbDevice> enumDevice() throws CH347LibException {
        if (this.usbManager != null) {
            return UsbDeviceFilter.listSerialDevices(this.usbManager);
        } else {
            throw new CH347LibException("invoke method init() firstly in Application");
        }
    }

    /**
     * 查询usbDevice是否有权限
     */
    public boolean hasPermission(@NonNull UsbDevice usbDevice) throws CH347LibException {
        if (this.usbManager != null) {
            return UsbManagerHelper.hasDevicePermission(this.usbManager, usbDevice);
        } else {
            throw new CH347LibException("invoke method init() firstly");
        }
    }


    /**
     * 请求usbDevice权限
     */
    public void requestPermission(@NonNull Context context, @NonNull UsbDevice usbDevice) throws CH347LibException {
        if (this.usbManager != null) {
            // If permission is already held, no request is sent and the counter does not advance;
            // otherwise the outcome arrives later through usbDevicePermission.
            if (!UsbManagerHelper.hasDevicePermission(this.usbManager, usbDevice)) {
                UsbManagerHelper.requestDevicePermission(this.usbManager, context, usbDevice, this.permissionRequestCode.getAndIncrement());
            }
        } else {
            throw new CH347LibException("invoke method init() firstly");
        }
    }

    /**
     * 设置usb状态监听器
     */
    public void setUsbStateListener(@NonNull IUsbStateChange listener) {
        mUsbStateListener = listener;
    }


    /**
     * 打开对应的设备
     */
    public boolean openDevice(@NonNull UsbDevice usbDevice) throws CH347LibException, NoPermissionException, ChipException {
        if (this.usbManager != null) {
            // check permission
            if (this.usbManager.hasPermission(usbDevice)) {
                // Opening an open device returns true and keeps the existing Ch347Device without
                // running initChip again.
                if (isConnected(usbDevice)) {
                    return true;  //设备已经打开
                }

                Ch347Device ch347Device = new Ch347Device(this.usbManager, usbDevice);
                // initChip can throw ChipException; because put comes after it, a failed init
                // leaves the device out of connections.
                ch347Device.initChip();  //初始化芯片
                this.connections.put(usbDevice, ch347Device);
                return true;
            } else { //无权限
                throw new NoPermissionException("No permission: " + usbDevice.toString());
            }

        } else {
            throw new CH347LibException("invoke method init() firstly in Application");
        }

    }

    /**
     * 是否已连接
     */
    public boolean isConnected(@NonNull UsbDevice usbDevice) {
        return this.connections.containsKey(usbDevice);
    }

    /**
     * 获取当前已连接的设备
     */
    public ArrayList<UsbDevice> getConnectedDevices() {
        // A copy of the keys is returned, so callers such as close can iterate it while entries
        // are removed from the map.
        ArrayList<UsbDevice> deviceList = new ArrayList<>(this.connections.keySet());
        DebugLog.logDebug("current connected device count：" + deviceList.size());
        return deviceList;
    }


    /**
     * 设置串口数据回调,用于接收单片机数据
     */
    public void registerSerialDataCallback(@NonNull UsbDevice usbDevice, SerialDataCallback serialDataCallback) throws CH347LibException {
        // The callback is stored on that device's Ch347Device and replaces any earlier one; it is
        // passed on without a null check.
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            ch347Device.setSerialDataCallback(serialDataCallback);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 获取串口的数量
     */
    public int getSerialCount(@NonNull UsbDevice usbDevice) throws CH347LibException, UartException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            return ch347Device.getSerialCount();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置DTR
     */
    public boolean setDTR(@NonNull UsbDevice usbDevice, int index, boolean status) throws CH347LibException, UartException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            // The port count comes from the chip type, and valid indexes are 0 to count minus one:
            // with a count of 2, indexes 0 and 1 pass and 2 throws UartException with the message
            // "the usbDevice only has 2 COM".
            int serialCount = ch347Device.getChipEntity().getChipType().getSerialCount();
            if (index >= 0 && index < serialCount) {
                return ch347Device.setUartDtr(index, status);
            } else {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 设置RTS
     */
    public boolean setRTS(@NonNull UsbDevice usbDevice, int index, boolean status) throws CH347LibException, UartException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            int serialCount = ch347Device.getChipEntity().getChipType().getSerialCount();
            if (index >= 0 && index < serialCount) {
                return ch347Device.setUartRts(index, status);
            } else {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }

        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 设置串口参数
     *
     * @param baudRate  波特率
     * @param bFlow     是否流控
     */
    public boolean setSerialParameter(@NonNull UsbDevice usbDevice, int index, int baudRate, int dataBit, int stopBit, int parity, boolean bFlow) throws CH347LibException, UartException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            int serialCount = ch347Device.getChipEntity().getChipType().getSerialCount();
            if (index >= 0 && index < serialCount) {
                // Only the port index is checked here; baud rate, data bits, stop bits, parity and
                // flow control go to the device unchanged.
                return ch347Device.setUartConfig(index, baudRate, dataBit, stopBit, parity, bFlow);
            } else {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 写入串口数据
     *
     * @param byteArray     待写入的数据
     */
    public int writeSerialData(@NonNull UsbDevice usbDevice, int index, byte[] byteArray, int writeTimeout, int realWriteSize) throws CH347LibException, UartException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            int serialCount = ch347Device.getChipEntity().getChipType().getSerialCount();
            if (index >= 0 && index < serialCount) {
                // writeUart takes the size before the timeout, the reverse of this method's own
                // parameter order, and its return value is handed straight back.
                return ch347Device.writeUart(index, byteArray, realWriteSize, writeTimeout);
            } else {
                throw new UartException(String.format(Locale.getDefault(), "the usbDevice only has %d COM", serialCount));
            }

        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 查询设备支持的GPIO个数 返回8
     */
    public int queryGPIOCount(@NonNull UsbDevice usbDevice) throws Exception {
        // The lookup only confirms the device is open; the count is the fixed value 8 for every
        // device.
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            return 8;
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }

    /**
     * 获得所有GPIO信息
     */
    public GPIOStatus CH347GPIO_Get(@NonNull UsbDevice usbDevice) throws GPIOException, CH347LibException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            // Unlike the UART methods, the GPIO methods do no range check of their own.
            return ch347Device.getGpioStatus();
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 设置gpio引脚数值和方向
     */
    public boolean CH347GPIO_Set(@NonNull UsbDevice usbDevice, byte direction, byte data, byte mask) throws GPIOException, CH347LibException {
        Ch347Device ch347Device = connections.get(usbDevice);
        if (ch347Device != null) {
            // direction, data and mask go to the device unchanged, and its boolean result is
            // returned.
            return ch347Device.setGpio(direction, data, mask);
        } else {
            throw new CH347LibException("the usbDevice isn't connected");
        }
    }


    /**
     * 关闭设备
     */
    public void closeDevice(@NonNull UsbDevice usbDevice) {
        // Closing a device that is not open only writes the log line.
        DebugLog.logDebug("disconnect " + usbDevice.getDeviceName());
        Ch347Device ch347Device = this.connections.get(usbDevice);
        if (ch347Device != null) {
            // The device is closed before its entry is removed, so isConnected stays true until
            // close returns.
            ch347Device.close();
            this.connections.remove(usbDevice);
        }
    }


    /**
     * 反注册广播 关闭已连接的设备
     */
    public void close(@NonNull Context context) {
        // Iterating a snapshot lets closeDevice remove entries from the map without disturbing
        // this loop.
        ArrayList<UsbDevice> connectedDevices = getConnectedDevices();
        for (UsbDevice usbDevice : connectedDevices) {
            closeDevice(usbDevice);
        }
        // The receiver goes last; after this, no attach or detach events arrive until init is
        // called again.
        unregisterUsbReceiver(context);
    }


    @Override
    public void usbDeviceDetach(UsbDevice usbDevice) {
        // Devices that ChipDetector does not support return here, before logging, closing or
        // notifying the listener.
        if (!ChipDetector.isSupported(usbDevice)) {
            return;  //不支持的设备
        }

        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s detach", usbDevice.getDeviceName()));
        // Our side is closed before the listener runs, so the listener already sees isConnected
        // return false for this device.
        disconnectPassively(usbDevice);
        if (mUsbStateListener != null) {
            mUsbStateListener.usbDeviceDetach(usbDevice);
        }
    }

    @Override
    public void usbDeviceAttach(UsbDevice usbDevice) {
        // Attach only notifies; the app must still request permission and call openDevice itself.
        if (!ChipDetector.isSupported(usbDevice)) {
            return;  //不支持的设备
        }
        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s attach", usbDevice.getDeviceName()));

        if (mUsbStateListener != null) {
            mUsbStateListener.usbDeviceAttach(usbDevice);
        }
    }

    @Override
    public void usbDevicePermission(UsbDevice usbDevice, boolean granted) {
        if (!ChipDetector.isSupported(usbDevice)) {
            return;  //不支持的设备
        }

        DebugLog.logDebug(String.format(Locale.getDefault(), "device %s request permission result:" + granted, usbDevice.getDeviceName()));
        // The result is only forwarded; a granted permission does not open the device.
        if (mUsbStateListener != null) {
            mUsbStateListener.usbDevicePermission(usbDevice, granted);
        }
    }
}
