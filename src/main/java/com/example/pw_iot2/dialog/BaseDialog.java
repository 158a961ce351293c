/*
 * Provides a dialog without a title bar and a generic builder for subclass builders to extend. A
 * subclass inflates its layout through setContentView and configures views found with
 * findViewById. create then builds a fresh dialog from the stored view and cancel flags. The
 * builder keeps the last dialog it created, so dismiss and getDialog act on that one.
 */
package com.example.pw_iot2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

/**
 * 对话框基类；子类的 Builder 设置内容后用 create() 或 show() 得到对话框
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * 每个设置方法都返回子类自己的 Builder，方便链式调用
     */
    @SuppressWarnings("unchecked")
    public static class Builder<B extends Builder<?>> {

        private final Context mContext;
        private View mContentView;
        private boolean mCancelable = true;
        private boolean mCanceledOnTouchOutside = true;
        /**
         * Set only by create. Before the first create, dismiss does nothing and getDialog returns
         * null.
         */
        private BaseDialog mDialog;

        public Builder(Context context) {
            mContext = context;
        }

        public B setContentView(@LayoutRes int id) {
            // Inflates against a throwaway FrameLayout so the root's layout parameters apply,
            // without attaching it. This must run before findViewById, which searches this view.
            mContentView = LayoutInflater.from(mContext).inflate(id, new FrameLayout(mContext), false);
            return (B) this;
        }

        public B setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return (B) this;
        }

        public B setCanceledOnTouchOutside(boolean cancel) {
            mCanceledOnTouchOutside = cancel;
            return (B) this;
        }

        public String getString(int id) {
            return mContext.getString(id);
        }

        public <V extends View> V findViewById(@IdRes int id) {
            return mContentView.findViewById(id);
        }

        public BaseDialog create() {
            // Each call makes a new dialog around the same content view and replaces the one
            // dismiss targets.
            mDialog = new BaseDialog(mContext);
            mDialog.setContentView(mContentView);
            mDialog.setCancelable(mCancelable);
            // Touch-outside canceling applies only when the dialog is cancelable.
            // setCancelable(false) with the outside flag left at its default of true still yields
            // false.
            mDialog.setCanceledOnTouchOutside(mCancelable && mCanceledOnTouchOutside);
            return mDialog;
        }

        public BaseDialog show() {
            BaseDialog dialog = create();
            dialog.show();
            return dialog;
        }

        public BaseDialog getDialog() {
            return mDialog;
        }

        public void dismiss() {
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
}
