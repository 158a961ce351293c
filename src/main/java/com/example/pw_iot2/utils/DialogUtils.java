/*
 * Builds, shows and returns AlertDialog instances in one call. The full showAlert overload does
 * all the work, and the shorter overloads only fill in nulls, fixed texts and cancelable true
 * before delegating to it. showListItemDialog builds its own list dialog and reports the tapped
 * string through a RespCallback.
 */
package com.example.pw_iot2.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.WindowManager;

import com.example.pw_iot2.R;
import com.example.pw_iot2.service.RespCallback;

public class DialogUtils {

    /**
     * A null text leaves that part out, so its paired click listener is ignored; a non-null text
     * with a null listener still adds the button.
     */
    public static AlertDialog showAlert(Context context, String title, String message,
                                        String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
                                        String neutralButtonText, DialogInterface.OnClickListener neutralClickListener,
                                        String negativeButtonText, DialogInterface.OnClickListener negativeClickListener,
                                        DialogInterface.OnShowListener showListener,
                                        boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                                        DialogInterface.OnDismissListener dismissListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, positiveClickListener);
        }
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, neutralClickListener);
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, negativeClickListener);
        }
        builder.setCancelable(cancelable);
        // The cancel listener is attached only when cancelable is true, since otherwise back
        // presses and outside taps do not cancel the dialog.
        if (cancelable) {
            builder.setOnCancelListener(cancelListener);
        }
        AlertDialog alertDialog = builder.create();
        // Without an Activity the dialog needs a system window type
        if (!(context instanceof Activity))
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        // Both listeners go on the created dialog and may be null; they are set before show() so
        // the show listener also fires for this first display.
        alertDialog.setOnDismissListener(dismissListener);
        alertDialog.setOnShowListener(showListener);
        alertDialog.show();

        return alertDialog;
    }

    public static AlertDialog showAlert(Context context, String title, String message,
                                        String positiveButtonText, DialogInterface.OnClickListener positiveClickListener,
                                        String negativeButtonText, DialogInterface.OnClickListener negativeClickListener) {

        // Two-button form with no neutral button and no show, cancel or dismiss listener,
        // cancelable.
        return showAlert(context, title, message, positiveButtonText, positiveClickListener,
                null, null, negativeButtonText, negativeClickListener,
                null, true, null, null);

    }

    /**
     * Single-button notice whose button runs no listener.
     */
    public static AlertDialog showPrompt(Context context, String message, String positiveButtonText) {

        return showAlert(context, null, message, positiveButtonText, null,
                null, null, null, null,
                null, true, null, null);
    }

    /**
     * Same as the previous overload with the button text fixed to "OK".
     */
    public static AlertDialog showPrompt(Context context, String message) {
        return showAlert(context, null, message, "OK", null,
                null, null, null, null,
                null, true, null, null);
    }


    public static AlertDialog showAlertDialog(Context context, String title, String message,
                                              DialogInterface.OnClickListener positiveListener,
                                              DialogInterface.OnClickListener negativeListener) {
        String positiveBtn = "OK";
        // The negative label is read from R.string.cancel through the application context.
        return showAlert(context, title, message, positiveBtn, positiveListener,
                null, null, context.getApplicationContext().getString(R.string.cancel), negativeListener,
                null, true, null, null);
    }


    /**
     * A null or empty title is left out here, whereas showAlert checks only for null and would
     * still set an empty title.
     */
    public static void showListItemDialog(Context context, String title, String[] items, RespCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        builder
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null callback a tap runs nothing here; otherwise items[which] is
                        // the tapped string, so which 1 with items {"A","B"} passes "B", and the
                        // dialog is then dismissed.
                        if (callback != null) {
                            callback.onSuccess(items[which]);
                            if (null != dialog) {
                                dialog.dismiss();
                            }
                        }
                    }
                }).create();
        builder.show();
    }

}
