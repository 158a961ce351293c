/*
 * Manual-control screen that drives a device through the bound UartService over Bluetooth. Buttons
 * clamp the typed values and send 17-byte frames: bytes 0..2 are 01 04 0c, bytes 3..14 are the
 * payload, and bytes 15..16 hold the CRC from Utils.setParaCRC. The broadcast receiver gathers
 * notification bytes into rxBUF and schedules runRX 200 ms after the first chunk; runRX logs the
 * bytes as hex, checks the CRC and updates the status labels. A pump request sets blPump, and a
 * 0x04 reply then starts runPump, which repeats once a second for 90 rounds and then sends a stop
 * frame.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

public class CR12Manual extends Activity {
    /**
     * The receiver switches mState between these two values on GATT connect and disconnect
     * broadcasts.
     */
    private static final int UART_PROFILE_CONNECTED = 20;
    private static final int UART_PROFILE_DISCONNECTED = 21;
    private int mState = UART_PROFILE_DISCONNECTED;
    private UartService mService = null;

    private TextView tvperiod_pump=null;
    private TextView txtperiod_pump=null;
    private Button btnperiod_pump=null;
    private Button btnManualOn=null;

    private TextView tvspeed_motor_h=null;
    private TextView txtspeed_motor_h=null;
    private Button btnspeed_motor_h=null;

    private TextView tvspeed_motor_c=null;
    private TextView txtspeed_motor_c=null;
    private Button btnspeed_motor_c=null;

    private TextView tvplug_ad=null;
    private TextView txtplug_ad=null;
    private Button btnplug_ad=null;

    private Button butPump=null;

    private Button butReturn=null;




    /**
     * True from onResume until onDestroy, because onPause leaves it set. Incoming data and runPump
     * are ignored while it is false.
     */
    private boolean blThisActive=false;

    /**
     * Both handlers are created while the activity is constructed, so they post to the main
     * looper. hdRX delays frame parsing and hdPump drives the one-second pump loop.
     */
    final Handler hdRX=new Handler();
    final Handler hdPump=new Handler();

    /**
     * Holds the bytes of one incoming frame. rxCount is the fill level, and 0 means no parse is
     * pending; bytes beyond 300 are dropped.
     */
    byte[] rxBUF=new byte[300];
    private int rxCount=0;

    /**
     * Number of pump rounds sent so far; runPump keeps looping only while it is in 0..89.
     */
    private int intPumpCount=0;
    private byte handshakeID=0;
    /* 向handler发送信息，实现非阻塞式显示 */
    private Handler mHandler;
    /**
     * blPump and blManual exclude each other. Manual mode can only switch on while not pumping,
     * and a pump start only happens while neither flag is set.
     */
    private boolean blPump=false;

    private int manualStep=0;

    private boolean blManual=false;

    private ListView messageListView;
    private ArrayAdapter<String> listAdapter;



    /**
     * Last values accepted from the edit fields after clamping; intperiod_pump holds the period
     * divided by 10.
     */
    int intperiod_pump=0;
    int intpeed_motor_c=0;
    int intpeed_motor_h=0;
    float fplug_ad=0.0f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r12_manual);

        Intent intent = getIntent();
        // Falls back to (byte)0xD6 when the launching intent has no "handshakeID" extra.
        handshakeID=intent.getByteExtra("handshakeID",(byte)0xD6);

        btnManualOn=(Button)findViewById(R.id.button6);

        tvspeed_motor_h=(TextView)findViewById(R.id.textView18);
        txtspeed_motor_h=(TextView)findViewById(R.id.editText);
        btnspeed_motor_h=(Button)findViewById(R.id.button3);

        tvperiod_pump=(TextView)findViewById(R.id.textView41);
        txtperiod_pump=(TextView)findViewById(R.id.editText42);
        btnperiod_pump=(Button)findViewById(R.id.button42);


        tvspeed_motor_c=(TextView)findViewById(R.id.textView42);
        txtspeed_motor_c=(TextView)findViewById(R.id.editText41);
        btnspeed_motor_c=(Button)findViewById(R.id.button41);

        tvplug_ad=(TextView)findViewById(R.id.textView20);
        txtplug_ad=(TextView)findViewById(R.id.editText43);
        btnplug_ad=(Button)findViewById(R.id.button43);

        butPump=(Button)findViewById(R.id.button44);

        butReturn=(Button)findViewById(R.id.button45);




        // Init_service runs before mHandler is assigned. Received data is only handled once
        // blThisActive is set in onResume, which runs after onCreate, so toMessage finds mHandler
        // set on that path.
        Init_service();

        messageListView = (ListView) findViewById(R.id.listMessage);
        listAdapter = new ArrayAdapter<String>(this, R.layout.message_detail);
        messageListView.setAdapter(listAdapter);
        messageListView.setDivider(null);

        listAdapter.add("[" + Utils.longToStringHHmmss(System.currentTimeMillis()) + "] Connected to: " + "设置");
        messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);



        btnplug_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Positive input is clamped into 7..9.5 and the field is rewritten; 0 stays 0, and
                // non-numeric text becomes 0. For example, "12" becomes 9.5 and "0.3" becomes 7.
                if(isNumeric(txtplug_ad.getText().toString())){
                    fplug_ad=convertToFloat(txtplug_ad.getText().toString(),0.0f);
                    if(fplug_ad>0){
                        if(fplug_ad<7){
                            fplug_ad=7;
                            txtplug_ad.setText("7");
                        }
                        if(fplug_ad>9.5){
                            fplug_ad=9.5f;
                            txtplug_ad.setText("9.5");
                        }
                    }

                }else{
                    fplug_ad=0;
                    txtplug_ad.setText("0");
                }

                if(blManual){
                    // Only the light slot carries a value, truncated to int so 9.5 is sent as 9.
                    // The other three slots get 0xff, which is byte -1.
                    manualOn(0xff,0xff,0xff, (int) fplug_ad);
                }
            }
        });

        btnspeed_motor_c.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNumeric(txtspeed_motor_c.getText().toString())){
                    // The cast truncates before clamping, so "24.9" becomes 24 and is then raised
                    // to 25.
                    intpeed_motor_c=(int) convertToFloat(txtspeed_motor_c.getText().toString(),0.0f);
                    if(intpeed_motor_c>0){
                        if(intpeed_motor_c<25){
                            txtspeed_motor_c.setText("25");
                            intpeed_motor_c=25;
                        }
                        if(intpeed_motor_c>60){
                            intpeed_motor_c=60;
                            txtspeed_motor_c.setText("60");
                        }
                    }

                }else{
                    intpeed_motor_c=0;
                    txtspeed_motor_c.setText("0");
                }

                // This value is not sent here. It goes out only when manual control is switched
                // on, in the pump slot of manualOn.
                manualStep=2;
            }
        });

        btnspeed_motor_h.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isNumeric(txtspeed_motor_h.getText().toString())){
                    // Same truncate-then-clamp pattern with a range of 5..22; "4.9" becomes 4 and
                    // is then raised to 5.
                    intpeed_motor_h=(int) convertToFloat(txtspeed_motor_h.getText().toString(),0.0f);
                    if(intpeed_motor_h>0){
                        if(intpeed_motor_h<5){
                            txtspeed_motor_h.setText("5");
                            intpeed_motor_h=5;
                        }
                        if(intpeed_motor_h>22){
                            intpeed_motor_h=22;
                            txtspeed_motor_h.setText("22");
                        }
                    }

                }else{
                    txtspeed_motor_h.setText("0");
                    intpeed_motor_h=0;
                }

                if(blManual){
                    manualOn(0xff,0xff, intpeed_motor_h,0xff);
                }


            }
        });


        btnperiod_pump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isNumeric(txtperiod_pump.getText().toString())){
                    // Clamped to 100..2500 ms and then divided by 10 so it fits one unsigned byte
                    // as 10..250. For example, "1234" is sent as 123, which a status frame reads
                    // back as 1230ms.
                    intperiod_pump=(int) convertToFloat(txtperiod_pump.getText().toString(),0.0f);
                    if(intperiod_pump>0){
                        if(intperiod_pump<100){
                            intperiod_pump=100;
                            txtperiod_pump.setText("100");
                        }
                        if(intperiod_pump>2500){
                            intperiod_pump=2500;
                            txtperiod_pump.setText("2500");
                        }
                        intperiod_pump=intperiod_pump/10;
                    }

                }else{
                    intperiod_pump=0;
                    txtperiod_pump.setText("0");
                }

                if(blManual){
                    manualOn(intperiod_pump,0xff,0xff,0xff);
                }


            }
        });


        butPump.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] txBUF=new byte[17];
                // There are three cases. While pumping, the button stops the pump; in manual mode
                // without pumping it does nothing; otherwise it starts a pump request.
                if(blManual||blPump){
                    if (blPump){
                        // Clearing blPump makes the next runPump call stop without reposting. A
                        // count of 100 also puts it outside the 0..89 window.
                        blPump=false;
                        intPumpCount=100;
                        txBUF[0]=(byte)0x01;
                        txBUF[1]=(byte)0x04;
                        txBUF[2]=(byte)0x0c;

                        txBUF[3]=(byte)0x0a;
                        txBUF[4]=(byte)0x00;
                        txBUF[5]=(byte)0x00;
                        txBUF[6]=(byte)0x00;
                        txBUF[7]=(byte)0x00;
                        txBUF[8]=(byte)0x00;
                        txBUF[9]=(byte)0x00;
                        txBUF[10]=(byte)0x00;
                        txBUF[11]=(byte)0x00;
                        txBUF[12]=(byte)0x00;
                        txBUF[13]=(byte)0x00;
                        txBUF[14]=(byte)0x00;
                        // The CRC covers bytes 0..14 and its two bytes are stored in order at 15
                        // and 16.
                        byte[] crc= Utils.setParaCRC(txBUF,15);
                        txBUF[15]=crc[0];
                        txBUF[16]=crc[1];
                        mService.writeRXCharacteristic(txBUF);
                    }
                } else{
                    // This only sends the start request with byte 3 = 0x07. The one-second loop
                    // starts later, when runRX sees a valid 0x04 reply while blPump is set.
                    manualStep=0;
                    blPump=true;
                    intPumpCount=0;
                    txBUF[0]=(byte)0x01;
                    txBUF[1]=(byte)0x04;
                    txBUF[2]=(byte)0x0c;

                    txBUF[3]=(byte)0x07;
                    txBUF[4]=(byte)0x00;
                    txBUF[5]=(byte)0x00;
                    txBUF[6]=(byte)0x00;
                    txBUF[7]=(byte)0x00;
                    txBUF[8]=(byte)0x00;
                    txBUF[9]=(byte)0x00;
                    txBUF[10]=(byte)0x00;
                    txBUF[11]=(byte)0x00;
                    txBUF[12]=(byte)0x00;
                    txBUF[13]=(byte)0x00;
                    txBUF[14]=(byte)0x00;
                    byte[] crc= Utils.setParaCRC(txBUF,15);
                    txBUF[15]=crc[0];
                    txBUF[16]=crc[1];
                    mService.writeRXCharacteristic(txBUF);
                }

            }
        });

        btnManualOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The toggle turns on only when neither mode is active, and turns off only from
                // manual mode. While pumping, a click changes nothing.
                if(!blManual&&!blPump){
                    blManual=true;
                    btnManualOn.setText("关闭手动控制");
                    // Sends all four stored values; the motor_c speed lands in the pump slot.
                    manualOn(intperiod_pump,intpeed_motor_c,intpeed_motor_h,(int) fplug_ad);

                }else if(blManual){
                    blManual=false;
                    btnManualOn.setText("开启手动控制");
                    // Switching off sends 0 in all four slots.
                    manualOn(0,0,0,0);
                }

            }
        });


        butReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 向handler发送信息，实现非阻塞式显示
        mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 1 is handled, adding a timestamped line and scrolling to it; other
            // codes are ignored.
            String text = (String) msg.obj;
            int what = msg.what;
            switch (what) {
                // 接收
                case 1:
                    listAdapter.add("["+Utils.longToStringHHmmss(System.currentTimeMillis())+"] "+ text);
                    messageListView.smoothScrollToPosition(listAdapter.getCount() - 1);
                    break;
                default:
                    break;
            }
        }
    };


    }

    /**
     * Payload layout: byte 3 = pump, byte 4 = light, byte 5 = timer, byte 6 = motorh, and bytes
     * 7..14 are zero. Values above 127 keep their low eight bits, so 250 is stored as byte -6,
     * which is 0xFA.
     */
    private void manualOn(int timer,int pump,int motorh,int light) {
        byte[] txBUF=new byte[17];
        txBUF[0]=(byte)0x01;
        txBUF[1]=(byte)0x04;
        txBUF[2]=(byte)0x0c;

        txBUF[3]=(byte)pump;
        txBUF[4]=(byte)light;
        txBUF[5]=(byte)timer;
        txBUF[6]=(byte)motorh;
        txBUF[7]=(byte)0x00;
        txBUF[8]=(byte)0x00;
        txBUF[9]=(byte)0x00;
        txBUF[10]=(byte)0x00;
        txBUF[11]=(byte)0x00;
        txBUF[12]=(byte)0x00;
        txBUF[13]=(byte)0x00;
        txBUF[14]=(byte)0x00;
        byte[] crc= Utils.setParaCRC(txBUF,15);
        txBUF[15]=crc[0];
        txBUF[16]=crc[1];
        mService.writeRXCharacteristic(txBUF);
    }

    final Runnable runPump = new Runnable() {
        @Override
        public void run() {
            // Runs on hdPump and reposts itself only through the counting branch, so the loop ends
            // once blPump is cleared.
            if(blThisActive) {
                byte txBUF[] = new byte[17];
                if (!blPump) {
                    butPump.setText(getResources().getString(R.string.btn_pump_q));
                }
                if (blPump) {

                    // Sends one round per second for counts 0..89, so about 90 rounds go out
                    // before the stop frame.
                    if ( (intPumpCount < 90) && (intPumpCount > -1) ) {
                        // Adds bytes 0..8 into byte 9, with byte overflow wrapping.
                        for (int x = 0; x < 9; x++)
                            txBUF[9] += txBUF[x];

                        // This frame is sent wrapped in the AT+DATA text envelope, unlike the raw
                        // frames sent elsewhere.
                        mService.writeRXCharacteristic(ATtoByte(txBUF));

                        intPumpCount++;
                        // Shows the remaining rounds: after the first round the count is 1, so the
                        // label shows 89.
                        butPump.setText(getResources().getString(R.string.btn_pump_stop) + Integer.toString(90-intPumpCount));
                        hdPump.postDelayed(this, 1000);
                    } else {

                        // When the window ends, the same stop frame as the button's stop path is
                        // sent and blPump is cleared.
                        txBUF[0]=(byte)0x01;
                        txBUF[1]=(byte)0x04;
                        txBUF[2]=(byte)0x0c;

                        txBUF[3]=(byte)0x0a;
                        txBUF[4]=(byte)0x00;
                        txBUF[5]=(byte)0x00;
                        txBUF[6]=(byte)0x00;
                        txBUF[7]=(byte)0x00;
                        txBUF[8]=(byte)0x00;
                        txBUF[9]=(byte)0x00;
                        txBUF[10]=(byte)0x00;
                        txBUF[11]=(byte)0x00;
                        txBUF[12]=(byte)0x00;
                        txBUF[13]=(byte)0x00;
                        txBUF[14]=(byte)0x00;
                        byte[] crc= Utils.setParaCRC(txBUF,15);
                        txBUF[15]=crc[0];
                        txBUF[16]=crc[1];
                        mService.writeRXCharacteristic(txBUF);

                        blPump = false;
                        butPump.setText(getResources().getString(R.string.btn_pump_q));
                    }
                } else {

                    if(blManual){

                    }

                }
            }
        }
    };

    /**
     * Parses whatever rxBUF gathered during the 200 ms window as one frame.
     */
    final Runnable runRX = new Runnable() {
        @Override
        public void run(){
            String strLog="";
            boolean blChecked=false;
             float temfloat=0.0f;


            //将接收的数据转换为十六进制字符串，以空格分隔
            //检查CRC

            for(int i=0;i<rxCount;i++){
                // Negative bytes are masked to 0..255 so 0xC8 prints as "c8" rather than
                // "ffffffc8". There is no zero padding, so 0x0a prints as "a".
                if(rxBUF[i]>=0){
                    strLog+=Integer.toHexString(rxBUF[i])+" ";
                } else {
                    strLog+=Integer.toHexString(rxBUF[i]&0xff)+" ";
                }
            }

            // Needs at least two bytes for the CRC. Shorter or mismatching frames are still logged
            // but never applied.
            if(rxCount>=2){
                byte[] tempArray=Utils.setParaCRC(rxBUF,rxCount-2);
                if((tempArray[0]==rxBUF[rxCount-2])&&(tempArray[1]==rxBUF[rxCount-1])){
                    blChecked=true;
                }
            }

            toMessage("RX:"+strLog,1);

            if (blChecked==true){
                // Byte 1 selects the reply type: 0x04 answers a pump request and 0x07 carries
                // status.
                if(rxBUF[1]==(byte)0x04){
                    if(blPump){
                        intPumpCount = 0;
                        butPump.setText(getResources().getString(R.string.btn_pump_stop));
                        // Removing before posting keeps a single runPump in the queue when replies
                        // repeat.
                        hdPump.removeCallbacks(runPump);
                        hdPump.postDelayed(runPump, 0);
                    } else {
                        butPump.setText(getResources().getString(R.string.btn_pump_q));
                    }
                }

                if(rxBUF[1]==(byte)0x07){
                    //电机
                    if(rxBUF[3]>=0)
                        tvspeed_motor_c.setText(getResources().getString(R.string.speed_motor_c)+Integer.toString(rxBUF[3]*100)+"rpm");
                    else
                        tvspeed_motor_c.setText(getResources().getString(R.string.speed_motor_c)+Integer.toString((rxBUF[3]+256)*100)+"rpm");
                    // Bytes are read as unsigned by adding 256 to negatives. For example, 0xC8
                    // (-56) becomes 200 and shows as 20000rpm.
                    if(rxBUF[6]>=0)
                        tvspeed_motor_h.setText(getResources().getString(R.string.speed_motor_h)+Integer.toString(rxBUF[6]*100)+"rpm");
                    else
                        tvspeed_motor_h.setText(getResources().getString(R.string.speed_motor_h)+Integer.toString((rxBUF[6]+256)*100)+"rpm");

                    //水泵
                    if(rxBUF[5]>=0)
                        tvperiod_pump.setText(getResources().getString(R.string.period_pump)+Integer.toString(rxBUF[5]*10)+"ms");
                    else
                        tvperiod_pump.setText(getResources().getString(R.string.period_pump)+Integer.toString((rxBUF[5]+256)*10)+"ms");

                    //电压

                    if(rxBUF[4]>=0)
                        temfloat=rxBUF[4]/(float)5;
                    else
                        temfloat=(rxBUF[4]+256)/(float)5;

                    // Voltage is byte 4 divided by 5 with one decimal, so 45 shows as "9.0v" and
                    // 0xB4 (180) shows as "36.0v".
                    DecimalFormat dec = new DecimalFormat("0.0");
                    strLog = dec.format(temfloat);
                    tvplug_ad.setText(getResources().getString(R.string.plug_ad)+strLog+"v");
                }
            }

            // Resetting the fill level lets the next chunk schedule a fresh parse.
            rxCount = 0;
        }
    };

    /**
     * Bound with BIND_AUTO_CREATE; mService stays null until onServiceConnected, and every send
     * path dereferences it.
     */
    private void Init_service(){
        LogUtils.d("Init_service");
        Intent bindIntent = new Intent(this, UartService.class);
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Lists the five UartService actions that the receiver's branches test for.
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

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The cast assumes UartService returns its LocalBinder from onBind.
            mService = ((UartService.LocalBinder) rawBinder).getService();
            LogUtils.d("uart服务对象：" + String.valueOf(mService));
            // If initialize fails, the screen closes. Otherwise one AT command is written as UTF-8
            // bytes right after binding.
            if (!mService.initialize()) {
                LogUtils.d("创建蓝牙适配器失败");
                finish();
            } else {
                try {
                    mService.writeRXCharacteristic("AT+GIOOUT=1\r\n".getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            // Cleared so a later send would find no service object.
            mService = null;
        }
    };

    /**
     * Registered without a handler, so onReceive runs on the main thread, like runRX. This lets
     * both share rxBUF and rxCount without locking.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(UartService.ACTION_GATT_CONNECTED)) {
                LogUtils.d("BroadcastReceiver:" + "ACTION_GATT_CONNECTED");
                Utils.longToStringHHmmss(System.currentTimeMillis());
                mState = UART_PROFILE_CONNECTED;
            }

            if (action.equals(UartService.ACTION_GATT_DISCONNECTED)) {
                LogUtils.d("BroadcastReceiver:" + "ACTION_GATT_DISCONNECTED");
                Utils.longToStringHHmmss(System.currentTimeMillis());
                mState = UART_PROFILE_DISCONNECTED;
                // On disconnect the service is closed as well as marking the state.
                mService.close();
            }

            if (action.equals(UartService.ACTION_DATA_AVAILABLE)) {
                if(blThisActive){
                    final byte[] txValue = intent.getByteArrayExtra(UartService.EXTRA_DATA);
                    if(txValue!=null){
                        // The first chunk of a frame schedules the parse; chunks arriving within
                        // 200 ms are joined into the same frame.
                        if(rxCount==0){
                            hdRX.postDelayed(runRX,200);
                        }
                        // Copying stops at 300 bytes; the rest of the chunk is dropped.
                        for(int i=0;i<txValue.length&&rxCount<rxBUF.length;i++){
                            rxBUF[rxCount]=txValue[i];
                            rxCount++;
                        }
                    }
                }
            }

            if (action.equals(UartService.ACTION_GATT_SERVICES_DISCOVERED)) {
                // Notifications are turned on once services are discovered, and incoming data then
                // arrives as ACTION_DATA_AVAILABLE.
                mService.enableTXNotification();
            }

            if (action.equals(UartService.DEVICE_DOES_NOT_SUPPORT_UART)){
                mService.disconnect();
            }

        }
    };


    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("  onStart()" + "");
    }
    @Override
    protected void onResume() {
        super.onResume();
        blThisActive=true;
        LogUtils.d("  onResume()" + "");
        // Keeps the screen on while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d("  onPause()" + "");
    }
    @Override
    protected void onDestroy() {
        // Each release sits in its own try so a failure in one still lets the other run.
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
        // Drops any pending pump round so no further frames go out after destroy.
        hdPump.removeCallbacks(runPump);
        blThisActive=false;
        LogUtils.d("  onDestroy()" + "");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("  onRestart()" + "");
    }

    /**
     * Posts the text to mHandler so list updates happen on the main looper; 1 marks received data.
     */
    private void toMessage(String text,int what){//what    1:接收
        Message msg=new Message();
        msg.what=what;
        msg.obj=text;
        mHandler.sendMessage(msg);
    }

    /**
     * Accepts digits with at most one '.'; empty text, signs and a second '.' are rejected. "12."
     * is rejected because the trailing-dot test runs on digit characters, but "." alone passes,
     * and convertToFloat then returns 0.
     */
    public boolean isNumeric(String str){
        boolean numeric=false;
        if(str.length()>0){
            numeric=true;
            int intDian=0;
            for(int i=0;i<str.length();i++){
                if ((str.charAt(i)=='.')&&(intDian==0)){
                    intDian++;
                }else if(!Character.isDigit(str.charAt(i))) {
                    numeric=false;
                    break;
                }else if (str.charAt(str.length()-1)=='.') {
                    numeric=false;
                    break;
                }

            }
        }

        return numeric;
    }

    /**
     * Returns defaultValue for null or empty text and for anything Float.parseFloat rejects.
     */
    public static float convertToFloat(String value,float defaultValue){
        if(TextUtils.isEmpty(value)){
            //判断字符串是否为空
            return defaultValue;
        }
        try{
            return Float.parseFloat(value);
        }catch(Exception e){
            return defaultValue;
        }
    }

    /**
     * Builds "AT+DATA=<len>," followed by the raw bytes and then CR LF. A 17-byte source gives an
     * 11-byte prefix, "AT+DATA=17,", for 30 bytes in total.
     */
    private byte[] ATtoByte(byte[] source){
        byte[] b={0x00};
        byte[] a={0x0d};
        byte[] c={0x0a};

        try{
            int intSource=source.length;
            String strATData="AT+DATA="+Integer.toString(intSource)+",";

            byte[] m=strATData.getBytes("UTF-8");

            byte[] value=new byte[m.length+intSource+2];
            for(int i=0;i<m.length;i++){
                value[i]=m[i];
            }

            for(int j=m.length;j<m.length+intSource;j++){
                value[j]=source[j-m.length];
            }

            value[m.length+intSource]=a[0];
            value[m.length+intSource+1]=c[0];

            return value;

        } catch (UnsupportedEncodingException e){
            e.printStackTrace();
        }

        // The one-byte result is returned only if getBytes throws. UTF-8 is a charset every Java
        // platform must support.
        return b;
    }


}
