// Stand-in for the Facebook SDK's GraphResponse (readable name over r0).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse extends r0 {
    private final JSONObject json;

    GraphResponse(JSONObject json) { this.json = json; }

    public JSONObject getJSONObject() { return json; }
}
