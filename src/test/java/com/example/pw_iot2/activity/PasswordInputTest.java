/*
 * Drives the password_input keypad under Robolectric by clicking digit keys through KEYS and using
 * textView12 as backspace. It then checks that a full entry finishes the page with RESULT_OK and
 * the six digits in the "Pass" extra.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.example.pw_iot2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordInputTest {

    /**
     * KEYS[d] is the key view for digit d. Index 0 is textView11, not textView10.
     */
    private static final int[] KEYS = {R.id.textView11, R.id.textView01, R.id.textView02, R.id.textView03,
            R.id.textView04, R.id.textView05, R.id.textView06, R.id.textView07, R.id.textView08, R.id.textView09};

    @Test
    public void sixDigitsComeBackAsPassAndBackspaceStepsBack() {
        password_input page = Robolectric.buildActivity(password_input.class,
                new Intent().putExtra("model", "输入升级密码")).setup().get();
        for (int digit : new int[]{1, 2, 9}) {
            page.findViewById(KEYS[digit]).performClick();
        }
        // After 1, 2, 9, the backspace removes the 9, leaving "12". The third box et3 becomes the
        // active one again while et4 stays disabled.
        page.findViewById(R.id.textView12).performClick();
        assertTrue(page.findViewById(R.id.et3).isEnabled());
        assertFalse(page.findViewById(R.id.et4).isEnabled());

        for (int digit : new int[]{3, 4, 5, 6}) {
            page.findViewById(KEYS[digit]).performClick();
        }
        // Typing 3 to 6 brings the entry to six digits, 123456, which finishes the page with no
        // confirm key.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("123456", shadowOf(page).getResultIntent().getStringExtra("Pass"));
    }
}
