package com.example.pw_iot2.utils;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the pages and the BLE services.
 */
public class Utils {

    private static final int DEFAULT_CLICK_INTERVAL = 500;
    /** Time of the last click let through; 0 until the first one. */
    private static long lastClickTime = 0;

    /**
     * CRC-16/MODBUS (polynomial 0xA001 reflected, initial value 0xFFFF) of buf[0..len-1]. Returns
     * {high byte, low byte}, the order in which the frames carry it at bytes 15 and 16.
     */
    public static byte[] setParaCRC(byte[] buf, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= buf[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return new byte[]{(byte) (crc >> 8), (byte) crc};
    }

    /**
     * Lower-case hex of each byte without leading zeros, separated by single spaces: 01 04 0C 03
     * gives "1 4 c 3".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Integer.toHexString(b & 0xFF));
        }
        return sb.toString();
    }

    public static String longToStringHHmmss(long millis) {
        return longTimeToString(millis, "HH:mm:ss");
    }

    /**
     * A null pattern gives "yyyy-MM-dd HH:mm:ss".
     */
    public static String longTimeToString(long millis, String pattern) {
        return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern, Locale.getDefault())
                .format(new Date(millis));
    }

    public static boolean isFastDoubleClick() {
        return isFastDoubleClick(DEFAULT_CLICK_INTERVAL);
    }

    /**
     * True when the last click let through was less than ms ago; such a click is ignored and does
     * not restart the interval.
     */
    public static synchronized boolean isFastDoubleClick(int ms) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < ms) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    /**
     * The app's download folder for firmware and images, created if missing.
     */
    public static String getDownloadFilePath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The heater's total working hours, carried in three bytes, high byte first.
     */
    public static String getMachineTotalWorkHours(int high, int middle, int low) {
        return String.valueOf((high << 16) | (middle << 8) | low);
    }

    /**
     * Combustion-fan motor type: the high nibble of byte 8 ("1" brushed, "4" or "8" levels).
     */
    public static String getFanTypeZhuRan(byte fanTypes) {
        return String.valueOf((fanTypes >> 4) & 0x0F);
    }

    /**
     * Warm-air fan motor type: the low nibble of byte 8 ("1" brushed, "4" or "8" levels).
     */
    public static String getFanTypeNuanFeng(byte fanTypes) {
        return String.valueOf(fanTypes & 0x0F);
    }

    /**
     * The fuel name for a product code: 38 and 39 are the gas (LPG) heaters, every other product
     * burns diesel.
     */
    public static String getMachineFuelType(String produceware, Context context) {
        String code = produceware == null ? "" : produceware.trim();
        if ("38".equals(code) || "39".equals(code)) {
            return context.getString(R.string.LPG);
        }
        return context.getString(R.string.Diesel);
    }

    /**
     * Logs the method that called the caller of this method.
     */
    public static void logLastLevelCallMethodInfo() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 this method, 2 the caller, 3 the caller's caller
        if (stack.length > 3) {
            StackTraceElement caller = stack[2];
            StackTraceElement origin = stack[3];
            LogUtils.v("%s.%s() <- %s.%s():%s", simpleName(caller.getClassName()), caller.getMethodName(),
                    simpleName(origin.getClassName()), origin.getMethodName(), origin.getLineNumber());
        }
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
