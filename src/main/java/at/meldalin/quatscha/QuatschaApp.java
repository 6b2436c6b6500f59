/*
 * Sets up process-wide services when the app process starts and exposes them through static
 * accessors. onCreate runs in a fixed order: notification channels, image cache, a reflective
 * menu-key override, the default EventBus, crash reporter, AppConfig, the analytics tracker, a
 * one-time copy of install-referrer values into preferences, the network manager and a
 * connectivity receiver. The static fields are assigned there, so accessors such as getImageCache,
 * getNetworkManager and getConnection return null or fail before onCreate has run. Analytics goes
 * through a lazily built, synchronized Tracker whose id setTrackingId can replace. onTerminate
 * unregisters the receiver, resets networking, destroys the session and closes the local store.
 */
package at.meldalin.quatscha;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.database.DataAccess;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ClientNetwork;
import at.meldalin.quatscha.net.ConnectivityReceiver;
import at.meldalin.quatscha.net.NetIoManager;
import at.meldalin.quatscha.util.CrashReporter;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.senab.bitmapcache.BitmapLruCache;

public class QuatschaApp extends Application {
    /**
     * Assigned first in onCreate, because getImageCacheDir, getLocalStore and getTracker all read
     * it.
     */
    private static Context appContext;

    private static BitmapLruCache imageCache;
    public static CrashReporter appHelper;
    private static NetIoManager networkManager;
    /**
     * Created once at class load, so registerReceiver in onCreate and both unregister paths act on
     * the same instance.
     */
    private static ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();

    private static DataAccess localStore;
    private static Tracker tracker;
    private static String trackingId;
    /**
     * One-shot handoff list; takePendingUsers empties it.
     */
    private static ArrayList<User> pendingUsers;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // Create notification channels for Android 8.0+
        createNotificationChannels();

        // Must follow the appContext assignment, since the cache builder and getImageCacheDir use
        // it.
        initImageCache();

        // Sets ViewConfiguration's private field sHasPermanentMenuKey to false through reflection.
        // If the field is missing or inaccessible, the exception is ignored and startup continues.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }
        AppLog.debug("OnQuatschaApp create");
        try {
            // Installs the default EventBus with subscriber-exception events and both kinds of
            // logging turned off; a failure is logged and startup continues.
            EventBus.builder().sendSubscriberExceptionEvent(false).logNoSubscriberMessages(false).logSubscriberExceptions(false).installDefaultEventBus();
        } catch (Exception e) {
            AppLog.error("", e);
        }

        appHelper = new CrashReporter();
        appHelper.install(appContext);
        // AppConfig is initialized before getTracker, which reads its preferences and
        // serverAddress.
        AppConfig.initialize();
        getTracker();
        // When AppConfig.isInitialized is true, analytics runs in dry-run mode and hits are not
        // sent; otherwise only the analytics log level is set to 3.
        if (AppConfig.isInitialized) {
            GoogleAnalytics.getInstance(this).setDryRun(true);
            AppLog.info("OPTOUT: " + GoogleAnalytics.getInstance(this).getAppOptOut());
        } else {
            GoogleAnalytics.getInstance(this).getLogger().setLogLevel(3);
        }

        // load installreferrer to add as utm campaign vars
        try {
            // Runs only while utm_source is unset. It reads the asset "installreferrer" as UTF-8
            // JSON and copies each utm_* field in its own try, so one missing key skips only that
            // field. A missing asset or malformed JSON is printed and ignored.
            if (TextUtils.isEmpty(AppConfig.getPreferences().getString("utm_source", ""))) {
                InputStream jsonStream = getResources().getAssets().open("installreferrer");
                Writer writer = new StringWriter();
                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(jsonStream, "UTF-8"));
                    int n = 0;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    // The stream is closed even when reading fails.
                    jsonStream.close();
                }
                String jsonString = writer.toString();
                AppLog.info("installreferrer: " + jsonString);
                JSONObject json = new JSONObject(jsonString);
                SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
                try {
                    editor.putString("utm_source", json.getString("utm_source"));
                } catch (Exception ex) {
                }
                try {
                    editor.putString("utm_medium", json.getString("utm_medium"));
                } catch (Exception ex) {
                }
                try {
                    editor.putString("utm_term", json.getString("utm_term"));
                } catch (Exception ex) {
                }
                try {
                    editor.putString("utm_content", json.getString("utm_content"));
                } catch (Exception ex) {
                }
                try {
                    editor.putString("utm_campaign", json.getString("utm_campaign"));
                } catch (Exception ex) {
                }
                editor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Until this line getNetworkManager returns null and getConnection throws.
        networkManager = new NetIoManager();

        try {
            // A registration failure is ignored, leaving the app without connectivity broadcasts.
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception ex) {
        }

    }

    /**
     * Returns the image cache directory under the app cache dir, creating it if needed. The mkdirs
     * result is not checked, so callers test isDirectory themselves, as clearImageCache does.
     */
    public static File getImageCacheDir() {
        File result = new File(appContext.getCacheDir(), "quatscha-image-cache");
        result.mkdirs();
        result.isDirectory();
        return result;
    }

    /**
     * Trims the in-memory bitmaps, then deletes each entry directly under the cache directory.
     * Subdirectories are not descended into, and File.delete fails on a non-empty one.
     */
    public static void clearImageCache() {
        imageCache.trimMemory();
        File imageCacheDir = getImageCacheDir();
        if (imageCacheDir != null && imageCacheDir.isDirectory()) {
            // delete the disk cache manually
            for (File child : imageCacheDir.listFiles()) {
                AppLog.info("File " + child.getName());
                child.delete();
            }
        }
    }

    public static BitmapLruCache getImageCache() {
        return imageCache;
    }

    public static NetIoManager getNetworkManager() {
        return networkManager;
    }

    public static ClientNetwork getConnection() {
        return networkManager.getNetwork();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Created lazily and reopened on each call if closed, so a caller that closed the store gets
     * an open one back.
     */
    public static DataAccess getLocalStore() {
        if (localStore == null) {
            localStore = new DataAccess(appContext);
        }

        if (!localStore.isOpen()) {
            localStore.open();
        }

        return localStore;
    }

    /**
     * Swallows the exception Android throws when the receiver is not registered, so repeated calls
     * are harmless.
     */
    public static void unregisterConnectivityReceiver() {
        try {
            appContext.unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Sends an event hit only when AppConfig.isInitialized is false, and otherwise just logs it.
     * Any failure is swallowed, so callers such as the backup agent never see an exception from
     * tracking.
     */
    public static void trackEvent(String category, String action, String label, long value) {
        try {
            if (!AppConfig.isInitialized) {
                QuatschaApp.getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
            } else {
                AppLog.info("trackEvent " + category + " " + action + " " + label + " " + value);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An empty id falls back to serverAddress. The tracker is rebuilt only when no id is stored
     * yet or the id differs, so a second call with the same id does nothing. The old tracker first
     * gets a 30-second session timeout and exception reporting turned off.
     */
    public static synchronized void setTrackingId(String trid) {
        if (TextUtils.isEmpty(trid)) {
            trid = AppConfig.serverAddress;
        }
        if (TextUtils.isEmpty(QuatschaApp.trackingId)) {
            QuatschaApp.trackingId = trid;
            if (tracker != null) {
                tracker.setSessionTimeout(30L);
                tracker.enableExceptionReporting(false);
            }
            QuatschaApp.tracker = null;
            QuatschaApp.getTracker();
        } else if (!QuatschaApp.trackingId.equals(trid)) {
            QuatschaApp.trackingId = trid;
            if (tracker != null) {
                tracker.setSessionTimeout(30L);
                tracker.enableExceptionReporting(false);
            }
            QuatschaApp.tracker = null;
            QuatschaApp.getTracker();
        }
    }

    /**
     * Built lazily under the class lock. Opt-out is derived from pref_sendstats (default true, so
     * opt-out false), and each new tracker gets a 300-second session timeout with exception and
     * automatic activity tracking on.
     */
    public synchronized static Tracker getTracker() {

        if (QuatschaApp.tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            analytics.setAppOptOut(!AppConfig.getPreferences().getBoolean("pref_sendstats", true));

            if (TextUtils.isEmpty(QuatschaApp.trackingId)) {
                QuatschaApp.trackingId = AppConfig.serverAddress;
            }

            Tracker locTracker = analytics.newTracker(QuatschaApp.trackingId);
            tracker = locTracker;
            tracker.setSessionTimeout(300L);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
                    
        }

        return QuatschaApp.tracker;
    }

    /**
     * Changes the global opt-out only when it differs, then logs the resulting state.
     */
    public static void setOptOut(boolean optout) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
        if (analytics.getAppOptOut() != optout) {
            analytics.setAppOptOut(optout);
        }
        AppLog.info("OPTOUT UPDATE " + analytics.getAppOptOut());

    }

    public static void setPendingUsers(ArrayList<User> pending) {
        QuatschaApp.pendingUsers = pending;
    }

    /**
     * Returns a copy and clears the field, so a second call returns null until setPendingUsers
     * runs again.
     */
    public static ArrayList<User> takePendingUsers() {
        ArrayList<User> result = null;

        if (QuatschaApp.pendingUsers != null) {
            result = new ArrayList<User>(QuatschaApp.pendingUsers);
            QuatschaApp.pendingUsers = null;
        }

        return result;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the bitmap memory cache is trimmed; the disk cache is left alone.
        this.getImageCache().trimMemory();
        AppLog.info("ON LOW MEMORY: Trimming memory cache! Yeahah!");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception ex) {
        }

        // Networking is reset before the session is destroyed, and the store is closed only if it
        // was opened.
        getNetworkManager().resetNetIo();
        SessionManager.destroy();
        if (localStore != null && localStore.isOpen())
            localStore.close();
        AppLog.info("TERMINATED");

    }

    private void initImageCache() {
        // The disk cache gets 1/50 of free external storage, with a floor of 10 MiB. For example,
        // 2 GiB free gives about 41 MiB, while 200 MiB free gives 4 MiB, which is raised to 10
        // MiB. The memory cache is a quarter of the maximum heap.
        long cacheSize = getFreeSdBytes() / 50;
        if (cacheSize < 10 * 1024 * 1024) { // at least 10mb
            cacheSize = 10 * 1024 * 1024;
        }
        File cacheDir = getImageCacheDir();
        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(appContext);
        builder.setRecyclePolicy(BitmapLruCache.RecyclePolicy.ALWAYS);
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize(0.25f);
        builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheDir).setDiskCacheMaxSize(cacheSize);
        imageCache = builder.build();

        // Computed only for the log line, mirroring the 0.25 heap fraction given to the builder.
        int cacheSize2 = Math.round(0.25f * Runtime.getRuntime().maxMemory());
        AppLog.info("maxmemory: " + Runtime.getRuntime().maxMemory() + " cache size " + cacheSize2);
        AppLog.info("FREE SD in MB: " + getFreeSdBytes() / 1024 / 1024 + ", DISKCACHE in MB: " + cacheSize / 1024 / 1024);

    }

    /**
     * Free bytes are available blocks times block size, with the cast to long keeping the product
     * from overflowing int. On any failure 1 MiB is assumed, which initImageCache then raises to
     * 10 MiB.
     */
    private long getFreeSdBytes() {
        long free_memory = 0;

        try {
            // Get the external storage directory path
            File path = Environment.getExternalStorageDirectory();
            StatFs rootstat = new StatFs(path.getPath());
            free_memory = rootstat.getAvailableBlocks() * (long) rootstat.getBlockSize();
        } catch (Exception ex) {
            AppLog.error("sdcardfree", ex);
            free_memory = 1 * 1024 * 1024; // assume at least 1mb
        }
        return free_memory;
    }

    /**
     * Defines two channels, "channel_news" and "channel_pm", both high importance with lights,
     * vibration, badges and private lock-screen visibility. On versions below API 26 the whole
     * block is skipped, and the call is also skipped if no NotificationManager is returned.
     */
    private void createNotificationChannels() {
        // Create notification channels only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ArrayList<NotificationChannel> channels = new ArrayList<NotificationChannel>();

            // for news
            String name = getString(R.string.channel_news_name);
            String description = getString(R.string.channel_news_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("channel_news", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channels.add(channel);

            // for pms
            name = getString(R.string.channel_pm_name);
            description = getString(R.string.channel_pm_desc);
            importance = NotificationManager.IMPORTANCE_HIGH;
            channel = new NotificationChannel("channel_pm", name, importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channels.add(channel);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannels(channels);
            }
        }
    }

}
