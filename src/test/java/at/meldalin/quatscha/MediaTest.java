/*
 * Robolectric tests that drive the app's media, album, profile-picture, chat-colour and
 * verification screens through their views and menus, then check the result through the server's
 * media data and sometimes the session user. Each test registers a fresh user, opens the home
 * screen and clicks its way to the feature. Robolectric only records started activities, services
 * and results, so the static helpers do that routing by hand: they build the started service,
 * deliver activity results, write the camera's picture and rebuild started activities. Before and
 * after each test, a fresh App and its server are built and then stopped, so no state is shared
 * between tests.
 */
package at.meldalin.quatscha;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.UploadSelectActivity;

import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.views.UGCContentItemView;
import at.meldalin.stubserver.MediaData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Media and own profile against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Built anew before each test; its server is what the media data reads and writes.
     */
    private App app;
    /**
     * Server-side view of uploads, albums, likes, comments and profile settings; every server-side
     * assertion goes through it.
     */
    private MediaData media;

    @Before
    public void start() throws Exception {
        // The media data must be bound to this app's server, so the app has to exist first.
        app = new App();
        media = new MediaData(app.server);
        App.storage();
    }

    @After
    public void stop() throws Exception {
        // If the constructor in start threw, app is still null, and the guard stops this teardown
        // from hiding that error behind a NullPointerException.
        if (app != null) {
            app.stop();
        }
    }

    /** A real PNG of the given size. */
    static byte[] png(int w, int h) throws Exception {
        // TYPE_INT_RGB has no alpha. Every pixel starts black, so only the red top-left pixel is
        // set; changing the size still changes the encoded bytes, and png(4, 3) and png(3, 4) give
        // two different uploads.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 0xff0000);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ImageIO writes a real PNG, so the app's type check and any decoding see a valid image.
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** The camera the app started for a result writes the picture to the app's output Uri. */
    static void takePhoto(Activity a, byte[] picture) throws Exception {
        Intent capture;
        // Robolectric queues every activity started for a result. Entries that are not an image
        // capture are taken off and dropped, so the capture has to be started before this is
        // called; otherwise the loop reaches the end of the queue with nothing found.
        do {
            capture = shadowOf(a).getNextStartedActivityForResult().intent;
        } while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.getAction()));
        // The app chose the output Uri. Only its last path segment is used, as the file name in
        // the app's folder under the public Pictures directory, which is where the app expects the
        // camera to write.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Quatscha");
        java.nio.file.Files.write(new java.io.File(dir, out.getLastPathSegment()).toPath(), picture);
        // Writing the file first means the picture is already in place when the result is
        // delivered; no camera runs, so RESULT_OK is handed back by hand.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Screen.waitFor("idle", 500, () -> true);
    }

    /** Android starts the service the app asked for. */
    static void runUploadService() {
        Intent i;
        // Robolectric records started services without running them. Services other than
        // UploadService are taken off and skipped, so the upload has to be requested before this
        // call.
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!UploadService.class.getName().equals(i.getComponent().getClassName()));
        // create then startCommand(0, 1) runs the service's lifecycle in the test thread with the
        // app's own intent; 1 is the start id.
        Robolectric.buildService(UploadService.class, i).create().startCommand(0, 1);
    }

    /** Media menu "add content", a camera photo, a title, upload; the server stores the bytes sent. */
    @Test
    public void uploadPhotoFromCamera() throws Exception {
        // The account is registered through the app before the home screen is opened for it.
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        home.findViewById(R.id.leftdrawer_media).performClick();
        Screen.waitFor("idle", 500, () -> true);
        shadowOf(home).clickMenuItem(R.id.menu_addcontent);
        Activity select = App.next(UploadSelectActivity.class);
        // The same gallery screen is used twice: first a text file that is refused, then the
        // camera path.
        App.click(select, R.id.uploadselect_gallery); // first "Other apps" hands over a file of a type the app doesn't take
        Activity gallery = App.next(at.meldalin.quatscha.activities.ChooseGalleryActivity.class);
        shadowOf(gallery).clickMenuItem(R.id.menu_choosegallery_other);
        java.io.File notes = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "hi".getBytes());
        // The result is delivered by hand to the intent the gallery started, carrying a file Uri
        // for a text file.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("This file type is not supported.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(gallery.isFinishing()); // it stays to choose another
        // Closing the gallery returns the test to the selection screen for the camera choice.
        App.close(gallery);
        App.click(select, R.id.uploadselect_camera);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screen.waitFor("idle", 500, () -> true);
        // A 3x2 image, so the stored bytes can be compared exactly later on.
        byte[] picture = png(3, 2);
        takePhoto(select, picture);
        Activity detail = App.next(UploadDetailActivity.class);
        App.shows(detail, "Profile pictures"); // Mia has no albums of her own: the profile album is offered
        View asProfilePicture = detail.findViewById(R.id.uploaddetail_asprofilepic);
        // The profile-picture box stays hidden until a single photo in the strip is selected.
        assertFalse(asProfilePicture.isShown());
        android.view.ViewGroup strip = (android.view.ViewGroup) detail.findViewById(R.id.uploaddetail_list);
        View photo = strip.getChildAt(1); // after the whole batch's item
        // Down and up at the same point, 50 ms apart, count as a tap, well under Android's default
        // long-press timeout. The events go to the strip so that it hit-tests its child; x and y
        // sit 2 px inside the photo's top-left corner, as left + 2 and top + 2.
        long t = android.os.SystemClock.uptimeMillis();
        float x = photo.getLeft() + 2;
        float y = photo.getTop() + 2;
        strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        strip.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        Screen.waitFor("the profile-picture box of the photo", 5000, asProfilePicture::isShown);
        asProfilePicture.performClick();
        assertTrue(((android.widget.CheckBox) detail.findViewById(R.id.uploaddetail_asprofilepic_check)).isChecked());
        App.tap(detail, "Upload");
        runUploadService();
        // The upload runs on the service's own thread, so the test polls the server until exactly
        // one item appears for the user.
        Screen.waitFor("the upload on the server", 15000, () -> media.items(1, "Mia").size() == 1);
        int id = media.items(1, "Mia").get(0);
        // Byte-for-byte equality shows that the app sent the camera file unchanged.
        assertArrayEquals(picture, media.bytes(id));
        // the box ticked: in the profile album, and the profile picture
        assertEquals(-2, media.item(id)[0]);
        // The profile image is asserted only after the service has cleared its static instance, so
        // the check does not run while the upload is still in progress.
        Screen.waitFor("the upload finished", 15000, () -> UploadService.instance == null);
        assertEquals(id, media.profileImage(1, "Mia"));
        assertTrue(detail.isFinishing());
    }

    /**
     * The home teaser names the album of others' new pictures and opens the media page; the older one opens, is
     * liked, favoured and commented (the media categories are asked for under the community's hidden id: one tab; README).
     */
    @Test
    public void browseViewAndInteract() throws Exception {
        // A second account owns the pictures, so the registered user sees another person's
        // uploads.
        new at.meldalin.stubserver.StandInData(app.server).addEmailAccount("jan@example.org", "secret1", 1, "Jan");
        int first = media.upload(1, "Jan", png(4, 3));
        int second = media.upload(1, "Jan", png(2, 5));
        int holidays = media.addAlbum(1, "Jan", "Holidays", 3);
        // Both uploads are moved into one album, which gives the teaser text its count of 2 and
        // its album name.
        media.moveTo(first, holidays);
        media.moveTo(second, holidays);
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        App.tap(home, "New pictures");
        App.shows(home, "Jan uploaded 2 new photos to Holidays.");
        long shown = android.os.SystemClock.uptimeMillis();
        // Waits until uptime has moved more than a second past the teaser check, giving the home
        // screen time to scroll to the block before "All pictures" is tapped.
        Screen.waitFor("the home scrolled to the block", 15000, () -> android.os.SystemClock.uptimeMillis() > shown + 1000);
        App.tap(home, "All pictures");
        // The home screen's started intent is taken from the queue and delivered to the same
        // activity instead of building a new one.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home,
                shadowOf(home).getNextStartedActivity()); // the home on top takes it (singleTop)
        List<View> tiles = new java.util.ArrayList<>();
        // The list is cleared and collected again on each poll, so it ends up holding exactly the
        // tiles of the poll that passed.
        Screen.waitFor("two tiles", 15000, () -> {
            tiles.clear();
            collect(home.getWindow().getDecorView(), UGCContentItemView.class, tiles);
            return tiles.size() == 2;
        });
        // The second tile is the older upload, first, which the server checks below.
        tiles.get(1).performClick();
        Activity detail = App.next(UGCContentDetailActivity.class);
        App.click(detail, R.id.ugccontent_likeclick);
        App.click(detail, R.id.ugccontent_favclick);
        // Index 5 counts likes and index 6 favourites on the item, as the wait's label names them;
        // both must reach 1.
        Screen.waitFor("like and favourite on the server", 15000, () -> media.item(first)[5] == 1 && media.item(first)[6] == 1);
        App.click(detail, R.id.ugccontent_commentclick);
        App.type(detail, R.id.entermessage_editField, "Nice view");
        App.click(detail, R.id.entermessage_sendButton);
        Screen.waitFor("the comment on the server", 15000, () -> media.comments(first).size() == 1);
        assertEquals(Arrays.asList("Nice view"), media.comments(first));
        App.shows(detail, "1 comment");
        // The like count shown on the detail screen must match the single like the server holds.
        assertEquals("1", ((android.widget.TextView) detail.findViewById(R.id.ugccontent_likecount)).getText().toString());
    }

    /** The content id of the first picture tile shown. */
    static int firstTile(Activity a) {
        List<View> tiles = new java.util.ArrayList<>();
        // collect goes depth-first and skips hidden subtrees, so "first" means the first visible
        // tile in layout order.
        collect(a.getWindow().getDecorView(), UGCContentItemView.class, tiles);
        // Returns 0 when no tile is visible yet, so callers can poll on it; otherwise the tile's
        // tag must be a UGCContent.
        return tiles.isEmpty() ? 0 : ((at.meldalin.quatscha.entities.UGCContent) tiles.get(0).getTag()).getContentId();
    }

    /** Own profile, menu "add album": an empty name is refused on the form; two albums are created. */
    @Test
    public void createAlbums() {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        home.findViewById(R.id.leftdrawer_profile).performClick();
        Activity profile = App.next(at.meldalin.quatscha.activities.ProfileActivity.class);
        App.shows(profile, "Mia");
        // On the user's own profile the gift action must not be offered.
        assertFalse(Screen.texts(profile).contains("Give membership")); // a gift is for others
        // A lone ACTION_UP at (0, 0) switches to the photo tab; no down event is sent first.
        profile.findViewById(R.id.profiletab_photo).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        Screen.waitFor("'New album' on the photo tab", 15000, () -> {
            // The options menu is rebuilt on each poll, so a visibility change made after the
            // first build becomes visible to the check.
            profile.invalidateOptionsMenu();
            return shadowOf(profile).getOptionsMenu().findItem(R.id.menu_profile_addalbum).isVisible();
        });
        shadowOf(profile).clickMenuItem(R.id.menu_profile_addalbum);
        Activity manage = App.next(at.meldalin.quatscha.activities.UGCAlbumManageActivity.class);
        // Sending with the name empty must set the field's error text and keep the form open.
        App.click(manage, R.id.albummanage_send);
        assertEquals(manage.getString(R.string.createalbum_noname),
                ((android.widget.EditText) manage.findViewById(R.id.albummanage_editname)).getError().toString());
        App.type(manage, R.id.albummanage_editname, "Holidays");
        // Only the first album is created with the private toggle clicked; the second keeps the
        // default.
        App.click(manage, R.id.albummanage_private);
        App.click(manage, R.id.albummanage_send);
        Screen.waitFor("the album screen closes", 15000, manage::isFinishing);
        shadowOf(profile).clickMenuItem(R.id.menu_profile_addalbum);
        manage = App.next(at.meldalin.quatscha.activities.UGCAlbumManageActivity.class);
        App.type(manage, R.id.albummanage_editname, "Friends");
        App.click(manage, R.id.albummanage_send);
        Screen.waitFor("the album screen closes", 15000, manage::isFinishing);
        // The server lists both albums in creation order, and the part after the slash differs
        // between the toggled album and the default one.
        assertEquals(Arrays.asList("Holidays/1", "Friends/3"), media.albums(1, "Mia"));
        App.shows(profile, profile.getString(R.string.album_new_success));
    }

    /** A video in the media list opens in the player on the server's link, which streams the stored bytes. */
    @Test
    public void playVideo() throws Exception {
        new at.meldalin.stubserver.StandInData(app.server).addEmailAccount("jan@example.org", "secret1", 1, "Jan");
        // Any bytes will do: only the streaming of the stored bytes is checked, not playback.
        byte[] video = "not really an mp4 but the bytes stored".getBytes("UTF-8");
        int id = media.uploadVideo(1, "Jan", video);
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        home.findViewById(R.id.leftdrawer_media).performClick();
        List<View> tiles = new java.util.ArrayList<>();
        Screen.waitFor("the video tile", 15000, () -> {
            tiles.clear();
            collect(home.getWindow().getDecorView(), UGCContentItemView.class, tiles);
            return tiles.size() == 1;
        });
        tiles.get(0).performClick();
        Activity detail = App.next(UGCContentDetailActivity.class);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) detail.findViewById(R.id.ugccontent_viewpager);
        // The pager creates its pages asynchronously, so the test waits for at least one child
        // before searching it.
        Screen.waitFor("the video page", 15000, () -> pager.getChildCount() > 0);
        List<View> clickable = new java.util.ArrayList<>();
        // Visibility is not checked here; the first view with a click listener in depth-first
        // order is taken as the play control.
        collectClickable(pager, clickable);
        clickable.get(0).performClick();
        Activity player = App.next(at.meldalin.quatscha.activities.ShowVideoActivity.class);
        android.widget.VideoView vv = (android.widget.VideoView) player.findViewById(R.id.vvVid);
        String link = "http://localhost:" + app.server.getHttpPort() + "/content/" + id;
        Screen.waitFor("the video link in the player", 15000, () -> link.equals(shadowOf(vv).getVideoURIString()));
        // Reading the link directly proves that the server streams the stored bytes; readAllBytes
        // needs Java 9 or later.
        try (java.io.InputStream in = new java.net.URL(link).openStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }

    /** Edit profile's picture picker, "existing content": one of two own pictures becomes the profile picture. */
    @Test
    public void profilePictureFromOwnContent() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        // Both pictures are uploaded on the server after the home screen has opened, so the
        // chooser loads them fresh.
        int first = media.upload(1, "Mia", png(4, 3));
        int second = media.upload(1, "Mia", png(3, 4));
        App.click(home, R.id.home_editprofile);
        Activity edit = App.next(at.meldalin.quatscha.activities.EditProfileActivity.class);
        App.click(edit, R.id.edit_profilepic);
        // The picker dialog is a support DialogFragment found by its "camdia" tag; position 2 is
        // the "existing content" entry.
        android.support.v4.app.DialogFragment camdia = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("camdia");
        ((AlertDialog) camdia.getDialog()).getListView().performItemClick(null, 2, 2);
        Activity chooser = App.next(at.meldalin.quatscha.activities.ChooseUGCContentActivity.class);
        android.widget.GridView grid = (android.widget.GridView) chooser.findViewById(R.id.chooseugccontent_list);
        Screen.waitFor("two own pictures", 15000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Position 1 in the grid is expected to be the second upload, as the later server check
        // requires.
        grid.performItemClick(null, 1, 1);
        Screen.waitFor("idle", 500, () -> true);
        App.click(chooser, R.id.actionbar_done);
        assertTrue(chooser.isFinishing());
        // Robolectric does not pass results between activities, so the chooser's result code and
        // intent are delivered to the edit screen by hand.
        shadowOf(edit).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        Screen.waitFor("the profile picture on the server", 15000, () -> media.profileImage(1, "Mia") == second);
        App.shows(edit, edit.getString(R.string.profilepic_success));
        // Besides the server, the session's cached user must also carry the new profile image id.
        assertEquals(second, at.meldalin.quatscha.common.SessionManager.getInstance().getUser().getProfileImage());
    }

    /** Rules: others' content in a private album is not listed; a second tap on "like" takes the like back. */
    @Test
    public void privateAlbumAndLikeToggle() throws Exception {
        new at.meldalin.stubserver.StandInData(app.server).addEmailAccount("jan@example.org", "secret1", 1, "Jan");
        int open = media.upload(1, "Jan", png(4, 3));
        int hidden = media.upload(1, "Jan", png(3, 3));
        // Only the hidden picture goes into a new album of another user.
        media.moveToNewAlbum(hidden, "Only me", 1);
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        home.findViewById(R.id.leftdrawer_media).performClick();
        List<View> tiles = new java.util.ArrayList<>();
        // The wait ends at the first non-empty list, not at exactly one tile, so a wrongly listed
        // private picture fails the next assertion instead of being waited out.
        Screen.waitFor("the public tile", 15000, () -> {
            tiles.clear();
            collect(home.getWindow().getDecorView(), UGCContentItemView.class, tiles);
            return tiles.size() > 0;
        });
        assertEquals(1, tiles.size());
        assertEquals(open, ((at.meldalin.quatscha.entities.UGCContent) tiles.get(0).getTag()).getContentId());
        tiles.get(0).performClick();
        Activity detail = App.next(UGCContentDetailActivity.class);
        App.click(detail, R.id.ugccontent_likeclick);
        Screen.waitFor("the like on the server", 15000, () -> media.item(open)[5] == 1);
        android.widget.TextView likes = (android.widget.TextView) detail.findViewById(R.id.ugccontent_likecount);
        assertEquals("1", likes.getText().toString());
        // A second tap on the like control must set the server count back from 1 to 0.
        App.click(detail, R.id.ugccontent_likeclick);
        Screen.waitFor("the like taken back on the server", 15000, () -> media.item(open)[5] == 0);
        // A count of zero shows as empty text, not "0".
        assertEquals("", likes.getText().toString()); // no count is shown for none
        assertEquals(0, media.item(hidden)[8]);
    }

    /** Owner menu: rotate one of two own pictures, describe it, then delete it. */
    @Test
    public void ownerEditsOwnPicture() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        // Uploaded in this order, second is the newer item.
        int first = media.upload(1, "Mia", png(4, 3));
        int second = media.upload(1, "Mia", png(2, 2));
        home.findViewById(R.id.leftdrawer_media).performClick();
        List<View> tiles = new java.util.ArrayList<>();
        Screen.waitFor("two tiles", 15000, () -> {
            tiles.clear();
            collect(home.getWindow().getDecorView(), UGCContentItemView.class, tiles);
            return tiles.size() == 2;
        });
        // The list is newest first, so tile 0 is second.
        tiles.get(0).performClick(); // the newest
        Activity detail = App.next(UGCContentDetailActivity.class);
        shadowOf(detail).clickMenuItem(R.id.menu_ugccontent_rotate);
        // Index 4 is the item's rotation; one rotate step must store 3 on the server.
        Screen.waitFor("the rotation on the server", 15000, () -> media.item(second)[4] == 3); // the app turns by three quarters
        Screen.waitFor("the description dialog", 15000, () -> {
            // The menu item is clicked again on every poll until it opens an AlertDialog.
            shadowOf(detail).clickMenuItem(R.id.menu_ugccontent_desc); // again until the list reloaded after the turn takes it
            Screen.waitFor("idle", 200, () -> true);
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new java.util.ArrayList<>();
        // The dialog's only text field is found by searching its view tree, because it has no id
        // here.
        collect(d.getWindow().getDecorView(), android.widget.EditText.class, fields);
        ((android.widget.EditText) fields.get(0)).setText("Sunset");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor("the description on the server", 15000, () -> "Sunset".equals(media.description(second)));
        App.shows(detail, "Sunset");
        Screen.waitFor("the delete question", 15000, () -> {
            // The delete poll stops once the latest dialog is no longer the description dialog d,
            // which means the confirmation has opened.
            if (ShadowDialog.getLatestDialog() != d) {
                return true;
            }
            // Returning false after the click makes the next poll check again for the new dialog.
            shadowOf(detail).clickMenuItem(R.id.menu_ugccontent_delete); // again until the reloaded list takes it
            return false;
        });
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        Screen.waitFor("the picture deleted on the server", 15000, () -> media.items(1, "Mia").equals(Arrays.asList(first)));
        // Deleting second must leave first's rotation at 0, untouched by the earlier turn.
        assertEquals(0, media.item(first)[4]);
    }

    /**
     * Album info and albums: from a picture's info to its album: its rejected picture deleted, an empty new name refused
     * by the server; the owner deletes the album and all its contents, the profile picture among them.
     */
    @Test
    public void deleteAlbumFromPictureInfo() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        int rejected = media.upload(1, "Mia", png(3, 3));
        int pic = media.upload(1, "Mia", png(4, 3));
        int holidays = media.addAlbum(1, "Mia", "Holidays", 3);
        media.moveTo(rejected, holidays);
        media.moveTo(pic, holidays);
        // The profile picture lies inside the album that is deleted at the end.
        media.makeProfilePicture(1, "Mia", pic);
        // The rejected picture is moderated as refused before the app loads anything, so the album
        // offers "delete rejected".
        new at.meldalin.stubserver.NewsEventsData(app.server).moderate(rejected, false, "Blurred");
        home.findViewById(R.id.leftdrawer_media).performClick();
        List<View> tiles = new java.util.ArrayList<>();
        Screen.waitFor("the tile", 15000, () -> {
            tiles.clear();
            collect(home.getWindow().getDecorView(), UGCContentItemView.class, tiles);
            // The wait checks through firstTile while the lambda fills tiles on the same poll, so
            // tiles.get(0) is pic once it passes.
            return firstTile(home) == pic;
        });
        tiles.get(0).performClick();
        Activity detail = App.next(UGCContentDetailActivity.class);
        App.click(detail, R.id.ugccontent_infoclick);
        App.shows(detail, "Holidays");
        App.click(detail, R.id.ugccontent_info_album);
        Activity album = App.next(at.meldalin.quatscha.activities.UGCAlbumActivity.class);
        // Once the album screen is open, the application's queue of started activities must be
        // empty.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()); // nothing opens on top
        Screen.waitFor("'delete rejected' in the album's menu", 15000, () -> {
            album.invalidateOptionsMenu();
            return shadowOf(album).getOptionsMenu().findItem(R.id.menu_album_deleterejected).isVisible();
        });
        shadowOf(album).clickMenuItem(R.id.menu_album_deleterejected);
        // Only the rejected picture is removed; pic stays.
        Screen.waitFor("the rejected picture deleted on the server", 15000, () -> media.items(1, "Mia").equals(Arrays.asList(pic)));
        shadowOf(album).clickMenuItem(R.id.menu_album_edit);
        Activity manage = App.next(at.meldalin.quatscha.activities.UGCAlbumManageActivity.class);
        App.click(manage, R.id.albummanage_name);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), android.widget.EditText.class, fields);
        ((android.widget.EditText) fields.get(0)).setText("");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        App.shows(manage, "Please enter an album name.");
        // The album list is unchanged; the refusal did not rename or remove anything.
        assertEquals(Arrays.asList("Holidays/3"), media.albums(1, "Mia"));
        // The manage screen is closed by hand so that the album screen's menu can be used next.
        manage.finish();
        shadowOf(album).clickMenuItem(R.id.menu_album_delete);
        Screen.waitFor("idle", 500, () -> true);
        App.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
        // Deleting the album removes it and its contents on the server; the screen closing is
        // awaited separately.
        Screen.waitFor("the album deleted on the server", 15000, () -> media.albums(1, "Mia").isEmpty());
        Screen.waitFor("the album screen closes", 15000, album::isFinishing);
        assertTrue(media.items(1, "Mia").isEmpty());
        // The profile image id falls back to 0 because the picture it pointed to was inside the
        // deleted album.
        assertEquals(0, media.profileImage(1, "Mia")); // the profile picture went with the album
    }

    /** Chat colour: edit profile's menu, the colour picker, save; /col stores it on the server (also as the level the login hands back). */
    @Test
    public void chatColourThroughPicker() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        App.click(home, R.id.home_editprofile);
        Activity edit = App.next(at.meldalin.quatscha.activities.EditProfileActivity.class);
        shadowOf(edit).clickMenuItem(R.id.edit_changecolor);
        Screen.waitFor("idle", 500, () -> true);
        android.support.v4.app.DialogFragment dia = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) edit).getSupportFragmentManager().findFragmentByTag("color");
        AlertDialog d = (AlertDialog) dia.getDialog();
        ((com.larswerkman.holocolorpicker.ColorPicker) d.findViewById(R.id.colorp_picker)).setColor(0xff0aff00);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.waitFor("the colour on the server", 15000, () -> media.colour(1, "Mia")[0] == 0x0aff00);
        App.shows(edit, edit.getString(R.string.editprofile_changecolorsuccess));
        // The second field keeps the full ARGB value, alpha included, as a negative int.
        assertEquals(0xff0aff00, media.colour(1, "Mia")[1]);
        // The session user's level field must carry the same full ARGB value.
        assertEquals(0xff0aff00, at.meldalin.quatscha.common.SessionManager.getInstance().getUser().level);
    }

    /** Title and album, for a picture from other apps: the own album comes preselected, not the profile album; title and album end up on the stored picture, which waits for moderation and leaves the profile picture as it was. */
    @Test
    public void uploadWithTitleAndAlbum() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        // The album exists before the upload screen opens, so it can be preselected.
        int holidays = media.addAlbum(1, "Mia", "Holidays", 3);
        home.findViewById(R.id.leftdrawer_media).performClick();
        Screen.waitFor("idle", 500, () -> true);
        shadowOf(home).clickMenuItem(R.id.menu_addcontent);
        Activity select = App.next(UploadSelectActivity.class);
        App.click(select, R.id.uploadselect_gallery); // "Other apps" hands a picture over a stream that gives it out in short reads
        Activity gallery = App.next(at.meldalin.quatscha.activities.ChooseGalleryActivity.class);
        shadowOf(gallery).clickMenuItem(R.id.menu_choosegallery_other);
        // copyOf pads the 4x4 PNG with zero bytes up to 40000, so the whole padded array must
        // arrive, not just the image data.
        byte[] picture = Arrays.copyOf(png(4, 4), 40000); // padded past two upload chunks
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "sunset.png");
        java.nio.file.Files.write(file.toPath(), picture);
        // The content resolver serves this Uri from a new stream each time the supplier is called,
        // instead of from the file itself.
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(file),
                () -> new java.io.FilterInputStream(new java.io.ByteArrayInputStream(picture)) {
                    @Override
                    public int read(byte[] b, int off, int len) throws java.io.IOException {
                        // Each array read returns at most 1000 bytes, so the 40000 bytes take at
                        // least 40 reads and a reader that stops after one short read loses data.
                        // The single-byte read is not limited.
                        return super.read(b, off, Math.min(len, 1000));
                    }
                });
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Activity detail = App.next(UploadDetailActivity.class);
        App.shows(detail, "Holidays");
        App.click(detail, R.id.uploaddetail_desc);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new java.util.ArrayList<>();
        collect(d.getWindow().getDecorView(), android.widget.EditText.class, fields);
        ((android.widget.EditText) fields.get(0)).setText("Sunset beach");
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        App.shows(detail, "Sunset beach");
        App.click(detail, R.id.uploaddetail_album);
        // The album chooser is a support DialogFragment with the tag "albumchooser".
        android.support.v4.app.DialogFragment chooser = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("albumchooser");
        android.widget.ListView albums = (android.widget.ListView) chooser.getDialog().findViewById(R.id.achooser_list);
        // A one-element array, because the lambda can only capture an effectively final variable;
        // -1 means not found yet.
        int[] pos = { -1 };
        Screen.waitFor("the album in the chooser", 15000, () -> {
            for (int i = 0; albums.getAdapter() != null && i < albums.getAdapter().getCount(); i++) {
                // The loop goes through the whole adapter, so the last album titled "Holidays"
                // wins.
                if ("Holidays".equals(((at.meldalin.quatscha.entities.UGCAlbum) albums.getAdapter().getItem(i)).title)) {
                    pos[0] = i;
                }
            }
            return pos[0] >= 0;
        });
        albums.performItemClick(null, pos[0], pos[0]);
        App.shows(detail, "Holidays");
        App.tap(detail, "Upload");
        runUploadService();
        // Description and album are read back from the single stored item; index 0 must equal the
        // album id.
        Screen.waitFor("title and album on the server", 15000, () -> media.items(1, "Mia").size() == 1
                && "Sunset beach".equals(media.description(media.items(1, "Mia").get(0)))
                && media.item(media.items(1, "Mia").get(0))[0] == holidays);
        // All 40000 bytes, padding included, must have reached the server unchanged.
        assertArrayEquals(picture, media.bytes(media.items(1, "Mia").get(0)));
        assertEquals(0, media.state(media.items(1, "Mia").get(0))); // waiting for moderation
        assertEquals(0, media.profileImage(1, "Mia"));
    }

    /** A gallery app shares a picture with the app; after the login it goes up through the upload screen, into the profile album without becoming the profile picture. */
    @Test
    public void shareImageIntoApp() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity before = app.home("Mia");
        byte[] picture = png(5, 4);
        java.io.File shared = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "beach.png");
        java.nio.file.Files.write(shared.toPath(), picture);
        // A share intent as another app would send it: an image/png type and a file Uri in
        // EXTRA_STREAM.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        send.setClassName(RuntimeEnvironment.getApplication(), at.meldalin.quatscha.activities.WelcomeActivity.class.getName());
        // The welcome screen is built directly from the share intent because Robolectric does not
        // resolve it.
        Robolectric.buildActivity(at.meldalin.quatscha.activities.WelcomeActivity.class, send).setup();
        Activity home = App.next(at.meldalin.quatscha.activities.HomeActivity.class);
        // The notice to prepare the upload appears on the home screen opened before the share.
        App.shows(before, home.getString(R.string.homeactivity_prepareupload));
        Activity detail = App.next(UploadDetailActivity.class);
        App.tap(detail, "Upload");
        runUploadService();
        Screen.waitFor("the shared picture on the server", 15000, () -> media.items(1, "Mia").size() == 1);
        int id = media.items(1, "Mia").get(0);
        assertArrayEquals(picture, media.bytes(id));
        // An untouched upload from a share goes into the profile album, index 0 equal to -2, as in
        // the ticked-box test.
        assertEquals(-2, media.item(id)[0]);
        Screen.waitFor("the upload finished", 15000, () -> UploadService.instance == null);
        // The profile image stays 0 because the box was never ticked on this path.
        assertEquals(0, media.profileImage(1, "Mia")); // the box was left unticked
    }

    /** Edit profile's check row, whose texts name the community, the verification photo from the camera, upload; the back office fails it, then the row says so with the reason. */
    @Test
    public void fakeCheck() throws Exception {
        App.register("mia@example.org", "Mia");
        Activity home = app.home("Mia");
        App.click(home, R.id.home_editprofile);
        // The edit screen is rebuilt from the intent the home screen started, so the test controls
        // its lifecycle.
        ActivityController<at.meldalin.quatscha.activities.EditProfileActivity> edit = started(at.meldalin.quatscha.activities.EditProfileActivity.class);
        App.shows(edit.get(), "Not verified");
        App.click(edit.get(), R.id.edit_fakecheck_area);
        // The edit screen is paused and stopped while the check screen is in front, as Android
        // would do.
        edit.pause().stop();
        ActivityController<at.meldalin.quatscha.activities.FakeCheckActivity> check = started(at.meldalin.quatscha.activities.FakeCheckActivity.class);
        App.shows(check.get(), "Take a photo of yourself holding a note with your nickname and Quatscha on it. This shows others that your profile is real.");
        App.click(check.get(), R.id.fakecheck_doit1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Screen.waitFor("idle", 500, () -> true);
        byte[] picture = png(3, 3);
        // Stopping the check screen before the photo and restarting it after mimics the camera
        // covering it.
        check.pause().stop();
        takePhoto(check.get(), picture);
        check.restart().resume();
        App.shows(check.get(), "Your photo was sent. We will check it soon and notify you via Quatscha.");
        App.click(check.get(), R.id.fakecheck_upload);
        // Starting the upload closes the check screen; the service runs only when runUploadService
        // builds it.
        assertTrue(check.get().isFinishing());
        runUploadService();
        // Bringing the edit screen back to the front lets it refresh and show the pending state.
        edit.restart().resume();
        App.shows(edit.get(), "Check in progress");
        Screen.waitFor("the photo on the server", 15000, () -> media.items(1, "Mia").size() == 1);
        assertArrayEquals(picture, media.bytes(media.items(1, "Mia").get(0)));
        // The check is decided as failed with a reason, which the edit screen must show in its
        // help dialog.
        media.decideFakeCheck(1, "Mia", false, "Your face is not recognisable.");
        App.shows(edit.get(), "Check failed");
        App.click(edit.get(), R.id.editprofilearea_help);
        assertTrue(App.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Your face is not recognisable.") != null);
        // The server's stored verification state after a failed decision; the value is asserted as
        // it stands.
        assertEquals(3, media.fakeCheck(1, "Mia"));
    }

    /** The activity the app started, with its lifecycle in the test's hand. */
    static <T extends Activity> ActivityController<T> started(Class<T> type) {
        // A one-element array, so the lambda can store the intent it finds.
        Intent[] i = new Intent[1];
        Screen.waitFor("start of " + type.getSimpleName(), 15000, () -> {
            Intent n;
            // Every started activity in the queue is drained, and the last one whose component
            // matches type is kept; others are dropped, and intents without a component are
            // skipped.
            while ((n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (n.getComponent() != null && n.getComponent().getClassName().equals(type.getName())) {
                    i[0] = n;
                }
            }
            return i[0] != null;
        });
        // setup() runs create, start and resume on the found intent and returns the controller, so
        // the caller can pause, stop and restart it.
        return Robolectric.buildActivity(type, i[0]).setup();
    }

    /**
     * Collects, depth-first and in layout order, every view with a click listener, whether or not
     * it is visible.
     */
    static void collectClickable(View v, List<View> out) {
        if (v.hasOnClickListeners()) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectClickable(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * Collects, depth-first and in layout order, the visible views of a type; a view that is not
     * VISIBLE is skipped together with all of its children, so tiles on hidden pages are never
     * counted.
     */
    static void collect(View v, Class<?> type, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }
}
