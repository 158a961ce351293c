/*
 * Holds the process-wide application object and the shared objects that activities reach through
 * it. onCreate runs once in each process of the app. It first publishes the static instance and
 * creates the BLE send service, then sets up logging and crash reporting. It builds the AppCache
 * only in the main process, where the process name equals the package name, so getAppCache returns
 * null in any other process. Toast styling and database setup come last.
 */
package com.example.pw_iot2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.db.DbHelper;
import com.example.pw_iot2.model.AppCache;
import com.example.pw_iot2.service.BleDataSendService;
import com.example.pw_iot2.toast.ToastLogInterceptor;
import com.example.pw_iot2.toast.ToastStyle;
import com.example.pw_iot2.toast.ToastUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class App extends Application {

    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static App instance = null;
    /**
     * Kept as given, but the getter turns null or empty into "", so callers never receive null.
     */
    private String latestNotSupportDeviceMac = null;
    private BleDataSendService bleDataSendService = null;
    /**
     * Built only in the main process; in every other process it stays null.
     */
    private AppCache appCache = null;

    public static App getInstance() {
        return instance;
    }

    public String getLatestNotSupportDeviceMac() {
        return TextUtils.isEmpty(latestNotSupportDeviceMac) ? "" : latestNotSupportDeviceMac;
    }

    public void setLatestNotSupportDeviceMac(String latestNotSupportDeviceMac) {
        this.latestNotSupportDeviceMac = latestNotSupportDeviceMac;
    }

    public BleDataSendService getBleDataSendService() {
        return bleDataSendService;
    }

    public AppCache getAppCache() {
        return appCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.w("Application", "onCreate...");
        // Assigned before any other setup, so getInstance is already non-null for everything that
        // runs later in onCreate.
        instance = this;
        bleDataSendService = new BleDataSendService(this);
        //LogUtils 配置
        LogUtils.getLogConfig()
                .configAllowLog(true)
                .configTagPrefix("HaoKe-->")
                .configShowBorders(false)
                .configLevel(1);

        LogUtils.e("Application onCreate()...");
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        // Can be null when the current pid is not found in the running-process list; then no
        // branch below runs and AppCache is not created.
        String processName = getProcessName(this, android.os.Process.myPid());
        LogUtils.e("Package名字：" + this.getPackageName());
        LogUtils.e("Process名字：" + processName);
        if (processName != null) {
            // The main process is the one whose name equals the package name; named sub-processes
            // carry a ":suffix" and only log here.
            if (processName.equals(this.getPackageName())) {
                LogUtils.e("默认进程启动了：" + processName);
                appCache = new AppCache(this);
            } else if (processName.contains(":pushcore")) {
                LogUtils.e("？？？？？？");
            } else if (processName.contains(":leakcanary")) {
                LogUtils.e("启动了OOM检测服务");
            } else if (processName.contains(":vitamio")) {
                LogUtils.e("启动了视频服务");
            }
        }

        ToastUtils.init(this, new ToastStyle());
        ToastUtils.setDebugMode(false);
        ToastUtils.setInterceptor(new ToastLogInterceptor());

        // The database is initialised for every process, whatever branch the process-name check
        // took.
        DbHelper.getInstance().initGreenDao(this);
    }

    //获取进程的名字
    public String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // The system may return null instead of an empty list, so this returns null rather than
        // looping over nothing.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        // Reached when no running process has the given pid.
        return null;
    }
}
