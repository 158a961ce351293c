/*
 * Drives the CR12Manual page, where each output value is typed into an edit field and applied with
 * its own button, and button6 starts and stops the drive. Setup connects a host for product 0x1A
 * and idles 100 ms so the page is ready before any click. The tests check the status the heater
 * reports back, the pump's countdown, the clamping of entries outside their range or not numeric,
 * and the bytes of the frame the page writes, read through heater.lastFrame(4).
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.pw_iot2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;

import standin.Heater;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CR12ManualTest {

    private Host host;
    private CR12Manual page;

    @Before
    public void open() throws IOException {
        host = Host.start(0x1A);
        host.connectLikeTheLauncher();
        page = Robolectric.buildActivity(CR12Manual.class).setup().get();
        host.idle(100);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The text must be in the field before the click, because the click is what reads it; after
     * the click the field shows the value as clamped or cut.
     */
    private void set(int edit, String value, int button) {
        ((TextView) page.findViewById(edit)).setText(value);
        page.findViewById(button).performClick();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void manualDriveShowsTheHeatersStatusAndThePumpRunsItsTime() {
        Heater heater = host.heater;
        set(R.id.editText42, "1250", R.id.button42);
        set(R.id.editText41, "40", R.id.button41);
        set(R.id.editText, "10", R.id.button3);
        set(R.id.editText43, "8.5", R.id.button43);
        // Applying the values writes nothing yet: lastFrame(4) stays null until button6 is
        // clicked.
        assertEquals(null, heater.lastFrame(4));

        page.findViewById(R.id.button6).performClick();
        // Waiting for the 1250ms suffix shows that the status the heater sent back holds the time
        // entered above.
        assertTrue(host.waitFor(() -> text(R.id.textView41).endsWith("1250ms"), 1000));
        // The entries 40 and 10 come back as 4000 rpm and 1000 rpm, a factor of 100, and the later
        // entry of 20 comes back as 2000 rpm.
        assertEquals(page.getString(R.string.speed_motor_c) + "4000rpm", text(R.id.textView42));
        assertEquals(page.getString(R.string.speed_motor_h) + "1000rpm", text(R.id.textView18));
        // 8.5 was entered but 8.0v comes back, because the entry is cut to the whole number 8
        // before it is sent, as the decimal test checks for the other fields.
        assertEquals(page.getString(R.string.plug_ad) + "8.0v", text(R.id.textView20));

        set(R.id.editText, "20", R.id.button3);
        // A value changed while the drive runs is sent at once; the C motor stays at the 40
        // entered earlier.
        assertTrue(host.waitFor(() -> text(R.id.textView18).endsWith("2000rpm"), 1000));
        assertEquals(40, heater.motorC);

        // A second click on button6 stops the drive, and 500 ms later the H motor is at 0.
        page.findViewById(R.id.button6).performClick();
        host.idle(500);
        assertEquals(0, heater.motorH);

        // button44 starts the pump and its label counts down from the stop text plus 89; after 90
        // s the pump is off and the label reads the start text again.
        page.findViewById(R.id.button44).performClick();
        assertTrue(host.waitFor(() -> text(R.id.button44).equals(page.getString(R.string.btn_pump_stop) + "89"), 1000));
        assertTrue(heater.pumping);
        host.idle(90_000);
        assertFalse(heater.pumping);
        assertEquals(page.getString(R.string.btn_pump_q), text(R.id.button44));
    }

    @Test
    public void valuesOutOfRangeAreClampedBeforeTheySend() {
        set(R.id.editText41, "99", R.id.button41);
        set(R.id.editText, "3", R.id.button3);
        set(R.id.editText42, "abc", R.id.button42);
        // 99 is clamped down to 60, 3 up to 5, and abc to 0, and each field is rewritten with the
        // clamped value.
        assertEquals("60", text(R.id.editText41));
        assertEquals("5", text(R.id.editText));
        assertEquals("0", text(R.id.editText42));

        page.findViewById(R.id.button6).performClick();
        host.idle(100);
        // Bytes 3 to 6 hold the C value 60, the time 0 as two bytes, then the H value 5.
        assertArrayEquals(new byte[]{60, 0, 0, 5}, Arrays.copyOfRange(host.heater.lastFrame(4), 3, 7));
    }

    @Test
    public void decimalEntriesAreCutToWholeNumbers() {
        set(R.id.editText41, "40.5", R.id.button41);
        set(R.id.editText, "10.5", R.id.button3);
        set(R.id.editText42, "1250.5", R.id.button42);

        page.findViewById(R.id.button6).performClick();
        host.idle(100);
        // 1250.5 is cut to 1250 and goes out as 1250 / 10 = 125 over two bytes, high byte 0 first,
        // between the C value 40 and the H value 10.
        assertArrayEquals(new byte[]{40, 0, 125, 10}, Arrays.copyOfRange(host.heater.lastFrame(4), 3, 7));
    }
}
