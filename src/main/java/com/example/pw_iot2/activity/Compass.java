/*
 * Shows the compass layout and nothing more; the activity has no logic or state.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.os.Bundle;

import com.example.pw_iot2.R;

public class Compass  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
    }
}
