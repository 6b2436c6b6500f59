// Stand-in for the Facebook SDK (com.facebook.GraphRequestAsyncTask): the handle executeAsync returns.
package com.facebook;

public class GraphRequestAsyncTask {

    private final GraphRequest request;

    GraphRequestAsyncTask(GraphRequest request) {
        this.request = request;
    }

    public GraphRequest getRequest() {
        return request;
    }
}
