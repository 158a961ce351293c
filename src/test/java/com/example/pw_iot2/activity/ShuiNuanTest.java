/*
 * Tests the ShuiNuan page for a heater of product 0x01 with coolant 62, opened with Pages.open
 * before each test. It covers switching on and the dial, voltage, coolant and alarm reports, and
 * the download of a tip picture. It also covers the buttons to Compass, CR12Error and
 * CR12SetupActivity, refusal while disconnected, and removal of both handler callbacks on destroy.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;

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
public class ShuiNuanTest {

    private Host host;
    private Activity page;

    @Before
    public void open() throws IOException {
        host = Host.start(0x01);
        // Set before the page opens so the first 0x06 reply already carries it. The heater sends
        // coolant+50, so 62 goes out as 112 and shows as 62℃.
        host.heater.coolant = 62;
        page = Pages.open(host);
        assertTrue(page instanceof ShuiNuan);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void switchingOnAndTheDialSetTheHeaterWhichReportsVoltageCoolantAndFault() {
        // imageView6 switches on, and the 0x04 frame sets mode 1, temperature 25 and levelByte 6.
        page.findViewById(R.id.imageView6).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 1, 1000));
        assertEquals(25, host.heater.temperature);
        assertEquals(6, host.heater.levelByte);

        host.idle(1000);
        // Turning the dial the other way lowers the level, ending with levelByte 1.
        Pages.turnDial(page.findViewById(R.id.temp_control), false);
        assertTrue(host.waitFor(() -> host.heater.levelByte == 1, 1000));

        // faultNotAlarm false marks code 16 as an alarm, so textView29 uses the alarm prefix
        // rather than the fault one.
        host.heater.faultCode = 16;
        host.heater.faultNotAlarm = false;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView29).equals(page.getString(R.string.alarm) + "Water pump failure"), 15000));
        assertEquals("12.6v", Pages.text(page, R.id.textView23));
        assertEquals("62℃", Pages.text(page, R.id.textView24));
        // Sensor replies are also stored as rows carrying the heater's mac.
        assertFalse(DbDataUtils.queryAllBleSensor().isEmpty());
        assertEquals(host.heater.mac, DbDataUtils.queryAllBleSensor().get(0).getMacAddress());

        // The picture is fetched from images/heater_tip1.png in the server folder into the
        // external cache. Equal lengths show the whole file arrived.
        File picture = new File(page.getExternalCacheDir(), "heater_tip1.png");
        assertTrue(host.waitFor(picture::isFile, 5000));
        assertEquals(new File(host.serverFolder, "images/heater_tip1.png").length(), picture.length());
    }

    @Test
    public void itsButtonsOpenTheCompassTheFaultsAndTheSettings() {
        page.findViewById(R.id.imageView9).performClick();
        host.idle(100);
        // host.screens.top() is the front activity. Pressing back returns to ShuiNuan before the
        // next button is tried.
        assertTrue(host.screens.top() instanceof Compass);
        host.screens.top().onBackPressed();
        host.idle(100);

        page.findViewById(R.id.imageView8).performClick();
        host.idle(100);
        assertTrue(host.screens.top() instanceof CR12Error);
        host.screens.top().onBackPressed();
        host.idle(100);

        page.findViewById(R.id.imageView10).performClick();
        host.idle(100);
        assertTrue(host.screens.top() instanceof CR12SetupActivity);
    }

    @Test
    public void switchingWhileDisconnectedIsRefused() {
        // After powerOff the link drops, so the click must show the disconnected toast and no 0x04
        // frame may be written.
        host.heater.powerOff();
        host.idle(500);
        page.findViewById(R.id.imageView6).performClick();
        host.idle(100);
        assertEquals(page.getString(R.string.device_with_mobile_ble_dis), ShadowToast.getTextOfLatestToast());
        assertEquals(null, host.heater.lastFrame(4));
    }

    @Test
    public void leavingThePageEndsItsAnimationAndSlides() {
        ShuiNuan shuiNuan = (ShuiNuan) page;
        // runDisplayImg can take a few seconds to be posted, so it is waited for. runDongHua is
        // checked at once.
        assertTrue(host.waitFor(() -> shuiNuan.hdDisplayImg.hasCallbacks(shuiNuan.runDisplayImg), 5000));
        assertTrue(shuiNuan.hdDongHua.hasCallbacks(shuiNuan.runDongHua));
        page.finish();
        host.idle(100);
        assertTrue(page.isDestroyed());
        assertFalse(shuiNuan.hdDongHua.hasCallbacks(shuiNuan.runDongHua));
        assertFalse(shuiNuan.hdDisplayImg.hasCallbacks(shuiNuan.runDisplayImg));
    }
}
