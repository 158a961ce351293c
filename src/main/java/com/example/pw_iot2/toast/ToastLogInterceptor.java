/*
 * Interceptor that never blocks a Toast, because intercept always returns false.
 */
package com.example.pw_iot2.toast;

/**
 * ToastLogInterceptor
 */

public final class ToastLogInterceptor implements IToastInterceptor {

    @Override
    public boolean intercept(CharSequence text) {
        return false;
    }
}
