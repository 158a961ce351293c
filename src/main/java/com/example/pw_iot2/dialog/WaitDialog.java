/*
 * Builds a progress dialog that cannot be canceled by default, whose only setting is its message
 * text. It is shown and dismissed through the base builder.
 */
package com.example.pw_iot2.dialog;

import android.content.Context;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.example.pw_iot2.R;

/**
 * 等待对话框：转圈和一行文字，默认不能取消
 */
public final class WaitDialog {

    public static final class Builder extends BaseDialog.Builder<Builder> {

        private final TextView mMessageView;

        public Builder(Context context) {
            super(context);
            setContentView(R.layout.wait_dialog);
            // Back key and outside touch cannot close it. Unless setCancelable(true) is called
            // later, only dismiss closes it.
            setCancelable(false);
            mMessageView = findViewById(R.id.tv_wait_message);
        }

        public Builder setMessage(@StringRes int id) {
            return setMessage(getString(id));
        }

        public Builder setMessage(CharSequence text) {
            mMessageView.setText(text);
            return this;
        }
    }
}
