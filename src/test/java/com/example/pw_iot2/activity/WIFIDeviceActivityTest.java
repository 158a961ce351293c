/*
 * Tests WIFIDeviceActivity's four request buttons against the server folder Host serves: device
 * status, setting a property, reading properties and querying event records. Each result is
 * checked in parse_result within 5 s. A fresh Host for product 0x05 is started and stopped for the
 * test.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.example.pw_iot2.R;
import com.example.pw_iot2.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class WIFIDeviceActivityTest {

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
    public void theFourCloudRequestsShowTheirParsedResults() throws IOException {
        // Writes one event, an hour old, as time|name|value to onenet/test01.events, so the record
        // query has exactly one line to return.
        long eventTime = System.currentTimeMillis() - 3600_000L;
        Files.write(new File(host.serverFolder, "onenet/test01.events").toPath(),
                (eventTime + "|water_low|1\n").getBytes(StandardCharsets.UTF_8));
        WIFIDeviceActivity page = Robolectric.buildActivity(WIFIDeviceActivity.class).setup().get();
        TextView parsed = page.findViewById(R.id.parse_result);
        TextView raw = page.findViewById(R.id.content);

        page.findViewById(R.id.btn_message_image1).performClick();
        assertTrue(host.waitFor(() -> "设备：在线".equals(parsed.getText().toString()), 5000));

        page.findViewById(R.id.btn_message_image2).performClick();
        // The property write is checked both on the page and in onenet/test01.properties, which
        // must hold set_air_temp=27.
        assertTrue(host.waitFor(() -> "设备属性设置成功".equals(parsed.getText().toString()), 5000));
        String stored = new String(Files.readAllBytes(new File(host.serverFolder, "onenet/test01.properties").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(stored.contains("set_air_temp=27"));

        page.findViewById(R.id.btn_message_image3).performClick();
        assertTrue(host.waitFor(() -> parsed.getText().toString().startsWith("获取属性结果："), 5000));
        // The property read returns JSON in which vol_dc is 12.6, given as a string.
        assertTrue(parsed.getText().toString().contains("\"vol_dc\":{\"value\":\"12.6\""));

        page.findViewById(R.id.btn_message_image4).performClick();
        assertTrue(host.waitFor(() -> parsed.getText().toString().startsWith("记录查询结果"), 5000));
        // Each record shows as name, then the time in longTimeToString's default pattern, then the
        // value, one per line. The raw response in content must report success true.
        assertEquals("记录查询结果: \nwater_low " + Utils.longTimeToString(eventTime, null) + " 1\n", parsed.getText().toString());
        assertTrue(raw.getText().toString().contains("\"success\":true"));
    }
}
