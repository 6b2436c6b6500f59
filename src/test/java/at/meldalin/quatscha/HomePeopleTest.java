/*
 * Exercises the home screen, the people lists, profiles, media, messages, invitations and reports
 * under Robolectric. Each test first seeds the server through data helpers built on app.server,
 * then acts in the app and reads back what the server recorded, polling with Screen.waitFor
 * because the effects arrive asynchronously. start() gives every test a fresh App and helpers, and
 * stop() stops the App. A few small helpers search the view tree: they pick tabs by title, find
 * people-list rows by nickname and poke-button state, and wait for a count of shown picture tiles,
 * so the tests need no fixed view ids for list contents.
 */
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
import static org.junit.Assert.assertNotEquals;

/** Home, people and profiles against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HomePeopleTest {

    /**
     * Fresh per test; its server backs the helpers below and those the tests create on the spot.
     */
    private App app;
    /**
     * Adds e-mail accounts on the server; the number passed with each account is the same one
     * people.in uses in pokeBackAndIgnore.
     */
    private StandInData data;
    /**
     * Reads and sets relations between members (poked, visitors, friends, blocked), moderator
     * rights, reports and invitations; in(n) gives the same access for another community.
     */
    private HomePeopleData people;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        people = new HomePeopleData(app.server);
    }

    @After
    public void stop() throws Exception {
        // Null only when the App constructor failed in start(), so there is nothing to stop.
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

    /**
     * Pre-order and depth first: a view is tested before its children, so the outermost match
     * wins. Returns null when nothing in the tree matches.
     */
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

    /**
     * Waits by the system clock; the extra 5000 ms on the timeout keeps waitFor from giving up
     * before the end time can pass.
     */
    private static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        Screen.waitFor("a pause", ms + 5000, () -> System.currentTimeMillis() > end);
    }

    /** The home teasers show the newest members, whose button opens the newbies; the drawer opens the people lists, whose tabs show who liked and visited. */
    @Test
    public void homeDrawerAndPeopleLists() {
        data.addEmailAccount("dan@example.org", "pw", 1, "Dan"); // Dan and Eve: older than the home block shows
        data.addEmailAccount("eve@example.org", "pw", 1, "Eve");
        // Bob and Cleo are added last, which makes them the newest members, the ones the home
        // teaser must show.
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 1, "Cleo");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.tap(home, "New members");
        App.shows(home, "Cleo");
        App.shows(home, "Bob");
        pause(300); // the opened block scrolls into view
        // The block's button opens a second HomeActivity on the Newbies tab, where the older Dan
        // appears as well.
        App.tap(home, "All new members");
        Activity all = App.next(at.meldalin.quatscha.activities.HomeActivity.class);
        App.shows(all, "Dan");
        android.support.design.widget.TabLayout tabs = find(all.getWindow().getDecorView(), android.support.design.widget.TabLayout.class);
        assertEquals("Newbies", String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
        App.close(all); // back to the first home
        // Relations are seeded only now; the people lists read them when the drawer opens them
        // below.
        people.relate("Bob", "poked", "Anna");
        people.relate("Cleo", "visitors", "Anna");

        home.findViewById(R.id.leftdrawer_users).performClick();
        App.shows(home, "Newbies");
        tab(home, "Who likes me");
        App.shows(home, "Bob");
        tab(home, "Visitors");
        App.shows(home, "Cleo");
        assertEquals(Collections.singletonList("Cleo"), people.related("Anna", "visitors"));
        for (String none : new String[] { "Ignore", "Write message", "Save as my search", "Cancel" }) {
            assertEquals(none, false, Screen.texts(home).contains(none)); // offered only in search results and poke lists
        }
        // Rows in Visitors carry no shown poke button, so no row for Cleo with a visible poke
        // button may exist.
        assertEquals(null, pokeList(home, "Cleo", true));
    }

    /** A profile opened from the home teaser records a visit; the friend button makes Bob a friend on the server. */
    @Test
    public void profileAndFriend() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.shows(profile, "Bob");
        // Opening the profile alone records the visit: Anna must become one of Bob's visitors with
        // no further action.
        Screen.waitFor("the visit on the server", 15000, () -> people.related("Bob", "visitors").contains("Anna"));
        App.click(profile, R.id.profile_addFriend);
        Screen.waitFor("Bob a friend on the server", 15000, () -> people.related("Anna", "friends").contains("Bob"));
        assertEquals(Collections.singletonList("Bob"), people.related("Anna", "friends"));
        profile.invalidateOptionsMenu(); // a member's menu: no moderation, no album
        Screen.waitFor("idle", 1000, () -> true);
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(profile).getOptionsMenu();
        // Each item must exist in the menu and be hidden; a missing item would throw on isVisible
        // instead of failing the assertion.
        for (int id : new int[] { R.id.menu_profile_gag, R.id.menu_profile_ungag, R.id.menu_profile_quiet, R.id.menu_profile_unquiet, R.id.menu_profile_kick, R.id.menu_profile_addalbum }) {
            assertEquals(false, menu.findItem(id).isVisible());
        }
        assertEquals(android.view.View.GONE, profile.findViewById(R.id.profile_poke).getVisibility()); // pokes: server types 3/4
        assertEquals(false, Screen.texts(profile).contains("Ignore"));
    }

    /** Anna saves a search for men, opens Bob's profile from the home page (he has not said what he is looking for) and taps the placeholder's button: a private message to Bob opens with the question filled in. */
    @Test
    public void askWhatHeIsLookingFor() {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        at.meldalin.stubserver.ProfileSearchData profiles = new at.meldalin.stubserver.ProfileSearchData(app.server);
        profiles.person("Bob", 1, 2000);
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_home_search);
        Activity search = App.next(at.meldalin.quatscha.activities.SearchActivity.class);
        // Reuses ProfileSearchTest's helper to tick the option labelled Men before searching.
        ProfileSearchTest.tick(search, "Men");
        App.click(search, R.id.detailedsearch_btn_search1);
        Activity result = App.next(at.meldalin.quatscha.activities.UserSearchActivity.class);
        App.shows(result, "Bob");
        App.click(result, R.id.peoplelist_searchsave_save); // Anna's own search profile: her "Looking for" is no longer empty
        // The save goes to the server in the background; the wait ends once Anna has a search
        // profile there.
        Screen.waitFor("the search profile on the server", 15000, () -> profiles.searchProfile("Anna") != null);
        App.close(result);
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        // Bob has no search profile of his own, so his profile shows the placeholder text with his
        // nickname.
        App.shows(profile, "Bob hasn't said what they are looking for yet.");
        android.widget.Button ask = (android.widget.Button) App.find(profile.getWindow().getDecorView(), "Ask him what he is looking for");
        assertEquals(R.id.profileempty_click, ask.getId()); // the placeholder's own button
        ask.performClick();
        Activity pm = App.next(at.meldalin.quatscha.activities.PrivateMessageDialogActivity.class);
        // The partner id in the intent must equal Bob's server user id; 0 is returned when the
        // extra is missing, which fails the comparison.
        assertEquals(new at.meldalin.stubserver.MessagingData(app.server).userId(1, "Bob"), pm.getIntent().getIntExtra("a.c.pm_partner_user_id", 0));
        // The question is prefilled with Bob's nickname.
        App.shows(pm, "Hi Bob, what are you looking for here?");
    }

    /** Report Bob (an empty reason is refused first), block him for a day, see him in the blocked list, unblock him. */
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
        // With Other chosen and no reason typed, the positive button must leave the field's error
        // set; the same dialog object is used again for the second try below.
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Please enter a reason.", String.valueOf(((android.widget.EditText) report.findViewById(R.id.reportuser_other_reason)).getError()));
        ((android.widget.EditText) report.findViewById(R.id.reportuser_other_reason)).setText("spam");
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("the report on the server", 15000, () -> people.reports("Anna").size() == 1);
        // The exact stored text, including the double space before Reason.
        assertEquals(Collections.singletonList("Report: Report Bob  Reason: spam"), people.reports("Anna"));

        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_block_on);
        // The report dialog may still be the latest dialog, so the wait lasts until the latest one
        // holds blockuser_day.
        Screen.waitFor("the block dialog", 5000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.blockuser_day) != null);
        android.app.Dialog block = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) block.findViewById(R.id.blockuser_day)).performClick();
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("Bob blocked on the server", 15000, () -> people.related("Anna", "blocked").contains("Bob"));

        // The blocked list is reached from the people section's menu, so that section is opened
        // first.
        home.findViewById(R.id.leftdrawer_users).performClick();
        App.shows(home, "Newbies");
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_blockedusers);
        Activity blocked = App.next(at.meldalin.quatscha.activities.UserSearchActivity.class);
        App.shows(blocked, "Bob");

        // The profile screen is still open underneath; switching the block off there must empty
        // Anna's blocked relation on the server.
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_block_off);
        Screen.waitFor("Bob unblocked on the server", 15000, () -> people.related("Anna", "blocked").isEmpty());
    }

    /** Each item of the left drawer opens its section, the blog in the browser (beta stays hidden here; leave: WayInTest). */
    @SuppressWarnings("unchecked")
    @Test
    public void leftDrawerItems() {
        App.register("anna@example.org", "Anna");
        android.support.v4.app.FragmentActivity home = (android.support.v4.app.FragmentActivity) app.home("Anna");
        // Pairs of drawer item id and the fragment class that must fill content_frame after its
        // click. Home comes last, so the greeting check below runs on the home fragment.
        Object[][] sections = { { R.id.leftdrawer_users, at.meldalin.quatscha.fragments.PeopleTabFragment.class },
            { R.id.leftdrawer_chat, at.meldalin.quatscha.fragments.ChatRoomTabsFragment.class },
            { R.id.leftdrawer_activity, at.meldalin.quatscha.fragments.ActivityEventsFragment.class },
            { R.id.leftdrawer_media, at.meldalin.quatscha.fragments.UgcCategoriesTabFragment.class },
            { R.id.leftdrawer_messages, at.meldalin.quatscha.fragments.MessageThreadTabFragment.class },
            { R.id.leftdrawer_notifications, at.meldalin.quatscha.fragments.NewsTabsFragment.class },
            { R.id.leftdrawer_home, at.meldalin.quatscha.fragments.HomeFragment.class } };
        for (Object[] s : sections) {
            home.findViewById((Integer) s[0]).performClick();
            // The fragment in content_frame is read anew on every poll, so a slow fragment
            // transaction only lengthens the wait.
            Screen.waitFor(((Class<?>) s[1]).getSimpleName(), 15000, () -> ((Class<?>) s[1]).isInstance(home.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        }
        App.shows(home, "Hi Anna!");
        assertEquals(android.view.View.GONE, home.findViewById(R.id.home_updateinfo).getVisibility()); // no update or info to tell
        home.findViewById(R.id.leftdrawer_blog).performClick(); // the community's blog opens in the browser
        // The blog does not open inside the app: the next activity Robolectric recorded on the
        // application must carry the blog address on the server's HTTP port.
        assertEquals("http://localhost:" + app.server.getHttpPort() + "/blog",
                String.valueOf(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity().getData()));
        assertEquals(android.view.View.GONE, home.findViewById(R.id.leftdrawer_beta).getVisibility());
        // These items start an activity instead of switching the fragment; each started screen is
        // finished so that the next click starts from home.
        Object[][] screens = { { R.id.leftdrawer_settings, at.meldalin.quatscha.activities.SettingsActivity.class },
            { R.id.leftdrawer_help, at.meldalin.quatscha.activities.InformationActivity.class },
            { R.id.leftdrawer_profile, at.meldalin.quatscha.activities.ProfileActivity.class } };
        for (Object[] s : screens) {
            home.findViewById((Integer) s[0]).performClick();
            // This unchecked cast is the reason for the method's @SuppressWarnings.
            App.next((Class<? extends Activity>) s[1]).finish();
        }
    }

    /** In the Flirt community Anna pokes Bob back from her "Poked" list and ignores Cleo's poke; Bob becomes a poke match. */
    @Test
    public void pokeBackAndIgnore() {
        // Both accounts use the same number as people.in below, so they belong to the community
        // the Flirt registration joins.
        data.addEmailAccount("bob@example.org", "pw", 2, "Bob");
        data.addEmailAccount("cleo@example.org", "pw", 2, "Cleo");
        App.register("anna@example.org", "Anna", "Flirt");
        // Registering into Flirt leads straight to HomeActivity, which is taken with App.next
        // instead of app.home.
        Activity home = App.next(at.meldalin.quatscha.activities.HomeActivity.class);
        App.shows(home, "Hi Anna!");
        HomePeopleData flirt = people.in(2);
        flirt.relate("Bob", "poked", "Anna");
        flirt.relate("Cleo", "poked", "Anna");

        home.findViewById(R.id.leftdrawer_users).performClick();
        App.shows(home, "Online");
        tab(home, "Poked");
        // Only a row with its poke button shown matches, which means Bob has not been poked back
        // yet.
        pokeItem(home, "Bob").findViewById(R.id.peoplelistitem_poke).performClick();
        App.shows(home, "You poked Bob.");
        pokeItem(home, "Cleo").findViewById(R.id.peoplelistitem_ignore).performClick();
        // Ignoring deletes Cleo's poke on the server, so nobody remains poked by Cleo.
        Screen.waitFor("Cleo's poke ignored on the server", 15000, () -> flirt.related("Cleo", "poked").isEmpty());
        // Poking back is stored as Anna having poked Bob.
        assertEquals(Collections.singletonList("Bob"), flirt.related("Anna", "poked"));
        tab(home, "Poke matches");
        // A match row has its poke button hidden, hence pokeShown false; the wait covers the list
        // loading after the tab switch.
        Screen.waitFor("Bob a poke match", 15000, () -> pokeList(home, "Bob", false) != null);
    }

    /** The item of the shown people list for the nickname (with its poke button shown: only one not poked yet). */
    private static android.view.View pokeItem(Activity a, String nickname) {
        // The lambda cannot assign a local variable, so the row it finds is kept in this
        // one-element array.
        android.view.View[] v = new android.view.View[1];
        Screen.waitFor(nickname + " in the list", 15000, () -> (v[0] = pokeList(a, nickname, true)) != null);
        return v[0];
    }

    /**
     * Scans every row under people_pager, including rows on other pages, and keeps only shown ones
     * so that hidden pages never match. Returns the first row whose nickname matches exactly and
     * whose poke-button visibility equals pokeShown, or null.
     */
    private static android.view.View pokeList(Activity a, String nickname, boolean pokeShown) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.people_pager);
        java.util.List<android.view.View> items = new java.util.ArrayList<>();
        collect(pager, at.meldalin.quatscha.views.PeopleListItemView.class, items);
        for (android.view.View i : items) {
            android.widget.TextView nick = (android.widget.TextView) i.findViewById(R.id.peoplelistitem_nickname);
            if (i.isShown() && nickname.equals(String.valueOf(nick.getText()))
                    && (i.findViewById(R.id.peoplelistitem_poke).getVisibility() == android.view.View.VISIBLE) == pokeShown) {
                return i;
            }
        }
        return null;
    }

    /**
     * Does not descend into a matching view, so matches nested inside one another are collected
     * only once, at the outermost level.
     */
    private static void collect(android.view.View v, Class<?> type, java.util.List<android.view.View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** Moderator Anna unmutes, silences, unsilences and kicks Bob from his profile; the server enforces each on Bob's lines. */
    @Test
    public void moderatorActions() throws Exception {
        at.meldalin.stubserver.RoomData rooms = new at.meldalin.stubserver.RoomData(app.server);
        at.meldalin.stubserver.RoomData.Member bob = rooms.connect("bob@example.org", "Bob");
        at.meldalin.stubserver.RoomData.Member cleo = rooms.connect("cleo@example.org", "Cleo");
        assertEquals(100, bob.create("Lobby", "Talk"));
        assertNotEquals(100, cleo.say("/gag Bob 10 noise")); // only a moderator may
        people.moderator("Cleo");
        assertEquals(100, cleo.say("/gag Bob 10 noise"));
        assertNotEquals(100, bob.say("hello")); // muted in the room

        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        people.moderator("Anna");
        new at.meldalin.stubserver.WayInData(app.server).dropConnections(); // the next login hands Anna her rights
        // Rights come only with a new login, so the session's user is polled until isVip reports
        // true; 20 seconds leaves time for the reconnect.
        Screen.waitFor("Anna a moderator in the app", 20000, () -> at.meldalin.quatscha.common.SessionManager.getInstance().getUser() != null
                && at.meldalin.quatscha.common.SessionManager.getInstance().getUser().isVip());
        App.tap(home, "New members");
        App.tap(home, "Bob");
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.stopAllBut(profile); // the screens beneath the profile stop, as on a device: the banners show on the profile only
        App.shows(profile, "Bob");
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(profile).getOptionsMenu();
        // The menu is rebuilt on every poll because the moderator items can appear only after the
        // rights arrive; a visible kick item is the signal used.
        Screen.waitFor("the moderator items", 15000, () -> {
            profile.invalidateOptionsMenu();
            return menu.findItem(R.id.menu_profile_kick).isVisible();
        });

        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_ungag);
        // Each poll sends a new line; the first accepted one shows the ungag took effect on the
        // server.
        Screen.waitFor("Bob talking again", 15000, () -> bob.say("hello") == 100);
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_quiet);
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); // 5 minutes
        Screen.waitFor("'Bob has been silenced.' after the banner before it", 45000, // banners take turns, by the looper's clock
                () -> App.find(profile.getWindow().getDecorView(), "Bob has been silenced.") != null);
        // While silenced, both room lines and private messages are refused.
        assertNotEquals(100, bob.say("hello again"));
        assertNotEquals(100, bob.tell("Anna", "hi"));
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_unquiet);
        Screen.waitFor("Bob unsilenced", 15000, () -> bob.tell("Anna", "hi") == 100);
        org.robolectric.Shadows.shadowOf(profile).clickMenuItem(R.id.menu_profile_kick);
        Screen.waitFor("'Bob was removed from the room.' after the banner before it", 45000, // banners take turns, by the looper's clock
                () -> App.find(profile.getWindow().getDecorView(), "Bob was removed from the room.") != null);
        // After the kick, Lobby has nobody present.
        assertEquals(Collections.emptyList(), rooms.present("Lobby"));
    }

    /** Hide live: Anna sees no "Hide" on Bob's waiting picture until she is a moderator; then it leaves the public list. */
    @Test
    public void moderatorHidesLive() throws Exception {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        at.meldalin.stubserver.MediaData media = new at.meldalin.stubserver.MediaData(app.server);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 3 by 2 RGB image written as PNG through ImageIO gives real image bytes for both
        // uploads.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(3, 2, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // Uploaded second, hidden is the newer picture, and so the first tile opened below.
        int kept = media.upload(1, "Bob", png.toByteArray());
        int hidden = media.upload(1, "Bob", png.toByteArray());
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        home.findViewById(R.id.leftdrawer_media).performClick();
        tiles(home, 2).get(0).performClick(); // the newest
        Activity detail = App.next(at.meldalin.quatscha.activities.UGCContentDetailActivity.class);
        android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(home); // under the picture
        Screen.waitFor("the picture's menu", 15000, () -> { // a member's items (report) once the picture is there
            detail.invalidateOptionsMenu();
            android.view.Menu m = org.robolectric.Shadows.shadowOf(detail).getOptionsMenu();
            return m.findItem(R.id.menu_ugccontent_reportpic).isVisible() || m.findItem(R.id.menu_ugccontent_reportvid).isVisible();
        });
        // Without moderator rights the hide item stays hidden even once the picture's menu is
        // built.
        assertEquals(false, org.robolectric.Shadows.shadowOf(detail).getOptionsMenu().findItem(R.id.menu_ugccontent_hide).isVisible());

        people.moderator("Anna");
        new at.meldalin.stubserver.WayInData(app.server).dropConnections(); // the next login hands Anna her rights
        Screen.waitFor("the hide item", 20000, () -> {
            detail.invalidateOptionsMenu();
            return org.robolectric.Shadows.shadowOf(detail).getOptionsMenu().findItem(R.id.menu_ugccontent_hide).isVisible();
        });
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(R.id.menu_ugccontent_hide);
        App.shows(detail, "The picture is now hidden.");
        assertEquals(0, media.item(hidden)[9]);
        detail.finish();
        life.callActivityOnResume(home);
        home.findViewById(R.id.leftdrawer_settings).performClick(); // the app keeps lists 5 minutes: settings, "clear cache"
        Activity settings = App.next(at.meldalin.quatscha.activities.SettingsActivity.class);
        // Home is paused while settings is in front, as on a device, so the resume after clearing
        // the cache makes the list load again.
        life.callActivityOnPause(home);
        App.click(settings, R.id.settings_system);
        App.click(settings, R.id.settings_clearcache);
        settings.finish();
        life.callActivityOnResume(home); // back: the list reloads
        // Only the kept picture remains; its id is read from the UGCContent held in the tile's
        // tag.
        assertEquals(kept, ((at.meldalin.quatscha.entities.UGCContent) tiles(home, 1).get(0).getTag()).getContentId());
    }

    /** Waits for the count of picture tiles on the screen. */
    private static java.util.List<android.view.View> tiles(Activity a, int count) {
        // The list is cleared and refilled on every poll, so when the wait ends it holds exactly
        // the shown tiles; the same list object is returned.
        java.util.List<android.view.View> tiles = new java.util.ArrayList<>();
        Screen.waitFor(count + " tiles", 15000, () -> {
            tiles.clear();
            collect(a.getWindow().getDecorView(), at.meldalin.quatscha.views.UGCContentItemView.class, tiles);
            tiles.removeIf(t -> !t.isShown()); // a row's unused places stay hidden
            return tiles.size() == count;
        });
        return tiles;
    }

    /** The counter shows the unread conversations, the right drawer lists them, dismiss all marks them read on the server. */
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
        // One unread conversation per sender, so the two senders give a count of 2.
        Screen.waitFor("the counter at 2", 15000, () -> "2".equals(String.valueOf(counter.getText())));
        ((android.view.View) counter.getParent().getParent()).performClick();
        android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.right_drawer_list);
        Screen.waitFor("Bob and Cleo in the drawer list", 15000, () -> App.find(list, "Bob") != null && App.find(list, "Cleo") != null);
        android.view.View dismiss = home.findViewById(R.id.right_dismiss);
        assertEquals(android.view.View.VISIBLE, dismiss.getVisibility()); // (the drawer's slide animation does not run under Robolectric)
        dismiss.performClick();
        // Every stored private message must end with the read marker; the counter check follows
        // only after that.
        Screen.waitFor("both read on the server", 15000, () -> msg.privateMessages().stream().allMatch(m -> m.endsWith("[read]")));
        Screen.waitFor("the counter at 0", 15000, () -> "0".equals(String.valueOf(counter.getText())));
        assertEquals(java.util.Arrays.asList("Bob>Anna: Hi Anna [read]", "Cleo>Anna: Hello [read]"), msg.privateMessages());
    }

    /** The invite item starts the invitation screen; the ids of the two invitations sent are kept for Anna. */
    @Test
    public void inviteFriends() {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        android.view.Menu menu = org.robolectric.Shadows.shadowOf(home).getOptionsMenu();
        // The invite item may show only after the home screen has loaded, so the menu is rebuilt
        // on each poll.
        Screen.waitFor("the invite item", 15000, () -> {
            home.invalidateOptionsMenu();
            return menu.findItem(R.id.menu_home_invite).isVisible();
        });
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_home_invite);
        // Robolectric records the activity started for a result, so the invitation screen never
        // actually runs.
        org.robolectric.shadows.ShadowActivity.IntentForResult invite = org.robolectric.Shadows.shadowOf(home).getNextStartedActivityForResult();
        assertEquals(com.google.android.gms.appinvite.AppInviteInvitation.ACTION_APP_INVITE, invite.intent.getAction());
        android.content.Intent sent = new android.content.Intent().putExtra(com.google.android.gms.appinvite.AppInviteInvitation.EXTRA_INVITATION_IDS,
                new String[] { "inv-bob", "inv-cleo" }); // as Play answers after two invitations went out
        // The result is handed back for the same intent, carrying two invitation ids.
        org.robolectric.Shadows.shadowOf(home).receiveResult(invite.intent, Activity.RESULT_OK, sent);
        // The ids are sent to the server and kept there in the order received.
        Screen.waitFor("both ids on the server", 15000, () -> people.invitations("Anna").size() == 2);
        assertEquals(java.util.Arrays.asList("inv-bob", "inv-cleo"), people.invitations("Anna"));
        assertEquals(false, home.isFinishing()); // the home page stays; nothing else is shown
    }

    /** Anna reports Bob's picture, one of his messages and his activity, each with what its dialog asks; the server keeps them with their subjects. */
    @Test
    public void reportPictureMessageAndEvent() throws Exception {
        data.addEmailAccount("bob@example.org", "pw", 1, "Bob");
        at.meldalin.stubserver.NewsEventsData news = new at.meldalin.stubserver.NewsEventsData(app.server);
        int bob = news.userId(1, "Bob");
        int picture = new at.meldalin.stubserver.MediaData(app.server).upload(1, "Bob", MediaTest.png(3, 2));
        news.moderate(picture, true, ""); // only a validated picture can be reported
        assertEquals("ok", news.act(bob, 15198, "Hiking", "Come along", "Sunday 10am", 0, 1, 0, 7, 0, 18, 99, 0));
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        at.meldalin.stubserver.MessagingData msg = new at.meldalin.stubserver.MessagingData(app.server);
        assertEquals("ok", msg.sayPrivate(bob, msg.userId(1, "Anna"), "Buy my stuff"));

        home.findViewById(R.id.leftdrawer_activity).performClick();
        App.shows(home, "Hiking");
        // Climbs from the title's view through its parents until one holds ae_menu: that view is
        // the activity's card.
        android.view.View card = App.find(home.getWindow().getDecorView(), "Hiking");
        while (card.findViewById(R.id.ae_menu) == null) {
            card = (android.view.View) card.getParent();
        }
        card.findViewById(R.id.ae_menu).performClick();
        // The card's menu opens as a popup window; the latest popup's content view is searched for
        // its ListView of entries.
        android.widget.ListView entries = find(org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if ("Report activity".equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                // The entry is matched by its text, so its position in the menu does not matter;
                // no row view is passed.
                entries.performItemClick(null, i, entries.getAdapter().getItemId(i));
            }
        }
        Screen.waitFor("the report dialog", 5000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The first EditText in the dialog takes the reason.
        find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.EditText.class).setText("a fake");
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        App.shows(home, "Thank you. The activity was reported.");

        home.findViewById(R.id.leftdrawer_media).performClick();
        tiles(home, 1).get(0).performClick();
        Activity detail = App.next(at.meldalin.quatscha.activities.UGCContentDetailActivity.class);
        android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(home);
        android.view.MenuItem[] item = new android.view.MenuItem[1];
        Screen.waitFor("the report item", 15000, () -> {
            detail.invalidateOptionsMenu();
            android.view.Menu m = org.robolectric.Shadows.shadowOf(detail).getOptionsMenu();
            // The report item differs for pictures and videos; whichever is visible is kept and
            // then clicked.
            item[0] = m.findItem(R.id.menu_ugccontent_reportpic).isVisible() ? m.findItem(R.id.menu_ugccontent_reportpic) : m.findItem(R.id.menu_ugccontent_reportvid);
            return item[0].isVisible();
        });
        org.robolectric.Shadows.shadowOf(detail).clickMenuItem(item[0].getItemId());
        android.app.Dialog report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) report.findViewById(R.id.reportcontent_picother)).performClick();
        ((android.widget.EditText) report.findViewById(R.id.reportcontent_other_reason)).setText("not his");
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        App.shows(detail, "Your report was sent. Thank you!");
        detail.finish();
        life.callActivityOnResume(home);

        home.findViewById(R.id.leftdrawer_messages).performClick();
        MessagingTest.tapRow(home, "Bob");
        Activity pm = App.next(at.meldalin.quatscha.activities.PrivateMessageDialogActivity.class);
        App.shows(pm, "Buy my stuff");
        android.view.View[] row = new android.view.View[1];
        Screen.waitFor("the line's row in the list", 5000, () -> { // the list redraws while the history arrives
            row[0] = App.find(pm.getWindow().getDecorView(), "Buy my stuff");
            // Climbs from the text to the direct child of the AdapterView, because
            // getPositionForView needs the row view itself.
            while (row[0] != null && !(row[0].getParent() instanceof android.widget.AdapterView)) {
                row[0] = (android.view.View) row[0].getParent();
            }
            if (row[0] == null) {
                return false;
            }
            android.widget.AdapterView<?> rows = (android.widget.AdapterView<?>) row[0].getParent();
            int at = rows.getPositionForView(row[0]);
            // A valid position together with a non-negative id means the row belongs to the list's
            // current data rather than a view being redrawn.
            return at >= 0 && rows.getItemIdAtPosition(at) >= 0;
        });
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row[0].getParent();
        int pos = list.getPositionForView(row[0]);
        // The long-click listener is called directly with the row, its position and its id.
        list.getOnItemLongClickListener().onItemLongClick(list, row[0], pos, list.getItemIdAtPosition(pos)); // a long press
        Screen.waitFor("the message's choices", 5000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView() != null);
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // "Report message"
        // The report dialog has replaced the choice list as the latest dialog.
        report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) report.findViewById(R.id.reportuser_privdisturb)).performClick();
        ((android.widget.EditText) report.findViewById(R.id.reportuser_privdisturb_reason)).setText("spam");
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        App.shows(pm, "Your report was sent. Thank you!");

        Screen.waitFor("three reports on the server", 15000, () -> people.reports("Anna").size() == 3);
        // reportSubjects lists the three in the order they were sent: the event, the picture, then
        // the message.
        assertEquals(java.util.Arrays.asList("event " + news.eventId("Hiking") + " \"Hiking\" of Bob", "picture " + picture + " of Bob", "message \"Buy my stuff\" of Bob"),
                people.reportSubjects("Anna"));
        java.util.List<String> texts = people.reports("Anna");
        assertEquals("Report: a fake", texts.get(0));
        // Only the start and the end of the picture and message reports are fixed, leaving the
        // text between them free.
        org.junit.Assert.assertTrue(texts.toString(), texts.get(1).startsWith("Report: Report LiveContent " + picture) && texts.get(1).endsWith("Reason: not his")
                && texts.get(2).startsWith("Report: Report Bob in room") && texts.get(2).endsWith("Buy my stuff  Reason: spam"));
    }
}
