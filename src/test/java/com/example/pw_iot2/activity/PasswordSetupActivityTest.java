/*
 * Tests PasswordSetupActivity against a heater of product 0x1A, connected through Host the way the
 * launcher connects it before each test. One test checks the password type shown and a rename that
 * is both sent over BLE and stored in the database. The other checks that a blank or over-long
 * name sends nothing and stores nothing.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.pw_iot2.R;
import com.example.pw_iot2.db.DbDataUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class PasswordSetupActivityTest {

    private Host host;
    private PasswordSetupActivity page;

    @Before
    public void open() throws IOException {
        host = Host.start(0x1A);
        host.connectLikeTheLauncher();
        // Set before the page opens because the heater answers AT:TYPE? with "Current:" plus this
        // value; with 1 the page is expected to show ClosePassword.
        host.heater.passwordType = 1;
        page = Robolectric.buildActivity(PasswordSetupActivity.class, new Intent()
                .putExtra("deviceAdd", host.heater.mac).putExtra("deviceName", host.heater.name)).setup().get();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Opens the rename dialog from textView6, types the name and presses OK. The 200 ms idle lets
     * the heater's reply to the rename arrive before the assertions.
     */
    private void rename(String name) {
        page.findViewById(R.id.textView6).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(200);
    }

    @Test
    public void passwordTypeIsShownAndRenameIsSentAndSaved() {
        TextView type = page.findViewById(R.id.textView2);
        assertTrue(host.waitFor(() -> page.getString(R.string.ClosePassword).equals(type.getText().toString()), 1000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.textView3).getVisibility());

        // Surrounding spaces are trimmed, so the heater, the stored device row and the title
        // textView0 all get "Camper 10X", which is ten characters.
        rename(" Camper 10X ");
        assertEquals("Camper 10X", host.heater.name);
        assertEquals("Camper 10X", DbDataUtils.queryBleDevice().getName());
        assertEquals("Camper 10X", ((TextView) page.findViewById(R.id.textView0)).getText().toString());
    }

    @Test
    public void anEmptyOrTooLongNameIsRefused() {
        rename("   ");
        // "   " trims to empty, and "ABCDEFGHIJK" has eleven characters, one more than the name
        // accepted above. Neither produces a 0x0A frame or a device row.
        rename("ABCDEFGHIJK");
        assertNull(host.heater.lastFrame(0x0A));
        assertNull(DbDataUtils.queryBleDevice());
    }
}
