/*
 * Keeps a room list refreshed from the server on a repeating timer and tracks one selected room by
 * id. startBackgroundLoading schedules a task that sends a RoomListRequest with this object as
 * listener, as long as SessionManager reports a server and a user and no pending recreation. The
 * reply comes back through onResponse, which swaps in the new list, refreshes the selection and
 * posts the list as a DetailListHolder. CountHolder events from the EventBus ask for filtered
 * views of the current list, and a zero value also triggers a reload.
 */
package at.meldalin.quatscha.common;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.events.CountHolder;
import at.meldalin.quatscha.events.DetailListHolder;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.RoomListRequest;
import at.meldalin.quatscha.requests.LogoutRequest2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Periodically loads the detail list in the background and keeps the selected entry up to date.
 */
public class BackgroundLoader implements ResponseListener {

    private static BackgroundLoader instance;

    /**
     * Id of the selected room; -1 means none, and getEntity never triggers a reload for -1.
     */
    private int selectedEntityId = -1;

    private Timer timer;

    /**
     * Repeat period of the timer task: 240000 ms, so one room list request every four minutes
     * after the initial delay.
     */
    private final long refreshIntervalMillis = 240000L;
    private ArrayList<RoomInfo> entries = new ArrayList<RoomInfo>();

    public static long lastActivityTime = 0;

    private BackgroundLoader() {
    }

    /**
     * Lazily creates the single instance and registers it on the default EventBus, which is how
     * onEventBackgroundThread receives CountHolder events.
     */
    public static BackgroundLoader getInstance() {
        if (instance == null) {
            instance = new BackgroundLoader();

            EventBus.getDefault().register(instance);
        }

        return instance;
    }

    /**
     * Clears the list, cancels the timer and unregisters from the bus before dropping the
     * instance, so the next getInstance builds and registers a fresh one.
     */
    public static void release() {
        if (instance != null) {
            instance.clearEntries();
            instance.stopBackgroundLoading();

            EventBus.getDefault().unregister(instance);
        }

        instance = null;
    }

    /**
     * A non-null entry is also stored in the list, replacing an equal entry, so getSelectedEntity
     * can find it before the next server reply.
     */
    public void setSelectedEntity(RoomInfo entry) {
        if (entry == null) {
            selectedEntityId = -1;
        } else {
            putEntry(entry);
            selectedEntityId = entry.roomId;
        }
    }

    /**
     * Replaces an entry that RoomInfo.equals matches in place, keeping its position, or appends
     * it; ArrayList.add returns true, so the result is true either way.
     */
    public boolean putEntry(RoomInfo entry) {
        boolean retVal = false;
        int index = entries.indexOf(entry);
        if (index != -1) {
            entries.set(index, entry);
            retVal = true;
        } else {
            retVal = entries.add(entry);
        }

        return retVal;
    }

    public RoomInfo getSelectedEntity() {
        return getEntity(selectedEntityId);
    }

    /**
     * A miss for a real id (not -1) restarts the timer with delay 0, so a fresh list is requested
     * at once; the caller still gets null and has to wait for the DetailListHolder event.
     */
    public RoomInfo getEntity(int roomId) {
        RoomInfo retVal = lookupEntity(roomId);
        if (retVal == null && roomId != -1) {
            startBackgroundLoading(0);
        }

        return retVal;
    }

    /**
     * Searches with a probe RoomInfo built from the id alone, so it only finds entries that
     * RoomInfo.equals treats as equal to that probe.
     */
    private RoomInfo lookupEntity(int roomId) {
        RoomInfo element = new RoomInfo(roomId);
        int index = entries.indexOf(element);
        RoomInfo retVal = null;
        if (index != -1) {
            retVal = entries.get(index);
        }
        return retVal;
    }


    /**
     * Cancels any running timer first, so restarts do not stack tasks; the new task first runs
     * after delay ms, then every refreshIntervalMillis.
     */
    public synchronized void startBackgroundLoading(long delay) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    // Belongs to this TimerTask instance, so every restart skips the billing
                    // update on its first run.
                    private boolean firstTick = true;

                    @Override
                    public void run() {
                        AppLog.info("run TIMERTASK");
                        SessionManager sessionManager = SessionManager.getInstance();

                        // isSessionValid reports whether a recreation is pending, so loading
                        // happens only when none is, a server is known and a user id is set;
                        // getServer may restore the server from preferences.
                        if (!sessionManager.isSessionValid() &&
                                sessionManager.getServer() != null &&
                                sessionManager.getUserId() != -1) {
                            // without a network manager the timer is stopped
                            if (QuatschaApp.getNetworkManager() == null) {
                                try {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    timer = null;
                                } catch (Exception e) {
                                    AppLog.error("", e);
                                }
                                return;
                            }

                            try {
                                if (!firstTick) {
                                    // send billingrequest
                                    BillingInfo.postUpdate();
                                }
                                firstTick = false;

                            } catch (Exception e) {
                            }

                            // Passes this as listener so the reply lands in onResponse.
                            enqueueRequest(BackgroundLoader.this, null);
                            // Idle logout after 480000 ms without activity: with lastActivityTime
                            // 1000000, a tick at 1480001 sends LogoutRequest2, and every later
                            // tick sends it again until lastActivityTime moves.
                            if (lastActivityTime > 0 && (lastActivityTime + 480000L) < System.currentTimeMillis()) {
                                try {
                                    QuatschaApp.getNetworkManager().sendRequest(new LogoutRequest2());
                                } catch(Exception e) {

                                }
                            }
                        }
                        // stop loading after 20 minutes
                        if (AppConfig.sessionStartTime != 0 && AppConfig.sessionStartTime < (System.currentTimeMillis() - (1000l * 60l * 20l))) {
                            // This check runs on every tick, whatever the loading condition above
                            // decided. setInitSent(false) clears the user, which already stops
                            // this timer through stopBackgroundLoading, so timer may be null by
                            // the cancel below.
                            AppLog.info("stop the timertask");
                            if (QuatschaApp.getNetworkManager() != null) {
                                QuatschaApp.getNetworkManager().resetNetIo();
                            }
                            SessionManager.getInstance().setInitSent(false);
                            // try to cancel the timertask
                            try {
                                if (timer != null) timer.cancel();
                                timer = null;
                            } catch (Exception e) {
                                AppLog.error("", e);
                            }
                        }
                    }
                }
                , delay, refreshIntervalMillis
        );
    }

    public synchronized void stopBackgroundLoading() {
        AppLog.info("STOPBACKGROUNDLOADING");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Acts only on successful replies with code 100 whose data is the room list. The first full
     * room becomes the selection, then the selection is re-read from the new list. Both calls go
     * through setSelectedEntity, which stores into the old list just before it is replaced, so
     * what carries over is selectedEntityId. An empty reply still replaces the list but posts
     * nothing.
     */
    @Override
    public void onResponse(ResponseEvent resp) {
        if (resp != null && !resp.isError() && resp.getResponseCode() == 100) {
            final ArrayList<RoomInfo> entries = (ArrayList<RoomInfo>) resp.getData();

            for (RoomInfo entry : entries) {
                if (entry.isFull()) {
                    setSelectedEntity(entry);
                    break;
                }
            }

            // aktualisiere selectedEntity mit hintergrundliste
            if (selectedEntityId != -1) {
                int index = entries.indexOf(new RoomInfo(selectedEntityId));
                if (index != -1) {
                    setSelectedEntity(entries.get(index));
                }
            }

            this.entries = entries;
            if (this.entries.size() > 0) {
                EventBus.getDefault().post(new DetailListHolder(0, this.entries));
            }
        }
    }

    public void clearEntries() {
        entries.clear();
    }

    /**
     * Returns false without sending when no network manager exists; otherwise returns the result
     * of sendRequest.
     */
    private boolean enqueueRequest(ResponseListener listener, Object state) {
        boolean retVal = false;

        // RoomListRequest always gets a non-null state object.
        if (state == null) {
            state = new Object();
        }

        final RoomListRequest request = new RoomListRequest(listener, state);
        if (QuatschaApp.getNetworkManager() != null) {
            retVal = QuatschaApp.getNetworkManager().sendRequest(request);
        }

        return retVal;
    }

    /*
    * Called by the event bus on a background thread.
    */
    public void onEventBackgroundThread(CountHolder holder) {
        // Nonzero values post a filtered copy and send no request: 1 keeps private rooms, 2 hidden
        // ones, 3 rooms with maxUsers above 0, and any other value posts an empty list. Nothing is
        // posted while the list is empty.
        if (holder.value != 0) {
            if (entries != null && entries.size() > 0) {
                ArrayList<RoomInfo> list = new ArrayList<RoomInfo>();
                for (RoomInfo entry : entries) {
                    switch (holder.value) {
                        case 1:
                            if (entry.isPrivate()) {
                                list.add(entry);
                            }
                            break;

                        case 2:
                            if (entry.isHidden()) {
                                list.add(entry);
                            }
                            break;

                        case 3:
                            if(entry.maxUsers > 0) {
                                list.add(entry);
                            }
                            break;
                    }
                }
                EventBus.getDefault().post(new DetailListHolder(holder.value, list));
            }
        } else {
            // Zero posts the whole current list, if there is one, and always requests a fresh
            // list, whose reply is posted again through onResponse.
            if (entries != null && entries.size() > 0) {
                EventBus.getDefault().post(new DetailListHolder(holder.value, entries));
            }

            enqueueRequest(BackgroundLoader.this, null);
        }
    }
}
