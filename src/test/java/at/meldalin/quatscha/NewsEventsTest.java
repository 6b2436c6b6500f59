package at.meldalin.quatscha;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.stubserver.NewsEventsData;
import at.meldalin.stubserver.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** News and activity events against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NewsEventsTest {

    private App app;
    private StandInData data;
    private NewsEventsData news;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        news = new NewsEventsData(app.server);
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    private static String counter(Activity home) {
        TextView c = (TextView) home.findViewById(R.id.leftdrawer_notifications).findViewById(R.id.leftdrawer_new);
        return c.getVisibility() == android.view.View.VISIBLE ? c.getText().toString() : "";
    }

    /** Scrolls the shown lists (RecyclerViews) to the position. */
    private static void scroll(android.view.View v, int position) {
        if (v instanceof android.support.v7.widget.RecyclerView && v.isShown()) {
            ((android.support.v7.widget.RecyclerView) v).scrollToPosition(position);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                scroll(((android.view.ViewGroup) v).getChildAt(i), position);
            }
        }
        Screen.waitFor("idle", 500, () -> true);
    }

    /** Taps an entry of the left drawer. */
    private static void drawer(Activity home, int id) {
        home.findViewById(id).performClick();
        Screen.waitFor("idle", 1000, () -> true);
    }

    /**
     * Bert visits Anna's profile and adds her as a friend; the server holds both news for her, but her
     * counter and feed stay empty: the app asks for news under the community's id, a hidden attribute (README).
     */
    @Test
    public void newsFeed() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = news.userId(1, "Anna");
        int bert = news.userId(1, "Bert");
        assertEquals("ok", news.act(bert, 15164, anna, true));
        assertEquals("ok", news.act(bert, 15023, "/fron Anna", -1));
        assertEquals(Arrays.asList("20:Bert visited your profile", "14:Bert added you as a friend"), news.news(anna));
        drawer(home, R.id.leftdrawer_notifications);
        long end = System.currentTimeMillis() + 2000;
        Screen.waitFor("two seconds", 5000, () -> System.currentTimeMillis() > end);
        assertEquals("", counter(home));
        assertNull(App.find(home.getWindow().getDecorView(), "Bert added you as a friend."));
    }

    /** Bert's activity as his app creates it (ActivityEventSaveRequest): a group (1) or pair (0) event of the category. */
    private String bertCreates(int bert, String title, String time, int group, int category) throws Exception {
        return news.act(bert, 15198, title, "Come along", time, 0, group, 0, category, 0, 18, 99, 0);
    }

    /** Bert's two activities show in Anna's list; she joins one (Bert gets the news), then cancels again. */
    @Test
    public void browseAndJoin() throws Exception {
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int bert = news.userId(1, "Bert");
        assertEquals("ok", bertCreates(bert, "Hiking", "Sunday 10am", 1, 7));
        assertEquals("ok", bertCreates(bert, "Coffee talk", "Monday 4pm", 0, 3));
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        drawer(home, R.id.leftdrawer_activity);
        App.shows(home, "Hiking");
        App.tap(home, "Join");
        Screen.waitFor("Anna interested on the server", 15000, () -> news.events().get(0).equals("Hiking [Bert] Anna=1"));
        assertEquals(Arrays.asList("28:Anna is interested in \"Hiking\"."), news.news(bert));
        App.shows(home, "Cancel participation");
        App.tap(home, "Cancel participation");
        Screen.waitFor("Anna's interest withdrawn", 15000, () -> news.events().equals(Arrays.asList("Hiking [Bert]", "Coffee talk [Bert]")));
        App.shows(home, "Join");
        scroll(home.getWindow().getDecorView(), 1);
        App.shows(home, "Coffee talk");
    }

    /**
     * The form that creates activities stays closed (README). Anna's activity as her app creates it; from its card
     * she invites Bert and Cora, who have written to her; Bert takes part. Back later, from the card's Edit, she declines
     * him, accepts him again and withdraws Cora's invitation.
     */
    @Test
    public void inviteAndManageParticipants() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        int anna = news.userId(1, "Anna");
        int bert = news.userId(1, "Bert");
        assertEquals("ok", news.act(bert, 15023, "Hi Anna", anna)); // conversation partners: suggested for invites
        assertEquals("ok", news.act(news.userId(1, "Cora"), 15023, "Hello", anna));
        assertEquals("ok", bertCreates(anna, "Hiking", "Sunday 10am", 1, 7));
        drawer(home, R.id.leftdrawer_activity);
        App.tap(home, "Invite people");
        Activity select = App.next(UserSelectActivity.class);
        App.shows(select, "Bert");
        android.widget.ListView people = (android.widget.ListView) select.findViewById(R.id.userselect_candidates);
        Screen.waitFor("both candidates in the list (its one row shows Bert)", 15000, () -> people.getAdapter().getCount() == 2);
        people.performItemClick(people.getChildAt(0), 0, people.getAdapter().getItemId(0));
        people.performItemClick(null, 1, people.getAdapter().getItemId(1));
        App.tap(select, "Invite");
        Screen.waitFor("the invitations on the server", 15000, () -> news.events().equals(Arrays.asList("Hiking [Anna] Bert=2 Cora=2")));
        assertEquals("ok", news.act(bert, 15200, news.eventId("Hiking")));

        App.close(App.next(HomeActivity.class)); // her own activities, where the invitation leads; she comes back later:
        WelcomeActivity w = App.launch(); // her app loads the activities anew, with their participants
        App.tap(w, "Quatscha");
        App.tap(w, "Next");
        Activity again = app.home("Anna");
        drawer(again, R.id.leftdrawer_activity);
        App.tap(again, "Edit");
        Activity list = App.next(at.meldalin.quatscha.activities.UserSearchActivity.class);
        participant(list, "Bert", R.id.peoplelistitem_reject);
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); // declines him (no reason given)
        Screen.waitFor("Bert declined", 15000, () -> news.events().equals(Arrays.asList("Hiking [Anna] Bert=4 Cora=2")));
        participant(list, "Bert", R.id.peoplelistitem_accept);
        Screen.waitFor("Bert accepted", 15000, () -> news.events().equals(Arrays.asList("Hiking [Anna] Bert=3 Cora=2")));
        participant(list, "Cora", R.id.peoplelistitem_reject);
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE); // withdraws the invitation
        Screen.waitFor("Cora's invitation withdrawn", 15000, () -> news.events().equals(Arrays.asList("Hiking [Anna] Bert=3")));
    }

    /** Taps the button of the participant's row. */
    private static void participant(Activity a, String nickname, int button) {
        App.shows(a, nickname);
        android.view.View row = App.find(a.getWindow().getDecorView(), nickname);
        while (row.findViewById(button) == null) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(button).performClick();
        Screen.waitFor("idle", 1000, () -> true);
    }

    /** An event deleted meanwhile cannot be joined: the app shows the server's answer. */
    @Test
    public void eventRules() throws Exception {
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int bert = news.userId(1, "Bert");
        bertCreates(bert, "Hiking", "Sunday 10am", 1, 7);
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        drawer(home, R.id.leftdrawer_activity);
        App.shows(home, "Hiking");
        news.act(bert, 15204, news.eventId("Hiking"), false);
        App.tap(home, "Join");
        App.shows(home, "This event does not exist.");
    }
}
