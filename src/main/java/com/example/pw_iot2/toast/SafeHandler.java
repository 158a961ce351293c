/*
 * Wraps another Handler so that a WindowManager.BadTokenException or IllegalStateException thrown
 * while it handles a message is printed instead of propagating.
 */
package com.example.pw_iot2.toast;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

/**
 * Toast处理者
 */
@SuppressLint("HandlerLeak")
final class SafeHandler extends Handler {

    /** 真正处理者 */
    private final Handler mHandler;

    SafeHandler(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void handleMessage(Message msg) {
        // Any other exception type still propagates to the caller.
        try {
            mHandler.handleMessage(msg);
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
