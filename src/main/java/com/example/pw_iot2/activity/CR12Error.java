/*
 * Reads a BLE device's stored fault codes, looks up a text for each, and lets the user clear them.
 * Binding UartService and registering a receiver start the flow: once the service initializes, a
 * 0x08 read is sent and a five-second countdown waits for the reply. Notification chunks are
 * gathered in rxBUF and parsed 200 ms after the first one. A CRC-valid 0x08 reply starts a chain
 * that sends fault bytes 3 to 8, one at a time, to clsHttp for their text, each result advancing
 * the shared index. A 0x09 reply to the clear command triggers a fresh read 3.3 seconds later.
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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.http.clsHttp;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;

import java.io.UnsupportedEncodingException;

public class CR12Error extends BaseActivity {
    private static final int	UART_PROFILE_CONNECTED		= 20;
    private static final int	UART_PROFILE_DISCONNECTED	= 21;
    /**
     * Set by the connect and disconnect broadcasts.
     */
    private int					mState						= UART_PROFILE_DISCONNECTED;

    private String deviceAdd;
    private Button btnClearErr = null;
    private View button21 = null;


    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;
    private Handler mHandler;

    private BluetoothAdapter mBtAdapter = null;
    private BluetoothDevice mDevice = null;
    private UartService mService = null;

    /**
     * True only between onResume and onPause; the receiver drops data chunks while it is false, so
     * replies that arrive while paused are never parsed.
     */
    private boolean blThisActive = false;
    /**
     * Both handlers are built on the main thread, so runRX and runErrTxt always run on the UI
     * thread.
     */
    final Handler hdRX = new Handler();
    final Handler hdErrtxt = new Handler();

    /**
     * Shared by the receiver, runRX, runErrTxt, the countdown and the lookup callback. rxCount is
     * the fill level, and bytes past the 50th are dropped.
     */
    byte[] rxBUF = new byte[50];
    int rxCount = 0;
    int index = 3;  //fault byte_index
    private String produceware = null;
    private View loadingview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r12_error);

        Intent intent = getIntent();
        produceware = intent.getStringExtra("Produceware");
        deviceAdd = intent.getStringExtra("deviceAdd");

        loadingview = findViewById(R.id.loading_view);
        // The spinner is visible from the start; the countdown, the end of the lookup chain, a
        // disconnect or onStop hide it.
        loadingview.setVisibility(View.VISIBLE);

        btnClearErr = findViewById(R.id.button22);
        button21 = findViewById(R.id.back_View);

        messageListView = findViewById(R.id.list_view);
        listAdapter = new ArrayAdapter<>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);
        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis())+"] " + getResources().getText(R.string.ReadingFaultInformation));

        Init_service();
        // Clear stays disabled until a full read finishes and message 3 enables it.
        btnClearErr.setEnabled(false);

        btnClearErr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is re-enabled here only on failure; on success it stays off until the
                // device's 0x09 reply leads runRX to re-read the faults, and the chain's message 3
                // turns it back on.
                btnClearErr.setEnabled(false);
                showLoadingView();
                App bleApp = (App) getApplication();
                bleApp.getBleDataSendService().clearDeviceFaultInfo(mService, new RespCallback() {
                    @Override
                    public void onSuccess(String resp) {
                        LogUtils.v(" execute 清除故障：0x09 ok....");
                    }

                    @Override
                    public void onFailure(String err) {
                        LogUtils.d(" execute 清除故障：0x09 fail....");
                        hideLoadingView();
                        btnClearErr.setEnabled(true);
                    }
                });
            }
        });

        button21.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }
        });

        // Message 1 adds a timestamped line, message 2 adds the text as is, and both scroll to the
        // last row; message 3 ends a read by enabling Clear and hiding the spinner.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String text = (String) msg.obj;

                switch (msg.what) {
                    case 1:
                        listAdapter.add("[" + Utils.longToStringHHmmss(System
                                .currentTimeMillis()) + "] "
                                + text);

                        messageListView.smoothScrollToPosition(listAdapter
                                .getCount() - 1);
                        break;
                    case 2:
                        listAdapter.add(text);
                        messageListView.smoothScrollToPosition(listAdapter
                                .getCount() - 1);
                        break;
                    case 3:
                        btnClearErr.setEnabled(true);
                        hideLoadingView();
                        break;
                    default:
                        break;
                }
            }
        };

        View titleView = findViewById(R.id.title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title acts as a manual refresh, allowed only while the service is connected
                // and no read is in flight, which is judged by the spinner being hidden.
                boolean isConnected = mService != null && mService.initialize() && mService.isConnected();
                LogUtils.d(isConnected + " --UartService服务对象：----");
                if (mService != null && mService.initialize() && mService.isConnected()
                        && loadingview.getVisibility() != View.VISIBLE) {
                    queryErrorByBle();
                }
            }
        });
    }


    /**
     * Binding is asynchronous, so the first read waits for onServiceConnected. The receiver
     * registered here is unregistered in onDestroy.
     */
    private void Init_service() {
        LogUtils.d("Init_service");

        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());

    }

    /**
     * The send runs 100 ms later. If it fails, only a toast is shown; the countdown still runs and
     * closes the screen if no 0x08 reply is seen within 5 s.
     */
    private void queryErrorByBle() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each query restarts the watchdog and clears reqBleFaultHasReturn and the last
                // reply code before sending.
                startTimer();
                App bleApp = (App) getApplication();
                bleApp.getBleDataSendService().readDeviceFaultInfo(mService, new RespCallback() {
                    @Override
                    public void onSuccess(String resp) {
                        LogUtils.v("execute 查询故障：0x08 ok....");
                    }

                    @Override
                    public void onFailure(String err) {
                        LogUtils.d("execute 查询故障：0x08 fail....");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.disconnect), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }, 100);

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

    //UART service connected/disconnected
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("UartService服务对象：" + mService.isConnected());
            // If the service cannot initialize, the screen closes without sending a query.
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            } else {
                queryErrorByBle();
            }
        }

        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
        }
    };

    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_CONNECTED");

                String time = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + time + "] Connected to: " + deviceAdd);
                messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                mState = UART_PROFILE_CONNECTED;
            }

            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d("BroadcastReceiver:ACTION_GATT_DISCONNECTED");

                String time = Utils.longToStringHHmmss(System.currentTimeMillis());
                listAdapter.add("[" + time + "] Disconnected to: " + deviceAdd);
                mState = UART_PROFILE_DISCONNECTED;
                // The countdown is not cancelled here, so without a 0x08 reply it still closes the
                // screen when it expires.
                if (mService != null) mService.close();
                hideLoadingView();

            }


            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                if (!blThisActive) {
                    return;
                }//不是本界面不处理
                final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);

                // collect incoming chunks, parse them 200 ms after the first one
                if (rxCount == 0) {
                    hdRX.postDelayed(runRX, 200);
                }
                // Example: two 10-byte chunks within 200 ms give rxCount 20 and a single parse.
                // Chunks beyond byte 50 are ignored until runRX resets rxCount.
                for (int i = 0; i < txValue.length && rxCount < rxBUF.length; i++) {
                    rxBUF[rxCount] = txValue[i];
                    rxCount++;
                }

            }


            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // Enabling notifications is what makes replies arrive as ACTION_DATA_AVAILABLE.
                if (mService != null) mService.enableTXNotification();
            }
            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)) {
                mService.disconnect();
            }

        }
    };

    /**
     * Text is posted through mHandler and the next lookup through hdErrtxt, so both reach the main
     * thread on whatever thread clsHttp calls back.
     */
    private clsHttp.HttpCallBackListener getErrTxtCallback = new clsHttp.HttpCallBackListener() {

        @Override
        public void onFinish(String ErrTxt) {
            //UI界面的工作必须在主线程中执行
            hideLoadingView();
            Message msg;

            // Trace: at index 3 the text is shown and the index moves to 4, queuing the next
            // lookup. Indexes 4 to 7 do the same. At index 8 the text is shown and message 3 ends
            // the read, so six codes, rxBUF[3] to rxBUF[8], are reported per reply. An index of 9
            // or more is ignored.
            if (index == 3) {
                msg = new Message();
                msg.what = 2;//设置标识，表示网络请求结果
                msg.obj = getResources().getString(R.string.Historicalfaultcode) + ErrTxt;
                mHandler.sendMessage(msg);   //发送消息
                index++;
                hdErrtxt.post(runErrTxt);
            } else if (index < 9) {
                msg = new Message();
                msg.what = 2;//设置标识，表示网络请求结果
                msg.obj = getResources().getString(R.string.Historicalfaultcode) + ErrTxt;
                mHandler.sendMessage(msg);//发送消息
                if (index < 8) {
                    index++;
                    hdErrtxt.post(runErrTxt);
                } else {
                    msg = new Message();
                    msg.what = 3;
                    msg.obj = "End...";
                    mHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            hideLoadingView();
            // the code without its text, so that the chain goes on to the next index
            onFinish((rxBUF[index] & 0xff) + getResources().getString(R.string.failed));
        }
    };

    Runnable runRX = new Runnable() {
        public void run() {
            String str = "";
            byte[] tempbuff;
            for (int i = 0; i < rxCount; i++) {
                // Masking negative bytes keeps two hex digits: byte -1 logs as ff, not ffffffff.
                if (rxBUF[i] >= 0) {
                    str = str + Integer.toHexString(rxBUF[i]) + " ";
                } else {
                    str = str + Integer.toHexString((rxBUF[i]) & 0xff) + " ";
                }
            }
            LogUtils.i("*****************RxData()[返回参数]:: " + str);
            // The last two bytes must equal Utils.setParaCRC over all preceding bytes; for a
            // 12-byte frame, bytes 0 to 9 are checked against bytes 10 and 11. Frames under two
            // bytes or with a mismatch are dropped.
            boolean crcIsRight = false;
            if (rxCount >= 2) {
                tempbuff = Utils.setParaCRC(rxBUF, rxCount - 2);
                crcIsRight = tempbuff[0] == rxBUF[rxCount - 2] && tempbuff[1] == rxBUF[rxCount - 1];
            }

            if (crcIsRight) {
                // Byte 1 holds the reply's command code; a 0x08 reply restarts the lookup chain
                // from the first fault byte.
                if (rxBUF[1] == 0x08) {   //0x08
                    messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                    index = 3;
                    hdErrtxt.post(runErrTxt);
                }

                // 0x09 acknowledges the clear. The faults are re-read 3.3 s later without
                // restarting the countdown, and that reply's 0x08 runs the chain again, which
                // re-enables Clear at its end.
                if (rxBUF[1] == 0x09) {   //0x09
                    btnClearErr.setEnabled(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            App bleApp = (App) getApplication();
                            bleApp.getBleDataSendService().readDeviceFaultInfo(mService, new RespCallback() {
                                @Override
                                public void onSuccess(String resp) {
                                    LogUtils.v("execute 查询故障：0x08 ok....");
                                }

                                @Override
                                public void onFailure(String err) {
                                    LogUtils.d("execute 查询故障：0x08 fail....");
                                }
                            });
                        }
                    }, 3300);


                }
            }
            // Reset after every parse, valid or not, so the next chunk starts a new frame and a
            // new 200 ms window. The bytes stay in rxBUF, and runErrTxt and onError keep reading
            // codes from them after this reset.
            rxCount = 0;
        }
    };


    /**
     * The countdown lasts 5000 ms with a tick every 200 ms, so byte 1 is polled about 25 times.
     */
    private final long TIME = 5000; //设置发送时间
    private final long INTERVAL = 200;//设置的周期
    private boolean reqBleFaultHasReturn = false;
    private MyCountDownTimer timer;

    private void startTimer() {
        // The timer is built lazily; cancelTimer nulls it, so the next call builds a new one,
        // while start() on an existing timer restarts it from 5 s.
        if (timer == null) {
            timer = new MyCountDownTimer(TIME, INTERVAL);
        }
        reqBleFaultHasReturn = false;
        rxBUF[1] = 0;
        timer.start();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long time) {
            // The flag latches as soon as received byte 1 equals 0x08, which happens when the
            // bytes are copied, before and regardless of runRX's CRC check.
            if (rxBUF[1] == 0x08) {
                reqBleFaultHasReturn = true;
            }
        }

        @Override
        public void onFinish() {
            // After 5 s a seen reply only hides the spinner, while no reply closes the screen and
            // shows a long toast.
            if (reqBleFaultHasReturn) {
                hideLoadingView();
            } else {
                finish();
                toastLong(getResources().getString(R.string.no_ble_data_responsed));
            }
            LogUtils.w("CountDownTimer：......-------onFinish() ：reqBleFaultHasReturn=" + reqBleFaultHasReturn);
            cancelTimer();
        }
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
        // Keeps the screen awake while this screen is in front.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        blThisActive = false;
        LogUtils.d("  onPause()");
    }


    @Override
    protected void onStop() {
        super.onStop();
        hideLoadingView();
        LogUtils.d("  onStop()");
    }

    private void showLoadingView() {
        // Posting to the UI thread lets network and BLE callbacks on other threads call these
        // helpers.
        CR12Error.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingview.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void hideLoadingView() {
        CR12Error.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingview.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and the service unbound first; cancelling the countdown
        // afterwards stops a pending onFinish from calling finish on a destroyed screen.
        if (UARTStatusChangeReceiver != null) {
            try {
                unregisterReceiver(UARTStatusChangeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mServiceConnection != null) {
            try {
                unbindService(mServiceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
        LogUtils.d("  onDestroy()");
        cancelTimer();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("  onRestart()");
    }


    /**
     * Frames a command as ASCII "AT+DATA=<length>," followed by the raw bytes and CR LF. Example:
     * a 3-byte cmd gives the 10-byte header "AT+DATA=3,", so the result is 15 bytes. On an
     * encoding exception a one-byte array is returned.
     */
    private byte[] ATtoByte(byte[] cmd) {
        String charset = "UTF-8";
        byte[] sendbuf;
        try {
            byte[] ATbuf;
            int cmdlen = cmd.length;
            String CMDhead = "AT+DATA=" + Integer.toString(cmdlen) + ",";
            ATbuf = CMDhead.getBytes(charset);
            sendbuf = new byte[ATbuf.length + cmdlen + 2];

            for (int i = 0; i < ATbuf.length; i++) sendbuf[i] = ATbuf[i];
            for (int i = ATbuf.length; i < sendbuf.length - 2; i++)
                sendbuf[i] = cmd[i - ATbuf.length];
            sendbuf[sendbuf.length - 2] = 0x0d;
            sendbuf[sendbuf.length - 1] = 0x0a;
            return sendbuf;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new byte[1];
    }


    Runnable runErrTxt = new Runnable() {
        public void run() {

            showLoadingView();
            int rxvalue;

            // Converts the signed byte to 0..255: byte -56 becomes 200.
            if (rxBUF[index] >= 0) {
                rxvalue = rxBUF[index];
            } else {
                rxvalue = rxBUF[index] + 256;
            }

            LogUtils.w("准备查询故障：......故障码= " + rxvalue + " --- rxBUF.index= " + index);

            // Code 0 is resolved locally without a network call, and onFinish is called directly
            // so the chain still advances to the next index.
            if (rxvalue == 0) {
                hideLoadingView();
                getErrTxtCallback.onFinish(getResources().getString(R.string.no_fault));
            } else {
                String strErrcode = String.valueOf(rxvalue);
                String producevare = produceware;

                // The flag passed to getErrTxt is true when the saved language matches
                // Const.LANGUAGES[1], ignoring case.
                boolean chinese = Const.LANGUAGES[1].equalsIgnoreCase(getUserPrefsLanguage());
                clsHttp.getErrTxt(strErrcode, producevare, chinese, getErrTxtCallback);
            }
        }
    };
}
