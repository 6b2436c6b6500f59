/*
 * Holds the session state (connected server, current user and the init-sent flag) and persists it
 * in "Quatscha_Session_Prefs" so the single instance can restore it when built. Requests sent with
 * itself as listener carry an Integer state that onResponse switches on: 1 for the init reply, 2
 * for login, 4 for profile sections. Recreation runs init, then onAuthReceived checks that the
 * stored nickname is still offered and logs in again, and the login reply triggers the follow-up
 * loads. setUser starts or stops BackgroundLoader.
 */
package at.meldalin.quatscha.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.events.ProfileSectionsEvent;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserAuthentification;
import at.meldalin.quatscha.entities.UserStatus;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.requests.BillingRequest;
import at.meldalin.quatscha.requests.ContentUploadRequest;
import at.meldalin.quatscha.requests.InitRequest;
import at.meldalin.quatscha.requests.LoginRequest3;
import at.meldalin.quatscha.requests.LogoutRequest2;
import at.meldalin.quatscha.requests.ResultCodeRequest;
import at.meldalin.quatscha.requests.ProfileSectionListRequest;
import at.meldalin.quatscha.requests.SimpleRequest2;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SessionManager implements ResponseListener {

    public interface AuthListener {
        void onAuthentication(UserAuthentification authentification);
    }

    public interface BillingListener {
        void onNotification(BillingRequest request);
    }

    public interface MessageListener {
        void onMessage(ResultCodeRequest request);
    }

    private static SessionManager instance;
    private Server server;
    public BillingInfo billingInfo;
    public int clientVersion = 16;
    /**
     * Columns of the teaser grid, recomputed by HomeActivity for the current screen.
     */
    public int teaserColumnCount;
    private AuthListener authListener;
    private BillingListener billingListener;
    private MessageListener messageListener;
    /**
     * Holds at most 20 user statuses keyed by user id; getCachedEntity also expires them by age.
     */
    private android.support.v4.util.LruCache<Integer, UserStatus> entityCache = new android.support.v4.util.LruCache<Integer, UserStatus>(20);
    private User user;
    /**
     * Mirrored to the "Session_Init_Sent" preference by setInitSent; its restored value decides
     * whether a recreation is marked pending.
     */
    private boolean initSent = false;

    private ContentObject pendingUpload;

    /**
     * Time a session recreation began, or 0 when none is pending; isSessionValid reports whether
     * it is nonzero and retries the recreation once it is older than 30 s.
     */
    private long recreateStartTime = 0L;


    private SessionManager() {
        restoreConnectedServer();
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    /**
     * Clears the in-memory state before dropping the instance; the Session_* preferences are not
     * touched, so the next getInstance restores the stored server and flag.
     */
    public static void destroy() {
        if (instance != null) {
            instance.resetSession();
        }

        instance = null;
    }

    /**
     * Calls each URL in turn on a new thread and only logs the outcome; the caller gets no result.
     * countOk counts HTTP 200 replies.
     */
    public static void requestUrls(final String[] urls) {
        Thread t = new Thread() {
            public void run() {
                AppLog.debug("do HTTP Auth");
                int countOk = 0;
                for (String urlStr : urls) {
                    AppLog.info("call url: " + urlStr);
                    HttpURLConnection urlConnection = null;
                    try {
                        urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            countOk++;
                        } else if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                            // On 504 the first connection is closed and a new one opened; its
                            // request goes out when getResponseCode is read in the log line below,
                            // and finally closes that second connection. There is one retry only.
                            urlConnection.disconnect();
                            AppLog.info("TRYAGAIN");
                            urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
                        }
                        AppLog.info("callurl DONE " + urlStr + " " + urlConnection.getResponseCode() + " countOK: " + countOk + " countFailed: 0");
                    } catch (Exception e) {
                        AppLog.error("callurl", e);
                    } finally {
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * POSTs to the URL on a new thread. On HTTP 200 the whole body, decoded as UTF-8, becomes
     * AppConfig.regionCode and the callback runs on that background thread. Other codes and
     * exceptions are only logged, and the callback is not invoked.
     */
    public static void detectIp(final String url, final IpDetectionCallback callback) {
        Thread t = new Thread() {
            public void run() {
                HttpURLConnection urlConnection = null;
                AppLog.info("do IP detection " + url);
                try {
                    urlConnection = (HttpURLConnection) new URL(url).openConnection();
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestMethod("POST");

                    AppLog.info("response " + urlConnection.getResponseCode());

                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = urlConnection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        // Reads in 1024-byte chunks until read returns -1, so bodies of any length
                        // are kept whole.
                        byte[] inBytes = new byte[1024];
                        int i = 0;
                        while ((i = in.read(inBytes)) != -1) {
                            out.write(inBytes, 0, i);
                        }

                        AppConfig.regionCode = out.toString("UTF-8");
                        AppLog.info("ipDetectionToken " + AppConfig.regionCode);
                        if(callback != null) {
                            callback.onIpDetected();
                        }
                    }
                } catch (Exception e) {
                    AppLog.error("ipdetection", e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        };

        t.start();
    }


    /**
     * Returns true while a recreation is pending, not when a session is established. If that
     * recreation started over 30000 ms ago and the connection is up, recreateSession runs again
     * first: started at 100000 and checked at 130001, a new init is sent and the start time is
     * reset.
     */
    public boolean isSessionValid() {
        if(recreateStartTime > 0 && System.currentTimeMillis() - recreateStartTime > 30000L && QuatschaApp.getConnection().isConnected()) {
            recreateSession();
        }
        return recreateStartTime > 0l;
    }

    /**
     * Reads preferences again on each call while no server is set, so a missing stored server
     * means a lookup every time.
     */
    public Server getServer() {
        if (server == null) {
            restoreConnectedServer();
        }
        return server;
    }

    public int getServerId() {
        return getServer() != null ? getServer().getServerId() : -1;
    }

    public int getServerType() {
        // The server type comes from the server's ping field, falling back to the default server's
        // while none is set.
        return getServer() != null ? getServer().ping : AppConfig.defaultServer.ping;
    }

    public boolean isType3Server() {
        return getServerType() == 3;
    }

    public int getApplicationId() {
        int retVal = -1;
        if (getServer() != null) {
            try {
                retVal = getServer().groupId;
            } catch (Exception e) {
                // ignore
            }
        }

        return retVal;
    }

    /**
     * Reads the field directly, unlike getApplicationId, so it never triggers a restore from
     * preferences; the three flag getters below do the same.
     */
    public boolean isConnectedTo(int applicationId) {
        boolean retVal = false;
        if (server != null) {
            try {
                retVal = server.groupId == applicationId;
            } catch (Exception e) {
                // ignore;
            }
        }
        return retVal;
    }

    /**
     * Type 3 servers are polled every 60 s, all others every 30 s.
     */
    public int getPollIntervalSeconds() {
        return isType3Server() ? 60 : 30;
    }

    public boolean isSpectatorAllowed() {
        return server != null ? server.isSpectatorAllowed() : false;
    }

    public boolean isFriendsOnly() {
        return server != null ? server.isFriendsOnly() : false;
    }

    public boolean isRanked() {
        return server != null ? server.isRanked() : false;
    }

    public boolean isInitSent() {
        return initSent;
    }

    /**
     * Persists the flag. False also tears the session down: clearing the user stops background
     * loading, the selection is reset, and the server and tracking id are cleared.
     */
    public void setInitSent(boolean initSent) {
        AppLog.info("setInitSent " + initSent);
        this.initSent = initSent;
        putPrefBoolean("Session_Init_Sent", this.initSent);
        if (!initSent) {
            setUser(null);
            BackgroundLoader.getInstance().setSelectedEntity(null);
            setServer(null);
        }
    }

    public void clearUser() {
        setUser(null);
        BackgroundLoader.getInstance().setSelectedEntity(null);
    }

    /**
     * A non-null user is persisted (id and nickname) and starts background loading after 6000 ms.
     * Null only stops loading and leaves the stored id and nickname in place.
     */
    public void setUser(User user) {
        this.user = user;
        if (this.user != null) {
            SharedPreferences.Editor editor = getPrefsEditor();
            editor.putInt("Session_User_Id", this.user.getUserId());
            editor.putString("Session_User_Name", this.user.getNickname());
            editor.apply();

            BackgroundLoader.getInstance().startBackgroundLoading(6 * 1000);
        } else {
            BackgroundLoader.getInstance().stopBackgroundLoading();
        }
    }

    /**
     * With initSent set, marks the recreation start, drops queued requests and sends init tagged
     * with state 1, whose reply reaches onAuthReceived. Without it, the pending mark is cleared
     * and the message buckets and entity list cache are emptied. Both branches need a network
     * manager.
     */
    public void recreateSession() {
        AppLog.info("RecreateSession() Called " + initSent);
        if (initSent) {
            recreateStartTime = System.currentTimeMillis();
            AppLog.info("Recreate Session: Init Request");
            QuatschaApp.getNetworkManager().clearQueues();

            ServerHelper.sendInit(this, Integer.valueOf(1));
        } else {
            recreateStartTime = 0;
            QuatschaApp.getNetworkManager().clearQueues();
            MessageCache.getInstance().clearBuckets();
            EntityListCache.getInstance().reset();
        }
    }

    public void setBillingListener(BillingListener billingListener) {
        this.billingListener = billingListener;
    }

    public void setAuthListener(AuthListener authListener) {
        this.authListener = authListener;
    }

    public void setMessageListener(MessageListener listener) {
        this.messageListener = listener;
    }

    public void setPendingUpload(ContentObject upload) {
        this.pendingUpload = upload;
    }

    public boolean hasPendingUpload() {
        return pendingUpload != null;
    }

    public ContentObject getPendingUpload() {
        return this.pendingUpload;
    }

    /**
     * The login is tagged with state 2. Its success is handled in onResponse case 2, and an error
     * posts a failed MessageHolder.
     */
    public boolean requestSearch(String initArg, int galleryId, int startIndex) {
        return QuatschaApp.getNetworkManager().sendRequest(new LoginRequest3(initArg, galleryId, startIndex, this, Integer.valueOf(2)));
    }


    public void startHome(android.support.v4.app.FragmentActivity activity, String searchName, Bundle extras) {
        loginAndStartHome(activity, searchName, -1, -1, extras);

    }

    /**
     * Clears the user first, so background loading stops until the login reply. It then sends the
     * login, opens HomeActivity with the extras and finishes the calling activity with RESULT_OK;
     * startHome passes -1 for galleryId and startIndex.
     */
    public void loginAndStartHome(android.support.v4.app.FragmentActivity activity, String searchName, int galleryId, int startIndex, Bundle extras) {
        SessionManager.getInstance().clearUser();

        SessionManager.getInstance().requestSearch(searchName, galleryId, startIndex);

        Intent intent = new Intent(activity, HomeActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }

        activity.setResult(Activity.RESULT_OK);
        activity.startActivity(intent);

        activity.finish();
    }

    /**
     * The request type is checked first, so SimpleRequest2, BillingRequest and ResultCodeRequest
     * replies go to their listener even on error, and are dropped when none is set. Code 120, or a
     * failed login, posts a sticky MessageHolder(true, tag). Other successful replies switch on
     * the state, which must be an Integer; any state without a case, 3 included, is only logged. A
     * failed reply logs out only for InitRequest.
     */
    @Override
    public void onResponse(ResponseEvent response) {
        // handle internal responses (init, search, ...  )
        if (response.getRequest() instanceof SimpleRequest2) {
            if (authListener != null) {
                authListener.onAuthentication((UserAuthentification) response.getData());
            }
        } else if (response.getRequest() instanceof BillingRequest) {
            if (billingListener != null) {
                billingListener.onNotification((BillingRequest) response.getRequest());
            }
        } else if (response.getRequest() instanceof ResultCodeRequest) {
            if (messageListener != null) {
                messageListener.onMessage((ResultCodeRequest) response.getRequest());
            }
        } else if (response.getResponseCode() == 120 || (response.getRequest() instanceof LoginRequest3 && response.isError())) {
            EventBus.getDefault().postSticky(new MessageHolder(true, response.getTag()));
        } else if (!response.isError()) {
            switch ((Integer) response.getState()) {
                case 1:
                    AppLog.debug("Recreate Session: Init Received");
                    this.onAuthReceived((UserAuthentification) response.getData());
                    break;

                case 2:
                    AppLog.debug("Recreate Session: Login Received");
                    QuatschaApp.getNetworkManager().clearQueues();
                    // A recreation still marked pending here is ended with a LogoutRequest2; the
                    // mark is cleared either way.
                    if (recreateStartTime > 0) {
                        recreateStartTime = 0;
                        QuatschaApp.getNetworkManager().sendRequest(new LogoutRequest2());
                    }
                    recreateStartTime = 0;

                    // request the news after the relogin
                    requestNews();

                    // request current categories
                    CategoryManager.getInstance().refresh();


                    // request userAlbumList
                    UserAlbumListCache.getInstance().reload();

                    // wait a second before sending the first requests
                    Thread t = new Thread("firstrequests") {
                        @Override
                        public void run() {
                            try {
                                // Waits on the thread's own monitor purely as a 1000 ms pause; an
                                // interruption is printed and the initSent check still runs.
                                synchronized (this) {
                                    wait(1000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!initSent) {
                                return; // left within that second: nothing may connect again
                            }

                            SettingsManager.getInstance().syncSettings();
                            EntityListCache.getInstance().requestRefresh(0);
                        }
                    };
                    t.start();
                    // Sent at once, without the one-second pause; its state-4 reply stores the
                    // profile sections.
                    requestInitialLists();
                    // Sticky success signal, the counterpart of MessageHolder(true, ...) for a
                    // failed login.
                    EventBus.getDefault().postSticky(new MessageHolder(false, null));

                    uploadProfilePicture();

                    // Blanks the saved search nickname under a key suffixed with the application
                    // id, e.g. "search_nickname7" for group 7.
                    AppConfig.saveString("search_nickname" + getApplicationId(), "");
                    break;

                case 4:
                    ProfileSections.setSections((ProfileSection[]) response.getData());
                    EventBus.getDefault().post(new ProfileSectionsEvent());
                    break;

                default:
                    AppLog.debug("Unknown Session Resp " + response.getState() + " " + response.getRequest());

            }
        } else {
            if (response.getRequest() instanceof InitRequest) {
                AppConfig.logout();
            }
            AppLog.warn("Session response error code: " + response.getResponseCode());
        }
    }

    /**
     * The "ppu" preference takes priority: when set, its value becomes the caption of a new jpg
     * ContentObject in album -2, sent straight as an upload request. Only when it is empty does
     * pendingUpload go to UploadService in a one-element list, and pendingUpload is not cleared
     * here.
     */
    public void uploadProfilePicture() {
        String ppUrl = AppConfig.getPreferences().getString("ppu", "");
        if (!TextUtils.isEmpty(ppUrl)) {
            ContentObject co = new ContentObject();
            co.setMimeType(ContentObject.mimeTypeOf("jpg"));
            co.state = 2;
            co.selected = true;
            co.setCaption(ppUrl);
            co.albumId = -2;
            AppLog.info("SEND UPLOAD");
            QuatschaApp.getNetworkManager().sendRequest(new ContentUploadRequest(co, null, 1));
        } else {
            if (pendingUpload != null) {
                pendingUpload.state = 2;
                pendingUpload.selected = true;
                pendingUpload.albumId = -2;
                ArrayList<ContentObject> cList = new ArrayList<ContentObject>(1);
                cList.add(pendingUpload);
                Intent i = new Intent(QuatschaApp.getAppContext(), UploadService.class);
                i.putParcelableArrayListExtra("a.c.ucontent", cList);
                QuatschaApp.getAppContext().startService(i);
            }
        }
    }

    public User getUser() {
        return user;
    }

    public int getUserId() {
        return user != null ? user.getUserId() : -1;
    }

    /**
     * Number of profile attributes over all sections received with state 4. While none are known,
     * SparseArray's default capacity of 10 is returned.
     */
    public int getAttributeCount() {
        // Example: two sections with 3 and 4 attributes give 7.
        int count = 0;
        ProfileSection[] sections = ProfileSections.getSections();
        if (sections != null) {
            for (ProfileSection section : sections) {
                count += section.getAttributes().size();
            }
        }
        return count > 0 ? count : 10;
    }

    public void cacheEntity(int userId, UserStatus user) {

        // Overwrites any entry for the same id; beyond 20 ids the least recently used one is
        // evicted.
        entityCache.put(userId, user);
    }

    public UserStatus getCachedEntity(int userId) {
        UserStatus retVal = entityCache.get(userId);

        // cached entries expire after five minutes
        if (retVal != null) {
            // Expiry is 300000 ms after lastSeen: an entry seen at 1000000 is removed and null is
            // returned on a read at 1300001, while a read at 1300000 still returns it.
            if (retVal.lastSeen + (1000 * 60 * 5) < System.currentTimeMillis()) {
                entityCache.remove(userId);
                retVal = null;
            }
        }

        return retVal;
    }

    public void resetEntityCache() {
        try {
            // Swaps in a new empty cache of the same size instead of clearing the old one.
            entityCache = new android.support.v4.util.LruCache<Integer, UserStatus>(20);
        } catch (Exception e) {

        }
    }

    /**
     * Called from the constructor and from getServer while no server is set. A persisted initSent
     * marks a recreation pending from now and rebuilds the user from the stored id and nickname
     * without calling setUser, so background loading is not started here. An exception is logged
     * and leaves the fields as far as they got.
     */
    private void restoreConnectedServer() {
        AppLog.info("restoreConnectedServer");
        SharedPreferences sp = getPrefs();

        try {
            int cachedId = sp.getInt("Session_Server", -1);
            AppLog.info("Preferences ServerID: " + cachedId);
            // The stored value is server.getServerId() (see setServer), used here as the lookup
            // index.
            server = ServerHelper.findServerByIndex(cachedId);
            initSent = sp.getBoolean("Session_Init_Sent", false);
            AppLog.info("got curserver from db " + server + " " + initSent);
            if (initSent) {
                recreateStartTime = System.currentTimeMillis();
                String name = sp.getString("Session_User_Name", null);
                final int userId = sp.getInt("Session_User_Id", -1);
                user = new User();
                user.setUserId(userId);
                user.setNickname(name);

                AppLog.info("SessionPrefs: " + name + ", " + userId);
            }
        } catch (Exception e) {
            AppLog.error("Error retrieving session state", e);
        }
    }

    /**
     * A non-null server stores its id under "Session_Server" and its application id under
     * "Session_LastServer", and sets the tracking id from its version. Null only clears the
     * tracking id and leaves the stored values.
     */
    public void setServer(Server server) {
        AppLog.info("setConnectedServer " + server);
        this.server = server;
        if (this.server != null) {
            putPrefInt("Session_Server", server.getServerId());
            putPrefInt("Session_LastServer", this.server.getApplicationId());
            QuatschaApp.setTrackingId(this.server.version);
        } else {
            QuatschaApp.setTrackingId(null);
        }
    }

    private SharedPreferences getPrefs() {
        return QuatschaApp.getAppContext().getSharedPreferences("Quatscha_Session_Prefs", Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getPrefsEditor() {
        return getPrefs().edit();
    }

    /**
     * Sets fields directly instead of through setUser or setServer, so background loading and the
     * tracking id are left as they are and the Session_* preferences remain; only "ppu" is
     * blanked.
     */
    private void resetSession() {
        AppLog.debug("Reset Session");
        recreateStartTime = 0;
        server = null;
        initSent = false;
        user = null;
        billingInfo = null;
        pendingUpload = null;
        AppConfig.saveString("ppu", "");
    }

    private void putPrefBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putPrefInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefsEditor();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * A non-empty list ends the pending recreation and keeps the current user only if its nickname
     * equals one in the list. With a user left, caches are emptied and a login under that nickname
     * is sent with state 2; otherwise a relogin broadcast limited to this package goes out. An
     * empty list marks the recreation pending again from now, so isSessionValid retries after 30
     * s, and the broadcast is sent.
     */
    private void onAuthReceived(UserAuthentification authentification) {

        AppLog.info("SESSION authReceived " + authentification.getAuthentificationType());
        if (authentification.getUsers().size() > 0) {
            recreateStartTime = 0;
            if (user != null) {
                boolean isInList = false;
                try {
                    List<User> userList = authentification.getUsers();
                    if (userList != null) {
                        for (User u : userList) {
                            if (u.getNickname().equals(user.getNickname())) {
                                isInList = true;
                            }
                        }
                    }
                } catch (Exception e) {

                }
                if (!isInList) {
                    user = null;
                }
            }
            if (user == null) {
                AppLog.info("user is null send relogin broadcast");
                Intent intent = new Intent("a.c.q.relogin");
                intent.setPackage(QuatschaApp.getAppContext().getPackageName());
                QuatschaApp.getAppContext().sendBroadcast(intent);
            } else {
                MessageCache.getInstance().clearBuckets();
                EntityListCache.getInstance().reset();
                requestSearch(user.getNickname(), -1, -1);
            }
        } else {
            recreateStartTime = System.currentTimeMillis();

            Intent intent = new Intent("a.c.q.relogin");
            intent.setPackage(QuatschaApp.getAppContext().getPackageName());
            QuatschaApp.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * The state-4 reply is stored by ProfileSections.setSections and announced with a
     * ProfileSectionsEvent.
     */
    private boolean requestInitialLists() {
        return QuatschaApp.getNetworkManager().sendRequest(new ProfileSectionListRequest(this, Integer.valueOf(4)));
    }

    /**
     * Exceptions from the news load are only logged, so they cannot break the login handling in
     * case 2.
     */
    private void requestNews() {
        try {
            NewsManager.getInstance().loadNews(this, Integer.valueOf(3));
        } catch (Exception e) {
            AppLog.error("sendNews", e);
        }
    }

    public interface IpDetectionCallback {
        void onIpDetected();
    }
}
