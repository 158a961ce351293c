/*
 * showToast queues each text onto a main-thread Handler. handleMessage cancels the previous toast,
 * builds a new one from the bound style and shows it. registerStrategy and bindStyle must both
 * have run before the first message is handled, because createToast reads mApplication and
 * mToastStyle.
 */
package com.example.pw_iot2.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * 默认 Toast 处理策略：在主线程显示，新的 Toast 替换正在显示的一个
 */
public class ToastStrategy implements IToastStrategy {

    /** 长文本用长时显示 */
    private static final int LONG_TEXT_LENGTH = 20;

    private Application mApplication;
    private IToastStyle<?> mToastStyle;
    private IToast mToast;

    /**
     * Bound to the main looper, so showToast may be called from any thread while the toast itself
     * is always built and shown on the main thread.
     */
    private final Handler mHandler = new SafeHandler(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mToast != null) {
                mToast.cancel();
            }
            CharSequence text = (CharSequence) msg.obj;
            // A new toast is built for every text instead of reusing the cancelled one.
            mToast = createToast(mApplication);
            mToast.setText(text);
            // A 21-character text shows with LENGTH_LONG; a text of exactly 20 characters still
            // shows with LENGTH_SHORT.
            mToast.setDuration(text.length() > LONG_TEXT_LENGTH ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            mToast.show();
        }
    });

    @Override
    public void bindStyle(IToastStyle<?> style) {
        mToastStyle = style;
    }

    @Override
    public void registerStrategy(Application application) {
        mApplication = application;
    }

    @Override
    public IToast createToast(Application application) {
        SystemToast toast = new SystemToast(application);
        toast.setView(mToastStyle.createView(application));
        toast.setGravity(mToastStyle.getGravity(), mToastStyle.getXOffset(), mToastStyle.getYOffset());
        toast.setMargin(mToastStyle.getHorizontalMargin(), mToastStyle.getVerticalMargin());
        return toast;
    }

    @Override
    public void showToast(CharSequence text) {
        // Dropping queued what-0 messages first means that a burst of calls made before the main
        // thread runs shows only the last text.
        mHandler.removeMessages(0);
        mHandler.sendMessage(mHandler.obtainMessage(0, text));
    }

    @Override
    public void cancelToast() {
        // Both the queued text and the toast already on screen are removed.
        mHandler.removeMessages(0);
        if (mToast != null) {
            mToast.cancel();
        }
    }
}
