/*
 * Keeps one BLE device in view and under control over a bound UartService, whose GATT broadcasts
 * arrive through a registered receiver. While the page is active it polls the device every 2 s,
 * alternating a work-parameter query and a sensor read. Reply bytes are collected into a 17-byte
 * buffer and parsed 100 ms after the first chunk by RxData, which checks the CRC and updates the
 * on/off state, set level, voltage, coolant reading and error text. The switch button and the
 * rotary control send a 17-byte on/off frame up to five times, 2 s apart, while status parsing is
 * paused. Lost links start silent reconnect rounds, and an image-name list fetched at start is
 * downloaded into the external cache.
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

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.http.clsHttp;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.model.BleSensor;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.PrefsUtils;
import com.example.pw_iot2.utils.Utils;
import com.example.pw_iot2.view.RotateControlView;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 *  水暖项目
 */
public class ShuiNuan extends BaseActivity {
	/**
	 * Backs the on-screen message list that toMessage appends to, one timestamped line per entry.
	 */
	private ArrayAdapter<String> listAdapter;
	Location location;
	private Handler mHandler;
	private ListView messageListView;
	private final int REQUEST_ENABLE_BT = 2;
	private final int REQUEST_SELECT_DEVICE = 1;
	
	/**
	 * Connection states stored in mState by the broadcast receiver.
	 */
	private final int UART_PROFILE_DISCONNECTED = 21;
	private final int UART_PROFILE_CONNECTED = 20;
	
	private int mState = UART_PROFILE_DISCONNECTED;
	/**
	 * The what code mHandler handles by appending msg.obj to the message list.
	 */
	private final int msg_ListMsg = 1;
	
	private ImageView imgDongHua = null;
	private ImageView imageSheZhi = null;
	private ImageView imageKaiGuan = null;
	private ImageView imageErrMessage = null;
	private ImageView imageZhiNan = null;	
	private TextView txtheatertitle = null;
	private TextView labsoftwareVersion = null;//软件版本
	private TextView labSetCoolantTemp = null;//设置水温
	private TextView labVoltage = null;//供电电压
	private TextView txtsoftwareVersion = null;
	private TextView txtSetCoolantTemp = null;
	private TextView txtVoltage = null;
	private TextView txtfuelType = null;	
	private TextView txterrmsg = null;
	private RotateControlView rotateControl = null;
	private String local_set = "zh";  // zh 中国简体  en 英语
	
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mDevice = null;
	

	
	/**
	 * hdTX drives the 2 s polling loop and hdRX the delayed parse of a received frame; both are
	 * created on the main thread, so their tasks run there.
	 */
	final Handler hdTX = new Handler();
	final Handler hdRX = new Handler();	
	final Handler hdRelink = new Handler();
	
	/**
	 * hdOpenClose repeats the on/off frame, hdDisplayImg advances the image index, and hdRxEnable
	 * turns status parsing back on after a command.
	 */
	final Handler hdOpenClose = new Handler();
	final Handler hdDisplayImg = new Handler();	
	final Handler hdRxEnable = new Handler();
	
	/**
	 * True between onResume and onPause; polling, acceptance of incoming bytes and database saving
	 * all require it.
	 */
	boolean blThisActive = true;	

	private final int Tx_f8=4 ;

	/**
	 * Selects the next poll: 0 sends the work-parameter query and 1 the sensor read. Several
	 * replies and runRxEnable reset it to 0, so the next tick sends the query.
	 */
	public int sendOrder = 0;
	/**
	 * rxCount is the number of bytes gathered into rxBUF for the current frame; any bytes past the
	 * 17th are dropped.
	 */
	int rxCount = 0;
	byte[] rxBUF = new byte[17];
	
	private String firmvareVersion = null; // 系统软件版本
	private String  Produceware = null;	
	private String  upfinish = null;
	private int ipf =0;
	/**
	 * The on/off state the page believes the device is in; the switch button sets it and 0x05
	 * status replies overwrite it.
	 */
	private Boolean blopen = false;	
	private String devicename = null;
	private String deviceAdd = null;	
	private String deviceName = null;	
	private boolean isconnected = false; // 蓝牙是否已连接
	
	/**
	 * While false, 0x05 and 0x06 replies are not applied and the received bytes are cleared
	 * instead.
	 */
	private boolean blRxEnable = true;
	/**
	 * Counts sends of the current on/off frame; runOpneClose stops sending at 5.
	 */
	private int intOpenClose = 0;
	final Handler hdDongHua = new Handler();
	/**
	 * blDongHua turns the frame animation on; ingDongHuaIndex is the next frame, cycling 2 to 6.
	 */
	boolean blDongHua = false;
	int ingDongHuaIndex = 1;

	private ArrayList<String> imgList = new ArrayList<String>(); // 从服务器上获取图片名称
	private ArrayList<String> imgDispalyList = new ArrayList<String>(); // 点火后显示这些图片
	private int imgDispalyIndex = 0; // 图片索引
			
	/**
	 * Set level in the range 1 to 6; it is sent as byte 5 of the on/off frame and read back from
	 * byte 5 of status replies.
	 */
	private int selVal = 0;
	/**
	 * Shortens the animation period to 100 - intDelay ms. Level 6 gives 60, so frames change every
	 * 40 ms; level 1 gives 90 ms. The first value, 50, gives 50 ms until a level is applied.
	 */
	private int intDelay = 50;
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private BleSensor bleSensor = null;
	private ImageView bleConnStatusView = null;
	private TextView textViewDeviceName = null;
	/**
	 * Bound to the main looper, so the database query and inserts posted here run on the main
	 * thread.
	 */
	private final Handler myHandlerForDB = new Handler(Looper.getMainLooper());
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shui_nuan_layout);	
		
		// The address is the only required extra; the versions and product code are passed on to
		// the settings and error pages.
		Intent intent = getIntent();
		firmvareVersion = intent.getStringExtra("firmvareVersion");
		Produceware = intent.getStringExtra("Produceware");
		upfinish = intent.getStringExtra("upfinish") ;		
		deviceAdd = intent.getStringExtra("deviceAdd") ;
		deviceName = intent.getStringExtra("deviceName") ;		
        
        bleSoftwareVersion = intent.getStringExtra("bleSoftwareVersion");
        bleProductVersion = intent.getStringExtra("bleProductVersion");

		// Without an address the page closes before any view lookup, service binding or receiver
		// registration.
		if (TextUtils.isEmpty(deviceAdd)){
			toastLong(getString(R.string.invalid_device));
			finish();
			return;
		}

		imgDongHua = (ImageView) findViewById(R.id.gifImv1);
		imageSheZhi = (ImageView) findViewById(R.id.imageView10);
		imageKaiGuan = (ImageView) findViewById(R.id.imageView6);
		imageErrMessage = (ImageView) findViewById(R.id.imageView8);
		imageZhiNan = (ImageView) findViewById(R.id.imageView9);
		txtheatertitle = (TextView) findViewById(R.id.textView21);
		labsoftwareVersion = (TextView) findViewById(R.id.textView28);
		labSetCoolantTemp = (TextView) findViewById(R.id.textView27);
		labVoltage = (TextView) findViewById(R.id.textView26);
		txtsoftwareVersion = (TextView) findViewById(R.id.textView25);
		txtSetCoolantTemp = (TextView) findViewById(R.id.textView24);
		txtVoltage = (TextView) findViewById(R.id.textView23);
		txterrmsg = (TextView) findViewById(R.id.textView29);		
		txtfuelType = (TextView) findViewById(R.id.fuelType);
		
		// Shown once here and shown again in the current language by setDisplay on each resume.
		txtfuelType.setText(Utils.getMachineFuelType(Produceware, this));
		
		bleConnStatusView = (ImageView) findViewById(R.id.ble_conn_status_view);		
		textViewDeviceName = (TextView) findViewById(R.id.device_name);
		rotateControl = (RotateControlView) findViewById(R.id.temp_control);
		rotateControl.setAngleRate(1);
		
		// The control gets 1, 6 and selVal, the same bounds RxData clamps received levels to; it
		// starts at the top level.
		selVal = 6;
		rotateControl.setTemp(1, 6,selVal);
		rotateControl.setCanRotate(true);

		messageListView = (ListView) findViewById(R.id.listMessage);
		listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
		messageListView.setAdapter(listAdapter);
		messageListView.setDivider(null);

		if (!TextUtils.isEmpty(deviceName)){
			textViewDeviceName.setText(deviceName);
		}
		
        Init_service();

		blThisActive = true;

		// A new level takes effect on the device only by resending the on frame, so while on, the
		// five-send cycle restarts and status parsing is paused until runOpneClose re-enables it.
		rotateControl.setOnTempChangeListener(new RotateControlView.OnTempChangeListener() {
			@Override
			public void change(int temp) {
				selVal = temp;
				if (blopen){
					intOpenClose = 0;
					blRxEnable = false;
					hdOpenClose.postDelayed(runOpneClose, 100);
				}				
				intDelay = selVal * 10;
			}
		});

		rotateControl.setOnClickListener(new RotateControlView.OnClickListener() {
			@Override
			public void onClick(int temp) {
				
			}
		});
		
		imageKaiGuan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clicks within 333 ms of the previous one are ignored, so one tap cannot queue
				// two opposite commands.
				if (Utils.isFastDoubleClick(333)) {
					return;
				}

				imageKaiGuan.startAnimation(animationForBtn);
				if (mService != null && mService.isConnected()) {
					//根据机型使能或关闭接收RX标志, 发开关命令后, 等命令发完再允许接收, 防止开关时, 指示馈闪烁红到绿。
					blRxEnable = false;
					hdRxEnable.removeCallbacks(runRxEnable);
					hdRxEnable.postDelayed(runRxEnable, 10000);	//延时不大于11秒
						
					// The icon and blopen flip before the device answers; the next accepted 0x05
					// reply brings them back in line with the device.
					if (!blopen){
						imageKaiGuan.setImageResource(R.drawable.start_red);
						blopen = true;
						intOpenClose = 0;
						hdOpenClose.postDelayed(runOpneClose, 10);
					}else{
						imageKaiGuan.setImageResource(R.drawable.off);
						blopen = false;
						intOpenClose = 0;
						hdOpenClose.postDelayed(runOpneClose, 100);
					}
				}
				else {
					toastShort(getResources().getString(R.string.device_with_mobile_ble_dis));
				}
			}
		});

		imageZhiNan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShuiNuan.this, Compass.class);
				startActivity(intent);
		 }
		});

		// Setting upfinish to "true" here changes this page's own value too. A RESULT_OK reply to
		// request 9100 makes onActivityResult close this page.
		imageSheZhi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			 upfinish = "true";
			 Intent intent = new Intent(ShuiNuan.this, CR12SetupActivity.class);
			 intent.putExtra("firmvareVersion", firmvareVersion);
			 intent.putExtra("Produceware", Produceware);			
			 intent.putExtra("totalWorkHours", totalWorkHours);
			 intent.putExtra("fanType_ZhuRan", fanType_ZhuRan);
			 intent.putExtra("fanType_NuanFeng", fanType_NuanFeng);
             intent.putExtra("bleSoftwareVersion",bleSoftwareVersion);
             intent.putExtra("bleProductVersion",bleProductVersion);

			 intent.putExtra("upfinish", upfinish);
			 intent.putExtra("blopen", blopen);
			 intent.putExtra("deviceAdd", deviceAdd);
			 intent.putExtra("deviceName", deviceName);
			 intent.putExtra("enter_into_page_flag", "shuinuan");
			 intent.putExtra("needShowTimeSyncBtn", true);
			 startActivityForResult(intent,9100);			 
		 }
		});

		imageErrMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShuiNuan.this, CR12Error.class);
				intent.putExtra("Produceware", Produceware);	
				intent.putExtra("deviceAdd", deviceAdd);
				intent.putExtra("deviceName", deviceName);				
				startActivity(intent);				
		 }
		});
		
		// mDevice is used only for its name in connect and disconnect messages; connecting goes
		// through mService with the address.
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdd);
		LogUtils.d("远程蓝牙Address：" + mDevice);
		LogUtils.d("mserviceValue:" + mService);
		
		// The animation loop keeps rescheduling itself until onDestroy removes it; frames change
		// only while blDongHua is set.
		hdDongHua.postDelayed(runDongHua, 50);			
		txterrmsg.setVisibility(View.INVISIBLE);
		
		// Created on the main thread, so messages posted from the HTTP callbacks or the image
		// thread are shown on the UI thread. The same handler also runs the reconnect tasks.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String  strData = (String)msg.obj; 
				switch (msg.what) {
				case msg_ListMsg:
					listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + strData);
					messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);	
					break;
				}	
			}
		};

		// 获取图片名称列表
		clsHttp.getFileName("https://www.heater-vendor.example/home/getImageListName", "CR12", Produceware, "Pass", getImageListCallback);		
	}

	


	
	@Override
    protected void onResume() {
        super.onResume();
		// A fresh resume starts with no reconnect round, so the first disconnected poll tick only
		// arms a round.
		reConnectTimes = 0;
		blThisActive = true;
        LogUtils.d("QiNuan onResume()");
		hdTX.postDelayed(runTXSearchWorkParamter, 100);
		Language();

		// A non-empty name stored in the database replaces the name passed in the intent.
		myHandlerForDB.postDelayed(()->{
			try{
				BleDevice bleDevice = DbDataUtils.queryBleDevice();
				runOnUiThread(()->{
					try{
						if (bleDevice == null || TextUtils.isEmpty(bleDevice.getName())) return;
						deviceName = bleDevice.getName();
						textViewDeviceName.setText(deviceName);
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
		// Clearing the flag also makes the receiver drop incoming data while the page is not in
		// front.
		blThisActive = false;
        LogUtils.d("QiNuan onPause()");  
		hdTX.removeCallbacks(runTXSearchWorkParamter);
    }

    @Override
	protected void onStop() {
		super.onStop();
    	LogUtils.d("SHUINUAN onStop()");	
		// Gives back all three reconnect rounds for the next time the page is shown.
		allowReconnectDeviceChangeCount = 0;
	}

    
    @Override
    protected void onDestroy() {
		// The animation, the slides, pending reconnects and sends end with the page.
		hdDongHua.removeCallbacks(runDongHua);
		hdDisplayImg.removeCallbacks(runDisplayImg);
		if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
		hdOpenClose.removeCallbacks(runOpneClose);
		// If onCreate finished early for a missing address, the receiver was never registered and
		// the service never bound; those calls then throw and are caught here.
		if (UARTStatusChangeReceiver != null) {
			try{
				unregisterReceiver(UARTStatusChangeReceiver);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
		if (null != mServiceConnection) {
			try{
				unbindService(mServiceConnection);
			} catch (Exception ignore) {
				ignore.printStackTrace();
			}
		}
        super.onDestroy();
    }


	/**
	 * Binding is asynchronous: mService stays null until onServiceConnected runs, which is why the
	 * poller and reconnect code check it.
	 */
	private void Init_service() {
		LogUtils.d("Init_service");
		Intent bindIntent = new Intent(this, UartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			mService = ((UartService.LocalBinder) rawBinder).getService();
			LogUtils.d("uart服务对象：" + mService);
			
			// A service that cannot initialize closes the page.
			if (!mService.initialize()) {
				LogUtils.d("创建蓝牙适配器失败");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

		private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		//接收广播：主机已升级完毕后，手机发出此广播，便于所有界面接收主机已升级完成信号
		intentFilter.addAction("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished");
		return intentFilter;
	}
    
	/**
	 * Each action is tested on its own. Any exception, including one from a null action, is
	 * reported in the message list instead of escaping.
	 */
	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if ("com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished".equals(action)){
					LogUtils.w(".........接收广播：主机已升级完成......");
					isHostMachineUpgradeFinished = true;
				}
				// Marks the link up and turns the status icon to connected.
				if (action.equals(UartService.ACTION_GATT_CONNECTED)) {


					LogUtils.w("BroadcastReceiver:ACTION_GATT_CONNECTED  ********* BLE连接成功********* ");
					String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
					toMessage(" Connected to: " + mDevice.getName(), msg_ListMsg);
					mState = UART_PROFILE_CONNECTED;  
                    isconnected = true;
                    
                    setBleConnectedStatusView(R.drawable.ble_status_connected);
				}

				// Closes the GATT session and starts a silent reconnect, which does nothing if the
				// current round has already reached five attempts.
				if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                    LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
					toMessage(" Disconnected " + mDevice.getName(), msg_ListMsg);
					mState = UART_PROFILE_DISCONNECTED; // 断开连接
					isconnected = false;
					mService.close();
                    
                    setBleConnectedStatusView(R.drawable.ble_status_disconnected);
                    showReconnectedBleDialog();
				}

				// The first chunk of a frame schedules RxData 100 ms later, and all chunks
				// arriving in that window are appended. For example, notifications of 10 and 7
				// bytes fill the 17-byte buffer exactly.
				if (action.equals(UartService.ACTION_DATA_AVAILABLE) && blThisActive) {

					byte[] bleData = intent.getByteArrayExtra(UartService.EXTRA_DATA);
					if (rxCount == 0) {
                        setBleConnectedStatusView(R.drawable.ble_status_connected);
						hdRX.postDelayed(runRX, 100);
					}

					for (int i = 0; i < bleData.length; i++) {
						if (rxCount < rxBUF.length){
							rxBUF[rxCount] = bleData[i];
							rxCount++;
						}
					}
				}

				// Turns on notifications once services are known; without that, no reply data
				// would reach ACTION_DATA_AVAILABLE.
				if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
					mService.enableTXNotification();
				}

				// Drops the link and starts a reconnect as for a disconnect.
				if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
					LogUtils.e("未知功能2"+" BroadcastReceiver:DEVICE_DOES_NOT_SUPPORT_UART "+"未知功能2");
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
	

	// 发送开机命令
	private void Open() {
		// Frame layout: bytes 0 to 2 are 1, 4, 12; byte 3 is the command (1 here, 10 in Close);
		// byte 4 is the stored warm-wind value (25 if unset); byte 5 is selVal; bytes 6 to 14 are
		// zero. A CRC over the first 15 bytes fills bytes 15 and 16.
		try {
			int warmWindTemp = PrefsUtils.getIntPrefs(Const.PREF_CR12_SET_WARM_WIND_TEMP, getApplicationContext(), 25);

			// 01 04 0c 01 20 06 00 00 00 00 00 00 00 00 00
			byte[] txBUF = new byte[17];
			txBUF[0] = 1;
            txBUF[1] = 4;
            txBUF[2] = 12;
			txBUF[3] = 1;
			txBUF[4] = (byte) warmWindTemp;
            txBUF[5] = (byte) selVal;
			txBUF[6]=0;
			txBUF[7]=0;
			txBUF[8]=0;
			txBUF[9]=0;
			txBUF[10]=0;
			txBUF[11]=0;
			txBUF[12]=0;
			txBUF[13]=0;
			txBUF[14]=0;
			byte[] sCRC = Utils.setParaCRC(txBUF, 15);
			txBUF[15] = sCRC[0];
			txBUF[16] = sCRC[1];
			
			String str = "";
			mService.writeRXCharacteristic(txBUF);
			// The hex log is built after the write and shows the 17 bytes as sent.
			for (int i = 0; i < txBUF.length; i++) {
				// Negative bytes are masked to 0 to 255 so that, for example, -1 prints "ff"
				// instead of "ffffffff". No zero padding is added, so 12 prints as "c".
				if (txBUF[i] >= 0) {
					str = str + Integer.toHexString(txBUF[i]) + " ";
				} else {
					str = str + Integer.toHexString(txBUF[i] & 0xff) + " ";
				}
			}
			
			toMessage("Tx: " + str, msg_ListMsg);
			// Starts the frame animation as soon as the on frame is written, before any reply.
			blDongHua = true;
		} catch (Exception e) {
			toMessage("onResume: " + e.getMessage(), msg_ListMsg);
		}
	}

	// 发送关机命令
	private void Close() {
		try {
			int warmWindTemp = PrefsUtils.getIntPrefs(Const.PREF_CR12_SET_WARM_WIND_TEMP, getApplicationContext(), 25);

			byte[] txBUF = new byte[17];
			txBUF[0] = 1;
            txBUF[1] = 4;
            txBUF[2] = 12;
			txBUF[3] = 10;
			txBUF[4] = (byte) warmWindTemp;
            txBUF[5] = (byte) selVal;
			txBUF[6]=0;
			txBUF[7]=0;
			txBUF[8]=0;
			txBUF[9]=0;
			txBUF[10]=0;
			txBUF[11]=0;
			txBUF[12]=0;
			txBUF[13]=0;
			txBUF[14]=0;
			byte[] sCRC = Utils.setParaCRC(txBUF, 15);
			txBUF[15] = sCRC[0];
			txBUF[16] = sCRC[1];
			
			mService.writeRXCharacteristic(txBUF);
						
			// Shows the idle frame and stops the animation right away.
			imgDongHua.setImageResource(R.drawable.shui0);
			blDongHua = false;
		} catch (Exception e) {
			toMessage("onResume: " + e.getMessage(), msg_ListMsg);
		}
	}

	/**
	 * Ends the pause on status parsing and makes the next poll tick send the query.
	 */
	final Runnable runRxEnable = new Runnable() {
		public void run() {
			blRxEnable = true;
			sendOrder = 0;
			toMessage("允许接收标志: " + blRxEnable,msg_ListMsg);
		}
	};
	
	/**
	 * Number of reconnect rounds the poller has started, capped at 3; onStop resets it.
	 */
	private int allowReconnectDeviceChangeCount = 0;
	
	final Runnable runDongHua = new Runnable() {
		public void run() {			
			if (blDongHua == true) {
				// The index starts at 1, which matches no case, so the first visible frame is 2;
				// after 6 it wraps back to 2.
				switch (ingDongHuaIndex) {
				case 2:
					imgDongHua.setImageResource(R.drawable.shui2);
					break;
				case 3:
					imgDongHua.setImageResource(R.drawable.shui3);
					break;
				case 4:
					imgDongHua.setImageResource(R.drawable.shui4);
					break;
				case 5:
					imgDongHua.setImageResource(R.drawable.shui5);
					break;
				case 6:
					imgDongHua.setImageResource(R.drawable.shui6);
					break;
				}

				ingDongHuaIndex++;
				if (ingDongHuaIndex > 6) {
					ingDongHuaIndex = 2;
				}
			}
			hdDongHua.postDelayed(runDongHua, 100-intDelay);
		}
    };
    
	/**
	 * Sends at 0, 2, 4, 6 and 8 s after the first run. At about 10 s it resets the poll order and
	 * re-enables parsing 500 ms later. A 0x04 reply removes the pending run and so ends the
	 * repeats early.
	 */
	final Runnable runOpneClose = new Runnable() {
		public void run() {
			if (intOpenClose < 5){
				if (blopen) {
					Open();
				} else {
					Close();
				}			
				intOpenClose++;
				hdOpenClose.postDelayed(runOpneClose, 2000);			
			}else{
				sendOrder = 0;
				hdRxEnable.removeCallbacks(runRxEnable);
				hdRxEnable.postDelayed(runRxEnable, 500);
			}
		}
	};



	Runnable runTXSearchWorkParamter = new Runnable() {
		public void run() {
			LogUtils.v("runTXSearchWorkParamter mService ="
					+ (mService != null ? mService.isConnected() : "null")
					+ " , sendOrder= " + sendOrder + " ,reConnectTimes= " + reConnectTimes + " 重连机会=" + allowReconnectDeviceChangeCount);

			// Arms and starts reconnect rounds while disconnected. From 0 the counter is set to 6,
			// so on the next tick, 2 s later, it is reset to 1 and a round begins. A round makes
			// attempts 3 s apart until the counter reaches 5, and then this branch can start the
			// next round, up to three.
			if (blThisActive
					&& mService != null
					&& !mService.isConnected()
					&& allowReconnectDeviceChangeCount < 3) {
				if (reConnectTimes >= 5) {
					reConnectTimes = 1;
					showReconnectedBleDialog();
					allowReconnectDeviceChangeCount++;
				} else if (reConnectTimes == 0) {
					reConnectTimes = 6;
				}
			}

			if (blThisActive && mService != null){
				LogUtils.v("mService.isConnected() = " + mService.isConnected()
						+ " ,getSupportedGattServices() is null? " + (mService.getSupportedGattServices() == null)
						+ "，需要等待发现服务ok后 在发送Ble数据，否则会出现断开现象");
				// If services were never discovered after all rounds are used, one round and one
				// attempt are given back, so reconnecting can continue.
				if (mService.getSupportedGattServices() == null
						&& allowReconnectDeviceChangeCount >= 3
						&& reConnectTimes >= 5){
					allowReconnectDeviceChangeCount--;
					reConnectTimes--;
					LogUtils.w("getSupportedGattServices() == null 此时得让其再次重连才行，重连机会数= %s 第 %s 次连接 ", allowReconnectDeviceChangeCount, reConnectTimes);
				}
			}

			// Sends only after service discovery; writing earlier can drop the link, as the log
			// text warns.
			if (blThisActive && mService != null && mService.isConnected() && mService.getSupportedGattServices() != null) {
				switch (sendOrder) {
					case 0://查询工作参数
						((App)ShuiNuan.this.getApplication()).getBleDataSendService().searchWorkParameter(mService, new RespCallback() {
							@Override
							public void onSuccess(String data) {
								LogUtils.v(" execute查询工作参数：0x05 ok....");
							}

							@Override
							public void onFailure(String err) {
								LogUtils.w(" execute 查询工作参数：0x05 fail....");
							}
						});
						break;
					case 1://读取传感器
                        ((App)ShuiNuan.this.getApplication()).getBleDataSendService().readSensorInfo(mService, new RespCallback() {
                            @Override
                            public void onSuccess(String data) {
                                LogUtils.v(" execute 读取传感器：0x06 ok....");
                            }

                            @Override
                            public void onFailure(String err) {
                                LogUtils.w(" execute 读取传感器：0x06 fail....");
                            }
                        });

						break;

					default:
						break;
				}
			}
			
			// Alternates the two requests: 0 sends the query and becomes 1, then 1 sends the
			// sensor read and wraps to 0.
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
     * Attempts made in the current reconnect round; at 5 or more, showReconnectedBleDialog returns
     * at once.
     */
    private int reConnectTimes = 0;

    final Runnable runRX = new Runnable() {
		public void run() {

			RxData();
		}
	};

	// 下载本地缺少的图片，并生成显示列表
	private Runnable loadImg = new Runnable() {
		// Runs on its own thread. Both cached and missing files enter the display list; missing
		// ones are downloaded in the background, so a listed path may not exist yet.
		public void run() {
			try {
				imgDispalyList.clear();
				imgDispalyIndex = 0;
				for (int i = 0; i < imgList.size(); i++){
					String strPath = getExternalCacheDir().getAbsolutePath();
					File getpFile = new File(strPath+ "/" +  imgList.get(i));
					// Skips names whose resolved path leaves the cache directory, such as ones
					// containing "..".
					if (!isInsideDir(new File(strPath), getpFile)) {
						continue;
					}
					if (getpFile.exists() == false) {
						imgDispalyList.add(strPath+ "/" +  imgList.get(i));
						clsHttp.downloadImage("https://www.heater-vendor.example/home/Download", imgList.get(i), strPath, downloadCallback);
					}else{
						imgDispalyList.add(strPath+ "/" +  imgList.get(i));
					}
				}			
				hdDisplayImg.postDelayed(runDisplayImg, 30);
			}catch(Exception e) {
		    	toMessage("获取图片错误" + e.getMessage(),msg_ListMsg);
		    }
		}
	};
	
	/**
	 * Compares canonical paths with a trailing separator, so a sibling such as "cache2" does not
	 * match the base "cache/", and ".." parts are resolved before the check.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	final Runnable runDisplayImg = new Runnable() {
		public void run() {
			imgDispalyIndex++;
			// Wraps to 0 when the index reaches the list size; the task reschedules itself every 5
			// s until onDestroy.
			if (imgDispalyIndex == imgDispalyList.size()){
				imgDispalyIndex = 0;
			}
			hdDisplayImg.postDelayed(this, 5000);
		}
    };
    

    private clsHttp.HttpCallBackListener downloadCallback =new clsHttp.HttpCallBackListener() {
        @Override
        public void onFinish(String response) {
        	// The server answers "false" when the image cannot be downloaded.
        	if (response.equals("false")){
        		toMessage("图片下载失败，请检查网络，或无此图片！", msg_ListMsg);
        	}else{
        		toMessage("图片下载完成" + response,msg_ListMsg);
        	}
        }
        @Override
        public void onError(Exception e) {
        }
    };
	
	// 解析图片名称列表：以";"分隔条目，每条以","分隔，取第一项为图片名
	private clsHttp.HttpCallBackListener getImageListCallback =new clsHttp.HttpCallBackListener() {
        @Override
        public void onFinish(String response) {
        	toMessage(response,msg_ListMsg);        	
    		String strs[] = response.split(";");
    		for (int i = 0; i < strs.length; i++){
    			String strlist[] = strs[i].split(",");
    			if (strlist.length > 1){
    				imgList.add(strlist[0]);
    			}
    		}			
    		new Thread(loadImg).start();       	
        }
        @Override
        public void onError(Exception e) {
        }
    };
    
    

	private void RxData() {
		try {
			// 检测接收数据准确新
			String str = Utils.byteArrayToHexString(rxBUF);
			LogUtils.i("RxData()[返回参数]:: "+str);

			// The CRC covers every received byte except the last two, which must equal it. A full
			// frame is checked over 15 bytes against bytes 15 and 16. With fewer than two bytes
			// the index is negative, and the catch below resets rxCount.
			byte[] dataCRC = Utils.setParaCRC(rxBUF, rxCount - 2);
			boolean blCRC = ((dataCRC[0] == rxBUF[rxCount - 2]) && (dataCRC[1] == rxBUF[rxCount - 1]));
			if (blCRC) {
				if (rxBUF[1] == 0x02){
					sendOrder = 0;
				}
				// 0x03 acknowledges the handshake and stops its resend. Any other valid frame
				// re-posts the handshake after 339 ms while a reconnect has marked it as needed.
				if (rxBUF[1] == 0x03){
					isNeedResendBleHandShake = false;
					baseHandler.removeCallbacks(bleHandshakeRunnable);
				}else {
					if (isNeedResendBleHandShake){
						baseHandler.postDelayed(bleHandshakeRunnable,339L);
					}
				}
 				
				// On/off acknowledgement: cancels the remaining resends and lets status parsing
				// resume after 5 s instead of 10 s.
				if (rxBUF[1] == 0x04){
					sendOrder = 0;
 					hdRxEnable.removeCallbacks(runRxEnable);
					hdRxEnable.postDelayed(runRxEnable, 5000);
					hdOpenClose.removeCallbacks(runOpneClose);					
				}
				if(rxBUF[1] == 0x0b){
					sendOrder =0;
				}
				if (blRxEnable) {
					if (rxBUF[1] == 0x05){
						// Bytes 9 to 11 are taken unsigned; byte 8 holds both fan types. These
						// values are passed on to the settings page.
						totalWorkHours = Utils.getMachineTotalWorkHours(rxBUF[9] & 0xff, rxBUF[10] & 0xff, rxBUF[11] & 0xff);
						fanType_ZhuRan =  Utils.getFanTypeZhuRan(rxBUF[8]);
						fanType_NuanFeng =  Utils.getFanTypeNuanFeng(rxBUF[8]);
						
						String strgzmx = null;
						toMessage("状态：" + strgzmx, msg_ListMsg);
						
						// Byte 3 values 1 and 2 both mean on, and any other value means off. Byte
						// 5 is clamped to the 1 to 6 range, so 9 becomes 6 and 0 or a negative
						// byte becomes 1.
						switch(rxBUF[3]){
						case 1:
							blopen =  true;	
							imageKaiGuan.setImageResource(R.drawable.start_red);
							selVal = rxBUF[5] ;// 设定水温
							if (selVal < 1){
								selVal = 1;
							}
							if (selVal > 6){
								selVal = 6;
							}
							rotateControl.setTemp(1, 6, selVal);
							blDongHua = true;						
							intDelay = selVal*10;
							
							break;
						case 2:
							blopen =  true;
							imageKaiGuan.setImageResource(R.drawable.start_red);
							selVal = rxBUF[5] ;
							if (selVal < 1){
								selVal = 1;
							}
							if (selVal > 6){
								selVal = 6;
							}							
							rotateControl.setTemp(1, 6, selVal);
							blDongHua = true;						
							intDelay = selVal*10;							
							break;							
						default:
							blopen =  false;
							imageKaiGuan.setImageResource(R.drawable.off);
							imgDongHua.setImageResource(R.drawable.shui0);							
							blDongHua = false;
							break;
						}
						
					}
							
					// 监视
					if (rxBUF[1] == 0x06) {
						sendOrder =0;
						// Byte 3, taken unsigned and divided by 5, is the supply voltage: 123
						// gives 24.6, shown as "24.6v"; 0 shows "0v".
						Float fVol = (float) ((rxBUF[3] >= 0) ? rxBUF[3] : 256 + rxBUF[3]) / 5.0f;
						DecimalFormat fnum = new DecimalFormat("#.0");
						String dd = ((float) fVol == 0.0f)?"0":fnum.format(fVol) + "";
						txtVoltage.setText(dd + "v");
						
						// Byte 4, taken unsigned, minus 50: 90 shows 40℃ and 0 shows -50℃.
						int mCoolantTemperature = (rxBUF[4] >= 0) ? rxBUF[4] - 50 : 256 + rxBUF[4] - 50;							
						txtSetCoolantTemp.setText(Integer.toString(mCoolantTemperature)+ "℃");								
						
						int errorCode = (rxBUF[13] >= 0) ? rxBUF[13] : 256 + rxBUF[13];
						// Error code 0 or 255 hides the message. Other codes take an alarm or
						// fault prefix from byte 14 and fetch their description from the server.
						if ((errorCode == 0) || (errorCode == 255)){
							txterrmsg.setText("");
							txterrmsg.setVisibility(View.INVISIBLE);
						}else {
	                        if (rxBUF[14] == 0){
	                            strFailureMode = getResources().getString(R.string.alarm);
	                        }else{
	                            strFailureMode = getResources().getString(R.string.fault);
	                        }
							getDeviceErrorTxt(String.valueOf(errorCode), Produceware);
						}
					}

					// 开机才保存数据库
					if (blThisActive && blopen) {
						String dateStr = simpleDateFormat.format(new Date());
						String uuid = UUID.randomUUID().toString();
						bleSensor = new BleSensor();
						bleSensor.setUuid(uuid);
						bleSensor.setProduceTime(dateStr);
						bleSensor.setMacAddress(deviceAdd);
						bleSensor.setDesc(str);
						myHandlerForDB.postDelayed(()->{
							DbDataUtils.insertBleSensor(bleSensor);
						},0);
						LogUtils.v("插入传感器数据：mac: " + deviceAdd + " , uuid: " + uuid);
					}
				} else {
					for (int i = 0; i < rxCount; i++) {//需要空一下接收数据的在这里空
						rxBUF[i] = 0;
					}
				}
				// Every path resets the count, so the next notification starts a new frame.
				rxCount = 0;
			} else {
				rxCount = 0;
			}
		} catch (Exception e) {
			toMessage("Exception: " + e.getMessage(),msg_ListMsg);
			rxCount = 0;
		}
	}

	private String strFailureMode;
	
	/**
	 * Posts the error code and product code; the reply text is shown on the UI thread after the
	 * strFailureMode prefix. On failure it is only logged, and the message text stays as it was.
	 */
	private void getDeviceErrorTxt(String ErrorCode, String deviceClassId) {
	    Map<String, String> params = new HashMap<>();
	    params.put("ErrorCode", ErrorCode);
	    params.put("DeviceClassID", deviceClassId);
	    
	    // Users whose language matches the second entry of Const.LANGUAGES get the endpoint
	    // variant ending in "E".
	    String urlGetDeviceErrTxt = Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage()) ?
	            "https://www.heater-vendor.example/home/getErrTxt" + "E" : "https://www.heater-vendor.example/home/getErrTxt";
	    LogUtils.d("HTTP ready req:: " + "URL_GET_DEVICE_ERROR_TXT");
	    OkHttpUtils.getClient(getApplicationContext()).post(urlGetDeviceErrTxt, params, new OkHttpUtils.OkHttpCallback() {
	        
	        @Override
	        public void success(final String resultStr) {
	            try {
	                LogUtils.w("请求错误码: " + ErrorCode + " ~~ 返回错误描述: " + resultStr);
	                ShuiNuan.this.runOnUiThread(new Runnable() {
	                    @Override
                        public void run() {
	                        toMessage(resultStr, msg_ListMsg);
                            txterrmsg.setText(strFailureMode + resultStr);
                            txterrmsg.setVisibility(View.VISIBLE);

                            txterrmsg.setBackgroundColor(Color.YELLOW);
                            txterrmsg.setTextColor(Color.RED);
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
	 * Applies the user's stored language and then rewrites the labels, so they follow a language
	 * change made on another page.
	 */
	private void Language() {
		local_set = getUserPrefsLanguage();
		setLocal(local_set);
		setDisplay();
	}

	private void setDisplay() {
		try {
			if (firmvareVersion == null || firmvareVersion.equals("")){
			}else{
				// The version string is a whole number in hundredths: "123" shows 1.23. A
				// non-numeric value shows "0.01", and null or empty leaves the text unchanged.
				Float fnum = (float) Integer.valueOf(firmvareVersion)/100;
				txtsoftwareVersion.setText(Float.toString(fnum));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			txtsoftwareVersion.setText("0.01");
		}

		labsoftwareVersion.setText(this.getResources().getString(R.string.Software_version));
		labVoltage.setText(getResources().getText(R.string.voltage_supply));
		txtheatertitle.setText(getResources().getText(R.string.Water_parkin_heater));
		labSetCoolantTemp.setText(this.getResources().getString(R.string.temp_water));

		String fuelType=Utils.getMachineFuelType(Produceware, ShuiNuan.this);
		// A fuel type that matches one of the three known names is written again from the current
		// resources; anything else is shown as returned.
		if(fuelType.equals(getString(R.string.Gasoline))
				|| fuelType.equals(getResources().getString(R.string.Gasoline))){
			txtfuelType.setText(getResources().getString(R.string.Gasoline));
		}else if(fuelType.equals(getString(R.string.Diesel))
				|| fuelType.equals(getResources().getString(R.string.Diesel))){
			txtfuelType.setText(getResources().getString(R.string.Diesel));
		}else if(fuelType.equals(getString(R.string.LPG))
				|| fuelType.equals(getResources().getString(R.string.LPG))){
			txtfuelType.setText(getResources().getString(R.string.LPG));
		}else{
			txtfuelType.setText("" + fuelType);
		}
	}
    

	/**
	 * 显示Message(调试用)
	 * @param message
	 */
	private void toMessage(String message, int what) {
        // Goes through mHandler, so it can be called from any thread, but only once onCreate has
        // created the handler.
        Message msg = new Message();
		msg.what = what;
        msg.obj = message;
        mHandler.sendMessage(msg);
	}

	/**
	 * 显示提示
	 * @param message
	 */
	private void toastMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK reply to the settings request (9100) closes this page.
		if(resultCode==RESULT_OK) {
			if (requestCode==9100) {
				LogUtils.d("重启app，这个页也得关掉");
				finish();
			}
		}
	}

	/**
	 * 设置蓝牙连接状态
	 * @param resource
	 */
	private void setBleConnectedStatusView(int resource){
		// Posted to the UI thread, so callers on any thread can update the icon.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					bleConnStatusView.setImageResource(resource);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 静默重连蓝牙设备
	 */
	private void showReconnectedBleDialog(){
		// Shows no dialog: after 3 s it retries the connection. It runs again 3 s after each
		// attempt and stops once a round reaches 5 attempts, the device is connected, the host
		// upgrade has finished, or there is no service or address.
		if (reConnectTimes >= 5) return;
		synchronized (this){
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (ShuiNuan.this) {

						LogUtils.i(deviceName + ",静默重连..." + reConnectTimes + "/5" + (reConnectTimes >= 5 ? "阻止" : "允许") + ", 第" + allowReconnectDeviceChangeCount + " 次机会");
						if (reConnectTimes >= 5) return;
						if (isHostMachineUpgradeFinished){
							LogUtils.w(" 连接来了....主机软件升级完成，将重新启动App， 不用再重连了......");
							return;
						}

						if (mService == null
								|| TextUtils.isEmpty(deviceAdd)
								|| mService.isConnected()) return;

						// An attempt made less than minConnectPeriod after the previous one is put
						// off by 500 ms.
						long period =  System.currentTimeMillis() - lastConnectTime;
						if (period < minConnectPeriod){
							LogUtils.w(" 连接来了....间隔 " + period + "毫秒，时间过短，需下轮再连接");
							mHandler.postDelayed(this, 500);
							return;
						}
						lastConnectTime = System.currentTimeMillis();
						mHandler.postDelayed(this, 3000);

						reConnectTimes++;
						// The old session is closed before connecting again; a successful connect
						// call marks the handshake for resending, which RxData performs.
						mService.close();
						boolean connected = mService.connect(deviceAdd);
						if (connected){
							isNeedResendBleHandShake = true;
						}
						LogUtils.e(deviceAdd+" -- 静默重连 "+"%s 已连接吗？"+"%s", reConnectTimes,
								connected && mService.isConnected());
					}
				}
			}, 3000);
		}
	}
}
