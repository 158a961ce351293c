/*
 * Runs the settings screen for one Bluetooth heater, reached through the bound UartService. The
 * screen shows the host and Bluetooth versions, stores a warm-wind temperature, renames the
 * Bluetooth module, syncs the device time, starts a Bluetooth-switch upgrade and runs a host-board
 * firmware upgrade. The host upgrade goes through these steps in order: a password screen, a
 * server lookup of the file name, a download, a split into 128-byte packets, and an upgrade
 * command over BLE. The board's reply is then parsed by runRX, which switches process_status and
 * starts runHostSoftwareUpgradeDataSend to stream the packets. Incoming BLE bytes pass through
 * UARTStatusChangeReceiver into rxBUF, so the receiver, runRX and the sender share rxBUF, rxCount,
 * intbagcount, intSendbag and process_status. Worker callbacks report to the screen through
 * toMessage, whose what codes mHandler handles on the main thread.
 */
package com.example.pw_iot2.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbHelper;
import com.example.pw_iot2.dialog.BaseDialog;
import com.example.pw_iot2.dialog.MessageDialog;
import com.example.pw_iot2.dialog.WaitDialog;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.manager.ThreadPoolManager;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.PrefsUtils;
import com.example.pw_iot2.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Upgrade state lives in instance fields. Only readUpgradeFile resets the packet counters and only
 * sendHostSoftwareUpgradeCommand resets the write-failure count, so any other code that touches
 * them must keep that order in mind.
 */
public class CR12SetupActivity extends BaseActivity {

    /**
     * Values of process_status. In the command phase the screen waits for the board's answer to
     * the upgrade command. In the data-send phase runHostSoftwareUpgradeDataSend is allowed to
     * write packets.
     */
    private static final int PROCESS_HOST_SOFTWARE_UPGRADE_COMMAND = 0;
    private static final int PROCESS_HOST_SOFTWARE_UPGRADE_DATA_SEND = 1;
    /**
     * Request code for the password screen, matched in onActivityResult.
     */
    private static final int REQUEST_PASS = 3;

    /**
     * mState values, set by the GATT connected and disconnected broadcasts in
     * UARTStatusChangeReceiver.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * what codes for mHandler: 0 replaces the progress text and 1 appends a timestamped list line.
     * Codes 3 to 6 are also used as bare numbers elsewhere, and msg_ListMsg + 3 and msg_ListMsg +
     * 4 resolve to 4 and 5.
     */
    private static final int msg_Progress = 0;
    private static final int msg_ListMsg = 1;
    private BluetoothAdapter mBtAdapter = null;
    private BluetoothDevice mDevice = null;
    private UartService mService = null;
    private TextView textView31, textView33, titleTV, textView17, editText32;
    TextView bleNameTv;
    private TextView txttemp_a_set;

    private Button butTemp_a_set = null;
    private Button btnUpData = null;
    private Button btnSynTime = null;
    private Button btnReSaiDianYa = null;
    private Button btnAnQuan = null;
    private Button btnBleUpdata = null;
    private Button btnFault = null;
    private Button changeBleNameBtn;
    private Button pumpOilQuicklyBtn;

    private TextView txtProgress;
    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;
    private ProgressBar progressBar;
    private Handler mHandler;
    /**
     * These handlers are created while the activity object is constructed, which happens on the
     * main thread, so every runnable posted to them runs on the main thread.
     */
    final Handler hdRX = new Handler();
    final Handler hdTX = new Handler();
    final Handler hdP14 = new Handler();
    final Handler handlerPumpOil = new Handler();
    final Handler hdUpstep = new Handler();
    /**
     * Cleared in onPause. While it is false, the receiver ignores incoming BLE data instead of
     * buffering it.
     */
    boolean blThisActive = true;
    /**
     * Reassembly buffer for one reply. Bytes beyond 200 in one burst are dropped, and rxCount
     * returns to 0 after each parse.
     */
    byte[] rxBUF = new byte[200];
    int rxCount = 0;
    /**
     * Number of 128-byte packets in the loaded file after padding to an even count. It is also the
     * divisor of every progress percentage on this screen.
     */
    int intbagcount = 0;
    /**
     * Packet table of 500 rows of 128 bytes, filled by readUpgradeFile and read by the send loop
     * by row index.
     */
    byte[][] bytesFile = new byte[500][128];
    /**
     * Milliseconds runRX waits after the first fragment, so that the rest of a reply can arrive
     * before parsing starts.
     */
    int intRXDelay = 200;

    String enter_into_page_flag = "";

    String firmvareVersion = "";
    String firmvareVersionTemp = "";
    String Produceware = "";
    /**
     * Arrives as a string extra. The value "false" marks an earlier unfinished upgrade and selects
     * the retry branch in onActivityResult.
     */
    String upfinish = "true";
    boolean blRest = false;
    /**
     * Current UI language, zh or en. Language replaces it with the saved preference and the
     * language label toggles it.
     */
    private String local_set = "zh";
    private Integer blP14 = 0;
    private boolean blDowandFile = false;
    private String Pass = null;
    private Integer intUpateDelay = 0;
    /**
     * Index of the next packet to send. It also serves as the numerator of the sending progress.
     */
    int intSendbag = 0;
    int process_status = 0;// 0进入升级准备流程；1=正在发送升级包；
    boolean blBleUpgrade = false;
    private boolean blopen;
    private View backView = null;
    /**
     * Shared by the Bluetooth-switch upgrade flow and the time-sync flow. Whichever flow needs it
     * first creates it.
     */
    private BaseDialog mWaitDialog;
    private String deviceAdd = null;
    private String deviceName = null;

    /**
     * Always two decimals, so the sending progress reads like 12.50 and a complete send formats as
     * 100.00.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    protected String bleSoftwareVersion = "";
    protected String bleProductVersion = "";
    protected String fanType_ZhuRan = "";
    protected String fanType_NuanFeng = "";
    /**
     * True between an accepted start command and an accepted stop command for quick pumping. The
     * pump button and pumpOilRunnable both read it.
     */
    private boolean pumpOilQuicklyFlag;
    private boolean needShowTimeSyncBtn = false;
    /**
     * progressValueEveryTimes keeps the first percentage the board reports.
     * progressValueTheLastimes keeps the latest one, which the disconnect handler reads.
     */
    private double progressValueEveryTimes = 0;
    private double progressValueTheLastimes = 0;
    private int hostMachineUpgradeStep = -2;
    /**
     * Counts failed packet writes across one upgrade attempt. Once it goes above 30, the send loop
     * stops.
     */
    private int writeCharacteristicErrTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the launch extras, fills the version list, binds UartService and wires every
        // button. It returns early when no device address was passed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cr12_setup_layout);
        Intent intent = getIntent();
        enter_into_page_flag = intent.getStringExtra("enter_into_page_flag");
        firmvareVersion = intent.getStringExtra("firmvareVersion");
        Produceware = intent.getStringExtra("Produceware");
        upfinish = intent.getStringExtra("upfinish");
        blopen = intent.getBooleanExtra("blopen", true);
        deviceName = intent.getStringExtra("deviceName");
        deviceAdd = intent.getStringExtra("deviceAdd");
        totalWorkHours = intent.getStringExtra("totalWorkHours");
        fanType_ZhuRan = intent.getStringExtra("fanType_ZhuRan");
        fanType_NuanFeng = intent.getStringExtra("fanType_NuanFeng");
        bleSoftwareVersion = intent.getStringExtra("bleSoftwareVersion");
        bleProductVersion = intent.getStringExtra("bleProductVersion");
        needShowTimeSyncBtn = intent.getBooleanExtra("needShowTimeSyncBtn", false);
        try {
            // Null versions become empty strings, so later concatenation and isEmpty checks see a
            // single value.
            if (TextUtils.isEmpty(bleSoftwareVersion)) {
                bleSoftwareVersion = "";
            }
            if (TextUtils.isEmpty(bleProductVersion)) {
                bleProductVersion = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without a MAC the remote device cannot be resolved, so the screen closes before any view
        // or service work starts.
        if (TextUtils.isEmpty(deviceAdd)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.invalid_device), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        btnAnQuan = findViewById(R.id.button);
        butTemp_a_set = findViewById(R.id.button35);
        btnUpData = findViewById(R.id.btnUpData);
        btnSynTime = findViewById(R.id.button9);
        // The caller decides whether time sync is offered.
        if (needShowTimeSyncBtn) {
            btnSynTime.setVisibility(View.VISIBLE);
        } else {
            btnSynTime.setVisibility(View.GONE);
        }
        // Product version 210 hides the sync button even when the caller asked to show it.
        if ("210".equals(bleProductVersion)) {
            btnSynTime.setVisibility(View.GONE);
        }
        btnBleUpdata = findViewById(R.id.button10);
        changeBleNameBtn = findViewById(R.id.change_ble_name);
        pumpOilQuicklyBtn = findViewById(R.id.pump_oil_quickly);
        btnFault = findViewById(R.id.button_fault);
        txttemp_a_set = findViewById(R.id.editText35);
        textView31 = findViewById(R.id.textView31);
        textView33 = findViewById(R.id.textView33);
        titleTV = findViewById(R.id.title);
        textView17 = findViewById(R.id.textView17);
        txtProgress = findViewById(R.id.txtProgress);
        progressBar = findViewById(R.id.progressBar5);

        backView = findViewById(R.id.back_View);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // blopen is the working flag passed by the caller. When it is true, the pump button is
        // hidden here and the upgrade, rename, security and sync buttons are disabled further
        // down.
        if (blopen) {
            pumpOilQuicklyBtn.setVisibility(View.GONE);
        } else {
            String type = Utils.getMachineFuelType(Produceware, getApplicationContext());
            if (getResources().getString(R.string.Gasoline).equals(type) || getResources().getString(
                    R.string.Diesel).equals(type)) {
                pumpOilQuicklyBtn.setVisibility(View.GONE);
            } else {
                pumpOilQuicklyBtn.setVisibility(View.GONE);
            }
        }

        // Language must run after the views are found, because setDisplay writes their texts.
        // Init_service binds the service and registers the BLE receiver; mService is set later by
        // the connection callback.
        Language();
        Init_service();

        messageListView = findViewById(R.id.listMessage);
        // Log list at the bottom of the screen. toMessage, the receiver and the service callback
        // append timestamped lines to it.
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
        try {
            // The version arrives as an integer string in hundredths, so "123" shows as 1.23. A
            // value that is not a number throws, and the shown version stays empty.
            int int_Version = Integer.valueOf(firmvareVersion);
            Float float_Version = (float) int_Version / 100;
            firmvareVersionTemp = Float.toString(float_Version);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            listAdapter.add(getResources().getString(R.string.host_machine)
                    + getResources().getString(R.string.Software_version_short) + ": " + firmvareVersionTemp + ",  "
                    + getResources().getString(R.string.Produceware_version_short) + ": " + Produceware);
            // The Bluetooth version line appears only when both Bluetooth versions are known.
            if (!TextUtils.isEmpty(bleSoftwareVersion) && !TextUtils.isEmpty(bleProductVersion)) {
                listAdapter.add(getResources().getString(R.string.bluetooth_switch)
                        + getResources().getString(R.string.Software_version_short) + ": " + bleSoftwareVersion + ",  "
                        + getResources().getString(R.string.Produceware_version_short) + ": " + bleProductVersion);
            }
            if (!TextUtils.isEmpty(totalWorkHours)) {
                listAdapter.add(getResources().getString(R.string.total_work_time) + ": " + totalWorkHours);
            }
            // Fan type 1 is shown as a brushed motor, and 4 or 8 as a level motor with that
            // number. Any other value adds no line; the same rule applies to the second fan below.
            if (!TextUtils.isEmpty(fanType_NuanFeng)) {
                if ("1".equals(fanType_NuanFeng)) {
                    listAdapter.add(getResources().getString(R.string.fan_motor_nuan_feng) + ": " + getResources()
                            .getString(R.string.motor_with_brush));
                } else if ("4".equals(fanType_NuanFeng) || "8".equals(fanType_NuanFeng)) {
                    listAdapter.add(getResources().getString(R.string.fan_motor_nuan_feng) + ": " + String.format(
                            getResources().getString(R.string.level_motor), fanType_NuanFeng));
                }
            }
            if (!TextUtils.isEmpty(fanType_ZhuRan)) {
                if ("1".equals(fanType_ZhuRan)) {
                    listAdapter.add(getResources().getString(R.string.fan_motor_zhu_ran) + ": " + getResources()
                            .getString(R.string.motor_with_brush));
                } else if ("4".equals(fanType_ZhuRan) || "8".equals(fanType_ZhuRan)) {
                    listAdapter.add(getResources().getString(R.string.fan_motor_zhu_ran) + ": " + String.format(
                            getResources().getString(R.string.level_motor), fanType_ZhuRan));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.v(" 设备blopen ? " + blopen);
        // While the heater works, the actions that change or upgrade the device are disabled and
        // the reason is logged once with a timestamp.
        if (blopen) {
            btnUpData.setEnabled(false);
            btnBleUpdata.setEnabled(false);
            changeBleNameBtn.setEnabled(false);
            btnAnQuan.setEnabled(false);
            btnSynTime.setEnabled(false);
            listAdapter.add("["
                    + Utils.longToStringHHmmss(System.currentTimeMillis())
                    + "] " + getResources()
                    .getString(R.string.can_not_upgrade_because_heater_device_working));
        }
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);

        // Resolves the device from the MAC. It is only used to show the address when no device
        // name is known.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
        LogUtils.v("远程蓝牙Address：" + mDevice);
        LogUtils.v("onCreate() UartService= " + mService);

        // Three taps on the title within one second open a version dialog. isFastClickedManyTimes
        // blocks further taps until that dialog is dismissed.
        titleTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFastClickedManyTimes) {
                    return;
                } else {
                    fastClickEvent();
                }
            }

        });

        // Toggles between zh and en, saves the choice, applies the locale and redraws every label
        // through setDisplay.
        textView33.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (local_set.equals("zh")) {
                    local_set = "en";
                } else {
                    local_set = "zh";
                }
                storeUserPrefsLanguage(local_set);
                setLocal(local_set);
                setDisplay();
            }
        });

        butTemp_a_set.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    // Accepts whole degrees from 5 to 30 inclusive and stores them in local
                    // preferences only. For example, 4 is rejected with a message, and text such
                    // as "abc" throws a NumberFormatException that is caught and echoed to the
                    // list.
                    Integer intTemp = Integer.parseInt(txttemp_a_set.getText().toString());
                    if (intTemp >= 5 && intTemp <= 30) {
                        PrefsUtils.storePrefs(Const.PREF_CR12_SET_WARM_WIND_TEMP, intTemp.intValue(), getApplicationContext());
                        toMessage("temp_a_set:" + intTemp, msg_ListMsg);
                        textView31.setText((String) getResources().getText(R.string.temp_a_set) + intTemp + "℃");
                    } else {
                        toMessage("设定温度应在5-30℃之间", msg_ListMsg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    toMessage("set temp: " + e.getMessage(), msg_ListMsg);
                }
            }
        });

        btnFault.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the product version and the device identity so that the fault screen can
                // reach the same heater.
                Intent intent = new Intent(CR12SetupActivity.this, CR12Error.class);
                intent.putExtra("Produceware", Produceware);
                intent.putExtra("deviceAdd", deviceAdd);
                intent.putExtra("deviceName", deviceName);
                startActivity(intent);
            }
        });

        btnUpData.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The 500 ms guard keeps a double tap from opening the password screen twice. The
                // result comes back under REQUEST_PASS.
                if (Utils.isFastDoubleClick(500)) {
                    return;
                }
                Intent intent = new Intent(CR12SetupActivity.this, password_input.class);
                intent.putExtra("model", "输入升级密码");
                startActivityForResult(intent, REQUEST_PASS);
            }
        });

        btnBleUpdata.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // After confirmation, bleSwitchUpgrade is sent. On success a wait dialog shows for
                // 2 seconds, followed by a dialog whose only action restarts the app from
                // FirstActivity.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                new MessageDialog.Builder(CR12SetupActivity.this)
                        .setTitle(getResources().getString(R.string.bleupgrade))
                        .setMessage(getResources().getString(R.string.are_you_sure_update_ble_switch))
                        .setConfirm(getResources().getString(R.string.DialogOK))
                        .setCancel(getResources().getString(R.string.cancel))
                        .setCancelButtonVisibility(true)
                        .setCancelable(false)
                        .setCanceledOnTouchOutside(false)
                        .setListener(new MessageDialog.OnListener() {

                            @Override
                            public void onConfirm(BaseDialog dialog) {
                                ((App) getApplication()).getBleDataSendService().bleSwitchUpgrade(mService,
                                        new RespCallback() {
                                    @Override
                                    public void onSuccess(String message) {
                                        LogUtils.v(" bleSwitchUpgrade ok....");
                                        setResult(RESULT_OK);
                                        if (mWaitDialog == null) {
                                            mWaitDialog = new WaitDialog.Builder(CR12SetupActivity.this)
                                                    .setMessage(getResources()
                                                    .getString(R.string.waiting) + "...")
                                                    .create();
                                        }
                                        // The delayed dialog is queued only by the call that
                                        // actually showed the wait dialog, so a second success
                                        // callback while it is visible queues nothing.
                                        if (!mWaitDialog.isShowing()) {
                                            mWaitDialog.show();
                                            Handler mHandler = new Handler();
                                            mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    if (mWaitDialog != null) {
                                                        mWaitDialog.dismiss();
                                                    }
                                                    new MessageDialog.Builder(CR12SetupActivity.this)
                                                            .setTitle(getResources().getString(R.string.alert_info))
                                                            .setMessage(getResources().getString(
                                                                    R.string.restart_app_then_conn_ble_ota))
                                                            .setConfirm(getResources().getString(R.string.DialogOK))
                                                            .setCancelButtonVisibility(false)
                                                            .setCancelable(false)
                                                            .setCanceledOnTouchOutside(false)
                                                            .setListener(new MessageDialog.OnListener() {
                                                        @Override
                                                        public void onConfirm(BaseDialog dialog) {
                                                            try {
                                                                // Closes the link and unbinds before restarting. The
                                                                // catch covers a service that is already closed or
                                                                // unbound; onDestroy tolerates the same case.
                                                                mService.close();
                                                                unbindService(mServiceConnection);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            Intent intent = new Intent(CR12SetupActivity.this, FirstActivity.class);
                                                            // Clearing the task leaves FirstActivity as the only
                                                            // screen, so the app starts again from its first
                                                            // screen.
                                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(intent);
                                                            finish();
                                                        }

                                                        @Override
                                                        public void onCancel(BaseDialog dialog) {

                                                        }
                                                    }).show();
                                                }
                                            }, 2000);
                                        }
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        LogUtils.w(" bleSwitchUpgrade fail....");
                                        // A failed switch-upgrade request only shows a short
                                        // toast; the screen stays as it is.
                                        Toast.makeText(getApplicationContext(), "DISCONNECTED", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }

                            @Override
                            public void onCancel(BaseDialog dialog) {
                            }
                        })
                        .show();
            }
        });

        btnAnQuan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(CR12SetupActivity.this, PasswordSetupActivity.class);
                intent.putExtra("deviceAdd", deviceAdd);
                intent.putExtra("deviceName", deviceName);
                startActivity(intent);
            }
        });

        btnSynTime.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                syncTime();
            }
        });

        changeBleNameBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 600 ms guard keeps a double tap from opening two rename dialogs.
                if (Utils.isFastDoubleClick(600)) {
                    return;
                }
                changeBleName();
            }
        });

        pumpOilQuicklyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick(600)) {
                    return;
                }
                // The same button starts or stops quick pumping depending on pumpOilQuicklyFlag.
                // That flag changes only after the device accepts the command.
                if (!pumpOilQuicklyFlag) {
                    pumpOilQuickly(true);
                } else {
                    pumpOilQuickly(false);
                }
            }
        });

        // Created last in onCreate. toMessage posts to it from any thread, and the cases below run
        // on the main thread, where they may touch views.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String message = (String) msg.obj;
                switch (msg.what) {
                    case msg_ListMsg:
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] "
                                + message);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        break;
                    case msg_Progress:
                        txtProgress.setText(message);
                        break;
                    // Moves the progress bar to a packet count, for example 37 with a maximum of
                    // intbagcount.
                    case 3:
                        progressBar.setProgress(Integer.parseInt(message));
                        break;
                    case 4:
                        txtProgress.setText(getResources().getString(R.string.upgradeProgress) + ": "
                                + message);
                        break;
                    // Finish state: fills the bar, shows 100%, logs the restart hint and enables
                    // the upgrade button again.
                    case 5:
                        progressBar.setProgress(progressBar.getMax());
                        txtProgress.setText(getResources().getString(R.string.upgradeProgress) + ": "
                                + "100%");
                        listAdapter.add("["
                                + Utils.longToStringHHmmss(System.currentTimeMillis())
                                + "] " + getResources().getString(R.string.update_finish_restart_app));
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        btnUpData.setEnabled(true);
                        break;
                    case 6:
                        listAdapter.add("["
                                + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + message);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        break;

                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_PASS:
                if (resultCode == RESULT_OK && intent != null) {
                    Pass = intent.getStringExtra("Pass");
                    if (TextUtils.isEmpty(Pass)) {
                        return;
                    }
                    btnUpData.setEnabled(false);
                    // A retry after an unfinished upgrade only sets blRest. A fresh attempt first
                    // calls storePorduceInfo with the versions and upfinish. Both branches then
                    // ask the server for the file name.
                    if (upfinish.equals("false")) {
                        LogUtils.d("上次升级失败...");
                        blRest = true;
                        getHostSoftwareUpgradeFileName(firmvareVersion, Produceware, Pass);
                    } else {
                        LogUtils.d("准备获取生成文件...");
                        storePorduceInfo(firmvareVersion, Produceware, upfinish);
                        getHostSoftwareUpgradeFileName(firmvareVersion, Produceware, Pass);
                    }
                }
                break;
            default:
                LogUtils.d("wrong request code");
                break;
        }
    }

    /**
     * Asks for confirmation and then sends syncDeviceTime. Success here only logs a line; the
     * board's code 11 reply, handled in runRX, completes the flow by restarting the app.
     */
    private void syncTime() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        new MessageDialog.Builder(CR12SetupActivity.this)
                .setTitle(getResources().getString(R.string.alert_info))
                .setMessage(getResources().getString(R.string.sync_time_alert))
                .setConfirm(getResources().getString(R.string.DialogOK))
                .setCancel(getResources().getString(R.string.cancel))
                .setCancelButtonVisibility(true)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setListener(new MessageDialog.OnListener() {
                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        ((App) getApplication()).getBleDataSendService().syncDeviceTime(mService,
                                new RespCallback() {
                            @Override
                            public void onSuccess(String message) {
                                LogUtils.v(" syncDeviceTime ok....");
                                toMessage(getResources().getString(R.string.timesync) + "...",
                                        msg_ListMsg);
                            }

                            @Override
                            public void onFailure(String message) {
                                LogUtils.w(" syncDeviceTime fail....");
                                toMessage(getResources().getString(R.string.timesync) + getResources()
                                        .getString(R.string.failed), msg_ListMsg);
                                Toast.makeText(getApplicationContext(), getResources()
                                        .getString(R.string.disconnected), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {
                    }
                })
                .show();
    }

    /**
     * Posts Version, Produceware and Pass to the file-name endpoint. Both callbacks switch to the
     * UI thread before they touch views, because OkHttpUtils reports back off the main thread
     * here.
     */
    private void getHostSoftwareUpgradeFileName(String product_version, String product_name, String pass) {
        //下载主机升级包--1.根据产品编号和版本号，获取软件升级版本号
        Map<String, String> parms = new HashMap<>();
        parms.put("Version", product_version);
        parms.put("Produceware", product_name);
        parms.put("Pass", pass);
        LogUtils.i("HTTP ready req:: https://www.vendor.example/home/getFirmvareUpFileName");
        OkHttpUtils.getClient(getApplicationContext()).post(Const.URL_HOST_SOFTWARE_UPGRADE_FILE_NAME, parms,
                new OkHttpUtils.OkHttpCallback() {
                    @Override
                    public void success(String upgradeFileName) {
                        LogUtils.i("HTTP URL_HOST_SOFTWARE_UPGRADE_FILE_NAME res::" + upgradeFileName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogUtils.w("获取升级文件名：" + upgradeFileName);
                                    // Both "false" and an empty body mean there is no newer file.
                                    // The button is enabled again so the user can retry; any other
                                    // text is shown and taken as the file name.
                                    if ("false".equals(upgradeFileName) || TextUtils.isEmpty(upgradeFileName)) {
                                        toMessage(getResources().getString(R.string.no_find_new_version), msg_ListMsg);
                                        btnUpData.setEnabled(true);
                                    } else {
                                        toMessage(upgradeFileName, msg_ListMsg);
                                        new MessageDialog.Builder(CR12SetupActivity.this)
                                                .setTitle(getResources().getString(R.string.FirmwareUpdate))
                                                .setMessage(getString(android.R.string.dialog_alert_title)
                                                        + ": "
                                                        + getResources().getString(R.string.update_can_not_stop)
                                                        + "\n "
                                                        + getResources().getString(R.string.confirm_update)
                                                        + "\n "
                                                        + upgradeFileName)
                                                .setConfirm(getResources().getString(R.string.DialogOK))
                                                .setCancelButtonVisibility(true)
                                                .setCancelable(false)
                                                .setCanceledOnTouchOutside(false)
                                                .setListener(new MessageDialog.OnListener() {
                                            @Override
                                            public void onConfirm(BaseDialog dialog) {
                                                // The button stays disabled while the download and
                                                // the send run. It is enabled again when write
                                                // failures pass 30 or when the finish state 5 is
                                                // shown.
                                                btnUpData.setEnabled(false);
                                                String localFilePath = Utils.getDownloadFilePath(getApplicationContext());
                                                downloadHostSoftwareUpgradeFile(upgradeFileName, localFilePath, Const.URL_DOWALOAD_HOST_SOFTWARE_UPGRADE_FILE);
                                            }

                                            @Override
                                            public void onCancel(BaseDialog dialog) {
                                                // Cancelling the confirmation gives the button back
                                                // without downloading anything.
                                                btnUpData.setEnabled(true);
                                            }
                                        }).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    LogUtils.w("HTTP URL_HOST_SOFTWARE_UPGRADE_FILE_NAME res::" + e.getMessage());
                                    btnUpData.setEnabled(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void failed(Exception e) {
                        // A network error is logged and the button is enabled again on the UI
                        // thread.
                        e.printStackTrace();
                        LogUtils.w("HTTP res::" + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LogUtils.w(getResources().getString(R.string.get_upgrade_file_name_failed));
                                    toMessage(getResources().getString(R.string.get_upgrade_file_name_failed), msg_ListMsg);
                                    btnUpData.setEnabled(true);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Downloads fileName into localPath from downUrl and hands the saved file to readUpgradeFile.
     * Progress only updates the progress text, and a failure only adds a list line.
     */
    private void downloadHostSoftwareUpgradeFile(final String fileName, String localPath, String downUrl) {
        Map<String, String> params = new HashMap<>();
        params.put("fileName", fileName);
        OkHttpUtils.getClient(getApplicationContext()).download(downUrl, params, localPath, fileName,
                new OkHttpUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(File file) {
                        LogUtils.e("下载文件成功，Full Path: " + file.getPath());
                        readUpgradeFile(file.getPath());
                    }

                    @Override
                    public void onDownloadProgress(int progress) {
                        LogUtils.e("下载文件progress :" + progress);
                        toMessage(getResources().getString(R.string.fileloadProgress) + ": " + progress + "%", msg_Progress);
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        LogUtils.e("下载文件失败 :" + e.getMessage());
                        e.printStackTrace();
                        toMessage(getResources().getString(R.string.upgrade_file_download_fail), msg_ListMsg);
                    }
                });
    }

    /**
     * Cuts the file into 128-byte rows of bytesFile, pads the last row and the row count, then
     * sends the upgrade command. For example, a 1100-byte file reads as eight full rows plus a row
     * of 76 bytes followed by 52 bytes of 0xff, giving 9 rows; the even padding then adds a tenth
     * row of 0xff.
     */
    public void readUpgradeFile(String fileName) {
        FileInputStream fis = null;
        try {
            File file = new File(fileName);
            fis = new FileInputStream(file);
            int len = 0;
            // The count restarts at zero for each file, so a new attempt overwrites the previous
            // table from row 0.
            intbagcount = 0;
            // read fills the next row directly and -1 ends the loop. Once all 500 rows are filled,
            // the next loop test indexes row 500 and throws; the catch only prints it, so only
            // files of up to 499 rows reach the upgrade command.
            while ((len = fis.read(bytesFile[intbagcount])) != -1) {
                if (len < 128) {
                    for (; len < 128; len++)
                        bytesFile[intbagcount][len] = (byte) 0xff;
                }
                intbagcount++;
            }
            LogUtils.d("intbagcount :" + intbagcount);
            // 包数补齐为偶数，补充包填 0xff
            int remainder = intbagcount % 2;
            if (remainder > 0) {
                for (int i = 0; i < 2 - remainder; i++, intbagcount++)
                    for (int j = 0; j < 128; j++)
                        bytesFile[intbagcount][j] = (byte) 0xff;
            }
            // The bar counts packets, so its maximum is the padded row count.
            progressBar.setMax(intbagcount);
            toMessage(getResources().getString(R.string.FirmwareUpdate) + "[" + intbagcount + "]", msg_ListMsg);

            // Sending starts at packet 0, but the packets go out only after runRX sees the board
            // accept the command.
            intSendbag = 0;
            sendHostSoftwareUpgradeCommand();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("  onStart()");
    }

    @Override
    protected void onResume() {
        // Marks the screen active again and keeps the display on during long transfers. When the
        // service is already bound, it writes an AT text command to the module.
        super.onResume();
        blThisActive = true;

        LogUtils.d("onResume()...");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Skipped while mService is still null, which is the case until onServiceConnected
            // runs.
            if (mService != null) {
                LogUtils.d(" hdTX.postDelayed(runTX, 500)");
                try {
                    mService.writeRXCharacteristic("AT+GIOOUT=1\r\n".getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtils.v(" mService==null");
            }
        } catch (Exception e) {
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing blThisActive makes the receiver drop BLE data while the screen is in the
        // background.
        blThisActive = false;
        LogUtils.d("  onPause()");
    }

    @Override
    protected void onDestroy() {
        // Each teardown step has its own try, so one failure does not skip the rest. One such
        // failure is unbinding a connection that a restart dialog already unbound. The three
        // removals stop pumping, sending and parsing once the activity is gone.
        LogUtils.d("  onDestroy()");
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception ignore) {
            }
        }
        if (UARTStatusChangeReceiver != null) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            handlerPumpOil.removeCallbacks(pumpOilRunnable);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hdUpstep.removeCallbacks(runHostSoftwareUpgradeDataSend);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            hdRX.removeCallbacks(runRX);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("  onRestart()");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    private void Init_service() {
        // Binds with BIND_AUTO_CREATE so the service is created if needed. mService arrives
        // asynchronously in onServiceConnected, and the receiver is registered at the same time so
        // that no status broadcast is missed.
        LogUtils.v("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Only the five UartService actions below reach UARTStatusChangeReceiver.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(UartService.ACTION_GATT_CONNECTED);
        filter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        filter.addAction(UartService.ACTION_DATA_AVAILABLE);
        filter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return filter;
    }

    private void showRestartAppConfirmDialog() {
        // Broadcasts that the host upgrade finished, then shows a non-cancelable dialog. Its only
        // action closes the link, unbinds and restarts from FirstActivity with a cleared task.
        Intent newintent = new Intent("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished");
        LogUtils.w(".........发送广播：主机已升级完成......");
        sendBroadcast(newintent);

        new MessageDialog.Builder(CR12SetupActivity.this)
                .setTitle(getResources().getString(R.string.alert_info))
                .setMessage(getResources().getString(R.string.update_finish_restart_app))
                .setConfirm(getResources().getString(R.string.DialogOK))
                .setCancelButtonVisibility(false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setListener(new MessageDialog.OnListener() {
                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        setResult(RESULT_OK);
                        try {
                            mService.close();
                            unbindService(mServiceConnection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(CR12SetupActivity.this, FirstActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        CR12SetupActivity.this.finish();
                    }
                }).show();
    }

    /**
     * Sends one packet per run and reposts itself every 100 ms while process_status allows it. N
     * packets therefore take at least N × 100 ms, for example about 40 s for 400 packets. When
     * intSendbag reaches intbagcount, the loop writes the five-byte end marker once and stops
     * reposting.
     */
    Runnable runHostSoftwareUpgradeDataSend = new Runnable() {
        @Override
        public void run() {
            try {
                if (process_status == PROCESS_HOST_SOFTWARE_UPGRADE_DATA_SEND) {
                    if (intSendbag < intbagcount) {
                        // A failed write leaves intSendbag unchanged, so the next run retries the
                        // same packet.
                        boolean bool = mService.writeRXCharacteristic(bytesFile[intSendbag]);
                        if (bool) {
                            intSendbag++;
                            LogUtils.w(" 发送升级数据....当前发送包数= " + intSendbag + "  , 写特征：" + bool + " ,写特征失败次数：" + writeCharacteristicErrTimes);
                        } else {
                            writeCharacteristicErrTimes++;
                            LogUtils.e("ERR..... 发送升级数据....当前发送包数= " + intSendbag + "  , 写特征：" + bool + " ,写特征失败次数：" + writeCharacteristicErrTimes);
                            try {
                                // This runs on the main thread, so the 50 ms pause also holds the
                                // UI before the retry is posted.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The failure count is reset only in sendHostSoftwareUpgradeCommand, so 31
                        // failures spread over the whole transfer end it. Returning without a
                        // repost stops the loop, and the button is enabled for a new attempt.
                        if (writeCharacteristicErrTimes > 30) {
                            toMessage(getResources().getString(R.string.device_ble_conn_is_unstable), msg_Progress);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btnUpData.setEnabled(true);
                                }
                            });
                            // Returning the status to the command phase also stops any loop run
                            // that is still queued.
                            process_status = PROCESS_HOST_SOFTWARE_UPGRADE_COMMAND;
                            return;
                        }

                        // Percentage sent: 50 of 400 packets gives 12.50, and 400 of 400 gives
                        // 100.00, which switches the text to the waiting message.
                        Double d1 = intSendbag * 100d;
                        Double d2 = intbagcount * 1d;
                        Double d_mem_percent = d1 / d2;
                        String str = decimalFormat.format(d_mem_percent);

                        if ("100".equals(str.trim()) || "100.00".equals(str.trim())) {
                            toMessage(getResources().getString(R.string.ready_upgrade_host_machine_waiting),
                                    msg_Progress);
                        } else {
                            toMessage(
                                    getResources().getString(R.string.file_process_progress) + ":" + str + "%",
                                    msg_Progress);
                        }
                        // what 3 moves the bar to the number of packets sent.
                        toMessage(Integer.toString(intSendbag), 3);
                        hdUpstep.postDelayed(this, 100);
                    } else {
                        // Fixed end-of-file marker. After it, the board's code 14 replies report
                        // its own progress through runRX.
                        byte[] byteend = {(byte) 0xFE, (byte) 0xFA, (byte) 0xFC, (byte) 0xAA,
                                (byte) 0xB1,};
                        boolean boolexe = mService.writeRXCharacteristic(byteend);
                        LogUtils.w("发送：升级包文件已发送完成的5位结束标志 -> " + boolexe);
                        toMessage(
                                getResources().getString(R.string.upgrade_file_send_finished),
                                msg_ListMsg);
                        toMessage(
                                getResources().getString(R.string.wait_to_upgrade_progress_finished),
                                msg_ListMsg);
                    }
                }
            } catch (Exception e) {
                toMessage(e.getMessage(), msg_ListMsg);
                toastMessage(e.getMessage());
            }
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, initializes it and logs whether the link is already
        // up. The device name is shown when known, otherwise the MAC.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("onServiceConnected uart服务对象：" + mService.isConnected());
            // If the service cannot set up its Bluetooth adapter, the screen finishes.
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            }
            try {
                if (mService.isConnected()) {
                    if (!TextUtils.isEmpty(deviceName)) {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] "
                                + getResources().getString(R.string.connected) + ": " + deviceName);
                    } else {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] "
                                + "MAC: " + String.valueOf(mDevice));
                    }
                } else {
                    if (!TextUtils.isEmpty(deviceName)) {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] "
                                + getResources().getString(R.string.disconnected) + ": " + deviceName);
                    } else {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] "
                                + "MAC: " + String.valueOf(mDevice));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared when the service goes away; onResume checks for null before writing.
            mService = null;
        }
    };

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A new connection is logged with the device name and recorded in mState.
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");
                String currentDateTime = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + currentDateTime + "] " + getResources().getString(R.string.connected)
                        + ": " + deviceName);
                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                mState = UART_PROFILE_CONNECTED;
            }

            // On a drop the service is closed at once. The code below decides whether a host
            // upgrade should be treated as finished.
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
                String currentDateTime = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + currentDateTime + "] " + getResources().getString(
                        R.string.disconnected) + ": " + deviceName);
                mState = UART_PROFILE_DISCONNECTED;
                mService.close();
                // During a Bluetooth-switch upgrade, a drop only adds the restart hint. Otherwise,
                // a drop close to the end of a host upgrade counts as success.
                if (blBleUpgrade) {
                    listAdapter.add("[" + currentDateTime + "] " + getResources()
                            .getString(R.string.restart_app_then_conn_ble_ota));
                } else {
                    if (intbagcount > 0) {
                        // Rounds the packet count down to a multiple of 10 and takes its integer
                        // percentage. With 256 packets, 250 × 100 / 256 gives 97, so a last board
                        // report from 97 up to 99 counts as finished. The threshold itself must
                        // also be at least 90.
                        Integer realReceivedSize = (intbagcount / 10) * 10;
                        Double d3 = realReceivedSize * 100d;
                        int temp_size = d3.intValue() / intbagcount;

                        if (progressValueTheLastimes >= temp_size && temp_size >= 90
                                && progressValueTheLastimes <= 99) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    toastLong(getResources().getString(R.string.update_finish_restart_app));
                                }
                            });
                            // msg_ListMsg + 4 is what 5, the finish state in mHandler.
                            toMessage("100%", msg_ListMsg + 4);
                            showRestartAppConfirmDialog();
                        }
                    }
                }
            }

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                LogUtils.v("收到广播: ACTION_DATA_AVAILABLE");
                // Only the first fragment of a reply schedules runRX. Later fragments that arrive
                // within intRXDelay are appended to the same buffer and parsed together.
                if (blThisActive) {
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    LogUtils.d("onReceive()接收:: " + Utils.byteArrayToHexString(txValue));
                    if (rxCount == 0)
                        hdRX.postDelayed(runRX, intRXDelay);
                    // Copies until rxBUF is full; bytes past 200 in one reply are lost.
                    for (int i = 0; i < txValue.length && rxCount < rxBUF.length; i++) {
                        rxBUF[rxCount] = txValue[i];
                        rxCount++;
                    }
                }
            }
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // Enables TX notifications once services are discovered, which BLE requires before
                // the device can push replies.
                mService.enableTXNotification();
            }
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                toastMessage("Device doesn't support UART. Disconnecting");
                // A device without the UART service is disconnected right away.
                mService.disconnect();
            }
        }
    };

    Runnable runRX = new Runnable() {
        // Parses one buffered reply. It logs the reply as hex, checks the two trailing CRC bytes
        // against Utils.setParaCRC over the rest, then dispatches on the command code in byte 1.
        // rxCount is cleared at the end whatever happened, so the next fragment starts a new
        // reply.
        @Override
        public void run() {
            try {
                String rxStr = "";
                for (int i = 0; i < rxCount; i++) {
                    // Negative bytes are masked to 0..255 so that they print as unsigned hex, for
                    // example -1 as ff.
                    if (rxBUF[i] >= 0)
                        rxStr = rxStr + Integer.toHexString(rxBUF[i]) + " ";
                    else
                        rxStr = rxStr + Integer.toHexString(rxBUF[i] & 0xff) + " ";
                }
                LogUtils.v("解析蓝牙收到的数据 len=" + rxCount + ", rxStr= " + rxStr);
                LogUtils.i("******************RxData()[返回参数]:: " + rxStr);
                byte[] pcbCRC = Utils.setParaCRC(rxBUF, rxCount - 2);
                // A reply with a bad CRC is ignored apart from the logs.
                boolean blCRC = (pcbCRC[0] == rxBUF[rxCount - 2])
                        && (pcbCRC[1] == rxBUF[rxCount - 1]);
                if (blCRC) {
                    if (rxBUF[1] == 12) {// 热器主板升级命令 12 的应答；应答为 0xAA 时开始发送升级包
                        // 0xAA switches to the data phase and starts the send loop 100 ms later.
                        if (rxBUF[3] == (byte) 0xAA) {
                            process_status = PROCESS_HOST_SOFTWARE_UPGRADE_DATA_SEND;
                            hdUpstep.postDelayed(runHostSoftwareUpgradeDataSend, 100);
                        } else if (rxBUF[3] == (byte) 0xfe) {
                            LogUtils.i("**********设备返回状态： rxBUF[3]==(byte)0xfe 正在工作中 ********");
                            toMessage(getResources().getString(
                                    R.string.can_not_upgrade_because_heater_device_working), msg_ListMsg);
                            // The progress line is also overwritten, but only when it already
                            // shows something.
                            if (!TextUtils.isEmpty(txtProgress.getText().toString())) {
                                toMessage(getResources().getString(
                                        R.string.can_not_upgrade_because_heater_device_working), msg_Progress);
                            }
                        }
                    }

                    if (rxBUF[1] == 11) {//时间同步
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows a wait dialog for 3 seconds, then reports success, closes
                                // the link and restarts from FirstActivity with a cleared task.
                                if (mWaitDialog == null) {
                                    mWaitDialog =
                                            new WaitDialog.Builder(CR12SetupActivity.this)
                                                    .setMessage(getResources()
                                                            .getString(R.string.timesync) + "...")
                                                    .create();
                                }
                                if (!mWaitDialog.isShowing()) {
                                    mWaitDialog.show();
                                    Handler mHandler1 = new Handler();
                                    mHandler1.postDelayed(new Runnable() {
                                        public void run() {
                                            toastMessage(getResources()
                                                    .getString(R.string.timesync) + " OK");
                                            setResult(RESULT_OK);

                                            try {
                                                mService.close();
                                                unbindService(mServiceConnection);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Intent intent = new Intent(CR12SetupActivity.this, FirstActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            CR12SetupActivity.this.finish();
                                        }
                                    }, 3000);
                                }
                            }
                        });
                    }

                    // Progress report: bytes 3-4 hold the packets the board has received and bytes
                    // 5-6 its total, both big-endian and unsigned.
                    if (rxBUF[1] == 14) {
                        // Adds 256 to negative bytes to read them as unsigned. For example, 0x01
                        // and 0x2C give 1 × 256 + 44 = 300.
                        int byte1 = (rxBUF[3] >= 0) ? rxBUF[3] : rxBUF[3] + 256;
                        int byte2 = (rxBUF[4] >= 0) ? rxBUF[4] : rxBUF[4] + 256;
                        int intRxsize = byte1 * 256 + byte2;

                        // With 300 received out of 400 packets this gives 75.0, which the "#.##"
                        // pattern formats as "75".
                        Double d1 = intRxsize * 100d;
                        Double d2 = intbagcount * 1d;
                        Double d_mem_percent = d1 / d2;
                        String temp = new DecimalFormat("#.##").format(d_mem_percent);
                        try {
                            progressValueTheLastimes = d_mem_percent;
                            // Only the first report is kept here; progressValueTheLastimes follows
                            // every report for the disconnect check.
                            if (progressValueEveryTimes <= 0) {
                                progressValueEveryTimes = Double.parseDouble(temp);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        byte1 = (rxBUF[5] >= 0) ? rxBUF[5] : rxBUF[5] + 256;
                        byte2 = (rxBUF[6] >= 0) ? rxBUF[6] : rxBUF[6] + 256;
                        int real_dataBag_size = byte1 * 256 + byte2;

                        LogUtils.w("数据包size= %s ,接收包size= %s ,已发送size= %s, 主板升级进度= %s",
                                intbagcount, real_dataBag_size, intRxsize, temp);

                        if (real_dataBag_size > 0 && intbagcount <= 0) {
                            /**
                             * 取本地的数据包 intbagcount--- 正常情况下，本地文件读到的数据包和
                             * 蓝牙返回的数据包 real_dataBag_size 一致
                             * 如果 real_dataBag_size > 0 ，并且 intbagcount <= 0
                             * 说明：本地文件数据包 intbagcount 未读取到值，临时使用 real_dataBag_size 替代
                             */

                            intbagcount = real_dataBag_size;
                            LogUtils.w("数据包size已重新赋值，使用的是CH573返回的总包数值 " + intbagcount);
                        }

                        // Above 99% the board is treated as finished: what 5 fills the bar and the
                        // restart dialog opens. Below that, what 4 updates the text and what 3
                        // moves the bar to the received count.
                        if (d_mem_percent > 99.0) {
                            if (intbagcount > 0 && d1 > 0) {
                                toMessage(temp + "%", msg_ListMsg + 4);
                                toMessage(String.valueOf(intbagcount), 3);
                                showRestartAppConfirmDialog();
                            }
                        } else {
                            toMessage(temp + "%", msg_ListMsg + 3);
                            toMessage(Integer.toString(intRxsize), 3);
                        }
                    }
                }
            } catch (Exception e) {
                toMessage("Exception: " + e.getMessage(), msg_ListMsg);
            }
            // Reset even after an exception, so the next incoming fragment schedules a fresh
            // parse.
            rxCount = 0;
        }
    };

    private void sendHostSoftwareUpgradeCommand() {
        // Runs on the shared thread pool, and only in the command phase. It resets the
        // write-failure count and sends the upgrade command; the board's answer comes back through
        // the receiver into runRX, and the callbacks here only log.
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (process_status == PROCESS_HOST_SOFTWARE_UPGRADE_COMMAND) {
                    writeCharacteristicErrTimes = 0;
                    ((App) getApplication()).getBleDataSendService().hostSoftwareUpgradeCommand(mService,
                            new RespCallback() {
                        @Override
                        public void onSuccess(String message) {
                            LogUtils.w(" execute 热器主板升级命令：0x0c ok....");
                        }

                        @Override
                        public void onFailure(String message) {
                            LogUtils.w(" execute 热器主板升级命令：0x0c fail....");
                        }
                    });
                }
            }
        });
    }

    private void Language() {
        // Applies the saved language before any label is drawn.
        local_set = getUserPrefsLanguage();
        setLocal(local_set);
        setDisplay();
    }

    // 程序语言环境：中/英文
    private void setDisplay() {
        // Rewrites every label from resources, so it must run again after setLocal changes the
        // locale. The shown temperature defaults to 25 when none was saved.
        String temp_a_set_get = "" + PrefsUtils.getIntPrefs(Const.PREF_CR12_SET_WARM_WIND_TEMP,
                getApplicationContext(), 25);
        titleTV.setText(getResources().getString(R.string.title_activity_setting));
        textView33.setText(getResources().getString(R.string.Language));
        textView31.setText(getResources().getString(R.string.temp_a_set)
                + temp_a_set_get + "℃");
        btnUpData.setText(getResources().getString(R.string.FirmwareUpdate));
        btnBleUpdata.setText(getResources().getString(R.string.bleupgrade));
        btnFault.setText(getResources().getString(R.string.fault_search));
        btnAnQuan.setText(getResources().getString(R.string.Security_settings));
        btnSynTime.setText(getResources().getString(R.string.timesync));
        textView17.setText(getResources().getString(R.string.update_can_not_stop));
        changeBleNameBtn.setText(getResources().getString(R.string.change_ble_name));
        pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_q));
    }

    private void changeBleName() {
        // Edits the name in a dialog and writes a 17-byte frame: a fixed three-byte header, a
        // 12-byte name field and a two-byte CRC from Utils.setParaCRC. A trimmed name of 1 to 10
        // characters is accepted, and an unchanged name does nothing.
        AlertDialog.Builder mydialog = new AlertDialog.Builder(CR12SetupActivity.this);
        mydialog.setTitle(getResources().getText(R.string.Dialogtitle));
        View viewlayout = LayoutInflater.from(CR12SetupActivity.this).inflate(R.layout.dialog_bluename, null);
        mydialog.setView(viewlayout);
        final EditText username = viewlayout.findViewById(R.id.username);
        username.setText(deviceName);

        mydialog.setPositiveButton(getResources().getText(R.string.DialogOK),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        int blemarkerLength = 12;
                        String bleName = username.getText().toString().trim();
                        // Length is checked in characters after trimming. An empty name or an
                        // 11-character name shows the length alert instead.
                        if (bleName.length() > 0 && bleName.length() <= 10) {
                            if (!TextUtils.isEmpty(deviceName) && deviceName.equals(bleName.trim())) {
                                return;
                            }
                            if (!bleName.equals("")) {
                                deviceName = bleName;
                            }
                            if (!TextUtils.isEmpty(deviceAdd)) {
                                LogUtils.d("新蓝牙名称: %s ", deviceName);
                                // The name field is 12 bytes. Longer byte forms are cut to 12 and
                                // shorter ones padded with 0xff; for example, a 7-byte name fills
                                // bytes 3 to 9 and 0xff fills bytes 10 to 14.
                                byte[] blename = deviceName.getBytes();
                                int blenameLength = blename.length;
                                byte[] conName = new byte[3 + blemarkerLength + 2];
                                conName[0] = 0x01;
                                conName[1] = 0x0a;
                                conName[2] = 0x0c;

                                if (blenameLength >= blemarkerLength) {
                                    for (int j = 0; j < blemarkerLength; j++) {
                                        conName[j + 3] = blename[j];
                                    }
                                } else {
                                    for (int j = 0; j < blenameLength; j++) {
                                        conName[j + 3] = blename[j];
                                    }
                                    for (int j = blenameLength; j < blemarkerLength; j++) {
                                        conName[j + 3] = (byte) 0xff;
                                    }
                                }
                                // The CRC covers the first 15 bytes and fills the last two.
                                byte[] pcbCRC = Utils.setParaCRC(conName, conName.length - 2);
                                conName[conName.length - 2] = pcbCRC[0];
                                conName[conName.length - 1] = pcbCRC[1];

                                // Only a successful write stores the device with the new name and
                                // a fixed default password. The user is then shown a dialog whose
                                // only action restarts from FirstActivity.
                                boolean writeOK = mService.writeRXCharacteristic(conName);
                                if (writeOK) {
                                    BleDevice d = new BleDevice();
                                    d.setName(deviceName);
                                    d.setMacAddress(deviceAdd);
                                    d.setPass("000000");
                                    Long row =
                                            DbHelper.getInstance().getDaoSession().getBleDeviceDao().insert(d);
                                    LogUtils.d("DB insert, rowId: %s ", row);
                                    toMessage(getResources().getString(R.string.change_ble_name)
                                            + getString(R.string.succeeded)
                                            + " : " + deviceName, msg_ListMsg);

                                    new MessageDialog.Builder(CR12SetupActivity.this)
                                            .setTitle(getResources().getString(R.string.alert_info))
                                            .setMessage(getResources().getString(R.string.ble_name_change_success))
                                            .setConfirm(getResources().getString(R.string.DialogOK))
                                            .setCancelButtonVisibility(false)
                                            .setCancelable(false)
                                            .setCanceledOnTouchOutside(false)
                                            .setListener(new MessageDialog.OnListener() {
                                        @Override
                                        public void onConfirm(BaseDialog dialog) {
                                            setResult(RESULT_OK);
                                            try {
                                                mService.close();
                                                unbindService(mServiceConnection);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            Intent intent = new Intent(CR12SetupActivity.this, FirstActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            CR12SetupActivity.this.finish();
                                        }

                                        @Override
                                        public void onCancel(BaseDialog dialog) {
                                        }
                                    }).show();
                                } else {
                                    // A failed write changes nothing on the device, but deviceName
                                    // in this screen already holds the new name.
                                    toastMessage(getResources().getString(R.string.change_ble_name)
                                            + getString(R.string.failed));
                                }
                            }
                        } else {
                            toastMessage(getResources().getString(R.string.ble_name_input_length_alert));
                        }
                    }
                });
        mydialog.setNegativeButton(getResources().getText(R.string.DialogCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });
        mydialog.show();
    }

    private void pumpOilQuickly(final boolean flag) {
        // Sets the quick-pump state through a work-parameter command. The code is 10 to stop; 4 to
        // start when the page was entered as CR14 or CR17, or as qinuan with product version 204;
        // and 7 to start otherwise. The flag and the button change only in onSuccess, so a failed
        // send leaves the state as it was.
        if (mService == null || !mService.isConnected()) {
            LogUtils.e("关机时，服务已断开, 停止发送BLE数据。");
        }

        int cmdPumpOilQuicky;
        if (!flag) {
            cmdPumpOilQuicky = 10;
        } else if ("CR14".equals(enter_into_page_flag) || "CR17".equals(enter_into_page_flag)
                || ("qinuan".equals(enter_into_page_flag) && "204".equals(bleProductVersion))) {
            cmdPumpOilQuicky = 4;
        } else {
            cmdPumpOilQuicky = 7;
        }
        ((App) getApplication()).getBleDataSendService().setWorkParameter(mService, cmdPumpOilQuicky, 0, 0, 0,
                0, 0, new RespCallback() {
                    @Override
                    public void onSuccess(String message) {
                        LogUtils.d("execute setWorkParameter ok....");
                        // Starting resets the countdown and posts the first tick after 10 ms;
                        // stopping cancels any pending tick.
                        if (flag) {
                            currentPumpOilCount = 0;
                            pumpOilQuicklyFlag = true;
                            pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_stop)
                                    + " "
                                    + (totalPumpOilCount - currentPumpOilCount));
                            handlerPumpOil.postDelayed(pumpOilRunnable, 10);
                        } else {
                            pumpOilQuicklyFlag = false;
                            pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_q));
                            handlerPumpOil.removeCallbacks(pumpOilRunnable);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        LogUtils.w("execute setWorkParameter fail....");
                    }
                });
    }

    /**
     * Countdown for quick pumping, in one-second ticks, 90 in all.
     */
    int currentPumpOilCount = 0;
    int totalPumpOilCount = 90;

    /**
     * Ticks once a second while pumping, showing 90 down to 1 on the label. After 90 ticks, or
     * once pumping has stopped, the label goes back to the start text and no further tick is
     * posted.
     */
    Runnable pumpOilRunnable = new Runnable() {
        @Override
        public void run() {
            if (pumpOilQuicklyFlag) {
                if (currentPumpOilCount < totalPumpOilCount && currentPumpOilCount > -1) {
                    pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_stop)
                            + " " + (totalPumpOilCount - currentPumpOilCount));
                    currentPumpOilCount++;
                    handlerPumpOil.postDelayed(this, 1000);
                } else {
                    pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_q));
                }
            } else {
                pumpOilQuicklyBtn.setText(getResources().getString(R.string.btn_pump_q));
            }
        }
    };

    private byte[] ATtoByte(byte[] bytes) {
        // Wraps a payload as AT+DATA=<length>,<payload> followed by CR LF. A 10-byte payload gets
        // the 11-byte prefix "AT+DATA=10," and becomes 23 bytes. The one-byte fallback is returned
        // only if UTF-8 encoding throws.
        try {
            byte[] ATBuf = null;
            String atstring = "AT+DATA=" + Integer.toString(bytes.length) + ",";
            byte[] atcmd = atstring.getBytes("UTF-8");
            ATBuf = new byte[bytes.length + atcmd.length + 2];
            for (int i = 0; i < atcmd.length; i++) {
                ATBuf[i] = atcmd[i];
            }
            for (int i = atcmd.length; i < bytes.length + atcmd.length; i++) {
                ATBuf[i] = bytes[i - atcmd.length];
            }
            ATBuf[ATBuf.length - 2] = 0x0D;
            ATBuf[ATBuf.length - 1] = 0x0A;
            return ATBuf;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] ATBuf = new byte[1];
        return ATBuf;
    }

    private void sendUpGoBoot(byte upStep) {
        // Builds a 10-byte frame with upStep in byte 4 and a checksum in the last byte. It logs
        // the frame as hex, resets intRXDelay to 200 and sends the frame wrapped by ATtoByte.
        byte[] sendbuf = {(byte) 0xC0, (byte) 0xB1, (byte) 0x59, (byte) 0x00, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00};
        sendbuf[4] = upStep;
        // The checksum byte is zeroed first so that the sum below starts from 0.
        sendbuf[sendbuf.length - 1] = (byte) 0x00;

        String rxStr4 = "";
        for (int i = 0; i < sendbuf.length - 1; i++) {
            // The checksum is the byte sum of the first nine bytes, wrapping modulo 256 as the
            // byte overflows.
            sendbuf[sendbuf.length - 1] += sendbuf[i];
            if (sendbuf[i] >= 0)
                rxStr4 = rxStr4 + Integer.toHexString(sendbuf[i]) + " ";
            else
                rxStr4 = rxStr4 + Integer.toHexString((int) sendbuf[i] & 0xff) + " ";
        }
        if (sendbuf[sendbuf.length - 1] >= 0)
            rxStr4 = rxStr4 + Integer.toHexString(sendbuf[sendbuf.length - 1]) + " ";
        else
            rxStr4 = rxStr4 + Integer.toHexString((int) sendbuf[sendbuf.length - 1] & 0xff) + " ";
        String currentDateTime = Utils.longToStringHHmmss(System.currentTimeMillis());
        toMessage("[" + currentDateTime + "] " + "Tx: " + rxStr4, msg_Progress);
        intRXDelay = 200;
        mService.writeRXCharacteristic(ATtoByte(sendbuf));
    }

    private void toMessage(String message, int what) {
        // Carries text and a what code to mHandler. Worker threads can call it because mHandler
        // applies each case on the main thread.
        Message msg = new Message();
        msg.what = what;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    private void toastMessage(String s) {
        Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Times of the last three title taps, oldest first.
     */
    private long[] mhits = new long[3];
    private boolean isFastClickedManyTimes = false;

    public void fastClickEvent() {
        // Shifts the window left and records the current time. If the oldest of three taps is
        // within 1000 ms of the newest, the version dialog opens; taps at 0, 400 and 900 ms open
        // it, while taps at 0, 600 and 1200 ms do not.
        System.arraycopy(mhits, 1, mhits, 0, mhits.length - 1);
        mhits[mhits.length - 1] = SystemClock.uptimeMillis();
        if (mhits[0] >= (mhits[mhits.length - 1] - 1000)) {
            isFastClickedManyTimes = true;
            LogUtils.e("多次连击...");

            new MessageDialog.Builder(CR12SetupActivity.this)
                    .setTitle("版本信息")
                    .setMessage("\n主机软件版本：" + firmvareVersion
                            + "\n主机产品版本：" + Produceware + "\n"
                            + "\n蓝牙软件版本：" + bleSoftwareVersion
                            + "\n蓝牙产品版本：" + bleProductVersion + "\n")
                    .setConfirm(getResources().getString(R.string.DialogOK))
                    .setCancelButtonVisibility(false)
                    .setCancelable(false)
                    .setCanceledOnTouchOutside(false)
                    .setListener(new MessageDialog.OnListener() {

                        @Override
                        public void onConfirm(BaseDialog dialog) {
                            // Re-arms the tap detector once the dialog is closed.
                            isFastClickedManyTimes = false;
                        }

                        @Override
                        public void onCancel(BaseDialog dialog) {
                        }
                    })
                    .show();
        }
    }
}
