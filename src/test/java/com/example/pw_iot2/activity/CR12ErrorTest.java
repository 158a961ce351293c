/*
 * Drives the CR12Error fault page for a host started with product code 0x1A and connected the way
 * the launcher connects it. The first test reads six fault slots, checks that each non-zero code
 * is shown with its text and each zero slot as the no-fault line, then clears the faults and waits
 * for the page to read them again. The second test stops the host's server first, so no text can
 * be fetched and the page must fall back to the bare code for each fault.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.example.pw_iot2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class CR12ErrorTest {

    private Host host;

    @Before
    public void connect() throws IOException {
        host = Host.start(0x1A);
        host.connectLikeTheLauncher();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void faultsAreReadWithTheirTextsAndClearedThenReadAgain() {
        // Slots 0 and 2 hold faults 3 and 10, so they land in rows 1 and 3; the four zero slots
        // must each show as the no-fault line.
        host.heater.faultCodes = new int[]{3, 0, 10, 0, 0, 0};
        // 26 is 0x1A in decimal, the product the host was started with, and deviceAdd names the
        // heater the page reads from.
        Intent intent = new Intent().putExtra("Produceware", "26").putExtra("deviceAdd", host.heater.mac);
        CR12Error page = Robolectric.buildActivity(CR12Error.class, intent).setup().get();
        String fault = page.getString(R.string.Historicalfaultcode);
        String none = fault + page.getString(R.string.no_fault);

        // button22 is the clear button, and its becoming enabled is the test's sign that the first
        // read is complete, so rows are checked only after it.
        assertTrue(host.waitFor(() -> page.findViewById(R.id.button22).isEnabled(), 5000));
        List<String> read = Pages.lines(page, R.id.list_view);
        assertEquals(fault + "Ignition failure", read.get(1));
        assertEquals(fault + "Fan failure", read.get(3));
        assertEquals(4, Collections.frequency(read, none));

        page.findViewById(R.id.button22).performClick();
        // After the clear, ten no-fault rows and a zero in the heater's first slot show that the
        // clear reached the heater and the list was read again.
        assertTrue(host.waitFor(() -> Collections.frequency(Pages.lines(page, R.id.list_view), none) == 10, 8000));
        assertEquals(0, host.heater.faultCodes[0]);
    }

    @Test
    public void aFaultTextTheServerCannotGiveDoesNotStopTheOthers() {
        // With the server down, each text lookup fails; both codes must still be listed, each as
        // its number followed by the failed string, so one failure does not stop the next.
        host.server.stop();
        host.heater.faultCodes = new int[]{3, 0, 10, 0, 0, 0};
        Intent intent = new Intent().putExtra("Produceware", "26").putExtra("deviceAdd", host.heater.mac);
        CR12Error page = Robolectric.buildActivity(CR12Error.class, intent).setup().get();
        String fault = page.getString(R.string.Historicalfaultcode);

        assertTrue(host.waitFor(() -> page.findViewById(R.id.button22).isEnabled(), 5000));
        List<String> read = Pages.lines(page, R.id.list_view);
        assertEquals(fault + "3" + page.getString(R.string.failed), read.get(1));
        assertEquals(fault + "10" + page.getString(R.string.failed), read.get(3));
    }
}
