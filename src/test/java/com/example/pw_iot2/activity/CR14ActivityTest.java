/*
 * Drives CR14Activity, opened from the launcher's scan list for product 0x20 with the heater in
 * mode 1 at 22 degrees. It checks the temperature dial, the fault and voltage display, the upload
 * of stored sensor rows, switching warm air off, and that the power button may not switch it on
 * remotely. It also checks that neither a one-byte notification nor a send sequence that gets no
 * answer stalls the page.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.model.BleSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CR14ActivityTest {

    private Host host;

    @Before
    public void start() throws IOException {
        host = Host.start(0x20);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Mode and temperature are set before the page opens, so its first reading must show 22℃ and
     * each test starts from a known state.
     */
    private Activity openInWarmAirAt22() {
        host.heater.mode = 1;
        host.heater.temperature = 22;
        Activity page = Pages.open(host);
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView50).equals("22℃"), 5000));
        return page;
    }

    @Test
    public void warmAirShownFromTheHeaterIsTurnedUpAndSwitchedOffButNotOn() {
        Activity page = openInWarmAirAt22();
        assertTrue(page instanceof CR14Activity);

        // Dragging the dial to its end takes the set temperature to 35 without changing the mode.
        Pages.turnDial(page.findViewById(R.id.temp_control), true);
        assertTrue(host.waitFor(() -> host.heater.temperature == 35, 1000));
        assertEquals(1, host.heater.mode);

        // A fault set on the heater must appear within 15 s as the fault label followed by its
        // text, next to the 12.6v voltage.
        host.heater.faultCode = 1;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.txterrmsg).equals(page.getString(R.string.fault) + "Overheat protection"), 15000));
        assertEquals("12.6v", Pages.text(page, R.id.textView34));

        // A stored sensor row for this heater must be written to sensor_uploads.txt in the server
        // folder within 6 s, and the table is then emptied.
        DbDataUtils.insertBleSensor(new BleSensor(null, "u1", "2026-12-17 10:00:00", host.heater.mac, "1 6 c"));
        File uploads = new File(host.serverFolder, "sensor_uploads.txt");
        assertTrue(host.waitFor(uploads::isFile, 6000));
        assertTrue(host.waitFor(() -> DbDataUtils.queryAllBleSensor().isEmpty(), 1000));

        // kong_tiao switches warm air off, which leaves the heater in mode 10.
        page.findViewById(R.id.kong_tiao).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 10, 1000));

        host.idle(500);
        // Once the heater is off, the power button must not switch it back on: a toast refuses it
        // and the mode stays 10.
        page.findViewById(R.id.iv_power).performClick();
        host.idle(3000);
        assertEquals(page.getString(R.string.cr14_not_allow_open_remote), ShadowToast.getTextOfLatestToast());
        assertEquals(10, host.heater.mode);
    }

    @Test
    public void aOneByteNotificationDoesNotStopTheFramesAfterIt() {
        Activity page = openInWarmAirAt22();

        // A one-byte notification is not a full frame; after it, a new temperature of 30 must
        // still reach the page.
        host.heater.send(new byte[]{1});
        host.idle(300);
        host.heater.temperature = 30;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView50).equals("30℃"), 5000));
    }

    @Test
    public void warmAirSwitchesOffAfterASendSequenceThatGotNoAnswer() {
        Activity page = openInWarmAirAt22();

        // After a dial change whose sends went unanswered, the link works again and kong_tiao must
        // still switch the heater off within 3 s.
        Pages.turnDialUnanswered(host, page);

        page.findViewById(R.id.kong_tiao).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 10, 3000));
    }
}
