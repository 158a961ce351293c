/*
 * Base class for the app's screens, sharing connection timing fields, the UART service handle and
 * device info strings with its subclasses. Its helpers show toasts from any thread by moving to
 * the UI thread when needed. Product info, BLE info and the chosen language are kept in shared
 * preferences, the first two as Gson JSON, and each reader returns null or a default when the
 * stored data is missing or incomplete. getResources pins the font scale to 1.0, and
 * bleHandshakeRunnable sends a silent handshake through the app-wide BleDataSendService using this
 * activity's mService.
 */
package com.example.pw_iot2.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.App;
import com.example.pw_iot2.R;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.model.BleInfo;
import com.example.pw_iot2.model.Const;
import com.example.pw_iot2.model.ProduceInfo;
import com.example.pw_iot2.service.RespCallback;
import com.example.pw_iot2.service.UartService;
import com.example.pw_iot2.utils.PrefsUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity {
    public static final String tag = "BaseActivity";
    public static final String ACTION_isHostMachineUpgradeFinished = "com.example.pw_iot2.ACTION_isHostMachineUpgradeFinished";

    protected Handler baseHandler = new Handler(Looper.getMainLooper());
    protected long lastConnectTime = 0; //上次连接的时间
    /**
     * In milliseconds: 2 * 1000 = 2000, so two seconds is the shortest gap meant between
     * connection attempts measured from lastConnectTime.
     */
    protected long minConnectPeriod = 2 * 1000;//连接的最小间隔时间
    protected String totalWorkHours = "";//小时数
    protected String bleSoftwareVersion = "";//版本
    protected String bleProductVersion = "";//产品版本
    protected String fanType_ZhuRan = "";
    protected String fanType_NuanFeng = "";

    protected boolean isNeedResendBleHandShake = false;
    protected UartService mService = null;

    protected boolean isHostMachineUpgradeFinished = false;//主机是否升级完成。 true：升级完成。false：正在升级
    protected Animation animationForBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.w("onCreate...--->>>"+this);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Activity was brought to front and not created,
            // Thus finishing this will get us to the last viewed activity
            finish();
            // Returning here skips the animation load, so animationForBtn stays null for an
            // activity finished this way.
            return;
        }

        // Loaded with the application context, and kept for subclasses to start on buttons.
        animationForBtn = AnimationUtils.loadAnimation(BaseActivity.this.getApplicationContext(), R.anim.window_scale_out2);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the toast directly on the main thread and otherwise posts it with runOnUiThread; any
     * exception is printed and swallowed, so a failed toast never reaches the caller.
     */
    protected void toastShort(String showMsg){
        try {
            if (isMainThread()) {
                Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_SHORT).show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void toastLong(String showMsg){
        try {
            if (isMainThread()) {
                Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_LONG).show();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), showMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty parameter map and hands the raw response string to callback, which may be
     * null. If callback.success throws, the exception is caught and callback.failed is called as
     * well, so one request can reach both methods.
     */
    protected void getAppVersion(OkHttpUtils.OkHttpCallback callback) {
        HashMap<String, String> authMaps = new HashMap<>();
        LogUtils.i("HTTP ready :: " + "接口：URL_GET_APP_VERSION");
        OkHttpUtils.getClient(getApplicationContext()).post("https://www.vendor.example/home/getAppVersion_CH57X", authMaps
                , new OkHttpUtils.OkHttpCallback() {
                    @Override
                    public void success(String res) {
                        try {
                            LogUtils.i("接口：URL_GET_APP_VERSION" + " res:: " + res);
                            if (callback != null)
                                callback.success(res);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.failed(e);
                            LogUtils.w("接口：URL_GET_APP_VERSION" + " res::" + e.getMessage());
                        }
                    }

                    @Override
                    public void failed(Exception e) {
                        e.printStackTrace();
                        if (callback != null)
                            callback.failed(e);
                        LogUtils.w("接口：URL_GET_APP_VERSION" + " res::" + e.getMessage());
                    }
                });

    }

    //设置语言
    protected void setLocal(String language) {
        // Changes the JVM default locale and the base context's resources. Only views and strings
        // loaded after this call pick up the new language.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, null);
    }

    /**
     * Returns null when nothing is stored, when the JSON cannot be parsed, or when either the
     * firmware version or the product version is empty. Only a record holding both values is
     * returned.
     */
    protected ProduceInfo getPrefsProduceInfo() {
        String produceInfoJson = PrefsUtils.getStringPrefs(Const.PREF_PRODUCE_INFO, this.getApplicationContext(), "");
        try{
            if (!TextUtils.isEmpty(produceInfoJson)) {
                Gson gson = new Gson();
                ProduceInfo produceInfo = gson.fromJson(produceInfoJson, ProduceInfo.class);
                if (produceInfo != null) {
                    if (!TextUtils.isEmpty(produceInfo.getFirmwareVersion()) && !TextUtils.isEmpty(produceInfo.getProduceVersion()))
                        return produceInfo;
                    else
                        return null;
                } else
                    return null;
            } else
                return null;
        }catch (JsonSyntaxException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Overwrites the single stored record; if either version passed here is empty,
     * getPrefsProduceInfo will later treat the record as absent.
     */
    protected void storePorduceInfo(String firmwareVersion, String produceVersion, String updateFinishStatus) {
        ProduceInfo produceInfo = new ProduceInfo();
        produceInfo.setFirmwareVersion(firmwareVersion);
        produceInfo.setProduceVersion(produceVersion);
        produceInfo.setUpdateFinishStatus(updateFinishStatus);

        Gson gson = new Gson();
        String produceInfoJson = gson.toJson(produceInfo);
        PrefsUtils.storePrefs(Const.PREF_PRODUCE_INFO, produceInfoJson, this.getApplicationContext());
    }

    /**
     * Returns null unless stored JSON exists and holds a non-empty device MAC.
     */
    protected BleInfo getBleInfo() {
        String bleInfoJson = PrefsUtils.getStringPrefs(Const.PREF_BLE_INFO, this.getApplicationContext(), "");

        if (!TextUtils.isEmpty(bleInfoJson)) {
            Gson gson = new Gson();
            BleInfo bleInfo = gson.fromJson(bleInfoJson, BleInfo.class);
            if (bleInfo != null) {
                if (!TextUtils.isEmpty(bleInfo.getDeviceMac()))
                    return bleInfo;
                else
                    return null;
            } else
                return null;
        } else
            return null;
    }

    /**
     * A stored language is returned as stored if it matches any entry of Const.LANGUAGES
     * case-insensitively, and otherwise LANGUAGES[1] is used. With nothing stored, the system
     * locale decides. For example, zh_CN gives LANGUAGES[0], fr_FR gives LANGUAGES[1], and a null
     * locale gives LANGUAGES[0].
     */
    protected String getUserPrefsLanguage() {
        String language = PrefsUtils.getStringPrefs(Const.PREF_USER_SELECTED_LANGUAGE, this.getApplicationContext(), "");

        if (!TextUtils.isEmpty(language)) {
            boolean supported = false;
            for (int i = 0; i < Const.LANGUAGES.length; ++i) {
                if (Const.LANGUAGES[i].equalsIgnoreCase(language)) {
                    supported = true;
                    break;
                }
            }
            return supported ? language : Const.LANGUAGES[1];
        } else {
            Locale sysLocale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On N and later, the first entry of the user's locale list is used rather than
                // the JVM default.
                sysLocale = LocaleList.getDefault().get(0);
            } else {
                sysLocale = Locale.getDefault();
            }
            return sysLocale != null && !sysLocale.getLanguage().equalsIgnoreCase("zh") ? Const.LANGUAGES[1] : Const.LANGUAGES[0];
        }
    }

    protected void storeUserPrefsLanguage(String language) {
        PrefsUtils.storePrefs(Const.PREF_USER_SELECTED_LANGUAGE, language, this.getApplicationContext());
    }

    protected boolean isMainThread() {
        // False on threads that have no looper, because myLooper returns null there.
        return Looper.getMainLooper() != null && Looper.getMainLooper() == Looper.myLooper();
    }


    /**
     * Every resource lookup forces fontScale back to 1.0, so the system font-size setting cannot
     * resize the layouts. For example, a user scale of 1.15 is reset to 1.0. The configuration is
     * only rewritten when the scale differs, which avoids repeated updates.
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                if (config.fontScale != 1.0f) {
                    config.fontScale = 1.0f;
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }
            }
        }
        return res;
    }


    /**
     * Sends the silent handshake through the shared BleDataSendService with this activity's
     * current mService. Success and failure are only logged, and no activity state changes.
     */
    protected Runnable bleHandshakeRunnable = new Runnable() {
        @Override
        public void run() {
            ((App) getApplication()).getBleDataSendService().sendBleHandshakeSilent(mService, new RespCallback() {
                @Override
                public void onSuccess(String orderType) {
                    LogUtils.v(" execute 静默握手：0x03 ok....");
                }

                @Override
                public void onFailure(String message) {
                    LogUtils.w(" execute 静默握手：0x03 fail....");
                }
            });
        }
    };
}
