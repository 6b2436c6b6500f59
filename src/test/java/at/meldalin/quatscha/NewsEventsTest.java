package at.meldalin.quatscha;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.views.NewsCommentsPhotoView;
import at.meldalin.stubserver.MediaData;
import at.meldalin.stubserver.NewsEventsData;
import at.meldalin.stubserver.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** News and activity events (issue 12): jobs J41, J42, J43 against the stand-in server. */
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

    /** J41: Bert visits Anna's profile and adds her as a friend; her news counter and feed show both; seen once read. */
    @Test
    public void newsFeed() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = news.userId(1, "Anna");
        int bert = news.userId(1, "Bert");
        assertEquals("ok", news.act(bert, 15164, anna, true));
        assertEquals("ok", news.act(bert, 15023, "/fron Anna", -1));
        Screen.waitFor("the news counter", 15000, () -> "2".equals(counter(home)));
        drawer(home, R.id.leftdrawer_notifications);
        App.shows(home, "1 new visitor");
        App.shows(home, "Bert added you as a friend.");
        App.tap(home, "Bert added you as a friend.");
        android.content.Intent open = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bert, open.getIntExtra("a.c.user_id", 0));
        home.findViewById(R.id.visitors_action).performClick(); // the visitors card opens the list of visitors
        assertEquals(14, org.robolectric.Shadows.shadowOf(home).getNextStartedActivity().getIntExtra("a.c.homepos", 0));
        drawer(home, R.id.leftdrawer_home); // leaving the feed marks its news seen
        Screen.waitFor("the news seen on the server", 15000, () -> news.news(anna).equals(
                Arrays.asList("20:Bert visited your profile read", "14:Bert added you as a friend read")));
        Screen.waitFor("the news counter cleared", 15000, () -> "".equals(counter(home)));
        drawer(home, R.id.leftdrawer_notifications); // "Delete all" empties the feed here and on the server
        App.shows(home, "Bert added you as a friend.");
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_news_delete_all);
        Screen.waitFor("the question", 15000, () -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("the news deleted on the server", 15000, () -> news.news(anna).isEmpty());
        Screen.waitFor("the feed emptied", 15000, () -> App.find(home.getWindow().getDecorView(), "1 new visitor") == null);
    }

    /** Taps the view: the content ids of the content viewer it opens (with the reason of each rejected one; whether it shows the comments). */
    private static List<String> opens(Activity home, android.view.View v) {
        v.performClick();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(UGCContentDetailActivity.class.getName(), open.getComponent().getClassName());
        List<String> out = new ArrayList<>();
        for (UGCContent c : ((UGCContentList) open.getSerializableExtra("a.c.List")).copyContents()) {
            out.add(c.getContentId() + (c.deleteReason == null ? "" : " " + c.deleteReason));
        }
        if (open.getBooleanExtra("a.c.showcomments", false)) {
            out.add("with its comments");
        }
        return out;
    }

    /**
     * J41: uploads wait for the moderator, who validates one of Anna's two and rejects the other (a decided one cannot
     * be decided again); one news item tells her of both, and each part opens its pictures in the content viewer.
     */
    @Test
    public void validatedContent() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        int anna = news.userId(1, "Anna");
        MediaData media = new MediaData(app.server);
        int ok = media.upload(1, "Anna", MediaTest.png(4, 3));
        int bad = media.upload(1, "Anna", MediaTest.png(3, 4));
        assertEquals(0, news.moderation(ok));
        assertTrue(news.moderate(ok, true, ""));
        assertTrue(news.moderate(bad, false, "Not a photo of you"));
        assertFalse(news.moderate(bad, true, ""));
        assertEquals(Arrays.asList(1, -1), Arrays.asList(news.moderation(ok), news.moderation(bad)));
        assertEquals(Arrays.asList("2:1 approved, 1 not approved"), news.news(anna));
        Screen.waitFor("the news counter", 15000, () -> "1".equals(counter(home)));
        drawer(home, R.id.leftdrawer_notifications);
        App.shows(home, "1 picture was approved");
        App.shows(home, "1 picture was not approved");
        assertEquals(Arrays.asList("" + ok), opens(home, home.findViewById(R.id.newcontentvalidation_list_valOk)));
        assertEquals(Arrays.asList(bad + " Not a photo of you"), opens(home, home.findViewById(R.id.newcontentvalidation_list_valNok)));
        home.findViewById(R.id.newcontentvalidation_switch).performClick(); // the rejected ones as a list, with the reason
        App.shows(home, "Not a photo of you");
    }

    /** The shown views of the class, top to bottom. */
    private static List<android.view.View> shown(android.view.View v, Class<?> type, List<android.view.View> out) {
        if (type.isInstance(v) && v.isShown()) {
            out.add(v);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            shown(((android.view.ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * J41: Bert invites Anna to his activity, likes her picture and comments on it; each news item opens what it
     * points at: the comment the picture with its comments, the like the picture, the invitation the activity's tab.
     */
    @Test
    public void newsOpens() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = news.userId(1, "Anna");
        int bert = news.userId(1, "Bert");
        int pic = new MediaData(app.server).upload(1, "Anna", MediaTest.png(4, 3));
        assertEquals("ok", bertCreates(bert, "Coffee talk", "Monday 4pm", 0, 3));
        int coffee = news.eventId("Coffee talk");
        assertEquals("ok", news.act(bert, 15202, coffee, 2, bert, anna));
        assertEquals("ok", news.act(bert, 15178, pic, true));
        assertEquals("ok", news.act(bert, 15012, pic, "Nice view"));
        assertEquals(Arrays.asList("29:Bert invites you to \"Coffee talk\".", "11:Bert likes your picture", "1:Bert: Nice view"),
                news.news(anna));
        Screen.waitFor("the news counter", 15000, () -> "3".equals(counter(home)));
        drawer(home, R.id.leftdrawer_notifications);
        App.shows(home, "Nice view"); // newest first: the comment, the like, the invitation
        List<android.view.View> cards = shown(home.getWindow().getDecorView(), NewsCommentsPhotoView.class, new ArrayList<>());
        assertEquals(Arrays.asList("" + pic, "with its comments"), opens(home, cards.get(0).findViewById(R.id.newscommentmyphoto_actionbutton)));
        ((android.widget.ListView) home.findViewById(R.id.fragment_news_list)).setSelection(2);
        Screen.waitFor("the like", 15000, () -> shown(home.getWindow().getDecorView(), NewsCommentsPhotoView.class, new ArrayList<>()).size() == 2);
        cards = shown(home.getWindow().getDecorView(), NewsCommentsPhotoView.class, new ArrayList<>());
        assertEquals(Arrays.asList("" + pic), opens(home, cards.get(1).findViewById(R.id.newscommentmyphoto_qiv)));
        ((android.widget.ListView) home.findViewById(R.id.fragment_news_list)).setSelection(3);
        App.tap(home, "Bert invites you to \"Coffee talk\".");
        android.content.Intent tab = org.robolectric.Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), tab.getComponent().getClassName());
        assertEquals(Arrays.asList(21, 2, coffee), Arrays.asList(tab.getIntExtra("a.c.homepos", 0), tab.getIntExtra("a.c.eventtab", 0),
                tab.getIntExtra("a.c.event_id", 0)));
    }

    /**
     * J43: Anna creates an activity (first forgetting the title), invites Bert from the suggested people, Bert takes
     * part; both get the news of it and Anna's own tab shows the event.
     */
    @Test
    public void createAndInvite() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = news.userId(1, "Anna");
        int bert = news.userId(1, "Bert");
        assertEquals("ok", news.act(bert, 15023, "Hi Anna", anna)); // Bert has written to her: he is suggested for invites
        drawer(home, R.id.leftdrawer_activity);
        App.shows(home, "Mine");
        org.robolectric.Shadows.shadowOf(home).clickMenuItem(R.id.menu_addcontent);
        Activity create = App.next(CreateActivityEventActivity.class);
        App.click(create, R.id.cae_send);
        assertEquals("Please enter a title.", String.valueOf(((TextView) create.findViewById(R.id.cae_title)).getError()));
        App.type(create, R.id.cae_title, "Hiking");
        App.type(create, R.id.cae_time, "Sunday 10am");
        App.type(create, R.id.cae_desc, "Up the hill and back");
        App.click(create, R.id.cae_send);
        Activity select = App.next(UserSelectActivity.class);
        assertEquals(Arrays.asList("Hiking [Anna]"), news.events());
        App.shows(select, "Bert");
        android.widget.ListView people = (android.widget.ListView) select.findViewById(R.id.userselect_candidates);
        people.performItemClick(people.getChildAt(0), 0, people.getAdapter().getItemId(0));
        App.tap(select, "Invite");
        Screen.waitFor("the invitation on the server", 15000, () -> news.events().equals(Arrays.asList("Hiking [Anna] Bert=2")));
        assertEquals(Arrays.asList("29:Anna invites you to \"Hiking\"."), news.news(bert));
        assertEquals("ok", news.act(bert, 15200, news.eventId("Hiking")));
        assertEquals(Arrays.asList("Hiking [Anna] Bert=3"), news.events());
        assertEquals(Arrays.asList("28:Bert takes part in \"Hiking\"."), news.news(anna));
        Activity mine = App.next(HomeActivity.class);
        assertEquals(3, mine.getIntent().getIntExtra("a.c.eventtab", -1));
        App.shows(mine, "Hiking");
        App.shows(mine, "Sunday 10am");
    }

    /** Opens the menu of the card with the title and chooses the entry; returns the screen it starts. */
    private static Activity cardMenu(Activity home, String title, String entry) {
        App.shows(home, title);
        android.view.View card = App.find(home.getWindow().getDecorView(), title);
        while (card.findViewById(R.id.ae_menu) == null) {
            card = (android.view.View) card.getParent();
        }
        card.findViewById(R.id.ae_menu).performClick();
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, items.getAdapter().getItemId(i));
            }
        }
        return App.next(CreateActivityEventActivity.class);
    }

    private static android.widget.ListView findList(android.view.View v) {
        if (v instanceof android.widget.ListView) {
            return (android.widget.ListView) v;
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            android.widget.ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * J43: Anna edits her activity from its card (new time and text: the server updates it), then saves it as a draft
     * for a second activity (the server creates a new one from the form).
     */
    @Test
    public void editAndDraft() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        int anna = news.userId(1, "Anna");
        assertEquals("ok", bertCreates(anna, "Hiking", "Sunday 10am", 1, 7));
        drawer(home, R.id.leftdrawer_activity);
        Activity edit = cardMenu(home, "Hiking", "Edit activity");
        App.shows(edit, "Save changes");
        assertEquals("Sunday 10am", text(edit, R.id.cae_time));
        App.type(edit, R.id.cae_time, "Saturday 9am");
        App.type(edit, R.id.cae_desc, "Up the hill, with lunch");
        App.click(edit, R.id.cae_send);
        Screen.waitFor("the edit on the server", 15000,
                () -> news.event("Hiking").equals("Hiking|Saturday 9am|Up the hill, with lunch|7|1"));
        Screen.waitFor("the edit screen closed", 15000, edit::isFinishing);
        App.shows(home, "Saturday 9am");
        Activity draft = cardMenu(home, "Hiking", "Save as draft");
        App.shows(draft, "Create activity");
        assertEquals("Up the hill, with lunch", text(draft, R.id.cae_desc));
        App.type(draft, R.id.cae_title, "Hiking again");
        App.click(draft, R.id.cae_send);
        App.next(UserSelectActivity.class);
        assertEquals(Arrays.asList("Hiking [Anna]", "Hiking again [Anna]"), news.events());
        assertEquals("Hiking again|Saturday 9am|Up the hill, with lunch|7|1", news.event("Hiking again"));
    }

    /** Bert's activity as his app creates it (ActivityEventSaveRequest): a group (1) or pair (0) event of the category. */
    private String bertCreates(int bert, String title, String time, int group, int category) throws Exception {
        return news.act(bert, 15198, title, "Come along", time, 0, group, 0, category, 0, 18, 99, 0);
    }

    /** J42: Bert's two activities show in Anna's list; she joins one (Bert gets the news), then cancels again. */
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
        App.shows(home, "Sports");
        App.tap(home, "Join");
        Screen.waitFor("Anna interested on the server", 15000, () -> news.events().get(0).equals("Hiking [Bert] Anna=1"));
        assertEquals(Arrays.asList("28:Anna is interested in \"Hiking\"."), news.news(bert));
        App.shows(home, "Cancel participation");
        App.tap(home, "Cancel participation");
        Screen.waitFor("Anna's interest withdrawn", 15000, () -> news.events().equals(Arrays.asList("Hiking [Bert]", "Coffee talk [Bert]")));
        App.shows(home, "Join");
        scroll(home.getWindow().getDecorView(), 1);
        App.shows(home, "Coffee talk");
        App.shows(home, "Coffee");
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
