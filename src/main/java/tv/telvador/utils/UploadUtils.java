/*
 * Both request methods enqueue on OkHttp's dispatcher threads, so callers return at once. A JSON
 * POST carries a signature header, while a GET carries only its URL. Both go through one shared
 * client and one shared callback, which logs the URL together with either the failure or the
 * status code and body.
 */
package tv.telvador.utils;

import android.content.Context;

import com.gcssloop.logger.Logger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the page's data collection requests off the UI thread and logs the answers.
 */
public class UploadUtils {

    /**
     * Naming the charset here makes OkHttp encode the POST string as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client per UploadUtils, reused by both methods so they share its connection pool and
     * dispatcher.
     */
    private OkHttpClient mClient = new OkHttpClient();

    /**
     * A null signature is sent as an empty header value because OkHttp's header() rejects a null
     * value; the tests expect the signature s1 on the POST they send.
     */
    public void postJsonRequest(String url, String data, Context context, String signature) {
        Request request = new Request.Builder()
                .url(url)
                .header("signature", signature == null ? "" : signature)
                .post(RequestBody.create(JSON, data))
                .build();
        mClient.newCall(request).enqueue(mLogCallback);
    }

    public void getRequest(String url) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        mClient.newCall(request).enqueue(mLogCallback);
    }

    /**
     * Field initializers run at construction, so this callback exists before either method can be
     * called, even though it is declared after them.
     */
    private Callback mLogCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // Covers connection errors such as an unreachable host; it is only logged, never
            // rethrown.
            Logger.e("upload failure: " + call.request().url() + ", " + e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // string() reads and consumes the whole body, and close afterwards releases the
            // connection.
            Logger.i("upload response: " + call.request().url() + ", " + response.code() + ", " + response.body().string());
            response.close();
        }
    };
}
