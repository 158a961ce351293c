package com.example.pw_iot2.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.pw_iot2.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Host;

/** How a user reaches a heater's page: the launcher, the scan list, the heater's row. */
final class Pages {

    private Pages() {
    }

    /** Launches the app, scans and picks the heater's row; the connection starts. */
    static void pick(Host host) {
        host.launch();
        host.idle(100);
        host.screens.top().findViewById(R.id.button_ble_transmit).performClick();
        host.idle(100);
        ((ListView) host.screens.top().findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
    }

    static Activity open(Host host) {
        pick(host);
        assertTrue(host.waitFor(() -> !(host.screens.top() instanceof FirstActivity)
                && !(host.screens.top() instanceof DeviceListActivity), 15000));
        return host.screens.top();
    }

    /** The rows of a list on the page, as text. */
    static List<String> lines(Activity page, int listId) {
        ListAdapter adapter = ((ListView) page.findViewById(listId)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            lines.add(String.valueOf(adapter.getItem(i)));
        }
        return lines;
    }

    /** How many rows of the page's message list hold the text. */
    static long listed(Activity page, String text) {
        return lines(page, R.id.listMessage).stream().filter(line -> line.contains(text)).count();
    }

    /** The message of the message dialog on top, or null while another dialog is. */
    static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_message);
        return message == null ? null : message.getText().toString();
    }

    /** Types the six digits on the keypad page in front. */
    static void enterPassword(Host host, String digits) {
        int[] keys = {R.id.textView11, R.id.textView01, R.id.textView02, R.id.textView03, R.id.textView04,
                R.id.textView05, R.id.textView06, R.id.textView07, R.id.textView08, R.id.textView09};
        for (char digit : digits.toCharArray()) {
            host.screens.top().findViewById(keys[digit - '0']).performClick();
        }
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

    /**
     * Turns the dial up while the heater refuses writes, until all five sends of the new value
     * have gone unanswered; then the link works again.
     */
    static void turnDialUnanswered(Host host, Activity page) {
        host.heater.refuseWrites(true);
        turnDial(page.findViewById(R.id.temp_control), true);
        host.idle(12000);
        host.heater.refuseWrites(false);
        host.idle(3000);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
