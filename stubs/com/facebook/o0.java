// Stand-in for the Facebook SDK's GraphRequest (obfuscated name o0).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class o0 {
    private final u token;
    private final String graphPath;
    private final s0 method;
    private final b_2 callback;
    Bundle params;

    public o0(u token, String graphPath, Bundle params, s0 method, b_2 callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.params = params;
        this.method = method == null ? s0.GET : method;
        this.callback = callback;
    }

    public interface b_2 {
        void a(r0 response);
    }

    public String q() { return graphPath; }

    public void k() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = new GraphResponse(answer());
            if (callback != null) callback.a(response);
        });
    }

    // Builds the reply locally from the token instead of asking the server.
    private JSONObject answer() {
        if (token == null || token.o()) return null;
        try {
            String id = token.n();
            if (method == s0.GET && ("me".equals(graphPath) || "/me".equals(graphPath))) {
                JSONObject json = new JSONObject();
                String fields = params == null ? null : params.getString("fields");
                if (fields == null || Arrays.asList(fields.replace(" ", "").split(",")).contains("id")) {
                    json.put("id", id);
                }
                return json;
            }
            if (method == s0.DELETE && ("/" + id + "/permissions/").equals(graphPath)) {
                return new JSONObject().put("success", true);
            }
        } catch (JSONException e) {
            // fall through
        }
        return null;
    }
}
