/*
 * Builds command frames for a Bluetooth device, writes them through a UartService and reports the
 * outcome to a RespCallback. Every frame is 17 bytes except the older handshake frame. In those
 * frames byte 0 is 1, byte 1 selects the command, byte 2 is 12 and bytes 3 to 14 carry parameters
 * or zeros. Bytes 15 and 16 hold a check code that Utils.setParaCRC computes over the first 15
 * bytes. Success only means writeRXCharacteristic returned true, since no reply is read here, and
 * exceptions are caught and passed to onFailure rather than thrown. Only the handshake method
 * keeps state across calls: a counter that alternates between the 17-byte frame and a 10-byte
 * frame with no check code.
 */
package com.example.pw_iot2.service;

import android.content.Context;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.utils.Utils;

import java.util.Calendar;

/**
 * 蓝牙命令 下发 类封装
 */
public class BleDataSendService {
    private Context appContext;

    public BleDataSendService(Context context) {
        this.appContext = context;
    }
    /**
     * Counts handshake calls on this instance. sendBleHandshakeSilent uses it to pick the frame
     * type and resets it to 0 once it reaches 10, so it is 0 to 9 between calls.
     */
    private int handshakeCount = 0;

    /**
     * 返回调用者的类名，用于错误日志中定位调用位置
     */
    private String getCurrentMethodName() {
        // Stays empty if the stack lookup throws, for example when fewer than three frames are
        // reported.
        String currentMethodCallName = "";
        try {
            // Only the class name is taken, and frame 2 lies within this class for the calls made
            // here. Every message therefore carries the same class name, not the calling method's
            // name.
            String classNameStr = Thread.currentThread().getStackTrace()[2].getClassName();
            currentMethodCallName = (classNameStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentMethodCallName;
    }


    /**
     * 设置工作参数
     *
     * @param WM  工作模式 (见 WORK_MODE)
     * @param RR  风暖加热等级
     * @param T1S 房暖车内设定温度
     * @param RWS 热水温度 (见 WATER_TEMP)
     * @param R2  加热时间
     * @param R3  加热时间 分钟
     */

    public void setWorkParameter(UartService mService, int WM, int RR, int T1S, int RWS, int R2, int R3, final RespCallback callback) {
        // A null or disconnected service is reported as onFailure("0") with no frame built. Any
        // exception further on is caught and passed to onFailure as text.
        try {

            Utils.logLastLevelCallMethodInfo();
            // The short-circuit keeps isConnected from being called on a null service.
            if ((mService == null) || (mService.isConnected() == false)) {
                callback.onFailure("0");
                LogUtils.v(getCurrentMethodName() + " 设置工作参数失败 UartService 已断开连接");
                return;
            }
            // Becomes 1 only when the write returns true; it is the sole input to the success or
            // failure choice below.
            int d = 0;
            // A byte cast keeps only the low 8 bits. For example, 200 becomes the byte -56 but
            // still goes out as 0xC8, and 300 becomes 44.
            byte wm = (byte) WM;// 工作模式
            byte rr = (byte) RR;// 风暖加热等级
            byte t1s = (byte) T1S;// 房暖车内设定温度
            byte rws = (byte) RWS;// 热水温度
            byte r2 = (byte) R2;// 加热时间
            byte r3 = (byte) R3;// 加热时间 分钟
            byte[] tempByte = new byte[17];
            // Header: 1, then command 4, then 12. The other 17-byte frames share this layout with
            // a different command byte.
            tempByte[0] = (byte) 0x1;
            tempByte[1] = (byte) 4;
            tempByte[2] = (byte) 12;
            tempByte[3] = wm;
            tempByte[4] = rr;
            tempByte[5] = t1s;
            tempByte[6] = rws;
            tempByte[7] = r2;
            tempByte[8] = r3;
            // Bytes 9 to 14 are padding. A new Java byte array is already all zero, so these
            // writes only make the layout explicit.
            tempByte[9] = (byte) 0;
            tempByte[10] = (byte) 0;
            tempByte[11] = (byte) 0;
            tempByte[12] = (byte) 0;
            tempByte[13] = (byte) 0;
            tempByte[14] = (byte) 0;
            // Each branch below zeroes the fields its mode does not use after the general fill.
            // Example: WM=4, RR=2, T1S=22 sends bytes 3 to 5 as 4, 0, 22, while RWS, R2 and R3
            // stay in bytes 6 to 8. Modes with no branch, such as 8 or 9, go out with every
            // argument as given.
            if (WM == 10) { // 关机
                // Clears bytes 4, 5 and 7 but leaves RWS in byte 6 and R3 in byte 8.
                tempByte[3] = wm;
                tempByte[4] = 0;
                tempByte[5] = 0;
                tempByte[7] = 0;
            }else if(WM == 6){// 风模式（换气）
                // Clears bytes 4 to 6, keeping R2 and R3 in bytes 7 and 8.
                tempByte[3] = wm;
                tempByte[4] = 0;
                tempByte[5] = 0;
                tempByte[6] = 0;
            }else if(WM == 7){// 加油模式
                tempByte[3] = wm;
                tempByte[4] = 0;
                tempByte[5] = 0;
            }else if(WM == 3){// 房暖 + 水暖
                // Writes the same values as the general fill, so this branch leaves the frame
                // unchanged.
                tempByte[3] = wm;
                tempByte[4] = rr;
                tempByte[5] = t1s;
            }  else if(WM == 4){// 房暖
                tempByte[3] = wm;
                tempByte[4] = 0;
                tempByte[5] = t1s;
            }   else if(WM == 5){// 水暖
                tempByte[3] = wm;
                tempByte[4] = rr;
                tempByte[5] = 0;
            }



            // The check code covers bytes 0 to 14, so it must be computed after every payload byte
            // is final. A byte changed afterwards would no longer match it.
            byte[] crc16_check_code = Utils.setParaCRC(tempByte, 15);
            tempByte[15] = crc16_check_code[0];//check code high 8
            tempByte[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            // The failure text joins the class name with the exception message, which prints as
            // "null" when the exception has none.
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }

    /**
     * 查询工作参数 01 05 0C 00 00 00 00 00 00 00 00 00 00 00 00 + CRC
     *
     * @param mService
     * @param callback
     */
    public void searchWorkParameter(UartService mService, final RespCallback callback) {
        // Same flow as setWorkParameter, but with command 5 and an all-zero payload.
        try {
            Utils.logLastLevelCallMethodInfo();
            if ((mService == null) || (mService.isConnected() == false)) {
                callback.onFailure("0");
                LogUtils.v(getCurrentMethodName() + " 查询工作参数失败 UartService 已断开连接");
                return;
            }
            int d = 0;
            byte[] tempByte = new byte[17];
            tempByte[0] = (byte) 0x1;
            tempByte[1] = (byte) 5;
            tempByte[2] = (byte) 12;
            tempByte[3] = (byte) 0;
            tempByte[4] = (byte) 0;
            tempByte[5] = (byte) 0;
            tempByte[6] = (byte) 0;
            tempByte[7] = (byte) 0;
            tempByte[8] = (byte) 0;
            tempByte[9] = (byte) 0;
            tempByte[10] = (byte) 0;
            tempByte[11] = (byte) 0;
            tempByte[12] = (byte) 0;
            tempByte[13] = (byte) 0;
            tempByte[14] = (byte) 0;

            // With bytes 3 to 14 all zero, this frame and its check code are identical on every
            // call.
            byte[] crc16_check_code = Utils.setParaCRC(tempByte, 15);
            tempByte[15] = crc16_check_code[0];//check code high 8
            tempByte[16] = crc16_check_code[1];//check code low 8

            d = mService.writeRXCharacteristic(tempByte) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }


    /**
     * Sends command 6 with an empty payload. It skips the call-site logging that setWorkParameter
     * does but keeps the connection check, so a null or disconnected service yields
     * onFailure("0").
     */
    public void readSensorInfo(UartService mService, final RespCallback callback) { //读取传感器信息
        try {
            if ((mService == null) || (mService.isConnected() == false)) {
                callback.onFailure("0");
                LogUtils.v(getCurrentMethodName() + " 读取传感器失败 UartService 已断开连接");
                return;
            }
            int d = 0;
            byte[] tempByte = new byte[17];
            tempByte[0] = (byte) 0x1;
            tempByte[1] = (byte) 6;
            tempByte[2] = (byte) 12;
            tempByte[3] = (byte) 0;
            tempByte[4] = (byte) 0;
            tempByte[5] = (byte) 0;
            tempByte[6] = (byte) 0;
            tempByte[7] = (byte) 0;
            tempByte[8] = (byte) 0;
            tempByte[9] = (byte) 0;
            tempByte[10] = (byte) 0;
            tempByte[11] = (byte) 0;
            tempByte[12] = (byte) 0;
            tempByte[13] = (byte) 0;
            tempByte[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte, 15);
            tempByte[15] = crc16_check_code[0];//check code high 8
            tempByte[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }



    /**
     * Codes for the WM argument of setWorkParameter. Only 3, 4, 5, 6, 7 and 10 get mode-specific
     * zeroing there; 8 and 9 pass every argument through.
     */
    public static class WORK_MODE {
        public static final int ROOM_AND_WATER_HOT_3     = 3;
        public static final int ROOM_HOT_4               = 4;
        public static final int WIND_6                   = 6;
        public static final int ADD_OIL_7                = 7;
        public static final int STOP_MACHINE_FLOW_8      = 8;
        public static final int MODE_9_                  = 9;
        public static final int SHUT_DOWN_10             = 10;
        public static final int WATER_HOT_5             = 5;
    }

    /**
     * Values for the RWS argument, which goes out in byte 6 unless wind mode 6 clears it.
     */
    public static class WATER_TEMP {
        public static final int NO_HOT_0      = 0;
        public static final int HOT_40C_1     = 1;
        public static final int HOT_60C_2     = 2;
        public static final int HOT_BOOST_3   = 3;

    }

    public static class ENERGY {
        public static final int FUEL_0               = 0;//Fuel
        public static final int FUEL_AND_ELEC1_1     = 1;//Fuel+Elec1
        public static final int FUEL_AND_ELEC2_2     = 2;//Fuel+Elec2
        public static final int ELEC1_3              = 3;//Elec1+Elec3
        public static final int ELEC2_4              = 4;//Elec2+Elec4
    }
    /**
     * 设置系统时间
     *
     * @param mService
     * @param callback
     * */
    public void syncDeviceTime(UartService mService, final RespCallback callback) {
        // Sends command 11 with the phone's current time. There is no connection check, so a null
        // service throws inside the try and is reported through onFailure.
        try {
            int d = 0;
            //  -----------------------------蓝牙同步系统时间----------------------------
            byte[] tempByte1 = new byte[17];

            tempByte1[0] = (byte) 0x1;
            tempByte1[1] = (byte) 11;

            tempByte1[2] = (byte) 12;

            // Calendar uses the default time zone, so the device receives local wall-clock time.
            // MONTH is zero-based, hence the +1 below.
            Calendar calendar = Calendar.getInstance();
            String year_String = String.valueOf(calendar.get(Calendar.YEAR));
            int month_int = calendar.get(Calendar.MONTH) + 1;
            int day_int = calendar.get(Calendar.DAY_OF_MONTH);
            int hour_int = calendar.get(Calendar.HOUR_OF_DAY);
            int minute_int = calendar.get(Calendar.MINUTE);
            int second_int = calendar.get(Calendar.SECOND);

            // The first two digits of a four-digit year go in byte 3 and the last two in byte 4,
            // each as a plain value from 0 to 99. A year string shorter than four characters makes
            // substring throw, which is reported through onFailure.
            int year1 = Integer.parseInt(year_String.substring(0, 2));
            int year2 = Integer.parseInt(year_String.substring(2, 4));

            byte year1_byte = (byte) year1;
            byte year2_byte = (byte) year2;
            tempByte1[3] = year1_byte;//20
            tempByte1[4] = year2_byte;//xx
            tempByte1[5] = (byte) month_int;  //month
            tempByte1[6] = (byte) day_int;//day
            tempByte1[7] = (byte) hour_int; // hour
            tempByte1[8] = (byte) minute_int; //minute
            tempByte1[9] = (byte) second_int;//second
            // Bytes 10 to 14 stay zero.
            tempByte1[10] = (byte) 0;
            tempByte1[11] = (byte) 0;
            tempByte1[12] = (byte) 0;
            tempByte1[13] = (byte) 0;
            tempByte1[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte1, 15);
            tempByte1[15] = crc16_check_code[0];//check code high 8
            tempByte1[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte1) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }

    /**
     * 从机故障信息 读取 下发
     *
     * @param mService
     * @param callback
     */
    public void readDeviceFaultInfo(UartService mService, final RespCallback callback) {
        // Command 8 with an empty payload. Like syncDeviceTime, it has no connection check and
        // relies on the catch to handle a null service.
        try {
            int d = 0;
            byte[] tempByte = new byte[17];
            tempByte[0] = (byte) 0x1;
            tempByte[1] = (byte) 8;
            tempByte[2] = (byte) 12;
            tempByte[3] = (byte) 0;
            tempByte[4] = (byte) 0;
            tempByte[5] = (byte) 0;
            tempByte[6] = (byte) 0;
            tempByte[7] = (byte) 0;
            tempByte[8] = (byte) 0;
            tempByte[9] = (byte) 0;
            tempByte[10] = (byte) 0;
            tempByte[11] = (byte) 0;
            tempByte[12] = (byte) 0;
            tempByte[13] = (byte) 0;
            tempByte[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte, 15);
            tempByte[15] = crc16_check_code[0];//check code high 8
            tempByte[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte) ? 1 : 0;
            if (callback != null) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }

    /**
     * 清除从机故障信息 下发
     *
     * @param mService
     * @param callback
     */
    public void clearDeviceFaultInfo(UartService mService, final RespCallback callback) {
        // Command 9. The frame is otherwise the same as the fault read, so only byte 1 and the
        // check code differ.
        try {
            int d = 0;
            byte[] tempByte = new byte[17];
            tempByte[0] = (byte) 0x1;
            tempByte[1] = (byte) 9;
            tempByte[2] = (byte) 12;
            tempByte[3] = (byte) 0;
            tempByte[4] = (byte) 0;
            tempByte[5] = (byte) 0;
            tempByte[6] = (byte) 0;
            tempByte[7] = (byte) 0;
            tempByte[8] = (byte) 0;
            tempByte[9] = (byte) 0;
            tempByte[10] = (byte) 0;
            tempByte[11] = (byte) 0;
            tempByte[12] = (byte) 0;
            tempByte[13] = (byte) 0;
            tempByte[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte, 15);
            tempByte[15] = crc16_check_code[0];//check code high 8
            tempByte[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte) ? 1 : 0;
            if (callback != null) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }


    /**
     * HOST请求升级文件，发送升级指令
     */
    public void hostSoftwareUpgradeCommand(UartService mService, final RespCallback callback) {
        // Command 12 with an empty payload, so bytes 1 and 2 both hold 12 in this frame.
        try {
            int d = 0;
            byte[] tempByte3 = new byte[17];
            tempByte3[0] = (byte) 0x1;
            tempByte3[1] = (byte) 12;
            tempByte3[2] = (byte) 12;
            tempByte3[3] = (byte) 0;
            tempByte3[4] = (byte) 0;
            tempByte3[5] = (byte) 0;
            tempByte3[6] = (byte) 0;
            tempByte3[7] = (byte) 0;
            tempByte3[8] = (byte) 0;
            tempByte3[9] = (byte) 0;
            tempByte3[10] = (byte) 0;
            tempByte3[11] = (byte) 0;
            tempByte3[12] = (byte) 0;
            tempByte3[13] = (byte) 0;
            tempByte3[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte3, 15);
            tempByte3[15] = crc16_check_code[0];//check code high 8
            tempByte3[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte3) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }


    /**
     * 蓝牙切换升级，发送升级指令
     *
     * @param mService
     * @param callback
     */
    public void bleSwitchUpgrade(UartService mService, final RespCallback callback) {
        // Command 15 with an empty payload, built and reported the same way as the other
        // zero-payload commands.
        try {
            int d = 0;
            byte[] tempByte3 = new byte[17];
            tempByte3[0] = (byte) 0x1;
            tempByte3[1] = (byte) 15;
            tempByte3[2] = (byte) 12;
            tempByte3[3] = (byte) 0;
            tempByte3[4] = (byte) 0;
            tempByte3[5] = (byte) 0;
            tempByte3[6] = (byte) 0;
            tempByte3[7] = (byte) 0;
            tempByte3[8] = (byte) 0;
            tempByte3[9] = (byte) 0;
            tempByte3[10] = (byte) 0;
            tempByte3[11] = (byte) 0;
            tempByte3[12] = (byte) 0;
            tempByte3[13] = (byte) 0;
            tempByte3[14] = (byte) 0;

            byte[] crc16_check_code = Utils.setParaCRC(tempByte3, 15);
            tempByte3[15] = crc16_check_code[0];//check code high 8
            tempByte3[16] = crc16_check_code[1];//check code low 8
            d = mService.writeRXCharacteristic(tempByte3) ? 1 : 0;
            if (callback != null ) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }


    /**
     * 发送蓝牙握手协议（静默）
     * 前5次使用新协议(ModBus)，之后5次使用旧10位协议，10次后重新计数
     *
     * @param mService
     * @param callback
     */
    public void sendBleHandshakeSilent(UartService mService , final RespCallback callback) {
        // Each connected call sends one frame and advances handshakeCount by one. Calling again is
        // all it takes to move through the alternating attempts.
        try {
            Utils.logLastLevelCallMethodInfo();
            // On a dead link the counter is left untouched, so the next connected call resumes the
            // sequence where it stopped.
            if ((mService == null) || (mService.isConnected() == false)) {
                callback.onFailure("0");
                LogUtils.d(getCurrentMethodName() + "{静默握手} 本次握手失败 UartService 已断开连接, mService= " + mService);
                return;
            }

            //需要尝试10次握手
            int d = 0;

            // Starting from a count of 0, calls 1–5 send the ModBus frame and calls 6–10 the old
            // frame; call 10 brings the count to 10 and resets it. That makes five frames of each
            // kind over ten calls.
            if (handshakeCount < 5) {
                // Command 3 in the 17-byte layout, with a zero payload and the usual check code.
                byte[] file_byte = new byte[17];
                file_byte[0] = (byte) 0x1;
                file_byte[1] = (byte) 3;// 握手
                file_byte[2] = (byte) 12;
                file_byte[3] = (byte) 0;
                file_byte[4] = (byte) 0;
                file_byte[5] = (byte) 0;
                file_byte[6] = (byte) 0;
                file_byte[7] = (byte) 0;
                file_byte[8] = (byte) 0;
                file_byte[9] = (byte) 0;
                file_byte[10] = (byte) 0;
                file_byte[11] = (byte) 0;
                file_byte[12] = (byte) 0;
                file_byte[13] = (byte) 0;
                file_byte[14] = (byte) 0;

                byte[] crc16_check_code = Utils.setParaCRC(file_byte, 15);
                file_byte[15] = crc16_check_code[0];
                file_byte[16] = crc16_check_code[1];
                // The pre-increment happens before the write, so the count advances even when the
                // write fails; the log shows the new count, 1 to 5.
                LogUtils.d("{静默握手} 若新协议(ModBus)准备5次握手，当前次数= %s", ++handshakeCount);
                d = mService.writeRXCharacteristic(file_byte) ? 1 : 0;
            } else if (handshakeCount >= 5 && handshakeCount < 10) {
                // 旧10位协议握手
                // Ten bytes with no CRC, unlike the 17-byte frames.
                byte[] handshakeData = {
                        (byte) 0XFE, (byte) 0XB1, (byte) 0XF0,  // HEADER:0xfe 0xb1 0xf0

                        (byte) 0xff, (byte) 0XFF, (byte) 0XFF, // 手机ID
                        (byte) 0xff, (byte) 0XFF, (byte) 0XFF, // 手机ID

                        (byte) 0x00,     // 模式
                };
                // Counted before the write the same way. Counts 5 to 9 on entry become 6 to 10
                // here.
                LogUtils.d("{静默握手} 若旧10位协议....准备X次握手，当前次数= %s", ++handshakeCount);
                d = mService.writeRXCharacteristic(handshakeData) ? 1 : 0;
            }
            // True only right after the fifth old-frame send, when the count reaches 10. Resetting
            // it here makes the next call start again with the 17-byte frame, whether or not any
            // write succeeded.
            if (handshakeCount >= 10) {//没有成功
                handshakeCount = 0;
                LogUtils.e("{静默握手} 握手协议 握手10次都失败了.....ERR....");
            }
            // Reports only the write made on this call; d stays 0 if no branch sent a frame.
            if (callback != null) {
                if (d == 1) {
                    callback.onSuccess("1");
                } else {
                    callback.onFailure(getCurrentMethodName() + " 失败 Maybe设备不支持");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(getCurrentMethodName() + " 失败, " + e.getMessage());
            }
        }
    }

}
