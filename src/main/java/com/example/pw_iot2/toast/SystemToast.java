/*
 * Extends the platform Toast but keeps a reference to the message view inside the custom view, so
 * setText writes into the styled view.
 */
package com.example.pw_iot2.toast;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 系统 Toast，显示样式创建的 View
 */
final class SystemToast extends Toast implements IToast {

    private TextView mMessageView;

    SystemToast(Application application) {
        super(application);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        // A bare TextView is used directly; any other view needs a child with id
        // android.R.id.message.
        mMessageView = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.message);
    }

    @Override
    public void setText(CharSequence text) {
        // setView must run first; ToastStrategy.createToast does so before returning the toast.
        mMessageView.setText(text);
    }
}
