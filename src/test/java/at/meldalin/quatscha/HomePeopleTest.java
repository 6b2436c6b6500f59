package at.meldalin.quatscha;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.stubserver.HomePeopleData;
import at.meldalin.stubserver.StandInData;

import static org.junit.Assert.assertEquals;

/** Home, people and profiles (issue 8): jobs J13-J22 against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomePeopleTest {

    private App app;
    private StandInData data;
    private HomePeopleData people;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        people = new HomePeopleData(app.server);
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** Selects the tab with the title, as a tap on it does. */
    private static void tab(Activity a, String title) {
        android.support.design.widget.TabLayout tabs = find(a.getWindow().getDecorView(), android.support.design.widget.TabLayout.class);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (title.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
            }
        }
        pause(300);
    }

    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        Screen.waitFor("a pause", ms + 5000, () -> System.currentTimeMillis() > end);
    }

    /** J13-J15: the home teasers show the newest members; the drawer opens the people lists, whose tabs show who liked and visited. */
    @Test
    public void homeDrawerAndPeopleLists() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 1, "Cleo");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.tap(home, "New members");
        App.shows(home, "Cleo");
        App.shows(home, "Bob");
        pause(300); // the opened block scrolls into view
        people.relate("Bob", "poked", "Anna");
        people.relate("Cleo", "visitors", "Anna");

        home.findViewById(R.id.leftdrawer_users).performClick();
        App.shows(home, "Newbies");
        tab(home, "Who likes me");
        App.shows(home, "Bob");
        tab(home, "Visitors");
        App.shows(home, "Cleo");
        assertEquals(Collections.singletonList("Cleo"), people.related("Anna", "visitors"));
    }

    /** J18, J19: a profile opened from the home teaser records a visit; the friend button makes Bob a friend on the server. */
    @Test
    public void profileAndFriend() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.shows(profile, "Bob");
        Screen.waitFor("the visit on the server", 15000, () -> people.related("Bob", "visitors").contains("Anna"));
        App.click(profile, R.id.profile_addFriend);
        Screen.waitFor("Bob a friend on the server", 15000, () -> people.related("Anna", "friends").contains("Bob"));
        assertEquals(Collections.singletonList("Bob"), people.related("Anna", "friends"));
    }

    /** J20: report Bob (an empty reason is refused first), block him for a day, see him in the blocked list, unblock him. */
    @Test
    public void reportAndBlock() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.shows(profile, "Bob");

        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_report);
        android.app.Dialog report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) report.findViewById(R.id.reportuser_other)).performClick();
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a reason.", String.valueOf(((android.widget.EditText) report.findViewById(R.id.reportuser_other_reason)).getError()));
        ((android.widget.EditText) report.findViewById(R.id.reportuser_other_reason)).setText("spam");
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("the report on the server", 15000, () -> people.reports("Anna").size() == 1);
        assertEquals(Collections.singletonList("Report: Report Bob  Reason: spam"), people.reports("Anna"));

        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_block_on);
        Screen.waitFor("the block dialog", 5000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.blockuser_day) != null);
        android.app.Dialog block = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) block.findViewById(R.id.blockuser_day)).performClick();
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("Bob blocked on the server", 15000, () -> people.related("Anna", "blocked").contains("Bob"));

        home.findViewById(R.id.leftdrawer_users).performClick();
        App.shows(home, "Newbies");
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_blockedusers);
        Activity blocked = App.next(at.meldalin.quatscha.activities.UserSearchActivity.class);
        App.shows(blocked, "Bob");

        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_block_off);
        Screen.waitFor("Bob unblocked on the server", 15000, () -> people.related("Anna", "blocked").isEmpty());
    }

    /** J14: the counter shows the unread conversations, the right drawer lists them, dismiss all marks them read on the server. */
    @Test
    public void messageDrawerDismissAll() throws Exception {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 1, "Cleo");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        at.meldalin.stubserver.MessagingData msg = new at.meldalin.stubserver.MessagingData(app.server);
        int anna = msg.userId(1, "Anna");
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Bob"), anna, "Hi Anna"));
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Cleo"), anna, "Hello"));
        android.widget.TextView counter = (android.widget.TextView) home.findViewById(R.id.nc_counter);
        Screen.waitFor("the counter at 2", 15000, () -> "2".equals(String.valueOf(counter.getText())));
        ((android.view.View) counter.getParent().getParent()).performClick();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.right_drawer_list);
        Screen.waitFor("Bob and Cleo in the drawer list", 15000, () -> App.find(list, "Bob") != null && App.find(list, "Cleo") != null);
        android.view.View dismiss = home.findViewById(R.id.right_dismiss);
        assertEquals(android.view.View.VISIBLE, dismiss.getVisibility()); // (the drawer's slide animation does not run under Robolectric)
        dismiss.performClick();
        Screen.waitFor("both read on the server", 15000, () -> msg.privateMessages().stream().allMatch(m -> m.endsWith("[read]")));
        Screen.waitFor("the counter at 0", 15000, () -> "0".equals(String.valueOf(counter.getText())));
        assertEquals(java.util.Arrays.asList("Bob>Anna: Hi Anna [read]", "Cleo>Anna: Hello [read]"), msg.privateMessages());
    }
}
