/*
 * Drives a fuel-fired air heater over a Bluetooth LE UART link: it binds UartService, sends
 * 17-byte CRC-framed commands and shows the replies. The mode buttons and the rotary dial set
 * workMode and selVal. runOpneClose then resends an Open or Close frame every 2 s, at most five
 * times, until a 0x04 reply cancels it. While the page is visible, runTXSearchWorkParamter
 * alternates work-parameter and sensor queries every 2 s; UARTStatusChangeReceiver collects reply
 * bytes into rxBUF and RxData parses them 200 ms after the first chunk. blRxEnable is the shared
 * gate: a user change clears it so polled replies cannot overwrite the pending setting, and
 * runRxEnable sets it again.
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
import android.widget.ArrayAdapter;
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

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fields used here but not declared here, such as mService, totalWorkHours, fanType_ZhuRan,
 * baseHandler, bleHandshakeRunnable, lastConnectTime and minConnectPeriod, are inherited from
 * BaseActivity.
 */
public class QINuan extends BaseActivity {

    Location location;
    private Handler mHandler;
    /**
     * Prefix for the error banner, set to the alarm or the fault text in RxData before the error
     * description is requested; the HTTP success callback reads it.
     */
    private String strFailureMode;
    /**
     * REQUEST_ENABLE_BT has no case of its own in onActivityResult and shares the default branch
     * that only logs.
     */
    private final int REQUEST_ENABLE_BT = 2;
    private final int REQUEST_SELECT_DEVICE = 1;

    private ImageView change_Temper_mode = null;/*Change temperature control mode*/
    private ImageView change_Power_mode = null;/*Change power control mode*/
    private ImageView change_Fan_mode = null;/*Change wind control mode*/
    private ImageView cr_setup = null;/*初始化设置左右按钮*/
    private GifImageView imgDongHua = null;
    /**
     * Frame target of runDongHua; Close and a stop reply reset it to the still frame w1.
     */
    private ImageView imageDongHua = null;

	/**
	 * Its range follows the mode through setTemp(min, max, value): 5 to 35 in temperature mode, 1
	 * to 7 in power and fan modes; its change events write selVal.
	 */
	private RotateControlView rotateControl;

	
	private TextView txtheatertitle = null;				/*Heater title status*/
	private TextView labvoltage = null;					/*Voltage tag*/
	private TextView txtvoltage = null;					/*Voltage status*/
	private TextView labairTemper_set = null;			/*Set the air temperature tag*/
	private TextView txtairTemper_set = null;			/*Set the air temperature status*/
	private TextView labsoftwareVersion = null;			/*Software version number*/
	private TextView txtsoftwareVersion = null;			/*Software version number*/
	private TextView txterrmsg = null;					/*The error message*/
	private TextView txtfuelType = null;				/*燃料类型*/
    private static final int UART_PROFILE_DISCONNECTED = 21;
	private static final int UART_PROFILE_CONNECTED = 20;
	/**
	 * Written by the receiver on connect, disconnect and unsupported-device events.
	 */
	private int mState = UART_PROFILE_DISCONNECTED;
    /**
     * Selects the next polled query: 0 asks for work parameters (0x05 reply), 1 asks for sensor
     * info (0x06 reply). Replies and runRxEnable reset it to 0, so the next tick starts with the
     * parameter query.
     */
    public int sendOrder = 0;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Built from deviceAdd in onCreate and used only for its name in the message list.
	 */
	private BluetoothDevice mDevice = null;
    /**
     * Holds one 17-byte frame. rxCount is its fill level; 0 means no frame is in progress, which
     * is what makes the receiver schedule runRX. Bytes past 17 are dropped until RxData resets
     * rxCount.
     */
    byte[] rxBUF = new byte[17];
	int rxCount = 0;
	private byte handshakeID = 0;

	/**
	 * 1 is temperature, 2 is power, 3 is fan and 10 is off. The same value goes into byte 3 of
	 * each command frame and comes back in byte 3 of a 0x05 reply.
	 */
	private int workMode = 10;
	/**
	 * These handlers are created with the activity on the main thread, so every runnable posted to
	 * them runs on the UI thread.
	 */
	final Handler hdRX = new Handler();		//Receives the polling processor when data is received from the main controller
	final Handler hdTX = new Handler();		//transmitting data 
	final Handler hdUpDate = new Handler();	//upload sensor data
	final Handler hdOpenClose = new Handler();
	/**
	 * Delays the runRxEnable callback that reopens intake of polled replies.
	 */
	final Handler hdRxEnable = new Handler();
	final Handler hdDongHua = new Handler();
	/**
	 * While true, runDongHua advances the fan frames; Open and running replies set it, and Close
	 * and stop replies clear it.
	 */
	boolean blDongHua = false;
	int ingDongHuaIndex = 1;

	/**
	 * True between onResume and onPause. It gates polling, uploading, silent reconnects and,
	 * together with blopen, acceptance of incoming bytes.
	 */
	boolean blThisActive = true;

	/**
	 * Desired or reported on-state; runOpneClose sends Open when it is true and Close when it is
	 * false.
	 */
	private boolean blopen = false;
    /**
     * Number of frames sent in the current burst; each trigger resets it to 0, and runOpneClose
     * stops sending once it reaches 5.
     */
    private int intOpenClose = 0;
	public boolean blHandOpen = false;

	private String firmvareVersion = null;					/*软件版本号*/
	private String Produceware = null;
	private String upfinish = null;
	private String deviceAdd = null;						/*The Bluetooth MAC address*/
	private String deviceName = null;					/*Bluetooth broadcast name*/

	/**
	 * Degrees in temperature mode, a level of 1 to 7 in power and fan modes; on the wire the level
	 * travels in byte 5 multiplied by 5.
	 */
	private int selVal = 0;								/*The main controller returns the set value*/
	int air_pressure = 0;								/*Negative pressure value*/
    int ipf=0;

	/**
	 * While false, RxData drops 0x05 and 0x06 replies so that a poll answer cannot undo a change
	 * the user has just made; runRxEnable sets it back to true.
	 */
	private boolean blRxEnable = true;	//Bluetooth receive enable flag
	private String local_set = "zh";
	private Integer index = 0;
	/**
	 * Subtracted from the 100 ms animation period; the initial 50 gives one frame every 50 ms.
	 */
	private int intDelay = 50;
	/**
	 * Timing state taken from byte 7 of a temperature-mode reply; while it is set, the power-mode
	 * button is refused.
	 */
	private boolean blTimin = false;		/*定时状态*/

	private ListView messageListView;
	private ArrayAdapter<String> listAdapter;
	/**
	 * The what code mHandler handles by appending the text to the message list.
	 */
	private final int msg_ListMsg = 1;

	private ImageView bleConnStatusView = null;
	private TextView textViewDeviceName = null;

	/**
	 * Bound to the main looper; the database query in onResume and the deletes after uploads are
	 * posted here, so they run on the UI thread after the current callback.
	 */
	private final Handler myHandlerForDB = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qinuan_layout);
        Intent intent = getIntent();
        // When the intent lacks this extra, the given default byte is used.
        handshakeID = intent.getByteExtra("handshakeID", (byte) 0xD6);
        firmvareVersion = intent.getStringExtra("firmvareVersion");
        Produceware = intent.getStringExtra("Produceware");
        upfinish = intent.getStringExtra("upfinish");
        deviceAdd = intent.getStringExtra("deviceAdd");
        deviceName = intent.getStringExtra("deviceName");
		// These version strings are only passed on to the setup page.
		bleSoftwareVersion = intent.getStringExtra("bleSoftwareVersion");
		bleProductVersion = intent.getStringExtra("bleProductVersion");
        cr_setup = findViewById(R.id.imageView21);
        change_Temper_mode = findViewById(R.id.imageView11);
        change_Power_mode = findViewById(R.id.imageView19);
        change_Fan_mode = findViewById(R.id.imageView20);
        txtheatertitle = findViewById(R.id.heatertitle);
        labvoltage = findViewById(R.id.textView36);/*供应电压字体*/
        labairTemper_set = findViewById(R.id.textView53);/*设置温度字体*/
        labsoftwareVersion = findViewById(R.id.textView54);/*版本显示 字体*/
        txtvoltage = findViewById(R.id.textView34);/*供应电压*/
        txtairTemper_set = findViewById(R.id.textView50);/*设置温度显示*/
        txtsoftwareVersion = findViewById(R.id.textView52);
		// 显示燃料类型
		txtfuelType = findViewById(R.id.fuelType);
		// setDisplay recomputes this label after every language change.
		txtfuelType.setText(Utils.getMachineFuelType(Produceware,this));

		bleConnStatusView = findViewById(R.id.ble_conn_status_view);
		textViewDeviceName = findViewById(R.id.device_name);
		txterrmsg = findViewById(R.id.txterrmsg);
		rotateControl = findViewById(R.id.temp_control);
		imgDongHua = findViewById(R.id.gifImv1);/*风机转 动态暖风机 清暖用*/

		imageDongHua = findViewById(R.id.imageView13);/*风机转 动态风机用*/
        // Stays hidden until a 0x06 reply carries a non-zero error code.
        txterrmsg.setVisibility(View.INVISIBLE);
		// Until the first 0x05 reply arrives, the dial shows the temperature range 5 to 35 at 25.
		rotateControl.setAngleRate(1);
		rotateControl.setTemp(5, 35, 25);
		rotateControl.setCanRotate(true);

        // getRemoteDevice throws IllegalArgumentException for a malformed address, which would end
        // onCreate here.
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
        // Binding finishes later in onServiceConnected, so mService logged below may not be set
        // yet.
        Init_service();
        LogUtils.d("远程蓝牙Address：" + mDevice);
        LogUtils.d("mserviceValue:" + mService);
        // message list shown at the bottom of the page
		messageListView = findViewById(R.id.listMessage);
		// Each line added through toMessage is shown with the message_detail layout.
		listAdapter = new ArrayAdapter<>(this, R.layout.message_detail);
		messageListView.setAdapter(listAdapter);
		messageListView.setDivider(null);

		if (!TextUtils.isEmpty(deviceName)) {
			textViewDeviceName.setText(deviceName);
		}
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// 如果没有定位权限，那就申请动态定位权限
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);
		}

		blThisActive = true;

		// The temperature button switches to mode 1, or turns the heater off when mode 1 is
		// already active.
		change_Temper_mode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Taps that Utils.isFastDoubleClick(333) flags are ignored, so a double tap cannot
				// send two bursts.
				if (Utils.isFastDoubleClick(333)) {
					return;
				}
				// Removing before posting keeps a single pending re-enable and restarts the 10 s
				// window on every tap.
				blRxEnable = false;				//Receiving delay is enabled 
				hdRxEnable.removeCallbacks(runRxEnable);
				hdRxEnable.postDelayed(runRxEnable, 10000);

				if (workMode != 1) {
					// A value from another mode is raised to 25 degrees; for example, power level
					// 7 becomes 25.
					if (selVal <= 25) {
						selVal = 25;
					}
					rotateControl.setTemp(5, 35, selVal);
					/*Change the temperature control mode*/
					labairTemper_set.setText(getResources().getText(R.string.temp_a_set));
					txtairTemper_set.setText(Integer.toString(selVal) + "℃");
					workMode = 1;
					setFanAlpha();
					change_Temper_mode.setImageResource(R.drawable.room_on);
					change_Power_mode.setImageResource(R.drawable.qinuanguan);
					change_Fan_mode.setImageResource(R.drawable.fan_off);
					// Starts a send burst: runOpneClose sends the first Open frame 100 ms later.
					blopen = true;
					intOpenClose = 0;
					blRxEnable = false;
					hdOpenClose.postDelayed(runOpneClose, 100);
				} else if (workMode == 1) {
					blopen = false;
					intOpenClose = 0;
					workMode = 10;
					setFanAlpha();
					blRxEnable = false;
					change_Fan_mode.setImageResource(R.drawable.fan_off);
					change_Temper_mode.setImageResource(R.drawable.room_off);
					change_Power_mode.setImageResource(R.drawable.qinuanguan);
					hdOpenClose.postDelayed(runOpneClose, 100);

				}
			}
		});
		change_Power_mode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isFastDoubleClick(333)) {
					return;
				}
				blRxEnable = false;				//Receiving delay is enabled 
				hdRxEnable.removeCallbacks(runRxEnable);
				hdRxEnable.postDelayed(runRxEnable, 10000);
				/*Change power control mode*/
				if (workMode != 2) {
					// Power mode cannot be entered while the heater reports timing; the user gets
					// a toast instead.
					if (!blTimin) {
						// Values outside 1 to 7 become 7; for example, a temperature of 25 or an
						// unset 0 both become level 7.
						if (selVal > 7 || selVal == 0) {
							selVal = 7;
						}
						rotateControl.setTemp(1, 7, selVal);
						labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
						txtairTemper_set.setText(Integer.toString(selVal));
						workMode = 2;

						setFanAlpha();
						change_Temper_mode.setImageResource(R.drawable.room_off);
						change_Power_mode.setImageResource(R.drawable.qinuankai);
						change_Fan_mode.setImageResource(R.drawable.fan_off);
						blopen = true;
						intOpenClose = 0;
						blRxEnable = false;				//Reject the host poll from sending messages 
						hdOpenClose.postDelayed(runOpneClose, 100);
					} else {
						toastMessage("定时中，不能修改为功率模式");
					}
				} else if (workMode == 2) {
					blopen = false;
					intOpenClose = 0;
					workMode = 10;
					setFanAlpha();
					blRxEnable = false;				//Reject the host poll from sending messages 
					change_Fan_mode.setImageResource(R.drawable.fan_off);
					change_Temper_mode.setImageResource(R.drawable.room_off);
					change_Power_mode.setImageResource(R.drawable.qinuanguan);
					hdOpenClose.postDelayed(runOpneClose, 100);
				}
			}
		});
		// The fan button switches to mode 3 or back to off. It is ignored in modes 1 and 2, where
		// setFanAlpha also dims it.
		change_Fan_mode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isFastDoubleClick(333)) {
					return;
				}
				if (workMode != 3) {
					if (workMode == 1 || workMode == 2) {
						return;
					}
					// Unlike the other buttons, intake is suspended only after the mode check, so
					// an ignored tap leaves blRxEnable untouched.
					blRxEnable = false;				//Receiving delay is enabled 
					hdRxEnable.removeCallbacks(runRxEnable);
					hdRxEnable.postDelayed(runRxEnable, 10000);

					if (selVal > 7 || selVal == 0) {
						selVal = 7;
					}
					rotateControl.setTemp(1, 7, selVal);
					labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
					txtairTemper_set.setText(Integer.toString(selVal));
					workMode = 3;

					setFanAlpha();
					change_Temper_mode.setImageResource(R.drawable.room_off);
					change_Power_mode.setImageResource(R.drawable.qinuanguan);
					change_Fan_mode.setImageResource(R.drawable.fan_4);
					blopen = true;
					intOpenClose = 0;
					blRxEnable = false;				//Reject the host poll from sending messages 
					hdOpenClose.postDelayed(runOpneClose, 100);

				} else if (workMode == 3) {
					blopen = false;
					intOpenClose = 0;
					workMode = 10;
					setFanAlpha();
					blRxEnable = false;				//Reject the host poll from sending messages 
					change_Fan_mode.setImageResource(R.drawable.fan_off);
					change_Temper_mode.setImageResource(R.drawable.room_off);
					change_Power_mode.setImageResource(R.drawable.qinuanguan);
					hdOpenClose.postDelayed(runOpneClose, 100);
				}

			}
		});

		//The initialization settings 
		cr_setup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Utils.isFastDoubleClick(500)) {
					return;
				}
				// The setup page receives upfinish as "true".
				upfinish = "true";

				Intent cr_setup = new Intent(QINuan.this, CR12SetupActivity.class);
				cr_setup.putExtra("firmvareVersion", firmvareVersion);
				cr_setup.putExtra("Produceware", Produceware);
				cr_setup.putExtra("totalWorkHours", totalWorkHours);
				cr_setup.putExtra("fanType_ZhuRan", fanType_ZhuRan);
				cr_setup.putExtra("fanType_NuanFeng", fanType_NuanFeng);
				cr_setup.putExtra("bleSoftwareVersion",bleSoftwareVersion);
				cr_setup.putExtra("bleProductVersion",bleProductVersion);
				cr_setup.putExtra("upfinish", upfinish);
				cr_setup.putExtra("blopen", blopen);
				cr_setup.putExtra("deviceAdd", deviceAdd);
				cr_setup.putExtra("deviceName", deviceName);
				cr_setup.putExtra("enter_into_page_flag", "qinuan");
				// A RESULT_OK answer to request 9100 finishes this page in onActivityResult.
				startActivityForResult(cr_setup, 9100);
			}
		});

		//Temperature control, the timing of this function is set 
		rotateControl.setOnTempChangeListener(new RotateControlView.OnTempChangeListener() {

			@Override
			public void change(int temp) {
					// When the heater is on, a dial change restarts the burst from count 0 so that
					// the new value is resent up to five times.
					selVal = temp;
					if (blopen) {
						intOpenClose = 0;
						blRxEnable = false;				//Reject the host poll from sending messages 
						hdOpenClose.removeCallbacks(runOpneClose);
						hdOpenClose.postDelayed(runOpneClose, 100);
					}
					switch (workMode) {
						case 0x01://temperature mode
							txtairTemper_set.setText(Integer.toString(selVal) + "℃");
							// Faster animation for higher settings: 25 degrees gives (25/5)*10 =
							// 50, so frames change every 50 ms; 35 degrees gives 70, so every 30
							// ms.
							intDelay = (selVal / 5) * 10;
						break;
						case 0x02://power mode
							txtairTemper_set.setText(Integer.toString(selVal));
							// Level 7 gives 70, so one frame every 30 ms; level 1 gives 10, so
							// every 90 ms.
							intDelay = selVal * 10;
						break;
						case 0x03://fan mode
                            txtairTemper_set.setText(Integer.toString(selVal));
                            intDelay = selVal * 10;
                            break;
					}
			}
		});
		rotateControl.setOnClickListener(new RotateControlView.OnClickListener() {

			@Override
			public void onClick(int arg0) {
			}
		});
		/**
		 * Start the fan animation loop
		 */
		hdDongHua.postDelayed(runDongHua, 50);
        // Created on the main thread, so toMessage can be called from any thread and the list is
        // still updated on the UI thread; each line is stamped HH:mm:ss and the list scrolls to
        // the newest entry.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msgC) {
                super.handleMessage(msgC);
                String text = (String) msgC.obj;
                switch (msgC.what) {
                    case msg_ListMsg:
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + text);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 9100 acts: RESULT_OK from the setup page finishes this page as well; other
        // codes are only logged.
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                break;
            case REQUEST_ENABLE_BT:
            default:
                LogUtils.d("wrong request code");
                break;
            case 9100:
                if (resultCode == Activity.RESULT_OK) {
                    LogUtils.d("重启app，这个页也得关掉");
                    finish();
                }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("QINuan onStart()");
        try {
            blThisActive = true;

            // The first poll after returning to the page asks for work parameters.
            sendOrder=0;
            // setDisplay throws when firmvareVersion is null or not numeric; the catch reports
            // that in the message list.
            Language();

        } catch (Exception e) {
            toMessage("onStart: " + e.getMessage(), msg_ListMsg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("QINuan onResume()");
        blThisActive = true;
        // Uploading starts 2 s after resume and polling 100 ms after; onPause removes both
        // runnables.
        hdUpDate.postDelayed(runUpDate, 2000); // 上传
        hdTX.postDelayed(runTXSearchWorkParamter, 100);
        try {
            Language();
        } catch (Exception e) {
            toMessage("onResume: " + e.getMessage(), msg_ListMsg);
        }
        // Posted with no delay, so the database read runs on the main looper once onResume has
        // returned. A non-empty stored name replaces the name taken from the intent.
        myHandlerForDB.postDelayed(() -> {
            try {
                BleDevice device = DbDataUtils.queryBleDevice();
                runOnUiThread(() -> {
                    try {
                        if (device != null && !TextUtils.isEmpty(device.getName())) {
                            deviceName = device.getName();
                            textViewDeviceName.setText(deviceName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0);
    }

	/**
	 * The fan button is dimmed to 20 percent in temperature and power modes because its click
	 * handler ignores taps there.
	 */
	private void setFanAlpha() {
		try {
			if (workMode == 1 || workMode == 2) {
				change_Fan_mode.setAlpha(0.2f);
			} else {
				change_Fan_mode.setAlpha(1.0f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("QINuan onPause()");
		// Besides the removals below, the upload and poll runnables check this flag before posting
		// themselves again.
		blThisActive = false;
		hdUpDate.removeCallbacks(runUpDate);
		hdTX.removeCallbacks(runTXSearchWorkParamter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("QINuan onStop()");
		// Gives the next visible session three fresh rounds of poll-driven reconnects.
		allowReconnectDeviceChangeCount = 0;
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("QINuan onDestroy()");
        // The animation, pending reconnects and sends end with the page.
        hdDongHua.removeCallbacks(runDongHua);
        mHandler.removeCallbacksAndMessages(null);
        hdOpenClose.removeCallbacks(runOpneClose);
        // unbindService throws if the service is not bound; the exception is only printed.
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception ignore) {
                // service not bound
                ignore.printStackTrace();
            }
        }
        if (UARTStatusChangeReceiver != null) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception ignore) {
                // IllegalArgumentException: receiver not registered
                ignore.printStackTrace();
            }
        }
        super.onDestroy();

    }

	@Override
	protected void onRestart() {
        super.onRestart();
        LogUtils.d("CR12Activity onRestart()");
	}


    /**
     * 初始化 Bluetooth服务功能
     */
    private void Init_service() {
        LogUtils.d("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

    }

    /**
     * Besides the UartService actions, the filter also takes the app broadcast that reports a
     * finished host upgrade.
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
	 * Open the fuel heater
	 */
	private void Open() {
		try {
			byte[] buffer = new byte[17];

			buffer[0] = (byte) 0x01;//本机号
			buffer[1] = (byte) 0x04;//设置功能
			buffer[2] = (byte) 12;//发送字长
			buffer[3] = (byte) workMode;
			if (workMode == 0x01)/*代表室内*/
			{
				// An unset selVal of 0 is sent as 5 degrees.
				if (selVal > 0) {
					buffer[4] = (byte) selVal;
				} else {
					buffer[4] = 5;
				}
				buffer[5] = 0;
			}else if(workMode == 0x02)
			{
				buffer[4] = 0;
				if (selVal > 0) {
					// Level 7 is sent as 35; with levels 1 to 7 the product stays within a byte.
					buffer[5] = (byte) (selVal * 5);
				} else {
					buffer[5] = 5;
				}
			}else if(workMode == 0x03)
			{
				buffer[4] = 0;
				if (selVal > 0) {
					buffer[5] = (byte) (selVal * 5);
				} else {
					buffer[5] = 5;
				}
			} else {
				// Any other mode is forced to off, and the frame carries mode 10 with zero
				// settings.
				workMode = 10;
				setFanAlpha();
				buffer[4] = 0;
				buffer[5] = (byte) 0;
			}
			buffer[6] = (byte) 0;
			buffer[7] = (byte) 0;

			buffer[8] = (byte) 0;
			buffer[9] = (byte) 0;
			buffer[10] = (byte) 0;
			buffer[11] = (byte) 0;
			buffer[12] = (byte) 0;
			buffer[13] = (byte) 0;
			buffer[14] = (byte) 0;

			// The CRC covers bytes 0 to 14 and fills the last two bytes.
			byte[] crcData = Utils.setParaCRC(buffer, 15);

			buffer[15] = crcData[0];
			buffer[16] = crcData[1];

			mService.writeRXCharacteristic(buffer);//数据发送
			String TxString = "";
			// Negative bytes are masked with 0xff, so a byte of -1 prints as ff rather than
			// ffffffff.
			for (int i = 0; i < buffer.length; i++) {
				if (buffer[i] >= 0) {
					TxString += Integer.toHexString(buffer[i]) + " ";
				} else {
					TxString += Integer.toHexString(buffer[i] & 0xff) + " ";
				}
			}
			toMessage("Tx: " + TxString, msg_ListMsg);
			// Starts the fan animation once a frame has been written.
			blDongHua = true;
		} catch (Exception e) {
			toMessage("onResume: " + e.getMessage(), msg_ListMsg);
		}
	}

	/**
	 * Shut down the oil heater
	 */
	private void Close() {
		try {
			byte[] buffer = new byte[17];

			buffer[0] = (byte) 0x01;//本机号
			buffer[1] = (byte) 0x04;//设置功能
			buffer[2] = (byte) 12;//发送字长
			workMode = 10;
			setFanAlpha();
			buffer[3] = (byte) workMode;
			buffer[4] = (byte) 0;
			buffer[5] = (byte) 0;

			buffer[6] = (byte) 0;
			buffer[7] = (byte) 0;
			buffer[8] = (byte) 0;
			buffer[9] = (byte) 0;
			buffer[10] = (byte) 0;
			buffer[11] = (byte) 0;
			buffer[12] = (byte) 0;
			buffer[13] = (byte) 0;
			buffer[14] = (byte) 0;

			byte[] crcData = Utils.setParaCRC(buffer, 15);

			buffer[15] = crcData[0];
			buffer[16] = crcData[1];

			mService.writeRXCharacteristic(buffer);
			blDongHua = false;				//Stop the animation fan
			imageDongHua.setImageResource(R.drawable.w1);
		} catch (Exception e) {
			toMessage("onResume: " + e.getMessage(), msg_ListMsg);
		}
	}

    /**
     * 接受反馈的数据主要是次态参数 ，最主要的当前的工作参数
     */
    private void RxData() {
        try {
            LogUtils.i("******************RxData()[返回参数]:: " + Utils.byteArrayToHexString(rxBUF));
            boolean isCrcCodeValid = false;
            // Computes the CRC of all bytes but the last two and compares it with those two; for a
            // full 17-byte frame, bytes 0 to 14 are checked against bytes 15 and 16.
            byte[] rxCrc1 = Utils.setParaCRC(rxBUF, rxCount - 2);//校验码
            if (rxCrc1[0] == rxBUF[rxCount - 2] && rxCrc1[1] == rxBUF[rxCount - 1]) {
                isCrcCodeValid = true;
            }
            if (isCrcCodeValid) {
				// A 0x03 reply ends handshake resending. Any other valid frame that arrives while
				// a resend is pending schedules the handshake again in 339 ms.
				if (rxBUF[1] == 0x03) {
					isNeedResendBleHandShake = false;
					baseHandler.removeCallbacks(bleHandshakeRunnable);
				} else if (isNeedResendBleHandShake) {
					baseHandler.postDelayed(bleHandshakeRunnable, 339);
				}
                // A 0x04 reply acknowledges Open or Close: the remaining burst is cancelled, and
                // intake reopens after 5 s when the heater is on or after 2 s when it is off.
                if (rxBUF[1] == 0x04) {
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
                if (rxBUF[1] == 0x0b) {
                    sendOrder = 0;
                }
                //When the processor requests polling, do not receive any commands from the Bluetooth host 当处理器请求轮询时不接收来自蓝牙主机端指令
                if (blRxEnable) {
                    if (rxBUF[1] == 0x05) {
                        //反馈参数 次态
                        totalWorkHours = Utils.getMachineTotalWorkHours((rxBUF[9] & 0xFF), (rxBUF[10] & 0xFF), rxBUF[11] & 0xFF);//机器运行时间
                        fanType_ZhuRan = Utils.getFanTypeZhuRan(rxBUF[8]); //主燃风机类型参数
                        fanType_NuanFeng = Utils.getFanTypeNuanFeng(rxBUF[8]);// 暖风风机类型参数
                        toMessage("rx[3]" + Integer.toString(rxBUF[3]) + ",rx[4]" + Integer.toString(rxBUF[4]) + ",rx[5]" + Integer.toString(rxBUF[5]), msg_ListMsg);
                        // The reported mode drives the same button images, dial range and selVal
                        // as a local tap, so the UI follows changes made at the heater.
                        switch (rxBUF[3]) {
                            case 0x01: //水暖设置为室内
                                blopen = true;
                                workMode = 1;
                                setFanAlpha();
                                change_Temper_mode.setImageResource(R.drawable.room_on);
                                change_Power_mode.setImageResource(R.drawable.qinuanguan);
                                change_Fan_mode.setImageResource(R.drawable.fan_off);
                                // Temperature mode reports degrees directly in byte 4.
                                selVal = rxBUF[4];
                                rotateControl.setTemp(5, 35, (byte) selVal);
                                labairTemper_set.setText(getResources().getText(R.string.temp_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal) + "℃");
                                blDongHua = true;
                                if ((rxBUF[7]) == (byte) 0xAB)/*定时*/ {
                                    blTimin = true;
                                } else {
                                    blTimin = false;
                                }
                                break;
                            case 0x02://边燃边走
                                blopen = true;
                                workMode = 2;
                                setFanAlpha();
                                change_Temper_mode.setImageResource(R.drawable.room_off);
                                change_Power_mode.setImageResource(R.drawable.qinuankai);
                                change_Fan_mode.setImageResource(R.drawable.fan_off);
                                // The level arrives times 5 in byte 5; for example, 35 becomes
                                // level 7.
                                selVal = rxBUF[5];
                                selVal = selVal / 5;
                                rotateControl.setTemp(1, 7, selVal);
                                labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal));
                                blDongHua = true;
                                break;
                            case 0x03://只运行
                                blopen = true;
                                workMode = 3;
                                setFanAlpha();
                                change_Temper_mode.setImageResource(R.drawable.room_off);
                                change_Power_mode.setImageResource(R.drawable.qinuanguan);
                                change_Fan_mode.setImageResource(R.drawable.fan_4);
                                selVal = rxBUF[5];
                                selVal = selVal / 5;
                                rotateControl.setTemp(1, 7, selVal);
                                labairTemper_set.setText(getResources().getText(R.string.powro_a_set));
                                txtairTemper_set.setText(Integer.toString(selVal));
                                blDongHua = true;
                                break;
                            case 0x00://停止
                            // Stop and any unknown mode value both show the heater as off and
                            // freeze the animation on w1.
                            default:
                                blopen = false;
                                workMode = 10;
                                setFanAlpha();
                                change_Temper_mode.setImageResource(R.drawable.room_off);
                                change_Power_mode.setImageResource(R.drawable.qinuanguan);
                                change_Fan_mode.setImageResource(R.drawable.fan_off);
                                imageDongHua.setImageResource(R.drawable.w1);
                                blDongHua = false;//Stop the animation fan
                                break;
                        }
                    }

                    if (rxBUF[1] == 0x06) {
                        sendOrder = 0;

                        //供电电源测试
                        float fVoltage = (int) (rxBUF[3] >= 0 ? rxBUF[3] : rxBUF[3] + 256);/*供电电压*/
                        fVoltage = fVoltage / 5;
                        String str = new java.text.DecimalFormat("#.0").format(fVoltage);
                        if (fVoltage == 0.0f) {
                            str = "0";
                        }
                        txtvoltage.setText(str + "v");
                        // Byte 13, read unsigned, is the error code; 0 and 0xFF both count as no
                        // error. Byte 14 chooses the alarm or the fault prefix, and the
                        // description is fetched from the server.
                        int errorCode = (rxBUF[13] >= 0 ? rxBUF[13] : rxBUF[13] + 256);/*故障码*/
                        //进入异常停机处理
                        if (errorCode != 0 && errorCode != 0xff) {
                            if ((rxBUF[14] == 0)) {
                                strFailureMode = getResources().getString(R.string.alarm);
                            } else {
                                strFailureMode = getResources().getString(R.string.fault);
                            }
                            getDeviceErrorTxt(String.valueOf(errorCode), Produceware);
                        } else {/*没异常就不显示txt*/
                            txterrmsg.setVisibility(View.INVISIBLE);
                            txterrmsg.setText("");
                        }
                    }
                } else {
                    // Clears the frame just received so that its values cannot be read later.
                    for (int i = 0; i < rxCount; i++) {
                        rxBUF[i] = (byte) 0;
                    }
                }
                // Resetting the count lets the next chunk start a new frame and schedule runRX
                // again; frames that fail the CRC are dropped the same way.
                rxCount = 0;
            } else {
                rxCount = 0;
            }
        } catch (Exception e) {
            toMessage("Exception: " + e.getMessage(), msg_ListMsg);
        }
    }

	/**
	 * Posts the error code and the device class, taken from Produceware, as form fields and shows
	 * the answer in the yellow banner. A failure is only logged, so the banner keeps its previous
	 * state.
	 */
	private void getDeviceErrorTxt(String ErrorCode, String deviceClassId) {
		Map<String, String> params = new HashMap<>();
		params.put("ErrorCode", ErrorCode);
		params.put("DeviceClassID", deviceClassId);
		String apiUrl = "https://www.heater-vendor.example/home/getErrTxt";
		// When the user language equals Const.LANGUAGES[1], the endpoint name gets an "E" suffix.
		if (Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage())) {
			apiUrl = apiUrl + "E";
		}
		LogUtils.d("HTTP ready req:: " + "URL_GET_DEVICE_ERROR_TXT");
		OkHttpUtils
				.getClient(getApplicationContext())
				.post(apiUrl, params, new OkHttpUtils.OkHttpCallback() {

					@Override
					public void failed(Exception e) {
						e.printStackTrace();
						LogUtils.w("HTTP res::" + e.getMessage());

					}
					@Override
					public void success(final String resultStr) {
						try {
							LogUtils.w("请求错误码: " + ErrorCode + " ~~ 返回错误描述: " + resultStr );
							// The view updates are posted with runOnUiThread, so it does not
							// matter which thread delivers the callback.
							QINuan.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										toMessage(resultStr,msg_ListMsg);
										txterrmsg.setText(strFailureMode + resultStr);
										txterrmsg.setVisibility(View.VISIBLE);
										txterrmsg.setBackgroundColor(Color.YELLOW);/*error ,背景黄色*/
										txterrmsg.setTextColor(Color.RED);/*字体颜色红色*/
									} catch (Exception e) {//error txt set
										e.printStackTrace();
									}
								}
							});
						} catch (Exception e) {//error txt set
							e.printStackTrace();
							LogUtils.w("HTTP DEVICE_ERROR_TXT res::" + e.getMessage());
						}
					}

				});
	}

	/**
	 * Applies the saved language and then refreshes all labels; onStart and onResume both call it.
	 */
	private void Language() {
		local_set = getUserPrefsLanguage();
		setLocal(local_set);
		setDisplay();

	}

	private void setDisplay() {
		/*设置各文字显示 */
		Integer fw = Integer.valueOf(firmvareVersion);/*版本显示,xxx/100 */
		Float fVar = fw / 100.0F;
		String s1 = Float.toString(fVar);

		labsoftwareVersion.setText(getResources().getString(R.string.Software_version));
		txtsoftwareVersion.setText(Float.toString(fVar));/*版本显示 */

		labvoltage.setText(getResources().getText(R.string.voltage_supply));
		txtheatertitle.setText(getResources().getText(R.string.heater_air));

		labairTemper_set.setText(getResources().getText(R.string.temp_a_set));

		// 根据燃料类型显示
		String machineTypes = Utils.getMachineFuelType(Produceware,QINuan.this);
		// Known fuel types are shown with the current language's string; anything else is shown as
		// returned.
		if (machineTypes.equals(getString(R.string.Gasoline)) || machineTypes.equals(getResources().getString(R.string.Gasoline))) {
			txtfuelType.setText(getResources().getString(R.string.Gasoline));
		} else if (machineTypes.equals(getString(R.string.Diesel)) || machineTypes.equals(getResources().getString(R.string.Diesel))) {
			txtfuelType.setText(getResources().getString(R.string.Diesel));
		} else if (machineTypes.equals(getString(R.string.LPG)) || machineTypes.equals(getResources().getString(R.string.LPG))) {
			txtfuelType.setText(getResources().getString(R.string.LPG));
		} else {
			txtfuelType.setText(machineTypes + "");
		}
	}

	/**
	 * print messages to ListView
	 *
	 * @param s      text to show
	 * @param search message type
	 */
	private void toMessage(String s, int search) {
		Message msg = new Message();
		msg.what = search;
		msg.obj = s;
		mHandler.sendMessage(msg);
	}

    /**
     * test usage for send data to BLE-Device
     *
     * @param Str
     */

    public void sendMessage(byte[] Str) {
        byte[] value;

        for (int i = 0; i < 9; i++) {
            Str[9] += Str[i];//数据累加
        }
        value = ATtoByte(Str);
        mService.writeRXCharacteristic(value);
        Str[9] = 0;
    }

	private void toastMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

    /**
     * @param data 数据
     * @return byte[]    返回类型
     * @Title: ATtoByte
     * @Description: 在数据前加上 "AT+DATA=长度," 头，末尾加上回车换行
     */
    private byte[] ATtoByte(byte[] data) {
        try {
            int i = 0, len = 0;
            len = data.length;
            String sendData = "AT+DATA=";
            sendData += Integer.toString(len) + ",";
            byte[] atArray = sendData.getBytes("UTF-8");

            byte[] newData = new byte[atArray.length + len + 2];

            for (i = 0; i < atArray.length; i++) {//加入头
                newData[i] = atArray[i];
            }
            for (i = atArray.length; i < (newData.length - 2); i++) {
                newData[i] = data[i - atArray.length];
            }
            newData[newData.length - 2] = 0x0D;
            newData[newData.length - 1] = 0x0A;

            return newData;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new byte[1];
        }
    }

    /**
     * If the service cannot initialize, the page finishes. After an unexpected disconnect mService
     * is null, which the poll and the reconnect runnable both check.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("uart服务对象：" + mService);
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();

                // Once this flag is set, the silent reconnect runnable stops trying.
                if ("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished".equals(action)) {

                    LogUtils.w(".........接收广播：主机已升级完成......");
                    isHostMachineUpgradeFinished = true;
                }
                if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                    LogUtils.w("BroadcastReceiver:ACTION_GATT_CONNECTED" + "  ********* BLE连接成功********* ");
                    toMessage(" Connected to: " + mDevice.getName(), msg_ListMsg);
                    mState = UART_PROFILE_CONNECTED;

                    setBleConnectedStatusView(R.drawable.ble_status_connected);
                }

                if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                    LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
                    toMessage(" Disconnected to: " + mDevice.getName(), msg_ListMsg);
                    mState = UART_PROFILE_DISCONNECTED;
                    // The GATT client is closed, and showReconnectedBleDialog starts a reconnect
                    // round unless reConnectTimes has already reached 5.
                    mService.close();
                    setBleConnectedStatusView(R.drawable.ble_status_disconnected);
					showReconnectedBleDialog();
                }

                if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                    // Bytes are accepted while the page is visible, or in the background while the
                    // heater is on.
                    if (blThisActive || blopen) {
                        final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                        // Only the first chunk of a frame schedules parsing, 200 ms later; later
                        // chunks are appended to it.
                        if (rxCount == 0) {
							setBleConnectedStatusView(R.drawable.ble_status_connected);
                            hdRX.postDelayed(runRX, 200);
                        }
                        // Bytes past the 17th are dropped until RxData resets rxCount.
                        for (int i = 0; i < txValue.length; i++) {
                            if (rxCount < rxBUF.length) {
                                rxBUF[rxCount] = txValue[i];
                                rxCount++;
                            }
                        }
                    }
                }

                if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                    // Notifications are enabled only after service discovery; polling waits until
                    // getSupportedGattServices is non-null.
                    mService.enableTXNotification();
                }

                if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {    //断开BLE提示
                    toastMessage("Device doesn't support UART. Disconnecting");
                    mState = UART_PROFILE_DISCONNECTED;
                    mService.disconnect();
                    setBleConnectedStatusView(R.drawable.ble_status_disconnected);
					showReconnectedBleDialog();
				}
            } catch (Exception e) {
                toMessage("BroadcastReceiver: " + e.getMessage(), msg_ListMsg);
            }
        }
    };

	/**
	 * Shows frames f1 to f6 in modes 1 and 2 and w1 to w6 in mode 3, wrapping back to 1 after 6.
	 * It posts itself again even when not animating, so the loop runs until onDestroy removes it.
	 */
	Runnable runDongHua = new Runnable() {
		@Override
		public void run() {
			if (blDongHua) {
				if (workMode == 1 || workMode == 2) {
					switch (ingDongHuaIndex) {
						case 1:
							imageDongHua.setImageResource(R.drawable.f1);
							break;
						case 2:
							imageDongHua.setImageResource(R.drawable.f2);
							break;
						case 3:
							imageDongHua.setImageResource(R.drawable.f3);
							break;
						case 4:
							imageDongHua.setImageResource(R.drawable.f4);
							break;
						case 5:
							imageDongHua.setImageResource(R.drawable.f5);
							break;
						case 6:
							imageDongHua.setImageResource(R.drawable.f6);
							break;
						default:
							break;
					}

				} else if (workMode == 3) {
					switch (ingDongHuaIndex) {
						case 1:
							imageDongHua.setImageResource(R.drawable.w1);
							break;
						case 2:
							imageDongHua.setImageResource(R.drawable.w2);
							break;
						case 3:
							imageDongHua.setImageResource(R.drawable.w3);
							break;
						case 4:
							imageDongHua.setImageResource(R.drawable.w4);
							break;
						case 5:
							imageDongHua.setImageResource(R.drawable.w5);
							break;
						case 6:
							imageDongHua.setImageResource(R.drawable.w6);
							break;
						default:
							break;
					}
				}

				ingDongHuaIndex++;
				if (ingDongHuaIndex > 6) {
					ingDongHuaIndex = 1;
				}
			}
			// The period is 100 - intDelay; for example, intDelay 70 gives 30 ms per frame.
			hdDongHua.postDelayed(runDongHua, 100 - intDelay);
		}
	};



    //===================================================================================================
    //===================================================================================================
    Runnable runRX = new Runnable() {
        public void run() {
            RxData();
        }
    };

    /**
     * Starting 100 ms after a trigger, frames are sent at about 0.1, 2.1, 4.1, 6.1 and 8.1 s. The
     * sixth run, near 10.1 s, sends nothing and reopens intake 500 ms later. A 0x04 reply removes
     * the pending run earlier.
     */
    Runnable runOpneClose = new Runnable() {
        public void run() {
            if (intOpenClose < 5) {
                if (blopen) {
                    QINuan.this.Open();
                } else {
                    QINuan.this.Close();
                }
                intOpenClose++;
                hdOpenClose.postDelayed(runOpneClose, 2000);
            } else {//快速跳到轮询，检查反馈
                sendOrder = 0;
                hdRxEnable.removeCallbacks(runRxEnable);
                hdRxEnable.postDelayed(runRxEnable, 500);
            }
        }
    };

	/**
	 * reConnectTimes counts attempts in the current silent round, and a value of 5 or more blocks
	 * new attempts. allowReconnectDeviceChangeCount counts the rounds started by the poll, capped
	 * at 3.
	 */
	private int reConnectTimes  = 0;
	private int allowReconnectDeviceChangeCount = 0;

	/**
	 * Every 2 s while visible, it either advances the reconnect counters or, once connected with
	 * services found, sends the next query.
	 */
	Runnable runTXSearchWorkParamter = new Runnable() {
		public void run() {
            LogUtils.v("runTXSearchWorkParamter mService =" +
                    (mService != null ? mService.isConnected() : "null") + " , sendOrder= " + sendOrder + " ,reConnectTimes= "
                    + reConnectTimes + " 重连机会=" + allowReconnectDeviceChangeCount);
			if (blThisActive && mService != null
					&& !mService.isConnected()) {
				// Starting from 0 while disconnected: the first tick sets 6, which blocks
				// reconnects. The next tick sees 6, resets it to 1, starts a silent round and uses
				// one of the three allowed rounds.
				if (allowReconnectDeviceChangeCount < 3) { // 重新连接
					if (reConnectTimes >= 5) {
						reConnectTimes = 1;//释放通道，新的尝试连接机会到来,旧的没有连接好，下次循环不会到达此处
						showReconnectedBleDialog();
						allowReconnectDeviceChangeCount++;
					} else if (reConnectTimes == 0) {
						reConnectTimes = 6;// 不会自动，人为按下后重连
					}
				}
			}
			if (blThisActive && mService != null) {
				LogUtils.v("mService.isConnected() = " + mService.isConnected() +
						" ,getSupportedGattServices() is null? " + (mService.getSupportedGattServices() == null) +
						"，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");
				// With services still missing after all three rounds, both counters step back, for
				// example from 3 and 5 to 2 and 4. A value of 4 lets a later disconnect broadcast
				// start showReconnectedBleDialog again.
				if (mService.getSupportedGattServices() == null &&
						allowReconnectDeviceChangeCount >= 3 && reConnectTimes >= 5) {
					allowReconnectDeviceChangeCount--;
					reConnectTimes--;
					LogUtils.w("getSupportedGattServices() == null 此时得让其再次重连才行，重连机会数= %s 第 %s 次连接 ", allowReconnectDeviceChangeCount, reConnectTimes);
				}
			}

			// Queries are sent only after service discovery; the log line above notes that sending
			// earlier leads to disconnects.
			if (blThisActive && mService != null && mService.isConnected()
					&& mService.getSupportedGattServices() != null) {
				switch (sendOrder) {
					case 0:
						((App) getApplication()).getBleDataSendService().searchWorkParameter(mService, new RespCallback() {
							@Override
							public void onSuccess(String data) {
								LogUtils.v(" execute查询工作参数：0x05 ok....");
							}

							@Override
							public void onFailure(String msg) {
								LogUtils.w(" execute 查询工作参数：0x05 fail....");
							}
						});
						break;
					case 1:
						((App) getApplication()).getBleDataSendService().readSensorInfo(mService, new RespCallback() {
							@Override
							public void onSuccess(String data) {
								LogUtils.v(" execute 读取传感器：0x06 ok....");
							}

							@Override
							public void onFailure(String msg) {
								LogUtils.w(" execute 读取传感器：0x06 fail....");
							}
						});
						break;
				}
			}
			// Alternates 0 and 1, so each query runs every 4 s, unless replies reset it to 0.
			sendOrder++;
			if (sendOrder > 1) {
				sendOrder = 0;
			}
			if (blThisActive) {
				hdTX.postDelayed(this, 2000);
			}
		}
	};

	/**
	 * Ends the intake suspension and makes the next poll ask for work parameters.
	 */
	Runnable runRxEnable = new Runnable() {
		public void run() {
			blRxEnable = true;
			sendOrder = 0;
			toMessage("允许接收标志: " + blRxEnable, msg_ListMsg);
		}
	};
	//============================
	// 上传sensor数据
	Runnable runUpDate = new Runnable() {
		public void run() {
			LogUtils.d("向服务器上传数据 isNeedUpdateSensorData= " + blThisActive + ", blopen= " + blopen);
			if (blThisActive && blopen) {
				// 上传服务端 提交
				List<BleSensor> results = DbDataUtils.queryAllBleSensor();
				if (results != null && results.size() > 0) {
					LogUtils.d("向服务器上传传感器数据 size = " + results.size());
					// With more than three rows waiting, all stored rows are deleted, but the list
					// already read is still uploaded.
					if (results.size() > 3) { // 严重积压，清全部了
						DbDataUtils.deleteAllBleSensorData();
					}
					for (final BleSensor data : results) {
						Map<String, String> params = new HashMap<>();
						params.put("ProduceTime", data.getProduceTime());
						params.put("Mac", data.getMacAddress());
						params.put("Text", data.getDesc());
						final String uuid = data.getUuid();
						OkHttpUtils
								.getClient(QINuan.this.getApplicationContext())
								.post("https://www.heater-vendor.example/home/BleSensorUpdate", params, new OkHttpUtils.OkHttpCallback() {

									@Override
									public void failed(Exception e) {
										e.printStackTrace();
										LogUtils.w("res::" + e.getMessage());
									}

									@Override
									public void success(String resultStr) {
										LogUtils.v(uuid + ":: " + " HTTP res::" + resultStr);
										myHandlerForDB.postDelayed(() -> DbDataUtils.deleteBleSensorByUUID(uuid), 0);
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
	 * Called from the receiver, so the icon change is posted to the UI thread.
	 */
	private void setBleConnectedStatusView(final int iconId) {
		QINuan.this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					bleConnStatusView.setImageResource(iconId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Schedules a silent reconnect loop 3 s later; no dialog appears. Each pass closes the GATT
	 * client, reconnects to deviceAdd, increments reConnectTimes and posts itself again. The loop
	 * stops at 5 attempts, on a live connection, a missing service or address, or a finished host
	 * upgrade.
	 */
	private void showReconnectedBleDialog() {
		if (reConnectTimes >= 5) {
			return;
		}
		// The scheduler and the runnable lock the same activity monitor, so a pass and a new
		// scheduling call do not interleave.
		synchronized (this) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (QINuan.this) {
						LogUtils.i(deviceName +  ",静默重连..." + reConnectTimes + "/5" + (reConnectTimes >= 5 ? "阻止" : "允许")
								+  ", 第" + allowReconnectDeviceChangeCount + " 次机会");
						if (reConnectTimes >= 5) {
							return;
						}
						if (isHostMachineUpgradeFinished) {
							LogUtils.w(" 连接来了....主机软件升级完成，将重新启动App， 不用再重连了......");
							return;
						}
						if (mService == null
								|| TextUtils.isEmpty(deviceAdd)
								|| mService.isConnected()) {
							return;
						}
						long diff = System.currentTimeMillis() - lastConnectTime;
						// Attempts closer together than minConnectPeriod are retried 500 ms later
						// without counting as an attempt.
						if (diff < minConnectPeriod) {
							LogUtils.w(" 连接来了....间隔 " + diff + "毫秒，时间过短，需下轮再连接");
							mHandler.postDelayed(this, 500);
							return;
						}
						// The time is stamped and the next pass posted before connecting, so the
						// loop continues 3 s later whatever connect returns.
						lastConnectTime = System.currentTimeMillis();
						mHandler.postDelayed(this, 3000);
						reConnectTimes++;
						mService.close();
							boolean connected = mService.connect(deviceAdd);
						if (connected) {
							// A connect request that was accepted marks the handshake to be
							// resent; RxData keeps rescheduling it until a 0x03 reply arrives.
							isNeedResendBleHandShake = true;
						}
						LogUtils.e(deviceAdd + " -- 静默重连 %s 已连接吗？%s", reConnectTimes, (connected && mService.isConnected()));
					}
				}
			}, 3000);
		}
	}

}
