// Stand-in for the Facebook Android SDK (Facebook's sign-in and graph services can't be reached here): executeAsync answers (on the main Looper) with the next
// response a test queued, else with an error response; every request is logged (tag GraphRequest) and recorded.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback { void onCompleted(GraphResponse response); }
    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }
    public interface GraphJSONArrayCallback { void onCompleted(JSONArray objects, GraphResponse response); }

    /** Every executed request, as "executeAsync(path, method, parameters)". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static final LinkedList<GraphResponse> queued = new LinkedList<>();

    /** Test hooks: the responses executeAsync answers with, in order. */
    public static void queueResponse(GraphResponse response) { synchronized (queued) { queued.add(response); } }
    public static void reset() { synchronized (queued) { queued.clear(); } requests.clear(); }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback cb) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, r -> { if (cb != null) cb.onCompleted(r.getJSONObject(), r); });
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, GraphJSONArrayCallback cb) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, r -> {
            if (cb != null) cb.onCompleted(r.getJSONObject() != null ? r.getJSONObject().optJSONArray("data") : null, r);
        });
    }

    public static GraphRequest newPostRequest(AccessToken accessToken, String graphPath, JSONObject graphObject, Callback cb) {
        Bundle b = new Bundle();
        // The SDK keeps the object as the request's graph object, not as a string parameter named
        // graphObject as this stub does.
        if (graphObject != null) b.putString("graphObject", graphObject.toString());
        return new GraphRequest(accessToken, graphPath, b, HttpMethod.POST, cb);
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    /**
     * Nothing is sent and nothing is returned here, unlike the SDK, which sends the request over
     * the network and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        String s = "executeAsync(" + graphPath + ", " + httpMethod + ", " + parameters + ")";
        Log.i("GraphRequest", s);
        requests.add(s);
        GraphResponse r;
        synchronized (queued) { r = queued.poll(); }
        GraphResponse answer = r != null ? r : new GraphResponse(null, new FacebookRequestError("no response (stand-in)"));
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer));
    }
}
