/*
 * Robolectric tests drive the app's settings, my-account, help, beta and upgrade screens through
 * their views and then check what the server side holds through AccountData, StandInData and
 * WayInData, all built on the running App's server. start() builds a new App before each test and
 * stop() stops it afterwards. The billing tests register their own billing service for the store's
 * bind intent before registering a member, then follow the purchase flow to the screen and report
 * that result. Most steps are followed by Screen.waitFor with a timeout because the results they
 * check appear only after work the test does not drive directly.
 */
package at.meldalin.quatscha;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.app.PendingIntent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import com.android.vending.billing.InAppBillingStandInService;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.activities.BetaTesterActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.views.MyAccountSaveView;
import at.meldalin.stubserver.AccountData;
import at.meldalin.stubserver.StandInData;
import at.meldalin.stubserver.WayInData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, my account and deleting it, help and support, upgrade. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    /**
     * Built anew for every test in start(), so no test sees another's server or screens.
     */
    private App app;
    /**
     * Reads and writes per-member data on the server, such as settings, inquiries, purchase
     * reports and premium state.
     */
    private AccountData data;
    /**
     * Account-level access to the server: lookup by e-mail, passwords, nicknames and creating
     * accounts.
     */
    private StandInData accounts;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new AccountData(app.server);
        accounts = new StandInData(app.server);
    }

    @After
    public void stop() throws Exception {
        // Null only if start() failed before the App was assigned.
        if (app != null) {
            app.stop();
        }
    }

    /** Settings changed on four pages are sent when leaving, kept by the server and shown again after a new login. */
    @Test
    public void settingsKeptByServer() {
        App.register("sara@example.org", "Sara");
        Activity home = app.home("Sara");
        // Clicking through the settings starts only after the server's settings have arrived,
        // which this preference key marks.
        Screen.waitFor("settings fetched", 15000, () -> prefs().contains("pref_mobileflags"));
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity s = App.next(SettingsActivity.class);

        App.tap(s, "Private messages");
        assertEquals("Private messages", s.getSupportActionBar().getTitle());
        App.click(s, R.id.settings_pmfakefilter);
        App.click(s, R.id.settings_imagemsg);
        choose("Accept from friends only");
        up(s);
        App.tap(s, "Notifications");
        App.click(s, R.id.settings_mobilenotif);
        App.click(s, R.id.settings_mobileflag1);
        App.click(s, R.id.settings_mobilesounds);
        choose("Never");
        up(s);
        App.click(s, R.id.settings_emailnotif);
        App.click(s, R.id.settings_emailmsgfrequ);
        choose("Once a day");
        up(s);
        up(s);
        App.tap(s, "System");
        App.click(s, R.id.settings_optout);
        up(s);
        up(s); // leaves the settings: the changes go to the server
        assertTrue(s.isFinishing());
        // The mobile flags are read back from the app's own preferences rather than written as a
        // fixed number, and this value is what the server must hold in the third position.
        long mobileFlags = prefs().getLong("pref_mobileflags", 0);
        // Waits on the first value alone, then compares all six values in the order data.settings
        // returns them.
        Screen.waitFor("settings on the server", 15000, () -> data.settings(1, "Sara")[0] == 2);
        assertArrayEquals(new long[] { 2, 1, mobileFlags, 2, 1, 1 }, data.settings(1, "Sara"));

        home.findViewById(R.id.leftdrawer_leave).performClick();
        Screen.waitFor("logged out", 15000, () -> new WayInData(app.server).loggedIn(1).isEmpty());
        // These three keys are deleted locally, so the checks after the new login can pass only if
        // the values come back from the server.
        prefs().edit().remove("pref_imagemsg").remove("pref_pmfakefilter").remove("pref_mobilesounds").commit();
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, "Next");
        home = app.home("Sara");
        // pref_imagemsg was deleted above, so its return shows that the settings were fetched
        // again.
        Screen.waitFor("settings fetched again", 15000, () -> prefs().contains("pref_imagemsg"));
        home.findViewById(R.id.leftdrawer_settings).performClick();
        s = App.next(SettingsActivity.class);
        App.tap(s, "Private messages");
        App.shows(s, "Accept from friends only");
        // The box is looked up inside the row's own view, because each settings row holds its own
        // pref_checkbox.
        assertTrue(((CheckBox) s.findViewById(R.id.settings_pmfakefilter).findViewById(R.id.pref_checkbox)).isChecked());
    }

    /** From the empty Filtered inbox "Filter settings" opens the private-message settings; the user leaves the app, comes back and presses Back once: the main settings page shows. */
    @Test
    public void filterSettingsBackAfterReturn() {
        App.register("fay@example.org", "Fay");
        Activity home = app.home("Fay");
        home.findViewById(R.id.leftdrawer_messages).performClick();
        // A one-element array, because the lambda cannot assign to a local variable but can fill
        // an array slot.
        View[] tabs = new View[1];
        Screen.waitFor("the inbox tabs", 15000, () -> (tabs[0] = find(home.getWindow().getDecorView(), android.support.design.widget.TabLayout.class)) != null);
        ((android.support.design.widget.TabLayout) tabs[0]).getTabAt(3).select(); // Filtered
        App.tap(home, "Filter settings");
        SettingsActivity s = App.next(SettingsActivity.class);
        Screen.waitFor("the private-message settings", 15000, () -> "Private messages".equals(String.valueOf(s.getSupportActionBar().getTitle())));
        // Pause, stop, restart, start and resume, in this order, imitate leaving the app and
        // coming back without destroying the activity.
        android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(s);
        life.callActivityOnStop(s);
        life.callActivityOnRestart(s);
        life.callActivityOnStart(s);
        life.callActivityOnResume(s);
        // A condition that is true at once, used throughout as a settling step after a UI action.
        Screen.waitFor("idle", 1000, () -> true);
        // Back is sent as a down and an up event, as a real key press delivers it.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screen.waitFor("idle", 1000, () -> true);
        // One Back after returning must lead to the main page and must not finish the activity.
        assertEquals("Settings", String.valueOf(s.getSupportActionBar().getTitle()));
        assertFalse(s.isFinishing());
    }

    /** With the alternative address chosen for e-mail notifications, the user taps the primary address's radio button and leaves: reopened, the notifications go to the primary address. */
    @Test
    public void primaryAddressChosen() {
        App.register("eva@example.org", "Eva");
        Activity home = app.home("Eva");
        Screen.waitFor("settings fetched", 15000, () -> prefs().contains("pref_mobileflags"));
        // The alternative address is set on the server behind the app's back; dropping the
        // connections makes the app fetch the settings again.
        data.alternativeSelected(1, "Eva", "eva@example.net");
        new WayInData(app.server).dropConnections(); // the next login fetches the settings again
        Screen.waitFor("the alternative in the settings", 15000, () -> prefs().getBoolean("pref_altselected", false));
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity s = App.next(SettingsActivity.class);
        App.tap(s, "Notifications");
        App.shows(s, "Sent to eva@example.net");
        App.click(s, R.id.settings_emailnotif);
        App.click(s, R.id.emailsetting_primaryselect);
        up(s);
        up(s);
        // Three steps up: from the e-mail page to notifications, then to the main page, then out
        // of the settings.
        up(s); // leaves the settings
        assertTrue(s.isFinishing());
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity again = App.next(SettingsActivity.class);
        App.tap(again, "Notifications");
        App.shows(again, "Sent to eva@example.org");
    }

    /** Nickname, password and e-mail changed in my account (a password typo first); then the account is deleted. */
    @Test
    public void myAccountAndDelete() {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        // The account id is taken before the e-mail changes, so the later lookup by the new
        // address can be matched against it.
        int account = accounts.accountByEmail("mia@example.org");
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity s = App.next(SettingsActivity.class);
        App.tap(s, "My account");
        App.type(s, R.id.myaccount_password, "newpass1");
        App.type(s, R.id.myaccount_password2, "newpass2");
        save(s);
        App.shows(s, s.getString(R.string.register_passwordnotequal));
        // The mismatch is refused on the client; the server still holds the registration password.
        assertEquals("secret1", accounts.password(account));

        App.type(s, R.id.myaccount_nickname, "Mira");
        // Only the second field is retyped; the first still holds the value typed before.
        App.type(s, R.id.myaccount_password2, "newpass1");
        App.type(s, R.id.myaccount_email, "mira@example.org");
        save(s);
        App.shows(s, s.getString(R.string.changelogindata_success));
        assertEquals(Collections.singletonList("Mira"), accounts.nicknames(account, 1));
        assertEquals("newpass1", accounts.password(account));
        assertEquals(account, accounts.accountByEmail("mira@example.org"));

        s.findViewById(R.id.myaccount_deleteaccount).performClick();
        Activity d = App.next(DeleteAccountActivity.class);
        App.shows(d, "Quatscha");
        String confirm = "The account with the nicknames Mira and everything they hold will be deleted.";
        // Taps delete repeatedly until the dialog shows the full confirmation text; each dialog
        // without it is dismissed, so the latest dialog is always the one just opened.
        Screen.waitFor("the confirmation text", 15000, () -> {
            App.click(d, R.id.deleteaccount_delete);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            boolean ready = App.find(dialog.getWindow().getDecorView(), confirm) != null;
            if (!ready) {
                dialog.dismiss();
            }
            return ready;
        });
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        WelcomeActivity w = App.next(WelcomeActivity.class);
        // A lookup of an unknown e-mail returns 0, which is how a deleted account shows.
        assertEquals(0, accounts.accountByEmail("mira@example.org"));
        assertTrue(accounts.nicknames(account, 1).isEmpty());
        assertTrue(d.isFinishing());
        App.shows(w, "Quatscha");
    }

    /** Help lists the support page and opens its pages (the server's on its HTTP port); an empty inquiry sends nothing, two inquiries are kept; the beta row and drawer entry after enrolment. */
    @Test
    public void helpInquiriesAndBeta() throws Exception {
        App.register("hugo@example.org", "Hugo");
        Activity home = app.home("Hugo");
        home.findViewById(R.id.leftdrawer_help).performClick();
        Activity info = App.next(InformationActivity.class);
        App.shows(info, "Ask the team");
        assertFalse(Screen.texts(info).contains("Become a beta tester"));
        String[][] pages = { { "Help", "api" }, { "FAQ", "privacy" }, { "Rules", "imprint" }, { "Contact", "help" }, { "VIP membership", "vip" }, { "Copyright", null } };
        for (String[] p : pages) {
            row(info, p[0]);
            Activity page = App.next(at.meldalin.quatscha.activities.InformationDetailActivity.class);
            String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.info_web)).getLastLoadedUrl();
            if (p[1] != null) {
                assertEquals("http://localhost:" + app.server.getHttpPort() + "/" + p[1], url);
                // The page is fetched over HTTP from the server's port, and its body must contain
                // the path name.
                try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                    assertTrue(new String(in.readAllBytes(), "UTF-8").contains(p[1]));
                }
            }
            // Finished, so that the next row is tapped on the help list again.
            page.finish();
        }
        row(info, "Ask the team");
        Activity inq = App.next(CommunityInquiriesActivity.class);
        // A send with an empty field must not reach the server, which the exact list checked at
        // the end confirms.
        App.click(inq, R.id.entermessage_sendButton); // nothing typed: nothing is sent
        App.type(inq, R.id.entermessage_editField, "How do I change my picture?");
        App.click(inq, R.id.entermessage_sendButton);
        App.shows(inq, "How do I change my picture?");
        App.type(inq, R.id.entermessage_editField, "Thanks!");
        App.click(inq, R.id.entermessage_sendButton);
        App.shows(inq, "Thanks!");
        assertEquals(Arrays.asList("How do I change my picture?", "Thanks!"), data.inquiries(1, "Hugo"));

        home.findViewById(R.id.leftdrawer_leave).performClick();
        Screen.waitFor("logged out", 15000, () -> new WayInData(app.server).loggedIn(1).isEmpty());
        // Enrolled while logged out, so the next login starts with the beta state already set.
        data.enrolBetaTester(accounts.accountByEmail("hugo@example.org"));
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, "Next");
        home = app.home("Hugo");
        // After a login as beta tester, the drawer shows the beta entry and the help list shows
        // the beta row.
        assertEquals(View.VISIBLE, home.findViewById(R.id.leftdrawer_beta).getVisibility());
        home.findViewById(R.id.leftdrawer_beta).performClick();
        App.next(BetaTesterActivity.class).finish();
        home.findViewById(R.id.leftdrawer_help).performClick();
        info = App.next(InformationActivity.class);
        row(info, "Become a beta tester");
        Activity beta = App.next(BetaTesterActivity.class);
        App.click(beta, R.id.beta_link);
        // The beta link starts a VIEW intent aimed at the server's beta page.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:" + app.server.getHttpPort() + "/beta", String.valueOf(view.getData()));
    }

    /** The upgrade screen from home offers the server's Play options; buying one through the unpaid store stand-in fails and changes nothing. */
    @Test
    public void upgradeUnpaid() {
        // The billing service is registered before the member exists and the home screen opens.
        storeAnswersUnpaid();
        App.register("ute@example.org", "Ute");
        Activity home = app.home("Ute");
        int account = accounts.accountByEmail("ute@example.org");
        View hint = home.findViewById(R.id.home_premiumhint);
        // Waits until the hint is both visible and clickable before reading its text.
        Screen.waitFor("the premium hint", 15000, () -> hint.isShown() && hint.hasOnClickListeners());
        assertTrue(String.valueOf(((android.widget.TextView) hint).getText()).startsWith("You are a free member."));
        hint.performClick();
        Activity up = App.next(UpgradeActivity.class);
        App.shows(up, "Premium: visit profiles invisibly and use all smileys.");
        ViewGroup offers = (ViewGroup) up.findViewById(R.id.upgrade_paymentoptions);
        // Exactly one payment option is offered.
        assertEquals(1, offers.getChildCount());
        offers.getChildAt(0).performClick();
        Activity buy = App.next(BillingActionActivity.class);
        App.shows(buy, "one month");
        App.shows(buy, "11.99 EUR");
        // The inventory counts as loaded once the latest dialog has closed.
        Screen.waitFor("the store's inventory", 15000, () -> !ShadowDialog.getLatestDialog().isShowing());
        App.tap(buy, "per month"); // the three months' option
        App.click(buy, R.id.billing_paymentbutton);
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        Screen.waitFor("the unpaid message", 15000, () -> alert.isShowing() && App.find(alert.getWindow().getDecorView(), buy.getString(R.string.billing_error)) != null);
        Screen.waitFor("the report on the server", 15000, () -> !data.purchaseReports(account).isEmpty());
        // The report string is compared exactly as the server stores it.
        assertEquals(Collections.singletonList("premium_3m 1 3"), data.purchaseReports(account));
        App.dialogButton(DialogInterface.BUTTON_NEUTRAL); // OK
        App.next(HomeActivity.class);
        assertFalse(data.premium(account));
        // The member remains free: the hint is still shown and clickable.
        assertTrue(hint.hasOnClickListeners() && hint.isShown());
    }

    /** A gift for Bob from his profile: the upgrade screen for him offers the one-time Play option; the unpaid store completes nothing. */
    @Test
    public void giftPremium() {
        storeAnswersUnpaid();
        // The gift's receiver is created directly on the server; its account id is kept for the
        // final premium check.
        int bob = accounts.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        App.register("gina@example.org", "Gina");
        Activity home = app.home("Gina");
        int account = accounts.accountByEmail("gina@example.org");
        Screen.waitFor("the billing info", 15000, () -> home.findViewById(R.id.home_premiumhint).hasOnClickListeners());
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.click(profile, R.id.profile_membershipgiftcontainer);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Activity up = App.next(UpgradeActivity.class);
        App.shows(up, "Give Bob premium: visit profiles invisibly and use all smileys.");
        assertEquals("Premium for Bob", String.valueOf(((UpgradeActivity) up).getSupportActionBar().getTitle()));
        ViewGroup offers = (ViewGroup) up.findViewById(R.id.upgrade_paymentoptions);
        assertEquals(1, offers.getChildCount());
        offers.getChildAt(0).performClick();
        Activity buy = App.next(BillingActionActivity.class);
        App.shows(buy, "one month");
        // Only the one-time option is shown for a gift; the monthly subscription row is missing.
        assertFalse(Screen.texts(buy).contains("per month")); // a subscription is not given
        Screen.waitFor("the store's inventory", 15000, () -> !ShadowDialog.getLatestDialog().isShowing());
        App.click(buy, R.id.billing_paymentbutton);
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        Screen.waitFor("the unpaid message", 15000, () -> alert.isShowing() && App.find(alert.getWindow().getDecorView(), buy.getString(R.string.billing_error)) != null);
        Screen.waitFor("the report on the server", 15000, () -> !data.purchaseReports(account).isEmpty());
        // A gift's report ends with the receiver's user id.
        assertEquals(Collections.singletonList("premium_1m 1 3 for " + data.userId(1, "Bob")), data.purchaseReports(account));
        assertFalse(data.premium(account) || data.premium(bob));
    }

    /**
     * Paid (test only): the test's store sells the item but cannot sign it. The app's signature check refuses the
     * purchase: it is reported as not completed, never consumed, refused again as an owned item, and premium stays locked.
     */
    @Test
    public void upgradePaidButUnsigned() {
        UnsignedStore play = new UnsignedStore();
        // Registers this store so the app binds to it and its calls are recorded.
        store(play);
        App.register("pia@example.org", "Pia");
        Activity home = app.home("Pia");
        int account = accounts.accountByEmail("pia@example.org");
        Activity buy = buyScreen(home);
        App.tap(buy, "per month"); // the three months' option
        App.click(buy, R.id.billing_paymentbutton);
        // One buy request was made for the subscription, with the payload the app passed.
        assertEquals(Collections.singletonList("premium_3m subs 0"), play.asked);
        // The started intent is the one wrapped by the PendingIntent from getBuyIntent, so it
        // carries the sku extra.
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("premium_3m", screen.getStringExtra("sku"));
        // Hands the activity a RESULT_OK for the request code it used, with the purchase data
        // built by bought.
        shadowOf(buy).callOnActivityResult(shadowOf(buy).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
            play.bought("premium_3m", "0"));
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing() && App.find(alert.getWindow().getDecorView(), buy.getString(R.string.billing_error)) != null);
        Screen.waitFor("the report on the server", 15000, () -> !data.purchaseReports(account).isEmpty());
        assertEquals(Collections.singletonList("premium_3m 1 -1003"), data.purchaseReports(account));
        App.dialogButton(DialogInterface.BUTTON_NEUTRAL); // OK
        App.next(HomeActivity.class);

        // Opening the buy screen again loads the inventory, where getPurchases now lists the
        // purchase made above.
        buyScreen(home).finish(); // the owned item fails the check at the inventory too
        assertTrue(play.listed > 0);
        assertFalse(at.meldalin.quatscha.billing.PendingPurchase.exists()); // no report built
        // The purchase was never consumed, although it was listed.
        assertEquals(0, play.consumed.get());
        // Still only the single report from the first attempt.
        assertEquals(1, data.purchaseReports(account).size());
        assertFalse(data.premium(account));
        assertTrue(String.valueOf(((android.widget.TextView) home.findViewById(R.id.home_premiumhint)).getText()).startsWith("You are a free member."));
    }

    /** Premium features stay locked for a member without premium: the freemium dialog opens, its upgrade leads to the offers, nothing changes. */
    @Test
    public void lockedFeatureOpensFreemiumDialog() {
        App.register("lea@example.org", "Lea");
        Activity home = app.home("Lea");
        Screen.waitFor("the billing info", 15000, () -> home.findViewById(R.id.home_premiumhint).hasOnClickListeners());
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity s = App.next(SettingsActivity.class);
        App.tap(s, "General");
        CheckBox box = (CheckBox) s.findViewById(R.id.settings_invvisitor).findViewById(R.id.pref_checkbox);
        // Both answers of the freemium dialog leave the box unchecked; the positive one also opens
        // the upgrade screen checked below.
        for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
            App.click(s, R.id.settings_invvisitor);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            Screen.waitFor("the freemium dialog", 15000, () -> d != null && d.isShowing()
                && App.find(d.getWindow().getDecorView(), s.getString(R.string.settings_invvisitors_freemium)) != null);
            App.dialogButton(which);
            assertFalse(box.isChecked());
        }
        Activity up = App.next(UpgradeActivity.class);
        App.shows(up, "Premium: visit profiles invisibly and use all smileys.");
        up.finish();
        up(s);
        up(s);
        // Closed and with nothing left for the server, which then must not show the
        // invisible-visitor setting.
        Screen.waitFor("settings closed, nothing left to save", 3000, () -> s.isFinishing() && !SettingsManager.isServerSyncDirty(s));
        assertFalse(data.invisibleVisitor(1, "Lea"));
        assertFalse(data.premium(accounts.accountByEmail("lea@example.org")));
    }

    /** Test only: Play's billing service on a device where the item is sold (answers OK) but the store cannot sign it. */
    static class UnsignedStore extends InAppBillingStandInService.Unpaid {
        /**
         * One "sku type payload" entry for each buy request.
         */
        final java.util.List<String> asked = Collections.synchronizedList(new java.util.ArrayList<String>());
        /**
         * Purchase data from each bought() call, listed again by getPurchases.
         */
        final java.util.List<String> owned = Collections.synchronizedList(new java.util.ArrayList<String>());
        /**
         * Counts consumePurchase calls; atomic, like the synchronized lists and volatile fields,
         * so the test thread sees the counts the service's calling thread writes.
         */
        final java.util.concurrent.atomic.AtomicInteger consumed = new java.util.concurrent.atomic.AtomicInteger();
        /**
         * The item type of the last buy request; getPurchases adds owned items only when asked for
         * this type.
         */
        volatile String ownedType;
        /**
         * Not atomic; incremented only inside getPurchases.
         */
        volatile int listed; // answers that listed the owned item

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Recorded before the answer so that the test can check the arguments of the request.
            asked.add(sku + " " + type + " " + developerPayload);
            ownedType = type;
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", 0);
            // Answers OK with a PendingIntent for the purchase screen; its inner intent carries
            // the sku that the test reads back.
            b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return b;
        }

        /** The purchase screen's answer: the item bought, with a signature that is none (the test cannot sign). */
        Intent bought(String sku, String payload) {
            // Purchase data with purchaseState 0, the current time and the given payload; the
            // signature extra below is a fixed string, not a signature of this data.
            String data = "{\"orderId\":\"GPA.13\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"tok13\"}";
            owned.add(data);
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "dW5zaWduZWQ=");
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Depends on the bundle from the superclass holding all three lists, since items are
            // appended to them.
            if (type.equals(ownedType) && !owned.isEmpty()) {
                listed++;
                for (String data : owned) {
                    // Every owned entry is listed as premium_3m, whatever its product id.
                    b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("premium_3m");
                    b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(data);
                    b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("dW5zaWduZWQ=");
                }
            }
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.incrementAndGet();
            // Always reports success, so any consume would be counted here.
            return 0;
        }
    }

    /** From the home screen's premium hint through the upgrade screen to the Play offer, once the store's inventory is in. */
    private static Activity buyScreen(Activity home) {
        // Waits for the hint to be shown and clickable before clicking it.
        View hint = home.findViewById(R.id.home_premiumhint);
        Screen.waitFor("the premium hint", 15000, () -> hint.isShown() && hint.hasOnClickListeners());
        hint.performClick();
        Activity up = App.next(UpgradeActivity.class);
        App.shows(up, "Premium: visit profiles invisibly and use all smileys.");
        ((ViewGroup) up.findViewById(R.id.upgrade_paymentoptions)).getChildAt(0).performClick();
        Activity buy = App.next(BillingActionActivity.class);
        // Returns only after the latest dialog has closed, so the caller sees the offers from the
        // loaded inventory.
        Screen.waitFor("the store's inventory", 15000, () -> !ShadowDialog.getLatestDialog().isShowing());
        return buy;
    }

    /** The test stands in for Play's store app on the device: its billing service answers unpaid. */
    private static void storeAnswersUnpaid() {
        store(new InAppBillingStandInService.Unpaid());
    }

    /** Binds the billing service the test hands in as Play's store app on the device. */
    private static void store(InAppBillingStandInService.Unpaid service) {
        // Requests the store's bind intent for that package, as the app sends it.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo store = new ResolveInfo();
        store.serviceInfo = new ServiceInfo();
        store.serviceInfo.packageName = "com.android.vending";
        store.serviceInfo.name = InAppBillingStandInService.class.getName();
        // Makes the package manager resolve the bind intent to InAppBillingStandInService in the
        // store's package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(bind, store);
        // Robolectric's bindService then hands over this very instance, so the test can read its
        // records.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName("com.android.vending", store.serviceInfo.name), service);
    }

    /** Taps the row of the activity's list with the text. */
    private static void row(Activity a, String text) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by the string form of each adapter item.
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // getChildAt counts only visible rows, so the first visible position is
                // subtracted. Example: with row 2 first on screen, item 5 is child 3.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                return;
            }
        }
        // The error lists the screen's texts to show what was offered instead.
        throw new AssertionError(text + " not listed in " + Screen.texts(a));
    }

    /** The save button in my account's toolbar. */
    static void save(Activity a) {
        View[] v = new View[1];
        // The save button is found by its view class, filling the array from inside the lambda.
        Screen.waitFor("the save button", 15000, () -> (v[0] = find(a.getWindow().getDecorView(), MyAccountSaveView.class)) != null);
        v[0].performClick();
        Screen.waitFor("idle", 1000, () -> true);
    }

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first match
     * in child order, or null.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks the item of the list dialog shown last. */
    private static void choose(String item) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Handles both the support-library and the platform AlertDialog, since each has its own
        // getListView.
        ListView list = d instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) d).getListView()
            : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                Screen.waitFor("idle", 1000, () -> true);
                return;
            }
        }
        // Thrown when no row's text equals the item.
        throw new AssertionError(item + " not offered");
    }

    /** The toolbar's up button. */
    private static void up(Activity a) {
        // The up button is clicked as the home menu item of the options menu.
        shadowOf(a).clickMenuItem(android.R.id.home);
        Screen.waitFor("idle", 1000, () -> true);
    }
}
