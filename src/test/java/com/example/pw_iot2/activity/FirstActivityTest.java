/*
 * Tests FirstActivity, the launcher, and the connection it starts. It covers the version, buttons
 * and location prompt, opening a heater picked from the scan list, reconnecting a renamed heater
 * through button2, the old-protocol handshake, a refused MTU, asking for an unknown product's
 * code, and the restart offer after repeated failed connects. saveDevice puts the heater in the
 * device table, after which a new launch shows button2. Each test starts its own host with a
 * product code, and the After step stops it.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.example.pw_iot2.R;
import com.example.pw_iot2.model.BleDevice;
import com.example.pw_iot2.db.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Stores the heater's name and MAC with the password 000000, so that the next launch finds a
     * saved heater.
     */
    private void saveDevice() {
        BleDevice device = new BleDevice();
        device.setName(host.heater.name);
        device.setMacAddress(host.heater.mac);
        device.setPass("000000");
        DbHelper.getInstance().getDaoSession().getBleDeviceDao().insert(device);
    }

    @Test
    public void theLauncherShowsItsVersionAndButtonsAndAsksForLocation() throws IOException {
        host = Host.start(0x05);
        Activity first = host.launch();
        host.idle(100);
        assertEquals("V1.066", Pages.text(first, R.id.textView4));
        assertEquals(first.getString(R.string.blueConnect), Pages.text(first, R.id.button_ble_transmit));
        // With no saved heater, button2 is gone; after saveDevice and a new launch it is visible.
        assertEquals(View.GONE, first.findViewById(R.id.button2).getVisibility());
        first.finish();
        host.idle(100);

        saveDevice();
        // The GPS provider is off before the second launch, so the launcher must prompt the user
        // to turn on location.
        shadowOf(host.app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity again = host.launch();
        host.idle(100);
        assertEquals(View.VISIBLE, again.findViewById(R.id.button2).getVisibility());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(again.getString(R.string.turn_on_location_function), shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void aHeaterPickedFromTheListOpensItsPage() throws IOException {
        host = Host.start(0x1A);
        assertTrue(Pages.open(host) instanceof CR12Manual);
    }

    @Test
    public void theHeaterRenamedBeforeTheAppsOwnRestartIsReconnected() throws IOException {
        host = Host.start(0x05);
        Activity page = Pages.open(host);
        assertTrue(host.waitFor(() -> !Pages.text(page, R.id.textView34).isEmpty(), 5000));
        // imageView21 opens the settings page, where the heater is renamed.
        page.findViewById(R.id.imageView21).performClick();
        host.idle(1000);
        Activity setup = host.screens.top();
        setup.findViewById(R.id.change_ble_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText("Van heater");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A message dialog confirms the rename and the heater now carries the new name; confirming
        // the dialog restarts the app at FirstActivity.
        assertTrue(host.waitFor(() -> setup.getString(R.string.ble_name_change_success).equals(Pages.dialogMessage()), 5000));
        assertEquals("Van heater", host.heater.name);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_message_confirm).performClick();
        host.idle(1000);
        Activity first = host.screens.top();
        assertTrue(first instanceof FirstActivity);
        // button2 reconnects the saved heater, which must be found under its new name and open
        // QINuan showing that name.
        first.findViewById(R.id.button2).performClick();
        assertTrue(host.waitFor(() -> host.screens.top() instanceof QINuan, 10000));
        assertEquals("Van heater", Pages.text(host.screens.top(), R.id.device_name));
    }

    @Test
    public void anOldProtocolSwitchAnswersTheTenByteHandshake() throws IOException {
        host = Host.start(0xCD);
        // A heater on the old protocol does not answer the 17-byte handshake, so the app must fall
        // back to the 10-byte one.
        host.heater.oldProtocol = true;
        Pages.pick(host);
        // After the first 17-byte handshake, a one-byte notification is sent; the 17-byte count
        // must reach 5 with no 10-byte write, then exactly one 10-byte handshake follows and
        // ShuiNuan opens.
        assertTrue(host.waitFor(() -> handshakes(17) == 1, 5000));
        host.heater.send(new byte[]{1});

        // five new handshakes 2 s apart, then the old one 2 s after the fifth
        assertTrue(host.waitFor(() -> handshakes(17) == 5, 15000));
        assertEquals(0, handshakes(10));
        assertTrue(host.waitFor(() -> host.screens.top() instanceof ShuiNuan, 2500));
        assertEquals(1, handshakes(10));
    }

    /**
     * Counts the heater's writes of the given length: a 17-byte write counts when its second byte
     * is 3, and a 10-byte write when it starts with FE B1.
     */
    private long handshakes(int length) {
        return host.heater.written.stream().filter(w -> w.length == length
                && (length == 17 ? w[1] == 3 : w[0] == (byte) 0xFE && w[1] == (byte) 0xB1)).count();
    }

    @Test
    public void aHeaterThatRefusesTheLargerMtuStillOpensItsPage() throws IOException {
        host = Host.start(0x05);
        // The heater refuses the larger MTU, and QINuan must open anyway.
        host.heater.refuseMtu = true;
        assertTrue(Pages.open(host) instanceof QINuan);
    }

    @Test
    public void anUnknownProductAsksForItsCode() throws IOException {
        host = Host.start(0x30);
        Activity first = host.launch();
        host.idle(100);
        first.findViewById(R.id.button_ble_transmit).performClick();
        host.idle(100);
        ((ListView) host.screens.top().findViewById(R.id.new_devices)).performItemClick(null, 0, 0);
        // The message row names product 0x30 as p[48] with software s[120]; entering code 5 and
        // version 120 in the dialog then opens QINuan, the page that product 0x05 opens in the
        // other tests.
        assertTrue(host.waitFor(() -> Pages.listed(first, "未适配加热器型号 s[120] p[48]") == 1, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.productCode)).setText("5");
        ((EditText) dialog.findViewById(R.id.softwareVersion)).setText("120");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertTrue(host.screens.top() instanceof QINuan);
    }

    @Test
    public void aConnectRoundRunsOutAndFifteenFailuresOfferARestart() throws IOException {
        host = Host.start(0x05);
        saveDevice();
        // The saved heater is powered off, so every connect attempt fails.
        host.heater.powerOff();
        Activity first = host.launch();
        host.idle(100);
        String roundFailed = first.getString(R.string.failed_to_connect_many_times);
        // Each of two rounds must end with one more failure row in the message list, and the third
        // click must bring the dialog that offers a restart; the 300 s limits cover each round's
        // attempts.
        for (int round = 1; round <= 2; round++) {
            int rounds = round;
            first.findViewById(R.id.button2).performClick();
            assertTrue(host.waitFor(() -> Pages.listed(first, roundFailed) == rounds, 300000));
            // The 1.5 s pause lets a round finish before the next click.
            host.idle(1500);
        }
        first.findViewById(R.id.button2).performClick();
        assertTrue(host.waitFor(() -> {
            return ShadowDialog.getLatestDialog() != null
                    && first.getString(R.string.failed_to_connect_many_times_need_restart).equals(Pages.dialogMessage());
        }, 300000));
        // The heater is still not connected when the restart is offered.
        assertFalse(host.heater.isConnected());
    }
}
