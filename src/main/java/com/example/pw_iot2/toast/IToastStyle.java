package com.example.pw_iot2.toast;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * Toast 样式接口
 */
public interface IToastStyle<V extends View> {

    /** 获取 Toast 重心 */
    default int getGravity() {
        // Defaults place the toast centred with zero offsets and margins; a style overrides only
        // the values it needs.
        return Gravity.CENTER;
    }

    /** 获取 X 轴偏移 */
    default int getXOffset() {
        return 0;
    }

    /** 获取 Y 轴偏移 */
    default int getYOffset() {
        return 0;
    }

    /** 获取水平间距 */
    default float getHorizontalMargin() {
        return 0;
    }

    /** 获取垂直间距 */
    default float getVerticalMargin() {
        return 0;
    }

    /** 创建 Toast View */
    V createView(Context context);
}
