package at.meldalin.quatscha;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;
import org.robolectric.shadows.ShadowDialog;
import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.stubserver.WayInData;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.stubserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Test harness: the stand-in server in process, the app launched as Android would, and taps on its views. */
final class App {

    StandInServer server;
    static StandInServer current;

    /** Starts the server on the ports res/xml names, waiting while another run still holds them. */
    App() throws Exception {
        freshProcess();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                server = current = new StandInServer().start();
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(250);
            }
        }
    }

    /** The test's end, as the end of the app's process: its connection and event bus go, then the server. */
    void stop() throws Exception {
        endProcess();
        server.stop();
    }

    /**
     * Closes the app's connection (it would otherwise dial the next test's server) and drops the
     * event bus with the activities still registered on it.
     */
    static void endProcess() throws Exception {
        built.clear();
        if (QuatschaApp.getNetworkManager() != null) {
            java.lang.reflect.Field net = at.meldalin.quatscha.net.NetIoManager.class.getDeclaredField("netIo");
            net.setAccessible(true);
            Object connection = net.get(QuatschaApp.getNetworkManager());
            if (connection != null) {
                ((at.meldalin.netio.connection.Connection) connection).close();
            }
        }
        java.lang.reflect.Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /**
     * Robolectric keeps static fields from test to test, where Android would start a new process:
     * the app's singletons (and the open database of the last test) are dropped here.
     */
    /** A fresh shared storage (the camera's Pictures folder lies in it) with the permissions a picture needs; the FileProvider reads its roots anew, as in a new process. */
    static void storage() throws Exception {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        java.nio.file.Path sd = java.nio.file.Files.createTempDirectory("sdcard");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sd);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(sd);
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    static void freshProcess() throws Exception {
        at.meldalin.quatscha.common.AppConfig.isLoggedIn = false; // no handshake yet
        at.meldalin.quatscha.common.AppConfig.sessionKey = null;
        String[][] singletons = { { "QuatschaApp", "localStore" }, { "net.UploadService", "instance" },
            { "common.ContentCache", "instance" }, { "common.BillingManager", "_instance" }, { "common.UserSearch", "current" },
            { "common.UserSearch", "saved" }, { "common.SettingsManager", "instance" }, { "common.NewsManager", "instance" },
            { "common.EntityListCache", "instance" }, { "common.NotificationQueue", "instance" },
            { "common.SessionManager", "instance" }, { "common.BackgroundLoader", "instance" },
            { "common.CategoryManager", "instance" }, { "common.UserListCache", "instance" },
            { "common.MessageCache", "instance" }, { "common.UserAlbumListCache", "instance" } };
        for (String[] f : singletons) {
            java.lang.reflect.Field field = Class.forName("at.meldalin.quatscha." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object old = field.get(null);
            if (old != null && de.greenrobot.event.EventBus.getDefault().isRegistered(old)) {
                de.greenrobot.event.EventBus.getDefault().unregister(old);
            }
            field.set(null, null);
        }
    }

    /** The launcher activity, started with the launcher intent. */
    static WelcomeActivity launch() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return build(WelcomeActivity.class, launch);
    }

    /** The activities built since the test began, the last one in front. */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<? extends Activity>> built = new java.util.ArrayList<>();

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent);
        built.add(c);
        return c.setup().get();
    }

    /**
     * Stops every activity built so far but the one in front, as Android stops those it covers (Robolectric leaves
     * them started, and so still on the event bus).
     */
    static void stopAllBut(Activity front) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : built) {
            if (c.get() != front) {
                c.pause().stop();
            }
        }
        built.clear();
    }

    /** Builds the activity the app started last (it must be of the given class). */
    static <T extends Activity> T next(Class<T> type) {
        Intent[] started = new Intent[1];
        Screen.waitFor("start of " + type.getSimpleName(), 15000, () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return build(type, started[0]);
    }

    /** Builds the activities of these classes that the app started together (e.g. the login's follow-up screens). */
    @SuppressWarnings("unchecked")
    static Activity[] nextAll(Class<?>... types) {
        Intent[] started = new Intent[types.length];
        Screen.waitFor("start of " + java.util.Arrays.toString(types), 15000, () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                for (int k = 0; k < types.length; k++) {
                    started[k] = i.getComponent() != null && i.getComponent().getClassName().equals(types[k].getName()) ? i : started[k];
                }
            }
            return !java.util.Arrays.asList(started).contains(null);
        });
        Activity[] built = new Activity[types.length];
        for (int k = 0; k < types.length; k++) {
            built[k] = build((Class<Activity>) types[k], started[k]);
        }
        return built;
    }

    /** Waits until the activity shows the text. */
    static void shows(Activity a, String text) {
        Screen.waitFor("'" + text + "' in " + a.getClass().getSimpleName() + " " + Screen.texts(a), 15000,
                () -> find(a.getWindow().getDecorView(), text) != null);
    }

    /** Taps the shown view with the text (its nearest parent that takes clicks). */
    static void tap(Activity a, String text) {
        View[] v = new View[1];
        Screen.waitFor("tappable '" + text + "' in " + a.getClass().getSimpleName(), 15000,
                () -> (v[0] = find(a.getWindow().getDecorView(), text, true)) != null);
        v[0].performClick();
        Screen.waitFor("idle", 1000, () -> true);
    }

    /** Types into the activity's EditText. */
    static void type(Activity a, int id, String text) {
        Screen.waitFor("field " + id, 15000, () -> a.findViewById(id) != null && a.findViewById(id).isShown());
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Clicks the activity's view. */
    static void click(Activity a, int id) {
        Screen.waitFor("view " + id, 15000, () -> a.findViewById(id) != null && a.findViewById(id).isShown());
        a.findViewById(id).performClick();
        Screen.waitFor("idle", 1000, () -> true);
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the dialog shown last. */
    static android.app.Dialog dialogButton(int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        Screen.waitFor("idle", 1000, () -> true);
        return d;
    }

    /**
     * A member of the community: the registration form can't be completed (its city list needs the
     * community's id, a hidden attribute; README), so the account is made on the server and signs in
     * through the app; the community, then "Next" logs in, and the caller takes the home screen.
     */
    static Activity register(String email, String nickname) {
        return register(email, nickname, "Quatscha");
    }

    /** The same in the community with the name on the welcome screen. */
    static Activity register(String email, String nickname, String community) {
        new at.meldalin.stubserver.StandInData(current).addEmailAccount(email, "secret1", "Flirt".equals(community) ? 2 : 1, nickname);
        WelcomeActivity w = launch();
        tap(w, community);
        tap(w, "Sign in");
        Activity c = next(CredentialsNDActivity.class);
        type(c, R.id.cred_email, email);
        type(c, R.id.cred_password, "secret1");
        click(c, R.id.cred_email_action);
        WelcomeActivity signedIn = next(WelcomeActivity.class);
        tap(signedIn, community); // a registered install lists its communities first
        tap(signedIn, "Next");
        return c;
    }

    /** Through the app: Register, e-mail and password, then the registration form filled up to the city. */
    static Activity form(String email, String nickname) {
        WelcomeActivity w = launch();
        tap(w, "Quatscha");
        tap(w, "Register");
        Activity c = next(CredentialsNDActivity.class);
        type(c, R.id.cred_email, email);
        type(c, R.id.cred_password, "secret1");
        type(c, R.id.cred_password2, "secret1");
        click(c, R.id.cred_email_action);
        return form(c, nickname);
    }

    /** The registration form: nickname, birth date, sex (its city list stays empty; README). */
    static Activity form(Activity c, String nickname) {
        type(c, R.id.cred_nickname, nickname);
        click(c, R.id.cred_birthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 3);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        ((Spinner) c.findViewById(R.id.cred_sex)).setSelection(1);
        return c;
    }

    /** The home screen the app opens after a login, with the nickname logged in on the server. */
    Activity home(String nickname) {
        Activity home = next(HomeActivity.class);
        shows(home, "Hi " + nickname + "!");
        Screen.waitFor(nickname + " logged in on the server", 15000, () -> new WayInData(server).loggedIn(1).contains(nickname));
        Screen.waitFor("idle", 1000, () -> true);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the login's follow-up screens (e-mail validation, user type) are left unopened
        }
        return home;
    }

    /** The user leaves the screen: it finishes and, as on a device, goes through pause and stop (its receivers and subscriptions end). */
    static void close(Activity a) {
        a.finish();
        android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(a);
        life.callActivityOnStop(a);
    }

    static View find(View v, String text) {
        return find(v, text, false);
    }

    /** The first shown view with the text; tappable: its nearest parent with a click listener instead. */
    static View find(View v, String text, boolean tappable) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            View t = v;
            while (tappable && t != null && !t.hasOnClickListeners()) {
                t = t.getParent() instanceof View ? (View) t.getParent() : null;
            }
            if (t != null) {
                return t;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text, tappable);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
