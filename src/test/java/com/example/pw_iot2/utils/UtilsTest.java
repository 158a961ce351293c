/*
 * Unit tests for the Utils helpers: the CRC of the 17-byte frames, hex text, work-parameter byte
 * decoding, fuel type by product code, the double-click guard, time formatting and the download
 * folder.
 */
package com.example.pw_iot2.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.pw_iot2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void crcIsModbusHighByteFirst() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // "123456789" is the standard CRC-16/MODBUS check input. Its check value 0x4B37 must come
        // back high byte first.
        assertArrayEquals(new byte[]{0x4B, 0x37}, Utils.setParaCRC(check, check.length));
        // only the first len bytes count
        byte[] longer = "123456789xx".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{0x4B, 0x37}, Utils.setParaCRC(longer, 9));
    }

    @Test
    public void hexStringHasNoLeadingZerosAndSingleSpaces() {
        // Each byte prints as lowercase hex with no padding and one space between bytes: 12 gives
        // "c", 0xFF gives "ff" and 0 gives "0".
        assertEquals("1 4 c 3 ff 0", Utils.byteArrayToHexString(new byte[]{1, 4, 12, 3, (byte) 0xFF, 0}));
    }

    @Test
    public void workParameterFieldsDecode() {
        // 0x48 splits into nibbles: the high one, 4, is read by getFanTypeZhuRan and the low one,
        // 8, by getFanTypeNuanFeng. 0x14 gives 1.
        assertEquals("4", Utils.getFanTypeZhuRan((byte) 0x48));
        assertEquals("8", Utils.getFanTypeNuanFeng((byte) 0x48));
        assertEquals("1", Utils.getFanTypeZhuRan((byte) 0x14));
        // Three bytes join high first into one count: 0x01F4A0 is 128160.
        assertEquals(String.valueOf(0x01F4A0), Utils.getMachineTotalWorkHours(0x01, 0xF4, 0xA0));
    }

    @Test
    public void fuelTypeFollowsProductCode() {
        Context context = RuntimeEnvironment.getApplication();
        // Product codes "38" and "39" both map to LPG, and "42" maps to diesel.
        assertEquals(context.getString(R.string.LPG), Utils.getMachineFuelType("38", context));
        assertEquals(context.getString(R.string.LPG), Utils.getMachineFuelType("39", context));
        assertEquals(context.getString(R.string.Diesel), Utils.getMachineFuelType("42", context));
    }

    @Test
    public void fastDoubleClickIgnoresASecondClickWithinTheWindow() throws Exception {
        // lastClickTime is a private static field. It is reset by reflection so clicks from
        // earlier tests in the same process can't affect the first one here.
        java.lang.reflect.Field last = Utils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0); // a new process: no click yet
        // The first click passes and a second within 1000 ms is flagged. After 1001 ms on the
        // shadowed clock a click passes again, and the no-argument form, called at once, flags the
        // next one.
        assertFalse(Utils.isFastDoubleClick(1000));
        assertTrue(Utils.isFastDoubleClick(1000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertFalse(Utils.isFastDoubleClick(1000));
        assertTrue(Utils.isFastDoubleClick());
    }

    @Test
    public void timesFormatWithTheDefaultOrGivenPattern() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are 0-based, so MARCH is used rather than 3. Both sides use the default
        // time zone.
        calendar.set(2026, Calendar.MARCH, 4, 5, 6, 7);
        long millis = calendar.getTimeInMillis();
        assertEquals("05:06:07", Utils.longToStringHHmmss(millis));
        // A null pattern falls back to yyyy-MM-dd HH:mm:ss.
        assertEquals("2026-03-04 05:06:07", Utils.longTimeToString(millis, null));
        assertEquals("2026/03", Utils.longTimeToString(millis, "yyyy/MM"));
    }

    @Test
    public void downloadFolderExists() {
        assertTrue(new File(Utils.getDownloadFilePath(RuntimeEnvironment.getApplication())).isDirectory());
    }
}
