/*
 * Builds a message dialog with confirm and cancel buttons on top of the base builder. The
 * constructor inflates the layout and binds its four text views, and the setters change text or
 * visibility in place before create or show. One click handler serves both buttons. A click
 * dismisses the dialog, then tells the listener which button was pressed and passes it the dialog
 * the builder last created.
 */
package com.example.pw_iot2.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.example.pw_iot2.R;

/**
 * 消息对话框：标题、消息、确定和取消按钮
 */
public final class MessageDialog {

    public static final class Builder extends BaseDialog.Builder<Builder> implements View.OnClickListener {

        /**
         * Optional; with no listener, either button only closes the dialog.
         */
        private OnListener mListener;

        private final TextView mTitleView;
        private final TextView mMessageView;
        private final TextView mCancelView;
        private final TextView mConfirmView;

        public Builder(Context context) {
            super(context);
            // Must run before the findViewById calls below, which search the view inflated here.
            setContentView(R.layout.message_dialog);
            mTitleView = findViewById(R.id.tv_message_title);
            mMessageView = findViewById(R.id.tv_message_message);
            mCancelView = findViewById(R.id.tv_message_cancel);
            mConfirmView = findViewById(R.id.tv_message_confirm);
            mCancelView.setOnClickListener(this);
            mConfirmView.setOnClickListener(this);
        }

        public Builder setTitle(@StringRes int id) {
            return setTitle(getString(id));
        }

        public Builder setTitle(CharSequence text) {
            mTitleView.setText(text);
            // A null or empty title hides the title view, so setTitle("") removes that line rather
            // than showing it blank.
            mTitleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            return this;
        }

        public Builder setMessage(@StringRes int id) {
            return setMessage(getString(id));
        }

        public Builder setMessage(CharSequence text) {
            mMessageView.setText(text);
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            mMessageView.setGravity(gravity);
            return this;
        }

        public Builder setConfirm(@StringRes int id) {
            return setConfirm(getString(id));
        }

        public Builder setConfirm(CharSequence text) {
            mConfirmView.setText(text);
            return this;
        }

        public Builder setCancel(@StringRes int id) {
            return setCancel(getString(id));
        }

        public Builder setCancel(CharSequence text) {
            mCancelView.setText(text);
            return this;
        }

        public Builder setCancelButtonVisibility(boolean visible) {
            // Hiding cancel leaves confirm as the only button; back and outside touch still follow
            // the cancelable flags.
            mCancelView.setVisibility(visible ? View.VISIBLE : View.GONE);
            return this;
        }

        public Builder setListener(OnListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * 按下任一按钮都先关闭对话框，再通知监听器
         */
        @Override
        public void onClick(View v) {
            dismiss();
            if (mListener == null) {
                return;
            }
            // Compared by identity. Any other source, which here is only the cancel view, counts
            // as cancel.
            if (v == mConfirmView) {
                mListener.onConfirm(getDialog());
            } else {
                mListener.onCancel(getDialog());
            }
        }
    }

    /**
     * Has a single abstract method, so a lambda can serve as the listener, and cancel clicks are
     * then ignored by the default.
     */
    public interface OnListener {

        /** 点击确定 */
        void onConfirm(BaseDialog dialog);

        /** 点击取消 */
        default void onCancel(BaseDialog dialog) {
        }
    }
}
