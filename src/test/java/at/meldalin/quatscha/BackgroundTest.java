package at.meldalin.quatscha;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.shadows.ShadowBackupManager;

import java.util.Collections;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.net.PullNewsAlarmReceiver;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.net.gcm.MyGcmListenerService;
import at.meldalin.quatscha.net.gcm.PrivateMessageReplyReceiver;
import at.meldalin.quatscha.net.gcm.RegistrationIntentService;
import at.meldalin.stubserver.BackgroundData;
import at.meldalin.stubserver.MediaData;
import at.meldalin.stubserver.MessagingData;
import at.meldalin.stubserver.RoomData;
import at.meldalin.stubserver.StandInData;
import at.meldalin.stubserver.WayInData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Background: push registration and pushes, the reply action of a PM notification, news alarm, backup, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private App app;
    private StandInData data;
    private MessagingData msg;
    private BackgroundData bg;
    private WayInData sessions;

    @Before
    public void start() throws Exception {
        app = new App();
        data = new StandInData(app.server);
        msg = new MessagingData(app.server);
        bg = new BackgroundData(app.server);
        sessions = new WayInData(app.server);
    }

    @After
    public void stop() throws Exception {
        if (app != null) {
            app.stop();
        }
    }

    /** The token reaches the server; Anna leaves the chat; Bert's two messages arrive as one notification; its tap reaches the welcome screen only (README). */
    @Test
    public void pushedMessageOpensConversation() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        String token = ChatCommands.getSavedGcmRegId();
        assertFalse(token.isEmpty());
        Screen.waitFor("the token on the server", 15000, () -> bg.pushTokens(1, "Anna").contains(token));

        leaveChat(home);
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Hi Anna"));
        assertEquals("ok", msg.sayPrivate(bert, anna, "Are you there?"));
        assertEquals("ok", msg.sayPrivate(bert, anna, "Still there?"));
        runServices(3);
        Notification n = notification("ntpm", 1, "Still there?");
        assertEquals("Bert", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("3 new messages", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        Notification.Action reply = null;
        for (Notification.Action a : n.actions) {
            if (a.getRemoteInputs() != null) {
                reply = a;
            }
        }
        assertEquals("Reply", String.valueOf(reply.title));
        assertEquals("a.c.vr", reply.getRemoteInputs()[0].getResultKey());
        Intent r = shadowOf(reply.actionIntent).getSavedIntent();
        assertEquals(PrivateMessageReplyReceiver.class.getName(), r.getComponent().getClassName());
        assertEquals(bert, r.getIntExtra("RID", -1));

        n.deleteIntent.send(); // dismissed: DeleteNotificationReceiver forgets the three
        Screen.waitFor("idle", 500, () -> true);
        assertEquals("ok", msg.sayPrivate(bert, anna, "One more"));
        runServices(1);
        n = notification("ntpm", 1, "One more");
        assertEquals("1 new message", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        tapShowsNotInstalled(n);
    }

    /**
     * Anna answers Bert, then Cora, from the notification's reply action (Cora's reply still underlined as the
     * keyboard composed it; Cora gets the plain text); the receiver logs her in on a connection of its own that leaves
     * the app's session alone. The news alarm fetches and shows a news; pushes still show.
     */
    @Test
    public void replyFromNotification() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        leaveChat(home);
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        int anna = msg.userId(1, "Anna");
        int bert = msg.userId(1, "Bert");
        assertEquals("ok", msg.sayPrivate(bert, anna, "Coffee?"));
        runServices(1);
        Notification n = notification("ntpm", 1, "Coffee?");
        reply(n, "Yes, at ten");
        Screen.waitFor("Bert got the reply, its connection closed", 45000, // a connection of its own: slower on a busy machine
                () -> msg.privateMessages().contains("Anna>Bert: Yes, at ten") && !sessions.loggedIn(1).contains("Anna"));

        // Cora's push shows and her reply reaches her
        n.deleteIntent.send(); // Anna swipes the answered notification away
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Cora"), anna, "Lunch?"));
        runServices(1);
        n = notification("ntpm", 1, "Lunch?");
        android.text.SpannableString composed = new android.text.SpannableString("Sure"); // as the keyboard delivers it
        composed.setSpan(new android.text.style.UnderlineSpan(), 0, 4, android.text.Spanned.SPAN_COMPOSING);
        reply(n, composed);
        Screen.waitFor("Cora got the reply, its connection closed", 45000,
                () -> msg.privateMessages().contains("Anna>Cora: Sure") && !sessions.loggedIn(1).contains("Anna"));
        n.deleteIntent.send();

        // Bert likes her picture; before its push reaches the app the news alarm fetches the news and shows it
        assertEquals(100, bg.like(1, "Bert", new MediaData(app.server).upload(1, "Anna", new byte[] { 1, 2, 3 })));
        AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        notification("ntnews", 1, "Bert likes your picture");
        Screen.waitFor("the alarm's connection closed", 15000, () -> !sessions.loggedIn(1).contains("Anna"));
        assertEquals("ok", msg.sayPrivate(bert, anna, "See you"));
        runServices(2); // the like's push and Bert's line
        notification("ntpm", 1, "See you");
    }

    /** The notification's reply action, as Android sends it with the typed text. */
    private static void reply(Notification n, CharSequence text) throws Exception {
        Notification.Action reply = null;
        for (Notification.Action a : n.actions) {
            if (a.getRemoteInputs() != null) {
                reply = a;
            }
        }
        android.os.Bundle typed = new android.os.Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), text);
        Intent fillIn = new Intent();
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
    }

    /** Bert's and Cora's lines in a group while Anna is away arrive as one notification; its tap reaches the welcome screen only. */
    @Test
    @Config(qualifiers = "h800dp") // room for both lines
    public void pushedGroupLinesOpenGroup() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        leaveChat(home);
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        data.addEmailAccount("cora@example.org", "pw", 1, "Cora");
        int bert = msg.userId(1, "Bert");
        int cora = msg.userId(1, "Cora");
        assertEquals("ok", msg.send(bert, 15150, 2, msg.userId(1, "Anna"), cora));
        int group = msg.groupId("Bert, Anna, Cora");
        assertEquals("ok", msg.send(bert, 15151, group, "Hi all"));
        assertEquals("ok", msg.send(cora, 15151, group, "Picnic at noon"));
        runServices(2);
        Notification n = notification("ntpm", 1, "Cora Picnic at noon");
        assertEquals("Bert, Anna, Cora", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 new messages", n.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        for (Notification.Action a : n.actions) {
            assertTrue(a.getRemoteInputs() == null); // no reply action for a group
        }

        tapShowsNotInstalled(n);
    }

    /** Bert invites Anna, who is away, to his room: the invitation arrives as a notification; its tap reaches the welcome screen only. */
    @Test
    public void pushedRoomInvitation() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        leaveChat(home);
        RoomData rooms = new RoomData(app.server);
        RoomData.Member bert = rooms.connect("bert@example.org", "Bert");
        assertEquals(100, bert.create("Garden", "Plants"));
        assertEquals(100, bert.invite("Garden", "Anna"));
        runServices(1);
        Notification n = notification("ntnews", 1, "Bert invites you to the room Garden.");
        assertEquals(home.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Collections.singletonList("Anna"), rooms.invited("Garden"));

        tapShowsNotInstalled(n);
    }

    /** A like on Anna's picture while she is away arrives as a news notification (its tap reaches the welcome screen only); the news alarm is set. */
    @Test
    public void pushedNewsOpensNews() throws Exception {
        data.addEmailAccount("anna@example.org", "secret2", 1, "Anna");
        WelcomeActivity w = App.launch();
        App.tap(w, "Quatscha");
        App.tap(w, "Sign in");
        Activity c = App.next(CredentialsNDActivity.class);
        App.type(c, R.id.cred_email, "anna@example.org");
        App.type(c, R.id.cred_password, "secret2");
        App.click(c, R.id.cred_email_action);
        w = App.next(WelcomeActivity.class);
        App.tap(w, "Quatscha");
        App.click(w, R.id.welcome_next);
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        Screen.waitFor("the token on the server", 15000, () -> !bg.pushTokens(1, "Anna").isEmpty());
        // the e-mail sign-in is kept for a restore: ChatBackupAgent backs up login method 4
        assertTrue(((ShadowBackupManager) Shadow.extract(new BackupManager(home))).isDataChanged());
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        Robolectric.buildBackupAgent(ChatBackupAgent.class).create().get().onBackup(null, out, state("backup"));
        BackupDataEntity saved = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities().get(0);
        assertEquals("LM", saved.key());
        assertEquals(4, java.nio.ByteBuffer.wrap(saved.data()).getInt());

        AlarmManager am = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.interval);
        assertEquals(PullNewsAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        int picture = new MediaData(app.server).upload(1, "Anna", new byte[] { 1, 2, 3 });
        leaveChat(home);
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        assertEquals(100, bg.like(1, "Bert", picture));
        runServices(1);
        Notification n = notification("ntnews", 1, "Bert likes your picture");
        tapShowsNotInstalled(n);
    }

    /** UploadService: a photo for the profile picture (edit profile, camera) uploads in the background; the upload banner shows it while it runs and goes when it is done. */
    @Test
    public void uploadRunsInBackground() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity edit = editProfileWithStorage(app.home("Anna"));
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpg);
        takePhoto(edit, jpg.toByteArray());
        View banner = edit.findViewById(R.id.activitybase_uploadnotification);
        bg.whileBusy(() -> { // the server is slow to take it: the banner shows the running upload
            runUploadService();
            assertEquals(View.VISIBLE, banner.getVisibility());
            assertTrue(banner.findViewById(R.id.un_cancel).isShown());
        });
        Screen.waitFor("the upload finished", 15000, () -> UploadService.instance == null && banner.getVisibility() == View.GONE);
        MediaData media = new MediaData(app.server);
        int id = media.items(1, "Anna").get(0);
        assertArrayEquals(jpg.toByteArray(), media.bytes(id));
        assertEquals(id, media.profileImage(1, "Anna"));
        assertEquals(id, at.meldalin.quatscha.common.SessionManager.getInstance().getUser().getProfileImage());
    }

    /** Upload rules: a picture file gone before it could be read leaves its upload waiting under the banner; the banner's cancel ends it, nothing is stored. */
    @Test
    public void uploadCancelledFromBanner() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity edit = editProfileWithStorage(app.home("Anna"));
        takePhoto(edit, null);
        runUploadService();
        Screen.waitFor("the server waits for the bytes", 15000, () -> bg.openUploads(1, "Anna") == 1);
        long later = System.currentTimeMillis() + 1000;
        Screen.waitFor("a second", 3000, () -> System.currentTimeMillis() > later);
        assertTrue(UploadService.instance.hasPending());
        View banner = edit.findViewById(R.id.activitybase_uploadnotification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        App.click(edit, R.id.un_cancel);
        assertEquals(null, UploadService.instance);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(new MediaData(app.server).items(1, "Anna").isEmpty());
    }

    /** From home to edit profile, with the shared storage and permissions a camera picture needs. */
    private static Activity editProfileWithStorage(Activity home) throws Exception {
        App.storage();
        App.click(home, R.id.home_editprofile);
        return App.next(EditProfileActivity.class);
    }

    /** Profile picture, "take a picture": the camera writes the picture to the app's output Uri (null: removes the file) and returns. */
    private static void takePhoto(Activity edit, byte[] picture) throws Exception {
        App.click(edit, R.id.edit_profilepic);
        android.support.v4.app.DialogFragment camdia = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("camdia");
        ((android.support.v7.app.AlertDialog) camdia.getDialog()).getListView().performItemClick(null, 0, 0);
        Screen.waitFor("idle", 500, () -> true);
        Intent capture;
        do {
            capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        android.net.Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File file = new java.io.File(new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Quatscha"), out.getLastPathSegment());
        if (picture != null) {
            java.nio.file.Files.write(file.toPath(), picture);
        } else {
            assertTrue(file.delete());
        }
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    /** Android starts the upload service the app asked for. */
    private static void runUploadService() {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.class.getName().equals(i.getComponent().getClassName()));
        Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1);
    }

    /**
     * ConnectivityReceiver rule: after 20 minutes away a network change ends the connection; back in the app, the app logs in
     * again. Leaving right after that login leaves no connection behind: a push shows.
     */
    @Test
    public void networkChangeRules() throws Exception {
        App.register("anna@example.org", "Anna");
        Activity home = app.home("Anna");
        pushRegistered("Anna");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        AppConfig.sessionStartTime = System.currentTimeMillis() - 21 * 60 * 1000; // left the app 21 minutes ago
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.waitFor("Anna gone from the server", 15000, () -> !sessions.loggedIn(1).contains("Anna"));
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        Screen.waitFor("Anna back on the server", 45000, () -> sessions.loggedIn(1).contains("Anna"));
        assertEquals(2, data.logins(1, "Anna"));
        leaveChat(home); // within the login's first second
        long later = System.currentTimeMillis() + 1500;
        Screen.waitFor("the login's second over", 3000, () -> System.currentTimeMillis() > later);
        data.addEmailAccount("bert@example.org", "pw", 1, "Bert");
        assertEquals("ok", msg.sayPrivate(msg.userId(1, "Bert"), msg.userId(1, "Anna"), "Hi Anna"));
        runServices(1);
        notification("ntpm", 1, "Hi Anna");
    }

    /** Rules of the restore: a kept login method comes back; a short entity or another key restores nothing. */
    @Test
    public void backupRestoreRules() throws Exception {
        assertEquals(-1, restore(BackupDataEntity.create("LM", new byte[] { 0, 0 })));
        assertEquals(-1, restore(BackupDataEntity.create("XY", new byte[] { 0, 0, 0, 2 })));
        assertEquals(2, restore(BackupDataEntity.create("LM", new byte[] { 0, 0, 0, 2 })));
    }

    private int restore(BackupDataEntity entity) throws Exception {
        ChatBackupAgent agent = Robolectric.buildBackupAgent(ChatBackupAgent.class).create().get();
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(entity).build(), 1, state("restore"));
        return AppConfig.getPreferences().getInt("lome", -1);
    }

    private static ParcelFileDescriptor state(String name) throws Exception {
        java.io.File f = java.io.File.createTempFile(name, ".state");
        f.deleteOnExit();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /**
     * Taps the notification: the welcome screen opens with the community's id from the push, which matches
     * none of the app's communities (their ids are a hidden attribute; README), so it says so.
     */
    private static void tapShowsNotInstalled(Notification n) throws Exception {
        n.contentIntent.send();
        WelcomeActivity w = App.next(WelcomeActivity.class);
        App.shows(w, w.getString(R.string.selectchat_chatnotinstalled));
    }

    /** Leaves the chat from the home screen (back, "Leave"): the app drops its connection. */
    private void leaveChat(Activity home) {
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screen.waitFor("idle", 500, () -> true);
        App.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("Anna gone from the server", 15000, () -> !sessions.loggedIn(1).contains("Anna"));
    }

    /** The notification the app shows under tag and id, once it shows the text. */
    private static Notification notification(String tag, int id, String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] n = new Notification[1];
        Screen.waitFor("notification " + tag + " " + id + " with " + text, 15000, () -> (n[0] = shadowOf(nm).getNotification(tag, id)) != null
                && text.equals(String.valueOf(n[0].extras.getCharSequence(Notification.EXTRA_TEXT))));
        return n[0];
    }

    /** Runs the services the app started until the member's push token is on the server. */
    private void pushRegistered(String nickname) {
        Screen.waitFor("the token on the server", 45000, () -> { // by the looper's clock, slower on a busy machine
            runServices(0);
            return !bg.pushTokens(1, nickname).isEmpty();
        });
    }

    /**
     * Android's part: runs the services the app (or the push delivery) started, until at least the
     * given number of pushes reached the app's GCM listener service.
     */
    private void runServices(int pushes) {
        int[] delivered = new int[1];
        Screen.waitFor(pushes + " pushes", 15000, () -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveService(i, 0);
                String name = i.getComponent() != null ? i.getComponent().getClassName() : r == null ? "" : r.serviceInfo.name;
                if (name.equals(RegistrationIntentService.class.getName())) {
                    Robolectric.buildIntentService(RegistrationIntentService.class, i).create().handleIntent().destroy();
                } else if (name.equals(MyGcmListenerService.class.getName())) {
                    Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
                    delivered[0]++;
                }
            }
            return delivered[0] >= pushes;
        });
    }
}
