/*
 * Draws a grey 270° track running clockwise from 135° (lower left) to 45° (lower right), with an
 * orange arc over the share of it that the value covers. The value is drawn in the centre, and the
 * min and max labels sit near the bottom. On touch, down records the value, each move maps the
 * touch angle through valueAt and redraws, and up either reports a changed value or counts as a
 * click. The range must have maxTemp above minTemp for the arc to fill.
 */
package com.example.pw_iot2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 温度/档位旋钮：一段 270° 的圆弧表示 [min, max]，已走过的部分和当前值高亮。
 * 用户拖动改变数值，松手时通知 OnTempChangeListener；setTemp 只改显示，不通知。
 */
public class RotateControlView extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private int minTemp = 0;
    private int maxTemp = 100;
    private int temp = 0;
    /** 每一步改变的数值 */
    private int angleRate = 1;
    private boolean canRotate = true;

    /**
     * Value at ACTION_DOWN; it is compared on ACTION_UP, so a drag that ends on its starting value
     * reports nothing.
     */
    private int tempAtDown;
    private boolean dragged;

    private OnTempChangeListener onTempChangeListener;
    /**
     * This is the nested interface, not View.OnClickListener, so setOnClickListener overloads the
     * View method and its listener receives the current value.
     */
    private OnClickListener onClickListener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public RotateControlView(Context context) {
        this(context, null);
    }

    public RotateControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(12 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.LTGRAY);
        // Copies the stroke style, width and round cap, so the two arcs differ only in colour.
        valuePaint.set(trackPaint);
        valuePaint.setColor(Color.rgb(0xF5, 0x7C, 0x00));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
    }

    public interface OnTempChangeListener {
        void change(int temp);
    }

    public interface OnClickListener {
        void onClick(int temp);
    }

    public void setOnTempChangeListener(OnTempChangeListener listener) {
        onTempChangeListener = listener;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    public void setAngleRate(int angleRate) {
        // Values below 1 become 1, which keeps the division by angleRate in valueAt away from
        // zero.
        this.angleRate = Math.max(1, angleRate);
    }

    public void setCanRotate(boolean canRotate) {
        this.canRotate = canRotate;
    }

    /**
     * 设置范围和当前值；当前值可以在范围之外（按原样显示），不通知监听器
     */
    public void setTemp(int minTemp, int maxTemp, int temp) {
        this.minTemp = minTemp;
        this.maxTemp = maxTemp;
        this.temp = temp;
        invalidate();
    }

    public int getMinTemp() {
        return minTemp;
    }

    public int getMaxTemp() {
        return maxTemp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inset by stroke width keeps the round-capped stroke inside the view. Example: a
        // 300×200 view at density 1 has stroke 12, so size = 200 − 24 = 176, left = 62 and top =
        // 12.
        float inset = trackPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        arcBounds.set(left, top, left + size, top + size);
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // fraction is clamped, so a value below min draws no orange arc and one above max draws
        // the full arc.
        canvas.drawArc(arcBounds, START_ANGLE, SWEEP_ANGLE * fraction(), false, valuePaint);
        // Moving the baseline down by a third of the text size roughly centres the digits
        // vertically.
        canvas.drawText(String.valueOf(temp), getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3f, textPaint);
        // The size is halved for the labels and doubled back afterwards, so each draw starts at
        // the full size; for example 64 px becomes 32 px and returns to 64 px.
        textPaint.setTextSize(textPaint.getTextSize() / 2);
        // The labels sit at 90 % of the height and at 20 % and 80 % of the width, beside the two
        // ends of the bottom gap.
        float labelY = top + size * 0.9f;
        canvas.drawText(String.valueOf(minTemp), left + size * 0.2f, labelY, textPaint);
        canvas.drawText(String.valueOf(maxTemp), left + size * 0.8f, labelY, textPaint);
        textPaint.setTextSize(textPaint.getTextSize() * 2);
    }

    private float fraction() {
        // An equal or inverted range draws an empty arc instead of dividing by zero or by a
        // negative span.
        if (maxTemp <= minTemp) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, (temp - minTemp) / (float) (maxTemp - minTemp)));
    }

    /** 触点所在角度对应的值，落在 [min, max] 内 */
    private int valueAt(float x, float y) {
        // With y pointing down, atan2 gives the screen angle clockwise from three o'clock, in the
        // range −180° to 180°.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Adding 720 keeps the left operand of % positive. Example: touching to the right gives
        // angle 0, so (0 − 135 + 720) % 360 = 225° along the arc.
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) {
            // 底部的缺口：靠近哪一端就取哪一端
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        // Example: with range 0..100, rate 5 and 225°, 225/270 × 100 / 5 = 16.67 rounds to 17
        // steps, which gives 85.
        int steps = Math.round((float) (fromStart / SWEEP_ANGLE * (maxTemp - minTemp) / angleRate));
        // Steps are never negative, so the result is never below min. The cap matters when the
        // span is not a multiple of the rate: with range 0..8 and rate 5 at 270°, 1.6 rounds to 2
        // steps, which gives 10 and is capped to 8.
        return Math.min(maxTemp, minTemp + steps * angleRate);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canRotate || !isEnabled()) {
            // Returning false on ACTION_DOWN means the view gets no further events for that
            // gesture.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tempAtDown = temp;
                dragged = false;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Any move marks a drag, even one that leaves the value unchanged; such a gesture
                // then ends with neither listener called.
                dragged = true;
                int value = valueAt(event.getX(), event.getY());
                if (value != temp) {
                    temp = value;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged && temp != tempAtDown) {
                    if (onTempChangeListener != null) {
                        onTempChangeListener.change(temp);
                    }
                } else if (!dragged) {
                    // performClick runs View's own click handling and accessibility, and then the
                    // nested listener gets the current value.
                    performClick();
                    if (onClickListener != null) {
                        onClickListener.onClick(temp);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The value set by earlier moves stays shown, and no listener is called.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
