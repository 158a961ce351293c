/*
 * Tests the QINuan page, opened by Pages.open for a heater of product 0x05, with a fresh Host per
 * test. It covers switching on and the dial setting the heater, voltage and fault reports, and the
 * upload and deletion of stored sensor rows. It also checks that a sensor frame with a corrupt CRC
 * is dropped and that the animation callback is gone once the page is destroyed.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;
import com.example.pw_iot2.model.BleSensor;
import com.example.pw_iot2.service.UartService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

import standin.Heater;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class QINuanTest {

    private Host host;

    @Before
    public void start() throws IOException {
        host = Host.start(0x05);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void temperatureModeAndDialSetTheHeaterWhichReportsStatusAndFault() {
        Activity page = Pages.open(host);
        assertTrue(page instanceof QINuan);

        // imageView11 switches the heater on. The heater takes bytes 3..6 of the 0x04 frame, so
        // mode becomes 1 and temperature 25.
        page.findViewById(R.id.imageView11).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 1, 1000));
        assertEquals(25, host.heater.temperature);

        host.idle(1000);
        // Turning the dial upward ends at 35, which reaches the heater in a 0x04 frame and shows
        // in textView50.
        Pages.turnDial(page.findViewById(R.id.temp_control), true);
        assertTrue(host.waitFor(() -> host.heater.temperature == 35, 1000));
        assertEquals("35℃", Pages.text(page, R.id.textView50));

        // The heater sends round(volts*5) in byte 3 of its 0x06 reply, so 24.2 goes out as 121 and
        // shows as "24.2v". Fault 3 with faultNotAlarm true is shown with the fault prefix. The
        // long wait allows for the page's periodic sensor reads.
        host.heater.volts = 24.2;
        host.heater.faultCode = 3;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.txterrmsg).equals(page.getString(R.string.fault) + "Ignition failure"), 15000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.txterrmsg).getVisibility());
        assertEquals("24.2v", Pages.text(page, R.id.textView34));

        // A stored sensor row for this heater's mac must be uploaded to sensor_uploads.txt in the
        // server folder and then deleted, leaving the table empty.
        DbDataUtils.insertBleSensor(new BleSensor(null, "u1", "2026-12-17 10:00:00", host.heater.mac, "1 6 c"));
        File uploads = new File(host.serverFolder, "sensor_uploads.txt");
        assertTrue(host.waitFor(uploads::isFile, 6000));
        assertTrue(host.waitFor(() -> DbDataUtils.queryAllBleSensor().isEmpty(), 1000));

        // A second click switches the heater back off, which is mode 10, the heater's initial
        // mode.
        page.findViewById(R.id.imageView11).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 10, 1000));
    }

    @Test
    public void aFrameWithABadCrcIsIgnored() {
        Activity page = Pages.open(host);
        // 12.6v comes from the heater's initial volts. Powering off then stops real replies, so
        // only the broadcasts below can change the reading.
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView34).equals("12.6v"), 5000));
        host.heater.powerOff();
        host.idle(100);

        // frame(0x06, 150) carries 150 in byte 3, which would show as 30.0v (150 / 5). Flipping a
        // bit of byte 16, the CRC low byte, makes the check fail.
        byte[] sensors = Heater.frame(0x06, 150);
        sensors[16] ^= 1;
        // The page reads notified data from ACTION_DATA_AVAILABLE broadcasts, so this injects a
        // frame without the BLE link.
        page.sendBroadcast(new Intent(UartService.ACTION_DATA_AVAILABLE).putExtra(UartService.EXTRA_DATA, sensors));
        host.idle(500);
        assertEquals("12.6v", Pages.text(page, R.id.textView34));

        page.sendBroadcast(new Intent(UartService.ACTION_DATA_AVAILABLE).putExtra(UartService.EXTRA_DATA, Heater.frame(0x06, 150)));
        host.idle(500);
        assertEquals("30.0v", Pages.text(page, R.id.textView34));
    }

    @Test
    public void leavingThePageEndsItsAnimation() {
        QINuan page = (QINuan) Pages.open(host);
        host.idle(1000);
        // runDongHua is pending on hdDongHua while the page runs, and must be removed once the
        // page is destroyed.
        assertTrue(page.hdDongHua.hasCallbacks(page.runDongHua));
        page.finish();
        host.idle(100);
        assertTrue(page.isDestroyed());
        assertFalse(page.hdDongHua.hasCallbacks(page.runDongHua));
    }
}
