/*
 * Posts form requests and downloads through the OkHttpUtils client taken from App.getInstance().
 * getErrTxt and getFileName build a string parameter map and go through post, which passes the raw
 * response text to onFinish and any exception to onError. downloadImage uses the client's download
 * call instead and reports both outcomes through onFinish: the saved file's absolute path on
 * success, the literal "false" on failure. Download callers must therefore test the string against
 * "false" rather than wait for onError.
 */
package com.example.pw_iot2.http;

import com.example.pw_iot2.App;
import com.example.pw_iot2.model.Const;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 服务器上的故障文本、文件名列表和图片下载
 */
public class clsHttp {

    public interface HttpCallBackListener {
        void onFinish(String response);

        void onError(Exception e);
    }

    /**
     * 故障代码的文字说明；english 为 true 时取英文（接口名加 E）
     */
    public static void getErrTxt(String errCode, String produceware, boolean english, HttpCallBackListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("ErrorCode", errCode);
        params.put("DeviceClassID", produceware);
        // The letter E is appended to the constant URL as is, so the English request goes to the
        // same endpoint name plus one trailing letter.
        post(Const.URL_GET_DEVICE_ERROR_TXT + (english ? "E" : ""), params, listener);
    }

    /**
     * 文件名列表，条目以 ";" 分隔，条目内以 "," 分隔
     */
    public static void getFileName(String url, String type, String produceware, String pass, HttpCallBackListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("Type", type);
        params.put("Produceware", produceware);
        params.put("Pass", pass);
        post(url, params, listener);
    }

    /**
     * 下载到 saveDir/fileName；成功回调文件路径，失败回调 "false"
     */
    public static void downloadImage(String url, String fileName, String saveDir, HttpCallBackListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("fileName", fileName);
        // fileName is used twice: as the request parameter and as the name of the saved file in
        // saveDir.
        OkHttpUtils.getClient(App.getInstance()).download(url, params, saveDir, fileName, new OkHttpUtils.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(File file) {
                listener.onFinish(file.getAbsolutePath());
            }

            // Progress updates are ignored; the listener hears nothing until the download ends.
            @Override
            public void onDownloadProgress(int progress) {
            }

            @Override
            public void onDownloadFailed(Exception e) {
                // The exception is dropped here, so onError is never called for a download.
                listener.onFinish("false");
            }
        });
    }

    /**
     * Used by both text requests; the response body string is forwarded unparsed.
     */
    private static void post(String url, Map<String, String> params, HttpCallBackListener listener) {
        OkHttpUtils.getClient(App.getInstance()).post(url, params, new OkHttpUtils.OkHttpCallback() {
            @Override
            public void success(String res) {
                listener.onFinish(res);
            }

            @Override
            public void failed(Exception e) {
                listener.onError(e);
            }
        });
    }
}
