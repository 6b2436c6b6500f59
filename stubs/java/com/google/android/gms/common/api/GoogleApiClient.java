// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient). There is no
// Play services process to connect to: connect() succeeds at once and reports onConnected to the
// registered callbacks. With enableAutoManage the client connects when it is built.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract void reconnect();

    public abstract boolean isConnected();

    public abstract boolean isConnecting();

    public abstract void stopAutoManage(FragmentActivity activity);

    public abstract boolean hasConnectedApi(Api<?> api);

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Api.ApiOptions> apis = new HashMap<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context;
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.put(api, null);
            return this;
        }

        /**
         * The scope is ignored here; the real builder adds it to the scopes the client requests.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * These listeners are stored but never called, since connect in this stub cannot fail.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The activity is ignored: the real client connects and disconnects with the activity's
         * start and stop, while this one connects once at build.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener unresolvedConnectionFailedListener) {
            autoManage = true;
            if (unresolvedConnectionFailedListener != null) {
                failedListeners.add(unresolvedConnectionFailedListener);
            }
            return this;
        }

        public GoogleApiClient build() {
            StandInClient client = new StandInClient(new HashMap<>(apis), new ArrayList<>(callbacks));
            if (autoManage) {
                client.connect();
            }
            return client;
        }
    }

    private static final class StandInClient extends GoogleApiClient {
        private final Map<Api<?>, Api.ApiOptions> apis;
        private final List<ConnectionCallbacks> callbacks;
        private boolean connected;

        StandInClient(Map<Api<?>, Api.ApiOptions> apis, List<ConnectionCallbacks> callbacks) {
            this.apis = apis;
            this.callbacks = callbacks;
        }

        @Override
        public void connect() {
            if (connected) {
                return;
            }
            connected = true;
            // Callbacks run at once on the calling thread, before connect returns, whereas the
            // real client connects asynchronously.
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
            disconnect();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected && apis.containsKey(api);
        }
    }
}
