// Stand-in for the Facebook SDK's GraphRequest.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class GraphRequest {
    private final AccessToken token;
    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle params;

    public GraphRequest(AccessToken token, String graphPath, Bundle params, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.params = params;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, "me", null, HttpMethod.GET, response -> {
            if (callback != null) callback.onCompleted(response.getJSONObject(), response);
        });
    }

    public void setParameters(Bundle parameters) { params = parameters; }

    public String getGraphPath() { return graphPath; }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = new GraphResponse(answer());
            if (callback != null) callback.onCompleted(response);
        });
    }

    // Builds the reply locally from the token instead of asking the server.
    private JSONObject answer() {
        // A null or expired token gives null JSON and no error object, unlike the SDK, which
        // returns an error response.
        if (token == null || token.isExpired()) return null;
        try {
            String id = token.getUserId();
            if (method == HttpMethod.GET && ("me".equals(graphPath) || "/me".equals(graphPath))) {
                JSONObject json = new JSONObject();
                String fields = params == null ? null : params.getString("fields");
                // Only id is ever filled in; any other requested fields are dropped.
                if (fields == null || Arrays.asList(fields.replace(" ", "").split(",")).contains("id")) {
                    json.put("id", id);
                }
                return json;
            }
            // Any other path or method also yields null JSON.
            if (method == HttpMethod.DELETE && ("/" + id + "/permissions/").equals(graphPath)) {
                return new JSONObject().put("success", true);
            }
        } catch (JSONException e) {
            // fall through
        }
        return null;
    }
}
