/*
 * Runs a switch firmware update end to end against a standin Host that plays the heater and serves
 * files from a folder. The test opens the page, starts the update, enters the password and
 * confirms the offered firmware file. It then checks that the heater left boot mode, the last 0x0F
 * frame, and the bytes the heater received.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.pw_iot2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class BleSwitchUpdateActivityTest {

    private Host host;

    @After
    public void stop() {
        // Runs after each test, even a failing one, so the host never outlives its test.
        host.stop();
    }

    @Test
    public void aSwitchInBootModeGetsItsFirmwareAfterTheSecondHandshake() throws IOException {
        host = Host.start(0x05);
        host.heater.bootMode = true;
        Activity page = Pages.open(host);
        assertTrue(page instanceof BleSwitchUpdateActivity);

        page.findViewById(R.id.butUPDATE).performClick();
        host.idle(100);
        Pages.enterPassword(host, "123456");
        // Waits until the dialog offers a file whose name ends in 204_4.bin, which is the file
        // later compared with what the heater received.
        assertTrue(host.waitFor(() -> Pages.dialogMessage() != null && Pages.dialogMessage().endsWith("204_4.bin"), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_confirm).performClick();

        // The upgrade counts as finished only once the finish message is shown in the dialog.
        assertTrue(host.waitFor(() -> page.getString(R.string.ble_switch_upgrade_finish).equals(Pages.dialogMessage()), 10000));
        assertFalse(host.heater.bootMode);
        assertEquals(0x0F, host.heater.lastFrame(0x0F)[1]);
        byte[] firmware = Files.readAllBytes(new File(host.serverFolder, "firmware/204_4.bin").toPath());
        byte[] sent = host.heater.bleImage.toByteArray();
        // 1024 bytes were sent in total; only the first firmware.length bytes must match the file,
        // and the bytes after them are not checked.
        assertEquals(8 * 128, sent.length);
        assertArrayEquals(firmware, Arrays.copyOf(sent, firmware.length));

        // Confirming the finish dialog should bring FirstActivity back to the top of the screen
        // stack.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_confirm).performClick();
        host.idle(100);
        assertTrue(host.screens.top() instanceof FirstActivity);
    }
}
