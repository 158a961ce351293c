/*
 * Opens the two touch panels from the launcher's scan list, the first for product 0x26 and the
 * second for 0x27. It checks power, the energy choice, warm air, hot water, and the fault and
 * voltage display. offAfterUnansweredSends runs the same recovery check on both panels: readings
 * must keep coming after a one-byte notification, and after a dial change whose sends went
 * unanswered the mode button must still switch the heater off. Each test starts its own host, so
 * the After step stops whichever one that test made.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.example.pw_iot2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import standin.Host;

/** CR17_touch_control (products 38 and 42) and CR17_touch_control_2 (39 and 43). */
@RunWith(RobolectricTestRunner.class)
public class CR17TouchControlTest {

    private Host host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void powerOnTheWaterHeaterChooseTheEnergyAndSeeItsFault() throws IOException {
        host = Host.start(0x26);
        Activity page = Pages.open(host);
        // 0x26 is 38, so this opens CR17_touch_control, whose title is the gas water heater
        // string.
        assertTrue(page instanceof CR17_touch_control);
        assertEquals(page.getString(R.string.gas_water_heater), Pages.text(page, R.id.heatertitle));

        // imageView11 powers on, which puts the heater in mode 1 at 40 degrees.
        page.findViewById(R.id.imageView11).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 1, 1000));
        assertEquals(40, host.heater.temperature);

        // After a 1 s pause the energy button opens a dialog, and its second choice sets the
        // heater's energy to 1.
        host.idle(1000);
        page.findViewById(R.id.imageView12).performClick();
        host.idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.energy_choice2).performClick();
        assertTrue(host.waitFor(() -> host.heater.energy == 1, 1000));

        // Fault 5 must show as the fault label followed by its text, next to the 12.6v reading.
        host.heater.faultCode = 5;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.txterrmsg).equals(page.getString(R.string.fault) + "Low voltage"), 15000));
        assertEquals("12.6v", Pages.text(page, R.id.textView34));
    }

    @Test
    public void warmAirThenHotWaterOnTheSecondPanel() throws IOException {
        host = Host.start(0x27);
        Activity page = Pages.open(host);
        // 0x27 is 39, so the second panel opens.
        assertTrue(page instanceof CR17_touch_control_2);

        // The voltage is awaited first so that the page has its first reading before any click.
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView34).equals("12.6v"), 5000));
        // Warm air gives mode 1 at 25 degrees; imageView11, clicked a second later, keeps mode 1
        // and raises the set temperature to 60.
        page.findViewById(R.id.imageView_warm_air).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 1, 1000));
        assertEquals(25, host.heater.temperature);

        host.idle(1000);
        page.findViewById(R.id.imageView11).performClick();
        assertTrue(host.waitFor(() -> host.heater.temperature == 60, 1000));
        assertEquals(1, host.heater.mode);

        // Fault 6 shows its text, and textView53 then labels the water temperature setting.
        host.heater.faultCode = 6;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.txterrmsg).equals(page.getString(R.string.fault) + "High voltage"), 15000));
        assertEquals(page.getString(R.string.temp_w_set), Pages.text(page, R.id.textView53));
    }

    /**
     * The page reads frames after a one-byte notification, and switches off after a dial change
     * whose five sends got no answer.
     */
    private void offAfterUnansweredSends(int product, int modeButton) throws IOException {
        host = Host.start(product);
        Activity page = Pages.open(host);
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView34).equals("12.6v"), 5000));
        host.heater.send(new byte[]{1});
        host.idle(300);
        // A new voltage sent after the one-byte notification must still reach textView34, which
        // shows the page kept reading frames.
        host.heater.volts = 13.2;
        assertTrue(host.waitFor(() -> Pages.text(page, R.id.textView34).equals("13.2v"), 5000));

        // modeButton switches on to mode 1; after a 1 s pause the dial is turned while writes are
        // refused, and a second click, made once writes work again, must reach mode 10.
        page.findViewById(modeButton).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 1, 1000));
        host.idle(1000);
        Pages.turnDialUnanswered(host, page);

        page.findViewById(modeButton).performClick();
        assertTrue(host.waitFor(() -> host.heater.mode == 10, 3000));
    }

    @Test
    public void theFirstPanelReadsOnAfterAShortNotificationAndSwitchesOffAfterUnansweredSends() throws IOException {
        // On the first panel, imageView11 is the mode button.
        offAfterUnansweredSends(0x26, R.id.imageView11);
    }

    @Test
    public void theSecondPanelReadsOnAfterAShortNotificationAndSwitchesOffAfterUnansweredSends() throws IOException {
        // On the second panel, imageView_warm_air is the mode button.
        offAfterUnansweredSends(0x27, R.id.imageView_warm_air);
    }
}
