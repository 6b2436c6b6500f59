// Stand-in for the Facebook SDK (com.facebook.GraphRequest). No Graph API is reached: "me" is answered
// from the profile a test handed StandInFacebookLogin for the token's user (only the requested
// "fields", if given); every other path, and any request without a valid current token, is answered
// with an error response. Callbacks run on the main thread, as with the SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests never leave the process: executeAndWait answers them through StandInFacebookLogin, and
 * executeAsync only queues that same call.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private Callback callback;

    public GraphRequest() {
        this(null, null, null, null, null);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public final Bundle getParameters() {
        return parameters;
    }

    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final String getGraphPath() {
        return graphPath;
    }

    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public final AccessToken getAccessToken() {
        return accessToken;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Unlike the SDK, no network call is made; only the current, signed-in token passes, and a
     * fields list is trimmed while id is kept when present.
     */
    public final GraphResponse executeAndWait() {
        JSONObject profile = StandInFacebookLogin.profileFor(accessToken);
        String path = graphPath == null ? "" : graphPath.replaceAll("^/+", "");
        if (profile == null) {
            return new GraphResponse(this, null, new FacebookRequestError(190, "Invalid OAuth access token."));
        }
        if (httpMethod == HttpMethod.GET && (path.equals("me") || path.equals(accessToken.getUserId()))) {
            try {
                JSONObject result = new JSONObject(profile.toString());
                String fields = parameters == null ? null : parameters.getString("fields");
                if (fields != null) {
                    JSONObject picked = new JSONObject();
                    for (String f : fields.split(",")) {
                        f = f.trim();
                        if (result.has(f)) {
                            picked.put(f, result.get(f));
                        }
                    }
                    if (result.has("id")) {
                        picked.put("id", result.get("id"));
                    }
                    result = picked;
                }
                return new GraphResponse(this, result, null);
            } catch (JSONException e) {
                return new GraphResponse(this, null, new FacebookRequestError(-1, e.getMessage()));
            }
        }
        return new GraphResponse(this, null, new FacebookRequestError(100, "Unsupported request: " + httpMethod + " " + graphPath));
    }

    public final GraphRequestAsyncTask executeAsync() {
        // Unlike the SDK, which runs requests off the main thread, the whole request runs here on
        // the main looper, after this returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
        return new GraphRequestAsyncTask(this);
    }
}
