package com.example.pw_iot2.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pw_iot2.R;

import standin.Host;

/** How a user reaches a heater's page: the launcher, the scan list, the heater's row. */
final class Pages {

    private Pages() {
    }

    static Activity open(Host host) {
        host.launch();
        host.idle(100);
        host.screens.top().findViewById(R.id.button_ble_transmit).performClick();
        host.idle(100);
        ((ListView) host.screens.top().findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        assertTrue(host.waitFor(() -> !(host.screens.top() instanceof FirstActivity)
                && !(host.screens.top() instanceof DeviceListActivity), 15000));
        return host.screens.top();
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Drags the dial from its top (the middle of the range) to the end or the start of its range. */
    static void turnDial(View dial, boolean toMax) {
        float w = dial.getWidth(), h = dial.getHeight();
        float x = toMax ? w * 0.97f : w * 0.03f;
        touch(dial, MotionEvent.ACTION_DOWN, w / 2, h * 0.05f);
        touch(dial, MotionEvent.ACTION_MOVE, w / 2, h * 0.05f);
        touch(dial, MotionEvent.ACTION_MOVE, x, h * 0.97f);
        touch(dial, MotionEvent.ACTION_UP, x, h * 0.97f);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
