// Stand-in for the Facebook SDK (com.facebook.GraphResponse).
package com.facebook;

import org.json.JSONObject;

/**
 * Raw response text here is only the object re-serialized, never server text.
 */
public class GraphResponse {

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public final FacebookRequestError getError() {
        return error;
    }

    public final JSONObject getJSONObject() {
        return graphObject;
    }

    public GraphRequest getRequest() {
        return request;
    }

    public String getRawResponse() {
        return graphObject == null ? null : graphObject.toString();
    }
}
