// Stand-in for the Facebook SDK's GraphRequest (readable name over o0).
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest extends o0 {
    private GraphRequest(AccessToken token, b_2 callback) {
        super(token, "me", null, s0.GET, callback);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, r -> {
            GraphResponse response = (GraphResponse) r;
            if (callback != null) callback.onCompleted(response.getJSONObject(), response);
        });
    }

    public void setParameters(Bundle parameters) { params = parameters; }

    public void executeAsync() { k(); }
}
