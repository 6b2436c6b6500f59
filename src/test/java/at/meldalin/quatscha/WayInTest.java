package at.meldalin.quatscha;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.net.NetIoManager;
import at.meldalin.stubserver.StandInData;
import at.meldalin.stubserver.WayInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The way in from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WayInTest {

    private App app;
    private StandInData data;
    private WayInData sessions;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        sessions = new WayInData(app.server);
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Both communities listed; a tap selects one and shows its not-registered UI; back clears it. Once
     * registered, the other community stays listed and opens the nickname registration (credtype 1).
     */
    @Test
    public void chooseCommunity() {
        WelcomeActivity w = App.launch();
        App.shows(w, "Quatscha");
        App.shows(w, "Flirt");
        App.tap(w, "Flirt");
        App.shows(w, "Register");
        assertEquals(Arrays.asList("Flirt", "Register", "Sign in"), Screen.texts(w));
        w.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        App.shows(w, "Quatscha");
        assertEquals(Arrays.asList("Quatscha", "Flirt"), Screen.texts(w));

        App.register("gina@example.org", "Gina");
        app.home("Gina").findViewById(R.id.leftdrawer_leave).performClick();
        Screen.waitFor("the session ended on the server", 15000, () -> sessions.loggedIn(1).isEmpty());
        w = App.launch(); // registered: the other community stays listed, a tap opens its registration (credtype 1)
        App.shows(w, "Flirt");
        assertEquals(Arrays.asList("Quatscha", "Flirt"), Screen.texts(w));
        App.tap(w, "Flirt");
        Activity c = App.next(CredentialsNDActivity.class);
        assertEquals(1, c.getIntent().getIntExtra("a.c.credtype", 0));
        App.type(c, R.id.cred_nickname, "Gina");
        App.click(c, R.id.cred_email_action);
        assertEquals(0, ((Spinner) c.findViewById(R.id.cred_location)).getCount()); // its form stops at the city (README)
        assertTrue(data.nicknames(data.accountByEmail("gina@example.org"), 2).isEmpty());
    }

    /**
     * The registration form, filled up to the city. Its city list is never asked for (under the
     * community's id, a hidden attribute; README), so "Register" does nothing and no account is made.
     */
    @Test
    public void registerNewAccount() {
        Activity c = App.form("anna@example.org", "Anna");
        App.click(c, R.id.cred_email_action);
        assertEquals(0, ((Spinner) c.findViewById(R.id.cred_location)).getCount());
        assertFalse(c.isFinishing());
        assertEquals(0, data.accountByEmail("anna@example.org"));
    }

    /**
     * "Next" after a restart, then a second stored nickname chosen from the list; a stored nickname
     * the server no longer has: "Unknown nickname."
     */
    @Test
    public void logInWithStoredNickname() {
        App.register("bert@example.org", "Bert");
        leave(app.home("Bert"));
        sessions.addNickname(data.accountByEmail("bert@example.org"), 1, "Berta");
        sessions.addNickname(data.accountByEmail("bert@example.org"), 1, "Bertl");
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.shows(w, "Signed in as Bert");
        App.tap(w, "Next");
        leave(app.home("Bert"));
        assertEquals(2, data.logins(1, "Bert"));

        w = App.launch(); // the login stored the nicknames of the account
        App.tap(w, "Quatscha");
        App.shows(w, "Signed in as Bert");
        App.tap(w, "Choose another nickname");
        App.tap(w, "Berta");
        leave(app.home("Berta"));
        assertEquals(1, data.logins(1, "Berta"));

        sessions.dropNickname(1, "Bertl");
        w = App.launch();
        App.tap(w, "Quatscha");
        App.shows(w, "Signed in as Bert");
        App.tap(w, "Choose another nickname");
        App.tap(w, "Bertl");
        App.shows(w, w.getString(R.string.welcome_unknownnick));
    }

    /** Leaves the chat from home's drawer: the session ends on the server. */
    private void leave(Activity home) {
        home.findViewById(R.id.leftdrawer_leave).performClick();
        Screen.waitFor("the session ended on the server", 15000, () -> sessions.loggedIn(1).isEmpty());
    }

    /** Leave from home ends the session on the server; "Not me" on the welcome screen forgets the nickname. */
    @Test
    public void leaveAndNotMe() {
        App.register("carl@example.org", "Carl");
        Activity home = app.home("Carl");
        home.findViewById(R.id.leftdrawer_leave).performClick();
        Screen.waitFor("home closed", 5000, home::isFinishing);
        Screen.waitFor("the session ended on the server", 15000, () -> sessions.loggedIn(1).isEmpty());
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, "Not me");
        App.shows(w, "Flirt");
        assertEquals(Arrays.asList("Quatscha", "Flirt"), Screen.texts(w));
        assertFalse(AppConfig.isIrSet());
    }

    /**
     * A dropped connection is recovered with a new login; a logout push sends the user to the welcome screen.
     * The server now has a newer app version: the next connection's handshake offers it, "Yes" opens its link.
     */
    @Test
    public void sessionRecovery() {
        App.register("dora@example.org", "Dora");
        Activity home = app.home("Dora");
        sessions.dropConnections();
        Screen.waitFor("the session gone", 15000, () -> sessions.loggedIn(1).isEmpty());
        Screen.waitFor("the session recreated", 15000, () -> sessions.loggedIn(1).contains("Dora"));
        assertEquals(2, data.logins(1, "Dora"));
        assertFalse(home.isFinishing());

        App.stopAllBut(home); // only the screen in front hears the logout
        sessions.pushLogout(1, "Dora");
        WelcomeActivity w = App.next(WelcomeActivity.class);
        assertTrue(home.isFinishing());

        app.server.currentVersion("1.1", "market://details?id=" + w.getPackageName());
        App.tap(w, "Quatscha");
        App.tap(w, "Next");
        android.app.Dialog[] prompt = new android.app.Dialog[1];
        Screen.waitFor("the update prompt", 15000, () -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                prompt[0] = d.isShowing() && App.find(d.getWindow().getDecorView(), "Version 1.1 is available. Update now?") != null ? d : prompt[0];
            }
            return prompt[0] != null;
        });
        ((android.support.v7.app.AlertDialog) prompt[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor("idle", 1000, () -> true);
        String opened = null;
        for (android.content.Intent i; (i = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened = android.content.Intent.ACTION_VIEW.equals(i.getAction()) ? i.getDataString() : opened;
        }
        assertEquals("market://details?id=" + w.getPackageName(), opened);
    }

    /** Rules: pinning refuses another server key. */
    @Test
    public void rules() throws Exception {
        NetIoManager.verifyCertificate(chain(4433), AppConfig.publicKeyParts[0], AppConfig.certificateDer[0]);
        app.server.stop();
        System.setProperty("standin.keystore", getClass().getResource("/other-server.p12").getPath());
        try {
            app = new App();
        } finally {
            System.clearProperty("standin.keystore");
        }
        try {
            NetIoManager.verifyCertificate(chain(4433), AppConfig.publicKeyParts[0], AppConfig.certificateDer[0]);
            fail("a server with another key was accepted");
        } catch (java.security.cert.CertificateException expected) {
        }
    }

    /** The certificate chain a TLS server on the port presents. */
    private static X509Certificate[] chain(int port) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        try (SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket("localhost", port)) {
            s.startHandshake();
            return (X509Certificate[]) s.getSession().getPeerCertificates();
        }
    }
}
