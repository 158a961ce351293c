package com.example.pw_iot2.toast;

/**
 * Toast 对象接口
 */
public interface IToast {

    /** 显示 */
    void show();

    /** 取消 */
    void cancel();

    /** 设置文本 */
    void setText(CharSequence text);

    /** 设置显示时长 */
    void setDuration(int duration);
}
