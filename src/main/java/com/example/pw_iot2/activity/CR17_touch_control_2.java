/*
 * Runs the control screen for a Bluetooth-connected heater that works either as a warm-air heater
 * or as a water heater. It binds UartService, listens to its broadcasts and exchanges 17-byte
 * frames with the device, each ending in a two-byte CRC. While the page is active, a 2-second poll
 * alternates between a work-parameter query and a sensor query, and RxData decodes each reply to
 * update the mode, set temperature, energy source, supply voltage and error text. User actions
 * change local state, pause the applying of incoming status through blRxEnable, and start
 * runOpneClose, which repeats an open or close frame until the device acknowledges it or five
 * tries pass. A dropped link resets the screen and starts a throttled silent reconnect loop
 * bounded by reConnectTimes and allowReconnectDeviceChangeCount, using fields inherited from
 * BaseActivity such as mService and the handshake flags.
 */
package com.example.pw_iot2.activity;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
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
 * The broadcast receiver, the four handlers and the click listeners all run on the main thread, so
 * the shared protocol and UI fields below are read and written on that one thread.
 */
public class CR17_touch_control_2 extends BaseActivity {

    private Handler mHandler;
    /**
     * Set by the receiver to UART_PROFILE_CONNECTED or UART_PROFILE_DISCONNECTED, and starts out
     * disconnected.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    private BluetoothDevice mDevice = null;
    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;

    private ImageView iv_hotwater_mode = null;
    private ImageView cr_setup = null;
    private ImageView energyselect = null;
    /**
     * Energy source index sent in byte 6 of the open frame and read back from byte 6 of a
     * work-parameter reply. The values 0, 1 and 2 select the oil, oil220 and 220 icons.
     */
    private int energysort = 0;
    private ImageView imageDongHua = null;
    private RotateControlView rotateControl = null;
    private TextView txtheatertitle = null;
    private TextView labvoltage = null;
    private TextView txtvoltage = null;
    private TextView textview_temp = null;
    private TextView txtViewSetTemper = null;
    private TextView labsoftwareVersion = null;
    private TextView txtsoftwareVersion = null;
    private TextView txterrmsg = null;
    private String deviceAdd = null;
    private String deviceName = null;
    /**
     * Set to 1 when Produceware is 38 or 42 and to 0 otherwise. It chooses between the water and
     * air temperature labels and the title wording.
     */
    private int heaterType = 0;
    /**
     * True from onResume until onPause. It gates frame intake in the receiver, the poll's work and
     * the poll's rescheduling.
     */
    boolean blThisActive = true;
    private Button butTest = null;
    /**
     * Assembly buffer for one incoming frame. Bytes beyond 17 are dropped, and the last two bytes
     * actually received are checked as the CRC.
     */
    byte[] rxBUF = new byte[17];
    /**
     * Whether the heater should be running. runOpneClose sends Open when this is true and Close
     * when it is false, and temperature or energy changes are only sent while it is true.
     */
    boolean blopen = false;
    /**
     * Number of bytes now held in rxBUF. Zero means the next notification starts a new frame and
     * arms the 100 ms RxData timer.
     */
    int rxCount = 0;
    /**
     * Picks the next poll: 0 queries work parameters and 1 reads sensors. The poll increments it
     * after every tick and wraps it back to 0 once it passes 1.
     */
    private int sendOrder = 0;
    private static final int msg_ListMsg = 1;
    /**
     * Four separate main-looper handlers, so each job's callbacks can be removed without touching
     * the others: frame decoding, polling, the reception hold and the open/close resend.
     */
    final Handler hdRX = new Handler();
    final Handler hdTX = new Handler();
    final Handler hdRxEnable = new Handler();
    final Handler hdOpenClose = new Handler();
    boolean blDongHua = false;
    private byte handshakeID = 0;
    private String firmvareVersion = null;
    private String Produceware = null;
    private String upfinish = null;
    private TextView labTemper_tv;
    public static final int WorkMode_HotWater = 2;
    public static final int WorkMode_WarmAir = 1;
    /**
     * This equals the byte value 10 that Close writes into byte 3, which RxData also reads as the
     * off state.
     */
    public static final int WorkMode_Closed = 10;
    private int workMode = WorkMode_WarmAir;
    /**
     * While false, work-parameter and sensor replies are thrown away, so a report the device sent
     * before it applied a user change cannot overwrite that change on screen. runRxEnable sets it
     * back to true.
     */
    private boolean blRxEnable = true;
    /**
     * Set temperature sent in byte 4 of the open frame. It stays within 5–35 for warm air or 40–60
     * for hot water, through the ranges given to the rotary control and the range checks in this
     * class.
     */
    private int tempValue = 0;
    /**
     * Count of open/close frames already sent in the current burst. Callers reset it to 0 before
     * posting runOpneClose, which stops sending at 5.
     */
    private int intOpenClose = 0;
    private int blefir = 0;
    private ImageView bleConnStatusView = null;
    private TextView textViewDeviceName = null;
    private TextView txtfuelType = null;
    /**
     * Attempts made in the current reconnect round. At 5 or more, showReconnectedBleDialog and its
     * runnable stop trying, and onResume clears it.
     */
    private int reConnectTimes = 0;

    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private ImageView warmAirImgView = null; //温风

    /**
     * Preference keys holding the last air and water set temperatures reported by the device, so
     * that a mode tap can restore the matching value.
     */
    public static final String PREF_CR17_LAST_SET_AIR_TEMP = "PREF_CR17_LAST_SET_AIR_TEMP";
    public static final String PREF_CR17_LAST_SET_WATER_TEMP = "PREF_CR17_LAST_SET_WATER_TEMP";

    private int lastSetAirTemp = 25;
    private int lastSetWaterTemp = 60;

    private String local_set = "zh";
    private String strFailureMode;
    private ImageView turnOnOffImgView; //开关控制
    private ImageView deviceWorkStatusBgView;
    private View popEnergyChoice_o;
    private View popEnergyChoice_oe1;
    private View popEnergyChoice_e1;

    //stop
    @Override
    protected void onStop() {
        // Clearing the round allowance means that a return to the page gets up to three fresh
        // reconnect rounds from the poll.
        super.onStop();
        //离开了此页面就清0重连次数
        LogUtils.d("onStop()...");
        allowReconnectDeviceChangeCount = 0;
    }

    //resume
    @Override
    protected void onResume() {
        // Restarts the 2-second poll after 100 ms and re-enables frame intake. The language is
        // applied again on every resume, so the labels follow the current language preference.
        super.onResume();
        //只要进入焦点，重连次数就清0
        reConnectTimes = 0;
        blThisActive = true;
        hdTX.postDelayed(runTXSearchWorkParamter, 100);
        LogUtils.i(" onResume()");
        //保持屏幕长亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            Language();
        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    //pause
    @Override
    protected void onPause() {
        // Removing the poll here matches the poll's own blThisActive check. Incoming data
        // notifications are also ignored until the next onResume.
        super.onPause();
        LogUtils.i(" onPause()");
        blThisActive = false;
        hdTX.removeCallbacks(runTXSearchWorkParamter);
    }


    /**
     * Reads the device identity and versions from the launching intent, wires up the views and
     * listeners, and restores the last air set temperature. It then binds UartService and
     * registers the receiver through service_init.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cr17_touch_control_2);
        Intent dvStatus = getIntent();
        handshakeID = dvStatus.getByteExtra("handshakeID", (byte) 0xd6);
        firmvareVersion = dvStatus.getStringExtra("firmvareVersion");
        Produceware = dvStatus.getStringExtra("Produceware");
        upfinish = dvStatus.getStringExtra("upfinish");
        blefir = dvStatus.getIntExtra("blefir", 1);
        deviceAdd = dvStatus.getStringExtra("deviceAdd");
        deviceName = dvStatus.getStringExtra("deviceName");
        bleSoftwareVersion = dvStatus.getStringExtra("bleSoftwareVersion");
        bleProductVersion = dvStatus.getStringExtra("bleProductVersion");

        cr_setup = (ImageView) findViewById(R.id.btnsetup);
        iv_hotwater_mode = (ImageView) findViewById(R.id.imageView11);
        txtheatertitle = (TextView) findViewById(R.id.heatertitle);
        labvoltage = (TextView) findViewById(R.id.textView36);
        labTemper_tv = (TextView) findViewById(R.id.textView53);
        textview_temp = (TextView) findViewById(R.id.textview_temp);
        labsoftwareVersion = (TextView) findViewById(R.id.textView54);
        txtvoltage = (TextView) findViewById(R.id.textView34);
        txtViewSetTemper = (TextView) findViewById(R.id.textView50);
        txtsoftwareVersion = (TextView) findViewById(R.id.textView52);

        txtfuelType = findViewById(R.id.fuelType);
        txtfuelType.setText(Utils.getMachineFuelType(Produceware, this));

        bleConnStatusView = findViewById(R.id.ble_conn_status_view);

        textViewDeviceName = findViewById(R.id.device_name);

        txterrmsg = (TextView) findViewById(R.id.txterrmsg);
        rotateControl = (RotateControlView) findViewById(R.id.temp_control);
        energyselect = (ImageView) findViewById(R.id.imageView12);
        imageDongHua = (ImageView) findViewById(R.id.imageView13);
        imageDongHua.setImageResource(R.drawable.cr17hotwaterfuel1);
        txterrmsg.setVisibility(View.INVISIBLE);

        deviceWorkStatusBgView = (ImageView) findViewById(R.id.imageView_jia_re_status_bg);

        turnOnOffImgView = (ImageView) findViewById(R.id.trun_on_off);

        warmAirImgView = (ImageView) findViewById(R.id.imageView_warm_air);
        warmAirImgView.setImageResource(R.drawable.room_off);
        rotateControl.setAngleRate(1);
        tempValue = 25;
        rotateControl.setTemp(5, 35, 25);
        rotateControl.setCanRotate(true);
        // Produceware must be a decimal number string, because Integer.parseInt throws otherwise
        // and the activity fails to start. For example, "42" gives heaterType 1 and "39" gives
        // heaterType 0.
        heaterType = Integer.parseInt(Produceware);
        if (heaterType == 38 || heaterType == 42) {
            heaterType = 1;//热水器
        } else {
            heaterType = 0;//取暖器
        }
        LogUtils.w("根据产品版本: %s 判断为: %s ", heaterType, heaterType == 1 ? "热水器" : "取暖器");

        // firmvareVersion is also parsed as an integer and shown divided by 100, so "123" is
        // displayed as 1.23.
        Float firmvare = Integer.valueOf(firmvareVersion) / (float) 100;
        txtsoftwareVersion.setText(Float.toString(firmvare));
        energyselect.setImageResource(R.drawable.cr17energy_oil);
        setMyTitleText();
        //读取上次设置
        int tempDefault_lastValue = PrefsUtils.getIntPrefs(PREF_CR17_LAST_SET_AIR_TEMP, getApplicationContext());
        lastSetAirTemp = tempDefault_lastValue;
        if (lastSetAirTemp >= 5 && lastSetAirTemp <= 35) {
            tempValue = lastSetAirTemp;
        } else {
            tempValue = 25;
        }
        txtViewSetTemper.setText(Integer.toString(tempValue) + "℃");
        rotateControl.setTemp(5, 35, tempValue);
        labTemper_tv.setText(getResources().getString(R.string.temp_a_set));
        textview_temp.setText(labTemper_tv.getText().toString());

        messageListView = (ListView) findViewById(R.id.listMessage);
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);

        listAdapter.add("[" + DateFormat.getTimeInstance().format(new Date()) + "] " + "Connected to: " + "设置");
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);

        if (!TextUtils.isEmpty(deviceName)) {
            textViewDeviceName.setText(deviceName);
        }

        // deviceAdd must be a valid Bluetooth address string, because getRemoteDevice throws
        // IllegalArgumentException for anything else.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
        // mDevice has to be set before the receiver is registered, because the connect and
        // disconnect branches read its name.
        service_init();

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    200);
        }
        // Each rotation step updates tempValue. While the heater is on, pending resends are
        // cancelled and a fresh burst starts 100 ms later, so quick turns collapse into one burst
        // that carries the latest temperature. Reception stays held until the burst ends or an
        // acknowledgement arrives.
        rotateControl.setOnTempChangeListener(new RotateControlView.OnTempChangeListener() {
            @Override
            public void change(int temp) {
                tempValue = temp;
                if (blopen) {
                    intOpenClose = 0;
                    blRxEnable = false;
                    hdOpenClose.removeCallbacks(runOpneClose);
                    hdOpenClose.postDelayed(runOpneClose, 100);
                }
                // Both modes show the same text, and in the closed mode the switch leaves the
                // label untouched.
                switch (workMode) {
                    case WorkMode_WarmAir:
                        txtViewSetTemper.setText(tempValue + "℃");
                        break;
                    case WorkMode_HotWater:
                        txtViewSetTemper.setText(tempValue + "℃");
                        break;
                }
            }
        });


        // When the heater is on, reception is held for 10 seconds. This keeps a status frame
        // carrying the old energy source from resetting the icon before the new choice is sent.
        energyselect.setOnClickListener(v -> {
            if (Utils.isFastDoubleClick(200)) {
                return;
            }
            energyselect.startAnimation(animationForBtn);

            if (blopen) {
                blRxEnable = false;
                hdRxEnable.removeCallbacks(runRxEnable);
                hdRxEnable.postDelayed(runRxEnable, 10000);
                intOpenClose = 0;
            }

            showAlertDialogEnergyChoice();
        });

        // Hands the current versions, counters and run state to the setup page. Request code 9100
        // lets onActivityResult close this page when that page returns RESULT_OK.
        cr_setup.setOnClickListener(v -> {
            upfinish = "true";
            Intent setupIntent = new Intent(this, CR12SetupActivity.class);
            setupIntent.putExtra("firmvareVersion", firmvareVersion);
            setupIntent.putExtra("Produceware", Produceware);
            setupIntent.putExtra("totalWorkHours", totalWorkHours);
            setupIntent.putExtra("fanType_ZhuRan", fanType_ZhuRan);
            setupIntent.putExtra("fanType_NuanFeng", fanType_NuanFeng);
            setupIntent.putExtra("bleSoftwareVersion", bleSoftwareVersion);
            setupIntent.putExtra("bleProductVersion", bleProductVersion);
            setupIntent.putExtra("upfinish", upfinish);
            setupIntent.putExtra("blopen", blopen);
            setupIntent.putExtra("deviceAdd", deviceAdd);
            setupIntent.putExtra("deviceName", deviceName);
            setupIntent.putExtra("enter_into_page_flag", "CR17");
            startActivityForResult(setupIntent, 9100);
        });

        // Needs a live connection. It restores the last water set temperature (40–60, default 60)
        // and then toggles: from any other mode it switches to hot water and turns the heater on,
        // and from hot water it turns the heater off. Either way, a send burst starts 100 ms later
        // and reception is held for 10 seconds.
        iv_hotwater_mode.setOnClickListener(v -> {
            if (Utils.isFastDoubleClick(333)) {
                return;
            }
            iv_hotwater_mode.startAnimation(animationForBtn);
            if (null == mService || !mService.isConnected()) {
                toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
                return;
            }
            blRxEnable = false;
            hdRxEnable.removeCallbacks(runRxEnable);
            hdRxEnable.postDelayed(runRxEnable, 10000);
            //读取上次设置
            int waterTempDefault_lastValue = PrefsUtils.getIntPrefs(PREF_CR17_LAST_SET_WATER_TEMP, getApplicationContext());
            lastSetWaterTemp = waterTempDefault_lastValue;
            if (lastSetWaterTemp >= 40 && lastSetWaterTemp <= 60) {
                tempValue = lastSetWaterTemp;
            } else {
                tempValue = 60;
            }
            rotateControl.setTemp(40, 60, tempValue);
            labTemper_tv.setText(getResources().getString(R.string.temp_w_set));
            textview_temp.setText(labTemper_tv.getText().toString());
            txtViewSetTemper.setText(tempValue + "℃");

            if (workMode != WorkMode_HotWater) {
                workMode = WorkMode_HotWater;
                blopen = true;
                blRxEnable = false;
                intOpenClose = 0;
                iv_hotwater_mode.setImageResource(R.drawable.water_on);
                warmAirImgView.setImageResource(R.drawable.room_off);
                deviceWorkStatusBgView.setVisibility(View.VISIBLE);
            } else if (workMode == WorkMode_HotWater) {
                workMode = WorkMode_Closed;
                blopen = false;
                intOpenClose = 0;
                blRxEnable = false;
                iv_hotwater_mode.setImageResource(R.drawable.water_off);
                warmAirImgView.setImageResource(R.drawable.room_off);
                deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
            }
            hdOpenClose.postDelayed(runOpneClose, 100);
        });

        //点击温风
        warmAirImgView.setOnClickListener(v -> {
            if (Utils.isFastDoubleClick(333)) {
                return;
            }
            warmAirImgView.startAnimation(animationForBtn);
            if (null == mService || !mService.isConnected()) {
                toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
                return;
            }
            blRxEnable = false;
            hdRxEnable.removeCallbacks(runRxEnable);
            hdRxEnable.postDelayed(runRxEnable, 10000);
            //读取上次设置
            int airTempDefault_lastValue = PrefsUtils.getIntPrefs(PREF_CR17_LAST_SET_AIR_TEMP, getApplicationContext());
            lastSetAirTemp = airTempDefault_lastValue;
            if (lastSetAirTemp >= 5 && lastSetAirTemp <= 35) {
                tempValue = lastSetAirTemp;
            } else {
                tempValue = 25;
            }
            rotateControl.setTemp(5, 35, tempValue);
            labTemper_tv.setText(getResources().getString(R.string.temp_a_set));
            textview_temp.setText(labTemper_tv.getText().toString());
            txtViewSetTemper.setText(tempValue + "℃");

            if (workMode != WorkMode_WarmAir) {
                workMode = WorkMode_WarmAir;
                blopen = true;
                blRxEnable = false;
                intOpenClose = 0;
                warmAirImgView.setImageResource(R.drawable.room_on);
                iv_hotwater_mode.setImageResource(R.drawable.water_off);
                deviceWorkStatusBgView.setVisibility(View.VISIBLE);
            } else if (workMode == WorkMode_WarmAir) {
                workMode = WorkMode_Closed;
                blopen = false;
                intOpenClose = 0;
                blRxEnable = false;
                warmAirImgView.setImageResource(R.drawable.room_off);
                iv_hotwater_mode.setImageResource(R.drawable.water_off);
                deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
            }
            hdOpenClose.postDelayed(runOpneClose, 100);
        });

        //点击开关
        turnOnOffImgView.setOnClickListener(v -> {
            turnOnOffImgView.startAnimation(animationForBtn);
            if (Utils.isFastDoubleClick(200)) {
                return;
            }
        });

        // Created on the main thread, so lines sent through toMessage are added to the list on
        // that thread. Only msg_ListMsg is handled: it appends a timestamped line and scrolls to
        // it.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String text = (String) msg.obj;
                switch (msg.what) {
                    case msg_ListMsg:
                        listAdapter.add("[" + DateFormat.getTimeInstance().format(new Date()) + "] " + text);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Shows a bottom sheet with three energy choices. Each choice dismisses the sheet, stores 0, 1
     * or 2 in energysort, updates the icon and resends the open frame if the heater is on.
     */
    private void showAlertDialogEnergyChoice() {
        AppCompatDialog bottomDialog = new AppCompatDialog(this);
        bottomDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = bottomDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);//弹出框布局位置
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));//弹出框背景色
        bottomDialog.setContentView(R.layout.energy_choice_dialog_type_3);

        popEnergyChoice_o = bottomDialog.findViewById(R.id.energy_choice1);
        popEnergyChoice_oe1 = bottomDialog.findViewById(R.id.energy_choice2);
        popEnergyChoice_e1 = bottomDialog.findViewById(R.id.energy_choice3);
        TextView menu_title = bottomDialog.findViewById(R.id.tv_menu_title);
        menu_title.setText(getResources().getString(R.string.choose_the_energy));

        popEnergyChoice_o.setOnClickListener(v -> {
            if (bottomDialog != null) {
                bottomDialog.dismiss();
            }
            energysort = 0;
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();
        });
        popEnergyChoice_oe1.setOnClickListener(v -> {
            if (bottomDialog != null) {
                bottomDialog.dismiss();
            }
            energysort = 1;
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();
        });
        popEnergyChoice_e1.setOnClickListener(v -> {
            if (bottomDialog != null) {
                bottomDialog.dismiss();
            }
            energysort = 2;
            setEnergyChoiceViewStatus();
            sendEnergyChangedCommand();
        });

        WindowManager.LayoutParams lp = window.getAttributes();
        double factor = 0.85;
        lp.width = (int) (getWindowManager().getDefaultDisplay().getWidth() * factor);//宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        bottomDialog.onWindowAttributesChanged(lp);

        // The window ends up with the attributes from the later setAttributes call: full width,
        // anchored top-left, with its top at the Y position of bottom_bg.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        layoutParams.x = 0;
        layoutParams.y = (int) findViewById(R.id.bottom_bg).getY();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.alpha = 1f;    // 设置窗口的透明度
        window.setAttributes(layoutParams);

        bottomDialog.show();
    }

    /**
     * Maps energysort to its icon. Values above 2 wrap to 0 first, while negative values leave the
     * icon unchanged.
     */
    private void setEnergyChoiceViewStatus() {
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
     * Only a running heater is told about the change. Open carries energysort in byte 6, so while
     * the heater is off the choice waits for the next open frame.
     */
    private void sendEnergyChangedCommand() {
        if (blopen) {
            hdOpenClose.postDelayed(runOpneClose, 100);
        }
    }

    /**
     * Gas versus fuel wording comes from Produceware being 38 or 39, and water versus air wording
     * comes from heaterType. So 38 gives the gas water heater title, 39 the gas heater title and
     * 42 the fuel water heater title.
     */
    private void setMyTitleText() {
        if (Integer.parseInt(Produceware) == 38 || Integer.parseInt(Produceware) == 39) {
            if (heaterType == 1) {
                txtheatertitle.setText(getString(R.string.gas_water_heater));
            } else {
                txtheatertitle.setText(getString(R.string.gas_heater));
            }
        } else {
            if (heaterType == 1) {
                txtheatertitle.setText(getString(R.string.fuel_water_heater));
            } else {
                txtheatertitle.setText(getString(R.string.fuel_heater));
            }
        }
    }

    //语言设置
    private void Language() {
        // The saved language is applied before setDisplay redraws the labels, so the labels use
        // the new locale.
        local_set = getUserPrefsLanguage();
        setLocal(local_set);
        setDisplay();
    }

    private void setDisplay() {
        // The temperature label is set from heaterType rather than workMode. After a resume it
        // therefore follows the product type until the next work-parameter reply sets it by mode.
        if (heaterType == 1) {
            labTemper_tv.setText(getResources().getString(R.string.temp_w_set));
        } else {
            labTemper_tv.setText(getResources().getString(R.string.temp_a_set));
        }
        textview_temp.setText(labTemper_tv.getText().toString());
        setMyTitleText();
        labsoftwareVersion.setText(getResources().getString(R.string.Software_version));
        labvoltage.setText(getResources().getText(R.string.voltage_supply));
        // Any shown error text is cleared here. A later sensor reply with a non-zero error code
        // brings it back.
        txterrmsg.setText("");
        txterrmsg.setVisibility(View.INVISIBLE);
        // The three known fuel names are looked up again through resources and shown in that form.
        // Any other text from the helper is shown as returned.
        String fuelType_ = Utils.getMachineFuelType(Produceware, this);
        if (fuelType_.equals(getString(R.string.Gasoline)) || fuelType_.equals(getResources().getString(R.string.Gasoline))) {
            txtfuelType.setText(getResources().getString(R.string.Gasoline));
        } else if (fuelType_.equals(getString(R.string.Diesel)) || fuelType_.equals(getResources().getString(R.string.Diesel))) {
            txtfuelType.setText(getResources().getString(R.string.Diesel));
        } else if (fuelType_.equals(getString(R.string.LPG)) || fuelType_.equals(getResources().getString(R.string.LPG))) {
            txtfuelType.setText(getResources().getString(R.string.LPG));
        } else {
            txtfuelType.setText(fuelType_ + "");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.i(" onStart()");
    }

    //重启
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.i(" onRestart()");
    }

    //销毁
    @Override
    protected void onDestroy() {
        // If the heater is off when the page closes, a text command is written through the service
        // before unbinding. Unbinding and unregistering are each wrapped, because both throw
        // IllegalArgumentException if the connection or receiver is no longer registered.
        super.onDestroy();
        LogUtils.i(" onDestroy()");
        // Pending reconnects and sends end with the page.
        mHandler.removeCallbacksAndMessages(null);
        hdOpenClose.removeCallbacks(runOpneClose);
        if (!blopen) {
            if (null != mService) {
                String jlcc1 = "AT:P14=0";
                mService.writeRXCharacteristic(jlcc1.getBytes());
            }
        }
        if (null != mServiceConnection) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (null != UARTStatusChangeReceiver) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding with BIND_AUTO_CREATE starts UartService if needed. mService is set asynchronously
     * in onServiceConnected, so it is null until that callback runs.
     */
    private void service_init() {
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Covers the five UartService events plus the app-wide upgrade-finished action, which stops
     * silent reconnects.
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
     * If initialize() fails, the page is finished, since nothing here can reach the device without
     * it.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.i("uart服务对象：" + mService);
            if (!mService.initialize()) {
                LogUtils.e("创建蓝牙适配器失败");
                finish();
            } else {
                toMessage("与UART服务的连接建立", msg_ListMsg);
            }
        }

        // Clearing mService makes the poll and the reconnect loop, which both test it for null,
        // stop using the unbound service.
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    /**
     * Runs on the main thread. Each action is tested separately rather than with else-if, and the
     * upgrade action only sets the flag that the reconnect runnable checks.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished".equals(action)) {
                LogUtils.w(".........接收广播：主机已升级完成......");
                isHostMachineUpgradeFinished = true;
            }
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.w("BroadcastReceiver:ACTION_GATT_CONNECTED  ********* BLE连接成功********* ");
                toMessage(" Connected to: " + mDevice.getName(), msg_ListMsg);
                mState = UART_PROFILE_CONNECTED;
                setBleConnectedStatusView(R.drawable.ble_status_connected);
            }
            // The service is closed, the UI returns to its off state, and a silent reconnect is
            // scheduled unless the current round is already used up.
            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.e("BroadcastReceiver:ACTION_GATT_DISCONNECTED 设备已断开连接");
                toMessage(" Disconnected to: " + mDevice.getName(), msg_ListMsg);
                mState = UART_PROFILE_DISCONNECTED;
                mService.close();

                setUIDefaultStatus();

                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();
            }

            // Frames are only assembled while the page is in the foreground. The first chunk of a
            // frame arms RxData 100 ms later, and chunks arriving in the meantime are appended.
            // For example, a 10-byte and a 7-byte notification within 100 ms form one 17-byte
            // frame, and any bytes beyond 17 are dropped.
            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                if (blThisActive) {
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    if (rxCount == 0) {
                        setBleConnectedStatusView(R.drawable.ble_status_connected);
                        hdRX.postDelayed(runRX, 100); // 第一条数据到来后，等待 100ms 接收完一组数据
                    }
                    for (int i = 0; i < txValue.length; i++) {
                        if (rxCount < rxBUF.length) {
                            rxBUF[rxCount] = txValue[i];
                            rxCount++;
                        }
                    }
                }
            }

            // Data notifications are enabled only once services are known. The poll likewise waits
            // for getSupportedGattServices to be non-null before it sends anything.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                mService.enableTXNotification();
            }

            // Handled like a disconnect, except that the link is dropped with disconnect() instead
            // of close().
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                LogUtils.e("未知功能2 BroadcastReceiver:DEVICE_DOES_NOT_SUPPORT_UART 未知功能2");
                mState = UART_PROFILE_DISCONNECTED;
                mService.disconnect();

                setUIDefaultStatus();

                setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                showReconnectedBleDialog();
            }
        }
    };

    /**
     * Calls RxData on the main looper once a frame has had 100 ms to arrive.
     */
    Runnable runRX = new Runnable() {
        public void run() {
            RxData();
        }
    };

    /**
     * Ends a reception hold and points the next poll at the work-parameter query. The first report
     * applied after a user change is therefore the full mode and temperature state.
     */
    final Runnable runRxEnable = new Runnable() {
        public void run() {
            blRxEnable = true;
            sendOrder = 0;
            toMessage("允许接收标志: " + blRxEnable, msg_ListMsg);
        }
    };

    /**
     * Sends up to five Open or Close frames 2 seconds apart, choosing by blopen at each send.
     * After the fifth it stops resending, points the poll back at work parameters and lifts the
     * reception hold 500 ms later. An acknowledgement frame (command 4) in RxData cancels it
     * sooner.
     */
    final Runnable runOpneClose = new Runnable() {
        public void run() {
            if (intOpenClose < 5) {
                if (blopen) {
                    Open();
                } else {
                    Close();
                }
                intOpenClose++;
                hdOpenClose.postDelayed(runOpneClose, 2000);
            } else {
                sendOrder = 0;
                hdRxEnable.removeCallbacks(runRxEnable);
                hdRxEnable.postDelayed(runRxEnable, 500);
            }
        }
    };

    /**
     * Routes a log line through mHandler, so callers on any thread add it to the list on the main
     * thread.
     */
    private void toMessage(String message, int mask) {
        new Message();
        Message msg = new Message();
        msg.what = mask;
        msg.obj = message;
        mHandler.sendMessage(msg);
    }

    /**
     * Decodes the frame in rxBUF once the 100 ms window closes; a CRC mismatch discards the frame.
     * Byte 1 is the command: 3 ends the handshake retry, 4 acknowledges an open or close, 11
     * resets the poll, and 5 or 6 update the screen only while blRxEnable is true. Every path sets
     * rxCount back to 0, so the next notification starts a fresh frame.
     */
    private void RxData() {
        try {
            String drag = "";
            // Builds a hex dump for the log. Negative bytes are masked into 0–255, so 0xF5 prints
            // as f5 rather than fffffff5.
            for (int i = 0; i < rxCount; i++) {
                if (rxBUF[i] >= 0) {
                    drag += Integer.toHexString(rxBUF[i]) + " ";
                } else {
                    drag += Integer.toHexString(rxBUF[i] & 0xff) + " ";
                }
            }
            LogUtils.i("RxData()[返回参数]:: " + drag);

            byte[] txParityCal1 = new byte[2];
            // The CRC is taken over all received bytes except the last two, which must match it. A
            // frame shorter than two bytes makes these indexes negative, and the resulting
            // exception is caught below, which also clears rxCount.
            txParityCal1 = Utils.setParaCRC(rxBUF, rxCount - 2);

            if (txParityCal1[0] == rxBUF[rxCount - 2] && txParityCal1[1] == rxBUF[rxCount - 1]) {
                int validReceive = 1;
                if (validReceive == 1) {

                    // (b + 256) % 256 turns the signed byte into the range 0–255, so -3 becomes
                    // 253.
                    int byte7 = (rxBUF[1] + 256) % 256;
                    // The handshake reply clears isNeedResendBleHandShake and cancels any pending
                    // resend. Any other frame re-sends the handshake after 339 ms while a
                    // reconnect has left the flag set.
                    if (byte7 == 0x03) { // 03 握手
                        isNeedResendBleHandShake = false;
                        baseHandler.removeCallbacks(bleHandshakeRunnable);
                    } else {
                        if (isNeedResendBleHandShake)
                            baseHandler.postDelayed(bleHandshakeRunnable, 339);
                    }
                    // The device has accepted an open or close frame. Resends stop, and the
                    // reception hold ends after 5 s if the heater is running or after 2 s if it is
                    // off.
                    if (rxBUF[1] == 4) {
                        sendOrder = 0;
                        if (blopen) {
                            hdRxEnable.removeCallbacks(runRxEnable);
                            hdRxEnable.postDelayed(runRxEnable, 5000);
                        } else {
                            hdRxEnable.removeCallbacks(runRxEnable);
                            hdRxEnable.postDelayed(runRxEnable, 2000);
                        }

                        hdOpenClose.removeCallbacks(runOpneClose);
                    }
                    if (rxBUF[1] == 11) {
                        sendOrder = 0;
                    }

                    // While reception is held, frames 5 and 6 are ignored and the bytes just
                    // received are zeroed.
                    if (blRxEnable) {
                        if (rxBUF[1] == 5) {

                            // Bytes 9–11 go to the hours helper as unsigned values, and byte 8
                            // goes to both fan-type helpers. The results are passed on as extras
                            // to the setup page.
                            totalWorkHours = Utils.getMachineTotalWorkHours((rxBUF[9] + 256) % 256, (rxBUF[10] + 256) % 256, (rxBUF[11] + 256) % 256);
                            fanType_ZhuRan = Utils.getFanTypeZhuRan(rxBUF[8]);
                            fanType_NuanFeng = Utils.getFanTypeNuanFeng(rxBUF[8]);
                            toMessage("rx[3]" + Integer.toString(rxBUF[3]) + ",rx[4]" + Integer.toString(rxBUF[4]) + ",rx[5]" + Integer.toString(rxBUF[5]), msg_ListMsg);
                            // Setting this to 1 makes the next poll tick read sensors.
                            sendOrder = 1;

                            // Byte 3 is the run state: 1 means running, with the mode inferred
                            // from the range of byte 4, and 10 means off. Any other value leaves
                            // the screen unchanged.
                            switch (rxBUF[3]) {
                                case 1: //开机，按温度范围区分暖风与热水模式
                                    // A set temperature of 5–35 means warm air and 40–60 means hot
                                    // water. For example, byte 4 = 50 selects hot water at 50 ℃
                                    // and stores 50 as the last water temperature. A value in
                                    // neither range, such as 38, changes nothing.
                                    if (rxBUF[4] >= 5 && rxBUF[4] <= 35) {
                                        workMode = WorkMode_WarmAir;
                                        blopen = true;
                                        warmAirImgView.setImageResource(R.drawable.room_on);
                                        iv_hotwater_mode.setImageResource(R.drawable.water_off);
                                        tempValue = rxBUF[4];
                                        LogUtils.i("RxData()[返回参数]:: 工作模式：WorkMode_WarmAir= %s  温度：%s ", workMode, tempValue);
                                        labTemper_tv.setText(getResources().getString(R.string.temp_a_set));
                                        rotateControl.setTemp(5, 35, tempValue);
                                        PrefsUtils.storePrefs(PREF_CR17_LAST_SET_AIR_TEMP, tempValue, getApplicationContext());
                                        textview_temp.setText(labTemper_tv.getText().toString());
                                        txtViewSetTemper.setText(tempValue + "℃");
                                        // The energy source reported in byte 6 replaces the local
                                        // choice and its icon.
                                        energysort = rxBUF[6];
                                        if (energysort == 0) {
                                            energyselect.setImageResource(R.drawable.cr17energy_oil);
                                        } else if (energysort == 1) {
                                            energyselect.setImageResource(R.drawable.cr17energy_oil220);
                                        } else if (energysort == 2) {
                                            energyselect.setImageResource(R.drawable.cr17energy_220);
                                        }
                                        blDongHua = true;
                                        deviceWorkStatusBgView.setVisibility(View.VISIBLE);
                                    } else if (rxBUF[4] >= 40 && rxBUF[4] <= 60) {
                                        workMode = WorkMode_HotWater;
                                        blopen = true;
                                        iv_hotwater_mode.setImageResource(R.drawable.water_on);
                                        warmAirImgView.setImageResource(R.drawable.room_off);
                                        tempValue = rxBUF[4];
                                        LogUtils.i("RxData()[返回参数]:: 工作模式：WorkMode_HotWater= %s  温度：%s ", workMode, tempValue);
                                        rotateControl.setTemp(40, 60, tempValue);
                                        labTemper_tv.setText(getResources().getString(R.string.temp_w_set));
                                        PrefsUtils.storePrefs(PREF_CR17_LAST_SET_WATER_TEMP, tempValue, getApplicationContext());
                                        textview_temp.setText(labTemper_tv.getText().toString());
                                        txtViewSetTemper.setText(tempValue + "℃");
                                        energysort = rxBUF[6];
                                        if (energysort == 0) {
                                            energyselect.setImageResource(R.drawable.cr17energy_oil);
                                        } else if (energysort == 1) {
                                            energyselect.setImageResource(R.drawable.cr17energy_oil220);
                                        } else if (energysort == 2) {
                                            energyselect.setImageResource(R.drawable.cr17energy_220);
                                        }
                                        blDongHua = true;
                                        deviceWorkStatusBgView.setVisibility(View.VISIBLE);
                                    }
                                    break;
                                case 10:
                                    blopen = false;
                                    workMode = WorkMode_Closed;
                                    iv_hotwater_mode.setImageResource(R.drawable.water_off);
                                    warmAirImgView.setImageResource(R.drawable.room_off);
                                    deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
                                    blDongHua = false;
                                    break;
                            }
                        }
                        // Sensor reply: byte 3 is the supply voltage in fifths of a volt, byte 13
                        // is the error code, and byte 14 chooses between the alarm and fault
                        // prefix.
                        if (rxBUF[1] == 6) {
                            sendOrder = 0;
                            int rawVoltage = 0;
                            String voltageText = "0";
                            if (rxBUF[3] >= 0) {
                                rawVoltage = rxBUF[3];
                            } else {
                                rawVoltage = rxBUF[3] + 256;
                            }
                            // For example, a raw value of 124 gives 24.8 and is shown as 24.8v.
                            // Zero is handled separately, because the "#.0" pattern would print it
                            // as ".0".
                            Float volt = rawVoltage / (float) 5;
                            DecimalFormat decimalFormat = new DecimalFormat("#.0");
                            if (volt == (float) 0) {
                                voltageText = "0";
                            } else {
                                voltageText = decimalFormat.format(volt);
                            }
                            txtvoltage.setText(voltageText + "v");

                            int errorCode = 0;
                            if (rxBUF[13] >= 0) {
                                errorCode = rxBUF[13];
                            } else {
                                errorCode = rxBUF[13] + 256;
                            }
                            // 0 and 0xff both mean no error. Any other code is looked up over HTTP
                            // and shown when the answer arrives, and strFailureMode holds the
                            // prefix until then.
                            if (errorCode == 0 || errorCode == 0xff) {
                                txterrmsg.setVisibility(View.INVISIBLE);
                                txterrmsg.setText("");
                                strFailureMode = "";
                            } else {
                                if (rxBUF[14] == 0) {
                                    strFailureMode = getResources().getString(R.string.alarm);
                                } else {
                                    strFailureMode = getResources().getString(R.string.fault);
                                }
                                getDeviceErrorTxt(String.valueOf(errorCode), Produceware);
                            }
                        }
                    } else {
                        for (int i = 0; i < rxCount; i++) {
                            rxBUF[i] = 0x00;
                        }
                    }
                }
                rxCount = 0;
            } else {
                rxCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            toMessage("Exception: " + e.getMessage(), msg_ListMsg);
            rxCount = 0;
        }
    }

    /**
     * Builds the 17-byte run frame: byte 3 = 1, byte 4 = tempValue, byte 6 = energysort, and bytes
     * 15–16 hold the CRC of bytes 0–14. For example, 25 ℃ on energy source 0 gives byte 4 = 0x19
     * and byte 6 = 0. If mService is null, the resulting exception is caught and logged.
     */
    private void Open() {
        try {
            byte[] sendBuffer = new byte[17];
            sendBuffer[0] = 1;
            sendBuffer[1] = 4;
            sendBuffer[2] = 12;
            sendBuffer[3] = 1;
            // The (byte) cast keeps the low 8 bits, and the 5–60 range fits unchanged.
            sendBuffer[4] = (byte) tempValue;
            sendBuffer[5] = 0;
            sendBuffer[6] = (byte) energysort;
            sendBuffer[7] = 0;
            sendBuffer[8] = 0;
            sendBuffer[9] = 0;
            sendBuffer[10] = 0;
            sendBuffer[11] = 0;
            sendBuffer[12] = 0;
            sendBuffer[13] = 0;
            sendBuffer[14] = 0;
            byte[] txParityCal1 = new byte[2];
            txParityCal1 = Utils.setParaCRC(sendBuffer, sendBuffer.length - 2);
            sendBuffer[sendBuffer.length - 2] = txParityCal1[0];
            sendBuffer[sendBuffer.length - 1] = txParityCal1[1];
            mService.writeRXCharacteristic(sendBuffer);

            deviceWorkStatusBgView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    /**
     * Sends the same frame layout with byte 3 = 10 and no temperature or energy. It also marks
     * workMode as closed and resets the animation image at once, without waiting for an
     * acknowledgement.
     */
    private void Close() {
        try {
            byte[] sendBuffer = new byte[17];
            sendBuffer[0] = 1;
            sendBuffer[1] = 4;
            sendBuffer[2] = 12;
            workMode = WorkMode_Closed;
            sendBuffer[3] = 10;
            sendBuffer[4] = 0;
            sendBuffer[5] = 0;
            sendBuffer[6] = 0;
            sendBuffer[7] = 0;
            sendBuffer[8] = 0;
            sendBuffer[9] = 0;
            sendBuffer[10] = 0;
            sendBuffer[11] = 0;
            sendBuffer[12] = 0;
            sendBuffer[13] = 0;
            sendBuffer[14] = 0;
            byte[] txParityCal1 = new byte[2];
            txParityCal1 = Utils.setParaCRC(sendBuffer, sendBuffer.length - 2);
            sendBuffer[sendBuffer.length - 2] = txParityCal1[0];
            sendBuffer[sendBuffer.length - 1] = txParityCal1[1];
            mService.writeRXCharacteristic(sendBuffer);

            blDongHua = false;
            imageDongHua.setImageResource(R.drawable.cr17hotwaterfuel1);
            deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
    }

    /**
     * Only RESULT_OK is acted on. Request 9100, coming back from the setup page, closes this page
     * as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    if (data != null) {
                        data.getStringExtra("res");
                    }
                    break;
                }
                case 9100: {
                    LogUtils.d("重启app，这个页也得关掉");
                    finish();
                    break;
                }
                default:
                    LogUtils.i("wrong request code");
                    break;
            }
        }
    }

    /**
     * Reconnect rounds granted by the poll since the last onStop. A new round is granted only
     * while this is below 3.
     */
    private int allowReconnectDeviceChangeCount = 0; //此手机允许自动重连的次数
    /**
     * Runs every 2 seconds while the page is active. It first manages reconnect rounds. Then, only
     * when connected with services discovered, it sends the query chosen by sendOrder. Finally it
     * advances sendOrder and reschedules itself.
     */
    Runnable runTXSearchWorkParamter = new Runnable() {
        public void run() {
            LogUtils.v(("runTXSearchWorkParamter mService =" + ((mService != null) ? mService.isConnected() : "null")) + " , sendOrder= " + sendOrder + " ,reConnectTimes= " + reConnectTimes + " 重连机会=" + allowReconnectDeviceChangeCount);

            if (blThisActive && mService != null) {
                // reConnectTimes 0 is raised to 6 to skip one tick, and at 5 or more it drops to 1
                // and a new round starts. For example: 0 becomes 6 on the first tick, then 1 with
                // a call to showReconnectedBleDialog on the next. The attempts raise it back to 5,
                // and a later tick grants another round until three rounds have been used.
                if (mService.isConnected() == false && allowReconnectDeviceChangeCount < 3) {
                    if (reConnectTimes >= 5) {
                        reConnectTimes = 1;
                        showReconnectedBleDialog();
                        allowReconnectDeviceChangeCount++;
                    } else if (reConnectTimes == 0) {
                        reConnectTimes = 6;//先停它一段
                    }
                }
            }

            if (blThisActive && mService != null) {
                LogUtils.v(("mService.isConnected() = " + mService.isConnected()) + " ,getSupportedGattServices() is null? " + (mService.getSupportedGattServices() == null) + "，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");
                // If the link is up but services are undiscovered after all three rounds, both
                // counters step down by one so the allowance check above can pass again.
                if (mService.getSupportedGattServices() == null) {
                    if (allowReconnectDeviceChangeCount >= 3 && reConnectTimes >= 5) {
                        allowReconnectDeviceChangeCount--;
                        reConnectTimes--;
                        LogUtils.w("getSupportedGattServices() == null 此时得让其再次重连才行，重连机会数= %s 第 %s 次连接 ", allowReconnectDeviceChangeCount, reConnectTimes);
                    }
                }
            }

            if (blThisActive && mService != null && mService.isConnected() && mService.getSupportedGattServices() != null) {
                switch (sendOrder) {
                    case 0:
                        ((App) getApplication()).getBleDataSendService().searchWorkParameter(mService, new RespCallback() {
                            @Override
                            public void onSuccess(String result) {
                                LogUtils.v(" execute" + "查询工作参数：0x05 ok....");
                            }

                            @Override
                            public void onFailure(String message) {
                                LogUtils.w(" execute " + "查询工作参数：0x05 fail....");
                            }
                        });
                        break;
                    case 1:
                        ((App) getApplication()).getBleDataSendService().readSensorInfo(mService, new RespCallback() {
                            @Override
                            public void onSuccess(String result) {
                                LogUtils.v(" execute " + "读取传感器：0x06 ok....");
                            }

                            @Override
                            public void onFailure(String message) {
                                LogUtils.w(" execute " + "读取传感器：0x06 fail....");
                            }
                        });
                        break;
                }
            }

            // sendOrder advances even when nothing was sent, so a skipped tick still alternates
            // the two queries.
            sendOrder++;
            if (sendOrder > 1) {
                sendOrder = 0;
            }
            // Rescheduling only while active keeps a single chain running, and onResume starts a
            // new chain after onPause has removed the old one.
            if (blThisActive) {
                hdTX.postDelayed(this, 2000);
            }
        }
    };

    /**
     * Sends the error code and Produceware as parameters to the error-text service, using the
     * endpoint with a trailing E when the saved language matches Const.LANGUAGES[1]. The reply
     * text is shown on the main thread with strFailureMode as its prefix. A failure is only
     * logged, which leaves the error label as it was.
     */
    private void getDeviceErrorTxt(String ErrorCode, String DeviceClassID) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("ErrorCode", ErrorCode);
        params.put("DeviceClassID", DeviceClassID);
        String url = "https://www.heater-vendor.example/home/getErrTxt";
        if (Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage())) {
            url = "https://www.heater-vendor.example/home/getErrTxt" + "E";
        }

        LogUtils.w("HTTP DEVICE_ERROR_TXT PARAMS::" + new Gson().toJson(params));
        LogUtils.d("HTTP ready req:: URL_GET_DEVICE_ERROR_TXT");
        OkHttpUtils.getClient(getApplicationContext()).post(url, params, new OkHttpUtils.OkHttpCallback() {
            @Override
            public void success(String resultStr) {
                try {
                    LogUtils.w("请求错误码: " + ErrorCode + " ~~ 返回错误描述: " + resultStr);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                toMessage(resultStr, msg_ListMsg);
                                txterrmsg.setText(strFailureMode + "" + resultStr);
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
     * 所有数据全部设置为默认状态
     */
    private void setUIDefaultStatus() {
        // Puts the screen into the off state after a lost link. blRxEnable is set to true so the
        // first report after reconnecting is applied at once, while tempValue, energysort and the
        // rotary range are kept.
        try {
            blDongHua = false;
            blopen = false;
            intOpenClose = 0;
            blRxEnable = true;
            txterrmsg.setVisibility(View.INVISIBLE);
            txterrmsg.setText("");
            workMode = WorkMode_Closed;
            iv_hotwater_mode.setImageResource(R.drawable.water_off);
            warmAirImgView.setImageResource(R.drawable.room_off);
            deviceWorkStatusBgView.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 蓝牙连接状态图标
     */
    private void setBleConnectedStatusView(int drawableId) {
        // Posts the icon change to the UI thread, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    bleConnStatusView.setImageResource(drawableId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 重新连接蓝牙
     */
    private void showReconnectedBleDialog() {
        // Schedules a silent reconnect 3 s later, unless the current round of five attempts is
        // already spent.
        if (reConnectTimes >= 5) {
            return;
        }
        // Both the scheduling and each run lock the activity, so only one check-and-connect
        // sequence runs at a time.
        synchronized (this) {
            // Each run re-checks the round limit and the upgrade flag. If the link is still down,
            // it waits until minConnectPeriod has passed since lastConnectTime, retrying every 500
            // ms. It then counts an attempt, reposts itself for 3 s later and reconnects with
            // close followed by connect. Once connected, it stops reposting.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (CR17_touch_control_2.this) {
                        LogUtils.i(deviceName + "," + "静默重连..." + reConnectTimes + "/5" + (reConnectTimes >= 5 ? "阻止" : "允许") + ", " + "第" + allowReconnectDeviceChangeCount + " 次机会");
                        if (reConnectTimes >= 5) {
                            return;
                        }
                        if (isHostMachineUpgradeFinished) {
                            LogUtils.w(" 连接来了...." + "主机软件升级完成，将重新启动App， 不用再重连了......");
                            return;
                        }

                        if (null != mService && !TextUtils.isEmpty(deviceAdd)) {
                            if (!mService.isConnected()) {
                                long connectPeriod = System.currentTimeMillis() - lastConnectTime;
                                if (connectPeriod < minConnectPeriod) {
                                    LogUtils.w(" 连接来了...." + "间隔 " + connectPeriod + "毫秒，时间过短，需下轮再连接");
                                    mHandler.postDelayed(this, 500);
                                    return;
                                }
                                lastConnectTime = System.currentTimeMillis();
                                mHandler.postDelayed(this, 3000);
                                reConnectTimes++;
                                mService.close();
                                boolean res = mService.connect(deviceAdd);
                                if (res) {
                                    // A connect request that has started arms the handshake
                                    // resend, which RxData then drives until the handshake reply
                                    // arrives.
                                    isNeedResendBleHandShake = true;
                                }
                                LogUtils.e(deviceAdd + " -- " + "静默重连 %s 已连接吗？%s", reConnectTimes, res && mService.isConnected());
                            }
                        }
                    }
                }
            }, 3000);
        }
    }
}
