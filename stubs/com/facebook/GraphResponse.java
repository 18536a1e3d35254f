// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): a graph answer (raw body or error) that a test builds.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final String rawResponse;
    private final FacebookRequestError error;
    private final JSONObject jsonObject;

    public GraphResponse(String rawResponse, FacebookRequestError error) {
        this.rawResponse = rawResponse;
        this.error = error;
        JSONObject o = null;
        try { if (rawResponse != null) o = new JSONObject(rawResponse); } catch (Exception e) { o = null; }
        this.jsonObject = o;
    }

    public FacebookRequestError getError() { return error; }
    public String getRawResponse() { return rawResponse; }
    public JSONObject getJSONObject() { return jsonObject; }
}
