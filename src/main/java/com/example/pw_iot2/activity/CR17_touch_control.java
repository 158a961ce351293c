/*
 * Controls a Bluetooth LE heater or water heater from one screen. It binds UartService, listens
 * for its GATT broadcasts, writes 17-byte command frames ending in a two-byte CRC over the first
 * fifteen, and checks the same kind of CRC on replies. While the page is resumed,
 * runTXSearchWorkParamter polls every 2 s, alternating a work-parameter query with a sensor read;
 * reply bytes collect in rxBUF, and RxData decodes them 100 ms after the first chunk to update
 * power state, setpoint, energy source, voltage and error text. The power button, temperature dial
 * and energy dialog set intChangeMode, selVal, energysort and blopen, then runOpneClose resends
 * Open or Close until a 0x04 reply arrives; meanwhile blRxEnable stays false so poll replies
 * cannot overwrite the pending choice. A lost link starts silent reconnect rounds, driven by
 * showReconnectedBleDialog and the poll and capped by reConnectTimes and
 * allowReconnectDeviceChangeCount.
 */
package com.example.pw_iot2.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.http.clsHttp;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.PrefsUtils;
import com.example.pw_iot2.utils.Utils;
import com.example.pw_iot2.view.RotateControlView;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The broadcast receiver, the handlers built with new Handler() and the click listeners all run on
 * the main thread, so the mutable fields below are shared without locking; only the reconnect code
 * synchronizes, on the activity itself.
 */
public class CR17_touch_control extends BaseActivity {

    /**
     * Keys for the last setpoint the device reported while on; onCreate reads them back and clamps
     * water values to 40..60 and air values to 5..35.
     */
    public static final String PREF_CR17_LAST_SET_WATER_TEMP = "PREF_CR17_LAST_SET_WATER_TEMP";
    public static final String PREF_CR17_LAST_SET_AIR_TEMP = "PREF_CR17_LAST_SET_AIR_TEMP";
    /**
     * The only message code mHandler handles: its String obj is appended, with a timestamp, to the
     * on-screen message list.
     */
    private static final int msg_ListMsg = 1;
    public static String power_s = "2200";  //2200w
    public static String temp_s = "30"; //设置温度  默认30°
    public static Integer mHour = 0;
    public static Integer mMinute = 30;

    /**
     * mState is set from the connect, disconnect and unsupported-UART broadcasts.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private int mState = UART_PROFILE_DISCONNECTED;
    private BluetoothDevice mDevice = null;
    private ArrayAdapter<String> listAdapter;
    Location location;
    private Handler mHandler;
    private ListView messageListView;
    private ImageView change_cooking_mode = null;
    private ImageView change_Power_mode = null;
    private ImageView cr_setup = null;
    private ImageView energyselect = null;//选择烧油和电烧
    private View popEnergyChoice_o;// 烧油
    private View popEnergyChoice_oe1;// 油+电
    private int energysort = 0; //0油 1油+电 2电加热

    private ImageView imageDongHua = null;//动画
    private RotateControlView rotateControl = null;
    private TextView txtheatertitle = null;
    private TextView labvoltage = null;/*供电电压标签*/
    private TextView txtvoltage = null;    /*供电电压*/
    private TextView labairTemper_set = null;/*内温标签*/
    private TextView txtairTemper_set = null;/*内温*/
    private TextView labsoftwareVersion = null;/*软件版本标签*/
    private TextView txtsoftwareVersion = null;/*软件版本*/
    private TextView txterrmsg = null;/*故障代码*/
    private int requestCode = 0;

    private String deviceAdd = null;
    private String deviceName = null;
    /**
     * Derived in onCreate from the numeric Produceware value; it chooses the temperature range,
     * the button images and which preference key stores the setpoint.
     */
    private int Heater_Sort = 0; //0是热风机/1是热水器
    public static boolean Warmer = false; //暖风
    public static boolean Cooking = false; //做饭
    public static boolean TimerOpen = false; //定时器是否打开

    /**
     * True from onResume to onPause; the poll only sends and reschedules, and received data is
     * only buffered, while it is true.
     */
    boolean blThisActive = true;
    private Button butTest = null;

    /**
     * Receive buffer sized like one full frame; bytes past the 17th in a frame are dropped, and
     * rxCount is the next free index, reset to 0 after every RxData run.
     */
    byte[] rxBUF = new byte[17];
    byte[] txBUF = new byte[50];
    boolean blRX = true;
    boolean blopen = false;
    int intHandCtl = 0;
    int txCount = 0;
    int rxCount = 0;
    /**
     * Milliseconds between the first chunk of a frame and its decoding, giving later notification
     * chunks time to be appended.
     */
    int intRXDelay = 100;
    //轮询命令 0：查询工作参数 1：读取传感器，rxdata里面使用
    private int sendOrder = 0;
    final Handler hdRX = new Handler();
    final Handler hdTX = new Handler();
    final Handler hdUpDate = new Handler();
    final Handler hdRxEnable = new Handler();
    final Handler hdOpenClose = new Handler();
    final Handler hdDongHua = new Handler();
    boolean blDongHua = false;
    int ingDongHuaIndex = 1;
    /**
     * Defaults to 0xd6 when the starting intent carries no handshakeID extra.
     */
    private byte handshakeID = 0;
    private String firmvareVersion = null;
    private String Produceware = null;
    private String upfinish = null;

    /**
     * 1 means on, heating to selVal, and 10 means off; these are the values the device reports in
     * byte 3 of a 0x05 reply. 2 is a second mode that Open and the dial listener encode
     * differently.
     */
    private int intChangeMode = 0;
    int air_pressure = 0;
    int ipf = 0;
    /**
     * While false, decoded 0x05 and 0x06 replies are not applied to the screen, so a command still
     * being confirmed is not reverted by a poll; runRxEnable sets it back.
     */
    private boolean blRxEnable = true;
    /**
     * Current setpoint in °C, written to the frame by Open and Close.
     */
    private int selVal = 0;
    /**
     * Number of Open or Close sends in the current runOpneClose cycle; the cycle stops after 5.
     */
    private int intOpenClose = 0;
    private int intDelay = 50;

    private int blefir = 0;

    private ImageView bleConnStatusView = null, deviceWorkStatusBgView = null;
    private TextView textViewDeviceName = null;
    private TextView txtfuelType = null;
    /**
     * Attempts in the current silent reconnect round; values of 5 or more block further attempts
     * until the poll starts a new round.
     */
    private int reConnectTimes = 0;

    private String local_set = "zh";

    /**
     * On bind, keeps the service and initializes it; if initialize fails the page finishes, since
     * there would be nothing to send through.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            //连接成功，获取服务对象
            final UartService.LocalBinder binder = (UartService.LocalBinder) service;
            mService = binder.getService();
            System.out.println("uart服务对象：" + mService);
            if (!mService.initialize()) {
                System.out.println("创建蓝牙适配器失败");
                finish();
            } else {
                toMessage("与UART服务的连接建立", msg_ListMsg);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Once the host reports its upgrade as finished, this flag makes every later reconnect
            // attempt return without connecting.
            if ("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished".equals(action)) {
                LogUtils.w(".........接收广播：主机已升级完成......");
                isHostMachineUpgradeFinished = true;
            }

            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.w("BroadcastReceiver:ACTION_GATT_CONNECTED " + " ********* BLE连接成功********* ");
                toMessage(" Connected to: " + mDevice.getName(), msg_ListMsg);
                mState = UART_PROFILE_CONNECTED;
                setBleConnectedStatusView(R.drawable.ble_status_connected);
            }
            // On disconnect: close the service, show the off state, and queue silent reconnect
            // attempts.
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.e("BroadcastReceiver:ACTION_GATT_DISCONNECTED 设备已断开连接");
                toMessage(" Disconnected to: " + mDevice.getName(), msg_ListMsg);
                mState = UART_PROFILE_DISCONNECTED;
                mService.close();
                setUIDefaultStatus();
                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();//断开连接后自动重连
            }
            // Enables the service's TX notifications only once GATT services are discovered, since
            // a characteristic can only be reached after discovery.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                mService.enableTXNotification();
            }
            // Appends notification bytes to rxBUF. The first chunk of a frame, when rxCount is 0,
            // schedules RxData 100 ms later; for example, a 17-byte reply split into chunks of 12
            // and 5 bytes is decoded as one frame if both chunks arrive within that time.
            if (action.equals(UartService.ACTION_DATA_AVAILABLE) && blThisActive == true) {
                final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                if (rxCount == 0) {
                    setBleConnectedStatusView(R.drawable.ble_status_connected);
                    hdRX.postDelayed(runRX, intRXDelay);
                }

                for (int i = 0; i < txValue.length; i++) {
                    if (rxCount < rxBUF.length) {
                        rxBUF[rxCount] = txValue[i];
                        rxCount++;
                    }
                }
            }
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                LogUtils.e("未知功能2 BroadcastReceiver:DEVICE_DOES_NOT_SUPPORT_UART " + "未知功能2");
                mState = UART_PROFILE_DISCONNECTED;
                mService.disconnect();
                setUIDefaultStatus();
                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();//断开连接后自动重连
            }
        }
    };

    /**
     * Decoding is posted through hdRX rather than run in the receiver, so that every chunk
     * arriving within intRXDelay is decoded together.
     */
    Runnable runRX = new Runnable() {
        @Override
        public void run() {
            RxData();
        }
    };

    /**
     * Ends a command wait: status replies are applied again, and the next poll queries work
     * parameters.
     */
    final Runnable runRxEnable = new Runnable() {
        @Override
        public void run() {
            blRxEnable = true;
            sendOrder = 0;
            toMessage("允许接收标志: " + blRxEnable, msg_ListMsg);
        }
    };

    /**
     * Resends Open when blopen is true, otherwise Close, every 2 s, five times at most. A 0x04
     * reply in RxData removes this callback. If no reply comes, the run after the fifth send
     * (about 10 s after the first) re-enables status updates 500 ms later.
     */
    final Runnable runOpneClose = new Runnable() {
        @Override
        public void run() {
            if (intOpenClose < 5) {
                if (blopen == true) {
                    Open();
                } else {
                    Close();
                }
                intOpenClose++;
                hdOpenClose.postDelayed(this, 2000);
            } else {
                sendOrder = 0;
                hdRxEnable.removeCallbacks(runRxEnable);
                hdRxEnable.postDelayed(runRxEnable, 500);
            }
        }
    };

    private clsHttp.HttpCallBackListener getErrTxt = new clsHttp.HttpCallBackListener() {
        @Override
        public void onFinish(String strReturn) {
            toMessage(strReturn, msg_ListMsg);
            LogUtils.w("HTTP DEVICE_ERROR_TXT res::" + strReturn);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!TextUtils.isEmpty(strFailureMode) && !TextUtils.isEmpty(strReturn.trim())) {
                            txterrmsg.setText(strFailureMode + strReturn.trim());
                            txterrmsg.setVisibility(View.VISIBLE);
                            txterrmsg.setBackgroundColor(Color.YELLOW);
                            txterrmsg.setTextColor(Color.RED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
        }
    };


    /**
     * Number of reconnect rounds the poll has started; it stops starting rounds at 3 and is
     * cleared in onStop.
     */
    private int allowReconnectDeviceChangeCount = 0;//重连机会数，不多于3次
    private String strFailureMode;

    /**
     * Runs every 2 s while the page is active. It starts reconnect rounds when the link is down,
     * then sends one query, chosen by sendOrder, through the application's BLE send service.
     */
    Runnable runTXSearchWorkParamter = new Runnable() {
        @Override
        public void run() {
            LogUtils.v("runTXSearchWorkParamter mService =" + (mService != null ? mService.isConnected() : "null") + " , sendOrder= " + sendOrder + " ,reConnectTimes= " + reConnectTimes +
                    " 重连机会=" + allowReconnectDeviceChangeCount);

            // With the link down and fewer than 3 rounds used: a value of 0, right after onResume,
            // is raised to 6 so that nothing connects on this pass; a value of 5 or more, meaning
            // the previous round is spent, is reset to 1 and starts a new round. Example: onResume
            // sets 0; the first poll makes it 6; 2 s later it becomes 1, and the round runs
            // attempts 1→5 at 3 s spacing, which is four connects.
            if (blThisActive && mService != null && !mService.isConnected() && allowReconnectDeviceChangeCount < 3) {
                if (reConnectTimes >= 5) {
                    reConnectTimes = 1;
                    showReconnectedBleDialog();
                    allowReconnectDeviceChangeCount++;
                } else if (reConnectTimes == 0) {
                    reConnectTimes = 6;
                }
            }
            /*** 查询参数 */
            if (blThisActive && mService != null) {
                LogUtils.v("mService.isConnected() = " + mService.isConnected() + " ,getSupportedGattServices() is null? " + (mService.getSupportedGattServices() == null) + "，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");
                // When services are still undiscovered after all 3 rounds are spent, one round and
                // one attempt are handed back. This drops the round count under 3 and the attempt
                // count under 5, so the checks here and in showReconnectedBleDialog stop blocking.
                if (mService.getSupportedGattServices() == null && allowReconnectDeviceChangeCount >= 3 && reConnectTimes >= 5) {
                    allowReconnectDeviceChangeCount--;
                    reConnectTimes--;
                    LogUtils.w("getSupportedGattServices() == null 此时得让其再次重连才行，重连机会数= %s 第 %s 次连接 ", allowReconnectDeviceChangeCount, reConnectTimes);
                }
            }


            // Sends only when the link is up and GATT services are known.
            if (blThisActive && mService != null && mService.isConnected() && mService.getSupportedGattServices() != null) {
                switch (sendOrder) {
                    case 0:
                        ((App) getApplication()).getBleDataSendService().searchWorkParameter(mService, new RespCallback() {
                            @Override
                            public void onSuccess(String content) {
                                LogUtils.v(" execute查询工作参数：0x05 ok....");
                            }

                            @Override
                            public void onFailure(String reason) {
                                LogUtils.w(" execute 查询工作参数：0x05 fail....");
                            }
                        });
                        break;

                    case 1:
                        ((App) getApplication()).getBleDataSendService().readSensorInfo(mService, new RespCallback() {
                            @Override
                            public void onSuccess(String content) {
                                LogUtils.v(" execute 读取传感器：0x06 ok....");
                            }

                            @Override
                            public void onFailure(String reason) {
                                LogUtils.w(" execute 读取传感器：0x06 fail....");
                            }
                        });
                        break;
                }
            }


            // Alternates between 0 and 1, so when no reply changes sendOrder the queries go
            // 0,1,0,1… at 2 s spacing.
            sendOrder++;
            if (sendOrder > 1) {
                sendOrder = 0;
            }
            // Reschedules only while active; onPause also removes any pending run.
            if (blThisActive) {
                hdTX.postDelayed(this, 2000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cr17_touch_control);
        Intent intent = getIntent();
        // The intent extras fill the fields used by the setup screen and the title; blefir
        // defaults to 1 and handshakeID to 0xd6 when absent.
        handshakeID = intent.getByteExtra("handshakeID", (byte) 0xd6);
        firmvareVersion = intent.getStringExtra("firmvareVersion");
        Produceware = intent.getStringExtra("Produceware");
        upfinish = intent.getStringExtra("upfinish");
        blefir = intent.getIntExtra("blefir", 1);
        deviceAdd = intent.getStringExtra("deviceAdd");//设备地址
        deviceName = intent.getStringExtra("deviceName");
        bleSoftwareVersion = intent.getStringExtra("bleSoftwareVersion");
        bleProductVersion = intent.getStringExtra("bleProductVersion");

        cr_setup = findViewById(R.id.btnsetup);
        change_Power_mode = findViewById(R.id.imageView11); //开关机按钮
        txtheatertitle = findViewById(R.id.heatertitle);
        labvoltage = findViewById(R.id.textView36);/*供电电压标签*/
        labairTemper_set = findViewById(R.id.textView53);/*内温标签*/
        labsoftwareVersion = findViewById(R.id.textView54);/*软件版本标签*/
        txtvoltage = findViewById(R.id.textView34);    /*供电电压*/
        txtairTemper_set = findViewById(R.id.textView50);/*内温*/
        txtsoftwareVersion = findViewById(R.id.textView52);/*软件版本*/
        txtfuelType = findViewById(R.id.fuelType);//燃料类型
        txtfuelType.setText(Utils.getMachineFuelType(Produceware, this));
        bleConnStatusView = findViewById(R.id.ble_conn_status_view);
        textViewDeviceName = findViewById(R.id.device_name);
        txterrmsg = findViewById(R.id.txterrmsg);//错误代码
        rotateControl = findViewById(R.id.temp_control); //温度圆钮
        energyselect = findViewById(R.id.imageView12);//切换热源按钮
        imageDongHua = findViewById(R.id.imageView13); //燃烧动画

        imageDongHua.setImageResource(R.drawable.cr17hotwaterfuel1);
        txterrmsg.setVisibility(View.INVISIBLE);
        deviceWorkStatusBgView = findViewById(R.id.imageView_jia_re_status_bg);
        rotateControl.setAngleRate(1);
        selVal = 20;

        // Air range with a setpoint of 20 as a starting point; the block after setMyTitleText
        // replaces it with the stored value and the range for the heater kind.
        rotateControl.setTemp(5, 35, 20);
        rotateControl.setCanRotate(true); //是否允许转动
        //产品版本 38/40/42/44 为热水器，其他为取暖器
        Heater_Sort = Integer.parseInt(Produceware);
        if (Heater_Sort == 38 || Heater_Sort == 40 || Heater_Sort == 42 || Heater_Sort == 44) {
            Heater_Sort = 1;
        } else {
            Heater_Sort = 0;
        }
        LogUtils.w("根据产品版本: %s 判断为: %s ", Heater_Sort, Heater_Sort == 1 ? "热水器" : "取暖器");
        // The firmware version extra is hundredths; for example, "123" is shown as 1.23.
        Float firValue = (Integer.valueOf(firmvareVersion).intValue() / 100.0f);
        txtsoftwareVersion.setText(Float.toString(firValue));
        change_Power_mode.setVisibility(View.VISIBLE); //工作模式
        energyselect.setImageResource(R.drawable.cr17energy_oil);//默认燃油

        setMyTitleText();


        // Restores the last setpoint, using the default when the stored value is out of range.
        // Example: a stored water value of 65 becomes 40; a stored air value of 2 becomes 25.
        if (Heater_Sort == 1) {
            int lastTimeSetTemp = PrefsUtils.getIntPrefs(PREF_CR17_LAST_SET_WATER_TEMP, getApplicationContext());
            if (lastTimeSetTemp < 40 || lastTimeSetTemp > 60) {
                lastTimeSetTemp = 40;
            }
            selVal = lastTimeSetTemp;
            txtairTemper_set.setText(Integer.toString(selVal) + "℃");
            rotateControl.setTemp(40, 60, selVal);
            labairTemper_set.setText(getResources().getString(R.string.temp_w_set));
        } else {
            int lastTimeSetTemp = PrefsUtils.getIntPrefs(PREF_CR17_LAST_SET_AIR_TEMP, getApplicationContext());
            if (lastTimeSetTemp < 5 || lastTimeSetTemp > 35) {
                lastTimeSetTemp = 25;
            }
            selVal = lastTimeSetTemp;
            txtairTemper_set.setText(Integer.toString(selVal) + "℃");
            rotateControl.setTemp(5, 35, selVal);
            labairTemper_set.setText(getResources().getString(R.string.temp_a_set));
        }

        //listAdapter Bluetooth
        messageListView = (ListView) findViewById(R.id.listMessage);
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);
        listAdapter.add("[" + DateFormat.getTimeInstance().format(new Date()) + "] Connected to: " + "设置");
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
        if (!TextUtils.isEmpty(deviceName)) {
            textViewDeviceName.setText(deviceName);
        }
        // deviceAdd must be a valid Bluetooth address, or getRemoteDevice throws.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
        // Binds the service and registers the receiver; the bind callback arrives later on the
        // main thread, after mHandler below exists.
        Init_service();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }

        // Moving the dial while on restarts the send cycle with the new setpoint and blocks status
        // updates until a reply or runRxEnable. While off, the value is only kept for the next
        // power-on.
        rotateControl.setOnTempChangeListener(new RotateControlView.OnTempChangeListener() {
            @Override
            public void change(int temp) {
                selVal = temp;
                if (blopen == true) { //如果开机 去下发温度
                    intOpenClose = 0;
                    blRxEnable = false;
                    hdOpenClose.removeCallbacks(runOpneClose);
                    hdOpenClose.postDelayed(runOpneClose, 100);
                }
                switch (intChangeMode) {
                    case 1:
                        txtairTemper_set.setText(Integer.toString(selVal) + "℃");
                        // Integer division, so for example 23 gives (23 / 5) * 10 = 40.
                        intDelay = (selVal / 5) * 10;
                        break;
                    case 2:
                        txtairTemper_set.setText(Integer.toString(selVal));
                        intDelay = (selVal) * 10;
                        break;
                    default:
                        break;
                }
            }
        });


        // Opens the energy dialog; while on, status updates are blocked for 10 s so a poll reply
        // cannot reset the icon before the choice is sent.
        energyselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick(200)) {
                    return; // 防止快速连续点击
                }
                energyselect.startAnimation(animationForBtn);
                if (blopen == true) {
                    blRxEnable = false;
                    hdRxEnable.removeCallbacks(runRxEnable);
                    hdRxEnable.postDelayed(runRxEnable, 10000);
                    intOpenClose = 0;
                }
                showAlertDialogEnergyChoice();

            }
        });


        /**
         * 设定
         */
        cr_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits for a result with request code 9100; an OK result closes this page too,
                // see onActivityResult.
                upfinish = "true";
                Intent show = new Intent(CR17_touch_control.this, CR12SetupActivity.class);
                show.putExtra("firmvareVersion", firmvareVersion);
                show.putExtra("Produceware", Produceware);
                show.putExtra("totalWorkHours", totalWorkHours);
                show.putExtra("fanType_ZhuRan", fanType_ZhuRan);
                show.putExtra("fanType_NuanFeng", fanType_NuanFeng);
                show.putExtra("bleSoftwareVersion", bleSoftwareVersion);
                show.putExtra("bleProductVersion", bleProductVersion);
                show.putExtra("upfinish", upfinish);
                show.putExtra("blopen", blopen);
                show.putExtra("deviceAdd", deviceAdd);
                show.putExtra("deviceName", deviceName);
                show.putExtra("enter_into_page_flag", "CR17");
                startActivityForResult(show, 9100);
            }
        });



        /**
         * 开关机
         */
        change_Power_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isFastDoubleClick(333)) {
                    return; // 防止快速连续点击
                }
                change_Power_mode.startAnimation(animationForBtn);
                if (mService != null && mService.isConnected()) {
                    // Blocks status updates for up to 10 s; a 0x04 reply shortens this to 5 s when
                    // on or 2 s when off.
                    blRxEnable = false; //禁止修改，等待回复成功后再允许
                    hdRxEnable.removeCallbacks(runRxEnable);
                    hdRxEnable.postDelayed(runRxEnable, 10000);
                    // Raises the setpoint to a floor before sending: a water setpoint of 40 or
                    // less becomes 40, and an air setpoint of 20 or less becomes 20.
                    if (Heater_Sort == 1) {
                        rotateControl.setTemp(40, 60, selVal);
                        labairTemper_set.setText(getResources().getString(R.string.temp_w_set));
                        if (selVal <= 40) {
                            selVal = 40;
                        }
                    } else {
                        if (selVal <= 20) {
                            selVal = 20;
                        }
                        rotateControl.setTemp(5, 35, selVal);
                        labairTemper_set.setText(getResources().getString(R.string.temp_a_set));
                    }
                    txtairTemper_set.setText(selVal + "℃");
                    // Any mode other than 1, including the initial 0 and mode 2, switches on; mode
                    // 1 switches off by sending mode 10.
                    if (intChangeMode != 1) {
                        intChangeMode = 1;
                        blopen = true;
                        blRxEnable = false;
                        intOpenClose = 0;
                        if (Heater_Sort == 1) {
                            change_Power_mode.setImageResource(R.drawable.water_on);
                        } else {
                            change_Power_mode.setImageResource(R.drawable.room_on); //电源按开
                        }
                        deviceWorkStatusBgView.setVisibility(View.VISIBLE);//背景提示  打开
                    } else if (intChangeMode == 1) {
                        blopen = false;
                        intOpenClose = 0;
                        intChangeMode = 10;
                        blRxEnable = false;
                        if (Heater_Sort == 1) {
                            change_Power_mode.setImageResource(R.drawable.water_off);
                        } else {
                            change_Power_mode.setImageResource(R.drawable.room_off); //关
                        }
                        deviceWorkStatusBgView.setVisibility(View.INVISIBLE);//背景提示  关闭
                    }
                    // Starts the Open/Close resend cycle, which keeps going until a 0x04 reply or
                    // the fifth send.
                    hdOpenClose.postDelayed(runOpneClose, 100);
                } else {
                    toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
                }

            }
        });

        /* 消息列表 */
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String res = (String) msg.obj;
                switch (msg.what) {
                    case msg_ListMsg:
                        listAdapter.add("[" + DateFormat.getTimeInstance().format(new Date()) + "] " + res);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        break;
                    default:
                        break;
                }
            }
        };


    }

    @Override
    protected void onStart() {
        super.onStart();
        System.out.println("CR14Activity" + " onStart()");
    }

    /**
     * Each resume starts a fresh reconnect count and restarts the poll after 100 ms, keeps the
     * screen on, and reapplies the chosen language.
     */
    @Override
    protected void onResume() {
        super.onResume();
        reConnectTimes = 0;//页面重建了，重连次数归0 ，尝试 重连几次
        blThisActive = true;
        hdTX.postDelayed(runTXSearchWorkParamter, 100); //0.1秒后开始发送轮询数据
        System.out.println("CR14Activity" + " onResume()");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            Language();
        } catch (Exception e) {
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    /**
     * Stops the poll and data buffering; reconnect runnables already on mHandler keep running.
     */
    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("CR14Activity" + " onPause()");
        blThisActive = false;
        hdTX.removeCallbacks(runTXSearchWorkParamter); //暂停的时候不再继续发送蓝牙数据
    }


    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("onStop()...");
        allowReconnectDeviceChangeCount = 0;//重连机会数清零

    }


    /**
     * Tears down the page: pending callbacks, the service binding and the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending reconnects and sends end with the page.
        mHandler.removeCallbacksAndMessages(null);
        hdOpenClose.removeCallbacks(runOpneClose);

        System.out.println("CR14Activity" + " onDestroy()");
        // When the heater is off, writes a plain-text command to the device before unbinding.
        if (blopen == false && mService != null) {
            mService.writeRXCharacteristic("AT:P14=0".getBytes());
        }

        // unbindService and unregisterReceiver throw if nothing is registered, so each is wrapped
        // in try/catch.
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection); //绑定的时候加的，解绑
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (UARTStatusChangeReceiver != null) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);//注册再反注册
            }catch(Exception e){
                e.printStackTrace();
            }
        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        System.out.println("CR14Activity" + " onRestart()");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled; 9100 comes from the setup screen started above.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String contents = "";
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            contents = data.getStringExtra("res");
                        }
                    }
                    break;
                case 9100:
                    LogUtils.d("重启app，这个页也得关掉");
                    finish();
                    break;
                default:
                    System.out.println("wrong request code");
                    break;
            }
        }
    }

    private View popEnergyChoice_e1;// 电加热

    /**
     * Shows a bottom dialog with three heat sources that map to energysort 0, 1 and 2; each choice
     * dismisses the dialog, updates the icon and, when on, resends Open.
     */
    private void showAlertDialogEnergyChoice() {
        AppCompatDialog override = new AppCompatDialog(this);
        override.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = override.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        override.setContentView(R.layout.energy_choice_dialog_type_3);
        popEnergyChoice_o = override.findViewById(R.id.energy_choice1);
        popEnergyChoice_oe1 = override.findViewById(R.id.energy_choice2);
        popEnergyChoice_e1 = override.findViewById(R.id.energy_choice3);

        ((TextView) override.findViewById(R.id.tv_menu_title)).setText(getResources().getString(R.string.choose_the_energy));
        //选择加热方式 0油 1油+电 2电加热
        popEnergyChoice_o.setOnClickListener(v -> {
            if (override != null)
                override.dismiss();
            energysort = 0; //  油
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();
        });

        popEnergyChoice_oe1.setOnClickListener(v -> {
            if (override != null)
                override.dismiss();
            energysort = 1;//电+油
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();
        });

        popEnergyChoice_e1.setOnClickListener(v -> {
            if (override != null)
                override.dismiss();
            energysort = 2;//电
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();

        });

        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.85);//目标宽度
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        override.onWindowAttributesChanged(attributes);

        // These are the final window settings: full width, gravity top-left, and y set to
        // bottom_bg's Y position inside its parent, so the dialog's top edge lines up with that
        // view.
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.TOP | Gravity.LEFT);// 以屏幕左上角为基准
        params.x = 0;//x、y是相对于本来输出的x、y
        params.y = (int) (findViewById(R.id.bottom_bg).getY());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.alpha = 1f;
        window.setAttributes(params);

        override.show();
    }

    /**
     * Values above 2 fall back to 0 before the icon is chosen.
     */
    private void setEnergyChoiceViewStatus(){
        if (energysort > 2) {
            energysort = 0;
        }
        if (energysort == 0) {
            energyselect.setImageResource(R.drawable.cr17energy_oil);
        } else if (energysort == 1) {
            energyselect.setImageResource(R.drawable.cr17energy_oil220);
        } else if (energysort == 2) {
            energyselect.setImageResource(R.drawable.cr17energy_220);
        }
    }



    /**
     * Only resends while on; when off, the choice is kept in energysort and goes out with the next
     * Open frame.
     */
    private void sendEnergyChangedCommand(){
        if (blopen == true) {
            hdOpenClose.postDelayed(runOpneClose, 100);
        }
    }


    /**
     * Product codes 38 and 39 use the gas titles and all others the fuel titles; since 39 is not a
     * water-heater code, it always gets the gas-heater title.
     */
    private void setMyTitleText() {
        if (Integer.parseInt(Produceware) == 38 || Integer.parseInt(Produceware) == 39) {
            if (Heater_Sort == 1) {
                txtheatertitle.setText(getString(R.string.gas_water_heater));
            } else {
                txtheatertitle.setText(getString(R.string.gas_heater));
            }
        } else {
            if (Heater_Sort == 1) {
                txtheatertitle.setText(getString(R.string.fuel_water_heater));
            } else {
                txtheatertitle.setText(getString(R.string.fuel_heater));
            }
        }
    }

    /**
     * Applies the stored language, then rewrites every label that depends on it.
     */
    private void Language() {
        local_set = getUserPrefsLanguage();
        setLocal(local_set);
        setDisplay();
    }

    /**
     * Reloads the localized labels; it also clears the error line, which the next sensor reply
     * with an error code fills again.
     */
    private void setDisplay() {
        if (Heater_Sort == 1) {
            labairTemper_set.setText(getResources().getString(R.string.temp_w_set));
        } else {
            labairTemper_set.setText(getResources().getString(R.string.temp_a_set));
        }

        setMyTitleText();
        labsoftwareVersion.setText(getResources().getString(R.string.Software_version));
        labvoltage.setText(getResources().getText(R.string.voltage_supply));
        txterrmsg.setText("");
        txterrmsg.setVisibility(View.INVISIBLE);
        String mFuelType = Utils.getMachineFuelType(Produceware, this);
        if (mFuelType.equals(getString(R.string.Gasoline)) || mFuelType.equals(getResources().getString(R.string.Gasoline))) {
            txtfuelType.setText(getResources().getString(R.string.Gasoline));
        } else if (mFuelType.equals(getString(R.string.Diesel)) || mFuelType.equals(getResources().getString(R.string.Diesel))) {
            txtfuelType.setText(getResources().getString(R.string.Diesel));
        } else if (mFuelType.equals(getString(R.string.LPG)) || mFuelType.equals(getResources().getString(R.string.LPG))) {
            txtfuelType.setText(getResources().getString(R.string.LPG));
        } else {
            txtfuelType.setText("" + mFuelType);
        }
    }

    private void Init_service() {
        System.out.println("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Covers the five UartService actions and the upgrade-finished action handled by the receiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished");
        return intentFilter;
    }

    /**
     * Queues the text on mHandler, so the list changes on the main thread whichever thread calls
     * this.
     */
    private void toMessage(String brieftext, int what) {
        Message re = new Message();
        re.what = what;
        re.obj = brieftext;
        mHandler.sendMessage(re);
    }


    /**
     * Decodes one buffered frame: byte 1 is the command, and the last two bytes must equal the CRC
     * of all bytes before them. Whatever the outcome, rxCount returns to 0. A frame shorter than 2
     * bytes gives a negative index, and the exception is caught below, which also drops the frame.
     */
    private void RxData() {
        String blah = "";
        try {
            for (int i = 0; i < rxCount; i++) {
                // Negative bytes are masked to 0..255 first; for example, -1 becomes 255 and
                // prints "ff" instead of "ffffffff".
                if (rxBUF[i] >= 0) {
                    blah = blah + Integer.toHexString(rxBUF[i]) + " ";
                } else {
                    int value = rxBUF[i] & 0xFF;
                    blah = blah + Integer.toHexString(value) + " ";
                }
            }

            LogUtils.i("RxData()[返回参数]:: " + blah);
            byte[] myCRC16Data = new byte[2];
            myCRC16Data = Utils.setParaCRC(rxBUF, rxCount - 2);
            boolean blCRC16 = ((myCRC16Data[0] == rxBUF[rxCount - 2]) && (myCRC16Data[1] == rxBUF[rxCount - 1]));
            int value = 0;
            if (blCRC16 == true) {

                // A 0x03 frame ends the handshake wait; any other valid frame, while a resend is
                // flagged after a reconnect, schedules the handshake again in 339 ms.
                if (rxBUF[1] == 3) {
                    isNeedResendBleHandShake = false;
                    baseHandler.removeCallbacks(bleHandshakeRunnable);	//握手应答
                } else{
                    if (isNeedResendBleHandShake) {
                        baseHandler.postDelayed(bleHandshakeRunnable, 339);
                    }
                }

                // 0x04 is the reply to Open/Close: it stops the resend cycle and reopens status
                // updates after 5 s when on or 2 s when off.
                if (rxBUF[1] == 4) {
                    sendOrder = 0; //设置运行模式后 立刻去查下参数状态信息
                    if (blopen == true) {
                        hdRxEnable.removeCallbacks(runRxEnable);
                        hdRxEnable.postDelayed(runRxEnable, 5000);
                    } else {
                        hdRxEnable.removeCallbacks(runRxEnable);
                        hdRxEnable.postDelayed(runRxEnable, 2000);
                    }
                    hdOpenClose.removeCallbacks(runOpneClose);
                }
                if (rxBUF[1] == 0x0b) {
                    sendOrder = 0; //设置部分参数时
                }


                // Status replies are applied only when no command is awaiting confirmation;
                // otherwise the received bytes are cleared.
                if (blRxEnable == true) {

                    // Work-parameter reply: bytes 9–11 give total hours, byte 8 the fan types,
                    // byte 3 the mode (1 on, 10 off), byte 4 the setpoint and byte 6 the energy
                    // source.
                    if (rxBUF[1] == 0x05) {
                        totalWorkHours = Utils.getMachineTotalWorkHours((rxBUF[9] & 0xff), (rxBUF[10] & 0xff), (rxBUF[11] & 0xff));
                        fanType_ZhuRan = Utils.getFanTypeZhuRan(rxBUF[8]);
                        fanType_NuanFeng = Utils.getFanTypeNuanFeng(rxBUF[8]);
                        toMessage("rx[3]" + Integer.toString(rxBUF[3]) + ",rx[4]" + Integer.toString(rxBUF[4]) + ",rx[5]" + Integer.toString(rxBUF[5]), msg_ListMsg);
                        sendOrder = 1;
                        switch (rxBUF[3]) {
                            case (byte) 1: /* 开机状态 */
                                intChangeMode = 1;
                                blopen = true;
                                if (Heater_Sort == 1) {
                                    change_Power_mode.setImageResource(R.drawable.water_on);
                                } else {
                                    change_Power_mode.setImageResource(R.drawable.room_on); //电源按键打开
                                }
                                // The setpoint is read as a signed byte, which fits the 5..60
                                // ranges used here, and it is stored as the last setpoint for its
                                // heater kind.
                                selVal = rxBUF[4]; //温度

                                if (Heater_Sort == 1) {
                                    rotateControl.setTemp(40, 60, ((byte) selVal));
                                    labairTemper_set.setText(getResources().getString(R.string.temp_w_set));
                                    PrefsUtils.storePrefs(PREF_CR17_LAST_SET_WATER_TEMP, selVal, getApplicationContext());
                                } else {
                                    labairTemper_set.setText(getResources().getString(R.string.temp_a_set));
                                    rotateControl.setTemp(5, 35, selVal);
                                    PrefsUtils.storePrefs(PREF_CR17_LAST_SET_AIR_TEMP, selVal, getApplicationContext());
                                }
                                txtairTemper_set.setText(Integer.toString(selVal) + "℃");


                                // Values other than 0, 1 or 2 leave the previous icon on screen.
                                energysort = rxBUF[6];  // 0是烧油   1是 油+电  2纯电
                                if (energysort == 0) {
                                    energyselect.setImageResource(R.drawable.cr17energy_oil);
                                } else if (energysort == 1) {
                                    energyselect.setImageResource(R.drawable.cr17energy_oil220);
                                } else if (energysort == 2) {
                                    energyselect.setImageResource(R.drawable.cr17energy_220);
                                }

                                deviceWorkStatusBgView.setVisibility(View.VISIBLE);
                                blDongHua = true;
                                break;

                            case (byte) 10:
                                blopen = false;
                                intChangeMode = 10;
                                if (Heater_Sort == 1) {
                                    change_Power_mode.setImageResource(R.drawable.water_off);
                                } else {
                                    change_Power_mode.setImageResource(R.drawable.room_off); //电源按键关闭
                                }
                                deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
                                blDongHua = false;
                                break;
                        }
                    }

                    // Sensor reply: byte 3 is voltage in fifths of a volt, and bytes 13 and 14 are
                    // the error code and its kind.
                    if (rxBUF[1] == 0x06) {
                        sendOrder = 0; //读取传感器后
                        if (rxBUF[3] >= 0) {
                            value = rxBUF[3];
                        } else {
                            // Adds 256 to recover the unsigned value; for example, -126 becomes
                            // 130, shown as 26.0v.
                            value = rxBUF[3] + (0xff + 1);
                        }
                        Float fValue = value / 5.0f;  //特殊处理：每5个值代表1伏，如 电压为45，则 实际电压为 45/5.0f = 9伏
                        DecimalFormat myFormat = new DecimalFormat("#.0");
                        String dd = "" + myFormat.format(fValue);
                        // "#.0" would print 0 as ".0", so zero is written as "0".
                        if (fValue == 0.0f) {
                            dd = "0";
                        }
                        txtvoltage.setText(dd + "v");

                        int glowPlugState = 0, strFailureModeInt = 0;
                        if (rxBUF[4] >= 0) {
                            glowPlugState = rxBUF[4];
                        } else {
                            glowPlugState = rxBUF[4] + (0xff + 1);
                        }

                        if (rxBUF[13] >= 0) {  //13-故障代码  14-报警/故障标识
                            strFailureModeInt = rxBUF[13];
                        } else {
                            strFailureModeInt = rxBUF[13] + (0xff + 1);
                        }
                        // A code of 0 or 255 means no error and clears the line. Any other code
                        // picks an alarm or fault prefix by byte 14 and requests its text, so a
                        // request goes out on every sensor reply that still carries a code.
                        if (strFailureModeInt == 0 || strFailureModeInt == 255) {//无故障
                            txterrmsg.setVisibility(View.INVISIBLE);
                            strFailureMode = "";
                            txterrmsg.setText(strFailureMode);
                        } else {//故障代码报错，显示
                            if (rxBUF[14] == 0x00) { //报警
                                strFailureMode = getResources().getString(R.string.alarm);
                            } else {
                                strFailureMode = getResources().getString(R.string.fault);
                            }
                            getDeviceErrorTxt(String.valueOf(strFailureModeInt), Produceware);

                        }
                    }
                } else {
                    for (int i = 0; i < rxCount; i++) {
                        rxBUF[i] = 0;
                    }
                }
                // Resets the buffer index so the next notification starts a new frame; a CRC
                // mismatch just drops the frame.
                rxCount = 0;
            } else {
                rxCount = 0;
            }
        } catch (Exception e) {
            toMessage("Exception: " + e.getMessage(), msg_ListMsg);
            rxCount = 0;
        }
    }


    /**
     * Builds the 0x04 work-parameter frame: header 0x01, length 12, mode in byte 3, energy source
     * in byte 6, and CRC of bytes 0–14 in bytes 15–16. Mode 1 sends the setpoint in byte 4; mode 2
     * sends setpoint×5 in byte 5, for example 20 → 100. A setpoint of 0 or less is sent as 5.
     */
    private void Open() {
        try {
            byte[] buf = new byte[17];
            buf[0] = (byte)0x01;  //默认头
            buf[1] = (byte)0x04;  //工作参数命令
            buf[2] = (byte)12; //工作参数长度
            buf[3] = (byte) intChangeMode; //工作模式
            if (intChangeMode == 1) {
                if (selVal > 0) {
                    buf[4] = (byte)selVal; //温度
                } else {
                    buf[4] = (byte) 5;
                }
                buf[5] = (byte) 0;
            }else if (intChangeMode == 2) {
                buf[4] = 0;
                if (selVal > 0) {
                    buf[5] = (byte) (selVal * 5);
                } else {
                    buf[5] = 5;
                }
            }
            //能耗(0油 1油+电 2电加热)
            buf[6] = (byte)energysort;
            buf[7] = (byte)0;
            buf[8] = (byte)0;
            buf[9] = (byte)0;
            buf[10] = (byte)0;
            buf[11] = (byte)0;
            buf[12] = (byte)0;
            buf[13] = (byte)0;
            buf[14] = (byte)0;
            byte[] myCRC16Data = new byte[2];
            myCRC16Data = Utils.setParaCRC(buf, 15);
            buf[15] = myCRC16Data[0];  /*CRC校验*/
            buf[16] = myCRC16Data[1];
            // Assumes mService is bound; if it is not, the resulting exception is caught and
            // reported in the message list.
            mService.writeRXCharacteristic(buf);
            deviceWorkStatusBgView.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);

        }
    }


    //获取报错的文字信息
    private void getDeviceErrorTxt(String ErrorCode, final String deviceClassId) {
        // Posts the error code and product class to the error-text service; on success the text,
        // prefixed by strFailureMode, is shown in red on yellow. The JSON string is only logged,
        // while the map itself is posted.
        Map<String, String> map = new HashMap<>();
        map.put("ErrorCode", ErrorCode);
        map.put("DeviceClassID", deviceClassId);

        String paraMs = new Gson().toJson(map);

        String url1 = "https://www.heater-service.example/home/getErrTxt";

        // When the stored language equals Const.LANGUAGES[1], the endpoint with the "E" suffix is
        // used.
        if (Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage())) {//英语语种使用不同接口
            url1 = "https://www.heater-service.example/home/getErrTxt" + "E";
        }
        LogUtils.w("HTTP DEVICE_ERROR_TXT PARAMS::" + paraMs);
        LogUtils.d("HTTP ready req:: " + "URL_GET_DEVICE_ERROR_TXT");
        OkHttpUtils.getClient(getApplicationContext()).post(url1, map, new OkHttpUtils.OkHttpCallback() {
            @Override
            public void success(final String resultStr) {
                try {
                    LogUtils.w("请求错误码: " + ErrorCode + " ~~ 返回错误描述: " + resultStr);
                    // The UI update is posted with runOnUiThread, so it runs on the main thread
                    // whichever thread calls success.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                toMessage(resultStr, msg_ListMsg);

                                txterrmsg.setText(strFailureMode + resultStr);
                                txterrmsg.setVisibility(View.VISIBLE);
                                txterrmsg.setBackgroundColor(Color.YELLOW);
                                txterrmsg.setTextColor(Color.RED);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.w("HTTP DEVICE_ERROR_TXT res::" + e.getMessage());
                }
            }

            @Override
            public void failed(Exception e) {
                e.printStackTrace();
                LogUtils.w("HTTP res::" + e.getMessage());
            }
        });
    }

    /**
     * Builds the same 0x04 frame as Open, but with both byte 4 (setpoint) and byte 5 (setpoint×5)
     * filled and energy forced to 0; mode is usually 10 here because the power button sets it
     * before blopen becomes false.
     */
    private void Close() {
        try {
            byte[] buf = new byte[17];
            buf[0] = (byte)0x01;  //默认头
            buf[1] = (byte)0x04;  //工作参数命令
            buf[2] = (byte)12; //工作参数长度
            buf[3] = (byte)intChangeMode; //工作模式
            if (selVal > 0)
                buf[4] = (byte) selVal; //温度
            else
                buf[4] = (byte)5;
            if (selVal > 0)
                buf[5] = (byte) (selVal * 5);
            else
                buf[5] = 5;

            buf[6] = (byte)0;
            buf[7] = (byte)0;
            buf[8] = (byte)0;
            buf[9] = (byte)0;
            buf[10] = (byte)0;
            buf[11] = (byte)0;
            buf[12] = (byte)0;
            buf[13] = (byte)0;
            buf[14] = (byte)0;
            byte[] myCRC16Data = new byte[2];
            myCRC16Data = Utils.setParaCRC(buf, 15);
            buf[15] = myCRC16Data[0];  /*CRC校验*/
            buf[16] = myCRC16Data[1];
            mService.writeRXCharacteristic(buf);
            blDongHua = false;
            imageDongHua.setImageResource(R.drawable.cr17hotwaterfuel1);
            deviceWorkStatusBgView.setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }


    /**
     * Shows the off state and reopens status updates; used when the link drops or the device lacks
     * UART support.
     */
    private void setUIDefaultStatus() {
        try {
            blDongHua = false;
            blopen = false;
            intOpenClose = 0;
            blRxEnable = true;
            txterrmsg.setVisibility(View.INVISIBLE);
            txterrmsg.setText("");
            intChangeMode = 10;
            if (Heater_Sort == 1) {
                change_Power_mode.setImageResource(R.drawable.water_off);
            } else {
                change_Power_mode.setImageResource(R.drawable.room_off); //关
            }
            deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //设置蓝牙连接状态的显示
    private void setBleConnectedStatusView(final int imgResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bleConnStatusView.setImageResource(imgResId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 延时后静默重连蓝牙
     */
    private void showReconnectedBleDialog() {
        if (reConnectTimes >= 5) {
            return;
        }
        // The scheduling and the runnable lock the same monitor, the activity, while reading and
        // changing the reconnect counters.
        synchronized (CR17_touch_control.this) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CR17_touch_control.this) {
                        LogUtils.i(deviceName + ",静默重连..." + reConnectTimes + "/5" + (reConnectTimes >= 5 ? "阻止" : "允许") + ", 第" + allowReconnectDeviceChangeCount + " 次机会");
                        if (reConnectTimes >= 5) {
                            return;
                        }
                        if (isHostMachineUpgradeFinished) {
                            LogUtils.w(" 连接来了....主机软件升级完成，将重新启动App， 不用再重连了......");
                            return;
                        }
                        if (mService != null && !TextUtils.isEmpty(deviceAdd) && !mService.isConnected()) {
                            long period = System.currentTimeMillis() - lastConnectTime;
                            // Attempts closer together than minConnectPeriod since the last one
                            // are retried 500 ms later without counting as an attempt.
                            if (period < minConnectPeriod) {
                                LogUtils.w(" 连接来了....间隔 " + period + "毫秒，时间过短，需下轮再连接");
                                mHandler.postDelayed(this, 500);
                                return;
                            }
                            // The next check is queued before connecting, so the chain keeps going
                            // whatever connect returns; it ends on the first run that finds the
                            // link up or the count at 5.
                            lastConnectTime = System.currentTimeMillis(); //即使重连没连上也记录本次时间
                            mHandler.postDelayed(this, 3000); //下一次重连
                            reConnectTimes++;
                            mService.close();
                            boolean isConnSuccess = mService.connect(deviceAdd);
                            if (isConnSuccess) {
                                // Flags the handshake for resending; RxData then schedules it
                                // after the next valid frame that is not a 0x03 reply.
                                isNeedResendBleHandShake = true;
                            }
                            LogUtils.e(deviceAdd + " -- 静默重连 %s 已连接吗？%s", reConnectTimes, isConnSuccess && mService.isConnected());
                        }

                    }
                }
            }, 3000);
        }
    }
}
