/*
 * Runs a settings screen for one Bluetooth LE device reached through a bound UartService. After
 * binding, it sends "AT:TYPE?" and waits for the reply. Bytes from data broadcasts collect in
 * rxBUF, and runRX parses them 200 ms after the first chunk arrives. The shared step value
 * intSetTypeStep controls both which command runTX sends and how runRX reads the reply. Renaming
 * stores a BleDevice record and writes a 17-byte name frame straight to the device. A password
 * value returned through onActivityResult starts the AT:PASS exchange.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbHelper;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;

import java.io.UnsupportedEncodingException;

public class PasswordSetupActivity extends Activity {
    TextView tv1;
    TextView tv2;
    TextView tv3;
    TextView tv6;
    private static final int REQUEST_PASS = 3;
    /**
     * Set true in onResume and false in onPause; incoming data is dropped while it is false, so
     * nothing is buffered or parsed while the screen is paused.
     */
    private boolean blThisActive = false; // 当前Activity是否活动
    /**
     * Mirrors the state the device reports in a "Current:" reply: 0 after "Current:0", 1 after
     * "Current:1".
     */
    private Integer intType = 0; // 0为关闭,1为打开
    /**
     * Defaults to 0, so the first reply after the service connects is read as the answer to the
     * "AT:TYPE?" query.
     */
    private Integer intSetTypeStep = 0; // 修改密码步骤1,修改类型步骤2、3,改名称步骤4
    public static String model = "rename";
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    /**
     * Written only by the broadcast receiver on connect and disconnect events.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    private UartService mService = null;

    final Handler hdRX = new Handler();
    final Handler hdTX = new Handler();
    /**
     * Holds one reply of at most 50 bytes; bytes beyond that are dropped until runRX clears the
     * buffer.
     */
    byte[] rxBUF = new byte[50];
    /**
     * A value of 0 means no parse is pending; the next incoming chunk schedules runRX.
     */
    int rxCount = 0;
    /**
     * Set only from the result extra "Pass" in onActivityResult; the exchange starts only when it
     * has exactly 6 characters.
     */
    private String Pass = null;

    /**
     * Replaced in onCreate by the "deviceName" extra.
     */
    private String deviceName = "BLF";
    private String deviceAdd = null;

    /**
     * Runs on the main thread 200 ms after the first chunk of a reply, so chunks arriving in that
     * window are parsed as one string.
     */
    Runnable runRX = new Runnable() { // 接收字符串
        public void run() {
            // trim removes the trailing zero bytes left in the cleared buffer, along with CR/LF;
            // for example "Current:1\r\n" followed by zeros becomes "Current:1".
            String rxStr = new String(rxBUF).trim();
            switch (intSetTypeStep) {
                case 0: // 获取当前状态
                    // "Current:1" splits into ["Current","1"], which sets intType to 1, shows the
                    // close-password text and reveals tv3; values other than "0" or "1" change
                    // nothing.
                    if (rxStr.indexOf("Current") > -1) {
                        String subA[] = rxStr.split(":");
                        if (subA.length > 1) {
                            if (subA[1].equals("0")) {
                                intType = 0;
                                tv2.setText(getResources().getText(R.string.OpenPassword));
                                tv3.setVisibility(View.INVISIBLE);
                            }
                            if (subA[1].equals("1")) {
                                intType = 1;
                                tv2.setText(getResources().getText(R.string.ClosePassword));
                                tv3.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Any reply without "Current" triggers a new type query, so step 0 keeps
                        // asking until a state reply is parsed.
                        try {
                            mService.writeRXCharacteristic("AT:TYPE?\r\n".getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 1: // 修改密码步骤
                    // The device should echo the password, for example "Pass:123456". A matching
                    // value moves to step 2 and sends AT:TYPE1 2.2 s later. A "Pass" reply without
                    // a colon only shows the failure toast. A different value is ignored.
                    if (rxStr.indexOf("Pass") > -1) {
                        String subA[] = rxStr.split(":");
                        if (subA.length > 1) {
                            if (subA[1].equals(Pass)) {
                                toastMessage("设置密码成功！");
                                toastMessage("请重新运行APP！");
                                intSetTypeStep = 2;
                                hdTX.postDelayed(runTX, 2200);
                            }
                        } else {
                            toastMessage("设置密码失败！");
                        }
                    }
                    break;
                case 2: // 修改类型步骤
                    if (rxStr.indexOf("TYPE") > -1) {
                    }
                    break;
                case 3:
                    if (rxStr.indexOf("Current") > -1) {

                    }
            }
            // 清空rxBUF, rxCount
            for (Integer i = 0; i < 50; i++)
                rxBUF[i] = 0;
            rxCount = 0;
        }
    };

    /**
     * Builds a CR/LF-terminated command from the current step; at step 0 no case matches and
     * nothing is written.
     */
    Runnable runTX = new Runnable() { // 发送字符串
        public void run() {
            String sendStr = null;
            switch (intSetTypeStep) {
                case 1: // 修改密码步骤
                    // With Pass "123456" this sends "AT:PASS123456\r\n".
                    sendStr = "AT:PASS" + Pass + "\r\n";
                    try {
                        mService.writeRXCharacteristic(sendStr.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 2: // 打开密码
                    // Reached from runRX only after the device has echoed the new password.
                    sendStr = "AT:TYPE1\r\n";
                    try {
                        mService.writeRXCharacteristic(sendStr.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3: // 关闭密码
                    sendStr = "AT:TYPE0\r\n";
                    try {
                        mService.writeRXCharacteristic(sendStr.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                case 4: // 改名称
                    // With the default name this would be "AT+NAME=BLF\r\n".
                    sendStr = "AT+NAME=" + deviceName + "\r\n";
                    try {
                        mService.writeRXCharacteristic(sendStr.getBytes("UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_setup);

        tv1 = findViewById(R.id.textView0);
        tv2 = findViewById(R.id.textView2);
        tv3 = findViewById(R.id.textView3);
        tv6 = findViewById(R.id.textView6);

        Intent intent = getIntent();
        // A missing address finishes the activity before Init_service, so neither the service
        // binding nor the receiver is set up.
        deviceName = intent.getStringExtra("deviceName");
        deviceAdd = intent.getStringExtra("deviceAdd");

        if (TextUtils.isEmpty(deviceAdd)) {
            Toast.makeText(getApplicationContext(), getString(R.string.invalid_device), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        tv1.setText(deviceName);
        Init_service();

        // Both the name label and tv6 open the same rename dialog.
        tv1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReName();
            }
        });

        // tv2 and tv3 only show a "not yet available" toast.
        tv2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toastMessage("此功能尚未开放！");
            }
        });

        tv3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toastMessage("此功能尚未开放！");
            }
        });

        tv6.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ReName();
            }
        });
    }

    /**
     * Opens a dialog prefilled with the current name. On OK it validates the entry, inserts a
     * database record and, only if the insert succeeds, updates the label and writes the name
     * frame to the device.
     */
    private void ReName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.Dialogtitle));

        View myView = LayoutInflater.from(this).inflate(R.layout.dialog_bluename, null);
        builder.setView(myView);
        final EditText username = myView.findViewById(R.id.username);
        username.setText(deviceName);

        builder.setPositiveButton(getResources().getText(R.string.DialogOK), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String getval = username.getText().toString().trim();
                // After trimming, a name of 1 to 10 characters is accepted. Anything else only
                // shows the warning toast.
                if (getval.length() > 0 && getval.length() <= 10) {
                    if (!getval.equals("")) {
                        deviceName = getval;
                    }
                    BleDevice bleDevice = new BleDevice();
                    bleDevice.setName(deviceName);
                    bleDevice.setMacAddress(deviceAdd);
                    // Each rename inserts a new record with this fixed password and the current
                    // address; rowId > 0 is taken as a successful insert.
                    bleDevice.setPass("000000");

                    if (!TextUtils.isEmpty(deviceAdd)) {
                        long rowId = DbHelper.getInstance()
                                .getDaoSession().getBleDeviceDao()
                                .insert(bleDevice);
                        LogUtils.d("DB insert, rowId: %s ", rowId);
                        if (rowId > 0) {
                            toastMessage("修改后蓝牙名称: " + deviceName);
                            toastMessage("请重新运行程序！");
                            tv1.setText(deviceName);
                            // Uses the default charset, so the byte length can exceed the
                            // 10-character limit; for example, 10 three-byte characters give 30
                            // bytes, and only the first 12 are sent.
                            byte[] aBytes = deviceName.getBytes();
                            int bLen = aBytes.length;
                            intSetTypeStep = 4;

                            // 帧: 头3字节 + 12字节名称(不足补0xff) + 2字节CRC
                            byte[] sBuf = new byte[17];
                            sBuf[0] = 1;
                            sBuf[1] = 10;
                            sBuf[2] = 12;
                            // For "BLF", bytes 3..5 hold the name and bytes 6..14 are 0xff; a name
                            // of 12 bytes or more is cut to its first 12 bytes.
                            if (bLen >= 12) {
                                for (int i = 0; i < 12; i++)
                                    sBuf[3 + i] = aBytes[i];
                            } else {
                                for (int i = 0; i < bLen; i++)
                                    sBuf[3 + i] = aBytes[i];
                                for (int j = bLen; j < 12; j++)
                                    sBuf[3 + j] = (byte) 0xff;
                            }
                            // The check value is computed over the first 15 bytes, so the name
                            // must be in place first; its two bytes fill positions 15 and 16 in
                            // the order returned.
                            byte[] bPara = Utils.setParaCRC(sBuf, 15);
                            sBuf[15] = bPara[0];
                            sBuf[16] = bPara[1];
                            // The frame is written directly rather than through runTX, even though
                            // the step is now 4.
                            mService.writeRXCharacteristic(sBuf);
                        }
                    }
                } else {
                    // Reached for an empty or whitespace-only entry and for more than 10
                    // characters after trimming.
                    toastMessage("名称不能为空或长度大于10！");
                }
            }
        });

        builder.setNegativeButton(getResources().getText(R.string.DialogCancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * Handles only REQUEST_PASS results. RESULT_OK with a 6-character "Pass" extra enters step 1
     * and sends the password 200 ms later. A null intent or a cancel does nothing.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PASS) {
            LogUtils.d("wrong request code");
            return;
        }
        switch (resultCode) {
            case RESULT_OK:
                if (data == null) {
                    break;
                }
                Pass = data.getStringExtra("Pass");
                if (Pass.length() == 6) {
                    intSetTypeStep = 1;
                    hdTX.postDelayed(runTX, 200);
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    /**
     * The receiver is registered right away, so connection broadcasts can arrive before
     * onServiceConnected has set mService.
     */
    private void Init_service() {
        LogUtils.d("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Once bound, the adapter is initialized, and a failure closes the screen. On success the type
     * query is sent, and its reply is handled by runRX at step 0.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("uart服务对象：" + mService);
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            } else {
                try {
                    mService.writeRXCharacteristic("AT:TYPE?\r\n".getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so later broadcasts do not reach a service that is no longer bound.
            mService = null;
        }
    };

    /**
     * Dispatches UART broadcasts; each action is checked separately, and the checks run in the
     * order listed.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");
                long mSystemTime = System.currentTimeMillis();
                Utils.longToStringHHmmss(mSystemTime);
                mState = UART_PROFILE_CONNECTED;
            }
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
                long mSystemTime = System.currentTimeMillis();
                Utils.longToStringHHmmss(mSystemTime);
                mState = UART_PROFILE_DISCONNECTED;
                // Closes the GATT resources held by the service once the link drops.
                mService.close();
            }
            // 接收Service发来的UART数据
            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                // Chunks are appended in arrival order; for example, two 20-byte notifications
                // within 200 ms leave rxCount at 40 and are parsed together.
                if (blThisActive) {
                    byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    // Only the first chunk posts runRX, so each burst is parsed once.
                    if (rxCount == 0)
                        hdRX.postDelayed(runRX, 200);
                    // 提取数据
                    for (int i = 0; i < txValue.length && rxCount < rxBUF.length; i++) {
                        rxBUF[rxCount] = txValue[i];
                        rxCount++;
                    }
                }
            }
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // Enables notifications after service discovery; without this, no data broadcasts
                // arrive.
                mService.enableTXNotification();
            }
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                mService.disconnect();
            }
        }
    };

    /**
     * Lists exactly the five actions the receiver tests for.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        return intentFilter;
    }

    protected void onStart() {

        super.onStart();
        LogUtils.d("password_setup onStart()");
    }

    protected void onResume() {

        super.onResume();
        // Data is accepted only from this point until onPause.
        blThisActive = true;
        LogUtils.d("password_setup onResume()");
    }

    protected void onPause() {

        super.onPause();
        blThisActive = false;
        LogUtils.d("password_setup onPause()");
    }

    /**
     * Each call is wrapped separately because the early finish in onCreate leaves nothing bound or
     * registered, and those calls then throw.
     */
    protected void onDestroy() {

        try {
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        try {
            if (UARTStatusChangeReceiver != null) {
                unregisterReceiver(UARTStatusChangeReceiver);
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
        super.onDestroy();
        LogUtils.d("password_setup onDestroy()");
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        LogUtils.d("password_setup onRestart()");
    }

    /**
     * Short toast used for all status messages on this screen.
     */
    private void toastMessage(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

}
