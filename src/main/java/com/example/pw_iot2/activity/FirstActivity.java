/*
 * Runs the start screen: the user picks a BLE controller or reuses the one stored in the database,
 * the page connects through the bound UartService, sends a handshake, and opens the page that
 * matches the controller's reply. onCreate binds the service and registers
 * UARTStatusChangeReceiver. Picking a device posts connectBleRunnable on hdConnect, which counts
 * attempts in intReConnect; once mService.connect returns true, it starts txSendBleDataRunnable on
 * hdRX two seconds later. The handshake sends up to five CRC-checked 17-byte frames, then up to
 * five 10-byte checksum frames, two seconds apart. Notification bytes collect in rxBUF and
 * rxCount, and parseBleDataRunnable reads them 100 ms after the first chunk, picks the old or new
 * protocol, stores product info and calls gotoActivity, which passes the gathered versions as
 * extras and finishes this page. The receiver and all handlers run on the main thread, and
 * blThisActive decides whether replies are read at all.
 */
package com.example.pw_iot2.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.dialog.BaseDialog;
import com.example.pw_iot2.dialog.MessageDialog;
import com.example.pw_iot2.dialog.WaitDialog;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.ProduceInfo;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FirstActivity extends BaseActivity {

    /**
     * Values stored in deviceProtocol once a reply is recognised and passed on as the
     * "OldOrNewProtocol" extra; OldProtocol marks a 10-byte checksum frame, NewProtocol a
     * CRC-checked frame.
     */
    private static final int NewProtocol = 1;                    //新协议
    private static final int OldProtocol = 0;                    //旧协议
    /**
     * Request code for the system enable-Bluetooth prompt. A refused prompt finishes this page; an
     * accepted one only shows a toast, so the user has to tap a connect button again.
     */
    private final static int REQUEST_ENABLE_BT = 2;                                     // 蓝牙
    /**
     * Request code for ChoiceActivity, whose "Activity" result string "204" to "208" picks one of
     * the page runnables in onActivityResult.
     */
    private static final int REQUEST_SELECT_ChoiceActivity = 3;
    //蓝牙广播
    private static final int UART_PROFILE_CONNECTED = 20;                   // 蓝牙连接成功
    private static final int UART_PROFILE_DISCONNECTED = 21;                   //蓝牙断开
    /**
     * Written by the receiver on connect and disconnect broadcasts; connection decisions here use
     * isconnected and mService.isConnected() instead.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Bound service instance, null until onServiceConnected runs after the asynchronous bind in
     * service_init, and set back to null by onServiceDisconnected.
     */
    private UartService mService = null;
    /**
     * Looked up from the chosen MAC and logged; the connection itself is opened with the deviceAdd
     * string passed to mService.connect.
     */
    private BluetoothDevice mDevice = null;
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Request code for DeviceListActivity, which returns the address and name in
     * BluetoothDevice.EXTRA_DEVICE and EXTRA_NAME.
     */
    private final static int REQUEST_SELECT_DEVICE = 1;                             // 通过蓝牙扫描的Mac

    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;
    private TextView appVersion;
    /**
     * Both are overwritten in onCreate with 1066 and "1.066" before the version label is filled
     * in.
     */
    private String appVersionCode = "000";
    private String versionName = "1.0";

    /**
     * Product info from the last handshake: loaded from stored preferences in onCreate, replaced
     * by each recognised reply or by the manual-entry dialog, saved with storePorduceInfo and
     * forwarded as extras by gotoActivity. upfinish holds the text "true" or "false".
     */
    private String firmvareVersion = null;                         // 固件(flash)版本 ，
    private String Produceware = null;                             // 产品版本
    private String bootVersion = "0";
    private String upfinish = null;

    /**
     * Boxed so it can go straight into an extra; 0 until a new-protocol reply sets it to 1.
     */
    private Integer deviceProtocol = 0;                          // 0-旧协议，1-新协议
    /**
     * Target device, filled from the stored last device or the device list result. A re-select
     * clears both to empty, and an empty deviceAdd makes connectBleRunnable skip connecting and
     * only hide the dialog.
     */
    String deviceName = null;                         // 蓝牙名称
    String deviceAdd = null;                          //需要连接的蓝牙设备--MAC

    /**
     * Read again on every onResume, so this initial value only stands until then.
     */
    private String local_set = "zh";                           //语言

    private Button buttonBLETransimit;                     //蓝牙连接
    private Button btnConnLastTimeDevice;                     //连接上次设备


    /**
     * Defaults for the extras "blefir" and "isSupportKongTiaoForCR14"; product bytes 0x20 to 0x22
     * and 0x28 replace them with reply bytes 8 and 10 before navigating.
     */
    private int bleSoftwareVersioinForCR14 = 1;          //ble软件版本
    private int isSupportKongTiaoForCR14 = 102;          //是否支持空调

    /**
     * Log handler created in onCreate; toMessage sends to it, so toMessage needs onCreate to have
     * passed that point.
     */
    private Handler mHandler;

    public FirstActivity() {
    }

    /**
     * Builds the page in a fixed order: location check and permissions, log list, service bind and
     * receiver, stored last device, button handlers, stored product info, the log handler, and
     * finally an optional delayed reconnect requested by the launching intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first_layout);
        LogUtils.d( "FirstActivity onCreate()");
        // 从桌面图标重复启动时直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS定位
        boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Permissions are requested only when the GPS provider is on; otherwise the
        // location-settings dialog is shown and no permission request is made during this
        // onCreate.
        if (isGpsEnable) {
            getPermissions();
        } else {
            // GPS定位开关未打开
            openGPSSettings();

        }

        appVersion = (TextView) findViewById(R.id.textView4);
        messageListView = (ListView) findViewById(R.id.listMessage);
        // Each log line is one String item inflated from message_detail; mHandler appends to this
        // adapter and scrolls to the end.
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);

        appVersionCode = String.valueOf(1066);    //版本号
        versionName = "1.066";    //版本名字

        appVersion.setText("V" + versionName);

        // Binding is asynchronous, so mService stays null until onServiceConnected; nothing later
        // in onCreate uses it.
        service_init();

        btnConnLastTimeDevice = (Button) findViewById(R.id.button2);
        // Posted with zero delay on the main looper, so the database read runs just after onCreate
        // returns, still on the main thread, and runOnUiThread then executes at once. A stored
        // record with a non-empty MAC fills deviceName and deviceAdd and shows the last-device
        // button; otherwise the button is hidden.
        myHandlerForDB.postDelayed(() -> {
            try {
                final BleDevice bleDevice = DbDataUtils.queryBleDevice();
                runOnUiThread(() -> {
                    try {
                        if (null != bleDevice && !TextUtils.isEmpty(bleDevice.getMacAddress())) {
                            deviceName = bleDevice.getName();
                            deviceAdd = bleDevice.getMacAddress();
                            btnConnLastTimeDevice.setVisibility(View.VISIBLE);
                        } else {
                            btnConnLastTimeDevice.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);


        buttonBLETransimit = (Button) findViewById(R.id.button_ble_transmit);
        buttonBLETransimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps inside the 1000 ms window given to isFastDoubleClick are ignored, and so is
                // any tap while the connecting dialog is showing.
                if (Utils.isFastDoubleClick(1000)) {
                    return;
                }
                if (mWaitDialog != null && mWaitDialog.isShowing()) {
                    return;
                }

                // A fresh selection starts a new round of attempts.
                intReConnect = BLE_RECONNECT_TIMES_INIT;
                // Clearing deviceAdd before disconnecting means the retry posted by the disconnect
                // broadcast reaches connectBleRunnable with an empty address, which only hides the
                // dialog instead of reconnecting to the old device.
                if (isconnected && mService != null) {
                    deviceName = "";
                    deviceAdd = "";
                    LogUtils.e( "deviceAdd已置空， 等待选择新的蓝牙，。。。。。。");
                    LogUtils.v( "deviceAdd已置空， 是为了避免之前有过连接未连上，一旦断开广播接收到又会自动重连的情况。");
                    LogUtils.e( "先断开先前到蓝牙连接.");
                    mService.disconnect();
                    isconnected = false;
                }
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                // 蓝牙未打开时请求打开
                if (!mBtAdapter.isEnabled()) {
                    LogUtils.d( getString(R.string.turn_on_ble_first));
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                } else {
                    Intent newIntent = new Intent(FirstActivity.this, DeviceListActivity.class);
                    startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                }
            }
        });

        btnConnLastTimeDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectLastTimeDeviceByMac();
            }
        });

        //读取已保存的产品信息
        ProduceInfo getFirmProduce = getPrefsProduceInfo();
        if (getFirmProduce != null) {
            firmvareVersion = getFirmProduce.getFirmwareVersion();
            Produceware = getFirmProduce.getProduceVersion();
            upfinish = getFirmProduce.getUpdateFinishStatus();

        }
        // An empty firmware version, whether never stored or stored empty, resets all three fields
        // to "0.01", "001" and "false".
        if (TextUtils.isEmpty(firmvareVersion) || firmvareVersion.length() <=0) {
            firmvareVersion = "0.01";
            Produceware = "001";
            upfinish = "false";
        }


        // what 99 carries a reconnect progress line that is grown in place; every other what
        // appends a timestamped line. Once the last line contains the handshake-failed text, later
        // non-99 lines are dropped, while 99 lines can still be added.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String tmpStr = (String) msg.obj;

                if (msg.what != 99){
                    if (listAdapter.getCount() - 1 < 0 || !listAdapter.getItem(listAdapter.getCount() - 1).contains(getResources().getString(R.string.handshake_10_times_failed))) {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + tmpStr);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                    }
                } else {
                    try {
                        // Only reconnect text is handled on this path; a 99 message with any other
                        // text is ignored.
                        if (tmpStr.trim().startsWith(getString(R.string.auto_reconnect))) {
                            // arg1 1 is the first attempt of a round, which starts a new line
                            // under a fresh timestamp prefix.
                            if (msg.arg1 != 1) {
                                // For attempt 3, tmpStr ends in "..." and the removed text is the
                                // same string with one dot fewer, which is the line attempt 2
                                // added under the same prefixAutoConnectStr. The single entry
                                // therefore grows ".", "..", "...". If no such entry exists,
                                // remove does nothing and the new line is simply added.
                                listAdapter.remove(prefixAutoConnectStr + " " + tmpStr.substring(0, tmpStr.length() - 1));
                                listAdapter.add(prefixAutoConnectStr + " " + tmpStr);
                                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                            } else {
                                listAdapter.add(prefixAutoConnectStr + " " + tmpStr);
                                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                            }
                        }
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        //通过历史蓝牙连接
        String mac = getIntent().getStringExtra("RE_CONNECT_DEVICE");
        // A MAC passed as "RE_CONNECT_DEVICE" only triggers the attempt: one second later
        // connectLastTimeDeviceByMac reconnects to the device stored in the database and reassigns
        // mDevice from that record.
        if (!TextUtils.isEmpty(mac)) {
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        connectLastTimeDeviceByMac();
                    }
                }, 1000);
        }

        appVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void getPermissions() {
        // Runs only on Android 6.0 and later, where runtime permissions exist, and asks for fine
        // and coarse location and the storage group together. A partial grant is only logged, a
        // permanent denial leads to the settings dialog, and any other denial logs and shows a
        // toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 申请多个权限
            XXPermissions.with(this)
                    .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .permission(Permission.Group.STORAGE)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            if (all) {
                                LogUtils.d("获取应用权限成功");
                            } else {
                                LogUtils.d(getString(R.string.permission_must_have));
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            if (never) {
                                showPermissionDialog(permissions);
                            } else {
                                LogUtils.d(getString(R.string.permission_get_failed));
                                toastLong(getString(R.string.permission_get_failed));
                            }
                        }
                    });
        }
    }

    //声明权限的对话框
    private void showPermissionDialog(
            List<String> permissions //动态权限的集合
    ) {
        // Dialog with no cancel button that back can't dismiss; the lambda listener, set last,
        // sends the user to the system permission page for the denied permissions via
        // XXPermissions.
        new MessageDialog.Builder(FirstActivity.this)
                .setTitle(R.string.permission_alert)
                .setMessage(R.string.permission_must_have)
                .setConfirm(R.string.permission_goto)
                .setCancelButtonVisibility(false)
                .setCancelable(false)
                .setListener(new MessageDialog.OnListener() {
                    @Override
                    public void onConfirm(BaseDialog dialog) {
                    }
                })
                .setListener(dialog -> {
                    XXPermissions.startPermissionActivity(FirstActivity.this, permissions);
                })
                .show();
    }

    //退出程序dialog
    private void showRestartAppDialog(String msg) {
        // Shown after too many connect attempts or when the service reports a link this page could
        // not use. Confirm closes the GATT client, unbinds and finishes; onDestroy unbinds again,
        // and that second call's exception is caught there.
        String title = getResources().getString(R.string.alert_info);
        new MessageDialog.Builder(FirstActivity.this)
                .setTitle(title)
                .setMessage(msg)
                .setMessageGravity(Gravity.LEFT)
                .setConfirm(getResources().getString(R.string.i_know))
                .setCancelButtonVisibility(false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setListener(new MessageDialog.OnListener() {
                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        try {
                            mService.close();
                            unbindService(mServiceConnection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * 通过Mac连接蓝牙
     */
    private void connectLastTimeDeviceByMac() {
        // Reconnects to the device stored in the database, not to anything passed in. It does
        // nothing inside the debounce window or while the connecting dialog shows, resets the
        // round counter and drops an existing link before posting a fresh attempt. Unlike the
        // select button it keeps deviceAdd, so the disconnect broadcast may post its own attempt
        // too; connectBleRunnable defers a run that comes within minConnectPeriod of the last
        // connect.
        if (Utils.isFastDoubleClick(1000)) {
            return;
        }

        //连接上次设备
        BleDevice bleDevice = DbDataUtils.queryBleDevice();
        if (null != bleDevice && !TextUtils.isEmpty(bleDevice.getMacAddress())) {
            deviceName = bleDevice.getName();
            deviceAdd = bleDevice.getMacAddress();

            if (mWaitDialog != null && mWaitDialog.isShowing()) {
                return;
            }

            // 停止正在进行的自动重连
            hideLoadingView();
            // Drops an automatic retry already queued on hdConnect so it can't run alongside the
            // new attempt.
            hdConnect.removeCallbacks(connectBleRunnable);

            intReConnect = BLE_RECONNECT_TIMES_INIT;
            if (isconnected && mService != null) {
                LogUtils.e( "先断开先前到蓝牙连接.");
                mService.disconnect();
                isconnected = false;
            }
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();

            // 蓝牙未打开
            if (!mBtAdapter.isEnabled()) {
                LogUtils.d( getString(R.string.turn_on_ble_first));
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
                LogUtils.d( "准备连接蓝牙：" + mDevice + "  *** Name: " + deviceName);
                showLoadingView();
                hdConnect.post(connectBleRunnable);
            }
        } else {
            // what 1 appends a normal timestamped log line.
            toMessage(" " + getString(R.string.last_connected_device_not_found) + "...", 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 来自DeviceListActivity,Mac地址
            case REQUEST_SELECT_DEVICE:
                if (resultCode == RESULT_OK && data != null) {
                    // Address and name come back in the standard BluetoothDevice extras;
                    // getRemoteDevice needs the address to be a valid MAC.
                    deviceAdd = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    deviceName = data.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
                    LogUtils.d( "onActivityResult() 准备连接蓝牙：" + mDevice + "   " + deviceName);
                    showLoadingView();
                    hdConnect.post(connectBleRunnable);
                }
                break;
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_ble_successed), Toast.LENGTH_SHORT).show();
                } else {
                    LogUtils.d( "蓝牙未打开");
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.open_ble_failed), Toast.LENGTH_SHORT).show();
                    // Refusing Bluetooth closes the start page.
                    finish();
                }
                break;
            case REQUEST_SELECT_ChoiceActivity:
                if (resultCode == RESULT_OK) {
                    String IntentData = data.getStringExtra("Activity");
                    if (IntentData.equals("204")) {
                        hdAtc.postDelayed(runBLEXNKaiGuan_3, 0);
                    }
                    if (IntentData.equals("205")) {
                        hdAtc.postDelayed(runBLEXNKaiGuan_FangXing, 0);
                    }
                    if (IntentData.equals("206")) {
                        hdAtc.postDelayed(runBLEXiaoYeJin, 0);
                    }
                    if (IntentData.equals("207")) {
                        hdAtc.postDelayed(runBLEDaYeJin, 0);
                    }
                    if (IntentData.equals("208")) {
                        hdAtc.postDelayed(runEC200, 0);
                    }
                }
                break;
            case 1025: // 不处理
                break;
            default:
                LogUtils.d( "wrong request code");
                break;
        }
    }

    private static final int BLE_RECONNECT_TIMES_INIT = 0;
    /**
     * Created once and reused. It is cancelable, and dismissing it re-enables the connect buttons,
     * which only check isShowing().
     */
    private BaseDialog mWaitDialog;
    private void showLoadingView() {
        // Any exception while building or showing is printed and swallowed, so a dialog failure
        // never stops the connect flow that called it.
        try {
            if (mWaitDialog == null) {
                mWaitDialog = new WaitDialog.Builder(this)
                        .setMessage(R.string.connecting)
                        .setCancelable(true)
                        .create();
            }
            mWaitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLoadingView() {
        try {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts real connect attempts for the lifetime of the page, and nothing resets it. At
     * RECONNECT_RESTART_APP_BY_TIMES (15), connectBleRunnable shows the restart dialog instead of
     * connecting, and every later run does the same.
     */
    private int mRestartAppFlagByReconnectTimes = 0;

    @Override
    protected void onResume() {
        super.onResume();
        blThisActive = true;
        LogUtils.d( "FirstActivity onResume...");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持 屏幕常亮

        try {
            Language();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        blThisActive = false;
        LogUtils.d( "FirstActivity onPause()");
    }

    @Override
    protected void onStart() {
        LogUtils.d( "FirstActivity onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        LogUtils.d( "FirstActivity onStop()");
        super.onStop();
    }

    /**
     * 用户在返回就退出app
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        LogUtils.d( "onBackPressed: 首页用户在返回就退出app吧");
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d( "FirstActivity onDestroy()");

        try {
            if (UARTStatusChangeReceiver != null) {
                unregisterReceiver(UARTStatusChangeReceiver);
            }
        } catch (Exception e) {
            //ignore;
        }
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                //ignore
            }
        }
        try {
            hdRX.removeCallbacks(txSendBleDataRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        hideLoadingView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d( "FirstActivity onRestart()");
    }

    //中英文
    private void Language() {
        // setLocal switches the locale, and setDisplay then re-reads the two button labels, which
        // otherwise keep the text they were inflated with.
        local_set = getUserPrefsLanguage();
        setLocal(local_set);
        setDisplay();
    }

    private void setDisplay() {
        btnConnLastTimeDevice.setText(getString(R.string.lastConnect));
        buttonBLETransimit.setText(getString(R.string.blueConnect));
    }

    private void service_init() {
        // BIND_AUTO_CREATE creates UartService if needed; the receiver listens for the five
        // actions in makeGattUpdateIntentFilter and is unregistered in onDestroy.
        LogUtils.d( "bind service...");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread like the handlers and
     * runnables here, and the shared fields it touches are not accessed concurrently. Each branch
     * tests one action, so an intent matches at most one.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // GATT 连接成功 Gatt connect success
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.w( "BroadcastReceiver:ACTION_GATT_CONNECTED  ********* BLE连接成功********* ");
                mState = UART_PROFILE_CONNECTED;
            }

            // GATT 断开连接 Gatt disconnect  
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d( "收到广播: ACTION_GATT_DISCONNECTED ");
                // State is cleared and the GATT client closed before any retry is posted.
                mState = UART_PROFILE_DISCONNECTED;
                isconnected = false;
                mService.close();

                // A device recorded in App as the latest unsupported MAC is not retried; any other
                // device gets another attempt while intReConnect is below maxReConnectTimes (6).
                if (!App.getInstance().getLatestNotSupportDeviceMac().equals(deviceAdd)) {
                    LogUtils.d( "收到广播: GATT服务已端开， 准备重连。");
                    if (intReConnect < maxReConnectTimes) {
                        showLoadingView();
                        hdConnect.post(connectBleRunnable);
                    }
                } else {
                    LogUtils.d( "收到广播: GATT服务已端开， 当前设备不支持， 无需重连 " + deviceAdd);
                }

            }

            // 收到数据，缓存后延时解析
            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                LogUtils.v( "收到广播: ACTION_DATA_AVAILABLE");
                // Bytes are buffered only while this page is active.
                if (blThisActive) {
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    LogUtils.d( "onReceive()接收:: " + Utils.byteArrayToHexString(txValue));

                    // The first chunk of a reply schedules the parse 100 ms ahead, so chunks
                    // arriving within that window form one frame. Example: a 10-byte and a 7-byte
                    // notification in that window give rxCount 17 and the CRC path; bytes beyond
                    // the 17-byte buffer are dropped.
                    if (rxCount == 0) {
                        hdRX.postDelayed(parseBleDataRunnable, 100);
                    }
                    for (int i = 0; i < txValue.length; i++) {
                        if (rxCount < rxBUF.length) {
                            rxBUF[rxCount] = txValue[i];
                            rxCount++;
                        }
                        if (rxCount > 17) {
                            rxCount = 0;
                        }
                    }
                }
            }

            // 服务已发现，开启TX通知
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                LogUtils.v( "收到广播：ACTION_GATT_SERVICES_DISCOVERED");
                // Enabling TX notifications is what makes the device's replies arrive as
                // ACTION_DATA_AVAILABLE.
                mService.enableTXNotification();
            }

            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                LogUtils.w( "收到广播: DEVICE_DOES_NOT_SUPPORT_UART:(e.Rx service not found) " + deviceAdd + " : " + deviceName);
                // Disconnecting produces the disconnect broadcast, which retries unless this MAC
                // is the recorded unsupported one. The dialog is hidden here only from attempt 5
                // on, when intReConnect is at least maxReConnectTimes - 1.
                mService.disconnect();
                isconnected = false;
                if (intReConnect >= maxReConnectTimes - 1) {
                    hideLoadingView();
                    LogUtils.e( " ???????e收到广播: " + "设备不支持...." + " 隐藏dialog， " + "init= " + isconnected + ((mService == null) ? "mService=null" : "isConnected() = " + mService.isConnected()) + " ,第 " + intReConnect + " 次");
                }
            }
        }
    };

    /**
     * Old-protocol navigation on reply byte offset+5. -86 and -69 are the signed values of 0xAA
     * and 0xBB, the same running-program markers the new protocol reads from byte 9: 0xAA posts
     * the product runnable, 0xBB opens BleSwitchUpdateActivity. blThisActive is cleared first, so
     * with any other value nothing navigates, later replies are ignored and the handshake stops
     * until onResume.
     */
    private void gotoActivityPage(byte sec, Runnable r, String msg) {
        blThisActive = false;
        if (sec == -86) {
            LogUtils.w( "App启动:: " + msg);
            hdRX.removeCallbacks(txSendBleDataRunnable);
            hdAtc.postDelayed(r, 0);
        } else if (sec == -69) {
            LogUtils.w( "Boot程序启动:: " + msg);
            hdRX.removeCallbacks(txSendBleDataRunnable);
            gotoActivity(BleSwitchUpdateActivity.class);
        }
    }

    /**
     * Passes the current product, version, device and protocol fields as extras, starts the target
     * page and finishes this one, so those fields must be set before calling.
     * bleSoftwareVersioinForCR14 travels under the key "blefir".
     */
    private void gotoActivity(Class<?> c) {
        Intent toCR12Activity = new Intent(this, c);
        toCR12Activity.putExtra("handshakeID", handshakeID);
        toCR12Activity.putExtra("firmvareVersion", firmvareVersion);
        toCR12Activity.putExtra("Produceware", Produceware);
        toCR12Activity.putExtra("upfinish", upfinish);
        toCR12Activity.putExtra("deviceAdd", deviceAdd);
        toCR12Activity.putExtra("deviceName", deviceName);
        toCR12Activity.putExtra("bleSoftwareVersion", bleSoftwareVersion);
        toCR12Activity.putExtra("bleProductVersion", bleProductVersion);
        toCR12Activity.putExtra("OldOrNewProtocol", deviceProtocol);
        toCR12Activity.putExtra("bootVersion", bootVersion);

        try {
            toCR12Activity.putExtra("blefir", bleSoftwareVersioinForCR14);
            toCR12Activity.putExtra("isSupportKongTiaoForCR14", isSupportKongTiaoForCR14);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(toCR12Activity);
        finish();
    }

    /**
     * 提示打开定位服务
     */
    private void openGPSSettings() {
        // Confirm opens the system location settings without requesting permissions; cancel ends
        // the whole process with System.exit(0).
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.alert_info))
                .setMessage(getString(R.string.turn_on_location_function))
                .setPositiveButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.w("own", getString(R.string.cancel));
                        System.exit(0);
                    }
                }).create().show();
    }

    /**
     * 在UI层调用显示信息
     */
    private void toMessage(String m, int what) {
        // Sends to mHandler instead of touching the adapter here; what 1 appends a plain line,
        // while what 99 is the reconnect-progress form that needs arg1.
        Message msg = new Message();
        msg.what = what;
        msg.obj = m;
        mHandler.sendMessage(msg);
    }

    private void toMessage(String m, int what,int arg1) {
        // arg1 is the attempt number 1 to 5: 1 starts a new progress line, and larger values
        // replace the previous one.
        Message msg = new Message();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = m;
        mHandler.sendMessage(msg);
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // The five actions match the branches of UARTStatusChangeReceiver one for one.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    //绑定UartService，初始化失败时结束页面
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            // A failing initialize finishes the page, since nothing here can connect without it.
            if (!mService.initialize()) {
                LogUtils.e( "创建蓝牙适配器失败");
                finish();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Only clears the reference; nothing here rebinds.
            mService = null;
        }
    };

    /**
     * Holds the value returned by mService.connect and is cleared on disconnect, on a
     * not-supported broadcast and when the user picks another device. The handshake only sends
     * while it is true.
     */
    boolean isconnected = false;
    /**
     * Main-looper handler used to defer the stored-device lookup in onCreate.
     */
    private final Handler myHandlerForDB = new Handler(Looper.getMainLooper());

    //蓝牙连接及自动重连
    Runnable connectBleRunnable = new Runnable() {
        // Makes one connect attempt per run, counted in intReConnect. Example: a round starts at
        // 0, and each run raises it. Runs 1 to 5 call connect, and a sixth run posted by the
        // disconnect broadcast reaches maxReConnectTimes (6), reports the failure and hides the
        // dialog, so a round makes at most five connect calls. A run that finds isconnected true
        // or the round used up changes nothing.
        @Override
        public void run() {
            // Logging only; the decision is made inside the synchronized block.
            if (intReConnect < BLE_RECONNECT_TIMES) {
                LogUtils.d( " 连接来了...............等待连接， init= "+ isconnected + " , isConnected= "+ mService.isConnected() + " ,第 "+ (intReConnect + 1) + " 次");
            } else {
                LogUtils.v( " 连接来了......................, isConnected= "+ mService.isConnected() + " , 重连次数超限, 第 "+ (intReConnect + 1) + " 次 无需执行");
            }

            synchronized (FirstActivity.this){
                if (!isconnected && intReConnect < maxReConnectTimes) {
                    intReConnect++;
                    if (intReConnect >= maxReConnectTimes) {
                        toMessage(" " + getResources().getString(R.string.failed_to_connect_many_times), 1);
                        LogUtils.d( " 每轮连接尝试5次，均连接失败 " + deviceAdd);
                        hideLoadingView();
                        // Also cancels a retry queued by the rate limit below.
                        hdConnect.removeCallbacks(connectBleRunnable);
                    } else {
                        //连接设备,先关闭之前的GATT服务
                        if (mService != null && !TextUtils.isEmpty(deviceAdd) && !mService.isConnected()){
                            long now = System.currentTimeMillis();
                            // Rate limit: a run within minConnectPeriod of the last connect gives
                            // back its count and retries 500 ms later, so it doesn't use up one of
                            // the five attempts.
                            if (now - lastConnectTime < minConnectPeriod) {
                                LogUtils.w(" 连接来了....间隔 "+(now -lastConnectTime)+"毫秒，时间过短，需下轮再连接");
                                intReConnect--;
                                showLoadingView();
                                hdConnect.postDelayed(connectBleRunnable, 500);
                                return;
                            }
                            lastConnectTime = System.currentTimeMillis();
                            // Closes any earlier GATT client before opening a new one.
                            mService.close();
                            int time = intReConnect;
                            // Clamped to 1 to 5 to pick the dot count. Attempt 1 also stamps
                            // prefixAutoConnectStr, which later attempts of the round reuse, so
                            // mHandler can find and replace the previous line.
                            if (time <= 0) {
                                time = 1;
                            }
                            if (time > 5){
                                time = 5;
                            }

                            String dot = null;
                            switch (time){
                                case 5:
                                    dot = ".....";
                                    break;
                                case 4:
                                    dot = "....";
                                    break;
                                case 3:
                                    dot = "...";
                                    break;
                                case 2:
                                    dot = "..";
                                    break;
                                case 1:
                                default:
                                    dot = ".";
                                    prefixAutoConnectStr = "["+Utils.longToStringHHmmss(System.currentTimeMillis())+"] ";
                                    break;
                            }
                            // Shows the device name when known, otherwise the MAC.
                            deviceInfoStr = (TextUtils.isEmpty(deviceName) ? deviceAdd : deviceName);
                            toMessage(" " + getString(R.string.auto_reconnect) + deviceInfoStr + dot, 99, time);
                            mRestartAppFlagByReconnectTimes++;
                            LogUtils.v(" 连接来了...............若15次连接不成功，弹出重启dialog，当前第 %s 次  ", mRestartAppFlagByReconnectTimes);
                            // 15 is three full rounds of five attempts.
                            if (mRestartAppFlagByReconnectTimes >= RECONNECT_RESTART_APP_BY_TIMES) {
                                showRestartAppDialog(getResources().getString(R.string.failed_to_connect_many_times_need_restart));
                            } else {
                                LogUtils.d("***准备尝试蓝牙连接connect******************* " + deviceAdd);
                                //尝试重连
                                isconnected = mService.connect(deviceAdd);
                                LogUtils.w(" 连接已执行mService.connect()......init= %s , isconnected= %s", isconnected, mService.isConnected() + " ,第 " + intReConnect + " 次");
                                if (isconnected){
                                    handshakeCount=0;
                                    hdRX.postDelayed(txSendBleDataRunnable,2000);
                                }
                            }
                        } else {
                            // Reached when the service isn't bound, no address is set, or the
                            // service already reports a connection; in the last case the page
                            // can't use that link and offers a restart.
                            hideLoadingView();
                            LogUtils.e(" ???????f.... " + "隐藏dialog， " + "init= " + isconnected + ((mService == null) ? " ,mService=null" : " ,isConnected() = " + mService.isConnected()) + " ,第 " + (intReConnect + 1) + " 次");
                            // 服务仍处于连接状态时提示重启App
                            if (mService != null){
                                LogUtils.e(" 连接来了...隐藏dialog，init= " + isconnected + "," + "isConnected= " + mService.isConnected() +  " ,第 "+ (intReConnect + 1) + " 次");
                                if (mService.isConnected()){
                                    LogUtils.e( " 连接来了...连接异常， 准备重启App  ,第 "+ (intReConnect + 1) + " 次");
                                    showRestartAppDialog(getResources().getString(R.string.error_to_connect_many_times_need_restart));
                                }
                            }
                        }
                    }
                } else {

                    // Already connected or the round is used up: once intReConnect reaches
                    // BLE_RECONNECT_TIMES the dialog is hidden, otherwise the run is only logged.
                    if (intReConnect >= BLE_RECONNECT_TIMES) {
                        hideLoadingView();
                        LogUtils.e(" 连接来了...............无需执行， " + "隐藏dialog， " + "init= " + isconnected + ((mService == null) ? " ,mService=null" : " ,isConnected() = " + mService.isConnected()) + " ,第 " + (intReConnect + 1) + " 次");
                    } else {
                        LogUtils.e(" 连接来了...............未执行，越过 ， " + "init= " + isconnected + ((mService == null) ? " ,mService=null" : " ,isConnected() = " + mService.isConnected()) + " ,第 " + (intReConnect + 1) + " 次");
                    }
                }
            }
        }
    };

    /**
     * 发送握手数据
     */
    int handshakeCount = 0;
    /**
     * Runs on hdRX every two seconds until a reply removes it, the page stops being active, or ten
     * frames have gone out.
     */
    Runnable txSendBleDataRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtils.d( "想要握手[txSendBleDataRunnable发送数据]，"+"init = "+isconnected+" , isConnected()= "+mService.isConnected());
            // This check only logs; the condition on the next line decides whether anything is
            // sent.
            if (mService == null || !mService.isConnected() || !isconnected) {
                LogUtils.d( "想要握手[txSendBleDataRunnable发送数据], 但是蓝牙未连接，或者正在连接中，或者已断开了，暂不发送握手数据。");
            }
            if (isconnected && blThisActive) {
                //服务尚未发现时延时重试
                if (mService.getSupportedGattServices() == null) {
                    showLoadingView();
                    hdRX.postDelayed(txSendBleDataRunnable, 333);
                    LogUtils.e( "getSupportedGattServices() is null，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");
                    return;
                }
                String str = "";
                if (handshakeCount < 5) {
                    //新协议(ModBus)握手
                    Calendar can = Calendar.getInstance();
                    int year = can.get(Calendar.YEAR);
                    int month = can.get(Calendar.MONTH) + 1;
                    int day = can.get(Calendar.DATE);
                    int hour = can.get(Calendar.HOUR_OF_DAY);
                    int minute = can.get(Calendar.MINUTE);
                    int second = can.get(Calendar.SECOND);
                    // 17-byte request: 01 03 0C, twelve zero bytes, then the two bytes
                    // Utils.setParaCRC returns for the first 15 bytes, in the order returned. The
                    // parser checks replies with the same function and the same order.
                    byte[] sendbuffer = new byte[17];
                    sendbuffer[0] = 0x01;
                    sendbuffer[1] = 0x03;
                    sendbuffer[2] = 0x0C;
                    sendbuffer[3] = 0;
                    sendbuffer[4] = 0;
                    sendbuffer[5] = 0;
                    sendbuffer[6] = 0;
                    sendbuffer[7] = 0;
                    sendbuffer[8] = 0;
                    sendbuffer[9] = 0;
                    sendbuffer[10] = 0;
                    sendbuffer[11] = 0;
                    sendbuffer[12] = 0;
                    sendbuffer[13] = 0;
                    sendbuffer[14] = 0;

                    byte[] needSendByte = Utils.setParaCRC(sendbuffer, 15);
                    sendbuffer[15] = needSendByte[0];
                    sendbuffer[16] = needSendByte[1];

                    // str is only a hex rendering of the frame; negative bytes are masked so each
                    // prints as one or two hex digits.
                    for (int i = 0; i < 17; i++) {
                        if (sendbuffer[i] >= 0) str += Integer.toHexString(sendbuffer[i]) + " ";
                        else {
                            str += Integer.toHexString(sendbuffer[i] & 0xFF) + " ";
                        }
                    }

                    handshakeCount++;
                    LogUtils.d( "若新协议(ModBus)准备5次握手，当前次数= %s, MAC= %s , %s", handshakeCount, deviceAdd, deviceName);
                    mService.writeRXCharacteristic(sendbuffer);
                    // Rescheduled after every send; a recognised reply cancels it with
                    // removeCallbacks.
                    hdRX.postDelayed(txSendBleDataRunnable, 2000);
                } else if (handshakeCount >= 5 && handshakeCount < 10) {
                    //旧10位协议握手，最后一位为累加和
                    byte[] sendbuffer = new byte[10];
                    sendbuffer[0] = (byte) 0xFE;
                    sendbuffer[1] = (byte) 0xb1;

                    sendbuffer[2] = (byte) 0xf0;
                    sendbuffer[3] = (byte) 0xff;
                    sendbuffer[4] = (byte) 0xff;
                    sendbuffer[5] = (byte) 0xff;
                    sendbuffer[6] = (byte) 0xff;
                    sendbuffer[7] = (byte) 0xff;
                    sendbuffer[8] = (byte) 0xff;
                    sendbuffer[9] = (byte) 0;
                    // Byte 9 is the byte sum of bytes 0 to 8 with wrap-around: 0xFE + 0xB1 + 0xF0
                    // + 6 × 0xFF = 2201, and 2201 mod 256 = 153, so the frame ends in 0x99. A
                    // valid old reply starts B1 FE, the reverse of this header.
                    for (int i = 0; i < sendbuffer.length - 1; i++) {
                        sendbuffer[sendbuffer.length - 1] += sendbuffer[i];
                        if (sendbuffer[i] >= 0) {
                            str += Integer.toHexString(sendbuffer[i]) + " ";
                        } else {
                            str += Integer.toHexString(sendbuffer[i] & 0xFF) + " ";
                        }
                    }
                    handshakeCount++;
                    String temp = Integer.toHexString(sendbuffer[sendbuffer.length - 1] & 0xFF);
                    LogUtils.d("若旧10位协议....准备X次握手，当前次数= %s, MAC= %s", handshakeCount, deviceAdd);
                    mService.writeRXCharacteristic(sendbuffer);
                    hdRX.postDelayed(txSendBleDataRunnable, 2000);
                } else if (handshakeCount >= 10) {
                    hideLoadingView();
                    LogUtils.e( handshakeCount + " ???????b " + "握手10次都失败了.... " + "隐藏dialog， " + "isConnected= " + isconnected + " ,第 " + (intReConnect + 1) + " 次");
                    toMessage(getResources().getString(R.string.handshake_10_times_failed), 1);
                }

            }
        }

    };

    /**
     * App启动
     */
    Runnable runBLEXNKaiGuan_FangXing = new Runnable() {
        // Both this and runBLEXiaoYeJin open ShuiNuan.
        @Override
        public void run() {
            gotoActivity(ShuiNuan.class);
        }
    };
    /**
     * The ChoiceActivity codes match the old product bytes read as decimals: 0xCC is 204 for this
     * runnable, 0xCD 205, 0xCE 206, 0xCF 207, and 0xD0, 208, for runEC200.
     */
    Runnable runBLEXNKaiGuan_3 = new Runnable() {
        @Override
        public void run() {
            gotoActivity(QINuan.class);
        }
    };
    Runnable runBLEXiaoYeJin = new Runnable() {
        @Override
        public void run() {
            gotoActivity(ShuiNuan.class);
        }
    };
    Runnable runBLEDaYeJin = new Runnable() {
        @Override
        public void run() {
            gotoActivity(CR12Manual.class);
        }
    };
    Runnable runEC200 = new Runnable() {
        @Override
        public void run() {
            // Overrides the product fields, so the extras carry "0.01" and "31" for this device
            // whatever the reply said.
            firmvareVersion = "0.01";
            Produceware = "31";
            gotoActivity(ShuiNuan.class);
        }
    };

    /**
     * 解析蓝牙返回的数据
     */
    Runnable parseBleDataRunnable = new Runnable() {
        // Runs once, 100 ms after the first buffered chunk, and always ends by zeroing rxCount and
        // hiding the dialog, matched or not.
        @Override
        public void run() {
            LogUtils.v( "*************准备解析********************** ");

            byte[] s = null;
            boolean blMatchReturnMSG = false;
            int offset = 0;     //旧协议数据帧在缓存中的起始位置

            // The frame length picks the protocol. Exactly 10 buffered bytes are read as an old
            // frame; any other count of at least 2 is read as a new frame and checked by CRC.
            if (rxCount == 10) {
                //旧协议：查找B1 FE开头且累加和正确的数据帧
                byte sum = 0x00;
                int i;
                for (i = 0; i < rxCount; i++) {
                    // The 9-byte sum from the match position must equal the byte after it; with
                    // exactly 10 bytes, a frame at offset 0 uses bytes 0 to 9.
                    if (rxBUF[i] == (byte) 0xb1 && rxBUF[i + 1] == (byte) 0xfe) {
                        for (int j = i; j < i + 9; j++) {
                            sum += rxBUF[j];
                        }
                        if (sum == rxBUF[i + 9]) {
                            deviceProtocol = OldProtocol;
                            blMatchReturnMSG = true;
                            offset = i;
                            i+=rxCount+1;
                            break;
                        }
                    }
                }
            } else if (rxCount >= 2) {
                //新协议：CRC校验
                s = Utils.setParaCRC(rxBUF, rxCount - 2);
                if (s[0] == rxBUF[rxCount - 2] && s[1] == rxBUF[rxCount - 1]) {
                    deviceProtocol = NewProtocol;
                    blMatchReturnMSG = true;
                }
            }

            if (blMatchReturnMSG) {
                LogUtils.v( "****RxData()[返回参数]:: " + Utils.byteArrayToHexString(rxBUF));
                if (deviceProtocol == OldProtocol) {
                    LogUtils.w( "旧协议 旧协议 旧协议........................");
                    // Bytes are widened to unsigned, so 0xCC at offset+3 is stored as Produceware
                    // "204".
                    int runMode = rxBUF[offset + 4] >= 0 ? rxBUF[offset + 4] : rxBUF[offset + 4] + 256;
                    firmvareVersion = Integer.toString(runMode);
                    int thisPorduceWareVersion = rxBUF[offset + 3] >= 0 ? rxBUF[offset + 3] : rxBUF[offset + 3] + 256;
                    Produceware = Integer.toString(thisPorduceWareVersion);
                    upfinish = "true";
                    storePorduceInfo(firmvareVersion, Produceware, upfinish);//保存产品信息

                    // Product byte offset+3 picks the page; a value outside 0xCC to 0xD0 navigates
                    // nowhere, and the handshake keeps running.
                    if (rxBUF[offset + 3] == (byte) 0xCC) {           //蓝牙旋钮开关（3键）
                        gotoActivityPage(rxBUF[offset + 5], runBLEXNKaiGuan_3, "蓝牙旋钮开关（3键）");
                    }
                    if (rxBUF[offset + 3] == (byte) 0xCD) {          //蓝牙旋钮开关（方）
                        gotoActivityPage(rxBUF[offset + 5], runBLEXNKaiGuan_FangXing, "蓝牙旋钮开关（方）");
                    }
                    if (rxBUF[offset + 3] == (byte) 0xCE) {          //蓝牙1.44寸小液晶
                        gotoActivityPage(rxBUF[offset + 5], runBLEXiaoYeJin, "蓝牙1.44寸小液晶 ");
                    }
                    if (rxBUF[offset + 3] == (byte) 0xCF) {          //蓝牙3.5寸大液晶
                        gotoActivityPage(rxBUF[offset + 5], runBLEDaYeJin, "蓝牙3.5寸大液晶 ");
                    }
                    if (rxBUF[offset + 3] == (byte) 0xD0) {          //蓝牙4G通讯盒
                        gotoActivityPage(rxBUF[offset + 5], runEC200, "蓝牙4G通讯盒 ");
                    }

                    // Cleared whether or not a page opened, so stale bytes can't match the next
                    // parse.
                    for (int m = 0; m < rxBUF.length; m++) {
                        rxBUF[m] = 0x00;
                    }
                    rxCount = 0;
                } else {
                    LogUtils.w( "新协议MODBUS ..........................");

                    // Byte 9 tells which program runs on the device: 0xAA the application, 0xBB
                    // the boot program, and anything else is reported as bad data.
                    if (rxBUF[9] == (byte)0xAA){
                        hdRX.removeCallbacks(txSendBleDataRunnable);

                        try {
                            // Application reply fields: product at byte 3, firmware at byte 4, and
                            // BLE product and software versions at bytes 7 and 8, all read
                            // unsigned.
                            int ProduceWare = rxBUF[3] & 0xFF;
                            int firmwareVer = rxBUF[4] & 0xFF;
                            Produceware = Integer.toString(ProduceWare);
                            firmvareVersion = Integer.toString(firmwareVer);
                            upfinish = "true";
                            bleSoftwareVersion = Integer.toString(rxBUF[8] & 0xFF);
                            bleProductVersion = Integer.toString(rxBUF[7] & 0xFF);
                            storePorduceInfo(firmvareVersion, Produceware, upfinish);//保存产品信息

                            LogUtils.w( "握手返回: 固件版本 %s, 产品版本 %s, 升级完成状态 %s, 蓝牙控制器产品版本 %s, \n 蓝牙软件版本 %s, 当前运行程序是 %s , BOOT版本 %s, 芯片版本 %s",
                                    firmvareVersion, Produceware, upfinish,
                                    rxBUF[7] & 0xFF, rxBUF[8] & 0xFF, Integer.toString(rxBUF[9] & 0xFF),
                                    rxBUF[10] & 0xFF, rxBUF[11] & 0xFF);
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtils.w( "握手后，解析产品版本出错了");
                        }
                        // Routing by product byte rxBUF[3], in decimal: 26–30 go to CR12Manual,
                        // 1–4 and 13–17 to ShuiNuan, 5–12 and 18–25 to QINuan, 32–34 and 40 to
                        // CR14Activity, 38 and 42 to CR17_touch_control, and 39 and 43 to
                        // CR17_touch_control_2. The byte is signed, so 0x80 and above is negative
                        // and ends in the manual-entry dialog. gotoInputProductCodeDialog repeats
                        // this table, so keep both in step.
                        if (rxBUF[3] >= 0x1A && rxBUF[3] <= 0x1E) {
                            LogUtils.w( "蓝牙大液晶 ......热水暖风一体机", 1);
                            hdRX.removeCallbacks(txSendBleDataRunnable);
                            gotoActivity(CR12Manual.class);
                        } else if ((rxBUF[3] >= 0x01 && rxBUF[3] <= 0x04) || (rxBUF[3] >= 0x0D && rxBUF[3] <= 0x11)) {
                            gotoActivity(ShuiNuan.class);
                        } else if ((rxBUF[3] >= 0x05 && rxBUF[3] <= 0x0C) || (rxBUF[3] >= 0x12 && rxBUF[3] <= 0x19)) {
                            gotoActivity(QINuan.class);
                        } else if ((rxBUF[3] >= 0x20 && rxBUF[3] <= 0x22)) {
                            // These pages also get reply bytes 8 and 10 through the CR14 extras.
                            bleSoftwareVersioinForCR14 = rxBUF[8] & 0xFF;
                            isSupportKongTiaoForCR14 = rxBUF[10] & 0xFF;
                            gotoActivity(CR14Activity.class);
                        } else if (rxBUF[3] == 0x28) {
                            bleSoftwareVersioinForCR14 = rxBUF[8] & 0xFF;
                            isSupportKongTiaoForCR14 = rxBUF[10] & 0xFF;
                            gotoActivity(CR14Activity.class);
                        } else if ((rxBUF[3] >= 0x2A && rxBUF[3] <= 0x2B)) {
                            if (rxBUF[3] == 0x2B) {
                                gotoActivity(CR17_touch_control_2.class);
                            } else {
                                gotoActivity(CR17_touch_control.class);
                            }
                        } else if ((rxBUF[3] >= 0x26 && rxBUF[3] <= 0x27)) {
                            if (rxBUF[3] == 0x27) {
                                gotoActivity(CR17_touch_control_2.class);
                            } else {
                                gotoActivity(CR17_touch_control.class);
                            }
                        } else {
                            toMessage("未适配加热器型号 s[" + firmvareVersion + "] p[" + Produceware + "]", 1);
                            LogUtils.w("未适配加热器型号 s[" + firmvareVersion + "] p[" + Produceware + "]");
                            // rxBUF is not cleared on this path, so the dialog's CR14 branch later
                            // reads bytes 8 and 10 of this same reply.
                            gotoInputProductCodeDialog();
                        }
                    } else if (rxBUF[9] == (byte)0xBB){
                        hdRX.removeCallbacks(txSendBleDataRunnable);

                        // A boot reply uses other positions than an application reply: firmware at
                        // byte 8, product at byte 7 and boot version at byte 10.
                        int runMode = rxBUF[8] >= 0 ? rxBUF[8] : rxBUF[8] + 256;
                        firmvareVersion = Integer.toString(runMode);

                        int thisPorduceWareVersion = rxBUF[7] >= 0 ? rxBUF[7]: rxBUF[7] + 256;
                        Produceware = Integer.toString(thisPorduceWareVersion);

                        int thisBootVersion = rxBUF[10] >= 0 ? rxBUF[10]: rxBUF[10] + 256;
                        bootVersion = Integer.toString(thisBootVersion);

                        // upfinish is saved as it stood and set to "true" only later for the
                        // update page, so the stored value and the passed extra can differ.
                        storePorduceInfo(firmvareVersion, Produceware, upfinish);//保存产品信息
                        try {
                            LogUtils.w( "Boot-握手返回 10进制: 固件版本 %s, 产品版本 %s, 升级完成状态 %s, 蓝牙控制器产品版本 %s, \n 蓝牙软件版本 %s, 当前运行程序是 %s , BOOT版本 %s, 芯片版本 %s",
                                    firmvareVersion, Produceware, upfinish,
                                    rxBUF[7] & 0xFF, rxBUF[8] & 0xFF, Integer.toString(rxBUF[9] & 0xFF),
                                    rxBUF[10] & 0xFF, rxBUF[11] & 0xFF);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        boolean UPDATE_NEW_CODE = false;     //是否进入升级程序
                        // Only the seven consecutive product values 0xCC to 0xD2 may enter the
                        // update page.
                        if (rxBUF[7] == (byte) 0xCC) {          //蓝牙旋钮开关（3键）
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙旋钮开关（3键）BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xCD) {         //蓝牙旋钮开关（方）
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙旋钮开关（方）BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xCE) {          //蓝牙1.44寸小液晶
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙小液晶 BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xCF) {          //蓝牙3.5寸大液晶
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙大液晶 BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xD0) {          //蓝牙4G通讯盒
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙4G通讯盒 BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xD1) {          //蓝牙触摸开关
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "蓝牙触摸开关 BOOT程序", 1);
                        }
                        if (rxBUF[7] == (byte) 0xD2) {          //1.5寸液晶开关 --产品版本209
                            UPDATE_NEW_CODE = true;
                            LogUtils.w( "1.5寸液晶开关 BOOT程序 --产品版本209", 1);
                        }

                        // Stops buffering and handshake sends so nothing more is read or written
                        // before this page finishes.
                        if (UPDATE_NEW_CODE == true) { //BOOT模式，进入升级页面
                            blThisActive = false;
                            upfinish = "true";
                            hdRX.removeCallbacks(txSendBleDataRunnable);
                            gotoActivity(BleSwitchUpdateActivity.class);
                        } else {
                            toMessage(" 未适配BOOT型号 s[" + firmvareVersion + "] p[" + Produceware + "]", 1);
                            LogUtils.w( "蓝牙触摸开关 BOOT程序，  接收到的BLE数据不支持进入... ");
                        }

                        for (int i = 0; i < rxBUF.length; i++) {
                            rxBUF[i] = 0x00;
                        }
                        rxCount = 0;
                    }else {
                       // A header of 01 00 0C gets its own invalid-format message; every other
                       // unknown byte 9 gets the unsupported-protocol message.
                       if (rxBUF[0] == 1 && rxBUF[1] == 0 && rxBUF[2] == 12){
                            LogUtils.e( "开关返回数据格式不正确.......硬件设备不应该返回这样这种格式数据，这时不做处理");

                            toMessage(getResources().getString(R.string.invalid_ble_data_format_received_), 1);
                        }else{
                            LogUtils.e( "协议数据格式不支持.......");
                            toMessage(getResources().getString(R.string.protocol_data_format_is_not_supported), 1);
                        }

                        for (int i = 0; i < rxBUF.length; i++) {
                            rxBUF[i] = 0x00;
                        }
                        rxCount = 0;
                    }

                }

            }

            // Reset on every path so the next notification schedules a fresh parse.
            rxCount = 0;
            hideLoadingView();
            LogUtils.d( " 协议返回数据解析完毕.... " + "隐藏dialog， " + "isConnected= " + ((mService == null) ? "service=null" : mService.isConnected()) + " ,第 " + intReConnect + " 次");
        }

    };

    /**
     * Fallback for unknown product bytes. The code is parsed as decimal and cast to a byte: "26"
     * selects CR12Manual, while "300" becomes 44 and matches nothing. Both values are stored
     * before parsing, so even an unusable code is saved. Empty fields or Cancel close this page,
     * and a non-numeric code leaves it open with no page change.
     */
    private void gotoInputProductCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(FirstActivity.this);
        builder.setTitle(getResources().getText(R.string.alert_info));
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_select_product_info, null);
        builder.setView(layout);

        final EditText productCodeET = layout.findViewById(R.id.productCode);
        final EditText softwareVersionET = layout.findViewById(R.id.softwareVersion);
        builder.setPositiveButton(getResources().getText(R.string.DialogOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields replace the current values before the empty check.
                Produceware = productCodeET.getText().toString().trim();
                firmvareVersion = softwareVersionET.getText().toString().trim();
                // Both must be non-empty, and either one empty closes this page; upfinish is saved
                // unchanged.
                if (!TextUtils.isEmpty(Produceware) && !TextUtils.isEmpty(firmvareVersion)) {
                    storePorduceInfo(firmvareVersion, Produceware, upfinish);//保存产品信息
                    try {
                        // The low eight bits of the decimal value overwrite reply byte 3 in rxBUF,
                        // so the table below reads it exactly as it would read a reply.
                        rxBUF[3] = (byte) Integer.parseInt(Produceware);

                        if (rxBUF[3] >= 0x1A && rxBUF[3] <= 0x1E) {
                            gotoActivity(CR12Manual.class);
                        } else if ((rxBUF[3] >= 0x01 && rxBUF[3] <= 0x04) || (rxBUF[3] >= 0x0D && rxBUF[3] <= 0x11)) {
                            gotoActivity(ShuiNuan.class);
                        } else if ((rxBUF[3] >= 0x05 && rxBUF[3] <= 0x0C) || (rxBUF[3] >= 0x12 && rxBUF[3] <= 0x19)) {
                            gotoActivity(QINuan.class);
                        } else if ((rxBUF[3] >= 0x20 && rxBUF[3] <= 0x22)) {
                            bleSoftwareVersioinForCR14 = rxBUF[8] & 0xFF;
                            isSupportKongTiaoForCR14 = rxBUF[10] & 0xFF;
                            gotoActivity(CR14Activity.class);
                        } else if (rxBUF[3] == 0x28) {
                            bleSoftwareVersioinForCR14 = rxBUF[8] & 0xFF;
                            isSupportKongTiaoForCR14 = rxBUF[10] & 0xFF;
                            gotoActivity(CR14Activity.class);
                        } else if ((rxBUF[3] >= 0x2A && rxBUF[3] <= 0x2B)) {
                            if (rxBUF[3] == 0x2B) {
                                gotoActivity(CR17_touch_control_2.class);
                            } else {
                                gotoActivity(CR17_touch_control.class);
                            }
                        } else if ((rxBUF[3] >= 0x26 && rxBUF[3] <= 0x27)) {
                            if (rxBUF[3] == 0x27) {
                                gotoActivity(CR17_touch_control_2.class);
                            } else {
                                gotoActivity(CR17_touch_control.class);
                            }
                        } else {
                            toMessage("未适配加热器型号 s[" + firmvareVersion + "] p[" + Produceware + "]", 1);
                            LogUtils.w("未适配加热器型号 s[" + firmvareVersion + "] p[" + Produceware + "]");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    finish();
                }
            }
        });// 设置确定按钮的文字

        builder.setNegativeButton(getResources().getText(R.string.DialogCancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });// 设置取消按钮的文字

        // Only the two buttons close the dialog.
        builder.setCancelable(false);
        builder.show();

    }


    /**
     * Name or MAC shown in reconnect lines, set again on each attempt.
     */
    private String deviceInfoStr = "";     //蓝牙信息（mac/名称）
    /**
     * Timestamp text set on the first attempt of a round and reused for its later lines, so
     * mHandler can find the line to replace.
     */
    private String prefixAutoConnectStr = "";

    /**
     * Three rounds of five attempts; compared against mRestartAppFlagByReconnectTimes.
     */
    private final static int RECONNECT_RESTART_APP_BY_TIMES = 3*5;        //重启APP的重连次数
    //握手发送与数据解析
    final Handler hdRX = new Handler();
    //页面跳转
    final Handler hdAtc = new Handler();
    /**
     * All three handlers are created while the activity is constructed on the main thread, so they
     * post to the main looper; hdConnect carries only connectBleRunnable.
     */
    final Handler hdConnect = new Handler();

    /**
     * Cleared in onPause and before leaving for another page; it gates both buffering of replies
     * and sending of handshakes.
     */
    boolean blThisActive = true;    //界面处于可见状态
    private boolean blTX = true;
    private boolean blCR12 = true;

    private Integer blATCount = 0;

    private Integer intGoToActivity = 0;

    private Integer intTXATStep = 0;
    /**
     * Sent as the "handshakeID" extra; nothing in this class assigns it, so the extra is 0.
     */
    byte handshakeID = 0;

    int i = 0;

    /**
     * Attempts used in the current round, reset to BLE_RECONNECT_TIMES_INIT by each user-started
     * connect.
     */
    private int intReConnect = BLE_RECONNECT_TIMES_INIT;
    private final static int BLE_RECONNECT_TIMES = 5;
    /**
     * Set to six so that the sixth run only reports failure, giving five connect calls per round.
     */
    private int maxReConnectTimes = BLE_RECONNECT_TIMES + 1;    //BLE断开后重连的最大次数

    //返回的数据
    int rxCount = 0;
    /**
     * 17 bytes, the length of a new-protocol frame. rxCount is how many bytes are filled, and 0
     * means the next chunk starts a reply and schedules the parse.
     */
    byte[] rxBUF = new byte[17];

    /**
     * Polls on hdAtc every 500 ms until intGoToActivity exceeds 1: starting from 0, it opens
     * ChoiceActivity on its third run, about 1 s after the first. intGoToActivity is not reset, so
     * a later run opens it at once.
     */
    Runnable choiceBleDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (intGoToActivity > 1) {
                Intent BleChoiceIntent = new Intent(FirstActivity.this, ChoiceActivity.class);
                startActivityForResult(BleChoiceIntent, REQUEST_SELECT_ChoiceActivity);
            } else {
                intGoToActivity++;
                hdAtc.postDelayed(choiceBleDeviceRunnable, 500);
            }
        }
    };

    /**
     * One worker thread, so tasks submitted by test run one at a time in submit order.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();// 创建一个单线程
    private long lastTaskFinishedTime = 0;
    private long lastTaskStartedTime = 0;

    /**
     * Sleeps a random 0 to 2999 ms, then returns the finish time tagged with the task label.
     */
    Callable<String> task1 = new Callable<String>() {
        @Override
        public String call() throws Exception {
            Thread.sleep(new Random().nextInt(3000));
            return Utils.longTimeToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss:SSS")+" task1";
        }
    };

    Callable<String> task2 = new Callable<String>() {
        @Override
        public String call() throws Exception {
            Thread.sleep(new Random().nextInt(3000));
            return Utils.longTimeToString(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss:SSS")+" task2";
        }
    };

    int times = 0;
    /**
     * Runs a task only on the first call, or when more than 1000 ms have passed since the last
     * start and more than 200 ms since the last finish. It blocks the caller for up to 2000 ms on
     * Future.get. A timeout does not cancel the task, which keeps the single worker busy, so the
     * next submission waits behind it. Example: a task sleeping 2500 ms times out at 2000 ms and
     * still runs 500 ms more.
     */
    private void test(Callable<String> task) {
        long now = System.currentTimeMillis();
        try {
            LogUtils.w("上次完成：%s  当前时间：%s ", lastTaskFinishedTime, now, now - lastTaskStartedTime);
            if (lastTaskFinishedTime == 0 || ((now - lastTaskStartedTime) > 1000 && (now - lastTaskFinishedTime) > 200)) {
                times++;
                LogUtils.e(times+"任务开始...."+ Utils.longTimeToString(now, "yyyy-MM-dd HH:mm:ss:SSS")+" ,  距离上次任务开始历时："+(now - lastTaskStartedTime));
                lastTaskStartedTime = now;

                Future<String> f = executorService.submit(task);
                String result = f.get(2000, TimeUnit.MILLISECONDS);//获取返回值，即Callable中返回的内容

                long now1 = System.currentTimeMillis();
                LogUtils.w(times+"任务成功: " + result+" ,   任务耗时："+(now1 - now));
                lastTaskFinishedTime = now1;
            }
        } catch (TimeoutException e) {
            // A timeout counts as a finish for the gating above.
            long now1 = System.currentTimeMillis();
            lastTaskFinishedTime = now1;
            LogUtils.i(times + "任务超时...."+ Utils.longTimeToString(now1, "yyyy-MM-dd HH:mm:ss:SSS")+" , 耗时："+(now1 - now));
        } catch (Exception e) {
            // Other failures, including interruption, are logged and leave lastTaskFinishedTime
            // unchanged.
            LogUtils.e( "处理失败....");
        }
    }
}
