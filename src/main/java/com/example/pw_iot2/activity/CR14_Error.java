/*
 * Shows a fault-reading screen for a device reached through the bound UartService. Binding in
 * onCreate leads to onServiceConnected, which sends a ten-byte request frame. Replies arrive as
 * ACTION_DATA_AVAILABLE broadcasts, which UARTStatusChangeReceiver appends to rxBUF while the
 * activity is resumed. The first chunk of a burst schedules runRX 200 ms later on hdRX; runRX
 * finds a checksummed frame, logs it as hex to the list and, for frame type d1, lists six code
 * bytes as decimals. The clear button sends a frame that differs only in its third byte, and
 * onDestroy releases the binding and the receiver.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;

public class CR14_Error extends Activity {

	private ListView messageListView;
	private ArrayAdapter<String> listAdapter;

	/**
	 * Set to UART_PROFILE_CONNECTED or UART_PROFILE_DISCONNECTED only by the GATT connect and
	 * disconnect broadcasts in the receiver.
	 */
	private int mState = UART_PROFILE_DISCONNECTED;

	private static final int UART_PROFILE_CONNECTED = 20;
	private static final int UART_PROFILE_DISCONNECTED = 21;

	private static final int REQUEST_SELECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private Button btnClearErr = null;
	private Button button21 = null;
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mDevice = null;
	private UartService mService = null;
	/**
	 * True between onResume and onPause; incoming data is buffered only while it is true, so
	 * replies that arrive while the screen is hidden are dropped.
	 */
	private boolean blThisActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cr14__error);


		btnClearErr = (Button) findViewById(R.id.button22);
		button21= (Button) findViewById(R.id.button21);

		messageListView = (ListView) findViewById(R.id.list_view);
		// Each entry is shown with the message_detail layout; entries are only ever added, never
		// removed, so the log grows for the life of the screen.
		listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
		messageListView.setAdapter(listAdapter);
		messageListView.setDivider(null);

		listAdapter.add("["+Utils.longToStringHHmmss(System.currentTimeMillis())+"] 读取故障信息");
		messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);

		Init_service(); // 初始化蓝牙透传服务

		/*---------------------------------------------------------------------*
		 * 清故障按钮
		 *---------------------------------------------------------------------*/
		btnClearErr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same layout the receiver checks: nine bytes, then a checksum byte in txBUF[9].
				// With signed bytes the sum is -64-79-46-6 = -195, which wraps to 61 (0x3d).
				byte[] txBUF = {(byte)0xc0, (byte)0xb1, (byte)0xd2, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
						(byte)0xff, (byte)0xff, (byte)0};
				byte sum=0;
				for(int i=0;i<9;i++)
				{
					sum += txBUF[i];
				}
				txBUF[9] = sum;
				// mService is null until onServiceConnected runs, and again after
				// onServiceDisconnected; then nothing is sent.
				if (mService != null) mService.writeRXCharacteristic(txBUF);
			}
		});

		/*---------------------------------------------------------------------*
		 * Back 按钮
		 *---------------------------------------------------------------------*/
		button21.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Leaving the screen this way still goes through onDestroy, which unbinds the
				// service and unregisters the receiver.
				finish();
			}
		});
	}

	private void Init_service() {

		LogUtils.d("Init_service");
		Intent bindIntent = new Intent(this, UartService.class);
		// BIND_AUTO_CREATE starts UartService if needed; the binder arrives later through
		// mServiceConnection, so mService stays null until that callback runs.
		bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// Registered here and unregistered only in onDestroy, so broadcasts are handled for the
		// whole life of the activity, not just while it is visible.
		registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

	}

	/**
	 * Lists exactly the five UartService actions that onReceive tests for.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UartService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(UartService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(UartService.ACTION_DATA_AVAILABLE);
		intentFilter
				.addAction(UartService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(UartService.DEVICE_DOES_NOT_SUPPORT_UART);
		return intentFilter;
	}

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder rawBinder) {
			// The cast assumes the service runs in this process and returns its LocalBinder.
			mService = ((UartService.LocalBinder) rawBinder).getService();
			LogUtils.d("uart服务对象：" + mService);
			// If initialize fails the activity closes without sending anything; otherwise the read
			// request goes out at once, so reading needs no button press.
			if (!mService.initialize()) {
				LogUtils.d("创建蓝牙适配器失败");
				finish();
			} else {
				// Differs from the clear frame only in the third byte, 0xd1; its checksum is
				// -64-79-47-6 = -196, which wraps to 60 (0x3c).
				byte[] txBUF = {(byte)0xc0, (byte)0xb1, (byte)0xd1, (byte)0xff, (byte)0xff,(byte)0xff,(byte)0xff,
                        (byte)0xff, (byte)0xff, (byte)0};
                for(int i=0;i<9;i++)
                {
                    // txBUF[9] starts at 0, so it ends as the wrapped sum of the first nine bytes.
                    txBUF[9] += txBUF[i];
                }
				
                mService.writeRXCharacteristic(txBUF);
			}
		}

		public void onServiceDisconnected(ComponentName classname) {
			mService = null;
		}
	};

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Each action is tested with a separate if, but an intent carries one action string,
			// so at most one branch runs.
			if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
				LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");
				String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
				// If mDevice is null the text ends in "null".
				listAdapter.add("["+currentDateTimeString+"] Connected to: "+ (mDevice != null ? mDevice.getName() : null));
				messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
				mState = UART_PROFILE_CONNECTED;
			}

			if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
				LogUtils.d(
						"BroadcastReceiver:ACTION_GATT_DISCONNECTED");
				String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
				listAdapter.add("["+currentDateTimeString+"] Disconnected to: "+ (mDevice != null ? mDevice.getName() : null));
				mState = UART_PROFILE_DISCONNECTED;
				if (mService != null) mService.close();
			}
			if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
				// Replies come in as ACTION_DATA_AVAILABLE only after notifications are enabled,
				// which needs the services discovered first.
				if (mService != null) mService.enableTXNotification(); //连接后获取读服务权限
			}
			if (action.equals(UartService.ACTION_DATA_AVAILABLE) && blThisActive) {
				final byte[] rx = intent.getByteArrayExtra(UartService.EXTRA_DATA);
				if (rxCount==0) hdRX.postDelayed(runRX, 200);	// 延迟，等待接收完一帧，最长扫描300个字节。
				// Bytes beyond the 300-byte capacity are dropped until runRX resets rxCount; two
				// 20-byte chunks within the 200 ms window leave rxCount at 40.
				for(int ti=0;ti<rx.length && rxCount<rxBUF.length;ti++)
				{
					rxBUF[rxCount] = rx[ti];
					rxCount++;
				}
			}

			if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
				mService.disconnect();
			}
		}
	};

	/**
	 * Created on the main thread, so runRX runs there too and can update listAdapter; rxBUF and
	 * rxCount are shared between onReceive and runRX, both on that thread.
	 */
	final Handler hdRX = new Handler();
	byte[] rxBUF = new byte[300];
	int rxCount = 0;
	Runnable runRX = new Runnable() {
		public void run() {
			//判断是否有合法的数据帧。
			boolean ifFind = false;
			int iTmp=0;
			byte th=0;
			// A frame is ten bytes: 0xb1, 0xc0, seven more bytes, then the wrapped sum of the
			// first nine. The bound ti+9<rxCount keeps the checksum byte inside the received data.
			// The first valid match wins, because setting ti past rxCount ends the loop.
			for(int ti=0;ti+9<rxCount;ti++)
			{
				if ((rxBUF[ti]==(byte)0xb1)&&(rxBUF[ti+1]==(byte)0xc0)) {
					//判断校验位是否有效
					th=0;
					for(int tj=ti;tj<ti+9;tj++)
					{
						th += rxBUF[tj];
					}
					if (th==rxBUF[ti+9])
					{
						iTmp = ti;
						ti = rxCount +1;
						ifFind = true;
					}
				}
			}
			if (ifFind ==true) {
				String tmpS = "";
				int ti;
				// Dumps everything from the frame start to the end of the buffer, not just ten
				// bytes. Bytes print as unpadded lowercase hex: 0x05 prints "5", and 0xb1 (-79)
				// masked to 177 prints "b1".
				for(ti=iTmp;ti<rxCount;ti++)
				{
					if (rxBUF[ti]>=0)
					{
						tmpS += Integer.toHexString(rxBUF[ti]);
					}
					else
					{
						tmpS += Integer.toHexString(rxBUF[ti] & 0xff);
					}
					tmpS += " ";
				}

				String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
				listAdapter.add("["+currentDateTimeString+"] Rx: "+tmpS);
				messageListView.smoothScrollToPosition(listAdapter.getCount()-1);

				//帧类型为 d1 时，解析当前及历史故障代码
				if (rxBUF[iTmp+2]==(byte)0xd1)
				{
					// Bytes iTmp+3 through iTmp+8 print as unsigned decimals, so a byte of -56
					// becomes 200. The first is labelled current and the other five history.
					int rxErrHD = (rxBUF[iTmp+3]>=0)?rxBUF[iTmp+3]:rxBUF[iTmp+3]+256;
					tmpS = " 当前故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);
					rxErrHD = (rxBUF[iTmp+4]>=0)?rxBUF[iTmp+4]:rxBUF[iTmp+4]+256;
					tmpS = " 历史故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);
					rxErrHD = (rxBUF[iTmp+5]>=0)?rxBUF[iTmp+5]:rxBUF[iTmp+5]+256;
					tmpS = " 历史故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);
					rxErrHD = (rxBUF[iTmp+6]>=0)?rxBUF[iTmp+6]:rxBUF[iTmp+6]+256;
					tmpS = " 历史故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);
					rxErrHD = (rxBUF[iTmp+7]>=0)?rxBUF[iTmp+7]:rxBUF[iTmp+7]+256;
					tmpS = " 历史故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);
					rxErrHD = (rxBUF[iTmp+8]>=0)?rxBUF[iTmp+8]:rxBUF[iTmp+8]+256;
					tmpS = " 历史故障代码: "+Integer.toString(rxErrHD);
					listAdapter.add(tmpS);

					messageListView.smoothScrollToPosition(listAdapter.getCount()-1);
				}
			}
			// The reset runs whether or not a frame was found, so unmatched bytes are discarded
			// and the next chunk starts a fresh 200 ms window.
			rxCount = 0;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.d("  onStart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keep-screen-on flag is set on every resume and is not cleared on pause.
		blThisActive = true;
		LogUtils.d("  onResume()");
		//保持屏幕常亮
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		blThisActive = false;
		LogUtils.d("  onPause()");
	}

	@Override
	protected void onDestroy() {
		// Both calls throw IllegalArgumentException when nothing is bound or registered; the
		// catches log the exception so super.onDestroy still runs.
		if (mServiceConnection != null) {
			try {
			unbindService(mServiceConnection);
			} catch (Exception e) { e.printStackTrace();}
		}
		if (UARTStatusChangeReceiver != null) {
			try {
			unregisterReceiver(UARTStatusChangeReceiver);
			} catch (Exception e) { e.printStackTrace();}
		}
		super.onDestroy();
		LogUtils.d("  onDestroy()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtils.d("  onRestart()");
	}
	
	/*-------------------------------------------------------------------------*
	* 故障分析函数
	*-------------------------------------------------------------------------*/
	private String errorAnalyze(String ErrorString) {
		 // Maps a two-character lowercase hex code such as "a2" to the code followed by its
		 // description. Codes are matched as exact strings, so "A2" falls to default. Unlisted
		 // input returns itself plus the unknown-fault text, e.g. "ff" gives "ff  未知故障信息".
		 String s;

		  switch (ErrorString) {

		  case "00":
		      s="00  无故障";
		      break;
		  case "10":
			  s="10  电压过高";
		      break;
		  case "11":
			  s="11  电压过低";
		      break;
		  case "12":
			  s="12  软件过热";
		      break;
		  case "13":
			  s="13  二次启动失败"; 
		      break;
		  case "14":
			  s="14  水温和过热温差过大";  
		      break;
		  case "15":
			  s="15  过热锁死";  
		      break;
		  case "17":
			  s="17  硬件过热";  
		      break;
		  case "20":
			  s="20  热塞断路";  
		      break;
		  case "21":
			  s="21  热塞短路";  
		      break;
		  case "23":
			  s="23  电热塞驱动开路"; 
		      break;
		  case "30":
			  s="30  风扇转速过高";
		      break;
		  case "31":
			  s="31  风扇断路";
		      break;
		  case "32":
			  s="32  风扇短路";
		      break;
		  case "33":
			  s="33  风扇转速过低";
		      break;
		  case "38":
			  s="38  暖风机断路";
		      break;
		  case "39":
			  s="39  暖风机短路";
		      break;
		  case "41":
			  s="41  水泵短路";
		      break;
		  case "42":
			  s="42  水泵短路";
		      break;
		  case "47":
			  s="47  油泵短路";
		      break;
		  case "48":
			  s="48  油泵断路";
		      break;
		  case "50":
			  s="50  启动失败锁死";
		      break;
		  case "51":
			  s="51  自检期间检测火传温度过高";
		      break;
		  case "52":
			  s="52  燃烧中断";
		      break;
		  case "60":
			  s="60  水温断路";
		      break;
		  case "61":
			  s="61  水温短路";
		      break;
		  case "62":
			  s="62  自检期间检测水温过高";
		      break;
		  case "64":
			  s="64  火传断路";
		      break;
		  case "65":
			  s="65  火传短路";
		      break;
		  case "66":
			  s="66  进风温度传感器短路";
		      break;
		  case "70":
			  s="70  油泵短路";
		      break;
		  case "71":
			  s="71  过热断路";
		      break;
		  case "72":
			  s="72  过热短路";
		      break;
		  case "80":
			  s="80  风扇断路";
		      break;
		  case "81":
			  s="81  风扇短路";
		      break;
		  case "82":
			  s="82  风扇转速过低";
		      break;
		  case "83":
			  s="83  风扇转速过高";
		      break;
		  case "84":
			  s="84  风扇转速测量故障";
		      break;
		  case "90":
			  s="90  热塞断路";
		      break;
		  case "91":
			  s="91  晶振失效";
		      break;
		  case "93":
			  s="93  热塞驱动开路"; 
		      break;
		  case "99":
			  s="99  故障信息存储失败";
		      break;
		  case "a2":
			  s="A2  壳体温度或进气温度过高";
		      break;
		  case "a6":
			  s="A6  壳体温度升温过快";
		      break;
		  case "b4":
			  s="B4  壳体温度断路";
		      break;
		  case "b5":
			  s="B5  壳体温度短路";
		      break;
		  case "c4":
			  s="C4  预设温度断路";
		      break;
		  case "c5":
			  s="C5  预设温度短路";
		      break;
		  case "d0":
			  s="D0  晶振失效";
		      break;
		  case "d1":
			  s="D1  故障信息存储失败";
		      break;
		  case "d3":
			  s="D3  保养提示";
		      break;
		  case "e0":
			  s="E0  无启动信号";
		      break;
		  default:
			  s=ErrorString + "  未知故障信息";
			  break;
	 }
	 return s;
	 }	
}
