/*
 * Builds the Compass page and checks that its title shows the compass string.
 */
package com.example.pw_iot2.activity;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompassTest {

    @Test
    public void showsTheCompass() {
        Compass page = Robolectric.buildActivity(Compass.class).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // The title is taken as the first child of the layout's root view, so a change in the
        // layout's view order breaks this lookup.
        TextView title = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(page.getString(com.example.pw_iot2.R.string.compass), title.getText().toString());
    }
}
