/*
 * Builds the toast view in code as a TextView with the id android.R.id.message, so
 * SystemToast.setView uses it directly as the message view.
 */
package com.example.pw_iot2.toast;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 默认 Toast 样式：深色圆角底，白色文字，居中显示
 */
public class ToastStyle implements IToastStyle<TextView> {

    @Override
    public TextView createView(Context context) {
        // This is 12 dp in pixels. On a density-2 screen it is 24 px, which gives 48 px of
        // horizontal padding, 24 px of vertical padding and a 24 px corner radius.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        TextView textView = new TextView(context);
        textView.setId(android.R.id.message);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable background = new GradientDrawable();
        // ARGB: alpha 0xCC is 204 of 255, about 80 % opaque, over black.
        background.setColor(0xCC000000);
        background.setCornerRadius(padding);
        textView.setBackground(background);
        return textView;
    }
}
