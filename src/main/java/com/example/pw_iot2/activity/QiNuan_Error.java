/*
 * Reads and clears heater fault codes over the UART service, logging every step as a timestamped
 * row in a list. onCreate binds UartService and registers a receiver for its broadcasts; once the
 * binding arrives, a read-fault frame wrapped as an AT command is written. Data broadcasts are
 * appended to rxBUF while the screen is in front, and the first chunk schedules runRX 200 ms later
 * to find a checksummed reply and list its codes. The clear button writes the same kind of frame
 * with a different command byte. rxBUF and rxCount are shared by the receiver and runRX, and runRX
 * resets the count after each parse.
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

import java.io.UnsupportedEncodingException;

public class QiNuan_Error extends Activity {
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Connection state set by the GATT connected and disconnected broadcasts; nothing shown here
     * reads it.
     */
    private int mState = UART_PROFILE_DISCONNECTED;
    private Button btnClearErr = null, button21 = null;
    private BluetoothAdapter mBtAdapter = null;
    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;
    private BluetoothDevice mDevice = null;
    private UartService mService = null;
    /**
     * True only between onResume and onPause; the receiver drops incoming data while it is false.
     */
    private boolean blThisActive = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity, the main thread, which lets runRX update the list adapter directly.
     */
    final Handler hdRX = new Handler();
    /**
     * 接收用缓冲区
     */
    byte[] rxBUF = new byte[300];
    /**
     * 接收用缓冲计数
     */
    int rxCount = 0;


    /**
     * Builds the log list, records the read request, then binds the service. The read command
     * itself is sent later, from onServiceConnected, because mService is null until the binding
     * completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qi_nuan__error);
        btnClearErr = (Button) findViewById(R.id.button22);
        button21 = (Button) findViewById(R.id.button21);    //返回
        // 初始化listview
        messageListView = (ListView) findViewById(R.id.list_view);
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);

        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] 读取故障信息");

        // Keeps the newest row visible; the same scroll follows each add below.
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
        // 初始化蓝牙服务
        Init_service();
        // 点击清除故障按钮
        btnClearErr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 发送清除故障命令，最后一字节为前9字节的校验和
                byte[] bs = new byte[]{(byte) 0xC0, (byte) 0xB1, (byte) 0xD2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00};
                // The checksum is the byte sum of the first 9 bytes, wrapping mod 256:
                // C0+B1+D2+6×FF = 2109, and 2109 mod 256 = 0x3D.
                bs[9] = 0;
                for (int i = 0; i < 9; i++) {
                    // Compound assignment narrows back to byte on every step, so the sum wraps
                    // instead of overflowing an int.
                    bs[9] += bs[i];
                }
                // The frame is wrapped as an AT command before it is written; with no service yet
                // nothing is sent.
                if (mService != null) mService.writeRXCharacteristic(ATtoByte(bs));
            }
        });
        button21.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Called once from onCreate; onDestroy undoes both the binding and the receiver registration.
     */
    private void Init_service() {
        // 初始化蓝牙服务
        LogUtils.d("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // 注册广播，命名服务连接状态：连接、断开、可用、不支持
        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * 蓝牙连接服务
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast requires the binder to come from UartService's LocalBinder; any other
            // binder type would throw here.
            mService = ((UartService.LocalBinder) rawBinder).getService();//获取与服务连接的服务对象
            LogUtils.d("uart服务对象：" + String.valueOf(mService));
            // If the service cannot initialize Bluetooth there is nothing to talk to, so the
            // screen closes.
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            } else {
                // 发送读取故障信息命令
                byte[] bs = new byte[]{(byte) 0xC0, (byte) 0xB1, (byte) 0xD1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00};
                // Same checksum as the clear frame but with D1: C0+B1+D1+6×FF = 2108, and 2108 mod
                // 256 = 0x3C.
                bs[9] = 0;
                for (int i = 0; i < 9; i++) {
                    bs[9] += bs[i];
                }
                mService.writeRXCharacteristic(ATtoByte(bs));
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            // mService becomes null here; the clear button and the connection broadcasts then
            // leave it alone.
            mService = null;
        }
    };

    /**
     * 蓝牙连接及数据写入状态广播接收
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The checks below are separate ifs rather than else-ifs, so each action is tested
            // against every branch; only one can match a given action.
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");
                //记录连接成功
                String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
                // Shows the device name, or the text "null" when no device is set.
                listAdapter.add("[" + currentDateTimeString + "] Connected to: " + (mDevice != null ? mDevice.getName() : null));
                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                mState = UART_PROFILE_CONNECTED;
            }

            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");
                //记录连接断开
                String currentDateTimeString = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + currentDateTimeString + "] Disconnected to: " + (mDevice != null ? mDevice.getName() : null));
                mState = UART_PROFILE_DISCONNECTED;
                // On disconnect the service is closed, but the binding is kept until onDestroy.
                if (mService != null) mService.close();
            }

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                if (blThisActive)   //判断Activity是否在前台
                {
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);

                    // Only the first chunk of a burst schedules parsing; later chunks that arrive
                    // within 200 ms join the same buffer, because rxCount stays above zero until
                    // runRX resets it.
                    if (rxCount == 0) {
                        //200ms后开始解析
                        hdRX.postDelayed(runRX, 200);
                    }
                    for (int i = 0; i < txValue.length; i++) {
                        // Bytes past the 300-byte buffer are dropped silently rather than
                        // wrapping.
                        if (rxCount >= rxBUF.length) {
                            break;
                        }
                        rxBUF[rxCount] = txValue[i];
                        rxCount++;
                    }
                }
            }

            // Notifications are enabled only after service discovery; before that, the write
            // characteristic may not be resolved.
            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                //写入RX数据允许
                if (mService != null) mService.enableTXNotification();
            }

            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                mService.disconnect();
            }

        }
    };

    /**
     * Scans the buffer for the first valid reply frame: header B1 C0, 9 bytes whose wrapped sum
     * equals the tenth byte. It logs from that frame to the end of the buffer in hex and decodes a
     * fault reply.
     */
    Runnable runRX = new Runnable() {

        @Override
        public void run() {

            boolean flag = false;
            String rxStr = "";
            byte sum = 0;

            int index = 0;

            // The bound i + 9 < rxCount keeps rxBUF[i + 9] inside the received bytes; with fewer
            // than 10 bytes the loop never runs and nothing is logged.
            for (int i = 0; i + 9 < rxCount; i++) {
                //故障帧头
                if (rxBUF[i] == (byte) 0xB1 && rxBUF[i + 1] == (byte) 0xC0) {
                    sum = 0;
                    for (int j = i; j < i + 9; j++) {
                        sum += rxBUF[j];
                    }
                    if (sum == rxBUF[i + 9]) {
                        flag = true;
                        index = i;
                        // Setting i past rxCount ends the loop, so only the first checksum-valid
                        // frame is used even if more follow.
                        i = rxCount + 1;
                    }
                }
            }
            if (flag == true) {
                //把16进制的字节数组转换为16进制字符串
                for (int i = index; i < rxCount; i++) {
                    if (rxBUF[i] >= 0) {
                        rxStr += Integer.toHexString(rxBUF[i]) + " ";
                    } else {
                        // Masking with 0xFF turns a negative byte into its unsigned value, e.g.
                        // (byte)0xB1 = -79 gives "b1".
                        rxStr += Integer.toHexString(rxBUF[i] & 0xFF) + " ";
                    }
                }
                //记录接收数据
                String str = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + str + "] Rx: " + rxStr);
                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);

                //故障信息应答
                if (rxBUF[index + 2] == (byte) 0xD1) {
                    //错误代码
                    int err=0;
                    // Byte 3 is the current fault code and bytes 4 to 8 are five history codes,
                    // each printed in decimal. A negative byte is shifted by 256, e.g. (byte)0xA2
                    // = -94 becomes 162.
                    if (rxBUF[index + 3] >= 0) {
                        err = rxBUF[index + 3];
                    } else {
                        err = rxBUF[index + 3] + 256;
                    }
                    listAdapter.add(" 当前故障代码: " + (Integer.toString(err)));
                    if (rxBUF[index + 4] >= 0) {
                        err = rxBUF[index + 4];
                    } else {
                        err = rxBUF[index + 4] + 256;
                    }
                    listAdapter.add(" 历史故障代码: " + (Integer.toString(err)));
                    if (rxBUF[index + 5] >= 0) {
                        err = rxBUF[index + 5];
                    } else {
                        err = rxBUF[index + 5] + 256;
                    }
                    listAdapter.add(" 历史故障代码: " + (Integer.toString(err)));
                    if (rxBUF[index + 6] >= 0) {
                        err = rxBUF[index + 6];
                    } else {
                        err = rxBUF[index + 6] + 256;
                    }
                    listAdapter.add(" 历史故障代码: " + (Integer.toString(err)));
                    if (rxBUF[index + 7] >= 0) {
                        err = rxBUF[index + 7];
                    } else {
                        err = rxBUF[index + 7] + 256;
                    }
                    listAdapter.add(" 历史故障代码: " + (Integer.toString(err)));
                    if (rxBUF[index + 8] >= 0) {
                        err = rxBUF[index + 8];
                    } else {
                        err = rxBUF[index + 8] + 256;
                    }
                    listAdapter.add(" 历史故障代码: " + (Integer.toString(err)));
                    messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                }
            }
            // Reset on every run, matched or not, so unmatched bytes are discarded and the next
            // data broadcast starts a fresh buffer and schedules a new parse.
            rxCount = 0;
        }
    };


    /**
     * Lists the five UartService actions the receiver handles; the receiver ignores anything else.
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

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("  onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        blThisActive = true;
        LogUtils.d("  onResume()");
        //Activity保持常亮
        Activity qnErr = QiNuan_Error.this;
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while this screen is in the
        // foreground.
        qnErr.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so that data arriving while the screen is hidden is not buffered.
        blThisActive = false;
        LogUtils.d("  onPause()");
    }

    @Override
    protected void onDestroy() {
        // Both calls are wrapped because unbindService and unregisterReceiver throw
        // IllegalArgumentException when the connection or receiver is not registered. The
        // exception is printed and teardown continues.
        if (mServiceConnection != null)
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (UARTStatusChangeReceiver != null)
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        super.onDestroy();
        LogUtils.d("  onDestroy()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("  onRestart()");
    }


    /**
     * 故障信息解析
     * 参数需要16进制字符串
     */

    private String errorAnalyze(String errnum) {
        // Maps a two-character hex code to a label. Cases are lowercase, matching
        // Integer.toHexString output, so "a2" matches but "A2" and a single digit such as "0" fall
        // to the default branch.
        String errstr;
        switch (errnum) {
            case "00":
                errstr = "00  无故障";
                break;
            case "10":
                errstr = "10  电压过高";
                break;
            case "11":
                errstr = "11  电压过低";
                break;
            case "12":
                errstr = "12  软件过热";
                break;
            case "13":
                errstr = "13  二次启动失败";
                break;
            case "14":
                errstr = "14  水温和过热温差过大";
                break;
            case "15":
                errstr = "15  过热锁死";
                break;
            case "17":
                errstr = "17  硬件过热";
                break;
            case "20":
                errstr = "20  热塞断路";
                break;
            case "21":
                errstr = "21  热塞短路";
                break;
            case "23":
                errstr = "23  电热塞驱动开路";
                break;
            case "30":
                errstr = "30  风扇转速过高";
                break;
            case "31":
                errstr = "31  风扇断路";
                break;
            case "32":
                errstr = "32  风扇短路";
                break;
            case "33":
                errstr = "33  风扇转速过低";
                break;
            case "38":
                errstr = "38  暖风机断路";
                break;
            case "39":
                errstr = "39  暖风机短路";
                break;
            case "41":
                errstr = "41  水泵短路";
                break;
            case "42":
                errstr = "42  水泵短路";
                break;
            case "47":
                errstr = "47  油泵短路";
                break;
            case "48":
                errstr = "48  油泵断路";
                break;
            case "50":
                errstr = "50  启动失败锁死";
                break;
            case "51":
                errstr = "51  自检期间检测火传温度过高";
                break;
            case "52":
                errstr = "52  燃烧中断";
                break;
            case "60":
                errstr = "60  水温断路";
                break;
            case "61":
                errstr = "61  水温短路";
                break;
            case "62":
                errstr = "62  自检期间检测水温过高";
                break;
            case "64":
                errstr = "64  火传断路";
                break;
            case "65":
                errstr = "65  火传短路";
                break;
            case "66":
                errstr = "66  进风温度传感器短路";
                break;
            case "70":
                errstr = "70  油泵短路";
                break;
            case "71":
                errstr = "71  过热断路";
                break;
            case "72":
                errstr = "72  过热短路";
                break;
            case "80":
                errstr = "80  风扇断路";
                break;
            case "81":
                errstr = "81  风扇短路";
                break;
            case "82":
                errstr = "82  风扇转速过低";
                break;
            case "83":
                errstr = "83  风扇转速过高";
                break;
            case "84":
                errstr = "84  风扇转速测量故障";
                break;
            case "a2":
                errstr = "A2  壳体温度或进气温度过高";
                break;
            case "a6":
                errstr = "A6  壳体温度升温过快";
                break;
            case "b4":
                errstr = "B4  壳体温度断路";
                break;
            case "b5":
                errstr = "B5  壳体温度短路";
                break;
            case "c4":
                errstr = "C4  预设温度断路";
                break;
            case "c5":
                errstr = "C5  预设温度短路";
                break;
            case "d0":
                errstr = "D0  晶振失效";
                break;
            case "d1":
                errstr = "D1  故障信息存储失败";
                break;
            case "d3":
                errstr = "D3  保养提示";
                break;
            case "e0":
                errstr = "E0  无启动信号";
                break;
            case "90":
                errstr = "90  热塞断路";
                break;
            case "91":
                errstr = "91  晶振失效";
                break;
            case "93":
                errstr = "93  热塞驱动开路";
                break;
            case "99":
                errstr = "99  故障信息存储失败";
                break;
            default:
                // Unknown codes keep their input text with an unknown-fault suffix instead of
                // returning null.
                errstr = errnum + "  未知故障信息";
        }
        return errstr;
    }

    //把数据包装成 "AT+DATA=长度," + 数据 + 回车换行 的AT命令
    private byte[] ATtoByte(byte[] mbyte) {
        // Builds "AT+DATA=<length>," followed by the raw bytes and CR LF. For a 10-byte frame the
        // header "AT+DATA=10," is 11 bytes, so the result is 23 bytes: header at 0–10, data at
        // 11–20, 0x0D at 21 and 0x0A at 22.
        byte[] ATB;
        try {
            int i, j, k;
            int len = mbyte.length;

            // The length is the decimal byte count of the payload, written as ASCII digits.
            byte[] head = ("AT+DATA=" + Integer.toString(len) + ",").getBytes("UTF-8");

            ATB = new byte[len + head.length + 2];

            for (i = 0; i < head.length; i++) {
                ATB[i] = head[i];
            }

            for (j = head.length; j < len + head.length; j++) {
                ATB[j] = mbyte[j - head.length];
            }

            k = len + head.length;
            ATB[k] = 0x0D;
            ATB[k + 1] = 0x0A;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // On an encoding error a single zero byte is returned in place of the command.
            ATB = new byte[1];
        }
        return ATB;
    }
}
