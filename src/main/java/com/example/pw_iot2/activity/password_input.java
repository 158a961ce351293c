/*
 * An Android screen that collects a six-digit password through an on-screen keypad and returns it
 * to the caller under the extra "Pass". The caller's "model" extra picks the flow. "输入升级密码"
 * returns after one full entry. "设置密码" asks twice and returns only when both entries match. Every
 * key press stores its character in tmp and then calls modify_loop or return_setup. modify_loop
 * uses boxIndex to decide which of the six boxes the key affects. Language labels are applied in
 * onCreate and again in every onResume.
 */
package com.example.pw_iot2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;

public class password_input extends BaseActivity {
    TextView textview;
    TextView textview01;
    TextView textview02;
    TextView textview03;
    TextView textview04;
    TextView textview05;
    TextView textview06;
    TextView textview07;
    TextView textview08;
    TextView textview09;
    TextView textview10;
    TextView textview11;
    TextView textview12;
    EditText editText1;
    EditText editText2;
    EditText editText3;
    EditText editText4;
    EditText editText5;
    EditText editText6;
    /**
     * Holds the last key pressed: "0" to "9", "b" for backspace or "f" for back. Each listener
     * sets it right before calling modify_loop or return_setup, which read it.
     */
    String tmp=null;
    /**
     * The value return_setup sends back under "Pass". It stays "" until a full entry is accepted,
     * so leaving with the back key before that returns an empty string.
     */
    String password_f="";
    /**
     * Because it is static, one value is shared by every instance of this class and outlives the
     * activity. passwordChanged at the end of onCreate resets it to 0 for each new screen.
     */
    public static int boxIndex=0;
    /**
     * Keeps the first six-digit entry of the set-password flow so the second entry can be compared
     * with it.
     */
    String pass1=null;
    /**
     * The title string from the caller. Its Chinese values choose the branch in modify_loop and
     * return_setup. During the set-password flow it switches between "设置密码" and "再次输入新密码".
     */
    private String model=null;
    /**
     * Language code from user preferences. Only "zh" keeps the Chinese title on screen.
     */
    private String local_set = "zh";
    TextView textview5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        model = intent.getStringExtra("model");
        setContentView(R.layout.activity_password_input);
        // Each box shows one digit. In this class they are written only by modify_loop and
        // re_loop, never read from typing.
        editText1=findViewById(R.id.et1);
        editText2=findViewById(R.id.et2);
        editText3=findViewById(R.id.et3);
        editText4=findViewById(R.id.et4);
        editText5=findViewById(R.id.et5);
        editText6=findViewById(R.id.et6);
        textview=findViewById(R.id.textView);
        textview5=findViewById(R.id.textView5);

        // As the listeners below assign, textview01 to textview09 are keys 1 to 9, textview10 is
        // back, textview11 is key 0 and textview12 is backspace.
        textview01=findViewById(R.id.textView01);
        textview02=findViewById(R.id.textView02);
        textview03=findViewById(R.id.textView03);
        textview04=findViewById(R.id.textView04);
        textview05=findViewById(R.id.textView05);
        textview06=findViewById(R.id.textView06);
        textview07=findViewById(R.id.textView07);
        textview08=findViewById(R.id.textView08);
        textview09=findViewById(R.id.textView09);
        textview10=findViewById(R.id.textView10);
        textview11=findViewById(R.id.textView11);
        textview12=findViewById(R.id.textView12);

        try {
            //  设置语言
            local_set = getUserPrefsLanguage();
            // For any language other than Chinese, only the displayed title is translated: "设置密码"
            // becomes "Set New Password" and any other model becomes "Input Upgrade Password". The
            // model field itself keeps its Chinese value, so the flow logic still matches it.
            if (!"zh".equalsIgnoreCase(local_set)) {
                textview.setText("设置密码".equals(model) ? "Set New Password" : "Input Upgrade Password");
            } else {
                textview.setText(model);
            }
        } catch (Exception e) {
            // If reading the language preference throws, the raw model text is shown as the title.
            e.printStackTrace();
            textview.setText(model);
        }

        // Each digit key stores its character and advances the entry state by one box.
        textview01.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="1";
                        modify_loop();

                    }
                }
        );
        textview02.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="2";
                        modify_loop();

                    }
                }
        );
        textview03.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="3";
                        modify_loop();

                    }
                }
        );
        textview04.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="4";
                        modify_loop();

                    }
                }
        );
        textview05.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="5";
                        modify_loop();

                    }
                }
        );
        textview06.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="6";
                        modify_loop();

                    }
                }
        );
        textview07.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="7";
                        modify_loop();

                    }
                }
        );
        textview08.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="8";
                        modify_loop();

                    }
                }
        );
        textview09.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        tmp="9";
                        modify_loop();

                    }
                }
        );

        textview10.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        // The back key skips modify_loop and tries to return whatever password_f
                        // currently holds.
                        tmp="f";
                        return_setup();

                    }
                }
        );
        textview11.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        // Key 0 sits at textview11, after the back key in the layout order.
                        tmp="0";
                        modify_loop();

                    }
                }
        );
        textview12.setOnClickListener(
                new View.OnClickListener() { // 为按钮设置点击事件监听

                    @Override
                    public void onClick(View v) {
                        // "b" makes modify_loop clear the previous box instead of filling the
                        // current one.
                        tmp="b";
                        modify_loop();

                    }
                }
        );


        // Entry starts at the first box, with the other five disabled.
        passwordChanged();
    }

    /**
     * Finishes with result -1, the value of Activity.RESULT_OK, and password_f under "Pass" only
     * when model is the upgrade title or the confirm title. Under "设置密码" it returns without doing
     * anything, so pressing back during the first set entry has no effect. Example: pressing back
     * on the upgrade screen before typing returns Pass="".
     */
    public void return_setup(){

        if (model.equals("输入升级密码")) {
            Intent intent = new Intent();
            intent.putExtra("Pass", password_f);
            setResult(-1, intent);
            finish();
        }
        if (model.equals("再次输入新密码")) {
            if(password_f.length()==0){
                password_f="";
            }
            Intent intent = new Intent();
            intent.putExtra("Pass", password_f);
            setResult(-1, intent);
            finish();
        }

    }

    /**
     * It only makes the box focusable and requests focus. It makes no call that shows a keyboard.
     */
    public void showSoftInputFromWindow(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    /**
     * Enabling only the first box and resetting boxIndex puts the state machine back at its
     * starting point, which modify_loop case 0 expects.
     */
    public void passwordChanged() {
        boxIndex=0;
        editText1.setEnabled(true);
        editText2.setEnabled(false);
        editText3.setEnabled(false);
        editText4.setEnabled(false);
        editText5.setEnabled(false);
        editText6.setEnabled(false);
        showSoftInputFromWindow(editText1);
    }

    /**
     * Clears all six boxes and restarts entry. It is used between the two set-password entries and
     * after a mismatch, so a stale digit never shows in the next round.
     */
    public void re_loop() {
        // This value is overwritten at once by passwordChanged(), which sets boxIndex back to 0.
        boxIndex=10;
        editText1.setText("");
        editText2.setText("");
        editText3.setText("");
        editText4.setText("");
        editText5.setText("");
        editText6.setText("");
        passwordChanged();
    }

    /**
     * Keypad state machine. boxIndex is the index (0 to 5) of the box that receives the next key in tmp.
     * A digit fills that box, disables it, enables the next one and moves boxIndex forward. "b"
     * (backspace) clears the previous box and moves boxIndex back.
     */
    public void modify_loop(){

        switch(boxIndex){
                case 0:
                    // At box 0 a "b" press changes nothing, because there is no earlier box to
                    // clear.
                    if(!tmp.equals("b")){
                        editText1.setText(tmp);
                        editText2.setEnabled(true);
                        editText1.setEnabled(false);
                        boxIndex=1;
                        showSoftInputFromWindow(editText2);
                    }
                    break;
           case 1:
               // Cases 1 to 4 follow one pattern. A digit fills box boxIndex+1 and moves on.
               // Backspace empties box boxIndex, the last one filled, re-enables it and steps
               // back.
               if(!tmp.equals("b")){
                   editText2.setText(tmp);
                   editText3.setEnabled(true);
                   editText2.setEnabled(false);
                   boxIndex=2;
                   showSoftInputFromWindow(editText3);
               }else{
                   editText1.setText("");
                   editText1.setEnabled(true);
                   editText2.setEnabled(false);
                   boxIndex=0;
                   showSoftInputFromWindow(editText1);
               }
                break;
            case 2:
                if(!tmp.equals("b")){
                    editText3.setText(tmp);
                    editText4.setEnabled(true);
                    editText3.setEnabled(false);
                    boxIndex=3;
                    showSoftInputFromWindow(editText4);

                }else{
                    editText2.setText("");
                    editText2.setEnabled(true);
                    editText3.setEnabled(false);
                    boxIndex=1;
                    showSoftInputFromWindow(editText2);
                }
                break;
           case 3:
               if(!tmp.equals("b")){
                   editText4.setText(tmp);
                   editText5.setEnabled(true);
                   editText4.setEnabled(false);
                   boxIndex=4;
                   showSoftInputFromWindow(editText5);
               }else{
                   editText3.setText("");
                   editText3.setEnabled(true);
                   editText4.setEnabled(false);
                   boxIndex=2;
                   showSoftInputFromWindow(editText3);
               }
                break;

            case 4:
                if(!tmp.equals("b")){
                    editText5.setText(tmp);
                    editText6.setEnabled(true);
                    editText5.setEnabled(false);
                    boxIndex=5;
                    showSoftInputFromWindow(editText6);
                }else{
                    editText4.setText("");
                    editText4.setEnabled(true);
                    editText5.setEnabled(false);
                    boxIndex=3;
                    showSoftInputFromWindow(editText4);
                }
                break;

            case 5:
                if(!tmp.equals("b")){
                    editText6.setText(tmp);
                    editText6.setEnabled(false);
                    // The six single-character texts are joined in box order. For example, keys
                    // 1,2,3,4,5,6 give "123456".
                    String s=editText1.getText().toString()+editText2.getText().toString()+
                                editText3.getText().toString()+editText4.getText().toString()
                            +editText5.getText().toString()+editText6.getText().toString();
                if (model.equals("输入升级密码")) {
                    password_f=s;
                    return_setup();
                }else if (model.equals("设置密码")) {
                        // Switching model here sends the next full entry into the confirm branch
                        // below.
                        model = "再次输入新密码";
                        editText6.setEnabled(false);
                        textview.setText("再次输入新密码");
                        boxIndex = 0;
                        pass1 = s;
                    re_loop();
                }else if (model.equals("再次输入新密码")) {
                    // Example: a first entry of "123456" and a confirm entry of "123456" return
                    // "123456". A confirm entry of "123457" restarts from the first entry.
                    if (pass1.equals(s)) {
                        password_f=pass1;
                        return_setup();
                    } else {
                        // On a mismatch the flow starts over from the first entry, under its title.
                        model = "设置密码";
                        textview.setText(model);
                        re_loop();
                    }
                }
                }else{
                    // Backspace at the last box clears box 5, because box 6 is still empty while
                    // boxIndex is 5.
                    editText5.setText("");
                    editText5.setEnabled(true);
                    editText6.setEnabled(false);
                    boxIndex=4;
                    showSoftInputFromWindow(editText5);
                }
                break;


        }

    }



    @Override
    protected void onResume() {
        // Language is applied again on every resume, so a preference changed elsewhere takes
        // effect when the screen comes back.
        super.onResume();
        LogUtils.d("onResume()...");
        //  设置语言
        language();
    }

    /**
     * Applies the preferred locale with setLocal, then reloads the back and backspace labels from
     * string resources so they follow it. Digit keys and the title are not touched here. Any
     * exception is only printed.
     */
    private void language() {
        try {
            local_set = getUserPrefsLanguage();
            setLocal(local_set);
            textview10.setText(getString(R.string.back));
            textview12.setText(getString(R.string.backspace));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
