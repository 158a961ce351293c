/*
 * Checks the two older fault pages, QiNuan_Error and CR14_Error, against a host for product 0xCC
 * with faults 5 and 16 in slots 0 and 3. readAndClear waits for the current-fault row with 5 and
 * the history row with 16, taps the clear button, and waits for the current fault to read 0 while
 * the heater's slot 3 is emptied. badFrameAndEarlyClear runs the same check after a frame with a
 * bad checksum and a clear tapped before the page's service is bound.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.pw_iot2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import standin.Host;

/** QiNuan_Error and CR14_Error: the old 10-byte fault frames, wrapped in AT+DATA or bare. */
@RunWith(RobolectricTestRunner.class)
public class OldFaultPagesTest {

    private Host host;

    @Before
    public void connect() throws IOException {
        host = Host.start(0xCC);
        host.connectLikeTheLauncher();
        host.heater.faultCodes = new int[]{5, 3, 0, 16, 0, 0};
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Rows are matched as whole strings, including the leading space.
     */
    private void readAndClear(Activity page) {
        assertTrue(host.waitFor(() -> Pages.lines(page, R.id.list_view).contains(" 当前故障代码: 5"), 1000));
        assertTrue(Pages.lines(page, R.id.list_view).contains(" 历史故障代码: 16"));

        page.findViewById(R.id.button22).performClick();
        // The clear has 1 s to reach the heater and show up in a new read.
        assertTrue(host.waitFor(() -> Pages.lines(page, R.id.list_view).contains(" 当前故障代码: 0"), 1000));
        assertEquals(0, host.heater.faultCodes[3]);
    }

    @Test
    public void qiNuanErrorReadsAndClearsFaults() {
        readAndClear(Robolectric.buildActivity(QiNuan_Error.class).setup().get());
    }

    @Test
    public void cr14ErrorReadsAndClearsFaults() {
        readAndClear(Robolectric.buildActivity(CR14_Error.class).setup().get());
    }

    /** A frame with a bad checksum comes first, and the clear button is tapped before the service is bound. */
    private void badFrameAndEarlyClear(Class<? extends Activity> pageClass) {
        // The bad frame is sent before the page exists, so it is the first one the page sees; the
        // page must skip it and read the next frame.
        host.heater.send(new byte[]{(byte) 0xb1, (byte) 0xc0, 1, 2, 3, 4, 5, 6, 7, 0});
        // The page is driven only through create, start and resume, and the clear button is tapped
        // at once, before its service is bound; the later read and clear must still work.
        Activity page = Robolectric.buildActivity(pageClass).create().start().resume().get();
        page.findViewById(R.id.button22).performClick();
        readAndClear(page);
    }

    @Test
    public void cr14ErrorSkipsAFrameWithABadChecksumAndTakesTheClearButtonBeforeTheServiceIsBound() {
        badFrameAndEarlyClear(CR14_Error.class);
    }

    @Test
    public void qiNuanErrorSkipsAFrameWithABadChecksumAndTakesTheClearButtonBeforeTheServiceIsBound() {
        badFrameAndEarlyClear(QiNuan_Error.class);
    }
}
