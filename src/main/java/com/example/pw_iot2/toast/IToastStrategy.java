package com.example.pw_iot2.toast;

import android.app.Application;

/**
 * toast show strategy interface
 */
public interface IToastStrategy {

    /**
     * Supplies the style that later toasts take their view and placement from; the wildcard
     * accepts a style for any View subtype.
     */
    void bindStyle(IToastStyle<?> style);

    /**
     * registered Toast policy strategy
     *
     * @param application       ApplicationContext
     */
    void registerStrategy(Application application);

    /**
     * create Toast object
     *
     * @param application       ApplicationContext
     *
     * @return                  Toast Object
     */
    IToast createToast(Application application);

    /**
     * Display Toast prompt
     *
     * @param text              String Content of the text
     */
    void showToast(CharSequence text);

    /**
     * cancel Toast
     */
    void cancelToast();
}
