package com.example.pw_iot2.toast;

/**
 * Toast 拦截器
 */
public interface IToastInterceptor {

    /**
     * 拦截 Toast 弹出
     *
     * @param text      弹出的文本对象
     *
     * @return          是否拦截 Toast 的显示
     */
    boolean intercept(CharSequence text);
}
