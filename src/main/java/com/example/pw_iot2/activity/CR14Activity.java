/*
 * Runs the control screen for a combined stove and air heater over a Bluetooth LE UART link. It
 * binds UartService and listens to its broadcasts. Incoming bytes are gathered into a 17-byte
 * frame, and RxData checks each frame by CRC before using it to update the mode buttons, the dial,
 * the voltage and the error text. While the page is in front, two repeating tasks run: one
 * alternates the work-parameter and sensor queries every 2 seconds and tracks reconnect counters,
 * and the other uploads stored sensor rows every 5 seconds. User commands go out through
 * runOpneClose, which resends Open or Close frames and holds back status-driven UI updates through
 * blRxEnable until a 0x04 reply arrives or a timer expires.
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
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.BleSensor;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;
import com.example.pw_iot2.view.RotateControlView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

/**
 * Most state lives in fields shared by the receiver, the click listeners and several Handler
 * loops, all on the main thread. intChangeMode holds 1 for warm air, 2 for cooking and 10 for off,
 * matching the mode byte in sent and received frames.
 */
public class CR14Activity extends BaseActivity {

    private static final int msg_ListMsg = 1;
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    /**
     * Set from the GATT broadcasts; it starts as disconnected until ACTION_GATT_CONNECTED arrives.
     */
    private int mState = UART_PROFILE_DISCONNECTED;

    private static final int defPower = 7;
    private static final int defTemp = 25;

    public static boolean Cooking = false;
    public static boolean Warmer = false;
    public static boolean TimerOpen = false;

    public static String power_s="2200";
    public static String temp_s="30";

    public static Integer mHour=0;
    public static Integer mMinute=30;

    Location location;
    private Handler mHandler;
    private String strFailureMode;

    private BluetoothDevice mDevice = null;
    private ImageView change_cooking_mode = null;
    private ImageView change_warm_mode = null;
    private ImageView cr_setup=null;
    private GifImageView imgDongHua=null;
    private ImageView imageDongHua=null;

    private RotateControlView rotateControl = null;
    private TextView txtheatertitle = null;
    private TextView labvoltage = null;
    private TextView txtvoltage = null;
    private TextView labairTemper_set = null;
    private TextView txtairTemper_set = null;
    private TextView labsoftwareVersion = null;
    private TextView txtsoftwareVersion = null;
    private TextView txterrmsg = null;

    private ArrayAdapter<String> listAdapter;
    private ListView messageListView;

    private int requestCode = 0;

    private String deviceAdd = null;
    private String deviceName = null;
    boolean blThisActive = true;
    private Button butTest = null;

    /**
     * Holds one reply frame, sized like the 17-byte frames Open and Close send. rxCount is its
     * fill level. Bytes beyond index 16 are dropped, and rxCount goes back to 0 after every parse
     * attempt.
     */
    byte[] rxBUF = new byte[17];
    /**
     * blopen records whether the unit is on, as set by the buttons or by a 0x05 reply. It decides
     * whether runOpneClose sends Open or Close, and it gates the sensor upload.
     */
    boolean blRX = true, blopen = false;
    /**
     * intRXDelay is the wait in milliseconds after the first chunk of a frame before RxData parses
     * the buffer, so later chunks of the same frame can land first.
     */
    int intHandCtl = 0, txCount = 0, rxCount = 0, intRXDelay = 100;
    private int setval = 0;
    /**
     * Selects the next poll: 0 asks for work parameters and 1 reads sensor info. The poll loop,
     * RxData, runRxEnable and runOpneClose all write it.
     */
    private int sendOrder=0;
    /**
     * Each loop has its own Handler, so removeCallbacks on one loop never cancels another. They
     * are created with the activity on the main thread, so their runnables run on the UI thread.
     */
    final Handler hdRX = new Handler();
    final Handler hdTX = new Handler();
    final Handler hdUpDate = new Handler();
    final Handler hdRxEnable = new Handler();
    final Handler hdOpenClose = new Handler();
    final Handler hdDongHua = new Handler();
    /**
     * When true, runDongHua switches the board image to its active picture for the current mode.
     */
    boolean blDongHua = false;
    int ingDongHuaIndex = 1;
    private byte handshakeID = 0;
    private String firmvareVersion = null;
    private String Produceware=null;
    private String upfinish=null;
    /**
     * Starts at 0, which matches neither button, so the first tap on either button counts as
     * switching that mode on.
     */
    private int intChangeMode = 0;

    int air_pressure=0;
    int ipf=0;
    /**
     * While false, 0x05 and 0x06 replies are not applied to the UI, so a poll reply cannot undo a
     * command that is still being sent. runRxEnable sets it back to true.
     */
    private boolean blRxEnable = true;

    /**
     * The dial value. In warm mode it is a temperature from 5 to 35; in cooking mode it is a power
     * level from 1 to 7.
     */
    private int selVal = 0;
    /**
     * Counts how many times runOpneClose has sent the current command; the runnable stops
     * resending at 5.
     */
    private int intOpenClose = 0;
    private int intDelay = 50;
    /**
     * With the default 0x66 the warm-air button is hidden and the dial offers power levels only;
     * the intent extra can override this.
     */
    private int isSupportKongTiaoForCR14 = 0x66;    //byte-102

    /**
     * Set in onResume and cleared in onPause; runUpDate uploads only while it is true.
     */
    private boolean isNeedUpdateSensorData = false;

    private String local_set = "zh";
    private ImageView bleConnStatusView = null;
    private TextView textViewDeviceName = null;
    private TextView txtfuelType = null;

    /**
     * Derived from the hundreds digit of firmvareVersion in onCreate; it picks the single or
     * double fire image in runDongHua.
     */
    private boolean isDoubleStove = false ;

    /**
     * Bound to the main looper, so the database work posted here runs on the UI thread.
     */
    private final Handler myHandlerForDB = new Handler(Looper.getMainLooper());
    /**
     * Counts the reconnect rounds used by the poll loop, up to 3. onStop resets it.
     */
    private int allowReconnectDeviceChangeCount = 0;
    /**
     * Counts silent reconnect attempts. The reconnect runnable stops at 5, and the poll loop also
     * uses this value as a marker.
     */
    private int reConnectTimes = 0;

    /**
     * The binder is the local UartService instance. If the service cannot initialize its Bluetooth
     * adapter, the page closes.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("uart服务对象：" + mService);
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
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

    /**
     * The actions are distinct, so each broadcast triggers at most one of the GATT branches below.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final Intent mIntent = intent;
            //*********************//
            if ("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished".equals(action)) {
                LogUtils.w(".........接收广播：主机已升级完成......");
                isHostMachineUpgradeFinished = true;
            }


            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {

                LogUtils.w("BroadcastReceiver:ACTION_GATT_CONNECTED  ********* BLE连接成功********* ");
                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                mState = UART_PROFILE_CONNECTED;
                setBleConnectedStatusView(R.drawable.ble_status_connected);
            }
            //*********************//
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {

                LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");

                // The GATT client is closed, the status icon is switched and silent reconnects are
                // scheduled.
                mState = UART_PROFILE_DISCONNECTED;
                mService.close();
                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();
            }
            //*********************//
            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                try {
                    // Data is taken while the page is active, or while the unit is on even if the
                    // page is not active.
                    if (blThisActive || blopen) {
                        if (blRX) {
                            final byte[] txValue = mIntent.getByteArrayExtra(UartService.EXTRA_DATA);
                            // The first chunk of a frame starts the parse timer. For example,
                            // chunks of 10 and 7 bytes that arrive within 100 ms fill indexes 0 to
                            // 16, and runRX then parses all 17 bytes together.
                            if (rxCount == 0) {
                                setBleConnectedStatusView(R.drawable.ble_status_connected);
                                hdRX.postDelayed(runRX, intRXDelay);
                            }
                            for (int i = 0; i < txValue.length; i++) {
                                // Bytes that would overflow the 17-byte buffer are discarded, not
                                // wrapped.
                                if (rxCount < rxBUF.length) {
                                    rxBUF[rxCount] = txValue[i];
                                    rxCount++;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //*********************//
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {

                // Notifications are enabled only after service discovery, because replies reach
                // this receiver only once notifications are on.
                mService.enableTXNotification();
            }


            //*********************//
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                // Treated like a lost link: the state is marked disconnected and silent reconnects
                // are scheduled.
                toastMessage("Device doesn't support UART. Disconnecting");
                mState = UART_PROFILE_DISCONNECTED;
                mService.disconnect();
                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cr14_layout);
        Intent intent = getIntent();
        // (byte) 0xD6 is used when the launching intent carries no handshakeID.
        handshakeID = intent.getByteExtra("handshakeID", (byte) 0xD6);
        this.firmvareVersion = intent.getStringExtra("firmvareVersion");
        this.Produceware = intent.getStringExtra("Produceware");
        this.upfinish = intent.getStringExtra("upfinish");

        isSupportKongTiaoForCR14 = intent.getIntExtra("isSupportKongTiaoForCR14",0x66);

        deviceAdd = intent.getStringExtra("deviceAdd");
        deviceName = intent.getStringExtra("deviceName");
        bleSoftwareVersion = intent.getStringExtra("bleSoftwareVersion");
        bleProductVersion = intent.getStringExtra("bleProductVersion");

        cr_setup = (ImageView) findViewById(R.id.setup);
        change_cooking_mode = (ImageView) findViewById(R.id.iv_power);
        change_warm_mode = (ImageView) findViewById(R.id.kong_tiao);

        txtheatertitle = (TextView) findViewById(R.id.heatertitle);
        labvoltage = (TextView) findViewById(R.id.textView36);
        labairTemper_set = (TextView) findViewById(R.id.textView53);
        labsoftwareVersion = (TextView) findViewById(R.id.textView54);

        txtvoltage = (TextView) findViewById(R.id.textView34);
        txtairTemper_set = (TextView) findViewById(R.id.textView50);
        txtsoftwareVersion = (TextView) findViewById(R.id.textView52);

        txtfuelType = (TextView) findViewById(R.id.fuelType);
        txtfuelType.setText(Utils.getMachineFuelType(Produceware,CR14Activity.this));

        bleConnStatusView =(ImageView) findViewById(R.id.ble_conn_status_view);
        textViewDeviceName=(TextView) findViewById(R.id.device_name);

        txterrmsg = (TextView) findViewById(R.id.txterrmsg);
        rotateControl = (RotateControlView) findViewById(R.id.temp_control);
        imageDongHua = (ImageView) findViewById(R.id.imageView13);

        txterrmsg.setVisibility(View.INVISIBLE);

        // The dial defaults to the warm-air range of 5 to 35 with 25 selected; the branch below
        // may switch it to power levels.
        rotateControl.setAngleRate(1);
        selVal = 25;
        rotateControl.setTemp(5, 35, 25);
        rotateControl.setCanRotate(true);
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);

        /*
         * area for restrict room temper adjust button display or not
         * */
        if (isSupportKongTiaoForCR14 == 0x66 || "40".equals(Produceware)) {

            change_warm_mode.setVisibility(View.GONE);
            selVal = 7;
            rotateControl.setTemp(1, 7, 7);
            labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
            txtairTemper_set.setText(Integer.toString(selVal));
        } else {

            change_warm_mode.setVisibility(View.VISIBLE);
        }


        try {
            // A null or non-numeric version throws here, and the catch leaves isDoubleStove false.
            // For example, "305" gives 3, which is odd, so it is a double stove; "204" gives 2, so
            // it is a single stove.
            int currentVersion = Integer.valueOf(firmvareVersion);

            int versionHundreds = currentVersion / 100;
                /*
                  双数是单灶，单数是双灶
                 */
            if ((versionHundreds % 2 == 0)) {
                isDoubleStove = false; //单灶
            } else {
                isDoubleStove = true; //双灶
            }

            LogUtils.w("firmvareVersion: "+currentVersion+" ,是双灶吗？ "+isDoubleStove);

        }catch (Exception e){
            e.printStackTrace();
        }


        //设置默认关的主板图片
        imageDongHua.setImageResource(R.drawable.cr14_dou_warm_off);
        // Product code "40" uses its own off image in place of the default one.
        if ("40".equals(Produceware)) {
            imageDongHua.setImageResource(R.drawable.cr14_software_version40_cook_off);
        }
        messageListView = (ListView) findViewById(R.id.listMessage);
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);
        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] Connected to: " + "设置");
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);

        if(!TextUtils.isEmpty(deviceName)){  //蓝牙名称
            textViewDeviceName.setText(deviceName);
        }

        // Binds the service and registers the receiver; both are undone in onDestroy.
        Init_service();


        LogUtils.d("远程蓝牙Address：" + mDevice);
        LogUtils.d("mserviceValue:" + mService);

        //Android M Permission check
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Requests location permission with request code 200 if it is not yet granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
        }

        blThisActive = true;
        // blDongHua is still false here, so this first run leaves the off image in place.
        hdDongHua.postDelayed(runDongHua, 50);

        change_cooking_mode.setOnClickListener(new View.OnClickListener() {
                                                   @Override
                                                   public void onClick(View v) {

                                                       // Taps that come within 333 ms of the previous tap
                                                       // are ignored.
                                                       if(Utils.isFastDoubleClick(333)){   //如果快速点击2次，则不执行
                                                           return;
                                                       }

                                                       if (mService != null && mService.isConnected()) {
                                                       } else {
                                                           toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
                                                           return;
                                                       }
                                                       // Status replies stop updating the UI for up to 10
                                                       // seconds, so a poll reply does not flip the buttons
                                                       // back while the command is pending. A 0x04 reply or
                                                       // the end of the resend cycle restores updates
                                                       // sooner.
                                                       blRxEnable = false;
                                                       hdRxEnable.removeCallbacks(runRxEnable);
                                                       hdRxEnable.postDelayed(runRxEnable, 10000);
                                                       // Cooking uses power levels, so the dial is reset to
                                                       // the range 1 to 7 at level 7.
                                                       selVal = 7;
                                                       rotateControl.setTemp(1, 7, selVal);
                                                       labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                                       txtairTemper_set.setText(Integer.toString(selVal));

                                                       // Toggles cooking. Any other mode, including 0 or
                                                       // 10, switches to cooking on; a second tap switches
                                                       // it off with mode 10.
                                                       if (intChangeMode != 2) {
                                                           intChangeMode = 2;
                                                           blopen = true;
                                                           blRxEnable = false;
                                                           intOpenClose = 0;

                                                           change_cooking_mode.setImageResource(R.drawable.cooking);
                                                           change_warm_mode.setImageResource(R.drawable.room_off);
                                                       } else if (intChangeMode == 2) {
                                                           blopen = false;
                                                           intOpenClose = 0;
                                                           intChangeMode = 10;
                                                           blRxEnable = false;
                                                           change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                                           change_warm_mode.setImageResource(R.drawable.room_off);
                                                       }

                                                       LogUtils.i(" 烹饪按键 ---------- blopen == " + " ? " + blopen);

                                                       // Switching on is refused here. For example, from
                                                       // mode 10 a tap sets mode 2 and blopen true, then
                                                       // shows the toast, puts back mode 10 and blopen
                                                       // false, and returns without sending. Only the off
                                                       // path reaches the sender.
                                                       if(blopen) {
                                                           if (intChangeMode == 2) {
                                                               toastShort(getResources().getString(R.string.cr14_not_allow_open_remote));
                                                               runOnUiThread(new Runnable() {
                                                                   @Override
                                                                   public void run() {
                                                                       try {

                                                                           change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                                                           blopen = false;
                                                                           intChangeMode = 10;

                                                                       } catch (Exception e) {
                                                                           e.printStackTrace();
                                                                       }
                                                                   }
                                                               });
                                                               return;
                                                           }
                                                       }else {
                                                           // With intOpenClose at 0, runOpneClose sends Close()
                                                           // up to five times, 2 seconds apart, unless a 0x04
                                                           // reply stops it.
                                                           hdOpenClose.postDelayed(runOpneClose, 100);
                                                       }
                                                   }
                                               }
        );


        change_warm_mode.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    /*防连续点击2下出现延迟响应*/
                                                    if(Utils.isFastDoubleClick(333)){   //如果快速点击2次，则不执行
                                                        return;
                                                    }


                                                    if (mService != null && mService.isConnected()) {
                                                    } else {
                                                        toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
                                                        return;
                                                    }

                                                    blRxEnable = false;
                                                    hdRxEnable.removeCallbacks(runRxEnable);
                                                    hdRxEnable.postDelayed(runRxEnable, 10000);

                                                    // Values at or below 20, such as the power level 7
                                                    // left over from cooking mode, become 25 so the warm
                                                    // dial starts at a usable temperature.
                                                    if (selVal <= 20) {
                                                        selVal = 25;
                                                    }

                                                    rotateControl.setTemp(5, 35, selVal);
                                                    labairTemper_set.setText(getResources().getText(R.string.temp_a_set));
                                                    txtairTemper_set.setText(Integer.toString(selVal) + "℃");

                                                    // Toggles warm air the same way the cooking button
                                                    // toggles cooking: any other mode switches to warm
                                                    // on, and mode 1 switches to off.
                                                    if (intChangeMode != 1) {
                                                        intChangeMode = 1;
                                                        blopen = true;
                                                        blRxEnable = false;
                                                        intOpenClose = 0;

                                                        change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                                        change_warm_mode.setImageResource(R.drawable.room_on);
                                                    } else if (intChangeMode == 1) {
                                                        blopen = false;
                                                        intOpenClose = 0;
                                                        intChangeMode = 10;
                                                        blRxEnable = false;


                                                        change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                                        change_warm_mode.setImageResource(R.drawable.room_off);
                                                    }

                                                    LogUtils.i(" 暖风按键 ---------- blopen == " + blopen);

                                                    // As with the cooking button, switching on is
                                                    // refused and the state is put back; only switching
                                                    // off posts runOpneClose.
                                                    if (blopen) {
                                                        if (intChangeMode == 1) {
                                                            toastShort(getResources().getString(R.string.cr14_not_allow_open_remote));

                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {

                                                                        change_warm_mode.setImageResource(R.drawable.room_off);
                                                                        blopen = false;
                                                                        intChangeMode = 10;

                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });

                                                            return;
                                                        }
                                                    } else {
                                                        //关->>>发送开关指令
                                                        hdOpenClose.postDelayed(runOpneClose, 100);
                                                    }

                                                }
                                            }
        );

        cr_setup.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // upfinish is set to "true" before it is passed on,
                                            // and the current machine details go with it to the
                                            // setup page.
                                            upfinish="true";
                                            Intent newIntent = new Intent(CR14Activity.this, CR12SetupActivity.class);

                                            newIntent.putExtra("firmvareVersion", firmvareVersion);
                                            newIntent.putExtra("Produceware", Produceware);
                                            newIntent.putExtra("totalWorkHours",totalWorkHours);
                                            newIntent.putExtra("fanType_ZhuRan",fanType_ZhuRan);
                                            newIntent.putExtra("fanType_NuanFeng",fanType_NuanFeng);
                                            newIntent.putExtra("bleSoftwareVersion",bleSoftwareVersion);
                                            newIntent.putExtra("bleProductVersion",bleProductVersion);

                                            newIntent.putExtra("upfinish",upfinish);
                                            newIntent.putExtra("blopen",blopen);
                                            newIntent.putExtra("deviceAdd", deviceAdd);
                                            newIntent.putExtra("deviceName", deviceName);
                                            newIntent.putExtra("enter_into_page_flag", "CR14");
                                            // Request code 9100 is checked in onActivityResult; a
                                            // RESULT_OK closes this page.
                                            startActivityForResult(newIntent, 9100);
                                        }
                                    }
        );


        /*
         * area for temperature regular adjust when stove open
         * */
        rotateControl.setOnTempChangeListener(new RotateControlView.OnTempChangeListener() {

            @Override
            public void change(int value) {

                // If the unit is on, a dial change restarts the five-send cycle with the new
                // value: pending sends are cancelled, intOpenClose is reset and status-driven UI
                // updates are held back.
                selVal = value;
                LogUtils.i(selVal + " ---------- blopen == " + blopen);

                if (blopen == true) {
                    intOpenClose = 0;
                    blRxEnable = false;
                    hdOpenClose.removeCallbacks(runOpneClose);
                    hdOpenClose.postDelayed(runOpneClose, 100);
                }

                switch (intChangeMode) {
                    case 1:
                        txtairTemper_set.setText(Integer.toString(selVal) + "℃");
                        // In warm mode a value of 25 gives (25 / 5) * 10 = 50. In cooking mode a
                        // level of 7 gives 70.
                        intDelay = (selVal / 5) * 10;
                        break;
                    case 2:
                        txtairTemper_set.setText(Integer.toString(selVal));
                        intDelay = selVal * 10;
                        break;
                }

            }
        });

        // Appends timestamped lines to the on-screen message list for msg_ListMsg; other message
        // codes are ignored. toMessage depends on this Handler, which is only created at the end
        // of onCreate.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String text = (String) msg.obj;

                switch (msg.what) {
                    case msg_ListMsg:
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + text);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("res");
                }
                break;
            }
            // The setup page returned RESULT_OK; the log says the app restarts, so this page
            // closes as well.
            case 9100: {
                if (resultCode == Activity.RESULT_OK) {
                    LogUtils.d("重启app，这个页也得关掉");
                    finish();
                }
                break;
            }
            default:
                LogUtils.d("wrong request code");
                break;
        }
    }

    /**
     * The service is created if needed, and its state changes reach UARTStatusChangeReceiver
     * through the filter built below.
     */
    private void Init_service() {
        LogUtils.d("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }


    /**
     * Covers the five UartService actions this page reacts to, plus the firmware-upgrade-finished
     * broadcast.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
        intentFilter.addAction("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished");  //主机升级完成广播
        return intentFilter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("CR14Activity onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the front clears the reconnect attempt count. The sensor upload starts
        // after 2 seconds and polling after 100 ms.
        reConnectTimes = 0;
        blThisActive = true;
        isNeedUpdateSensorData = true;

        hdUpDate.postDelayed(runUpDate, 2000);

        hdTX.postDelayed(runTXSearchWorkParamter, 100);

        LogUtils.d("CR14Activity onResume()");
        // Keeps the display awake while this page is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            Language();
        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }

        // myHandlerForDB runs on the main looper, so the query runs on the UI thread and the inner
        // runOnUiThread executes at once. A stored non-empty name replaces the one from the
        // intent.
        myHandlerForDB.postDelayed(()->{
            try {
                BleDevice bleDevice = DbDataUtils.queryBleDevice();
                runOnUiThread(()->{
                    try {
                        if(bleDevice!=null&&!TextUtils.isEmpty(bleDevice.getName())){
                            deviceName=bleDevice.getName();
                            textViewDeviceName.setText(deviceName);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        },0);

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops both repeating loops. The runnables also check blThisActive before they repost
        // themselves.
        blThisActive = false;
        isNeedUpdateSensorData = false;

        hdUpDate.removeCallbacks(runUpDate);
        hdTX.removeCallbacks(runTXSearchWorkParamter);

        LogUtils.d("CR14Activity onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("onStop()...");
        // A later return to the page starts with all three reconnect rounds available again.
        allowReconnectDeviceChangeCount = 0;
    }


    @Override
    protected void onDestroy() {
        // Pending reconnects, sends and the animation end with the page.
        mHandler.removeCallbacksAndMessages(null);
        hdOpenClose.removeCallbacks(runOpneClose);
        hdDongHua.removeCallbacks(runDongHua);

        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (UARTStatusChangeReceiver != null) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
        LogUtils.d("CR14Activity onDestroy()");
        // If the unit is not on when the page ends, the ASCII command string is written through
        // the service reference still held.
        if (!blopen && mService != null) {
            mService.writeRXCharacteristic("AT:P14=0".getBytes());
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("CR14Activity onRestart()");
    }


    //*********************//
    final Runnable runUpDate = new Runnable() {
        // Repeats every 5 seconds while the page is active. Stored sensor rows are uploaded only
        // while the page is resumed and the unit is on.
        public void run() {

            LogUtils.d("向服务器上传数据 isNeedUpdateSensorData= "+isNeedUpdateSensorData+", blopen= "+blopen);
            if(isNeedUpdateSensorData&&blopen){
                List<BleSensor> list = DbDataUtils.queryAllBleSensor();
                if(list!=null&&list.size()>0){
                    LogUtils.d("向服务器上传传感器数据 size = "+list.size());
                    // With more than 3 rows the table is cleared right after it is read. The rows
                    // already in the list are still posted below, so only these are uploaded.
                    if(list.size()>3){
                        DbDataUtils.deleteAllBleSensorData();
                    }

                    for(BleSensor bs:list){
                        Map<String,String> construction_params = new HashMap();
                        construction_params.put("ProduceTime",bs.getProduceTime());
                        construction_params.put("Mac",bs.getMacAddress());
                        construction_params.put("Text",bs.getDesc());
                        String uuid = bs.getUuid();

                        OkHttpUtils.getClient(getApplicationContext()).post(Const.URL_UPLOAD_SENSOR_DATA, construction_params, new OkHttpUtils.OkHttpCallback() {
                            @Override
                            public void success(String result) {
                                LogUtils.v(uuid + "::  HTTP res::" + result);
                                // A row is deleted by uuid only after its upload succeeds; the
                                // deletion is posted to the main-looper handler.
                                myHandlerForDB.postDelayed(()->DbDataUtils.deleteBleSensorByUUID(uuid),0);
                            }

                            @Override
                            public void failed(Exception e) {
                                e.printStackTrace();
                                LogUtils.w("res::" + e.getMessage());
                            }
                        });

                    }



                }
            }

            if (blThisActive) {
                hdUpDate.postDelayed(this, 5000);
            }
        }
    };

    /**
     * 用来查询工作参数的
     */
    Runnable runTXSearchWorkParamter = new Runnable() {
        @Override
        public void run() {

            LogUtils.v("runTXSearchWorkParamter mService ="+((mService==null)?"null":mService.isConnected()) +" , sendOrder= "+sendOrder+" ,reConnectTimes= "+reConnectTimes+" 重连机会="+allowReconnectDeviceChangeCount);

            /**
             * 处理连接出现异常的情况处理
             */
            if (  blThisActive // 当前页面是激活状态
                    && mService!=null && !mService.isConnected()  // 但是断开了
                    && (allowReconnectDeviceChangeCount < 3) // 重连机会数还没用完

            ) {

                if (reConnectTimes >= 5) {  //重连5次无果
                    reConnectTimes = 1;
                    showReconnectedBleDialog();
                    allowReconnectDeviceChangeCount++;  //重连机会数 加1
                }else{
                    if(reConnectTimes==0){
                        reConnectTimes = 6;
                    }

                }
            }


            //正常通信的
            if (  blThisActive // 当前页面是激活状态
                    && mService!=null) {

                LogUtils.v("mService.isConnected() = "+mService.isConnected() +" ,getSupportedGattServices() is null? "+(mService.getSupportedGattServices() == null) +"，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");

                //(若连上了)等待发现服务ok
                if(mService.getSupportedGattServices() == null){

                    //出现连接失败了状况下，需要再次重连
                    if ((allowReconnectDeviceChangeCount >= 3) && (reConnectTimes >= 5)) {
                        allowReconnectDeviceChangeCount--;
                        reConnectTimes--;
                        LogUtils.w("getSupportedGattServices() == null "+"此时得让其再次重连才行，重连机会数= %s 第 %s 次连接 ",allowReconnectDeviceChangeCount,reConnectTimes);
                    }
                }

                //发送Ble数据
                if(mService.isConnected() && mService.getSupportedGattServices() != null){ //确保服务发现ok


                    // sendOrder 0 sends the work-parameter query and 1 sends the sensor read;
                    // their replies come back through RxData as 0x05 and 0x06 frames.
                    switch (sendOrder) {

                        //0x05
                        case 0:
                            App app = (App) getApplication();
                            app.getBleDataSendService().searchWorkParameter(mService, new RespCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    LogUtils.v(" execute查询工作参数：0x05 ok....");
                                }

                                @Override
                                public void onFailure(String error) {
                                    LogUtils.w(" execute 查询工作参数：0x05 fail....");
                                }
                            });
                            break;
                        //0x06
                        case 1:
                            App app1 = (App) getApplication();
                            app1.getBleDataSendService().readSensorInfo(mService, new RespCallback() {
                                @Override
                                public void onSuccess(String message) {
                                    LogUtils.v(" execute 读取传感器：0x06 ok....");
                                }

                                @Override
                                public void onFailure(String error) {
                                    LogUtils.w(" execute 读取传感器：0x06 fail....");
                                }
                            });
                            break;
                    }
                }

            }


            // Alternates the polls. For example, after sending 0 the value becomes 1. A 0x05 reply
            // also sets 1, and a 0x06 reply sets 0, so the two paths agree.
            sendOrder++;
            if (sendOrder > 1) {
                sendOrder = 0;
            }

            if (blThisActive) {
                hdTX.postDelayed(this, 2000);
            }
        }
    };
    //*********************//


    private void Open() {

        try {
            // Frame layout: bytes 0 to 2 are the header, byte 3 is the mode, byte 4 is the warm
            // temperature, byte 5 is the cooking value, bytes 6 to 14 are zero, and bytes 15 and
            // 16 hold the CRC. 0x0C is 12, the count of bytes 3 to 14.
            byte[] txBUF = new byte[17];

            txBUF[0] = 0x01;    //要素头，恒定值
            txBUF[1] = 0x04;    // 操作码：此处 0x04设置操作

            txBUF[2] = 0x0C;    //设置功能码：写内容个数


            //设置开的模式
            txBUF[3] = (byte) intChangeMode;
            if (intChangeMode == 1) { //暖风
                // Warm air sends the temperature as is, for example 25 becomes 25. A dial value of
                // 0 or less falls back to 5, the bottom of the warm range.
                if (selVal > 0) {
                    txBUF[4] = (byte) selVal;
                } else {
                    txBUF[4] = 5;
                }
                txBUF[5] = 0;
            }
            if (intChangeMode == 2) {  //烹饪
                txBUF[4] = 0;
                // Cooking sends five times the level, for example level 7 becomes 35; RxData
                // divides byte 5 by 5 to get the level back.
                if (selVal > 0) {
                    txBUF[5] = (byte) (5 * selVal);
                } else {
                    txBUF[5] = 5;
                }
            }

            txBUF[6] = 0;
            txBUF[7] = 0;
            txBUF[8] = 0;
            txBUF[9] = 0;
            txBUF[10] = 0;
            txBUF[11] = 0;
            txBUF[12] = 0;
            txBUF[13] = 0;
            txBUF[14] = 0;
            byte[] crc16 = new byte[2];  //crc校验的结果
            // The CRC covers bytes 0 to 14 and is stored in bytes 15 and 16, in the order
            // setParaCRC returns them.
            crc16 = Utils.setParaCRC(txBUF, 15);
            txBUF[15] = crc16[0];
            txBUF[16] = crc16[1];

            mService.writeRXCharacteristic(txBUF);

            String wd1 = "";
            for (int i = 0; i < txBUF.length; i++) {
                // Negative bytes are masked so that, for example, -1 logs as "ff" and not
                // "ffffffff".
                if (txBUF[i] >= 0) {
                    wd1 = wd1 + Integer.toHexString(txBUF[i]) + " ";
                } else {
                    wd1 = wd1 + Integer.toHexString(txBUF[i] & 0xFF) + " ";
                }
            }
            toMessage("Tx: " + wd1, msg_ListMsg);

            // 显示动画了
            blDongHua = true;
            // Shows the active board image for the mode just sent.
            hdDongHua.postDelayed(runDongHua, 50);

        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }

    }

    private void Close() {
        try {
            // Uses the same 17-byte layout as Open, with every value byte zero. The mode byte is
            // whatever intChangeMode holds; after the off tap on either button it is 10.
            byte[] txBUF = new byte[17];

            txBUF[0] = 0x01;    //要素头，恒定值
            txBUF[1] = 0x04;    // 操作码：此处 0x04设置操作
            txBUF[2] = 0x0C;    //设置功能码：写内容个数

            //关闭电源
            txBUF[3] = (byte) intChangeMode;
            txBUF[4] = 0;
            txBUF[5] = 0;
            txBUF[6] = 0;
            txBUF[7] = 0;
            txBUF[8] = 0;
            txBUF[9] = 0;
            txBUF[10] = 0;
            txBUF[11] = 0;
            txBUF[12] = 0;
            txBUF[13] = 0;
            txBUF[14] = 0;

            byte[] crc16 = new byte[2];  //crc校验的结果
            crc16 = Utils.setParaCRC(txBUF, 15);
            txBUF[15] = crc16[0];
            txBUF[16] = crc16[1];

            mService.writeRXCharacteristic(txBUF);

            //停止动画并显示正确的主板图片
            blDongHua = false;
            imageDongHua.setImageResource(R.drawable.cr14_dou_warm_off);
            if ("40".equals(Produceware)) {
                imageDongHua.setImageResource(R.drawable.cr14_software_version40_cook_off);
                labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
            }

        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    /**
     * Ends the hold on UI updates and makes the next poll a work-parameter query. It is triggered
     * after 10 seconds by the buttons, after 5 or 2 seconds by a 0x04 reply, or 500 ms after the
     * resend cycle ends.
     */
    final Runnable runRxEnable = new Runnable() {
        public void run() {
            blRxEnable = true;
            sendOrder = 0;
            toMessage("允许接收标志: " + blRxEnable, msg_ListMsg);
        }
    };

    /**
     * Posted once per frame by the receiver, intRXDelay after the frame's first chunk.
     */
    Runnable runRX = new Runnable() {
        public void run() {
            RxData();
        }
    };

    /**
     * Runs once per post, not as a frame loop: it sets one active image by mode. Product code "40"
     * overrides the fire image in cooking mode, and for a double stove the double fire image is
     * shown.
     */
    final Runnable runDongHua = new Runnable() {
        public void run() {
            if (blDongHua) {
                if (intChangeMode == 1) {   //暖风模式
                    imageDongHua.setImageResource(R.drawable.cr14_dou_warm_on);
                } else if (intChangeMode == 2) {    //烹饪模式
                    if (isDoubleStove) {    //双灶
                        imageDongHua.setImageResource(R.drawable.cr14_dou_fire_on);
                    } else {
                        imageDongHua.setImageResource(R.drawable.cr14_single_fire_on);
                    }

                    if ("40".equals(Produceware)) {
                        imageDongHua.setImageResource(R.drawable.cr14_software_version40_cook_on);
                    }

                }
            }
        }
    };


    /**
     * Starting with intOpenClose at 0, the runs at 0, 2, 4, 6 and 8 seconds send the frame. The
     * run at 10 seconds stops resending and schedules runRxEnable 500 ms later. A 0x04 reply
     * cancels whatever is pending.
     */
    final Runnable runOpneClose = new Runnable() {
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

    private void RxData() {
        String wd = "";
        try {

            for (int i = 0; i < rxCount; i++) {
                if (rxBUF[i] >= 0) {
                    wd = wd + Integer.toHexString(rxBUF[i]) + " ";
                } else {
                    wd = wd + Integer.toHexString(rxBUF[i] & 0xFF) + " ";
                }
            }

            LogUtils.i("*****RxData()[返回参数]:: " + wd+" 允许更新UI? "+blRxEnable);
            byte[] crcCode = new byte[2];
            // The CRC is computed over everything but the last two received bytes and compared
            // with them. With fewer than two bytes the index rxCount - 2 is negative, which throws
            // into the catch block that resets rxCount.
            crcCode = Utils.setParaCRC(rxBUF, rxCount - 2);
            boolean blCRC;
            blCRC = ((crcCode[0] == rxBUF[rxCount - 2]) && (crcCode[1] == rxBUF[rxCount - 1]));

            if (blCRC == true) {

                // 收到0x03的返回帧即握手成功，不再补发握手
                if (rxBUF[1] == 0x03) {
                    isNeedResendBleHandShake = false;
                    baseHandler.removeCallbacks(bleHandshakeRunnable);
                } else {
                    if(isNeedResendBleHandShake) {
                        baseHandler.postDelayed(bleHandshakeRunnable,339);
                    }
                }


                // A 0x04 reply acknowledges a set command: the resend cycle stops, and UI updates
                // come back after 5 seconds if the unit is on or 2 seconds if it is off.
                if (rxBUF[1] == 0x04) {
                    sendOrder = 0;

                    if (blopen == true) {
                        hdRxEnable.removeCallbacks(runRxEnable);
                        hdRxEnable.postDelayed(runRxEnable, 5000);
                    } else {
                        hdRxEnable.removeCallbacks(runRxEnable);
                        hdRxEnable.postDelayed(runRxEnable, 2000);
                    }
                    hdOpenClose.removeCallbacks(runOpneClose);
                }

                if (rxBUF[1] == 0x0B) {

                    sendOrder = 0;
                }

                // Status replies are applied only while blRxEnable is true. Otherwise the received
                // bytes are zeroed and discarded.
                if (blRxEnable == true) {
                    if (rxBUF[1] == 0x05) {  //查询工作参数

                        // Work hours come from bytes 9 to 11 as unsigned values, and both fan
                        // types from byte 8; these are cached for the setup page.
                        totalWorkHours = Utils.getMachineTotalWorkHours((rxBUF[9]&0xFF), (rxBUF[10]&0xFF),(rxBUF[11]&0xFF));
                        fanType_ZhuRan = Utils.getFanTypeZhuRan(rxBUF[8]);
                        fanType_NuanFeng = Utils.getFanTypeNuanFeng(rxBUF[8]);


                        sendOrder=1;    //下一轮查询0x06

                        // Byte 3 carries the reported mode, and the buttons, the dial and the
                        // image follow the unit's own state. Any other value leaves the UI as it
                        // is.
                        switch (rxBUF[3]) {
                            //***
                            case 1:

                                LogUtils.e("******************RxData()[返回参数]::  空调 ");

                                blopen = true;
                                intChangeMode = 1;
                                change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                change_warm_mode.setImageResource(R.drawable.room_on);

                                // Byte 4 holds the warm temperature; values from 5 to 35 fit in a
                                // signed byte without masking.
                                selVal = (rxBUF[4]);
                                rotateControl.setTemp(5, 35, selVal);
                                labairTemper_set.setText(getResources().getText(R.string.temp_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal) + "℃");
                                // 显示动画了
                                blDongHua = true;
                                hdDongHua.postDelayed(runDongHua, 0);
                                break;
                            //***
                            case 2:
                                LogUtils.e("******************RxData()[返回参数]::  烹饪 ");

                                blopen = true;
                                intChangeMode = 2;

                                change_cooking_mode.setImageResource(R.drawable.cooking);
                                change_warm_mode.setImageResource(R.drawable.room_off);

                                // For example, a cooking value of 35 gives level 7 on the 1 to 7
                                // dial.
                                selVal = (rxBUF[5] / 5);
                                int max = 7;
                                rotateControl.setTemp(1, max, selVal);
                                labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal));

                                blDongHua = true;
                                hdDongHua.postDelayed(runDongHua, 0);

                                break;
                            case 10:
                                blopen = false;
                                intChangeMode = 10;
                                change_cooking_mode.setImageResource(R.drawable.cooking_off);
                                change_warm_mode.setImageResource(R.drawable.room_off);

                                //停止动画
                                imageDongHua.setImageResource(R.drawable.cr14_dou_warm_off);
                                blDongHua = false;
                                if ("40".equals(Produceware)) {
                                    imageDongHua.setImageResource(R.drawable.cr14_software_version40_cook_off);
                                    labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                }
                                break;


                            default:
                                break;
                        }
                    }

                    if (rxBUF[1] == 0x06) {

                        sendOrder=0;
                        //***********电池电压**********

                        int temp = rxBUF[3] >= 0 ? rxBUF[3] : 256 + rxBUF[3];
                        Float fvoltage=temp/5.0f;

                        DecimalFormat dcmFmt = new DecimalFormat("#.0");
                        String parr = "";
                        // DecimalFormat "#.0" would render zero as ".0", so zero is shown as "0".
                        if (fvoltage == 0.0f) {
                            parr = "" + 0;
                        } else {

                            parr=dcmFmt.format(fvoltage);
                        }

                        txtvoltage.setText(parr + "v");

                        // Byte 13 is read unsigned. Both 0 and 255 mean no message, and the error
                        // line is hidden.
                        int errorCode = 0;
                        if (rxBUF[13] >= 0) {
                            errorCode = rxBUF[13];
                        } else {
                            errorCode = 256 + rxBUF[13];
                        }
                        if (errorCode == 0 || errorCode == 255) {
                            txterrmsg.setVisibility(View.INVISIBLE);
                            txterrmsg.setText("");
                        } else {

                            // A zero in byte 14 selects the alarm prefix, and anything else
                            // selects the fault prefix. The text itself is fetched from the server
                            // and shown when the reply arrives.
                            if (rxBUF[14] == 0) {
                                strFailureMode = getResources().getString(R.string.alarm);

                            } else {
                                strFailureMode = getResources().getString(R.string.fault);
                            }

                            getDeviceErrorTxt(String.valueOf(errorCode), Produceware);
                        }

                        // Byte 11 toggles the warm-air button: 85 shows it and 102 hides it. When
                        // it is hidden and byte 3 is 10, the dial is reset to power level 7.
                        if (rxBUF[11] == 85) {
                            change_warm_mode.setVisibility(View.VISIBLE);
                        } else if (rxBUF[11] == 102) {
                            change_warm_mode.setVisibility(View.GONE);

                            //恢复成烹饪模式的热度
                            if (rxBUF[3] == 10) {
                                selVal = 7;
                                rotateControl.setTemp(1, 7, 7);
                                labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal));
                            }

                        }
                    }
                } else {
                    for (int i = 0; i < rxCount; i++) {
                        rxBUF[i] = 0;
                    }
                }
                // Valid frames and frames that fail the CRC alike leave the buffer empty for the
                // next frame.
                rxCount = 0;
            } else {
                rxCount = 0;
            }
        } catch (Exception e) {
            toMessage("Exception: " + e.getMessage(), msg_ListMsg);
            rxCount = 0;
        }
    }

    private void Language() {
        // Applies the stored language before setDisplay reloads the localized texts.
        local_set = getUserPrefsLanguage(); //语言
        setLocal(local_set);
        setDisplay();
    }

    private void setDisplay() {


        txtheatertitle.setText(getResources().getString(R.string.stove_integrated_machine));
        // The firmware number is shown divided by 100. A null or non-numeric value throws; the
        // caller in onResume catches it and logs it.
        Float ver = Integer.valueOf(firmvareVersion) / 100.0f;   //30 to 0.3
        txtsoftwareVersion.setText(Float.toString(ver));
        labsoftwareVersion.setText(getResources().getString(R.string.Software_version));

        labvoltage.setText(getResources().getString(R.string.voltage_supply));

        labairTemper_set.setText(getResources().getString(R.string.temp_a_set));   //"空调"

        // The power label replaces the temperature label when warm air is unsupported, for product
        // code "40", or whenever the dial range is 1 to 7.
        if (isSupportKongTiaoForCR14 == 0x66 || "40".equals(Produceware) || (rotateControl.getMinTemp() == 1 && rotateControl.getMaxTemp() == 7)) {
            labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
        }


        //显示机型的燃料种类
        String fuelType = Utils.getMachineFuelType(Produceware,this);

        // The fuel type is matched against the localized names so the text is reloaded in the
        // current language. An unknown type is shown as returned.
        if(fuelType.equals(getString(R.string.Gasoline))||fuelType.equals(getResources().getString(R.string.Gasoline))){
            txtfuelType.setText(getResources().getString(R.string.Gasoline));
        }else if(fuelType.equals(getString(R.string.Diesel))||fuelType.equals(getResources().getString(R.string.Diesel))){
            txtfuelType.setText(getResources().getString(R.string.Diesel));
        }else if(fuelType.equals(getString(R.string.LPG))||fuelType.equals(getResources().getString(R.string.LPG))){
            txtfuelType.setText(getResources().getString(R.string.LPG));
        }else{
            txtfuelType.setText(""+fuelType);
        }



    }

    /**
     * Posts the error code and the product code, and shows the returned description after
     * strFailureMode in the error line.
     */
    private void getDeviceErrorTxt(final String errCode, String Produceware) {
        Map<String, String> construction_params = new HashMap();
        construction_params.put("ErrorCode", errCode);
        construction_params.put("DeviceClassID", Produceware);

        String url = Const.URL_GET_DEVICE_ERROR_TXT;
        // When the stored language matches Const.LANGUAGES[1], the URL gets an "E" suffix.
        if(Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage())){
            url = Const.URL_GET_DEVICE_ERROR_TXT+"E";
        }
        LogUtils.d("HTTP ready req:: URL_GET_DEVICE_ERROR_TXT");
        OkHttpUtils.getClient(getApplicationContext()).post(url, construction_params, new OkHttpUtils.OkHttpCallback() {

            @Override
            public void success(String result) {
                try {
                    LogUtils.w("请求错误码: " + errCode + " ~~ 返回错误描述: " + result);
                    // The view updates go through runOnUiThread; a failed request only logs, and
                    // the error line keeps its previous state.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                toMessage(result, msg_ListMsg);
                                txterrmsg.setText(strFailureMode + result);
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
     * Callable from any thread; the icon change is handed to the UI thread.
     */
    private void setBleConnectedStatusView(final int status_image_res){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    bleConnStatusView.setImageResource(status_image_res);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }


    /**
     * Shows no dialog; it schedules silent reconnect attempts for deviceAdd.
     */
    private void showReconnectedBleDialog() {

/**
 * 几处调进来的情况：
 *  1 初次进入时重连
 *  2 发现蓝牙断了重连
 *
 *  若是固件升级完成就不再去重连
 */
        if(reConnectTimes>=5){
            return;
        }

        synchronized (this) {
            // The first attempt comes 3 seconds later. Each attempt reposts itself after 3 seconds
            // and adds one to reConnectTimes, so a start at 1 gives attempts at 1, 2, 3 and 4, and
            // the next run stops at 5. Runs also stop once the link is up or the upgrade has
            // finished.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CR14Activity.this) {
                        LogUtils.i(deviceName + ",静默重连..." + reConnectTimes + "/5" + (reConnectTimes >= 5 ? "阻止" : "允许") + ", 第" + allowReconnectDeviceChangeCount + " 次机会");
                        if (reConnectTimes >= 5) {
                            return;
                        }

                        if(isHostMachineUpgradeFinished){
                            LogUtils.w(" 连接来了....主机软件升级完成，将重新启动App， 不用再重连了......");
                            return;
                        }

                        if (null != mService && !TextUtils.isEmpty(deviceAdd) && !mService.isConnected()) {
                            long sinceLastConnect = System.currentTimeMillis() - lastConnectTime;
                            // Too soon after the previous connect, the run retries in 500 ms
                            // without counting an attempt. lastConnectTime and minConnectPeriod
                            // are inherited.
                            if(sinceLastConnect< minConnectPeriod){ //间隔时间太短，不去再连接
                                LogUtils.w(" 连接来了....间隔 "+sinceLastConnect+"毫秒，时间过短，需下轮再连接");
                                mHandler.postDelayed(this,500);
                                return;
                            }else{
                                lastConnectTime = System.currentTimeMillis();

                            }
                            mHandler.postDelayed(this, 1000 * 3);
                            reConnectTimes++;
                            // The old GATT client is closed before a new connect to the same
                            // address.
                            mService.close();
                            boolean res = mService.connect(deviceAdd);
                            if(res){
                                // A connect that starts successfully asks for the handshake to be
                                // resent; RxData clears this when a 0x03 reply arrives.
                                isNeedResendBleHandShake=true;
                            }

                            LogUtils.e(deviceAdd + " -- 静默重连 %s 已连接吗？%s", reConnectTimes, (res&&mService.isConnected()));
                        }
                    }
                }

            }, 1000 * 3);
        }
    }

    /**
     * Always goes through mHandler, so the list is updated on the main thread with a timestamp
     * added there.
     */
    private void toMessage(String text, int msg) {
        android.os.Message newMsg = new android.os.Message();
        newMsg.what = msg;
        newMsg.obj = text;
        mHandler.sendMessage(newMsg);
    }

    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    private void toastMessage(final String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }


}
