/*
 * Drives the app's profile editing, member search, saved search profiles and the message filter
 * against a local test server, then checks both what the server stored and what the screens show.
 * Each test builds a fresh App in start, reads server-side state through StandInData and
 * ProfileSearchData, and closes the App in stop. The helpers tick, ageUpTo, pick and enter act on
 * visible widgets or on the last dialog. Screen.waitFor, which keeps running the main looper until
 * its condition holds, paces every step that waits on the server.
 */
package at.meldalin.quatscha;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.stubserver.ProfileSearchData;
import at.meldalin.stubserver.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Profile sections, search and search profile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSearchTest {

    /**
     * Rebuilt before every test, so no test sees another's server state.
     */
    private App app;
    private StandInData data;
    private ProfileSearchData profiles;

    @Before
    public void start() throws Exception {
        app = new App();
        // Both data helpers wrap the server of this App, so they must be created after it.
        data = new StandInData(app.server);
        profiles = new ProfileSearchData(app.server);
    }

    @After
    public void stop() throws Exception {
        // The App constructor may have thrown in start, leaving app null.
        if (app != null) {
            app.stop();
        }
    }

    /** Ticks the search option with the text (the listener sits on its checkbox). */
    static void tick(Activity a, String option) {
        // The click goes to the option's checkbox, not to the label text, because the listener
        // sits on the checkbox.
        checkbox(a, option).performClick();
    }

    private static android.widget.CheckBox checkbox(Activity a, String option) {
        // The text must be on screen before find runs, because its result is used without a null
        // check.
        App.shows(a, option);
        android.view.View v = App.find(a.getWindow().getDecorView(), option);
        // Walks up the parents from the label until the enclosing SelectOptionView; if the label
        // has no such ancestor, the cast or getParent fails with an exception instead of
        // returning.
        while (!(v instanceof at.meldalin.quatscha.views.SelectOptionView)) {
            v = (android.view.View) v.getParent();
        }
        return (android.widget.CheckBox) v.findViewById(R.id.profilesearchattribute_select_option_checkbox);
    }

    /** Moves the upper age bar to the value (18..99 over 0..100). */
    private static void ageUpTo(Activity a, int age) {
        ((android.widget.SeekBar) a.findViewById(R.id.profilesearchattribute_int_to)).setProgress((int) Math.ceil((age - 18) * 100 / 81.0));
    }

    private static void up(Activity a) {
        shadowOf(a).clickMenuItem(android.R.id.home);
        // With a condition that is always true, waitFor idles the looper once for 20 ms and
        // returns, which lets queued work such as the screen change run.
        Screen.waitFor("idle", 1000, () -> true);
    }

    /** Picks the list item of the dialog shown last. */
    private static void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        // The list item is clicked by position, so the index depends on the order of the entries
        // in the dialog.
        Screen.waitFor("idle", 500, () -> true);
    }

    /** Types into the text dialog shown last and confirms it. */
    private static void enter(String text) {
        // Assumes the dialog holds an EditText; if find returns null, setText throws.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(text);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null if the
     * subtree has none.
     */
    private static EditText find(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = find(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Edit profile, section "Personal details": a choice and a text go to the server with Done and show on the own profile. */
    @Test
    public void editProfileSections() {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.click(home, R.id.home_editprofile);
        Activity edit = App.next(EditProfileActivity.class);
        App.tap(edit, "Personal details");
        App.tap(edit, "Relationship");
        pick(2);
        App.tap(edit, "About me");
        enter("Hiking and chess");
        App.click(edit, R.id.actionbar_done);
        // Polls on key 104 because the text is what this test waits for; the choice at key 101 is
        // checked once that value has arrived.
        Screen.waitFor("the values on the server", 15000, () -> "Hiking and chess".equals(profiles.values("Anna").get(104)));
        assertEquals("0x4", profiles.values("Anna").get(101));
        App.shows(edit, edit.getString(R.string.profile_saved));
        // Clicked on home, which stays alive under the edit screen.
        home.findViewById(R.id.leftdrawer_profile).performClick();
        Activity profile = App.next(ProfileActivity.class);
        App.shows(profile, "In a relationship");
        App.shows(profile, "Hiking and chess");
    }

    /** Home menu "search": women up to 29 among four members, found by the server; the result saved as search profile with its values. */
    @Test
    public void searchAndSave() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 1, "Cleo");
        data.addEmailAccount("dora@example.org", "pw", 1, "Dora");
        profiles.person("Bob", 1, 2000);
        profiles.person("Cleo", 2, 1980);
        profiles.person("Dora", 2, 2001);
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        shadowOf(home).clickMenuItem(R.id.menu_home_search);
        Activity search = App.next(SearchActivity.class);
        tick(search, "Women");
        // Progress is ceil((29 - 18) * 100 / 81.0) = ceil(13.58) = 14; ceil keeps the bar from
        // landing one step below the age, where truncation would give 13.
        ageUpTo(search, 29);
        App.click(search, R.id.detailedsearch_btn_search1);
        Activity result = App.next(UserSearchActivity.class);
        App.shows(result, "Dora");
        // Cleo's 1980 birth year and Bob's gender value 1 each keep them out of a women-up-to-29
        // result.
        assertNull(App.find(result.getWindow().getDecorView(), "Cleo"));
        assertNull(App.find(result.getWindow().getDecorView(), "Bob"));
        App.click(result, R.id.peoplelist_searchsave_save);
        // The search profile is saved from the result screen, and the test waits for it to reach
        // the server before comparing its text.
        Screen.waitFor("the search profile on the server", 15000, () -> profiles.searchProfile("Anna") != null);
        assertEquals("Women; Age 18-29", profiles.searchProfile("Anna"));
        App.shows(result, result.getString(R.string.saveassearchprofile_success));
    }

    /** Settings, private messages: "Edit search profile" saves men up to 29; with the filter on, only the younger man's message gets through. */
    @Test
    public void searchProfileFiltersMessages() throws Exception {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("dan@example.org", "pw", 1, "Dan");
        profiles.person("Bob", 1, 1980);
        profiles.person("Dan", 1, 2001);
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        long fetched = System.currentTimeMillis() + 1500; // the login fetches the settings a second later; a device user is slower
        // Runs the looper for about 1.5 s of real time, so that the settings fetch finishes before
        // the settings screen is opened.
        Screen.waitFor("the login's settings fetch", 5000, () -> System.currentTimeMillis() > fetched);
        home.findViewById(R.id.leftdrawer_settings).performClick();
        SettingsActivity s = App.next(SettingsActivity.class);
        App.tap(s, "Private messages");
        App.click(s, R.id.settings_searchprofilefilter);
        App.tap(s, "Edit search profile");
        // "Edit search profile" goes through the edit profile screen before the search profile
        // screen appears, so both are taken from the queue in that order.
        App.next(EditProfileActivity.class);
        Activity mine = App.next(SearchProfileActivity.class);
        tick(mine, "Men");
        ageUpTo(mine, 29);
        App.click(mine, R.id.actionbar_done);
        // The profile is on the server by the time the screen finishes, so the assertion below
        // needs no further waiting.
        Screen.waitFor("the search profile screen closes", 15000, mine::isFinishing);
        assertEquals("Men; Age 18-29", profiles.searchProfile("Anna"));
        up(s);
        up(s); // leaves the settings: they go to the server
        Screen.waitFor("the filter on the server", 15000, () -> profiles.pmSearchFilter("Anna"));

        at.meldalin.stubserver.MessagingData pm = new at.meldalin.stubserver.MessagingData(app.server);
        int anna = pm.userId(1, "Anna");
        // Bob (1980) falls outside men up to 29, so the server refuses his message with this text,
        // while Dan (2001) fits and gets "ok".
        assertEquals("Anna only accepts messages from members who fit the search profile.", pm.sayPrivate(pm.userId(1, "Bob"), anna, "Hello"));
        assertEquals("ok", pm.sayPrivate(pm.userId(1, "Dan"), anna, "Hi Anna"));
        App.click(home, R.id.home_editprofile);
        Activity edit = App.next(EditProfileActivity.class);
        App.shows(edit, "Men; Age 18-29");
        App.click(edit, R.id.edit_search_profile);
        Activity again = App.next(SearchProfileActivity.class);
        tick(again, "Women");
        App.click(again, R.id.actionbar_cancel); // keeps the saved choice
        App.click(edit, R.id.edit_search_profile);
        Activity third = App.next(SearchProfileActivity.class);
        // The re-opened screen reads the saved profile, so Women stays unticked and Men ticked
        // after the cancelled change.
        assertEquals(false, checkbox(third, "Women").isChecked());
        assertEquals(true, checkbox(third, "Men").isChecked());
    }

    /** Rules of the search: a nickname part (blanks around it dropped) finds by nickname alone, filters aside; filters that fit nobody end in the no-match text. */
    @Test
    public void searchByNicknameAndNoMatch() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 1, "Cleo");
        profiles.person("Bob", 1, 1980);
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        shadowOf(home).clickMenuItem(R.id.menu_home_search);
        Activity search = App.next(SearchActivity.class);
        tick(search, "Men");
        // "  lE " loses its blanks and still matches Cleo with different case; Cleo has no person
        // data, yet she is found despite the Men filter.
        App.type(search, R.id.detailedsearch_et_nickname, "  lE ");
        App.click(search, R.id.detailedsearch_btn_search1);
        Activity result = App.next(UserSearchActivity.class);
        App.shows(result, "Cleo");
        assertNull(App.find(result.getWindow().getDecorView(), "Bob"));
        // Clearing the nickname turns the filters back on: Bob (1980) is over 30, and Cleo has no
        // gender or birth year.
        App.type(search, R.id.detailedsearch_et_nickname, "");
        // ceil(12 * 100 / 81.0) = ceil(14.81) = 15.
        ageUpTo(search, 30);
        App.click(search, R.id.detailedsearch_btn_search1);
        result = App.next(UserSearchActivity.class);
        App.shows(result, result.getString(R.string.usersearch_nomatch));
        assertNull(App.find(result.getWindow().getDecorView(), "Bob"));
    }

    /** Rules of the profile save: a height outside the catalogue's range is refused with the server's text, and nothing is stored. */
    @Test
    public void profileValueOutOfRange() {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.click(home, R.id.home_editprofile);
        Activity edit = App.next(EditProfileActivity.class);
        App.tap(edit, "Personal details");
        App.tap(edit, "Height");
        enter("300");
        App.click(edit, R.id.actionbar_done);
        App.shows(edit, "Height must be between 140 and 220.");
        // Key 102 still holds its unset value "-1", so the refused 300 never reached the store.
        assertEquals("-1", profiles.values("Anna").get(102));
    }
}
