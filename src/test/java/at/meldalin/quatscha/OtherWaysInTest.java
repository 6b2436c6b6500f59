package at.meldalin.quatscha;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.Spinner;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.facebook.StandInFacebookLogin;
import com.google.android.gms.auth.api.signin.StandInGoogleSignIn;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.EmailValidationActivity;
import at.meldalin.quatscha.activities.FillProfileActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.stubserver.StandInData;
import at.meldalin.stubserver.StandInServer;
import at.meldalin.stubserver.WayInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other ways in against the stand-in server: forgot password, Facebook, Google,
 * e-mail validation; then rules and error paths of the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherWaysInTest {

    private StandInServer server;
    private StandInData data;

    @Before
    public void start() throws Exception {
        server = new App().server; // fresh app singletons, server on the res/xml ports
        data = new StandInData(server);
    }

    @After
    public void stop() throws Exception {
        if (server == null) {
            return;
        }
        StandInGoogleSignIn.clearNextAccount();
        StandInFacebookLogin.setNextUser(null, null, null);
        App.endProcess();
        server.stop();
    }

    /** Welcome → community → Sign in (credtype 4) or Register (2): the credentials screen. */
    private static Activity credentials(String button) {
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, button);
        return App.next(CredentialsNDActivity.class);
    }

    /** Types into the input of the text dialog shown last and presses its positive button. */
    private static void answerTextDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        Screen.waitFor("text dialog", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        d = ShadowDialog.getLatestDialog();
        EditText input = findEditText(d.getWindow().getDecorView());
        input.setText(text);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The forgot-password dialog sends the nickname; the server records a reset and its text is shown. */
    @Test
    public void forgotPasswordRecordsReset() {
        int account = data.addEmailAccount("cleo@example.org", "secret3", 1, "Cleo");
        Activity c = credentials("Sign in");
        App.tap(c, c.getString(R.string.forgottenPassword_btn));
        answerTextDialog("Cleo");
        App.shows(c, "A password reset for Cleo has been requested. The link goes to the e-mail address of the account.");
        assertEquals(1, data.passwordResets(account).size());
        assertEquals("Cleo", data.passwordResets(account).get(0));
        assertFalse(AppConfig.isIrSet());
    }

    /** A new Facebook id: the callbacks run, 15132 goes out, and the registration form opens prefilled. */
    @Test
    public void facebookNewUserGetsPrefilledForm() throws Exception {
        JSONObject profile = new JSONObject().put("id", "fb-4711").put("name", "Dora Example")
                .put("email", "dora@example.org").put("gender", "female").put("birthday", "07/14/1990");
        StandInFacebookLogin.setNextUser("fb-4711", "fb-token-1", profile);
        Activity c = credentials("Register");
        App.click(c, R.id.cred_facebook);
        App.type(c, R.id.cred_nickname, "Dora");
        assertTrue(Screen.texts(c).contains(c.getString(R.string.system_sex_long_f)));
        assertFalse(c.findViewById(R.id.cred_birthday).isShown());
        int account = data.accountByExternalId(2, "fb-4711");
        assertTrue(account > 0);
        assertEquals("fb-token-1", data.externalToken(2, "fb-4711"));
        assertEquals(0, data.nicknames(account, 1).size());
        assertEquals(account, data.accountOfInstallation(AppConfig.getInstallationId()));
    }

    /** A known Google id signs the device in (133) and goes back to the welcome screen. */
    @Test
    public void googleKnownUserSignsIn() {
        int account = data.addExternalAccount(1, "g-1234", 1, "Emil");
        StandInGoogleSignIn.setNextAccount("g-1234", "g-id-token", "emil@example.org", "Emil Example");
        Activity c = credentials("Sign in");
        App.click(c, R.id.cred_google);
        Intent signIn = shadowOf(c).getNextStartedActivity();
        assertEquals(StandInGoogleSignIn.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(c).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        WelcomeActivity w = App.next(WelcomeActivity.class);
        App.tap(w, "Quatscha");
        assertTrue(AppConfig.isIrSet());
        assertTrue(AppConfig.getPreferences().getBoolean("gu", false));
        assertEquals(account, data.accountOfInstallation(AppConfig.getInstallationId()));
        assertEquals("g-id-token", data.externalToken(1, "g-1234"));
        App.shows(w, w.getString(R.string.welcome_signedin, "Emil"));
    }

    /**
     * The login reply asks for the missing profile: FillProfileActivity, and with it RegisterUserTypeActivity
     * for a user type, which reaches the server. The form's city list is never asked for (under the community's
     * hidden id; README), so the profile form stops at the city and sends nothing.
     */
    @Test
    public void fillProfileAfterLogin() {
        data.addEmailAccount("hanna@example.org", "secret6", 1, "Hanna", false);
        signedIn("hanna@example.org", "secret6");
        App.next(HomeActivity.class);
        Activity[] followUp = App.nextAll(FillProfileActivity.class, RegisterUserTypeActivity.class); // and the user type: the member has none yet
        Activity f = followUp[0];
        App.shows(f, f.getString(R.string.fillprofile_title));
        App.click(f, R.id.fillprofile_birthday);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1992, 5, 7);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        ((Spinner) f.findViewById(R.id.fillprofile_sex)).setSelection(1);
        App.click(f, R.id.fillprofile_action);
        App.shows(f, f.getString(R.string.register_invalidlocation));
        assertEquals(0, ((Spinner) f.findViewById(R.id.fillprofile_location)).getCount());
        assertTrue(data.profile(1, "Hanna")[1] != 1992);
        Activity t = followUp[1];
        App.click(t, R.id.putc_type2);
        App.click(t, R.id.registerut_send);
        Screen.waitFor("the user type on the server", 15000, () -> data.userType(1, "Hanna") == 0x10000);
        Screen.waitFor("the user type screen closes on the reply", 15000, t::isFinishing);
    }

    /** Signs in with e-mail, then "Next" on the welcome screen logs the nickname in. */
    private static void signedIn(String email, String password) {
        Activity c = credentials("Sign in");
        App.type(c, R.id.cred_email, email);
        App.type(c, R.id.cred_password, password);
        App.click(c, R.id.cred_email_action);
        WelcomeActivity w = App.next(WelcomeActivity.class);
        App.tap(w, "Quatscha");
        App.tap(w, "Next");
    }

    /**
     * An address changed in "My account" waits for its confirmation: the next login (after a network loss)
     * opens the validation screen with it filled in; a malformed address is refused, a typed one goes to the
     * server (StringRequest2); once the link of that mail is opened, the next login closes the screen (EmailValidatedEvent).
     */
    @Test
    public void emailValidationAfterLogin() {
        App.register("finn@example.org", "Finn");
        int account = data.accountByEmail("finn@example.org");
        WayInData ways = new WayInData(server);
        Activity home = App.next(HomeActivity.class);
        home.findViewById(R.id.leftdrawer_settings).performClick();
        Activity s = App.next(at.meldalin.quatscha.activities.SettingsActivity.class);
        App.tap(s, "My account");
        App.type(s, R.id.myaccount_email, "finn@example.net");
        AccountSettingsTest.save(s);
        App.shows(s, s.getString(R.string.changelogindata_success));
        ways.dropConnections();
        Activity v = App.next(EmailValidationActivity.class);
        App.shows(v, v.getString(R.string.emailvalidation_notset, AppConfig.supportMail));
        assertEquals("finn@example.net", ((EditText) v.findViewById(R.id.emailval_email)).getText().toString());
        App.type(v, R.id.emailval_email, "finn.example.org");
        App.click(v, R.id.emailval_action);
        App.shows(v, v.getString(R.string.register_noemail));
        assertEquals(0, data.validationAddresses(account).size());
        App.type(v, R.id.emailval_email, "finn@mail.example.org");
        App.click(v, R.id.emailval_action);
        App.shows(v, v.getString(R.string.emailvalidation_hint));
        assertEquals(java.util.Arrays.asList("finn@mail.example.org"), data.validationAddresses(account));
        assertFalse(ways.openValidationLink(account, "finn@example.net")); // no mail went there
        assertTrue(ways.openValidationLink(account, "finn@mail.example.org"));
        ways.dropConnections();
        Screen.waitFor("the validation screen closed", 15000, v::isFinishing);
        assertEquals(3, data.logins(1, "Finn"));
        assertFalse(home.isFinishing());
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(v);
        Screen.waitFor("the confirmed address in the settings", 15000, () -> prefs.getBoolean("pref_primaryvalid", false));
        assertEquals("finn@mail.example.org", prefs.getString("pref_primaryemail", ""));
    }

    /**
     * On a listed mobile network (test network 00101) the first start detects the line (IP detection),
     * asks the server (15133) and calls its HTTP-auth URL over the line; the line is unknown, so it stays not
     * registered. The MSISDN button retries and, the number confirmed, opens the registration form (credtype 3),
     * which stops at the city (README), so no member is registered through the line.
     */
    @Test
    public void mobileNumberIdentifiesKnownDeviceOnly() {
        onMobileNetwork("00101");
        assertTrue(AppConfig.isMsisdnNetwork());
        WelcomeActivity w = App.launch();
        Screen.waitFor("the line's identification", 15000, () -> AppConfig.sessionKey != null && AppConfig.sessionKey.length > 0);
        App.shows(w, "Register"); // the not-registered screen of the default community
        assertFalse(AppConfig.isIrSet());
        App.tap(w, "Register");
        Activity c = App.next(CredentialsNDActivity.class);
        App.click(c, R.id.cred_msisdn_action);
        assertTrue(c.isFinishing());
        shadowOf(w).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), null);
        Activity form = App.form(App.next(CredentialsNDActivity.class), "Ida");
        assertEquals(3, form.getIntent().getIntExtra("a.c.credtype", 0));
        App.click(form, R.id.cred_email_action); // the form stops at the city (README)
        assertEquals(0, ((Spinner) form.findViewById(R.id.cred_location)).getCount());
        assertTrue(data.nicknames(data.accountOfInstallation(AppConfig.getInstallationId()), 1).isEmpty());
    }

    /** The SIM operator and a mobile (not Wi-Fi) connection, as the app reads them when it starts. */
    private static void onMobileNetwork(String simOperator) {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) ctx.getSystemService(android.content.Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        shadowOf((ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        AppConfig.initialize();
    }

    // ---- rules and error paths ----

    /** Sign-in with an address the server does not know: "Unknown user.", nothing is bound. */
    @Test
    public void unknownUserIsRefused() {
        Activity c = credentials("Sign in");
        App.type(c, R.id.cred_email, "nobody@example.org");
        App.type(c, R.id.cred_password, "whatever");
        App.click(c, R.id.cred_email_action);
        App.shows(c, c.getString(R.string.register_unknownuser));
        assertEquals(0, data.accountOfInstallation(AppConfig.getInstallationId()));
        assertFalse(AppConfig.isIrSet());
    }

    /** Forgot password for an unknown name: the server's error text is shown and nothing is recorded. */
    @Test
    public void forgotPasswordForUnknownName() {
        int account = data.addEmailAccount("gus@example.org", "secret5", 1, "Gus");
        Activity c = credentials("Sign in");
        App.tap(c, c.getString(R.string.forgottenPassword_btn));
        answerTextDialog("nobody@example.org");
        App.shows(c, "No account found for nobody@example.org");
        assertEquals(0, data.passwordResets(account).size());
    }

    /** A Google sign-in without an identity is cancelled: the failure message, no request to the server. */
    @Test
    public void cancelledGoogleSignInFails() {
        Activity c = credentials("Sign in");
        App.click(c, R.id.cred_google);
        Intent signIn = shadowOf(c).getNextStartedActivity();
        shadowOf(c).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        App.shows(c, c.getString(R.string.register_externalidfailed_google));
        assertEquals(0, data.accountOfInstallation(AppConfig.getInstallationId()));
    }

    /** An operator not in configuration_msisdnNetworks: no identification is tried and no MSISDN button is offered. */
    @Test
    public void unlistedOperatorIsNotIdentified() {
        onMobileNetwork("23203");
        assertFalse(AppConfig.isMsisdnNetwork());
        Activity c = credentials("Register");
        assertEquals(null, c.findViewById(R.id.cred_msisdn_action));
        assertEquals(null, ShadowDialog.getLatestDialog()); // no progress of a 15133 request
        assertFalse(AppConfig.isIrSet());
    }
}
