package at.meldalin.quatscha;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.stubserver.StandInData;
import at.meldalin.stubserver.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sign in with e-mail and password; a wrong password is refused with the app's message. */
@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    private StandInServer server;
    private StandInData data;

    @Before
    public void start() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = new App().server; // fresh app singletons, server on the res/xml ports
        data = new StandInData(server);
    }

    @After
    public void stop() throws Exception {
        if (server == null) {
            return;
        }
        App.endProcess();
        server.stop();
    }

    /**
     * Sign in (credtype 4): first a wrong password ("Wrong password."), nothing bound; then the nickname
     * with the right password signs the device in and the welcome screen shows the nickname.
     */
    @Test
    public void signInWithEmailAndPassword() {
        int account = data.addEmailAccount("bea@example.org", "secret2", 1, "Bea");

        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, "Sign in");
        Activity c = App.next(CredentialsNDActivity.class);
        assertTrue(Screen.texts(c).contains("Forgot password?"));

        App.type(c, R.id.cred_email, "bea@example.org");
        App.type(c, R.id.cred_password, "wrong");
        App.click(c, R.id.cred_email_action);
        App.shows(c, c.getString(R.string.register_passwordwrong));
        assertEquals(0, data.accountOfInstallation(AppConfig.getInstallationId()));
        assertTrue(!AppConfig.isIrSet());

        App.type(c, R.id.cred_email, "Bea"); // the field takes the e-mail address or the nickname
        App.type(c, R.id.cred_password, "secret2");
        App.click(c, R.id.cred_email_action);
        WelcomeActivity signedIn = App.next(WelcomeActivity.class);
        App.tap(signedIn, "Quatscha");
        assertTrue(AppConfig.isIrSet());
        assertEquals(account, data.accountOfInstallation(AppConfig.getInstallationId()));
        App.shows(signedIn, signedIn.getString(R.string.welcome_signedin, "Bea"));
        System.out.println("SCREEN " + Screen.texts(signedIn));
    }
}
