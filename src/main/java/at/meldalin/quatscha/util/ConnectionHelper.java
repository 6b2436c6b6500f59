/*
 * Keeps one UI component in step with the app-wide connection: it registers as status and response
 * listener, moves each callback onto uiHandler and forwards the results to a Callback. Pending
 * requests live in timeouts, keyed by their state object with an absolute deadline, and
 * timeoutChecker polls that map to report the expired ones. While deferring is set, from
 * construction and again after pause, responses and timeouts are queued and only delivered by
 * flushDeferred. Registration happens in flushDeferred or clearPending, and release ends the
 * helper's use.
 */
package at.meldalin.quatscha.util;

import android.content.Context;
import android.os.Handler;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.net.ConnectionStatusListener;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectionHelper implements ConnectionStatusListener, ResponseListener {

    /**
     * Polls timeouts. It is first posted 4000 ms after the map gains its first entry and then
     * reposts every 3000 ms. Example: startRequest at time t sets the deadline t+30000, runs
     * happen at t+4000, t+7000 and so on, and the first run past the deadline is at t+31000.
     */
    private Runnable timeoutChecker;
    private Handler uiHandler;
    private String className;
    private Context context;
    private Callback listener;
    private boolean connected;
    private ConnectionStatusListener.ConnectionStatus lastStatus;
    private boolean registered;
    /**
     * Maps each request state to a deadline in System.currentTimeMillis terms. The checker never
     * expires values of 0 or below, and onResponse treats 0 and -1 as special cases.
     */
    private Map<Object, Long> timeouts;
    /**
     * Ids start at 1 and are boxed to Integer keys, so a response matches only if its getState
     * equals that Integer.
     */
    private int requestCounter;

    /**
     * While this is true, deferResponse and deferTimeout append to the two lists below instead of
     * reaching the Callback.
     */
    private boolean deferring;
    private List<ResponseEvent> deferredResponses;
    private List<Object> deferredObjects;

    public ConnectionHelper(Callback listener, Handler uiHandler, Context context) {
        this.uiHandler = uiHandler;
        this.listener = listener;
        this.context = context;
        this.className = listener.getClass().getName();
        this.registered = false;
        this.deferring = true;
        timeouts = new HashMap<>();
        requestCounter = 1;

        this.timeoutChecker = new Runnable() {
            @Override
            public void run() {
                // release sets timeouts to null, so a run that was posted before release stops
                // here.
                if (timeouts == null) return;
                for (Iterator<Map.Entry<Object, Long>> it = timeouts.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<Object, Long> timeout = it.next();
                    if (timeout.getValue() > 0) {
                        if (timeout.getValue() < System.currentTimeMillis()) {
                            it.remove();
                            // The entry is removed before it is reported, so a later response for
                            // the same state finds no entry and is handled as ignored.
                            deferTimeout(timeout.getKey());
                            // reset the iterator
                            it = timeouts.entrySet().iterator();
                        }
                    }
                }
                // Polling stops once the map is empty, and trackTimeout restarts it when the next
                // entry arrives.
                if (timeouts.size() > 0) {
                    ConnectionHelper.this.uiHandler.postDelayed(ConnectionHelper.this.timeoutChecker, 3000);
                }
            }
        };
    }

    /**
     * Sets the baseline used by register and applyConnectionStatus, so an unchanged status or
     * connectivity triggers no callback. Without a snapshot, lastStatus starts as null and
     * connected as false.
     */
    public void snapshotStatus() {
        this.lastStatus = getConnectionStatus();
        this.connected = isConnected();
    }

    /**
     * Registers and drops anything queued, but leaves deferring set, so new responses keep
     * queueing until flushDeferred.
     */
    public void clearPending() {
        register();
        if (deferredResponses != null) deferredResponses.clear();
        if (deferredObjects != null) deferredObjects.clear();
    }

    /**
     * Queued responses are replayed before queued timeouts, each group in arrival order, and both
     * now reach the Callback because deferring is false.
     */
    public void flushDeferred() {
        if (!registered) register();
        deferring = false;
        if (deferredResponses != null && deferredResponses.size() > 0) {
            for (ResponseEvent event : deferredResponses) deferResponse(event);
            deferredResponses.clear();
        }

        if (deferredObjects != null && deferredObjects.size() > 0) {
            for (Object state : deferredObjects) deferTimeout(state);
            deferredObjects.clear();
        }
    }

    /**
     * Keeps the tracked timeouts and the checker running, so expiries during the pause are queued,
     * while responses are not received at all while unregistered.
     */
    public void pause() {

        QuatschaApp.getConnection().removeListener(this);
        this.registered = false;
        deferring = true;
    }

    /**
     * Forgets every tracked request, so responses that arrive after re-registering find no entry.
     */
    public void stopTimeouts() {

        QuatschaApp.getConnection().removeListener(this);
        this.registered = false;
        if (timeouts != null) timeouts.clear();
        try {
            uiHandler.removeCallbacks(timeoutChecker);
        } catch (Exception e){}
    }

    /**
     * After this call, status callbacks find uiHandler null and unregister, and responses are only
     * logged. trackTimeout must not be called afterwards because timeouts is null.
     */
    public void release() {

        QuatschaApp.getConnection().removeListener(this);
        this.registered = false;
        timeoutChecker = null;
        uiHandler = null;
        listener = null;
        context = null;
        timeouts = null;
    }

    private void deferTimeout(Object state) {
        if (deferring) {
            if (deferredObjects == null) deferredObjects = new ArrayList<>();
            deferredObjects.add(state);
            return;
        }
        else onTimeout(state);
    }

    protected void onTimeout(Object state) {
        AppLog.info("Request timed out " + state);
        refreshView();
    }

    protected boolean isConnected() {
        return QuatschaApp.getConnection().isConnected();
    }

    protected ConnectionStatusListener.ConnectionStatus getConnectionStatus() {
        return QuatschaApp.getConnection().getStatus();
    }

    public int nextRequestId() {
        return startRequest();
    }

    public int startRequest() {
        int requestId = requestCounter++;
        trackTimeout(requestId, 30000);
        return requestId;
    }

    /**
     * Only the step from an empty map to one entry posts the checker, because a non-empty map
     * already has a run scheduled.
     */
    public void trackTimeout(Object state, long msWait) {
        timeouts.put(state, System.currentTimeMillis() + msWait);
        refreshView();
        if (timeouts.size() == 1) {
            if (timeoutChecker != null) {
                uiHandler.postDelayed(timeoutChecker, 4000);
            }
        }
    }

    private void refreshView() {
        if (context != null && context instanceof android.support.v7.app.AppCompatActivity) {
            // nothing is refreshed here
        }
    }

    /**
     * With lastStatus still null, any non-null current status is applied at once.
     */
    private void register() {
        QuatschaApp.getConnection().addListener(this);
        this.registered = true;
        if (getConnectionStatus() != lastStatus) {
            applyConnectionStatus(getConnectionStatus());
        }
    }

    /**
     * lastStatus and the callbacks are only touched inside the runnable posted to uiHandler.
     */
    @Override
    public final void onStatusChanged(final ConnectionStatusListener.ConnectionStatus status) {
        AppLog.info("connectionStatusChanged " + this.className);
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    lastStatus = status;
                    applyConnectionStatus(status);
                }
            });
        } else {
            // means release was called
            QuatschaApp.getConnection().removeListener(this);
            this.registered = false;
        }
    }

    /**
     * The subclass hook sees every status. The Callback is told only when the live isConnected
     * value differs from the cached flag, and the status argument does not decide connectivity.
     */
    private void applyConnectionStatus(ConnectionStatusListener.ConnectionStatus status) {
        onConnectionStatus(status);
        if (this.isConnected() != connected) {
            if (listener != null) {
                listener.onConnectionChanged(this.isConnected());
            } else {
                // means release was called
                QuatschaApp.getConnection().removeListener(this);
            }
            connected = this.isConnected();
        }
    }

    protected void onConnectionStatus(ConnectionStatusListener.ConnectionStatus status){ }

    /**
     * The runnable returns early once release has nulled timeouts.
     */
    @Override
    public void onResponse(final ResponseEvent event) {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (timeouts == null) { return; }

                    // An entry of 0 is removed on the first response and delivered unless the
                    // response came from cache. An entry of -1 is never delivered and is removed
                    // once isExpectMore is false. Any other entry is delivered every time and
                    // removed on the last response.
                    Long timeout = timeouts.get(event.getState());
                    if (timeout != null) {
                        if (timeout == 0) {
                            timeouts.remove(event.getState());
                            if (!event.isFromCache()) deferResponse(event);
                        } else if (timeout == -1) {
                            if (!event.isExpectMore())
                                timeouts.remove(event.getState());
                        } else if (!event.isExpectMore()) {
                            timeouts.remove(event.getState());
                            deferResponse(event);
                        } else
                            deferResponse(event);
                    } else {
                        // log responses nobody waits for
                        AppLog.info("Ignored Response to Request - event: " + event);

                        if (event.getTag() != null) {
                            UIUtils.showServerError(event);
                        }
                    }
                }
            });
        } else {
            AppLog.info("CONNECTIONHELPER RESPONSERECEIVED UITHREADHANDLER IS NULL");
        }
    }

    private void deferResponse(ResponseEvent event) {
        if (deferring) {
            if (deferredResponses == null) deferredResponses = new ArrayList<>();
            deferredResponses.add(event);
        } else {
            this.listener.onResponse(event);
            refreshView();
        }
    }

    public interface Callback {
        void onResponse(ResponseEvent event);
        void onConnectionChanged(boolean connected);
    }
}
