package com.example.pw_iot2.toast;

import androidx.annotation.StringRes;

/**
 * ToastUtils 行为接口
 */
public interface ToastAction {

    /**
     * show Toast prompt
     *
     * @param text              String
     */
    default void toast(CharSequence text) {
        ToastUtils.show(text);
    }

    /**
     * show Toast prompt
     *
     * @param id                StringId
     */
    default void toast(@StringRes int id) {
        // An int argument binds here and is read as a string resource id; pass a String to show a
        // number.
        ToastUtils.show(id);
    }

    /**
     * show Toast prompt
     *
     * @param object             Object
     */
    default void toast(Object object) {
        ToastUtils.show(object);
    }
}
