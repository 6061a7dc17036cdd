package app.http;

import android.content.Context;
import android.text.TextUtils;

import app.callback.ResponseCallback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpPoster {

    /**
     * One shared client, so every post reuses its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * One multipart/form-data POST, each entry a form part named by its key. It doesn't block:
     * the response body's text goes to onSuccess, an I/O failure's message to onFailure.
     * When the system property settings.url is set (e.g. http://127.0.0.1:8085), the request goes
     * to its scheme, host and port instead, keeping the URL's path and query.
     */
    public static void post(Context context, String url, Map<String, RequestBody> params, final ResponseCallback callback) {
        String settingsUrl = System.getProperty("settings.url");
        if (!TextUtils.isEmpty(settingsUrl)) {
            // HttpUrl.get throws IllegalArgumentException on a malformed settings.url or url,
            // before any request is made.
            HttpUrl server = HttpUrl.get(settingsUrl);
            url = HttpUrl.get(url).newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString();
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, RequestBody> entry : params.entrySet()) {
            // A null filename makes each entry a plain form field rather than a file upload.
            builder.addFormDataPart(entry.getKey(), null, entry.getValue());
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The message of the IOException may be null.
                callback.onFailure(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the body frees the connection. Any HTTP status, including an error
                // status, reaches onSuccess, because only the body text is passed on.
                try (ResponseBody body = response.body()) {
                    // If reading the body throws, the exception leaves onResponse and neither
                    // callback method runs.
                    callback.onSuccess(body.string());
                }
            }
        });
    }
}
