/*
 * Tests RotateControlView laid out at 400x400 and fed synthetic touch events. setTemp never
 * notifies, a drag reports one clamped value, a tap reaches only the click listener, and
 * setCanRotate(false) stops drags from reporting.
 */
package com.example.pw_iot2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RotateControlViewTest {

    /**
     * Builds a MotionEvent stamped with the current uptime and dispatches it as a real touch would
     * arrive.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void setTempIsSilentWhileADragReportsTheValueWithinTheRange() {
        RotateControlView dial = new RotateControlView(RuntimeEnvironment.getApplication());
        dial.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        dial.layout(0, 0, 400, 400);
        List<Integer> changes = new ArrayList<>();
        List<Integer> clicks = new ArrayList<>();
        dial.setOnTempChangeListener(changes::add);
        dial.setOnClickListener((RotateControlView.OnClickListener) clicks::add);

        // setTemp takes min, max and value, here 40 above the maximum and then 20 inside the
        // range; neither call may notify.
        dial.setTemp(5, 35, 40);
        dial.setTemp(5, 35, 20);
        assertTrue(changes.isEmpty());

        // from the top of the dial (the middle of the range) to its far right end (45°, past the end)
        touch(dial, MotionEvent.ACTION_DOWN, 200, 20);
        touch(dial, MotionEvent.ACTION_MOVE, 200, 20);
        touch(dial, MotionEvent.ACTION_MOVE, 390, 390);
        touch(dial, MotionEvent.ACTION_UP, 390, 390);
        // The drag goes past the end of the range, so the value is clamped to the maximum, 35, and
        // reported exactly once.
        assertEquals(List.of(35), changes);

        // a tap reports the value to the click listener only
        touch(dial, MotionEvent.ACTION_DOWN, 200, 200);
        touch(dial, MotionEvent.ACTION_UP, 200, 200);
        // A tap at the centre gives the current value, 35, to the click listener and adds nothing
        // to the changes.
        assertEquals(List.of(35), clicks);
        assertEquals(1, changes.size());

        // With rotation off, a drag to the opposite side must report nothing.
        dial.setCanRotate(false);
        touch(dial, MotionEvent.ACTION_DOWN, 200, 20);
        touch(dial, MotionEvent.ACTION_MOVE, 10, 390);
        touch(dial, MotionEvent.ACTION_UP, 10, 390);
        assertEquals(1, changes.size());
    }
}
