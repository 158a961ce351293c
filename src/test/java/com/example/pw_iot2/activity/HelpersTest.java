/*
 * Tests what BaseActivity and two helpers offer every page, using a password_input page as the
 * BaseActivity. It covers storing and reading back product info and the language in preferences,
 * the OK and Cancel alert from DialogUtils, and BundleAction's defaults when there is no Bundle.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.example.pw_iot2.R;
import com.example.pw_iot2.base.action.BundleAction;
import com.example.pw_iot2.utils.DialogUtils;
import com.example.pw_iot2.utils.PrefsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What BaseActivity and the helpers offer the pages. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private BaseActivity page;

    @Before
    public void open() {
        PrefsUtils.prefs = null; // a new process: nothing cached from earlier tests
        // password_input is opened with its model extra set, only so that a BaseActivity exists to
        // call.
        page = Robolectric.buildActivity(password_input.class, new Intent().putExtra("model", "输入升级密码")).setup().get();
    }

    @Test
    public void productInfoAndLanguageAreStoredAndReadBack() {
        // Nothing has been stored yet, so product info reads back as null.
        assertNull(page.getPrefsProduceInfo());
        page.storePorduceInfo("120", "5", "true");
        assertEquals("120", page.getPrefsProduceInfo().getFirmwareVersion());
        // An empty product code makes the stored info read back as null rather than as a record
        // with an empty code.
        page.storePorduceInfo("120", "", "true");
        assertNull(page.getPrefsProduceInfo());

        page.storeUserPrefsLanguage("zh");
        assertEquals("zh", page.getUserPrefsLanguage());
        // An unsupported code such as fr reads back as en.
        page.storeUserPrefsLanguage("fr");
        assertEquals("en", page.getUserPrefsLanguage());
    }

    @Test
    public void theAlertDialogOffersOkAndCancelAndCallsBack() {
        boolean[] confirmed = new boolean[1];
        AlertDialog dialog = DialogUtils.showAlertDialog(page, "t", "m", (d, which) -> confirmed[0] = true, null);
        assertEquals(page.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's callback runs on the main looper, so the looper is idled before the flag is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void bundleValuesFallBackToTheirDefaults() {
        Bundle bundle = new Bundle();
        bundle.putInt("level", 3);
        // A BundleAction needs only something that supplies the Bundle; with null, getInt returns
        // the default it is given and getString returns null.
        BundleAction some = () -> bundle;
        BundleAction none = () -> null;
        assertEquals(3, some.getInt("level"));
        assertEquals(7, none.getInt("level", 7));
        assertNull(none.getString("name"));
    }
}
