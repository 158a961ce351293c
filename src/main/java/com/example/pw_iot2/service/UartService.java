/*
 * Runs a bound Android service that owns a single BLE GATT client. initialize() fetches the
 * adapter, connect() opens a GATT connection, and mGattCallback turns connection, MTU, discovery,
 * read and notification events into broadcasts. Once ACTION_GATT_SERVICES_DISCOVERED has been
 * sent, enableTXNotification() can find the service, and data notified on the TX characteristic is
 * then broadcast as ACTION_DATA_AVAILABLE with its bytes in EXTRA_DATA. Outgoing bytes go through
 * writeRXCharacteristic(), which writes only while mConnectionState is STATE_CONNECTED.
 * mBluetoothGatt, mConnectionState and the last-connected address are shared by the public methods
 * and the callback, and close() resets all three.
 */
package com.example.pw_iot2.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.utils.Utils;

import java.util.List;
import java.util.UUID;

/**
 * 蓝牙服务。
 */
public class UartService extends Service {
    private final static String TAG = "UartService";

    /**
     * Intent actions passed to sendBroadcast; receivers must register for these exact strings, so
     * changing a value cuts off every listener.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.ble.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.ble.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.ble.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.ble.ACTION_DATA_AVAILABLE";
    /**
     * Key under which broadcastUpdate stores the raw TX characteristic bytes; only
     * ACTION_DATA_AVAILABLE intents for the TX characteristic carry it.
     */
    public static final String EXTRA_DATA = "com.example.ble.EXTRA_DATA";
    /**
     * Broadcast by enableTXNotification and by writeRXCharacteristic when the client is null or
     * the expected service or characteristic is missing.
     */
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.example.ble.DEVICE_DOES_NOT_SUPPORT_UART";

    public final static UUID TX_POWER_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public final static UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    /**
     * CCCD is the standard Client Characteristic Configuration descriptor, written in
     * enableTXNotification to switch notifications on at the peripheral.
     */
    public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID FIRMWARE_REVISON_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public final static UUID DIS_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * TX_SERVICE_UUID and RX_SERVICE_UUID hold the same value, so writing and notification setup
     * look up one service. RX_CHAR_UUID is the characteristic written to, and TX_CHAR_UUID is the
     * one whose notifications carry incoming data.
     */
    public static final UUID TX_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID RX_CHAR_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    /**
     * Only STATE_CONNECTED is tested, by isConnected(), which gates every write.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * connect() sets CONNECTING, onConnectionStateChange sets CONNECTED or DISCONNECTED, and
     * close() sets DISCONNECTED.
     */
    private int mConnectionState = STATE_DISCONNECTED;


    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Holds the address from the last connect(). disconnect(), close() and
     * setLatestNotSupportDeviceMac() clear it, and the last of these first hands it to App as
     * unsupported.
     */
    private String mBluetoothDeviceAddressJustConnectedGatt;//本次app running使用过的设备的mac地址
    /**
     * Set to true in onMtuChanged on GATT_SUCCESS; nothing in this class sets it back to false.
     */
    private boolean blLargeMtu = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, and every one of them returns this same service
        // instance, so bound clients call its methods directly.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // close() is invoked when the UI is unbound from the Service,
        // so that resources are cleaned up properly.
        close();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public UartService getService() {
            return UartService.this;
        }
    }

    /**
     * 蓝牙Gatt连接服务回调 方法
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newStatus) {
            // status is the result of the operation and newStatus is the new profile state; only
            // newStatus chooses the branch below.
            LogUtils.v("蓝牙Gatt连接，status= [0=GATT_SUCCESS; GATT_FAILURE = 0x101 ......]: " + status);

            LogUtils.v("蓝牙Gatt连接，newStatus= [0=DISCONNECTED;1=CONNECTING; 2=CONNECTED; 3=DISCONNECTING]: " + newStatus);

            // 连接到GATT服务器
            if (newStatus == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery is started from onMtuChanged, whatever the MTU answer, or here
                // when the 170-byte MTU request can't be made; it leads to
                // ACTION_GATT_SERVICES_DISCOVERED.
                mConnectionState = STATE_CONNECTED;

                // 请求Mtu，服务发现在onMtuChanged()中进行
                boolean isRequestMtu = requestMtu(gatt, 170);
                LogUtils.d("请求Mtu 170字节长度数据包成功? " + isRequestMtu);
                if (!isRequestMtu) {
                    gatt.discoverServices();
                }

                // The 200 ms pause blocks the callback thread, so ACTION_GATT_CONNECTED is sent at
                // least that long after the MTU or discovery request.
                SystemClock.sleep(200);
                LogUtils.v("准备broadcastUpdate，连接到GATT服务器...");
                broadcastUpdate(ACTION_GATT_CONNECTED);

            }
            // 蓝牙断开的时候执行
            else if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect only updates state and notifies; mBluetoothGatt stays open until
                // close() or the next connect() releases it.
                mConnectionState = STATE_DISCONNECTED;
                LogUtils.d( "准备broadcastUpdate，与GATT服务器断开连接.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            } else {
                // Intermediate states such as connecting or disconnecting are only logged, and
                // mConnectionState keeps its previous value.
                LogUtils.d("蓝牙Gatt连接，onConnectionStateChange(), status=" + status + ", newStatus=" + newStatus + ", mConnectionState=" + mConnectionState);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            super.onMtuChanged(gatt, mtu, status);

            LogUtils.d("蓝牙Gatt，修改MTU回调(值=0表示成功), status="+status + ", mtu长度= " + mtu );

            // A failed MTU exchange still goes on to discovery below; only blLargeMtu depends on
            // the status.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                blLargeMtu = true;
            }
            // Uses the stored client rather than the gatt argument. If close() ran before this
            // callback, the field is null, discovery is skipped and no services-discovered
            // broadcast follows.
            if (null != mBluetoothGatt) {
                LogUtils.d("蓝牙Gatt，修改MTU回调, Attempting to start discoveryServices= " + mBluetoothGatt.discoverServices());
            } else {
                LogUtils.e( "蓝牙Gatt，修改MTU回调,  but  mBluetoothGatt == null");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogUtils.d("蓝牙Gatt，发现服务回调（值=0表示成功）， status: " + (status == BluetoothGatt.GATT_SUCCESS ? "发现服务成功" : "未发现服务"));

            // Only success is broadcast; on failure a warning is logged and listeners get nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {

                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);

            } else {
                LogUtils.w( "准备broadcastUpdate，发现Gatt服务状态555555555555, Not Found...status= " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // 蓝牙读操作回调
            LogUtils.d( "蓝牙Gatt，读操作回调（值=0表示成功）" + "， status=" + status);
            // Failed reads stop at the log. Successful reads go through the same broadcast as
            // notifications, so a receiver can't tell a read result from a notification.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            LogUtils.v("蓝牙Gatt，数据改变回调（接收外围BLE设备发来的数据） 这里可以拿到设备notification回来的数据");
            // Every notification is broadcast, but broadcastUpdate attaches data only when the
            // characteristic is TX_CHAR_UUID.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

        }
    };

    /**
     * Returns false when gatt is null or the API level is below Lollipop, where
     * BluetoothGatt.requestMtu does not exist. Otherwise it returns whether the platform accepted
     * the request.
     */
    private boolean requestMtu(BluetoothGatt gatt,int mtu){
        boolean isSuccess = false;
        if (null != gatt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){//MTU设置使用
            isSuccess = gatt.requestMtu( mtu );
        }
        return isSuccess;
    }

    /**
     * Sends an intent with no extras, used for connection and discovery state changes.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }


    /**
     * 发送带特性数据的广播，只有TX特性的值会放入EXTRA_DATA
     *
     * @param characteristic Ble返回的特性
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        LogUtils.v("准备发广播Characteristic：ACTION_DATA_AVAILABLE");

        final Intent intent = new Intent(action);
        // Any other characteristic is broadcast without EXTRA_DATA, so receivers must allow for
        // the extra being missing.
        if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            // The hex dump is logged only for a non-empty value, but a null or empty value is
            // still put into the intent unchanged.
            if (data != null && data.length > 0) {

                LogUtils.v(UartService.class.getSimpleName() + "有蓝牙数据进入，等待页面接收解析...");

                LogUtils.v(" 接收蓝牙数据解析："
                        + Utils.byteArrayToHexString(data));
            }
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else {
            LogUtils.e("发广播b，For all other profiles UUID," + action);
        }
        sendBroadcast(intent);
    }

    /**
     * 对Bluetooth进行初始化操作，通过{@link BluetoothManager#getAdapter()}得到BluetoothAdapter
     * <p>
     * 返回：BooleanValue 错误返回false,否则返回True
     * </p>
     */
    public boolean initialize() {
        // The manager is fetched once and cached, while the adapter is fetched again on every
        // call, so a repeated call only refreshes mBluetoothAdapter.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                LogUtils.d("BluetoothManager初始化失败");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // connect(), disconnect() and readCharacteristic() return early while mBluetoothAdapter is
        // null, so initialize() must succeed before any of them has an effect.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            LogUtils.d("BletoothManager初始化成功，但是不能创建BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * 对指定Bluetooth进行Gatt连接，连接结果通过mGattCallback异步回调
     *
     * @param address ：要连接的设备的地址。
     * @return 如果连接初始化则返回True。
     * 连接结果在mGattCallback中报告。
     */

    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            LogUtils.d("蓝牙设备未初始化或者地址未指定");
            return false;
        }


        // address must be a valid Bluetooth MAC string, because getRemoteDevice throws
        // IllegalArgumentException otherwise, and nothing here catches it.
        BluetoothDevice mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mBluetoothDevice == null) {
            LogUtils.d("未发现设备，无法连接");
            return false;
        }
        // A GATT client still open from an earlier connect is closed before it is replaced.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        //Gatt方式连接
        mBluetoothGatt = mBluetoothDevice.connectGatt(this, false,
                mGattCallback);
        // connectGatt above uses autoConnect false, which makes a direct connection attempt; its
        // outcome arrives later in onConnectionStateChange.
        LogUtils.d("  ***已尝试蓝牙connectGatt...等待异步结果... "
                + mBluetoothDevice + " ， " + (mBluetoothDevice == null ? "" : mBluetoothDevice.getName()));
        //连接后更新 上一次连接的设备mac
        mBluetoothDeviceAddressJustConnectedGatt = address;
        //标记为连接中
        mConnectionState = STATE_CONNECTING;
        // true only means the attempt was started; the state stays CONNECTING until the callback
        // reports CONNECTED or DISCONNECTED.
        return true;
    }


    /**
     * 断开蓝牙设备，结果通过 BluetoothGattCallback#onConnectionStateChange() 回调。
     */
    public void disconnect() {
        // With no client there is nothing to disconnect, and the stored address and App's
        // not-supported MAC are left as they were.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtils.w( "BluetoothAdapter not initialized 断开了 ????????????");
            return;
        }

        mBluetoothDeviceAddressJustConnectedGatt = null;//手动断开连接后为Null，没有重连设备了
        //手动断开连接，清空不支持GATT mac 历史
        App.getInstance().setLatestNotSupportDeviceMac("");
        // mBluetoothGatt stays non-null after this call; only close() releases the client and
        // clears the field.
        mBluetoothGatt.disconnect();
    }

    /**
     * 从连接好的蓝牙设备读取数据， 读取结果用BluetoothGattCallback#onCharacteristicRead()异步回调
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The result returns through onCharacteristicRead, which broadcasts it as
        // ACTION_DATA_AVAILABLE; the boolean from the platform call is dropped.
        mBluetoothGatt.readCharacteristic(characteristic);
    }


    /**
     * 启用TX特性的通知，数据通过{@link BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)}回调
     *
     */
    public void enableTXNotification() {

        LogUtils.d("进入使能通知... " );

        // A null client is also reported as DEVICE_DOES_NOT_SUPPORT_UART, but without recording
        // the address as unsupported.
        if (mBluetoothGatt == null) {
            LogUtils.d("使能通知DEVICE_DOES_NOT_SUPPORT_UART  mBluetoothGatt= null");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);

            return;
        }

        BluetoothGattService RxService = mBluetoothGatt
                .getService(RX_SERVICE_UUID);
        // getService finds only services that discovery has already returned. A call made before
        // ACTION_GATT_SERVICES_DISCOVERED takes this branch and marks the device unsupported.
        if (RxService == null) {
            LogUtils.d( "使能通知BluetoothGattService UUID 错误, Rx service not found!");
            setLatestNotSupportDeviceMac();
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            LogUtils.d( "使能通知TX BluetoothGattCharacteristic UUID 错误, Tx charateristic not found!");
            setLatestNotSupportDeviceMac();
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }
        // Notifications need both steps: setCharacteristicNotification routes them to
        // onCharacteristicChanged locally, and writing ENABLE_NOTIFICATION_VALUE to the CCCD asks
        // the peripheral to send them.
        mBluetoothGatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);

        // If the characteristic has no CCCD, the descriptor write is skipped and no error is
        // broadcast.
        if (descriptor != null) {
            descriptor
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }


    }

    /**
     * App receives the address before the field is cleared. In the other order, App would record
     * null instead of the device that just failed.
     */
    private void setLatestNotSupportDeviceMac(){
        App.getInstance().setLatestNotSupportDeviceMac( mBluetoothDeviceAddressJustConnectedGatt );
        //执行过GATTServer连接了，但此设备不支持，不再重连了
        mBluetoothDeviceAddressJustConnectedGatt = null;
        LogUtils.w( "虽刚执行过了GATTServer连接，但此设备不支持，也不用再尝试连了.");
    }


    /**
     * These are fields rather than locals, and writeRXCharacteristic writes them only for its log
     * output.
     */
    private  String paramStr = null;
    private  String hexStr = null;
    /**
     * 连接好的蓝牙设备发送键值
     */
    public boolean writeRXCharacteristic(byte[] value) {

        LogUtils.v("[Ready写数据] "+Utils.byteArrayToHexString(value)+" ,isConnected()="+isConnected());
        // A write needs both the CONNECTED state and a client. When not connected, nothing beyond
        // the line above is logged and false is returned.
        if ( isConnected() && mBluetoothGatt != null ) {

            // This is the same service enableTXNotification looks up, because the two service
            // UUIDs are equal. Unlike there, a miss here does not record the device as
            // unsupported.
            BluetoothGattService RxService = mBluetoothGatt
                    .getService(TX_SERVICE_UUID);

            LogUtils.v("尝试写数据，向蓝牙设备发送数据--准备中...");


            if (RxService == null) {
                LogUtils.d( "尝试写数据，使用TX_SERVICE_UUID ，Rx service not found!");
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return false;
            }
            BluetoothGattCharacteristic RxChar = RxService
                    .getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                LogUtils.d( "尝试写数据，使用RX_CHAR_UUID ，Rx charateristic not found!");
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return false;
            }

            RxChar.setValue(value);
            // writeCharacteristic only queues the write. mGattCallback does not override
            // onCharacteristicWrite, so callers learn only whether the write was started.
            boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

            if (status) {
                //写数据打印
                try {
                    // Everything from here on only logs. The command is classified by the
                    // space-separated tokens of the hex string: first token "1" and second token
                    // "4" select the set-parameter branch, where a prefix such as "1 4 c 3" picks
                    // the label.
                    hexStr = Utils.byteArrayToHexString(value);
                    String[] sp = hexStr.split(" ");

                    // A frame whose first token is "1" but has no second token throws
                    // ArrayIndexOutOfBoundsException at sp[1]. The catch logs it as Err, and the
                    // already-queued status is still returned.
                    if ( "1".equalsIgnoreCase(sp[0]) ){

                        if ( "3".equalsIgnoreCase(sp[1]) ) {
                            //握手
                            LogUtils.i("[握手]:: "+hexStr);

                        } else if ( "4".equalsIgnoreCase(sp[1]) ) {
                            //设置参数
                            paramStr = Utils.byteArrayToHexString(value);
                            // paramStr repeats the conversion done for hexStr, so both hold the
                            // same text and the prefix tests act on the whole frame.
                            if (!TextUtils.isEmpty(paramStr)){

                                if (paramStr.startsWith("1 4 c 3")) {
                                    LogUtils.w("[设置参数]:: "+hexStr + "----- 房间和水加热");
                                } else if (paramStr.startsWith("1 4 c 4")) {
                                    LogUtils.w("[设置参数]:: "+hexStr + "----- 房间加热");
                                } else if (paramStr.startsWith("1 4 c 5")) {
                                    LogUtils.w("[设置参数]:: "+hexStr + "----- 水加热");
                                } else if (paramStr.startsWith("1 4 c 6")) {
                                    LogUtils.w("[设置参数]:: "+hexStr + "----- 通风");
                                } else if (paramStr.startsWith("1 4 c a")) {
                                    LogUtils.w("[设置参数]:: "+hexStr + "----- 关机");
                                } else {
                                    LogUtils.w("[设置参数]:: "+hexStr);
                                }

                            }
                        } else  if ( "5".equalsIgnoreCase(sp[1]) ) {
                            //查询参数
                            LogUtils.i("[查询参数]:: "+hexStr);

                        } else  if ( "6".equalsIgnoreCase(sp[1]) ) {
                            //读取传感器
                            LogUtils.i("[读取传感器]:: "+hexStr);

                        }  else  if ( "7".equalsIgnoreCase(sp[1]) ) {
                            //手动工作模式
                            LogUtils.i("[手动工作模式]:: "+hexStr);

                        }  else  if ( "8".equalsIgnoreCase(sp[1]) ) {
                            //查询故障
                            LogUtils.i("[查询故障]:: "+hexStr);

                        }  else  if ( "9".equalsIgnoreCase(sp[1]) ) {
                            //清除故障
                            LogUtils.i("[清除故障]:: "+hexStr);

                        }  else  if ( "a".equalsIgnoreCase(sp[1]) ) {

                            //修改蓝牙名称
                            LogUtils.i("[修改蓝牙名称]:: "+hexStr);

                        }  else  if ( "b".equalsIgnoreCase(sp[1]) ) {

                            //同步时间
                            LogUtils.i("[同步时间]:: "+hexStr);

                        }  else  if ( "c".equalsIgnoreCase(sp[1]) ) {

                            //主板升级命令
                            LogUtils.i("[主板升级命令]:: "+hexStr);

                        }  else  if ( "d".equalsIgnoreCase(sp[1]) ) {

                            //主板升级进度
                            LogUtils.i("[主板升级进度]:: "+hexStr);

                        }  else  if ( "e".equalsIgnoreCase(sp[1]) ) {

                            LogUtils.i("[啥协议？?]:: "+hexStr);

                        }  else  if ( "f".equalsIgnoreCase(sp[1]) ) {

                            //蓝牙自身升级命令
                            LogUtils.i("[蓝牙自身升级命令]:: "+hexStr);

                        } else {
                            // A first token of "1" with any other second token ends in this
                            // generic success log.
                            LogUtils.i("蓝牙发送ok："+hexStr);
                        }

                    } else {
                        LogUtils.i("蓝牙发送{其他}："+hexStr);
                    }


                } catch (Exception e) {
                    LogUtils.w("蓝牙发送Err："+hexStr);
                    e.printStackTrace();
                }

            } else {
                LogUtils.w("蓝牙发送Err：writeCharacteristic()=false-->"+hexStr);
            }
            return status;
        } else if (isConnected()) {

            // Reached only when the state says connected but no client is held; false is returned
            // below.
            LogUtils.d("[xxxx写数据xxxx] isConnected()="+isConnected()+" , mBluetoothGatt = null");
        }

        return false;

    }


    /**
     * 检索支持所有GATT service列表 返回包含当前连接设备的所有支持的service
     *
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // A missing or empty list is returned as null, so callers check for null only. Before
        // discovery completes, this returns null.
        if (mBluetoothGatt == null || mBluetoothGatt.getServices() == null
                || mBluetoothGatt.getServices().size() <= 0)
            return null;

        return mBluetoothGatt.getServices();
    }

    /**
     * 关闭一个已经使用过的连接
     */
    public void close() {
        // A second call returns here, because the first one cleared mBluetoothGatt, so App's
        // not-supported MAC is left untouched.
        if (mBluetoothGatt == null) {
            return;
        }
        Log.w(TAG, "mBluetoothGatt closed");
        mBluetoothDeviceAddressJustConnectedGatt = null;
        //清空不支持GATT mac 历史
        App.getInstance().setLatestNotSupportDeviceMac("");
        mBluetoothGatt.close();
        // With the field null, disconnect() and readCharacteristic() return early,
        // enableTXNotification() reports no UART support, and connect() creates a fresh client.
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    public boolean isConnected(){

        // Reflects only the local state, which becomes CONNECTED as soon as the link is up, before
        // the MTU exchange, discovery and notification setup have finished.
        return mConnectionState == STATE_CONNECTED ;
    }
}
