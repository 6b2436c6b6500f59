/*
 * Drives the chat-room screens under Robolectric while a RoomData helper over the app's server
 * checks what the server stored (presence, owner, topic, lines, titles, invitations) and acts as
 * further members who connect, create, invite, delete or speak outside the UI. Each test gets its
 * own App from start(), and stop() stops it afterwards. roomLists() signs the first member in and
 * opens the drawer's chat section, and createRoom() builds on it through the create form. Most
 * steps act on a screen and then poll the server or the views until the effect shows, because
 * results arrive asynchronously. inList() and editText() reach into list rows and dialogs that
 * findViewById alone does not search.
 */
package at.meldalin.quatscha;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.activities.ChatRoomOptionsActivity;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.stubserver.RoomData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat rooms against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {

    /**
     * Made anew before every test; its server is the one RoomData reads from.
     */
    private App app;
    /**
     * Built on app.server. It reads room state for the asserts and connects extra members whose
     * actions happen outside the app's screens.
     */
    private RoomData rooms;

    @Before
    public void start() throws Exception {
        app = new App();
        rooms = new RoomData(app.server);
    }

    @After
    public void stop() throws Exception {
        // JUnit makes a new test instance per test, so app is null only when the App constructor
        // threw in start(); skipping stop() then leaves that first failure as the reported one.
        if (app != null) {
            app.stop();
        }
    }

    /** Registers Anna and opens the drawer's chat room lists. */
    private Activity roomLists() {
        // The nickname registered here is the one app.home opens for and the one the presence
        // checks look for in the rooms.
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        home.findViewById(R.id.leftdrawer_chat).performClick();
        Screen.waitFor("idle", 500, () -> true);
        return home;
    }

    /** Via the room list menu: the create form (an empty name is refused), then the new room opens. */
    private Activity createRoom(Activity home, String name, String topic) {
        shadowOf(home).clickMenuItem(R.id.menu_addroom);
        Activity create = App.next(CreateChatRoomActivity.class);
        // Sending before any name is typed checks the refusal. String.valueOf turns a null error
        // into the text null, so a missing error fails the comparison instead of throwing.
        App.click(create, R.id.createroom_send);
        assertEquals(create.getString(R.string.createroom_noname),
                String.valueOf(((android.support.design.widget.TextInputLayout) create.findViewById(R.id.createroom_namewrapper)).getError()));
        App.type(create, R.id.createroom_name, name);
        App.type(create, R.id.createroom_description, topic);
        App.click(create, R.id.createroom_send);
        Activity room = App.next(ChatRoomActivity.class);
        // The room counts as entered only once the server lists the creator as present in it.
        Screen.waitFor("the room entered", 15000, () -> rooms.present(name).contains("Anna"));
        App.shows(room, name);
        return room;
    }

    /**
     * Only types and presses send; each caller checks the outcome itself, on screen or on the
     * server.
     */
    private static void send(Activity room, String text) {
        App.type(room, R.id.entermessage_editField, text);
        App.click(room, R.id.entermessage_sendButton);
    }

    /** Create a room, write lines (/me, markup, an emote), and a second member's line arrives. */
    @Test
    public void createRoomAndChat() throws Exception {
        Activity room = createRoom(roomLists(), "Lounge", "Talk about anything");
        assertEquals("Anna", rooms.owner("Lounge"));
        assertEquals("Talk about anything", rooms.topic("Lounge"));
        App.shows(room, room.getString(R.string.chatroom_summarysticky_u_alone));

        // Plain text, markup, a slash command and /me, in this order, because rooms.lines is
        // compared below as an ordered list.
        send(room, "Hello everybody");
        send(room, "[bold]Big[/bold] news");
        send(room, "/scream wow");
        send(room, "/me waves");
        // Rows show rendered text, so the markup line is looked for as Big news without its tags,
        // and the /scream line by its argument alone.
        inList(room, "Hello everybody");
        inList(room, "/me waves");
        inList(room, "Big news");
        inList(room, "wow");
        // The server keeps markup tags and /me as typed, while the /scream line is stored under a
        // different sender form, expected exactly as listed.
        assertEquals(Arrays.asList("Anna: Hello everybody", "Anna: [bold]Big[/bold] news", "Anna 3: wow", "Anna: /me waves"), rooms.lines("Lounge"));

        // Every successful call on a connected member is asserted to return 100.
        RoomData.Member bob = rooms.connect("bob@example.org", "Bob");
        assertEquals(100, bob.enter("Lounge"));
        assertEquals(100, bob.say("Hi Anna"));
        // No UI action happens between Bob's line and this check; the line has to appear in the
        // open room's list on its own.
        inList(room, "Hi Anna");
        // Presence comes back in joining order: the creator first, then the member who entered
        // later.
        assertEquals(Arrays.asList("Anna", "Bob"), rooms.present("Lounge"));
    }

    /** The tabs list the server's rooms for this member; a tap enters one. */
    @Test
    public void browseAndEnterRooms() throws Exception {
        // Rooms exist before the lists open, so the tabs must show rooms the signed-in member did
        // not create.
        RoomData.Member bob = rooms.connect("bob@example.org", "Bob");
        assertEquals(100, bob.create("Cafe", "Coffee talk"));
        assertEquals(100, bob.create("Garden", "Plants"));
        Activity home = roomLists();
        App.shows(home, "Cafe");
        App.shows(home, "Garden");
        App.tap(home, "Garden");
        Activity room = App.next(ChatRoomActivity.class);
        Screen.waitFor("Anna in Garden", 15000, () -> rooms.present("Garden").contains("Anna"));
        assertEquals(Arrays.asList("Bob", "Anna"), rooms.present("Garden"));
        // With two present, the count and the plural summary text take the place of the alone text
        // seen in createRoomAndChat.
        App.shows(room, "2 ");
        App.shows(room, room.getString(R.string.chatroom_summarysticky_u_plur));
        App.shows(room, "Garden");
    }

    /** The owner sets the topic in the room options and deletes the room. */
    @Test
    public void roomOptions() throws Exception {
        Activity room = createRoom(roomLists(), "Studio", "Music");
        shadowOf(room).clickMenuItem(R.id.menu_chatroom_options);
        Activity options = App.next(ChatRoomOptionsActivity.class);
        App.shows(options, "Studio");
        App.shows(options, "Music");
        App.shows(options, "Anna");
        App.click(options, R.id.chatroomoption_description);
        Screen.waitFor("idle", 300, () -> true);
        Dialog d = ShadowDialog.getLatestDialog();
        // editText walks the dialog's whole view tree and takes the first EditText, since no id is
        // used to find the field.
        editText(d.getWindow().getDecorView()).setText("Jazz only");
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The topic reaches the server asynchronously, so the check polls for up to 15 seconds.
        Screen.waitFor("the topic on the server", 15000, () -> "Jazz only".equals(rooms.topic("Studio")));
        App.shows(options, "Jazz only");
        // A topic change also adds a line to the room's history, expected in the exact form the
        // server records.
        assertTrue(rooms.lines("Studio").contains("Anna 20: Jazz only"));

        // For the owner, leave removes the whole room after confirmation, which is why the
        // server's room titles are checked rather than presence.
        App.click(options, R.id.chatroomoption_leave);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("the room deleted", 15000, () -> !rooms.titles().contains("Studio"));
        assertTrue(options.isFinishing());
    }

    /** Rules: invitations show under their tab, only the owner deletes, an invited member leaves; a gone room closes with the server's text. */
    @Test
    public void invitationsAndGoneRooms() throws Exception {
        RoomData.Member bob = rooms.connect("bob@example.org", "Bob");
        assertEquals(100, bob.create("Cafe", "Coffee talk"));
        assertEquals(100, bob.create("Attic", "Dusty"));
        // Registered after Bob's rooms exist and without roomLists, so that the invitation is sent
        // before the drawer opens the lists.
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        assertEquals(100, bob.invite("Cafe", "Anna"));
        home.findViewById(R.id.leftdrawer_chat).performClick();
        App.shows(home, "Cafe");
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3); // the Invitations tab
        App.shows(home, "Cafe");
        assertEquals(Collections.singletonList("Anna"), rooms.invited("Cafe"));
        // Carl is neither owner nor invited; his delete must fail with 101 and the room must stay
        // listed.
        RoomData.Member carl = rooms.connect("carl@example.org", "Carl");
        assertEquals(101, carl.delete("Cafe"));
        assertTrue(rooms.titles().contains("Cafe"));

        ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(0); // the All tab
        App.shows(home, "Attic");
        // The room is removed on the server while the list still shows it, so the tap below opens
        // a room that no longer exists.
        assertEquals(100, bob.delete("Attic"));
        App.tap(home, "Attic");
        Activity room = App.next(ChatRoomActivity.class);
        // Both the dialog and the server's text come late, so both are polled together.
        Screen.waitFor("the server's text", 15000, () -> ShadowDialog.getLatestDialog() != null
                && App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "This room does not exist.") != null);
        // Closing the error with its neutral button must also finish the room screen.
        App.dialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(room.isFinishing());
    }

    /** A room's info (Bob's room), then in her own room the users present and an invitation through the app's user selection. */
    @Test
    public void roomInfoUsersAndInvite() throws Exception {
        RoomData.Member bob = rooms.connect("bob@example.org", "Bob");
        RoomData.Member carl = rooms.connect("carl@example.org", "Carl");
        assertEquals(100, bob.create("Cafe", "Coffee talk"));
        Activity home = roomLists();
        App.tap(home, "Cafe");
        Activity cafe = App.next(ChatRoomActivity.class);
        Screen.waitFor("Anna in Cafe", 15000, () -> rooms.present("Cafe").contains("Anna"));
        shadowOf(cafe).clickMenuItem(R.id.menu_chatroom_roominfo);
        Activity info = App.next(ChatRoomOptionsActivity.class);
        App.shows(info, "Cafe");
        App.shows(info, "Coffee talk");
        App.shows(info, "Bob");
        // Room info on another member's room opens the same options activity, here without the
        // parts an owner could change.
        assertFalse(info.findViewById(R.id.chatroomoption_options).isShown()); // not hers: nothing to change
        assertFalse(info.findViewById(R.id.chatroomoption_descedit).isShown());
        info.finish();
        cafe.finish();

        Activity room = createRoom(home, "Lounge", "Talk");
        assertEquals(100, carl.tell("Anna", "Hello Anna")); // Carl has written to her: he is offered for invitations
        assertEquals(100, bob.enter("Lounge"));
        // The users list shows only those present: Carl wrote to Anna but never entered Lounge, so
        // he must be absent.
        shadowOf(room).clickMenuItem(R.id.menu_chatroom_userinroom);
        Activity users = App.next(UserSearchActivity.class);
        App.shows(users, "Anna");
        App.shows(users, "Bob");
        assertNull(App.find(users.getWindow().getDecorView(), "Carl"));
        users.finish();

        shadowOf(room).clickMenuItem(R.id.menu_chatroom_invite);
        Activity select = App.next(UserSelectActivity.class);
        App.shows(select, "Carl");
        android.widget.ListView people = (android.widget.ListView) select.findViewById(R.id.userselect_candidates);
        // performItemClick needs the row view, its position and the adapter's id; position 0 is
        // taken as Carl's row.
        people.performItemClick(people.getChildAt(0), 0, people.getAdapter().getItemId(0));
        App.click(select, R.id.userselect_send);
        // Equality with a one-element list also rules out duplicate or extra invitations.
        Screen.waitFor("Carl invited on the server", 15000, () -> rooms.invited("Lounge").equals(Collections.singletonList("Carl")));
        Screen.waitFor("the selection closed", 15000, select::isFinishing);
        // Inviting leaves the presence list unchanged.
        assertEquals(Arrays.asList("Anna", "Bob"), rooms.present("Lounge"));
    }

    /** Waits until a row of the room's message list shows the text (rows drawn by the list's adapter). */
    private static void inList(Activity room, String text) {
        // Rows are built fresh from the adapter for every position, so rows that are off screen or
        // not yet laid out are searched too; a null adapter just counts as not found yet.
        android.widget.ListView list = (android.widget.ListView) room.findViewById(R.id.chatroom_msglist);
        Screen.waitFor("'" + text + "' in the messages", 15000, () -> {
            android.widget.ListAdapter a = list.getAdapter();
            for (int i = 0; a != null && i < a.getCount(); i++) {
                if (App.find(a.getView(i, null, list), text) != null) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree holds none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
