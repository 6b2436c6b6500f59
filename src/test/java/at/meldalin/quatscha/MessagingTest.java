/*
 * Drives the app's messaging screens under Robolectric against the server that app.server exposes,
 * and checks each action both on screen and in the server's recorded state. Each test registers
 * Anna and opens her home activity. It seeds other accounts and lines through StandInData and
 * MessagingData, then walks the inbox, conversation, group and option activities with the App
 * helpers. Server state comes back as formatted strings from msg.privateMessages() and
 * msg.groups(). Most checks poll with Screen.waitFor because the app reaches the server
 * asynchronously. The static helpers at the end search the view tree for a type, a shown picture
 * or a list row, and rebuild the options menu on demand.
 */
package at.meldalin.quatscha;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.GroupActivity;
import at.meldalin.quatscha.activities.GroupOptionsActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.stubserver.MessagingData;
import at.meldalin.stubserver.StandInData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Messaging against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp") // a tall screen: the lists lay out all their rows
public class MessagingTest {

    /**
     * A fresh App is made for every test; its server is the one both data helpers write to.
     */
    private App app;
    private StandInData data;
    private MessagingData msg;

    /**
     * Both helpers are built on the same app.server, so accounts and lines seeded through data or
     * msg are what the app under test reads.
     */
    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        msg = new MessagingData(app.server);
    }

    @After
    public void stop() throws Exception {
        // JUnit runs @After even when @Before threw; if the App constructor failed, app is still
        // null, and this check keeps stop from throwing a NullPointerException that would hide the
        // real error.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * With messages "only from my contacts", Bert's messages reach Anna's inbox under Filtered; she
     * opens the thread, sees the history and answers.
     */
    @Test
    public void privateConversation() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        // The preference changed below reaches the server only when the settings screen is left,
        // which the second home press does.
        home.findViewById(R.id.leftdrawer_settings).performClick();
        Activity settings = App.next(at.meldalin.quatscha.activities.SettingsActivity.class);
        App.tap(settings, "Private messages");
        App.click(settings, R.id.settings_blockusermessages);
        // The preference opens an AlertDialog list; performItemClick needs the laid-out row view,
        // which the tall-screen qualifier guarantees, and position 1 with id 1 is the second
        // entry.
        android.widget.ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        // The first home press goes back from the private-messages page to the main page; waiting
        // for "System" makes sure the second press acts on the main page and not the sub-page.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Screen.waitFor("the main settings page", 15000, () -> App.find(settings.getWindow().getDecorView(), "System") != null);
        shadowOf(settings).clickMenuItem(android.R.id.home); // leaving the settings sends them
        // Bert's account and his two lines are created only after the settings were sent.
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Hi Anna"));
        assertEquals("ok", msg.sayPrivate(bert, anna, "How are you?"));
        home.findViewById(R.id.leftdrawer_messages).performClick(); // the left drawer
        // The one-element array lets the lambda hand back the TabLayout it found, since a lambda
        // may only capture effectively final locals.
        android.view.View[] tabs = new android.view.View[1];
        Screen.waitFor("the inbox tabs", 15000, () -> (tabs[0] = find(home.getWindow().getDecorView(), android.support.design.widget.TabLayout.class)) != null);
        // Tab index 3 is the Filtered tab; its custom view holds a count TextView that must read
        // "2", one for each of Bert's lines.
        android.support.design.widget.TabLayout.Tab filtered = ((android.support.design.widget.TabLayout) tabs[0]).getTabAt(3);
        Screen.waitFor("Bert's two lines counted under Filtered", 15000,
                () -> "2".equals(String.valueOf(((android.widget.TextView) filtered.getCustomView().findViewById(R.id.slidingtab_count)).getText())));
        filtered.select();
        App.shows(home, "Bert");
        App.shows(home, "How are you?");
        tapRow(home, "Bert");
        Activity pm = App.next(PrivateMessageDialogActivity.class);
        App.shows(pm, "Hi Anna");
        App.shows(pm, "How are you?");
        // This send with an empty field is checked by the final server list, which holds only one
        // line from Anna.
        App.click(pm, R.id.entermessage_sendButton); // an empty field sends nothing
        App.type(pm, R.id.entermessage_editField, "Fine, thanks");
        App.click(pm, R.id.entermessage_sendButton);
        App.shows(pm, "Fine, thanks");
        // Each line is rendered as "sender>recipient: text", with " [read]" added once read;
        // opening the thread must mark both of Bert's lines read, while Anna's own answer carries
        // no suffix.
        java.util.List<String> expected = Arrays.asList("Bert>Anna: Hi Anna [read]", "Bert>Anna: How are you? [read]", "Anna>Bert: Fine, thanks");
        Screen.waitFor("the answer on the server, Bert's lines read", 15000, () -> msg.privateMessages().equals(expected));
    }

    /** Anna, logged in, opens her inbox with a line each from Bert and Cora. */
    private Activity inboxFromBertAndCora() throws Exception {
        // Callers get the home activity with the messages page requested; the inbox fills
        // asynchronously, so they wait through App.shows or tapRow before acting on rows.
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        int anna = msg.userId(1, "Anna");
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Bert"), anna, "Hello"));
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Cora"), anna, "Hey"));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        return home;
    }

    /** A new message to two people creates a group, whose members it lists; Anna writes in it, Bert answers on the server; she mutes and renames it. */
    @Test
    public void newGroup() throws Exception {
        Activity home = inboxFromBertAndCora();
        App.shows(home, "Cora");
        shadowOf(home).clickMenuItem(R.id.menu_newmessage);
        Activity select = App.next(UserSelectActivity.class);
        // Pressing send with nobody selected must leave the server with no group, which the next
        // assertion checks.
        App.click(select, R.id.userselect_send); // nobody chosen: nothing happens
        assertTrue(msg.groups().isEmpty());
        tapRow(select, "Bert");
        tapRow(select, "Cora");
        App.click(select, R.id.userselect_send);
        Activity group = App.next(GroupActivity.class);
        // The groups() format is "name [members]" followed by " sender: text" for each line; the
        // default name joins the members in the order Anna, Bert, Cora.
        assertEquals(Collections.singletonList("Anna, Bert, Cora [Anna, Bert, Cora]"), msg.groups());
        android.widget.AdapterView<?> strip = (android.widget.AdapterView<?>) group.findViewById(R.id.group_horizontaluserlist);
        // The strip's adapter counts the two spacer entries as well, so three members give 3 + 2 =
        // 5.
        Screen.waitFor("the three members in the strip (between its two spacers)", 15000, () -> strip.getAdapter().getCount() == 5);
        shadowOf(group).clickMenuItem(R.id.menu_group_useringroup);
        Activity members = App.next(at.meldalin.quatscha.activities.UserSearchActivity.class);
        App.shows(members, "Bert");
        App.shows(members, "Cora");
        App.type(group, R.id.entermessage_editField, "Hi all");
        App.click(group, R.id.entermessage_sendButton);
        App.shows(group, "Hi all");
        // Bert's line goes straight to the server by the group id looked up by name; the expected
        // string then has Anna's and Bert's lines in sending order.
        assertEquals("ok", msg.send(msg.userId(1, "Bert"), 15151, msg.groupId("Anna, Bert, Cora"), "Hi Anna"));
        assertEquals(Collections.singletonList("Anna, Bert, Cora [Anna, Bert, Cora] Anna: Hi all Bert: Hi Anna"), msg.groups());

        shadowOf(group).clickMenuItem(R.id.menu_group_options); // the group options screen
        // Robolectric does not pause the group activity when the options screen starts, so pause
        // and stop are called by hand; the restart, start and resume at the end then let the group
        // screen show the new name.
        android.app.Instrumentation life = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        life.callActivityOnPause(group); // under the options, as on a device
        life.callActivityOnStop(group);
        Activity options = App.next(GroupOptionsActivity.class);
        // This click is what makes the later mutedIn check return Anna.
        App.click(options, R.id.groupoption_notification);
        // The blank name goes first: the server refuses it, so the default "Anna, Bert, Cora" must
        // still show; then "Friends" is accepted and shown.
        for (String name : new String[] { "", "Friends" }) { // the server refuses a blank name
            App.click(options, R.id.groupoption_name);
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            ((android.widget.EditText) find(d.getWindow().getDecorView(), android.widget.EditText.class)).setText(name);
            App.dialogButton(DialogInterface.BUTTON_POSITIVE);
            App.shows(options, name.isEmpty() ? "Anna, Bert, Cora" : name); // the name the server accepted
        }
        // groupId finds the group by its current name, so a positive id for "Friends" confirms
        // that the rename reached the server.
        Screen.waitFor("the new name on the server", 15000, () -> msg.groupId("Friends") > 0);
        assertEquals(Collections.singletonList("Anna"), msg.mutedIn(msg.groupId("Friends")));
        App.close(options);
        life.callActivityOnRestart(group);
        life.callActivityOnStart(group);
        life.callActivityOnResume(group);
        App.shows(group, "Friends");
    }

    /** Bert's typing flag shows in Anna's open conversation and goes again; she deletes the history from its menu. */
    @Test
    public void typingAndDeleteHistory() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Hi"));
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Cora"), anna, "Hey"));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        tapRow(home, "Bert");
        Activity pm = App.next(PrivateMessageDialogActivity.class);
        App.shows(pm, "Hi");
        android.view.View writing = pm.findViewById(R.id.privatemessage_writing);
        assertEquals("ok", msg.send(bert, 15148, anna, true));
        // Turning the flag on must make the writing view VISIBLE, and turning it off must make it
        // GONE; INVISIBLE would not satisfy the second wait.
        Screen.waitFor("Bert is writing", 15000, () -> writing.getVisibility() == android.view.View.VISIBLE);
        assertEquals("ok", msg.send(bert, 15148, anna, false));
        Screen.waitFor("Bert stopped writing", 15000, () -> writing.getVisibility() == android.view.View.GONE);

        shadowOf(pm).clickMenuItem(R.id.menu_pmdialog_delete);
        // The confirmation dialog may appear after a delay, so the wait checks both that a latest
        // dialog exists and that it is showing before the positive button is pressed.
        Screen.waitFor("the question", 5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming finishes the conversation at once, while the deletion on the server is polled
        // afterwards.
        assertTrue(pm.isFinishing());
        // Only the Anna–Bert history is removed; Cora's line stays, still without the read suffix.
        Screen.waitFor("only Cora's line left on the server", 15000,
                () -> msg.privateMessages().equals(Collections.singletonList("Cora>Anna: Hey")));
    }

    /** In the inbox Anna selects Bert's thread and marks it read, then selects Cora's and deletes it. */
    @Test
    public void inboxMarkReadAndDelete() throws Exception {
        Activity home = inboxFromBertAndCora();
        App.shows(home, "Bert");
        // The mark menu item puts the inbox into selection mode, so the tapped row is selected
        // instead of opened, and the action is then chosen by its text.
        shadowOf(home).clickMenuItem(R.id.menu_pmthreads_mark);
        tapRow(home, "Bert");
        App.tap(home, "Mark as read");
        // Only Bert's line gains " [read]"; Cora's thread was not selected.
        Screen.waitFor("Bert's line read on the server", 15000,
                () -> msg.privateMessages().equals(Arrays.asList("Bert>Anna: Hello [read]", "Cora>Anna: Hey")));
        shadowOf(home).clickMenuItem(R.id.menu_pmthreads_mark);
        tapRow(home, "Cora");
        App.tap(home, "Delete");
        Screen.waitFor("Cora's thread gone on the server", 15000,
                () -> msg.privateMessages().equals(Collections.singletonList("Bert>Anna: Hello [read]")));
        // The thread has to vanish both from the server and from the inbox view, while Bert's row
        // stays.
        Screen.waitFor("Cora's thread gone from the inbox", 15000, () -> App.find(home.getWindow().getDecorView(), "Cora") == null);
        App.shows(home, "Bert");
    }

    /** Rules: a partner who blocked Anna locks her input with the server's notice, and the server refuses her line. */
    @Test
    public void blockedPartner() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, msg.userId(1, "Anna"), "Bye"));
        // This command line is sent as Bert; the checks below show that it leaves Anna unable to
        // write to him.
        assertEquals("ok", msg.send(bert, 15023, "/blon Anna", -1));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        App.shows(home, "Bye"); // the inbox holds the thread with its line before Anna opens it
        tapRow(home, "Bert");
        Activity pm = App.next(PrivateMessageDialogActivity.class);
        // The conversation receives Bert's user id as an extra; the default of -1 would fail the
        // comparison if the extra were missing.
        assertEquals(bert, pm.getIntent().getIntExtra("a.c.pm_partner_user_id", -1));
        App.shows(pm, "Bye");
        App.shows(pm, "Bert does not accept your messages.");
        assertTrue(!pm.findViewById(R.id.entermessage_sendButton).isEnabled());
        // Instead of "ok", the server answers with the same notice the screen shows, and the size
        // check confirms that it stored nothing new.
        assertEquals("Bert does not accept your messages.", msg.sayPrivate(msg.userId(1, "Anna"), bert, "Why?"));
        assertEquals(1, msg.privateMessages().size());
        // startsWith is used because the line may carry a read suffix after Anna opened the
        // thread.
        assertTrue(msg.privateMessages().get(0).startsWith("Bert>Anna: Bye"));
    }

    /** Picture message: Anna photographs and sends a picture to Bert; the server keeps its bytes for him; his reading shows as read. */
    @Test
    public void pictureMessageAndReadReceipt() throws Exception {
        App.storage();
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Send me a photo"));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        App.shows(home, "Send me a photo");
        tapRow(home, "Bert");
        Activity pm = App.next(PrivateMessageDialogActivity.class);
        App.shows(pm, "Send me a photo");
        // Plus, content and capture open the camera path; takePhoto then hands the activity a 3x2
        // PNG.
        App.click(pm, R.id.entermessage_plusButton);
        App.click(pm, R.id.entermessage_ibContent);
        App.click(pm, R.id.entermessage_buttoncapture);
        byte[] picture = MediaTest.png(3, 2);
        MediaTest.takePhoto(pm, picture);
        App.click(pm, R.id.entermessage_sendButton);
        MediaTest.runUploadService();
        Screen.waitFor("the picture line on the server", 15000, () -> msg.privateMessages().size() == 2);
        // Group 1 captures the picture id and group 2 the owner id. For a line such as "Anna>Bert:
        // ... [action=live] ... [id=7] ... [owner=3]", picture(7) must return exactly the sent
        // bytes and 3 must equal Anna's id.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Anna>Bert: .*\\[action=live].*\\[id=(\\d+)].*\\[owner=(\\d+)].*")
                .matcher(msg.privateMessages().get(1));
        // The line itself is the failure message, so a mismatch shows what the server stored.
        assertTrue(msg.privateMessages().get(1), m.matches());
        assertArrayEquals(picture, msg.picture(Integer.parseInt(m.group(1))));
        assertEquals(anna, Integer.parseInt(m.group(2)));
        // the conversation shows the picture as the server sends it back
        android.graphics.Bitmap[] shown = new android.graphics.Bitmap[1];
        // A 3 by 2 bitmap shows that the row holds the decoded picture the server sent back, and
        // not some other drawable.
        Screen.waitFor("the picture in the conversation", 15000, () -> (shown[0] = shownPicture(pm.getWindow().getDecorView())) != null);
        assertEquals(3, shown[0].getWidth());
        assertEquals(2, shown[0].getHeight());
        // "Read" must be absent until Bert's receipt for the last line id arrives; after that it
        // must appear.
        assertTrue(App.find(pm.getWindow().getDecorView(), "Read") == null);
        assertEquals("ok", msg.send(bert, 15121, anna, 1, msg.lastLineId(anna, bert))); // Bert reads it
        App.shows(pm, "Read");
    }

    /** Dismiss all: offered while something is unread; it marks Bert's line and the group's line read. */
    @Test
    public void inboxDismissAll() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Hello"));
        // This send creates the group that groupId then finds under the name "Bert, Anna, Cora",
        // with the creator first.
        assertEquals("ok", msg.send(bert, 15150, 2, anna, msg.userId(1, "Cora")));
        assertEquals("ok", msg.send(bert, 15151, msg.groupId("Bert, Anna, Cora"), "Hi group"));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        App.shows(home, "Hi group");
        App.shows(home, "Hello");
        // The item's visibility is decided when the menu is prepared, so menuShows rebuilds the
        // menu on each poll.
        Screen.waitFor("dismiss all offered", 15000, () -> menuShows(home, R.id.menu_pmthreads_dismissall));
        shadowOf(home).clickMenuItem(R.id.menu_pmthreads_dismissall);
        // A count of zero covers the group line as well; the private list shows that Bert's line
        // got " [read]".
        Screen.waitFor("all read on the server", 15000, () -> msg.unread(anna) == 0);
        assertEquals(Collections.singletonList("Bert>Anna: Hello [read]"), msg.privateMessages());
        Screen.waitFor("dismiss all no longer offered", 15000, () -> !menuShows(home, R.id.menu_pmthreads_dismissall));
    }

    /** Bert's group shows in Anna's groups tab (she has no private thread); she invites Dora, then leaves. */
    @Test
    public void groupTabInviteAndLeave() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        data.addEmailAccount("dora@example.org", "pw", 1, "Dora");
        int anna = msg.userId(1, "Anna");
        // Dora has to be Anna's friend, otherwise she would not be listed on the invitation
        // screen.
        assertEquals("ok", msg.send(anna, 15023, "/fron Dora", -1)); // a friend: offered for invitations
        assertEquals("ok", msg.send(msg.userId(1, "Bert"), 15150, 2, anna, msg.userId(1, "Cora")));
        assertEquals("ok", msg.send(msg.userId(1, "Bert"), 15151, msg.groupId("Bert, Anna, Cora"), "Welcome"));
        home.findViewById(R.id.leftdrawer_messages).performClick();
        android.view.View[] tabs = new android.view.View[1];
        Screen.waitFor("the inbox tabs", 15000, () -> (tabs[0] = find(home.getWindow().getDecorView(), android.support.design.widget.TabLayout.class)) != null);
        ((android.support.design.widget.TabLayout) tabs[0]).getTabAt(2).select(); // the groups tab
        tapRow(home, "Bert, Anna, Cora");
        Activity group = App.next(GroupActivity.class);
        App.shows(group, "Welcome");
        shadowOf(group).clickMenuItem(R.id.menu_group_options);
        Activity options = App.next(GroupOptionsActivity.class);
        App.click(options, R.id.groupoption_invite);
        Activity select = App.next(UserSelectActivity.class);
        tapRow(select, "Dora");
        App.click(select, R.id.userselect_send);
        // After the invite, Dora joins the member list and the group gains a line under Anna's
        // name announcing it.
        String invited = "Bert, Anna, Cora [Bert, Anna, Cora, Dora] Bert: Welcome Anna: Anna invited Dora.";
        Screen.waitFor("Dora in the group on the server", 15000, () -> msg.groups().equals(Collections.singletonList(invited)));
        Screen.waitFor("the invitation screen closed", 15000, select::isFinishing);
        App.shows(group, "Anna invited Dora."); // what every member's conversation shows
        // Dora's private line gives Anna a thread that stays in the all-conversations tab after
        // she leaves the group.
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Dora"), anna, "Thanks, Anna"));
        App.click(options, R.id.groupoption_leave);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(options.isFinishing());
        // Leaving drops Anna from the member list and appends her leave notice; the group keeps
        // its name.
        String left = "Bert, Anna, Cora [Bert, Cora, Dora] Bert: Welcome Anna: Anna invited Dora. Anna: Anna left the group.";
        Screen.waitFor("Anna gone from the group", 15000, () -> msg.groups().equals(Collections.singletonList(left)));
        ((android.support.design.widget.TabLayout) tabs[0]).getTabAt(0).select(); // all conversations: Dora's, no longer the group
        App.shows(home, "Thanks, Anna");
        Screen.waitFor("the group gone from the inbox", 15000, () -> App.find(home.getWindow().getDecorView(), "Bert, Anna, Cora") == null);
    }

    /** Whether the activity's options menu, with its fragments' items, shows the item now. */
    static boolean menuShows(Activity a, int id) {
        // A new MenuBuilder is built on each call and the create and prepare steps the framework
        // uses are run on it, so visibility set during preparation is reflected. The method
        // returns false when the item is absent.
        android.view.Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id) != null && menu.findItem(id).isVisible();
    }

    /** The bitmap a shown picture message row holds. */
    static android.graphics.Bitmap shownPicture(android.view.View v) {
        // An invisible view ends the search of its whole subtree, so a picture inside a hidden row
        // is never returned.
        if (v.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        // Only the pm_pic ImageView holding a BitmapDrawable counts; any other drawable keeps the
        // depth-first search going, and the first match in child order wins.
        if (v.getId() == R.id.pm_pic && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
            return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.graphics.Bitmap b = shownPicture(((android.view.ViewGroup) v).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Searches depth-first in pre-order, v itself included, and returns the first view of the
     * given type, or null if there is none.
     */
    static android.view.View find(android.view.View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Taps the list row that shows the text (as a finger on a ListView row). */
    static void tapRow(Activity a, String text) {
        // App.shows comes first so that the text is on screen before the search. The climb then
        // stops at the row, the direct child of the AdapterView, which means the text must sit
        // inside such a list.
        App.shows(a, text);
        android.view.View v = App.find(a.getWindow().getDecorView(), text);
        while (!(v.getParent() instanceof android.widget.AdapterView)) {
            v = (android.view.View) v.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
        // The position comes from the row view and the id from the adapter, the same three values
        // a real tap passes to performItemClick.
        int pos = list.getPositionForView(v);
        list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        Screen.waitFor("idle", 500, () -> true);
    }
}
