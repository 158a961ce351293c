/*
 * Robolectric tests that start App from the manifest and exercise ToastUtils. latestToastText
 * first runs pending main-looper work, because ToastStrategy posts every toast to the main Handler
 * instead of showing it at once.
 */
package com.example.pw_iot2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.example.pw_iot2.db.DbHelper;
import com.example.pw_iot2.toast.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static String latestToastText() {
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        // The cast holds because ToastStyle supplies a TextView as the toast view.
        return toast == null ? null : ((TextView) toast.getView()).getText().toString();
    }

    @Test
    public void startsFromTheManifestWithDatabaseAndToasts() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getInstance());
        assertNotNull(app.getBleDataSendService());
        assertNotNull(app.getAppCache());
        assertNotNull(DbHelper.getInstance().getDaoSession().getBleDeviceDao());

        ToastUtils.show(R.string.Diesel);
        // The resource-id overload shows the string's text.
        assertEquals(app.getString(R.string.Diesel), latestToastText());

        // From here on, texts starting with "hidden" are filtered out before they reach the
        // strategy.
        ToastUtils.setInterceptor(text -> text.toString().startsWith("hidden"));
        ToastUtils.show("hidden text");
        // Intercepted text creates no toast, so the previous toast is still the latest.
        assertEquals(app.getString(R.string.Diesel), latestToastText());
        ToastUtils.show((Object) 42);
        // The Object overload shows toString, here "42".
        assertEquals("42", latestToastText());
    }

    @Test
    public void emptyTextShowsNoToast() {
        ToastUtils.show("");
        // Empty text returns before the strategy, so no toast was created in this test.
        assertNull(latestToastText());
    }
}
