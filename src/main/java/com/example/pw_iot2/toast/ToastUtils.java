/*
 * init stores the application and creates a ToastStrategy only the first time, then registers the
 * application and binds the style again on every call. Each show overload reduces to
 * show(CharSequence), which filters the text and hands it to the strategy. init must run before
 * any show, because show uses sToastStrategy and the resource-id overload uses sApplication.
 */
package com.example.pw_iot2.toast;

import android.app.Application;
import android.util.Log;

import androidx.annotation.StringRes;

/**
 * Toast 工具类：init 之后任何线程都可以调用 show
 */
public final class ToastUtils {

    private static Application sApplication;
    private static IToastStrategy sToastStrategy;
    private static IToastInterceptor sToastInterceptor;
    /** 调试模式下每条 Toast 都写入日志 */
    private static boolean sDebugMode;

    private ToastUtils() {
    }

    public static void init(Application application, IToastStyle<?> style) {
        sApplication = application;
        // A strategy set earlier is kept, so a second init only rebinds the application and the
        // style.
        if (sToastStrategy == null) {
            sToastStrategy = new ToastStrategy();
        }
        sToastStrategy.registerStrategy(application);
        sToastStrategy.bindStyle(style);
    }

    public static void setDebugMode(boolean debug) {
        sDebugMode = debug;
    }

    public static void setInterceptor(IToastInterceptor interceptor) {
        sToastInterceptor = interceptor;
    }

    /**
     * 空文本不显示；拦截器返回 true 时也不显示
     */
    public static void show(CharSequence text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (sToastInterceptor != null && sToastInterceptor.intercept(text)) {
            return;
        }
        if (sDebugMode) {
            Log.d("ToastUtils", text.toString());
        }
        sToastStrategy.showToast(text);
    }

    public static void show(@StringRes int id) {
        // The resource text goes through the same filters, so an empty string resource shows
        // nothing.
        show(sApplication.getResources().getText(id));
    }

    public static void show(Object object) {
        // A null object is shown as the four-letter text null, not dropped like a null
        // CharSequence; any other object shows its toString.
        show(object != null ? object.toString() : "null");
    }
}
