/*
 * Sends HTTP requests through one shared OkHttp client with fixed timeouts. Every URL passes
 * through route, which can swap scheme, host and port for a server named in a system property.
 * enqueue or download then runs the call asynchronously. enqueue hands the whole body as text to
 * success and sends network errors and non-2xx codes to failed. download streams the body to a
 * file with percent progress and deletes the file on error.
 */
package com.example.pw_iot2.http;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP 请求。回调在 OkHttp 的工作线程中执行，界面操作需要调用者切回主线程。
 * 系统属性 pw_iot2.server（例如 http://127.0.0.1:8080）设置后，每个请求都改发到这个地址，路径和参数不变。
 */
public class OkHttpUtils {

    public static final String SERVER_PROPERTY = "pw_iot2.server";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * volatile so that the double-checked lock in getClient publishes a fully built instance.
     */
    private static volatile OkHttpUtils instance;
    private final OkHttpClient client;

    private OkHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    public static OkHttpUtils getClient(Context context) {
        // Creates the instance lazily; the second null check inside the lock stops two racing
        // threads from both building one.
        if (instance == null) {
            synchronized (OkHttpUtils.class) {
                if (instance == null) {
                    instance = new OkHttpUtils();
                }
            }
        }
        return instance;
    }

    /** The url, or the same path and query at the origin the server setting names. */
    static HttpUrl route(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        // Read on every call, so changing the property redirects later requests without rebuilding
        // the client.
        String server = System.getProperty(SERVER_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return httpUrl;
        }
        HttpUrl origin = HttpUrl.get(server);
        // Only scheme, host and port change; path and query stay. For example, an https URL on
        // port 443 with path /api?x=1 and an http server on port 8080 give http on the server's
        // host, port 8080, path /api?x=1. An unparseable url or server value throws from
        // HttpUrl.get before any request is made.
        return httpUrl.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
    }

    /** 表单 POST */
    public void post(String url, Map<String, String> params, OkHttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are sent as empty strings, so the key still appears in the form.
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        enqueue(new Request.Builder().url(route(url)).post(form.build()).build(), callback);
    }

    /** JSON POST */
    public void post(String url, String json, OkHttpCallback callback) {
        // The body is sent under the JSON media type declared above; the string itself is not
        // checked.
        enqueue(new Request.Builder().url(route(url)).post(RequestBody.create(JSON, json)).build(), callback);
    }

    /** GET，参数放在查询串 */
    public void get(String url, Map<String, String> params, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(withQuery(url, params)).get().build(), callback);
    }

    /**
     * 下载到 destDir/fileName，过程中报告百分比
     */
    public void download(String url, Map<String, String> params, String destDir, String fileName,
                         OnDownloadListener listener) {
        Request request = new Request.Builder().url(withQuery(url, params)).get().build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Created before the status check so that the catch can delete it on any failure.
                File file = new File(destDir, fileName);
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + request.url());
                    }
                    // contentLength is -1 when unknown. The total > 0 test then suppresses
                    // progress and avoids dividing by zero.
                    long total = body.contentLength();
                    long done = 0;
                    byte[] buffer = new byte[4096];
                    // The result is not checked. If the folder cannot be made, opening the output
                    // stream throws and the failure path runs.
                    new File(destDir).mkdirs();
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                            done += read;
                            if (total > 0) {
                                // Multiplying before dividing keeps precision: 2048 of 8192 bytes
                                // gives 204800 / 8192 = 25.
                                listener.onDownloadProgress((int) (done * 100 / total));
                            }
                        }
                    }
                    // Called after both streams have closed, so the file is complete when the
                    // listener sees it.
                    listener.onDownloadSuccess(file);
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailed(e);
                }
            }
        });
    }

    private static HttpUrl withQuery(String url, Map<String, String> params) {
        HttpUrl.Builder builder = route(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    /** 非 2xx 的应答按失败处理 */
    private void enqueue(Request request, OkHttpCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network errors, timeouts and cancellations arrive here on an OkHttp thread.
                callback.failed(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the body on every path, success or failure, releases the connection.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + request.url());
                    }
                    // string() reads the whole body into memory; a read error there also reaches
                    // failed.
                    callback.success(body.string());
                } catch (IOException e) {
                    callback.failed(e);
                }
            }
        });
    }

    /**
     * One of the two methods runs per request, on an OkHttp worker thread, not the main thread.
     */
    public interface OkHttpCallback {
        void success(String res);

        void failed(Exception e);
    }

    /**
     * Progress comes only when the server reports a length. Each download ends with either success
     * or failed, on an OkHttp thread.
     */
    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloadProgress(int progress);

        void onDownloadFailed(Exception e);
    }
}
