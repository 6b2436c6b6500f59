/*
 * Static helpers shared by the app's screens: they convert dp to pixels with a cached display
 * density, choose placeholder avatars, and build Intents whose string extra keys and flags the
 * target activities read before starting them. Billing checks read BillingInfo, SessionManager and
 * AppConfig to decide whether a feature may be used, and otherwise show an upgrade dialog that
 * leads to openUpgrade. Banner helpers create, show, hide or destroy an AdView inside two layout
 * views, gated by isTextRestricted. The rest formats dates, times and emoticon spans and derives
 * grid item widths from the screen width and dimension resources.
 */
package at.meldalin.quatscha.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.activities.ChatRoomOptionsActivity;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.ChooseUGCContentActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.EmailValidationActivity;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.activities.GroupActivity;
import at.meldalin.quatscha.activities.GroupOptionsActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.ShowVideoActivity;
import at.meldalin.quatscha.activities.UGCAlbumActivity;
import at.meldalin.quatscha.activities.UGCAlbumManageActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.UploadHintActivity;
import at.meldalin.quatscha.activities.UploadSelectActivity;
import at.meldalin.quatscha.activities.UserSearchActivity;
import at.meldalin.quatscha.activities.UserSelectActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.MethodProfiler;
import at.meldalin.quatscha.common.ProfileLookups;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.dialogs.ListDialogFragment.ListDialogBuilder;
import at.meldalin.quatscha.dialogs.RoomMessageFreemiumDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment.YesNoDialogBuilder;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.views.InAppNotificationView.InAppNotifier;
import at.meldalin.quatscha.views.QuatschaImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UIUtils {
	/**
	 * Holds the display density once it has been read; -1 marks it as unread, since a real density
	 * is positive. It is filled on the first dpToPx call and then kept for the rest of the
	 * process.
	 */
	private static float cachedDensity = -1;

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the int cast truncates: 5 dp at density 1.5
	 * gives 7.5 + 0.5 = 8.0, so 8 px.
	 */
	public static int dpToPx(int dp) {
		if (cachedDensity < 0) {
			// Reads the density from the application context rather than an Activity, so
			// QuatschaApp's context must be available by the first call.
			final float scale = QuatschaApp.getAppContext().getResources().getDisplayMetrics().density;
			cachedDensity = scale;
		}
		return (int) (dp * cachedDensity + 0.5f);
	}
	
	/**
	 * Picks one of four placeholder drawables per sex and size, spreading users over them by id:
	 * user 7 gives 7 % 4 = 3, plus 1 is 4, which lands in the default branch and picks the fourth
	 * image. For negative ids Java's remainder is zero or negative, so w ends at 1 or below, and
	 * anything below 1 also falls into the default branch.
	 */
	public static int getAvatarResId(User.Sex sex, int size, int user_id) {
		int w = ((user_id) % 4);
		w = w + 1;
		// Stays the result for any sex other than Female or Male, including Unknown and null,
		// whatever the size.
		int rid = R.drawable.empty;
		//1=small, 2=medium, other large
		switch (size) {
		case 1:
			if (sex == User.Sex.Female) {
				switch (w) {
				case 1: rid = R.drawable.w01_s; break;
				case 2: rid = R.drawable.w02_s; break;
				case 3: rid = R.drawable.w03_s; break;
				default: rid = R.drawable.w04_s; break;
				}
			} else if (sex == User.Sex.Male) {
				switch (w) {
				case 1: rid = R.drawable.m01_s; break;
				case 2: rid = R.drawable.m02_s; break;
				case 3: rid = R.drawable.m03_s; break;
				default: rid = R.drawable.m04_s; break;
				}
			}
			break;
		case 2:
			if (sex == User.Sex.Female) {
				switch (w) {
				case 1: rid = R.drawable.w01_m; break;
				case 2: rid = R.drawable.w02_m; break;
				case 3: rid = R.drawable.w03_m; break;
				default: rid = R.drawable.w04_m; break;
				}
			} else if (sex == User.Sex.Male) {
				switch (w) {
				case 1: rid = R.drawable.m01_m; break;
				case 2: rid = R.drawable.m02_m; break;
				case 3: rid = R.drawable.m03_m; break;
				default: rid = R.drawable.m04_m; break;
				}
			}
			break;
		default :
			if (sex == User.Sex.Female) {
				switch (w) {
				case 1: rid = R.drawable.w01_l; break;
				case 2: rid = R.drawable.w02_l; break;
				case 3: rid = R.drawable.w03_l; break;
				default: rid = R.drawable.w04_l; break;
				}
			} else if (sex == User.Sex.Male) {
				switch (w) {
				case 1: rid = R.drawable.m01_l; break;
				case 2: rid = R.drawable.m02_l; break;
				case 3: rid = R.drawable.m03_l; break;
				default: rid = R.drawable.m04_l; break;
				}
			}
		}
		return rid;
	}
	
	/**
	 * shows the profile picture of a user (or placeholder if none)
	 * @param user User object is valid
	 * @param imgView view to show the picture in
	 * @param size 1=small, 2=medium, other large
	 */
	public static void showUserAvatar(User user, QuatschaImageView imgView, int size, int... preDownload) {
		// With no user the placeholder is requested for Sex.Unknown, which getAvatarResId maps to
		// R.drawable.empty for every size.
		if (user == null) {
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setQuatschaImageResource(UIUtils.getAvatarResId(User.Sex.Unknown, size, 0));
			return;
		}
		// A positive profile image id loads the picture through the image view, passing the
		// optional preDownload values straight through; zero or a negative id falls back to the
		// placeholder.
		if (user.getProfileImage() > 0) {
			imgView.load(user.getProfileImage(), UGCContentType.ProfileImage, user.getUserId(), true, preDownload);
		} else {
			// FIT_CENTER is set only on the placeholder paths; the load path does not change the
			// scale type here.
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setQuatschaImageResource(UIUtils.getAvatarResId(user.getSex(), size, user.getUserId()));
		}		
	}
	
	/**
	 * Same choice as showUserAvatar but from loose fields, for callers that hold no User object;
	 * it passes no preDownload values.
	 */
	public static void showAvatar(int imgId, int userId, User.Sex sex, QuatschaImageView imgView, int size) {
		if (imgId > 0) {
			imgView.load(imgId, UGCContentType.ProfileImage, userId, true);
		} else {
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setQuatschaImageResource(UIUtils.getAvatarResId(sex, size, userId));
		}		
	}
	
	/**
	 * Does nothing unless the event reports an error. The message shown is the event's tag when it
	 * is non-empty, else the first defText value, else the generic servererror string; defText
	 * values after the first are ignored.
	 */
	public static void showServerError(ResponseEvent evt, String... defText) {
		if (evt.isError()) {
			if (evt.getTag() != null && evt.getTag().length() > 0) {
				InAppNotifier.showRed(evt.getTag());
			} else {
				if (defText.length > 0) {
					InAppNotifier.showRed(defText[0]);
				} else {
					InAppNotifier.showRed(QuatschaApp.getAppContext().getString(R.string.servererror));					
				}
			}
		}		
	}

	public static void openWelcomeActivity(Context from) {
		Intent intent = new Intent(from, WelcomeActivity.class);
    	// CLEAR_TOP: if the target already runs in this task, the activities above it are finished
    	// rather than a second copy being stacked on top.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	from.startActivity(intent);
	}

	public static void openHome(Context from) {
		Intent intent = new Intent(from, HomeActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	from.startActivity(intent);
	}

	public static void openInformation(Context from) {
		Intent intent = new Intent(from, InformationActivity.class);
		from.startActivity(intent);
	}

	public static void openSettings(Context from) {
		Intent intent = new Intent(from, SettingsActivity.class);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}
	
	public static void openSettingsSubpage(Context from, int pageNum) {
		Intent intent = new Intent(from, SettingsActivity.class);
		// The subpage number travels in the a.c.settsubpage extra; here and in every opener below,
		// the extra keys are a contract with the receiving activity, which must read the same
		// names.
		intent.putExtra("a.c.settsubpage", pageNum);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}
	
	public static void openOwnProfile(Context from) {
		Intent intent = new Intent(from, ProfileActivity.class);
		// Opens the signed-in user's profile, taking the id from SessionManager at call time.
		intent.putExtra("a.c.user_id", SessionManager.getInstance().getUserId());
		from.startActivity(intent);
	}

	public static void openProfile(Context from, int userId) {
		Intent intent = new Intent(from, ProfileActivity.class);
		intent.putExtra("a.c.user_id", userId);
		from.startActivity(intent);
	}

	/**
	 * Keeps only User entries with a positive id and hands them over through
	 * QuatschaApp.setPendingUsers, a static on the app class, instead of the Intent. The list is
	 * set even when nothing passes the filter, and a later call overwrites it.
	 */
	public static void openProfileInList(Context from, int userId, ArrayList<? extends Object> objects) {
		ArrayList<User> users = new ArrayList<User>();
		for (Object o : objects) {
			if (o instanceof User && ((User) o).getUserId() > 0) {
				users.add((User) o);
			}
		}
		QuatschaApp.setPendingUsers(users);

		Intent intent = new Intent(from, ProfileActivity.class);
		intent.putExtra("a.c.user_id", userId);
		from.startActivity(intent);
	}

	public static void openHomeTab(Context from) {
		Intent intent = new Intent(from, HomeActivity.class);
		// The value 5 is read by HomeActivity from a.c.homepos; openHomeTabOnly builds exactly the
		// same Intent.
		intent.putExtra("a.c.homepos", 5);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a service or the
	 * application context, where Android requires that flag. It also passes homepos 6 rather than
	 * 5.
	 */
	public static void openHomeTabNewTask(Context from) {
		Intent intent = new Intent(from, HomeActivity.class);
		intent.putExtra("a.c.homepos", 6);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		from.startActivity(intent);
	}

	/**
	 * Only the first eventId is used, and the extra is left out entirely when none is given, so
	 * the receiver finds the key absent rather than zero. Like openHomeTabNewTask it always adds
	 * NEW_TASK.
	 */
	public static void openEventTab(Context from, int mode, int... eventId) {
		Intent intent = new Intent(from, HomeActivity.class);
		intent.putExtra("a.c.homepos", 21);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (eventId.length > 0)	{
			intent.putExtra("a.c.event_id", eventId[0]);
		}
		intent.putExtra("a.c.eventtab", mode);
		from.startActivity(intent);
	}

	/**
	 * newTask adds FLAG_ACTIVITY_NEW_TASK for callers outside an Activity; CLEAR_TOP is added in
	 * both cases.
	 */
	public static void openChatRoom(Context from, int roomId, boolean newTask) {
		Intent intent = new Intent(from, ChatRoomActivity.class);
		intent.putExtra("a.c.room_id", roomId);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	/**
	 * When EntityListCache returns no featured users for the group (null or an empty list), it
	 * shows a notice and tracks a notavailable event instead of opening GroupActivity.
	 */
	public static void openGroup(Context from, int groupId) {		
		//verify group
		ArrayList<UserRecord> users = EntityListCache.getInstance().collectFeatured(groupId);
		if (users == null || users.size() == 0) {
			InAppNotifier.showGreenRes(R.string.group_notavailable);
			QuatschaApp.trackEvent("group", "notavailable", "", 0);
			return;
		}

		Intent intent = new Intent(from, GroupActivity.class);
		intent.putExtra("a.c.group_id", groupId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	public static void openEditProfile(Context from) {
		Intent intent = new Intent(from, EditProfileActivity.class);
		from.startActivity(intent);
	}
	
	public static void openEditProfileSubpage(Context from, int pageNum) {
		Intent intent = new Intent(from, EditProfileActivity.class);
		intent.putExtra("a.c.opensubpage", pageNum);
		from.startActivity(intent);		
	}

	public static void openAlbum(Context from, UGCAlbum album, int userId) {
		Intent intent = new Intent(from, UGCAlbumActivity.class);
		// putExtra with the album compiles only because UGCAlbum is Serializable or Parcelable, so
		// it is copied into the Intent rather than shared.
		intent.putExtra("a.c.album", album);
		intent.putExtra("a.c.user_id", userId);
		from.startActivity(intent);
	}
	
	/**
	 * Items, list name and start position travel as extras; the helpers below that open one item
	 * wrap it in a one-element UGCContentList and start at index 0.
	 */
	public static void openContentDetail(Context from, UGCContentList items, String listName, int startPos) {
		Intent intent = new Intent(from, UGCContentDetailActivity.class);
		intent.putExtra("a.c.List", items);
		intent.putExtra("a.c.lname", listName);
		intent.putExtra("a.c.lindex", startPos);
		from.startActivity(intent);
	}

	public static void openAlbumManager(Context from) {
		Intent intent = new Intent(from, UGCAlbumManageActivity.class);
		from.startActivity(intent);
	}

	public static void openAlbumManagerOptions(Context from, UGCAlbum album, boolean containsPp) {
		Intent intent = new Intent(from, UGCAlbumManageActivity.class);
		intent.putExtra("a.c.album", album);
		// The containspp flag goes along with the album so the manager screen gets both in one
		// Intent.
		intent.putExtra("a.c.containspp", containsPp);
		from.startActivity(intent);
	}

	public static void openHomeTabOnly(Context from) {
		Intent intent = new Intent(from, HomeActivity.class);
		intent.putExtra("a.c.homepos", 5);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	public static void openUserSearch(Context from, int listType, int listId) {
		Intent intent = new Intent(from, UserSearchActivity.class);
		intent.putExtra("a.c.typeOfList", listType);
		intent.putExtra("a.c.item_id", listId);
		from.startActivity(intent);
	}

	/**
	 * content goes into a.c.msg as given, including null; newTask and CLEAR_TOP behave as in
	 * openChatRoom.
	 */
	public static void openPrivateMessage(Context from, int userId, boolean newTask, boolean openKeyboard, String content) {
		Intent intent = new Intent(from, PrivateMessageDialogActivity.class);
		intent.putExtra("a.c.pm_partner_user_id", userId);
		intent.putExtra("a.c.openkb", openKeyboard);
		intent.putExtra("a.c.msg", content);
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}
	/**
	 * Selection mode 1 with a room id; the group and event variants use the same mode with a
	 * different id key, while openUserSelect uses mode 0 and no id.
	 */
	public static void openRoomUserSelect(Context from, int roomId) {
		Intent intent = new Intent(from, UserSelectActivity.class);
		intent.putExtra("a.c.userselecttype", 1);
		intent.putExtra("a.c.room_id", roomId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	public static void openChatRoomOptions(Context from, int roomId) {
		Intent intent = new Intent(from, ChatRoomOptionsActivity.class);
		intent.putExtra("a.c.room_id", roomId);
		from.startActivity(intent);		
	}

	public static void openGroupUserSelect(Context from, int groupId) {
		Intent intent = new Intent(from, UserSelectActivity.class);
		intent.putExtra("a.c.userselecttype", 1);
		intent.putExtra("a.c.group_id", groupId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);		
	}

	public static void openEventUserSelect(Context from, int eventId) {
		Intent intent = new Intent(from, UserSelectActivity.class);
		intent.putExtra("a.c.userselecttype", 1);
		intent.putExtra("a.c.event_id", eventId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);		
	}
	
	public static void openGroupOptions(Context from, int groupId) {
		Intent intent = new Intent(from, GroupOptionsActivity.class);
		intent.putExtra("a.c.group_id", groupId);
		from.startActivity(intent);		
	}

	public static void openUserSelect(Context from) {
		Intent intent = new Intent(from, UserSelectActivity.class);
		intent.putExtra("a.c.userselecttype", 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);		
	}
	

	/**
	 * The numeric type is converted with UGCContentType.fromValue, and the single item opens at
	 * index 0 under the picture-message title.
	 */
	public static void openPictureMessage(Context from, int id, int ugcType, int sequenceNo) {
		UGCContent img = new UGCContent(UGCContentType.fromValue(ugcType), id);
		img.setSequence(sequenceNo);
		
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(img);
		
		UIUtils.openContentDetail(from, new UGCContentList(list), from.getString(R.string.ugcdetail_picmsgtitle), 0);
	}

	/**
	 * Unlike openContentDetail, these single-item variants add CLEAR_TOP and extra switches: this
	 * one sets showcomments true and forwards openKeyboard as a.c.openkb.
	 */
	public static void openContentWithComments(Context from, UGCContent ugcContent, boolean openKeyboard) {
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(ugcContent);		
		UGCContentList objList = new UGCContentList(list);
		Intent intent = new Intent(from, UGCContentDetailActivity.class);
		intent.putExtra("a.c.List", objList);
		intent.putExtra("a.c.lname", from.getString(R.string.ugcdetail_picmsgtitle));
		intent.putExtra("a.c.lindex", 0);
		intent.putExtra("a.c.showcomments", true);
		intent.putExtra("a.c.openkb", openKeyboard);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	/**
	 * Sets showlikes instead, so the showcomments key is absent from this Intent.
	 */
	public static void openContentWithLikes(Context from, UGCContent ugcContent) {
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(ugcContent);		
		UGCContentList objList = new UGCContentList(list);
		Intent intent = new Intent(from, UGCContentDetailActivity.class);
		intent.putExtra("a.c.List", objList);
		intent.putExtra("a.c.lname", from.getString(R.string.ugcdetail_picmsgtitle));
		intent.putExtra("a.c.lindex", 0);
		intent.putExtra("a.c.showlikes", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	/**
	 * Sets showcomments explicitly to false rather than leaving the key out.
	 */
	public static void openContentWithoutComments(Context from, UGCContent ugcContent) {
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(ugcContent);		
		UGCContentList objList = new UGCContentList(list);
		Intent intent = new Intent(from, UGCContentDetailActivity.class);
		intent.putExtra("a.c.List", objList);
		intent.putExtra("a.c.lname", from.getString(R.string.ugcdetail_picmsgtitle));
		intent.putExtra("a.c.lindex", 0);
		intent.putExtra("a.c.showcomments", false);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);
	}

	/**
	 * The item has id 0 and the PicMsg type, so only its imageUrl identifies what to show.
	 */
	public static void openImageUrl(Context from, String imageUrl) {
		UGCContent img = new UGCContent(UGCContentType.PicMsg, 0);
		img.imageUrl = imageUrl;
		
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(img);
		
		UIUtils.openContentDetail(from, new UGCContentList(list), from.getString(R.string.ugcdetail_picmsgtitle), 0);
	}

	/**
	 * Builds one item with type fromValue(0), sequence 0, fromUrl set and the given URL, then
	 * opens it the same way as openPictureMessage.
	 */
	public static void openContentWithUrl(Context from, int contentId, String imageUrl, int userId) {
		UGCContent img = new UGCContent(UGCContentType.fromValue(0), contentId);
		img.setSequence(0);
		img.fromUrl = true;
		img.imageUrl = imageUrl;
		img.height = userId; // height carries the age rating (see ContentPagerAdapter)
		
		ArrayList<UGCContent> list = new ArrayList<UGCContent>(1);
		list.add(img);
		
		UIUtils.openContentDetail(from, new UGCContentList(list), from.getString(R.string.ugcdetail_picmsgtitle), 0);
	}

	/**
	 * The whole content object travels in a.c.content; CLEAR_TOP as in the other openers.
	 */
	public static void openVideo(Context from, UGCContent ugcContent) {
		Intent intent = new Intent(from, ShowVideoActivity.class);
		intent.putExtra("a.c.content", ugcContent);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		from.startActivity(intent);		
	}
	
	/**
	 * Started through the fragment, so the result with reqCode comes back to the fragment's
	 * onActivityResult. modeFuncNo goes in a.c.chgtype, and album may be null, as
	 * setupProfilePicPicker passes.
	 */
	public static void chooseGalleryForFragment(Fragment fragment, int reqCode, int modeFuncNo, UGCAlbum album) {
    	//chooses image from the gallery
		Intent intent = new Intent(fragment.getActivity(), ChooseGalleryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("a.c.chgtype", modeFuncNo);
		intent.putExtra("a.c.album", album);
		fragment.startActivityForResult(intent, reqCode);
	}
	
	/**
	 * Activity counterpart of chooseGalleryForFragment; the result arrives in the activity's
	 * onActivityResult.
	 */
	public static void chooseGallery(Activity from, int reqCode, int modeFuncNo, UGCAlbum album) {
    	//chooses image from the gallery
		Intent intent = new Intent(from, ChooseGalleryActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("a.c.chgtype", modeFuncNo);
		intent.putExtra("a.c.album", album);
		from.startActivityForResult(intent, reqCode);
	}

	public static void openUploadDetail(Context from, ArrayList<ContentObject> ucontent, UGCAlbum album) {
    	Intent intent = new Intent(from, UploadDetailActivity.class);
    	// putParcelableArrayListExtra needs ContentObject to be Parcelable, which the parameter
    	// type enforces at compile time.
    	intent.putParcelableArrayListExtra("a.c.ucontent", ucontent);
    	intent.putExtra("a.c.album", album);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	from.startActivity(intent);
	}

	public static void openUploadSelect(Context from, UGCAlbum album) {
		//show the upload hint a limited number of times per album
		if (album != null && album.hasSpecialStatus() && (SessionManager.getInstance().getServerType() == 3 || SessionManager.getInstance().getServerType() == 4)) {
			// The counter key is "uh" plus album.status, so albums sharing a status share one
			// count. Each showing stores n + 1 before the hint starts: the first four calls for a
			// status open UploadHintActivity (n 0 to 3), and once n is 4 the flow goes straight to
			// UploadSelectActivity below. The hint is only considered for a non-null album with
			// special status on server types 3 or 4.
			int n = AppConfig.getPreferences().getInt("uh" + album.status, 0);
			if (n < 4) {
				AppConfig.saveInt("uh" + album.status, n + 1);
				Intent intent = new Intent(from, UploadHintActivity.class);
		    	intent.putExtra("a.c.album", album);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	from.startActivity(intent);
				// Returning here means the hint and the select screen are never both started by
				// one call.
				return;				
			}
		}

		Intent intent = new Intent(from, UploadSelectActivity.class);
    	intent.putExtra("a.c.album", album);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	from.startActivity(intent);
	}
	

	/**
	 * Skips the hint counting entirely and always opens the select screen.
	 */
	public static void openUploadSelectPlain(Context from, UGCAlbum album) {
		Intent intent = new Intent(from, UploadSelectActivity.class);
    	intent.putExtra("a.c.album", album);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	from.startActivity(intent);
	}

	/**
	 * Silently does nothing while SessionManager has no billingInfo; only the first optional flag
	 * is used, placed in a.c.spf.
	 */
	public static void openUpgrade(Context from, boolean... songForParty) {
		if (SessionManager.getInstance().billingInfo != null) {
			Intent intent = new Intent(from, UpgradeActivity.class);
			if (songForParty.length > 0) {
				intent.putExtra("a.c.spf", songForParty[0]);
			}
			from.startActivity(intent);
		}
	}

	/**
	 * Same billingInfo guard; the user id and name go along as extras.
	 */
	public static void openUpgradeForUser(Context from, int userId, String userName) {
		if (SessionManager.getInstance().billingInfo != null) {
			Intent intent = new Intent(from, UpgradeActivity.class);
			intent.putExtra("a.c.user_id", userId);
			intent.putExtra("a.c.user_name", userName);
			from.startActivity(intent);
		}
	}
	
	/**
	 * Opens settings at subpage 5 through openSettingsSubpage.
	 */
	public static void openSettingsDefault(Context from) {
		UIUtils.openSettingsSubpage(from, 5);
	}

	public static void openEmailValidation(Context from, String email) {
    	Intent intent = new Intent(from, EmailValidationActivity.class);
    	intent.putExtra("a.c.email", email);
		from.startActivity(intent);	
	}

	public static void openFakeCheck(Context from) {
    	Intent intent = new Intent(from, FakeCheckActivity.class);
		from.startActivity(intent);	
	}

	public static void openCommunityInquiries(Context from, boolean openKeyboard) {
		Intent intent = new Intent(from, CommunityInquiriesActivity.class);
		intent.putExtra("a.c.openkb", openKeyboard);
		from.startActivity(intent);	
	}
	
	/**
	 * Selects which side scaleRect sets to the requested size; the other side follows the aspect
	 * ratio.
	 */
	public enum ProportionalScaleType { BY_WIDTH, BY_HEIGHT };
	
	/**
	 * scales the rect proportionally by width or height
	 * @param original
	 * @param scale new value for height or width of the rect
	 * @param type
	 * @return scaled rect
	 */
	public static Rect scaleRect(Rect original, int scale, ProportionalScaleType type) {
		int w2, h2;
		Rect res = null;
		// The factor is new height over old height and the width is rounded to match: a 200 x 100
		// rect scaled BY_HEIGHT to 50 gives sc 0.5 and w2 100, so left..left+100 by top..top+50.
		// The top-left corner is kept.
		if (type == ProportionalScaleType.BY_HEIGHT) {
			// A zero height makes sc infinite; Math.round then gives Integer.MAX_VALUE for a
			// positive width, or 0 for a zero width, since zero times infinity is NaN.
			float sc = (float) scale / (float) original.height();
			w2 = Math.round((float) original.width() * sc);
			
			res = new Rect(original.left, original.top, original.left + w2,	original.top + scale);
		} else {
			//scale by width
			float sc = (float) scale / (float) original.width();
			h2 = Math.round((float) original.height() * sc);
			
			res = new Rect(original.left, original.top, original.left + scale, original.top + h2);
		}
		return res;
	}
	
	/**
	 * wrapper with varargs for String.format
	 * @param id Resource id of format string
	 * @param parms varargs
	 * @return the formatted string with parameters applied
	 */
	public static String getFormattedString(Resources resources, int id, Object... parms) {
		// String.format uses the default locale, so number formatting in the result follows the
		// device settings.
		String format = resources.getString(id);
		return String.format(format, parms);
	}
	
	/**
	 * @param text
	 * @return true when the text is to be restricted
	 */
	public static boolean isTextRestricted(String text) {
		// Null or empty text is never restricted. Otherwise the result is false only when
		// BillingInfo has purchases, feature 45 is enabled and isNotSubscribed() returns true; any
		// other combination gives true. The banner helpers pass AppConfig.pendingAction here and
		// act only on true.
		if (text == null || text.length() == 0) {
			return false;
		}
		return !BillingInfo.hasPurchases() || !BillingInfo.isFeatureEnabled(45) || BillingInfo.isNotSubscribed() == false;
	}
	
	/**
	 * Null or empty text gives false; otherwise true only when there are purchases, feature 45 is
	 * enabled and isNotSubscribed() returns false.
	 */
	public static boolean hasRestrictedText(String text) {
		if (text == null || text.length() == 0) {
			return false;
		}
		return BillingInfo.hasPurchases() && BillingInfo.isFeatureEnabled(45)
			&& BillingInfo.isNotSubscribed() == false;
	}
	
	/**
	 * checks if the feature with the specified number is blocked, shows a popup if requested
	 * @param fl feature number
	 * @param openDialog whether the freemium dialog is shown when the feature is blocked
	 * @return true when the feature can be used
	 */
	public static boolean checkBillingFeature(int fl, Context from, android.support.v4.app.FragmentManager manager, boolean... openDialog) {
		// Checks run in order and the first match decides: with isNotSubscribed() true or no
		// purchases every feature is usable, and a feature BillingInfo reports as not enabled is
		// usable too.
		if (BillingInfo.isNotSubscribed() || !BillingInfo.hasPurchases()) {
			return true;
		}
		if (!BillingInfo.isFeatureEnabled(fl)) {
			return true;
		}
		// Feature 46 is decided by connection and profile state instead of the dialog flag: it is
		// usable when connectionType is 0, or push is enabled and the current user has a photo.
		// Otherwise RoomMessageFreemiumDialog is shown even if openDialog was false, the event is
		// tracked, and false is returned.
		if (fl == 46) {
			//Freemium ChatText, special case
			if (AppConfig.connectionType == 0 || (AppConfig.isPushEnabled && SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().hasPhoto())) {
				return true;
			} else {
				final RoomMessageFreemiumDialog d = new RoomMessageFreemiumDialog();
				d.show(manager, "freemiumwriterm");			
				QuatschaApp.trackEvent("billing", "openBillingFeature_46", "", 0);
				return false;
			}
		}
	
		// The generic dialog opens when openDialog is omitted or its first value is true; passing
		// false suppresses it, but the feature is still reported as blocked.
		if ((openDialog.length > 0 && openDialog[0]) || openDialog.length == 0) {
			showFreemiumDialog(fl, from, manager);
		}
		return false;
	}

	/**
	 * Tracks the prompt, builds the message for feature fl and shows a yes/no dialog: yes tracks
	 * the choice and calls openUpgrade with the a.c.spf flag true, no only tracks.
	 */
	public static void showFreemiumDialog(final int fl, final Context from, final android.support.v4.app.FragmentManager manager) {
		QuatschaApp.trackEvent("billing", "freemiumfeature_" + fl, "", 0);
		
		// Maps a few feature numbers to their own message resources; every other number falls back
		// to freemium_dialog_message. Feature 47 instead gets entermessage_pm_freemium formatted
		// with AppConfig.maxAttempts, chosen just below.
		final int textId = fl == 49 ?
				R.string.entermessage_picmsg_freemium
				:
				fl == 16 ?
					R.string.freemium_dialog_message_profilepics
					:
					fl == 6 ?
						R.string.search_freemium
						:
						fl == 10 ?
							R.string.news_friend_freemium
							:
							fl == 23 || fl == 24 ?
								R.string.news_content_freemium
								:
								fl == 19 ?
									R.string.content_restricted_freemium
									:
									fl == 11 ?
										R.string.settings_invvisitors_freemium
										:
										R.string.freemium_dialog_message;
		final String msg = fl == 47 ?
				from.getResources().getString(R.string.entermessage_pm_freemium, AppConfig.maxAttempts)
				:
				from.getResources().getString(textId);
		
		// The message goes through Html.fromHtml, so markup in these string resources is rendered
		// rather than shown literally; the dialog is shown with an empty tag.
		YesNoDialogBuilder builder = (new YesNoDialogBuilder())
			.setCancelable(true)
			.setTitleRes(R.string.freemium_dialog_title)
			.setMessage(Html.fromHtml(msg))
			.setPositiveRes(R.string.freemium_dialog_ja)
			.setNegativeRes(R.string.freemium_dialog_nein)
			.setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuatschaApp.trackEvent("billing", "openBillingFeature_" + fl, "", 0);
					// openUpgrade does nothing while billingInfo is null, so in that case yes
					// opens no screen.
					openUpgrade(from, true);
				}})
			.setNegativeListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					QuatschaApp.trackEvent("billing", "cancelpopBillingFeature_" + fl, "", 0);
				}});
		builder.show(manager, "");	
	}
	
	/**
	 * removes the banner ad
	 * @param act the activity to remove the banner from
	 */
	@SuppressWarnings("unused")
	public static void removeBannerAd(Activity act) {
		// All steps sit in one try, so a missing or differently typed view is logged rather than
		// thrown to the caller.
		try {
			FrameLayout adLayout = (FrameLayout) act.findViewById(R.id.adwhirlAds);
	
			LinearLayout adContainer = (LinearLayout) act.findViewById(R.id.adwhirlContainer);
			// The container is hidden even when the ad layout is missing.
			if (adContainer != null) {
				adContainer.setVisibility(View.GONE);
			}
	
			if (adLayout != null) {
				// Only the first child is checked; an AdView there is destroyed before removal,
				// releasing it, and removeAllViews runs whether or not one was found.
				View myContent = adLayout.getChildAt(0);
				if (myContent instanceof AdView) {
					AdView av = (AdView) myContent;
					av.destroy();
					AppLog.info("destroy AD");
				}
				
				adLayout.removeAllViews();
			}
		} catch (Exception e) {
			AppLog.error("removeBanner", e);
		}
	}
	
	/**
	 * hid the banner ad in landscape mode on phones, in portrait orientation shows the banner
	 * @param newConfig
	 * @param act
	 */
	public static void updateBannerVisibility(Configuration newConfig, Activity act) {
		// The container is touched only when isTextRestricted(pendingAction) is true: phones in
		// landscape hide it and everything else shows it. This changes visibility only and never
		// creates or loads an ad; any exception, such as from a missing container view, is
		// swallowed without logging.
		boolean restricted = UIUtils.isTextRestricted(AppConfig.pendingAction);
		try {
			if (restricted) {
				LinearLayout adContainer = (LinearLayout) act.findViewById(R.id.adwhirlContainer);
				
				boolean istablet = act.getResources().getBoolean(R.bool.istablet);
				// istablet comes from a boolean resource, so its value depends on the resource
				// qualifiers matching the device.
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !istablet) {
					adContainer.setVisibility(View.GONE);
				} else {
					adContainer.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			//Ignore me
		}
	}
	
	/**
	 * adds the banner ad
	 * @param act the activity to add the banner to
	 * @param bannerId banner id from ad management
	 */
	public static void setupBannerAd(Activity act, String bannerId) {
		// Same gate as updateBannerVisibility. Phones in landscape hide the container and create
		// no ad; otherwise a new smart-banner AdView is created, placed alone in the ad layout and
		// asked to load. Exceptions are printed and logged, not rethrown.
		try {
			//check billing
			boolean restricted = UIUtils.isTextRestricted(AppConfig.pendingAction);
			if (restricted) {
				LinearLayout adContainer = (LinearLayout) act.findViewById(R.id.adwhirlContainer);
				
				boolean istablet = act.getResources().getBoolean(R.bool.istablet);
				Configuration cfg = act.getResources().getConfiguration();
				// A null configuration counts as not landscape, so the banner path is taken.
				if (cfg != null && cfg.orientation == Configuration.ORIENTATION_LANDSCAPE && !istablet) {
					adContainer.setVisibility(View.GONE);	
				} else {	
					adContainer.setVisibility(View.VISIBLE);
					
					AdView av = new AdView(act);
					av.setAdUnitId(AppConfig.pendingAction);
		    		av.setAdSize(AdSize.SMART_BANNER);
	
			    	FrameLayout adLayout = (FrameLayout) act.findViewById(R.id.adwhirlAds);
			    	if (adLayout != null) {
						// Clearing first keeps repeated calls from stacking several ads in the
						// layout; the ad is requested only after it is attached, and not at all
						// when the ad layout is missing.
						adLayout.removeAllViews();
						adLayout.setVisibility(View.VISIBLE);	    		
			    		adLayout.addView(av);	    		
			    		
			    		AdRequest adRequest = new AdRequest.Builder().build();
			    		av.loadAd(adRequest);
			    	}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLog.error("bannerLogic", e);
		}
	}
	
	/**
	 * replaces emoticon codes in the text with images
	 * @param text
	 * @return the text with the image spans set
	 */
	public static Spannable replaceEmoticonsWithImages(Context from, Spannable text) {
		//do message content replacements
		String all = text.toString();

		int n = ProfileLookups.emptyIntsC.length;
		
		String[] codes = ProfileLookups.smileyCodes;
		int[] images = ProfileLookups.emptyIntsC;
		
		for (int i=0; i<n; i++) {
			// codes[i] and images[i] are paired by index. The loop length comes from emptyIntsC,
			// so codes needs at least as many entries.
			String needle = codes[i];

			// Matches are searched in the String copy all, while spans are set on text at the same
			// offsets; this stays aligned because any replacement below keeps the copy's length
			// unchanged.
			int idx = all.indexOf(needle);
			while (idx >= 0) {
				//set image
				text.setSpan(new ImageSpan(from, images[i]), idx, idx + needle.length(), 0);				
				
				//replace for non G-supporting clients
				if (SessionManager.getInstance().isFriendsOnly() == false && (i == 3 || i == 4)) {
					// For codes 3 and 4 when isFriendsOnly() is false, the match in the copy is
					// overwritten with as many spaces (a char array of NUL characters turned into
					// spaces), so no later code in the table can match across it; text itself
					// keeps its characters. A two-character code at index 5 turns positions 5 and
					// 6 into spaces.
					all = all.substring(0, idx) + new String(new char[needle.length()]).replace('\0', ' ') + all.substring(idx + needle.length());
				}
				
				// Searching resumes just past the match, so overlapping occurrences of one code
				// get only one span. Each code must be non-empty: an empty one would match at the
				// same index again and the loop would not advance.
				idx = all.indexOf(needle, idx + needle.length());
			}
		}
		
		// The same Spannable that was passed in is returned, with the spans added in place.
		return text;
	}

	/**
	 * TargetApi covers FLAG_ACTIVITY_CLEAR_TASK, an API 11 flag. User info is cleared and the
	 * connectivity receiver unregistered before this activity finishes; with alsoFinish the
	 * welcome screen starts in a new task that clears the existing one, otherwise only this
	 * activity closes. The init flag and connection are reset afterwards, and profiler stats are
	 * printed last.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void logout(Activity from, boolean alsoFinish) {
		ChatCommands.loadUserInfo(null, null);
		
		QuatschaApp.unregisterConnectivityReceiver();
		from.finish();	    	

		if (alsoFinish) {
			Intent intent = new Intent(from, WelcomeActivity.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			from.startActivity(intent);
		}
		
    	SessionManager.getInstance().setInitSent(false);
    	ChatCommands.resetConnection();
    	MethodProfiler.printStats();
	}

	/**
	 * Has no null check, so a null sex makes the enum switch throw NullPointerException; values
	 * other than Male and Female give an empty string.
	 */
	public static String getSexShortName(User.Sex sex, Context ctx) {
		switch (sex) {
		case Male:
			return ctx.getString(R.string.system_sex_short_m);
		case Female:
			return ctx.getString(R.string.system_sex_short_f);
		default:
			return "";
		}
	}

	/**
	 * Uses the application context, so callers need none; null and any value other than Male or
	 * Female give "".
	 */
	public static String getSexAbbreviation(User.Sex sex) {
		if (sex == null) {
			return "";
		}
		switch (sex) {
		case Male:
			return QuatschaApp.getAppContext().getString(R.string.gender_male_abr);
		case Female:
			return QuatschaApp.getAppContext().getString(R.string.gender_female_abr);
		default:
			return "";
		}
	}
	
	/**
	 * Looks up the user's location entry in UserListCache and returns its name, or "" when none is
	 * cached.
	 */
	public static String getLookupName(int userid) {
		OptionItem lu = UserListCache.getInstance().getLocation(userid);
		if (lu != null) {
			return lu.name;
		}
		return "";
	}
	
	public static boolean isValidEmail(String email) {
		if (email == null) {
			return false;
		}
		int m = email.indexOf('@');
		int d = email.lastIndexOf('.');

		if (email.length() < 8) {
			return false;
		}
		if (m < 1) {
			return false;
		}
		if (d - m < 3) {
			return false;
		}
		if (m == -1 || d == -1) {
			return false;
		}
		if (d < m) {
			return false;
		}
		if (d > (email.length() - 3)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * The Date getters read the default time zone, and both fields are zero-padded into 24-hour
	 * HH:mm, so 9:05 becomes "09:05".
	 */
	public static String formatTime(long messageDate) {
		Date d = new Date(messageDate);
		String date = "" +
				(d.getHours() < 10 ? "0" + d.getHours() : d.getHours())
				+ ":"
				+ (d.getMinutes() < 10 ? "0" + d.getMinutes() : d.getMinutes());
		return date;
	}
	
	public static String formatShortDate(long todayNum, Calendar cal, long displayDate, Context ctx) {
		try {
			String sDate = "";
			cal.setTimeInMillis(displayDate);
			// Turns the instant into a local day number by adding the time zone offset before
			// dividing by one day; with an offset of +1 hour, 23:30 UTC becomes 00:30 local and
			// counts as the next day. todayNum must be computed the same way for nDays to count
			// calendar days, and the caller's Calendar is moved to displayDate as a side effect.
			long displayDateNo = (cal.getTimeZone().getOffset(displayDate) + displayDate) / (1000l*60*60*24);
			long nDays = todayNum - displayDateNo;
			
			// Same day shows hour and minute with only the minute padded, so 9:05 shows as "9:05".
			// One or two days back adds the weekday name; anything else, including future dates
			// where nDays is negative, falls to Android's relative-time string.
			if (nDays == 0) {
				sDate = cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
			} else if (nDays >= 1 && nDays < 3) {
				String dayName = "";
				switch (cal.get(Calendar.DAY_OF_WEEK)) {
				case Calendar.SUNDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datesunday); break; 
				case Calendar.MONDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datemonday); break;
				case Calendar.TUESDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datetuesday); break;
				case Calendar.WEDNESDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datewednesday); break;
				case Calendar.THURSDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datethursday); break;
				case Calendar.FRIDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datefriday); break;
				case Calendar.SATURDAY: dayName = QuatschaApp.getAppContext().getString(R.string.label_datesaturday); break;
				}
				sDate = dayName + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
			} else {
				sDate = "" + DateUtils.getRelativeTimeSpanString(ctx, displayDate);
			}
			
			return sDate;
		} catch (Exception e) {
			AppLog.error("shortDate " + e.toString(), e);
			return "";
		}
	}
	
	/**
	 * True when both calendars fall on the same calendar day (year, month and day of month).
	 */
	public static boolean isSameDay(Calendar firstCal, Calendar secondCal) {
		return firstCal.get(Calendar.YEAR) == secondCal.get(Calendar.YEAR) && firstCal.get(Calendar.MONTH) == secondCal.get(Calendar.MONTH) && firstCal.get(Calendar.DAY_OF_MONTH) == secondCal.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Compares minute, hour of day and day of month only, not month or year: 10:30 on 5 January
	 * and 10:30 on 5 February count as equal.
	 */
	public static boolean isSameMinuteHourDay(Calendar endCal, Calendar startCal) {
		return endCal.get(Calendar.MINUTE) == startCal.get(Calendar.MINUTE) && endCal.get(Calendar.HOUR_OF_DAY) == startCal.get(Calendar.HOUR_OF_DAY) && endCal.get(Calendar.DAY_OF_MONTH) == startCal.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Width in pixels from Display.getSize, so it follows the current rotation; the lint
	 * suppression covers getSize, which needs API 13.
	 */
	@SuppressLint("NewApi")
	public static int getScreenWidth(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    return size.x;
	}

	@SuppressLint("NewApi")
	public static int getScreenHeight(Activity act) {
		Display display = act.getWindowManager().getDefaultDisplay(); 
	    Point size = new Point();
	    display.getSize(size);
	    return size.y;
	}

	/**
	 * Subtracts the gaps between items (numItems - 1) and a margin on both sides of each item,
	 * then divides with truncation. At width 1080, spacing 8, margin 4 and 3 items: 1080 - 16 - 24
	 * = 1040, and 1040 / 3 = 346. numItems must be positive, as 0 throws ArithmeticException.
	 */
	public static int getGridItemWidth(Activity act, int numItems) {
		Resources res = act.getResources();
    	int itemL = (int) res.getDimension(R.dimen.peoplelistitem_spacing);
    	int itemR = (int) res.getDimension(R.dimen.peoplelistitem_margin);
		
		int width = getScreenWidth(act);
		return (width - (itemL * (numItems - 1)) - (itemR * (2*numItems))) / numItems;
	}
	
	/**
	 * Same without per-item margins: 1080 wide, spacing 8 and 2 items give (1080 - 8) / 2 = 536.
	 */
	public static int getListItemWidth(Activity act, int numItems) {
		Resources res = act.getResources();
    	int itemL = (int) res.getDimension(R.dimen.peoplelistitem_spacing);
		
		int width = getScreenWidth(act);
		return (width - (itemL * (numItems - 1))) / numItems;
	}
	
	/**
	 * Column count and spacing come from resources, so they can differ per screen configuration;
	 * the arithmetic matches getListItemWidth.
	 */
	public static int getContentGridItemWidth(Activity act) {
		Resources res = act.getResources();
		int c = res.getInteger(R.integer.contentlist_columncount);
    	int itemL = (int) res.getDimension(R.dimen.contentlist_spacing);
		
		int width = getScreenWidth(act);
		return (width - (itemL * (c - 1))) / c;
	}

	/**
	 * Same arithmetic with the folder-list column count and spacing resources.
	 */
	public static int getFolderGridItemWidth(Activity act) {
		Resources res = act.getResources();
		int c = res.getInteger(R.integer.choosefolderlist_columncount);
    	int itemL = (int) res.getDimension(R.dimen.choosefolderlist_spacing);
		
		int width = getScreenWidth(act);
		return (width - (itemL * (c - 1))) / c;
	}

	/**
	 * Same arithmetic with the content-chooser column count and spacing resources.
	 */
	public static int getChooseContentGridItemWidth(Activity act) {
		Resources res = act.getResources();
		int c = res.getInteger(R.integer.choosecontentlist_columncount);
    	int itemL = (int) res.getDimension(R.dimen.choosecontentlist_spacing);
		
		int width = getScreenWidth(act);
		return (width - (itemL * (c - 1))) / c;
	}
	
	/**
	 * Each teaser cell is the image size plus a quarter margin, and the row loses a margin plus
	 * half margin on each side; the number of whole cells that fit is doubled. At 1080 px, cell
	 * 104 and margins (16 + 8) * 2 = 48: (1080 - 48) / 104 = 9, so 18. It uses the display metrics
	 * width, not an Activity window.
	 */
	public static int getTeaserColumnCount(Context ctx) {
		Resources res = ctx.getResources();
		int imgst = res.getDimensionPixelSize(R.dimen.teaser_img_size) + res.getDimensionPixelSize(R.dimen.element_margin_quarter);
		int margins = (res.getDimensionPixelSize(R.dimen.element_margin) + res .getDimensionPixelSize(R.dimen.element_margin_half)) * 2;
		DisplayMetrics dm = res.getDisplayMetrics();
		
		return ((dm.widthPixels - margins) / imgst) * 2;
	}	
	
	/**
	 * Gives the image view a main-looper handler, shows the current user's avatar at medium size,
	 * and on click offers camera, gallery or album content; results come back to the fragment with
	 * request codes 1231, 1232 and 1233.
	 */
	public static void setupProfilePicPicker(final Fragment frag, QuatschaImageView img) {
		img.setThreadHandler(new Handler(Looper.getMainLooper()));
		showUserAvatar(SessionManager.getInstance().getUser(), img, 2);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// On server types 3 and 4 a private album with status -2 is built and its hint
				// counter read; while it is below 4, the click goes to openUploadSelect instead of
				// the list dialog.
				if (SessionManager.getInstance().getServerType() == 3 || SessionManager.getInstance().getServerType() == 4) {
					UGCAlbum album = new UGCAlbum();
					album.title = v.getResources().getString(R.string.albumname_private);
					album.status = -2;
					album.viewCount = 3;
					int n = AppConfig.getPreferences().getInt("uh" + album.status, 0);
					if (n < 4) {
						UIUtils.openUploadSelect(v.getContext(), album);
						return;
					}
				}

				// Item order must stay in step with the which cases below: 0 starts image capture,
				// 1 the gallery chooser, 2 the content chooser.
				String items[] = new String[] { frag.getString(R.string.upload_popup_pic), frag.getString(R.string.upload_buttonselect), frag.getString(R.string.upload_buttonalbum) };

				ListDialogBuilder dia = (new ListDialogBuilder())
					.setCancelable(true)
					.setItems(items)
					.setTitleRes(SessionManager.getInstance().getServerType() == 3 || SessionManager.getInstance().getServerType() == 4 ? R.string.profile_changeprofilepic_sex : R.string.profile_changeprofilepic)
					.setItemListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// A failure to start capture is printed and otherwise ignored, so
								// nothing else happens.
								try {
									MediaPicker.startImageCapture(frag, 1231);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return;
							case 1:
								// Gallery mode 2 with no album, started through the fragment so
								// the result returns there.
								UIUtils.chooseGalleryForFragment(frag, 1232, 2, null);
								return;
							case 2: {
								Intent intent = new Intent(frag.getActivity(), ChooseUGCContentActivity.class);
								frag.startActivityForResult(intent, 1233);
								return;
							}
							}
						}
					});
				dia.show(frag.getFragmentManager(), "camdia");
			}
		});
	}
	
	
	/**
	 * Prefers the measured height of the support action bar; it is 0 before layout, so then the
	 * theme's actionBarSize attribute is converted to pixels. Returns 0 when neither gives a
	 * value.
	 */
	public static int getActionBarHeight(AppCompatActivity act) {
        // Calculate ActionBar height
        TypedValue tv = new TypedValue();
        if (act.getSupportActionBar() != null) {
	        int h = act.getSupportActionBar().getHeight();
	        if (h != 0) {
	        	return h;
	        }
        }
        if (act.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, act.getResources().getDisplayMetrics());        
        }
        return 0;
    }
	
	public static boolean isSamsungLollipop() {
		// The manufacturer is matched case-insensitively and the SDK level must be 21 or 22.
		return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkVersionInRange(21, 22);
	}
	
	/**
	 * Both bounds are inclusive.
	 */
	private static boolean isSdkVersionInRange(int minVersion, int maxVersion) {
		return Build.VERSION.SDK_INT >= minVersion && Build.VERSION.SDK_INT <= maxVersion;
	}

	/**
	 * sets the tint of the friend icon based on the current friend state
	 * @param img to be updated
	 * @param res resources to get color constants
	 * @param isFriend friend state
	 */
	public static void setFriendIcon(ImageView img, Resources res, boolean isFriend) {
		Drawable origDrawable = ContextCompat.getDrawable(img.getContext(), R.drawable.ic_nd_social_friend);
		// Nothing changes on the view if the drawable cannot be loaded.
		if (origDrawable != null) {
			if (Build.VERSION.SDK_INT < 21) {
				// Below API 21 the drawable is wrapped so DrawableCompat.setTint can tint it.
				origDrawable = (Drawable) DrawableCompat.wrap(origDrawable);
			}
			// mutate gives this instance its own state, so the tint does not spill onto other
			// views using the same resource.
			Drawable newDrawable = origDrawable.mutate();
			
			if (isFriend) {
				DrawableCompat.setTint(newDrawable, res.getColor(R.color.violett));
			} else {
				DrawableCompat.setTint(newDrawable, res.getColor(R.color.grey));
			}
			
			img.setImageDrawable(newDrawable);
		}
	}
	
	/**
	 * From API 24 the two-argument call with FROM_HTML_MODE_LEGACY is used, which matches the
	 * older single-argument behaviour; the annotations silence lint for the version-split calls.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static Spanned fromHtmlCompat(String source) {
		
		if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
	}
	
	
}
