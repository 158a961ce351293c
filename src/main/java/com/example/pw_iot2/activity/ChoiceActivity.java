/*
 * Shows five product buttons. The tapped button's code goes back to the caller with RESULT_OK as
 * the "Activity" extra, and the screen closes.
 */
package com.example.pw_iot2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.example.pw_iot2.R;

/**
 * 手动选择开关类型，以 "Activity" 返回产品代码 "204" 到 "208"
 */
public class ChoiceActivity extends Activity {

    private static final int[] BUTTONS = {R.id.product_204, R.id.product_205, R.id.product_206, R.id.product_207, R.id.product_208};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice);
        for (int i = 0; i < BUTTONS.length; i++) {
            // Codes follow array order: index 0 gives "204" and index 4 gives "208", so reordering
            // BUTTONS changes which button returns which code.
            String code = String.valueOf(204 + i);
            findViewById(BUTTONS[i]).setOnClickListener(v -> {
                setResult(RESULT_OK, new Intent().putExtra("Activity", code));
                finish();
            });
        }
    }
}
