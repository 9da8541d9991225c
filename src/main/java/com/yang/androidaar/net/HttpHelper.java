/*
 * Sends a JSON body by POST through one shared OkHttp client and hands an HttpResult with the
 * status code and body text to HttpCallback. The call is enqueued, so onResult normally runs later
 * on an OkHttp worker thread. If building the request throws, for example on a URL OkHttp cannot
 * parse, onResult runs at once on the caller's thread. code keeps its default 0 whenever no
 * response arrives.
 */
package com.yang.androidaar.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Asynchronous JSON POST; a call that fails gives code 0 and the error text.
 */
public class HttpHelper {
    /**
     * One client for every call, so all posts share its connection pool and dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static class HttpResult {
        public int code;
        public String body;
    }

    public interface HttpCallback {
        void onResult(HttpResult result);
    }

    public static void post(String url, String jsonBody, HttpCallback callback) {
        HttpResult result = new HttpResult();
        try {
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonBody);
            client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    result.body = e.toString();
                    callback.onResult(result);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    result.code = response.code();
                    // string() reads the whole body into memory. The response is closed before the
                    // callback runs, so the connection is released even if the callback throws.
                    result.body = response.body().string();
                    response.close();
                    callback.onResult(result);
                }
            });
        } catch (Exception e) {
            result.body = e.toString();
            callback.onResult(result);
        }
    }
}
