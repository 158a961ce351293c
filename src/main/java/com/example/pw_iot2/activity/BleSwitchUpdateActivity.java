/*
 * Lets the user fetch a firmware file for a BLE switch and stream it to the device through a bound
 * UartService. A click opens a password screen, and its result starts a chain: an HTTP request for
 * a file name, a confirm dialog, then a download. The downloaded file is cut into 128-byte packets
 * in bytesFile, and runUpdateStep sends one packet per timer tick, then a fixed end frame and a
 * finish dialog. Under the new protocol without the one-handshake box, sending waits until runRX
 * sees a valid reply from the device. Every screen update goes through toMessage, which posts to
 * mHandler so callbacks from any thread reach the views on the main thread.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.dialog.BaseDialog;
import com.example.pw_iot2.dialog.MessageDialog;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.OpenFileDialogUtils;
import com.example.pw_iot2.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BleSwitchUpdateActivity extends BaseActivity {
	/**
	 * Handler message code that appends a timestamped line to the message list; toMessage also
	 * accepts 0, msg_loadProgress and msg_load_finish.
	 */
	private static final int 					msg_ListMsg = 1;
	/**
	 * UARTStatusChangeReceiver sets this to UART_PROFILE_CONNECTED or UART_PROFILE_DISCONNECTED on
	 * the GATT connect and disconnect broadcasts.
	 */
	private int 								mState = BleSwitchUpdateActivity.UART_PROFILE_DISCONNECTED;
	private BluetoothAdapter 					mBtAdapter = null;
	private BluetoothDevice 					mDevice = null;
	private ListView 							messageListView;
	private ArrayAdapter<String> 				listAdapter;
	private ProgressBar 						progressBar;
	private UartService 						mService = null;
	private Button 								butUPDATE = null;
	private Handler 							mHandler;
	private BaseDialog 							mWaitDialog;
	/**
	 * Both handlers are created with the activity on the main thread, so their callbacks run on
	 * the main looper; hdUpstep drives runUpdateStep and hdMessageDelay holds the handshake
	 * timeout runMessage.
	 */
	final Handler hdUpstep =  new Handler(); 
	final Handler hdMessageDelay =  new Handler();   
	private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2; 
    private static final int REQUEST_PASS = 3;    
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;   
    private final static int msg_loadProgress = 3; 
    private final static int msg_load_finish = 4;
    public static int sendOrder;
    /**
     * Holds the firmware image as at most 1000 packets of 128 bytes each; intbagcount is the
     * number of rows filled after padding, and intSendbag is the index of the next row to send.
     */
    byte [][] bytesFile=new byte[1000][128];
    int intbagcount = 0;
    int intSendbag = 0;
    private String deviceAdd = null;
    private String firmvareVersion = null;
    private String produceware = null;
	private TextView txtProgress;
    private String upfinish = null;
    private String bootVersion = null;
    private String address;
    private String pass = null;
    private CheckBox cbkAhandshake;
    private static int openfileDialogId = 0;
    
    
	/**
	 * Gates handling of ACTION_DATA_AVAILABLE; onResume sets it to true.
	 */
	boolean blThisActive =true;
	/**
	 * rxCount bytes of the current reply are stored in rxBUF; a count of zero means the next byte
	 * starts a new reply and schedules runRX.
	 */
	int rxCount = 0;
	byte [] rxBUF = new byte[200];
	final Handler hdRX =  new Handler(); 
	
	private Integer oldOrNewProtocol = 0;//0代表旧协议，1代表新协议
	/**
	 * runRX sets this when the second handshake reply passes its check, and runMessage reads it to
	 * decide whether to report a timeout; the bleSwitchUpgrade success callback clears it before
	 * starting that timer.
	 */
	private boolean blHand2Times = false;
    private static final int NewProtocol = 1;
    private static final int OldProtocol = 0;
    
    	private String local_set="zh";
	/**
	 * Counts failed packet writes across the whole transfer, not per packet; it is reset only when
	 * a file-name response arrives, and more than 30 failures stop the upload.
	 */
	private int writeCharacteristicErrTimes = 0;
	/**
	 * Runs the stored-device cleanup after the end frame, on the main looper.
	 */
	private final Handler myHandlerForDB = new Handler(Looper.getMainLooper());
	/**
	 * mService stays null until the bind completes asynchronously, so any use of it after
	 * service_init depends on onServiceConnected having run first; if initialize fails, the
	 * activity closes.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent extras supply the version strings shown in the list and sent to the server;
		// they also supply the protocol flag, which defaults to OldProtocol when absent and later
		// decides how sending starts.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmware_update);
		Intent intent = getIntent();
		deviceAdd=intent.getStringExtra("deviceAdd");
	    firmvareVersion=intent.getStringExtra("firmvareVersion");
	    produceware=intent.getStringExtra("Produceware");
	    upfinish=intent.getStringExtra("upfinish");
	    oldOrNewProtocol = intent.getIntExtra("OldOrNewProtocol",OldProtocol);
	    bootVersion = intent.getStringExtra("bootVersion");
	    // This replaces the extra just read, so the "false" check in onActivityResult always lets
	    // the password through in this class.
	    upfinish = "true";

		cbkAhandshake = (CheckBox)findViewById(R.id.checkBox);

		butUPDATE = (Button) findViewById(R.id.butUPDATE);
        txtProgress = (TextView)findViewById(R.id.txtProgress_shuinuan2);
		progressBar =(ProgressBar) findViewById(R.id.progressBar2);
		messageListView = (ListView) findViewById(R.id.listMessage);
		listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
		messageListView.setAdapter(listAdapter);
		messageListView.setDivider(null);
        listAdapter.add(getResources().getString(R.string.Software_version)+": "+firmvareVersion);
        listAdapter.add(getResources().getString(R.string.Produceware)+": "+produceware);
		messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);		
		// Binds the UART service and registers the GATT receiver before any upgrade can start;
		// onDestroy undoes both.
		service_init();

        // The click only opens the password screen; the real work starts in onActivityResult under
        // REQUEST_PASS.
        butUPDATE.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
               Intent intent = new Intent(BleSwitchUpdateActivity.this,password_input.class);
                 intent.putExtra("model","输入升级密码");
              startActivityForResult(intent, REQUEST_PASS);
           }

      });

		// This handler is built with the no-argument constructor during onCreate, so its messages
		// are handled on the main thread; toMessage's second argument picks the case, and msg.obj
		// carries the text.
		mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String text = (String) msg.obj;
                switch (msg.what) {
                    case msg_ListMsg: {
                        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] " + text);
                        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                    }
                    break;
                    case msg_loadProgress: {
                        // The text must be a decimal integer, since runUpdateStep passes
                        // Integer.toString(intSendbag) against a maximum that ReadUpdate set to
                        // intbagcount. Any positive count greys out the button, so a second upload
                        // cannot be started mid-transfer.
                        progressBar.setProgress(Integer.parseInt(text));
                        if(Integer.parseInt(text)>0){
                            butUPDATE.setEnabled(false);
                            butUPDATE.setTextColor(getResources().getColor(R.color.grey));
                        }
                    }
                    break;

                    // Code 0 sets the single progress text line, which shows both the download
                    // percentage and the upload percentage.
                    case 0:
                        txtProgress.setText( getResources().getString(R.string.bleupgrade)+ ": " + text);
                        break;
                    // Sent once after the end frame, so the finished upgrade cannot be started
                    // again from this screen.
                    case msg_load_finish:
                        butUPDATE.setEnabled(false);
                        butUPDATE.setTextColor(getResources().getColor(R.color.grey));
                        break;

                    default:

                }
            }

        };
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

		// The password screen returns the code under the "Pass" extra; a cancelled screen or
		// missing data does nothing.
		case REQUEST_PASS:
			if (resultCode == Activity.RESULT_OK && data != null) {
					pass = data.getStringExtra("Pass");
                    if(!upfinish.equals("false")){
                        verificationpassword();
                    }
			}
			break;

		default:
			LogUtils.d("wrong request code");
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// openfileDialogId is 0, so a request for dialog id 0 builds a file picker filtered to
		// .bin files, with icons keyed by "/", "..", "." and extension. Choosing a file only sets
		// the window title.
		if(id==openfileDialogId) {
		    Map<String, Integer> images = new HashMap<String, Integer>();
		    // 下面几句设置各文件类型的图标
		    images.put("/", R.drawable.filedialog_root);	// 根目录图标
		    images.put("..", R.drawable.filedialog_folder_up);	//返回上一层的图标
		    images.put(".", R.drawable.filedialog_folder);	//文件夹图标
		    images.put("wav", R.drawable.filedialog_binfile);	//wav文件图标
		    images.put("", R.drawable.filedialog_root);
		    dialog = OpenFileDialogUtils.createDialog(id,this, "打开文件",new OpenFileDialogUtils.CallbackBundle(){
		        public void callback(Bundle bundle)
		        {
		            String filepath = bundle.getString("path");	//获得选择的文件路径
		            setTitle(filepath);	//把文件路径显示在标题上
		        }
		    },
		        ".bin;",	//要选择的文件后缀
		        images);
		    return dialog;
		}

		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		blThisActive =true;
		LogUtils.d("Firmware onResume()");
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Language();
	}

	@Override
	protected void onDestroy() {		
		// The upgrade steps and the handshake timeout end with the page.
		hdUpstep.removeCallbacks(runUpdateStep);
		hdMessageDelay.removeCallbacks(runMessage);
		// unbindService throws when the connection is no longer bound, which happens after the
		// finish dialog's confirm has already unbound it, so the call is wrapped; the receiver
		// unregister is guarded the same way.
		try {
			if (mServiceConnection != null) {
		        unbindService(mServiceConnection);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if(UARTStatusChangeReceiver!=null){
		        unregisterReceiver(UARTStatusChangeReceiver);			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		super.onDestroy();
	}
        /**
         * Each call overwrites rows from index 0 and recounts intbagcount from zero, then
         * schedules the send chain, so it serves as the single entry point for every protocol path
         * once the file is on disk.
         */
        public void ReadUpdate(String str) { //读取bin文件，并存储在bytesFile二维数组中
		FileInputStream fis = null;
		try {
			File f = new File(str);
			fis = new FileInputStream(f);
			intbagcount = 0;
			int result;
			// Any read shorter than 128 bytes has the rest of its row filled with 0xFF; for
			// example, a 300-byte file reads 128, 128 and 44 bytes, giving 3 rows with the last
			// padded by 84 bytes. A file longer than 1000 rows throws
			// ArrayIndexOutOfBoundsException here, and the catch reports it in the list.
			while ((result = fis.read(bytesFile[intbagcount])) != -1) {
				if (result < 128) {
					for (int i = result; i < 128; i++) {
						bytesFile[intbagcount][i] = (byte) 0xFF;
					}
				}
				intbagcount++;
			}
			Log.d("intbag :", Integer.toString(intbagcount));

			// 包数补齐为8的倍数
			int remainder = intbagcount % 8;
			// Continuing the 300-byte example, 3 % 8 is 3, so 5 rows of 0xFF are appended and
			// intbagcount becomes 8; a count already divisible by 8 gains nothing.
			if (remainder > 0) {
				for (int i = 0; i < (8 - remainder); i++) {
					for (int j = 0; j < 128; j++) {

						bytesFile[intbagcount][j] = (byte) 0xFF;
					}
					intbagcount++;
				}
			}
			progressBar.setMax(intbagcount);

			Log.d("intbagcount:", Integer.toString(intbagcount));
			toMessage(getString(R.string.bleupgrade) + "[" + intbagcount + "]",
					msg_ListMsg);
			intSendbag = 0; //设置bin文件已发送包数为0
			// Starts the send chain 10 ms later on the main looper; intSendbag must be zero first
			// so that sending begins at the first row.
			hdUpstep.postDelayed(runUpdateStep, 10); //发送升级数据
		} catch (Exception e) {
			e.printStackTrace();
			toMessage(getResources().getString(R.string.bleupgrade) + " Error: " + e, msg_ListMsg);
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
        /**
         * BIND_AUTO_CREATE starts the service if it is not running; the receiver listens for the
         * five UartService actions listed in makeGattUpdateIntentFilter.
         */
        private void service_init() {
		LogUtils.d( "Init_service");
		Intent bindIntent = new Intent(this, UartService.class);
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(UARTStatusChangeReceiver,
				makeGattUpdateIntentFilter());
	}

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		return intentFilter;
	}

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
				LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");
				String currentDateTimeString = Utils
						.longToStringHHmmss(System.currentTimeMillis());
				listAdapter.add("[" + currentDateTimeString + "] "
						+ "Connected ");
				messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
				mState = UART_PROFILE_CONNECTED;
			}
			if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
				String currentDateTimeString = Utils
						.longToStringHHmmss(System.currentTimeMillis());
				listAdapter.add("[" + currentDateTimeString + "] "
						+ getResources().getString(R.string.disconnect)
						+getResources().getString(R.string.please_restart_app));
				mState = UART_PROFILE_DISCONNECTED;
				// Closes the GATT connection on disconnect; the list asks the user to restart the
				// app because this class makes no connect call of its own.
				mService.close();

			}
			if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {

				try {
					if (blThisActive) {
						final byte[] txValue = intent
								.getByteArrayExtra(UartService.EXTRA_DATA);
						// The first byte of a reply schedules runRX 50 ms later, so all
						// notifications arriving within that window are collected into one buffer
						// before it is checked.
						if (rxCount == 0) {
							// 首次收到数据时，50ms 后调用 runRX 处理
							hdRX.postDelayed(runRX, 50);
						}
						for (int i = 0; i < txValue.length; i++) {
							// Bytes past the 200-byte buffer are dropped; once the count reaches
							// 50 it returns to zero, so further bytes in the same window overwrite
							// the buffer from index 0.
							if (rxCount < rxBUF.length) {
								rxBUF[rxCount] = txValue[i];
								rxCount++;
							}
							if (rxCount >= 50) {
								// 接收计数达到50，重新计数
								rxCount = 0;
							}
						}
					}
				} catch (Exception e) {
					toMessage("Receiver "+ e.getMessage(), msg_ListMsg);
				}
			}
			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
				// Enabling TX notifications is what makes the device's replies arrive here as
				// ACTION_DATA_AVAILABLE.
				mService.enableTXNotification();
			}
			if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
				toMessage("Receiver: Device Disconnecting", msg_ListMsg);
				mService.disconnect();
			}
		}

	};

    // 校验收到的数据，二次握手应答成功后开始升级
	Runnable runRX = new Runnable() {
		@Override
		public void run() {
			try {
				LogUtils.w("接收到：  "+Utils.byteArrayToHexString(rxBUF));
				// The last two received bytes act as a checksum: Utils.setParaCRC runs over the
				// first rxCount - 2 bytes, and its first two result bytes must equal them. With
				// fewer than two bytes the index goes negative; the exception is caught and
				// reported, and rxCount is still reset afterwards so the next byte schedules a
				// fresh check.
				byte [] bdata = Utils.setParaCRC(rxBUF, rxCount-2);
				boolean blChkRx = (bdata[0]==rxBUF[rxCount-2])&&(bdata[1]==rxBUF[rxCount-1]);
				if (blChkRx) {
					// Only a valid reply whose second byte is 15 counts as the second handshake;
					// every other reply is ignored apart from the buffer reset.
					if (rxBUF[1] == 15) {
						toMessage( getString(R.string.file_download_finish),msg_ListMsg);
						toMessage(getResources().getString(R.string.two_times_handshake_protocol)+getResources().getString(R.string.succeeded),msg_ListMsg);
						toMessage(getString(R.string.upgrading), msg_ListMsg);
						blHand2Times = true;
						hdMessageDelay.removeCallbacks(runMessage);//取消握手应答超时提示
						// address was set in onDownloadSuccess before the handshake began, so this
						// reads the downloaded file and starts sending.
						ReadUpdate(address);
					}
				}
			} catch (Exception e) {
				toMessage("Exception: "+e.getMessage(), msg_ListMsg);
			}
			// 处理完成后重新开始接收
			rxCount = 0;
		}
	};
    // 逐包发送升级数据，发送完毕后发送结束包
	Runnable runUpdateStep = new Runnable() {
		@Override
		public void run() {
			try {
				LogUtils.d("准备发送升级数据....当前发送/总包数 = [%s/%s]", intSendbag,intbagcount);
				// Each run sends at most one packet and then reschedules itself 100 ms later.
				// intSendbag advances only on a successful write, so a failed packet is retried on
				// the next tick.
				if (intSendbag < intbagcount) {
					// 发送升级数据
					boolean writeRXChStatus = mService.writeRXCharacteristic(bytesFile[intSendbag]);//发送一包bin文件数据
					if(writeRXChStatus){
						intSendbag++;
						LogUtils.w("执行发送升级数据....当前发送/总包数 = [%s/%s] , 写特征："+writeRXChStatus+" ,写特征失败次数："+writeCharacteristicErrTimes,intSendbag,intbagcount);
					}else{
						writeCharacteristicErrTimes++;
						LogUtils.e("ERR..... 发送升级数据....当前发送/总包数 = [%s/%s] , 写特征："+writeRXChStatus+" ,写特征失败次数："+writeCharacteristicErrTimes,intSendbag,intbagcount);
						try {
							// The 50 ms sleep blocks the thread running this runnable, which is
							// the main thread because hdUpstep was created there.
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The limit counts every failure since the last file-name response. On the
					// 31st failure the chain is not rescheduled, the failing packet index is
					// reported, and the button is re-enabled so the user can try again.
					if(writeCharacteristicErrTimes>30){
						toMessage(getResources().getString(R.string.device_ble_conn_is_unstable), 0);
						LogUtils.e("发送升级数据Error... intSendbag= " + intSendbag);
						hdUpstep.removeCallbacks(runUpdateStep);
						toMessage( getResources().getString(R.string.bleupgrade)+" Error P"+intSendbag, msg_ListMsg);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								butUPDATE.setEnabled(true);
								butUPDATE.setBackgroundResource(R.drawable.style6);
							}
						});
						return;
					}

					// The percentage uses floating point: with 3 of 8 packets sent, 3 * 100 / 8 =
					// 37.5, which "#.00" formats as "37.50".
					Double progress = Double.valueOf(intSendbag) * 100 / intbagcount;
					DecimalFormat decimalFormat=new DecimalFormat("#.00");
					String str = decimalFormat.format(progress);
					toMessage(str+"%", 0);
					toMessage(Integer.toString(intSendbag), msg_loadProgress);
					hdUpstep.postDelayed(runUpdateStep, 100);

				} else {
					//发送结束包
					byte[] endFrame = { (byte) 0xFE, (byte) (0xFA), (byte) (0xFC),
							(byte) (0xAA), (byte) 0xB1 };
					mService.writeRXCharacteristic(endFrame);
                    //发送完之后删除数据库，防止再次发送
					myHandlerForDB.postDelayed(() -> {
						DbDataUtils.deleteAllBleDevice();
					},0);
					toMessage( " "+getResources().getString(R.string.ble_switch_upgrade_finish)
							, msg_ListMsg);
					// The text is ignored for msg_load_finish; the handler only disables the
					// button.
					toMessage("不允许再次点击升级按钮", msg_load_finish);
					showDailogByAlertUpdateFinished();


				}
			} catch (Exception e) {
				toMessage( e.getMessage(), msg_ListMsg);
				toastMessage(e.getMessage());
			}
		}
	};
	//超时未收到握手信息，请重启APP后使用一次握手协议升级
	Runnable runMessage = new Runnable() {
		@Override
		public void run() {
			// Only reports the timeout and cancels nothing; runRX removes this callback when the
			// handshake succeeds within the 3 seconds.
			if( !blHand2Times ) {
				toMessage("超时未收到握手信息，请重启APP后使用一次握手协议升级", msg_ListMsg);
			}
		}
	};



    /**
     * The dialog can only be closed through its button. Confirm closes the BLE connection, unbinds
     * the service and restarts FirstActivity in a new, cleared task before finishing this screen.
     */
    private void showDailogByAlertUpdateFinished() {
        if(mWaitDialog != null){
            mWaitDialog.dismiss();
        }
        new MessageDialog.Builder(this)
                // 标题可以不用填写
                .setTitle(getResources().getString(R.string.alert_info))
                // 内容必须要填写
                .setMessage(getResources().getString(R.string.ble_switch_upgrade_finish))
                // 确定按钮文本
                .setConfirm(getResources().getString(R.string.DialogOK))
                // 不显示取消按钮
                .setCancelButtonVisibility(false)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setListener(new MessageDialog.OnListener() {

                    @Override
                    public void onConfirm(BaseDialog dialog) {
                        try {
                            mService.close();
                            // onDestroy will try to unbind again later; its try block absorbs the
                            // exception from that second call.
                            unbindService(mServiceConnection);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent(BleSwitchUpdateActivity.this, FirstActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(i);
                        finish();
                    }

                    @Override
                    public void onCancel(BaseDialog dialog) {

                    }

                })
                .show();
    }


    private void verificationpassword() {
        // 用升级密码请求升级文件名
        getBleSwitchSoftwareUpgradeFileName( firmvareVersion,  produceware,  pass) ;
    }

    private void getBleSwitchSoftwareUpgradeFileName(final String Version, final String Produceware,
                                                     String Pass) {
      // The server receives the two version strings from the intent plus the user's password. It
      // answers with a file name, or with "false" or an empty body when there is nothing to
      // install.
      Map<String, String> params = new HashMap<>();
      params.put("Version",Version);
      params.put("Produceware",Produceware);
      params.put("Pass",Pass);
      LogUtils.i("HTTP ready req:: https://updates.example/home/getFirmvareUpFileName");
      OkHttpUtils.getClient(getApplicationContext()).post("https://updates.example/home/getFirmvareUpFileName",
              params,
              new OkHttpUtils.OkHttpCallback() {
                  @Override
                  public void success(String res) {
                      LogUtils.i("HTTP URL_HOST_SOFTWARE_UPGRADE_FILE_NAME res::"+res);
                      // The response is handled on the UI thread because it builds a dialog and
                      // touches views.
                      runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            try {
                              // Clearing the failure count here gives each new upgrade attempt a
                              // fresh budget of 30 write failures.
                              writeCharacteristicErrTimes = 0;
                              LogUtils.w("获取升级文件名：" + res);
                              if (!"false".equals(res) && !TextUtils.isEmpty(res)) {
                                  toMessage(res, msg_ListMsg);
                                  new MessageDialog.Builder(BleSwitchUpdateActivity.this)
                                          // 标题可以不用填写
                                          .setTitle(getResources().getString(R.string.bleupgrade))
                                          // 内容必须要填写
                                          .setMessage(getResources().getString(android.R.string.dialog_alert_title) + ": "+getResources().getString(R.string.update_can_not_stop)+"\n " + getResources().getString(R.string.confirm_update) + "\n " + res)
                                          // 确定按钮文本
                                          .setConfirm(getResources().getString(R.string.DialogOK))
                                          .setCancelButtonVisibility(true)
                                          .setCancelable(false)
                                          .setCanceledOnTouchOutside(false)
                                          .setListener(new MessageDialog.OnListener() {

                                              @Override
                                              public void onConfirm(BaseDialog dialog) {
                                                  runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          txtProgress.setVisibility(View.VISIBLE);
                                                          progressBar.setVisibility(View.VISIBLE);
                                                      }
                                                  });
                                                  // 下载完成存储到本地的路径
                                                  String sdCardDir = Utils.getDownloadFilePath(getApplicationContext());
                                                  final String hostSoftwareUpgradeFileName = res;
                                                  // The file is saved under the app's download path
                                                  // with the name the server returned, which
                                                  // downloadHostSoftwareUpgradeFile checks before
                                                  // downloading.
                                                  downloadHostSoftwareUpgradeFile(hostSoftwareUpgradeFileName, sdCardDir, "https://updates.example/home/Download");
                                              }

                                              @Override
                                              public void onCancel(BaseDialog dialog) {
                                              }
                                          })
                                          .show();
  
                              }else{
                                 toMessage(getResources().getString(R.string.no_find_new_version), msg_ListMsg);
                              }
                            }catch (Exception e) {
                                 e.printStackTrace();
                                 LogUtils.w("HTTP URL_HOST_SOFTWARE_UPGRADE_FILE_NAME res::"+e.getMessage());
                            }
                          }
                      });
                  }
                
                @Override
                public void failed(Exception e) {
                    e.printStackTrace();
                    LogUtils.w("HTTP res::"+e.getMessage());
                    // A network or server failure only adds a line to the list; the button stays
                    // enabled, so the user can retry.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String message = getResources().getString(R.string.get_upgrade_file_name_failed);
                                LogUtils.w(message);
                                toMessage(message, msg_ListMsg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    
                }});
  
}


    /**
     * Resolves both paths to canonical form, so "..", "." and symbolic links are settled before
     * comparing. For example, base "/data/dl" with name "../x.bin" resolves to "/data/x.bin",
     * which does not start with "/data/dl/", so the result is false; any IOException also gives
     * false.
     */
    private static boolean isInsideFolder(String base, String name) {
        try {
            File dir = new File(base).getCanonicalFile();
            File target = new File(dir, name).getCanonicalFile();
            String dirPath = dir.getPath();
            // The separator is appended so that a sibling such as "/data/dl2/x.bin" does not count
            // as inside "/data/dl".
            if (!dirPath.endsWith(File.separator)) {
                dirPath += File.separator;
            }
            return target.getPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    private void downloadHostSoftwareUpgradeFile(final String name,final String path,String url){
        // A null name is refused; when path is null the containment check is skipped and the
        // download is attempted anyway.
        if (name == null || (path != null && !isInsideFolder(path, name))) {
            LogUtils.e("下载文件失败 :" + name);
            toMessage( getString(R.string.upgrade_file_download_fail), msg_ListMsg);
            return;
        }
        Map<String,String> params = new HashMap<String,String>();
        params.put("fileName",name);
        OkHttpUtils.getClient(getApplicationContext()).download(url,params,path,name,new OkHttpUtils.OnDownloadListener() {
                    /**
                     * 下载成功
                     */
                    @Override
                    public void onDownloadSuccess(File file) {
                        LogUtils.e("下载文件成功，Full Path: " + file.getPath());
                        address = file.getPath();
                        // Picks how sending starts. The old protocol, and the new protocol with
                        // the one-handshake box ticked, both read the file and send at once;
                        // otherwise bleSwitchUpgrade starts the two-handshake exchange and sending
                        // waits for runRX.
                        if(oldOrNewProtocol == OldProtocol ) {  //旧协议直接发数据升级
                            toMessage("旧协议之间发数据", msg_ListMsg);
                            toMessage( getResources().getString(R.string.file_download_finish),msg_ListMsg);
                            toMessage(getResources().getString(R.string.upgrading), msg_ListMsg);
                            ReadUpdate(file.getPath());
                        }else{
                            //新协议
                            if(cbkAhandshake.isChecked()){
                                toMessage("MODBUS一次握手协议", msg_ListMsg);
                                toMessage( getResources().getString(R.string.file_download_finish),msg_ListMsg);
                                toMessage(getResources().getString(R.string.upgrading), msg_ListMsg);
                                ReadUpdate(file.getPath());
                            }else{
                                toMessage(getResources().getString(R.string.two_times_handshake_protocol), msg_ListMsg);
                                ((App)BleSwitchUpdateActivity.this.getApplication()).getBleDataSendService().bleSwitchUpgrade(mService, new RespCallback() {
                                    @Override
                                    public void onSuccess(String resp) {
                                        LogUtils.v(" bleSwitchUpgrade ok....");
                                        blHand2Times = false;
                                        // blHand2Times is cleared before the 3-second timer
                                        // starts, so a success from an earlier attempt cannot hide
                                        // the timeout message.
                                        hdMessageDelay.postDelayed(runMessage, 3 * 1000); // 3秒
                                    }

                                    @Override
                                    public void onFailure(String resp) {
                                        LogUtils.w(" bleSwitchUpgrade fail....");
                                        toMessage(getResources().getString(R.string.disconnected), msg_ListMsg);
                                    }
                                });

                            }
                        }
                    }
                    /**
                     * 下载进度
                     * @param progress
                     */
                    @Override
                    public void onDownloadProgress(int progress) {
                        LogUtils.e("下载文件progress :" + progress);
                        // The download percentage reuses code 0, the same text line that later
                        // shows upload progress.
                        toMessage( getString(R.string.fileloadProgress)+":"+progress+"%", 0);

                    }
                    /**
                     * 下载异常
                     * @param e
                     */
                    @Override
                    public void onDownloadFailed(Exception e) {
                        LogUtils.e("下载文件失败 :" + e.getMessage());
                        e.printStackTrace();
                        toMessage( getString(R.string.upgrade_file_download_fail), msg_ListMsg);

                    }
                });
    
  
}

	/**
	 * Reloads the saved language on every resume and reapplies the two texts set in code, so they
	 * follow the chosen locale.
	 */
	private void Language() {
        local_set = getUserPrefsLanguage();
        setLocal( local_set);
        setDisplay();
		
	}

	private void setDisplay() {
			butUPDATE.setText(getResources().getString(R.string.start_upgrade));
			cbkAhandshake.setText (getResources().getString(R.string.ahandshake));
	}

	/**
	 * 通过 mHandler 显示信息的方法
	 * 
	 * @param msg 要显示的信息
	 * @param id  msg_ListMsg  显示在ListView 中 
	 * 			  msg_loadProgress  显示在Progress 中
	 * 			  0 显示在进度文字中
	 * 			  msg_load_finish  禁用升级按钮
	 */
	private void toMessage(String msg, int id) {
		// Builds a fresh Message on each call and posts it, so any thread may call this once
		// onCreate has created mHandler; the text must suit the chosen case, such as a number for
		// msg_loadProgress.
		Message mgstatus = new Message();
		mgstatus.what = id;
		mgstatus.obj = msg;
		mHandler.sendMessage(mgstatus);
	}

	private void toastMessage(final String msg) {
		// Shows the toast on the UI thread, so callers on any thread can use this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
