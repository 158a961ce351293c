/*
 * Shows a screen that sends four requests about one device to a remote HTTP application API, then
 * displays the raw reply and a readable summary of it. Each of four buttons, wired in
 * bindListener, shows the loading view and builds its parameters: a query map for the two GET
 * requests, or a JSON body for the two POSTs. It then hands them to OkHttpUtils. Every success or
 * failure callback hides the loading view and passes the reply text or error message to
 * showResultText. That method writes the raw text, then parses it into IotResponse and picks one
 * of several reply shapes to summarise. All view changes go through runOnUiThread, so the
 * callbacks need not run on the main thread.
 */
package com.example.pw_iot2.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.apkfuns.logutils.LogUtils;
import com.example.pw_iot2.R;
import com.example.pw_iot2.http.OkHttpUtils;
import com.example.pw_iot2.model.iot.Data;
import com.example.pw_iot2.model.iot.DeviceEventRecord;
import com.example.pw_iot2.model.iot.IotResponse;
import com.example.pw_iot2.model.iot.ReqQureyProperty;
import com.example.pw_iot2.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//wifi_device.xml
        /* WIFI设备 */
public class WIFIDeviceActivity extends AppCompatActivity {
    //wifi_device.xml
    private TextView title;
    private AppCompatImageView ivMessageImage;
    private AppCompatButton btnOnlineStatus1; //btn_message_image1
    private AppCompatButton btnSetProperty2; //btn_message_image2
    private AppCompatButton btnGetProgerty3; //btn_message_image3
    private AppCompatButton btnEventHistory4; //btn_message_image4
    private AppCompatButton btnMessageImage5; //btn_message_image5
    private AppCompatButton btnMessageImage6; //btn_message_image6
    /**
     * Receives the unparsed reply text, or the error message when a request fails.
     */
    private TextView content;
    /**
     * Receives the summary built by showResultText, or the exception text when parsing fails.
     */
    private TextView parseResultTV;
    private AppCompatButton btnMessageWhite;
    private AppCompatButton btnMessageTab;
    /**
     * Shown when a button is pressed and hidden again by whichever callback of that request runs.
     */
    private View loadingView;

    /*设备当前状态*/
    public final static String url_QueryDeviceStatus = "https://openapi.heclouds.com/application";//get

    /*设备属性查询*/
    public final static String url_QueryDevicePropertyDetail="https://openapi.heclouds.com/application?action=QueryDevicePropertyDetail&version=1";//post

    /*设置设备属性*/
    public final static String url_SetDeviceProperty ="https://openapi.heclouds.com/application?action=SetDeviceProperty&version=1";//post

    /*设备事件历史查询*/
    public final static String url_QueryDeviceEventHistory="https://openapi.heclouds.com/application";//get


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null
        // and binding the listeners throws.
        setContentView(R.layout.wifi_device);

        //wifi_device.xml
        title = (TextView) findViewById(R.id.title);
        ivMessageImage = (AppCompatImageView) findViewById(R.id.iv_message_image);
        btnOnlineStatus1 = (AppCompatButton) findViewById(R.id.btn_message_image1);
        btnSetProperty2 = (AppCompatButton) findViewById(R.id.btn_message_image2);
        btnGetProgerty3 = (AppCompatButton) findViewById(R.id.btn_message_image3);
        btnEventHistory4 = (AppCompatButton) findViewById(R.id.btn_message_image4);
        btnMessageImage5 = (AppCompatButton) findViewById(R.id.btn_message_image5);
        btnMessageImage6 = (AppCompatButton) findViewById(R.id.btn_message_image6);
        content = (TextView) findViewById(R.id.content);
        parseResultTV = (TextView) findViewById(R.id.parse_result);
        btnMessageWhite = (AppCompatButton) findViewById(R.id.btn_message_white);
        btnMessageTab = (AppCompatButton) findViewById(R.id.btn_message_tab);
        loadingView = (View) findViewById(R.id.loading_view);
        // Starts hidden so it only appears between a button press and the arrival of its reply.
        loadingView.setVisibility(View.GONE);
        // Listeners are bound last because their lambdas and callbacks read the view fields
        // assigned above.
        bindListener();
    }

    /**
     * Each listener sends its own request independently, so if two buttons are pressed quickly the
     * reply that arrives last overwrites both result views, and the first reply already hides the
     * loading view.
     */
    private void bindListener() {
        /*设备当前状态*/
        btnOnlineStatus1.setOnClickListener(view -> {
            showLoadingView();

            /*参数*/
            Map<String, String> map = new HashMap<>();
            // The status and event-history URLs carry no query string, so action and version must
            // travel in this map. The two POST URLs embed them directly.
            map.put("action", "QueryDeviceStatus");
            map.put("version", "1");
            map.put("project_id", "YOUR_PROJECT_ID");
            map.put("product_id", "YOUR_PRODUCT_ID");
            map.put("device_name", "test01");
            LogUtils.i("HTTP ready :: " + "接口：url_QueryDeviceStatus");
            // OkHttpUtils reports the response body as a string to success and any error to
            // failed; both paths end in showResultText.
            OkHttpUtils.getClient(getApplicationContext()).get(url_QueryDeviceStatus, map, new OkHttpUtils.OkHttpCallback() {
                @Override
                public void success(String res) {
                    try {
                        // Loading is hidden before anything else so it is cleared even if a later
                        // step throws; the catch then shows an empty result.
                        hideLoadingView();
                        LogUtils.i("接口：url_QueryDeviceStatus" + " res:: " + res);
                        showResultText(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showResultText("");
                        LogUtils.w("接口：url_QueryDeviceStatus" + " res::" + e.getMessage());
                    }
                }

                @Override
                public void failed(Exception e) {
                    e.printStackTrace();
                    hideLoadingView();
                    // Concatenating with "" turns a null exception message into the text "null"
                    // instead of passing null on.
                    showResultText("" + e.getMessage());
                    LogUtils.w("接口：url_QueryDeviceStatus" + " res::" + e.getMessage());
                }
            });
        });


        /*设置设备属性*/
        btnSetProperty2.setOnClickListener(v -> {
            showLoadingView();
            // The resulting body is
            // {"project_id":…,"product_id":…,"device_name":"test01","params":{"set_air_temp":27,"set_water_temp":25}},
            // with the settings nested under params.
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("project_id", "YOUR_PROJECT_ID");
            jsonObject.addProperty("product_id", "YOUR_PRODUCT_ID");
            jsonObject.addProperty("device_name", "test01");
            JsonObject plotParams = new JsonObject();
            plotParams.addProperty("set_air_temp", 27);
            plotParams.addProperty("set_water_temp", 25);
            jsonObject.add("params", plotParams);
            // toString yields compact JSON text, which is sent unchanged as the POST body.
            String jsonBodyString = jsonObject.toString();

            LogUtils.i("HTTP ready :: " + "接口：url_SetDeviceProperty");
            OkHttpUtils.getClient(getApplicationContext()).post(url_SetDeviceProperty, jsonBodyString, new OkHttpUtils.OkHttpCallback() {
                @Override
                public void success(String res) {
                    try {
                        hideLoadingView();
                        LogUtils.i("接口：url_SetDeviceProperty" + " res:: " + res);
                        showResultText(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showResultText("");
                        LogUtils.w("接口：url_SetDeviceProperty" + " res::" + e.getMessage());
                    }
                }

                @Override
                public void failed(Exception e) {
                    e.printStackTrace();
                    hideLoadingView();
                    showResultText("" + e.getMessage());
                    LogUtils.w("接口：url_SetDeviceProperty" + " res::" + e.getMessage());
                }
            });
        });

        /*设备属性查询*/
        btnGetProgerty3.setOnClickListener(v -> {
            showLoadingView();

            // Gson turns this request object into the body, so its JSON keys follow the field
            // names of ReqQureyProperty. The four names below become a JSON array under params.
            ReqQureyProperty reqQureyProperty=new ReqQureyProperty();
            List<String> params= new ArrayList<String>();
            params.add("vol_dc");
            params.add("current_water_temp");
            params.add("indoor_temp");
            params.add("outdoor_temp");
            reqQureyProperty.setProject_id("YOUR_PROJECT_ID");
            reqQureyProperty.setProduct_id("YOUR_PRODUCT_ID");
            reqQureyProperty.setDevice_name("test01");
            reqQureyProperty.setParams(params);
            String jsonBodyString = new Gson().toJson(reqQureyProperty);

            LogUtils.i("HTTP ready :: " + "接口：url_QueryDevicePropertyDetail");
            OkHttpUtils.getClient(getApplicationContext()).post(url_QueryDevicePropertyDetail, jsonBodyString, new OkHttpUtils.OkHttpCallback() {
                @Override
                public void success(String res) {
                    try {
                        hideLoadingView();
                        LogUtils.i("接口：url_QueryDevicePropertyDetail" + " res:: " + res);
                        showResultText(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showResultText("");
                        LogUtils.w("接口：url_QueryDevicePropertyDetail" + " res::" + e.getMessage());
                    }
                }

                @Override
                public void failed(Exception e) {
                    e.printStackTrace();
                    hideLoadingView();
                    showResultText("" + e.getMessage());
                    LogUtils.w("接口：url_QueryDevicePropertyDetail" + " res::" + e.getMessage());
                }
            });
        });

        /*设备事件历史查询*/
        btnEventHistory4.setOnClickListener(v -> {
            showLoadingView();
            Map<String, String> map = new HashMap<>();
            // The current epoch time in milliseconds serves as end_time.
            long deadline = System.currentTimeMillis();
            // 7*24*60*60*1000 is 604,800,000, which fits in an int, so nothing overflows before
            // the subtraction widens to long. The start lands 604,740,000 ms before deadline.
            long deadline_start = deadline - 7*24*60*60*1000 + 60*1000;//时间范围为近7天，起点后移一分钟
            map.put("action", "QueryDeviceEventHistory");
            map.put("version", "1");
            map.put("project_id", "YOUR_PROJECT_ID");
            map.put("product_id", "YOUR_PRODUCT_ID");
            map.put("device_name", "test01");
            // Both bounds are sent as decimal millisecond strings built by concatenation.
            map.put("start_time",deadline_start+"");
            map.put("end_time",deadline+"");
            LogUtils.i("HTTP ready :: " + "接口：url_QueryDeviceEventHistory");
            // Logs readable forms of the two bounds so the requested window can be checked in the
            // log.
            LogUtils.i("HTTP ready :: " + Utils.longTimeToString(deadline_start,null));
            LogUtils.i("HTTP ready :: " + Utils.longTimeToString(deadline,null));
            OkHttpUtils.getClient(getApplicationContext()).get(url_QueryDeviceEventHistory, map, new OkHttpUtils.OkHttpCallback() {
                @Override
                public void success(String res) {
                    try {
                        hideLoadingView();
                        LogUtils.i("接口：url_QueryDeviceEventHistory" + " res:: " + res);
                        showResultText(res);

                    } catch (Exception e) {
                        e.printStackTrace();
                        showResultText("");
                        LogUtils.w("接口：url_QueryDeviceEventHistory" + " res::" + e.getMessage());
                    }
                }

                @Override
                public void failed(Exception e) {
                    e.printStackTrace();
                    hideLoadingView();
                    showResultText("" + e.getMessage());
                    LogUtils.w("接口：url_QueryDeviceEventHistory" + " res::" + e.getMessage());
                }
            });
        });

    }

    /**
     * 接口调用结果展示结果
     */
    final void showResultText(final String resultTxt) {
        // Both result views are only written inside this runnable, so callers on callback threads
        // never touch views directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The raw text is set first so it stays visible even when the parsing below
                    // throws.
                    content.setText(resultTxt);
                    // Gson returns null for an empty string, so the "" passed from the callbacks'
                    // catch blocks fails on the next line. That exception, like one from non-JSON
                    // error text, is caught below and shown in parseResultTV.
                    IotResponse iotResponse = new Gson().fromJson(resultTxt, IotResponse.class);
                    if (iotResponse.getSuccess()) {
                        Data data = iotResponse.getData();
                        if (data != null) {
                            // Reply shapes are told apart by which Data fields are filled, and a
                            // positive status is checked first. For example, status 2 shows
                            // "设备：在线". A status outside 1–3 matches no case, so parseResultTV
                            // keeps its previous text.
                            if (data.getStatus() > 0) {//返回格式一
                                switch (data.getStatus()) {//data.getStatus()==1: 未激活，data.getStatus()==2在线，data.getStatus()==3离线
                                    case 1:
                                        parseResultTV.setText("设备：未激活");
                                        break;
                                    case 2:
                                        parseResultTV.setText("设备：在线");
                                        break;
                                    case 3:
                                        parseResultTV.setText("设备：离线");
                                        break;
                                }
                            } else {
                                // A code of 200 with msg equal to "success" in any letter case is
                                // treated as the set-property acknowledgement.
                                if (data.getCode() == 200 && "success".equalsIgnoreCase(data.getMsg())) {//返回格式二
                                    parseResultTV.setText("设备属性设置成功");
                                } else if (data.getList() != null && data.getList().size() > 0) { //返回格式三
                                    // Each event record becomes one line of name, formatted time
                                    // and value, under a heading line.
                                    List<DeviceEventRecord> list = data.getList();
                                    StringBuffer sb=new StringBuffer();
                                    sb.append("记录查询结果: \n");
                                    for (DeviceEventRecord i : list) {
                                        // Long.parseLong throws if an event time is not a plain
                                        // number. The whole listing is then dropped and
                                        // parseResultTV shows the exception.
                                        sb.append(i.getName()+" "+Utils.longTimeToString(Long.parseLong(i.getTime()),null)+" "+i.getValue()+"\n");
                                    }
                                    parseResultTV.setText(sb.toString());
                                }else if (TextUtils.isEmpty(data.getMsg()) && data != null) {//返回格式四
                                    JSONObject dataJson=new JSONObject(resultTxt);
                                    // Only when the data field reads as empty does the text fall
                                    // back to Gson's serialisation of the parsed Data object.
                                    if (!TextUtils.isEmpty(dataJson.getString("data")))
                                        parseResultTV.setText("获取属性结果：" + dataJson.getString("data"));
                                    else
                                        parseResultTV.setText("获取属性结果：" + new Gson().toJson(data));}
                                /**返回其他格式*/
                                else {
                                        // Any successful reply matching none of the shapes above
                                        // gets this fixed message.
                                        parseResultTV.setText("解析Result：哪个接口？");
                                    }
                                }
                        }else{
                            // A successful reply that carries no data object.
                            parseResultTV.setText("解析Result：data == null");}
                        }
                    else {
                        // A reply whose success flag is false shows the server's msg field.
                        parseResultTV.setText("解析Result：" + iotResponse.getMsg());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reports any failure above, whether a null parse result, a JSONException or a
                    // NumberFormatException from an event time, using the exception's toString.
                    parseResultTV.setText("解析Result：" + e);
                }
            }
        });
    }

    /**
     * 展示loading
     */
    private void showLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clicks arrive on the main thread, where runOnUiThread runs this at once, so
                    // the view is visible before the request is sent.
                    loadingView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 隐藏loading
     */
    final void hideLoadingView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Called from the callbacks, possibly off the main thread, so the change is
                    // posted to the UI thread rather than made directly.
                    loadingView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
