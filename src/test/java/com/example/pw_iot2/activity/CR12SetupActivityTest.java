/*
 * Opens CR12SetupActivity the way a user does, from a product page's settings button, and checks
 * its actions end to end. These cover the firmware upgrade fetched from the server folder and
 * written to the heater, restarting it after the link stalls, the time sync, putting the Bluetooth
 * switch into boot mode, and the language toggle. Each test starts its own host inside settings(),
 * so the After step stops whichever host that call made. An upgrade needs a fixed order: the
 * upgrade button, the six-digit password on the keypad page, the file appearing in the message
 * list, then the confirm dialog.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
public class CR12SetupActivityTest {

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /** The settings page, reached from the product page's settings button. */
    private Activity settings(int product, int settingsButton) throws IOException {
        host = Host.start(product);
        Activity page = Pages.open(host);
        // Product 1 shows its first reading in textView23 and the others in textView34; settings
        // is opened only once that field is filled, and after a 1 s pause the settings screen must
        // be on top.
        assertTrue(host.waitFor(() -> !Pages.text(page, product == 1 ? R.id.textView23 : R.id.textView34).isEmpty(), 5000));
        page.findViewById(settingsButton).performClick();
        host.idle(1000);
        assertTrue(host.screens.top() instanceof CR12SetupActivity);
        return host.screens.top();
    }

    /**
     * The 100 ms pause lets the dialog appear before its confirm label is tapped.
     */
    private void confirm() {
        host.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_confirm).performClick();
    }

    @Test
    public void hostFirmwareIsFetchedAndSentToTheHeaterUntilItsLastProgress() throws IOException {
        Activity setup = settings(0x05, R.id.imageView21);
        startUpgrade(setup, 1);

        // firmware/5_130.bin in the server folder is the image the page must fetch; it is read
        // here to compare with what the heater received.
        byte[] firmware = Files.readAllBytes(new File(host.serverFolder, "firmware/5_130.bin").toPath());
        assertTrue(host.waitFor(() -> Pages.text(setup, R.id.txtProgress).equals(setup.getString(R.string.upgradeProgress) + ": 100%"), 10000));
        byte[] sent = host.heater.hostImage.toByteArray();
        // The heater received 8 blocks of 128 bytes, 1024 in all; the file must match the front of
        // that, and any bytes past the file's length are not compared.
        assertEquals(8 * 128, sent.length);
        assertArrayEquals(firmware, Arrays.copyOf(sent, firmware.length));
        assertEquals(setup.getString(R.string.update_finish_restart_app), Pages.dialogMessage());
    }

    /**
     * listed is how many message rows name the file: 1 on the first run and 2 on a restart, since
     * the first run's row stays in the list.
     */
    private void startUpgrade(Activity setup, int listed) {
        setup.findViewById(R.id.btnUpData).performClick();
        host.idle(600);
        Pages.enterPassword(host, "123456");
        assertTrue(host.waitFor(() -> Pages.listed(setup, "5_130.bin") == listed, 5000));
        confirm();
    }

    @Test
    public void anUpgradeStoppedByAnUnstableLinkCanBeStartedAgain() throws IOException {
        Activity setup = settings(0x05, R.id.imageView21);
        startUpgrade(setup, 1);
        assertTrue(host.waitFor(() -> host.heater.hostImage.size() > 0, 5000));
        // Once the first bytes have arrived, the heater refuses writes, and the progress field
        // must switch to the unstable-link message instead of reaching 100%.
        host.heater.refuseWrites(true);
        assertTrue(host.waitFor(() -> Pages.text(setup, R.id.txtProgress).equals(setup.getString(R.string.device_ble_conn_is_unstable)), 10000));

        host.heater.refuseWrites(false);
        // The received image is emptied so that the size check below counts only the second run,
        // which must again reach 100% and 1024 bytes.
        host.heater.hostImage.reset();
        startUpgrade(setup, 2);
        assertTrue(host.waitFor(() -> Pages.text(setup, R.id.txtProgress).equals(setup.getString(R.string.upgradeProgress) + ": 100%"), 10000));
        assertEquals(8 * 128, host.heater.hostImage.size());
    }

    @Test
    public void timeSyncSetsTheHeatersClockAndRestartsTheApp() throws IOException {
        Activity setup = settings(0x01, R.id.imageView10);
        setup.findViewById(R.id.button9).performClick();
        confirm();
        // The heater's clock is set from the phone; only the year is compared, and the app must
        // then go back to FirstActivity.
        assertTrue(host.waitFor(() -> host.heater.clock != null, 1000));
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), host.heater.clock[0]);
        assertTrue(host.waitFor(() -> host.screens.top() instanceof FirstActivity, 5000));
    }

    @Test
    public void bluetoothSwitchUpdatePutsTheSwitchInBootModeAndRestartsTheApp() throws IOException {
        Activity setup = settings(0x05, R.id.imageView21);
        setup.findViewById(R.id.button10).performClick();
        confirm();
        // Confirming puts the switch into boot mode; a second dialog asks for a restart, and
        // confirming that one brings FirstActivity to the top.
        assertTrue(host.waitFor(() -> host.heater.bootMode, 1000));
        assertTrue(host.waitFor(() -> setup.getString(R.string.restart_app_then_conn_ble_ota).equals(Pages.dialogMessage()), 5000));
        confirm();
        host.idle(100);
        assertTrue(host.screens.top() instanceof FirstActivity);
    }

    @Test
    public void theLanguageSwitchesBetweenChineseAndEnglish() throws IOException {
        Activity setup = settings(0x05, R.id.imageView21);
        // The title starts in English; each tap on textView33 flips the language, and while
        // Chinese is shown that label offers English.
        assertEquals("Settings", Pages.text(setup, R.id.title));
        setup.findViewById(R.id.textView33).performClick();
        assertEquals("设置", Pages.text(setup, R.id.title));
        assertEquals("English", Pages.text(setup, R.id.textView33));
        setup.findViewById(R.id.textView33).performClick();
        assertEquals("Settings", Pages.text(setup, R.id.title));
    }
}
