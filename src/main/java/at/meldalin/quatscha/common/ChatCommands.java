/*
 * Static helpers that send chat-server commands and typed requests for user relations, moderation,
 * groups, pokes and activity events. Most helpers build a ResponseListener that shows a server
 * error on failure; on success it updates the affected User or record, the local store or a shared
 * cache, posts an EventBus event and shows an in-app notice, and the request is followed by an
 * analytics event. State is shared through the SessionManager, EntityListCache and local store
 * singletons. The rest stores the GCM registration ID keyed to the app version, schedules the
 * half-daily news alarm, and tears down every session singleton in resetConnection.
 */
package at.meldalin.quatscha.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.events.FlagHolder;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.requests.ActivityEventIntRequest;
import at.meldalin.quatscha.requests.ActivityRequest;
import at.meldalin.quatscha.requests.ArrayRequest;
import at.meldalin.quatscha.requests.ConfigRequest;
import at.meldalin.quatscha.requests.CountRequest;
import at.meldalin.quatscha.requests.CounterRequest;
import at.meldalin.quatscha.requests.IdStringRequest;
import at.meldalin.quatscha.requests.IntAndIntArrayRequest;
import at.meldalin.quatscha.requests.IntBooleanRequest;
import at.meldalin.quatscha.requests.IntPairRequest;
import at.meldalin.quatscha.requests.IntRequest;
import at.meldalin.quatscha.requests.PagedListRequest;
import at.meldalin.quatscha.requests.GetUserInfoRequest;
import at.meldalin.quatscha.requests.StringIntRequest;
import at.meldalin.quatscha.requests.TupleRequest;
import at.meldalin.quatscha.requests.EmptyRequest2;
import at.meldalin.quatscha.requests.UserRequest;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.requests.UserSearchRequest;
import at.meldalin.quatscha.requests.VideoLinkRequest;
import at.meldalin.quatscha.entities.ActivityEventParticipant;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.PullNewsAlarmReceiver;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.net.gcm.RegistrationIntentService;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class ChatCommands {

	/**
	 * Returns a user through the listener, from the local cache and/or the network. With cacheOnly
	 * false the request goes out first, and a cached copy, if any, is also delivered at once, so
	 * the listener can fire twice. With cacheOnly true the network is asked only on a cache miss.
	 * For example, cacheOnly true with the user cached calls the listener once and returns false.
	 * With cacheOnly false and nothing cached, only the network is asked and its send result is
	 * returned.
	 */
	public static boolean sendUserRequest(int userId, boolean cacheOnly, boolean loadExtended, ResponseListener listener, Object tag) {
		boolean success = false;
		UserRequest request = new UserRequest(userId, loadExtended, listener, tag);

		// The request is sent before the cache lookup so the network fetch starts even when a
		// cached copy is about to be delivered synchronously below.
		if(!cacheOnly) {
			success = QuatschaApp.getNetworkManager().sendRequest(request);
		}

		User user = getUserFromCache(userId);
		if(user != null) {
			listener.onResponse(new ResponseEvent(request, user, true, !cacheOnly, 100, tag));
		} else if(cacheOnly) {
			success = QuatschaApp.getNetworkManager().sendRequest(request);
		}

		return success;
	}

	/**
	 * Looks the user up under the current server's ID. It returns null when no server is set, when
	 * the store has no entry, or when the lookup throws; exceptions are only logged.
	 */
	public static User getUserFromCache(int userId) {
		try {
			if(SessionManager.getInstance().getServer() != null) {
				return QuatschaApp.getLocalStore().getUser(SessionManager.getInstance().getServer().getServerId(), userId);
			}
		} catch(Exception e) {
			AppLog.error("getUserFromCache", e);
		}

		return null;
	}

	public static boolean searchUsers(int startIndex, UserSearch search, int searchId, boolean loadPinned, int searchPageSize, ResponseListener listener, Object tag) {
		UserSearchListRequest request = new UserSearchListRequest(startIndex, search, searchId, loadPinned, searchPageSize, listener, tag);

		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean searchUsersAsync(UserSearch search, ResponseListener listener, Object tag) {
		UserSearchRequest request = new UserSearchRequest(search, listener, tag);

		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean loadUserList(ResponseListener listener, Object tag, int searchId, int limit) {
		PagedListRequest request = new PagedListRequest(searchId, limit, listener, tag);

		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	/**
	 * A null tag is replaced by a fresh Object, so every request carries a non-null tag that
	 * differs from every other call's.
	 */
	public static boolean loadUserInfo(ResponseListener listener, Object tag) {
		Object key = tag == null ? new Object() : tag;
		EmptyRequest2 request = new EmptyRequest2(listener, key);

		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	public static boolean loadUgcContent(UGCContent item, ResponseListener listener, Object tag, int bucketId, int numImagesLoaded, boolean loadGroupContent) {
		Object key = tag == null ? new Object() : tag;
		VideoLinkRequest request = new VideoLinkRequest(item, bucketId, numImagesLoaded, loadGroupContent, listener, key);

		return QuatschaApp.getNetworkManager().sendRequest(request);
	}

	/**
	 * Nothing is sent or tracked unless the billing check passes. On success the user is marked,
	 * persisted with the store code 8 and broadcast, and the entity list is rebuilt.
	 */
	public static void addFriend(final User user, FragmentActivity activity) {
		if(UIUtils.checkBillingFeature(9, activity, activity.getSupportFragmentManager())) {
			ResponseListener listener = new ResponseListener() {
				@Override
				public void onResponse(ResponseEvent response) {
					if(response.isError()) {
						String message = QuatschaApp.getAppContext().getString(R.string.cmd_friend_add_not_ok_res, user.getNickname());
						UIUtils.showServerError(response, message);
					} else {
						user.setMarked(true);
						QuatschaApp.getLocalStore().insertOrUpdateUser(SessionManager.getInstance().getServerId(), user, 8);
						EventBus.getDefault()
								.post(new UserFieldCopier(2, user));

						// The reset comes before the refresh so the refresh starts from an emptied
						// cache rather than merging into stale entries.
						EntityListCache.getInstance().reset();
						EntityListCache.getInstance().requestRefresh(0);
					}
				}
			};

			ServerHelper.sendCommand("/fron " + user.getNickname(), -1, listener, 0);
			QuatschaApp.trackEvent("profile", "addFriend", "", 0L);
		}
	}

	/**
	 * Mirror of addFriend without the billing check: on success the mark is cleared, the user is
	 * persisted with store code 9, and the same cache reset and refresh follow.
	 */
	public static void removeFriend(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_friend_del_not_ok_res), user.getNickname());
					UIUtils.showServerError(response, message);
				} else {
					user.setMarked(false);
					QuatschaApp.getLocalStore().insertOrUpdateUser(SessionManager.getInstance().getServerId(), user, 9);
					EventBus.getDefault()
							.post(new UserFieldCopier(2, user));

					EntityListCache.getInstance().reset();
					EntityListCache.getInstance().requestRefresh(0);
				}
			}
		};

		ServerHelper.sendCommand("/froff " + user.getNickname(), -1, listener, 0);
		QuatschaApp.trackEvent("profile", "removeFriend", "", 0L);
	}

	/**
	 * Only the first reason string is used; further varargs are ignored. On success the user is
	 * hidden, persisted with code 8 and broadcast with field code 22.
	 */
	public static void blockUser(final User user, String... reason) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_block_not_ok_res), user.getNickname());
					UIUtils.showServerError(response, message);
				} else {
					user.setHidden(true);
					QuatschaApp.getLocalStore().insertOrUpdateUser(SessionManager.getInstance().getServerId(), user, 8);
					EventBus.getDefault()
							.post(new UserFieldCopier(22, user));

					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_block_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		// With reason "spam" the command becomes "/blon <nick> spam". With no reason it is just
		// "/blon <nick>", with no trailing space.
		String args = "";
		if(reason.length > 0) {
			args = " " + reason[0];
		}

		ServerHelper.sendCommand("/blon " + user.getNickname() + args, -1, listener, 0);
		QuatschaApp.trackEvent("profile", "blockUser", "", 0L);
	}

	public static void unblockUser(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unblock_not_ok_res), user.getNickname());
					UIUtils.showServerError(response, message);
				} else {
					user.setHidden(false);
					QuatschaApp.getLocalStore().insertOrUpdateUser(SessionManager.getInstance().getServerId(), user, 9);
					EventBus.getDefault()
							.post(new UserFieldCopier(22, user));

					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unblock_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		ServerHelper.sendCommand("/bloff " + user.getNickname(), -1, listener, 0);
		QuatschaApp.trackEvent("profile", "removeBlock", "", 0L);
	}

	/**
	 * The text is sent verbatim after "/col". Only the session user's level field is updated, to
	 * colorRef, and only after the server accepts.
	 */
	public static void changeColor(String text, final int colorRef) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					UIUtils.showServerError(response);
				} else {
					// If no session user exists at response time, the change is not applied
					// locally and no success notice is shown.
					if(SessionManager.getInstance().getUser() != null) {
						SessionManager.getInstance().getUser().level = colorRef;
						InAppNotificationView.InAppNotifier.show(R.string.editprofile_changecolorsuccess);
					}
				}
			}
		};

		String args = "/col " + text;
		ServerHelper.sendCommand(args, -1, listener, 0);
		QuatschaApp.trackEvent("profile", "changecolor", "", 0L);
	}

	/**
	 * Kick has no local state to update; success only shows a confirmation naming the user.
	 */
	public static void kickUser(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_kick_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		String args = "/k " + user.getNickname();
		ServerHelper.sendCommand(args, -1, listener, 0);
		QuatschaApp.trackEvent("profile", "kick", "", 0L);
	}

	public static void ungagUser(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_ungag_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		// Ungag is sent as the gag command with a trailing argument of 0, not as a separate
		// command.
		String args = "/gag " + user.getNickname() + " 0";
		ServerHelper.sendCommand(args, -1, listener, 0);
		QuatschaApp.trackEvent("profile", "ungag", "", 0L);
	}

	public static void unquietUser(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_unquiet_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		String args = "/unquiet " + user.getNickname();
		ServerHelper.sendCommand(args, -1, listener, 0);
		QuatschaApp.trackEvent("profile", "unquiet", "", 0L);
	}

	/**
	 * No command is sent here and no analytics event is tracked. Only the listener is prepared and
	 * handed to the popup, which decides what is sent.
	 */
	public static void quietUser(final User user, Context context) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_quiet_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		// The popup receives only the nickname and the listener, so any extra parameters come from
		// the popup itself.
		DialogUtils.showQuietPopup(user.getNickname(), context, listener);
	}

	public static void gagUser(final User user, Context context) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					String messageRes = String.format(QuatschaApp.getAppContext().getString(R.string.cmd_gag_res), user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		DialogUtils.showGagPopup(user.getNickname(), context, listener);
	}

	public static void setRoomTopic(final int roomId, final String topic) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					// The new topic is kept in the entity's description field, and only once the
					// server accepts it.
					BackgroundLoader.getInstance().getEntity(roomId).description = topic;

					InAppNotificationView.InAppNotifier.show(R.string.roomoption_desc_success);
				}
			}
		};

		// The topic is appended unescaped, so any spaces or slashes in it go to the server as part
		// of the command text.
		String args = "/settopic " + topic;
		ServerHelper.sendCommand(args, -1, listener, 0);
		QuatschaApp.trackEvent("roomoptions", "setroomdesc", "", 0L);
	}

	/**
	 * Only a notification follows success; no cached image state is changed here.
	 */
	public static void hideLiveUgc(int imageid) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.manageimage_hideliveerror);
					UIUtils.showServerError(response, message);
				} else {
					InAppNotificationView.InAppNotifier.show(R.string.manageimage_hidelivesuccess);
				}
			}
		};

		ServerHelper.sendCommand("/hidelive " + imageid, -1, listener, 0);
		QuatschaApp.trackEvent("ugcdetail", "hide", "", 0L);
	}

	/**
	 * On success, bit 2 of flags is set or cleared on every record that collectFeatured returns
	 * for the group. The records are changed in place, with no store write or event.
	 */
	public static void setGroupNotification(final int groupId, final boolean on) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					if(on) {
						// For example, flags 5 become 7 when switched on; when switched off, 7
						// becomes 5 and 5 stays 5.
						Iterator<UserRecord> iterator = EntityListCache.getInstance().collectFeatured(groupId).iterator();
						while(iterator.hasNext()) {
							iterator.next().flags |= 2;
						}

						InAppNotificationView.InAppNotifier.show(R.string.groupoption_notification_on);
					} else {
						Iterator<UserRecord> iterator = EntityListCache.getInstance().collectFeatured(groupId).iterator();
						while(iterator.hasNext()) {
							iterator.next().flags &= ~2;
						}

						InAppNotificationView.InAppNotifier.show(R.string.groupoption_notification_off);
					}
				}
			}
		};

		IntBooleanRequest request = new IntBooleanRequest(groupId, on, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		// The boolean is concatenated into the label, giving "setgroupnotificationtrue" or
		// "setgroupnotificationfalse".
		QuatschaApp.trackEvent("groupoptions", "setgroupnotification" + on, "", 0L);
	}

	/**
	 * Sends pid and pmessage as a ConfigRequest. On success each record collected for the group
	 * gets userId set to pid and nickname set to pmessage, and a FlagHolder event for the group
	 * follows.
	 */
	public static void changeGroupParameter(final int groupId, final int pid, final String pmessage) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					// Every collected record receives the same two values; records not returned by
					// collectFeatured are left unchanged.
					for(UserRecord user : EntityListCache.getInstance().collectFeatured(groupId)) {
						user.userId = pid;
						user.nickname = pmessage;
					}
					// The group's screens show the name the server accepted.
					EventBus.getDefault().post(new FlagHolder(false, groupId));

					InAppNotificationView.InAppNotifier.show(R.string.groupoption_changedparameter);
				}
			}
		};

		ConfigRequest request = new ConfigRequest(groupId, pid, pmessage, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("groupoptions", "changegroupparameter", "", 0L);
	}

	/**
	 * Success only shows a notice; no cache entry for the room is removed here.
	 */
	public static void deleteRoom(final int groupId) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					InAppNotificationView.InAppNotifier.show(R.string.roomoption_deleteroom);
				}
			}
		};

		IntRequest request = new IntRequest(groupId, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("roomoptions", "deleteroom", "", 0L);
	}

	/**
	 * The whole ID array is sent in one request, so the single notice on success covers every user
	 * listed.
	 */
	public static void throwUsers(final int groupId, final int[] users) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					InAppNotificationView.InAppNotifier.show(R.string.groupoption_throwuser_success);
				}
			}
		};

		IntAndIntArrayRequest request = new IntAndIntArrayRequest(groupId, users, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("groupoptions", "throwuser", "", 0L);
	}

	/**
	 * Unlike the other command helpers, this passes the caller's room ID instead of -1 and a null
	 * tag. It reports errors only; success is silent and untracked.
	 */
	public static void sendRawCommand(int roomId, String command) {
		ServerHelper.sendCommand(command, roomId, new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent event) {
				if(event.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(event, message);
				}
			}
		}, null);
	}

	/**
	 * Same error-only handling as sendRawCommand, but the command and room travel as a
	 * StringIntRequest rather than through ServerHelper.
	 */
	public static void sendRoomCommand(int roomId, String command) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent event) {
				if(event.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(event, message);
				}
			}
		};

		StringIntRequest request = new StringIntRequest(command, roomId, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
	}

	/**
	 * On success the session user's profile image is updated with picid, and only if a session
	 * user still exists.
	 */
	public static void deleteProfilePic(final int picid) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					if(SessionManager.getInstance().getUser() != null) {
						SessionManager.getInstance().getUser().updateProfileImage(picid);
						InAppNotificationView.InAppNotifier.show(R.string.profilepic_success);
					}
				}
			}
		};

		GetUserInfoRequest request = new GetUserInfoRequest(picid, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
	}

	/**
	 * Returns without effect when no one is logged in. If a profile picture is required and the
	 * own profile image ID is zero or negative, only the dialog offering to edit the profile is
	 * shown and no poke is sent. Otherwise the billing checks decide.
	 */
	public static void pokeUser(final User user, final AppCompatActivity activity, boolean needsProfilePic) {
		if(SessionManager.getInstance().getUser() == null) {
			return;
		}

		// An image ID of zero or below is treated as having no profile picture.
		if(SessionManager.getInstance().getUser().getProfileImage() <= 0 && needsProfilePic) {
			new YesNoDialogFragment.YesNoDialogBuilder().setTitleRes(R.string.users_tab_poked).setMessageRes(R.string.poke_noprofilepic).setNegativeRes(R.string.cancel)
					.setPositiveRes(R.string.poke_setprofilepic).setPositiveListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					UIUtils.openEditProfile(activity);
					QuatschaApp.trackEvent("poke", "setProfilePic", "", 0L);
				}
			}).show(activity.getSupportFragmentManager(), "pokepic");
			QuatschaApp.trackEvent("poke", "noProfilePic", "", 0L);
		} else {
			// Both checks run every time, because each result is stored before the condition is
			// tested, so feature 13 is checked even when feature 12 fails.
			boolean pokeFeatureUserChoice = UIUtils.checkBillingFeature(12, activity, activity.getSupportFragmentManager(), needsProfilePic);
			boolean pokeFeatureAll = UIUtils.checkBillingFeature(13, activity, activity.getSupportFragmentManager());

			// With needsProfilePic false, feature 13 passing alone is enough. With it true, both
			// must pass. Feature 13 failing always blocks the poke.
			if(pokeFeatureAll && (pokeFeatureUserChoice || !needsProfilePic)) {
				//send poke
				ResponseListener listener = new ResponseListener() {
					@Override
					public void onResponse(ResponseEvent response) {
						if(response.isError()) {
							String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
							UIUtils.showServerError(response, message);
						} else {
							user.setWatched(true);

							EventBus.getDefault()
									.post(new UserFieldCopier(50, user));

							String messageRes = QuatschaApp.getAppContext().getString(R.string.profile_setpoke, user.getNickname());
							InAppNotificationView.InAppNotifier.showGreen(messageRes);
						}
					}
				};

				// The second argument selects the operation: 1 here, 2 in unsetPoke and 3 in
				// ignorePoke, all on the same request type.
				IntPairRequest request = new IntPairRequest(user.getUserId(), 1, listener, null);
				QuatschaApp.getNetworkManager().sendRequest(request);
				QuatschaApp.trackEvent("poke", "setPoke", "", 0L);
			}
		}
	}

	/**
	 * Clears the watched flag after the server accepts, and broadcasts with the same field code 50
	 * that pokeUser uses.
	 */
	public static void unsetPoke(final User user) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					user.setWatched(false);

					EventBus.getDefault()
							.post(new UserFieldCopier(50, user));

					String messageRes = QuatschaApp.getAppContext().getString(R.string.profile_unsetpoke, user.getNickname());
					InAppNotificationView.InAppNotifier.showGreen(messageRes);
				}
			}
		};

		IntPairRequest request = new IntPairRequest(user.getUserId(), 2, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("poke", "unsetPoke", "", 0L);
	}

	/**
	 * Gated by the same billing feature 13 as pokeUser. On success the user is unpinned and
	 * broadcast with field code 100; no notice is shown.
	 */
	public static void ignorePoke(final User user, AppCompatActivity activity) {
		if(UIUtils.checkBillingFeature(13, activity, activity.getSupportFragmentManager())) {
			ResponseListener listener = new ResponseListener() {
				@Override
				public void onResponse(ResponseEvent response) {
					if(response.isError()) {
						String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
						UIUtils.showServerError(response, message);
					} else {
						user.setPinned(false);

						EventBus.getDefault()
								.post(new UserFieldCopier(100, user));
					}
				}
			};

			IntPairRequest request = new IntPairRequest(user.getUserId(), 3, listener, null);
			QuatschaApp.getNetworkManager().sendRequest(request);
			QuatschaApp.trackEvent("poke", "ignorePoke", "", 0L);
		}
	}

	/**
	 * The flag is sent to the server and also decides the local cleanup. Either way, success shows
	 * the notice and posts a ToggleHolder(true).
	 */
	public static void deleteActivityEvent(int eventId, final int bucketId, boolean delete) {
		// Copied into a final local so the anonymous listener can capture it.
		final boolean deleteLocally = delete;
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					// Only when deleting is the paged bucket dropped from MessageCache and the
					// entity list refreshed.
					if(deleteLocally) {
						MessageCache.getInstance().removePagedBucket(bucketId);
						EntityListCache.getInstance().requestRefresh(0);
					}

					InAppNotificationView.InAppNotifier.show(R.string.activityevent_deleted);
					EventBus.getDefault().post(new ToggleHolder(true));
				}
			}
		};

		ActivityEventIntRequest request = new ActivityEventIntRequest(eventId, deleteLocally, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("activityevent", "delete", "", 0L);
	}

	public static void reportActivityEvent(int eventId, String notes) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else {
					InAppNotificationView.InAppNotifier.show(R.string.activityevent_reported);
				}
			}
		};

		IdStringRequest request = new IdStringRequest(eventId, notes, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("activityevent", "report", "", 0L);
	}

	/**
	 * The singular notice is chosen only when exactly one ID was sent; an empty array gets the
	 * plural notice.
	 */
	public static void inviteToActivityEvent(final int eventId, final int[] userIds) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else if(userIds.length == 1) {
					InAppNotificationView.InAppNotifier.show(R.string.activityevent_invitationsend_s);
				} else {
					InAppNotificationView.InAppNotifier.show(R.string.activityevent_invitationsend);
				}
			}
		};

		ArrayRequest request = new ArrayRequest(eventId, userIds, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("activityevent", "invite", "", 0L);
	}

	/**
	 * On success, action 1 sets status2 to 3, action 2 sets it to 4, and action 3 sets it to 0
	 * with a notice and a ToggleHolder(true). Any other action changes nothing locally.
	 */
	public static void manageActivityParticipant(final ActivityEventParticipant participant, final int action, String text) {
		ResponseListener listener = new ResponseListener() {
			@Override
			public void onResponse(ResponseEvent response) {
				if(response.isError()) {
					String message = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
					UIUtils.showServerError(response, message);
				} else if(action == 1) {
					participant.status2 = 3;
					EventBus.getDefault().post(new UserFieldCopier(296, participant));
				} else if(action == 2) {
					participant.status2 = 4;
					EventBus.getDefault().post(new UserFieldCopier(296, participant));
				} else if(action == 3) {
					InAppNotificationView.InAppNotifier.show(R.string.activityevent_cancelinvitation);
					participant.status2 = 0;
					EventBus.getDefault().post(new UserFieldCopier(296, participant));
					EventBus.getDefault().post(new ToggleHolder(true));
				}
			}
		};

		TupleRequest request = new TupleRequest(participant.eventId, participant.getUserId(), action, text, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		// The action number is appended to the label, giving "manage1", "manage2" and so on.
		QuatschaApp.trackEvent("activityevent", "manage" + action, "", 0L);
	}

	/**
	 * This and the next two helpers take the caller's listener unchanged, so error display and any
	 * local update are left to the caller.
	 */
	public static void showInterestInActivityEvent(int eventId, ResponseListener listener) {
		CountRequest request = new CountRequest(eventId, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("activityevent", "showinterest", "", 0L);
	}

	public static void cancelActivityEvent(int eventId, ResponseListener listener) {
		CounterRequest request = new CounterRequest(eventId, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
		QuatschaApp.trackEvent("activityevent", "cancel", "", 0L);
	}

	public static void sendActivityEventCommand(int command, ResponseListener listener) {
		ActivityRequest request = new ActivityRequest(command, listener, null);
		QuatschaApp.getNetworkManager().sendRequest(request);
	}

	/**
	 * Reads a count, then, only when it is positive, a server ID followed by that many ServerUser
	 * records, which must appear in this order in the stream. Each record is stamped with the
	 * server ID in customer before the list is saved.
	 */
	public static void readServerUsers(MessageCodec codec) throws IOException {
		int count = codec.readInt();
		// With a count of zero or less, no server ID is read and the store is not touched, so only
		// four bytes' worth of int is consumed.
		if(count > 0) {
			int serverId = codec.readInt();

			ArrayList<ServerUser> list = new ArrayList<ServerUser>(count);
			for(int i = 0; i < count; i++) {
				ServerUser suser = new ServerUser(15136, codec, i);
				// Each record is tied to the server ID read once before the loop, since the
				// records are built from the codec alone.
				suser.customer = serverId;
				list.add(suser);
			}

			QuatschaApp.getLocalStore().saveServerUsers(list);
		}
	}

	/**
	 * Starts the registration service only when readGcmRegId yields an empty string, which covers
	 * a missing ID and one saved by another app version. Any exception is logged, not thrown.
	 */
	public static void registerGcmInBackground(final Context context) {
		try {
			String regid = readGcmRegId(context);

			if(TextUtils.isEmpty(regid)) {
				startGcmRegistrationService(context);
			} else {
				AppLog.info("Got registrationid already: " + regid);
			}
		} catch(Exception e) {
			AppLog.error("getgcm", e);
		}
	}

	private static void startGcmRegistrationService(Context context) {
		try {
			Intent intent = new Intent(context, RegistrationIntentService.class);
			context.startService(intent);
		} catch(Exception e) {
			AppLog.error("registerInBackground", e);
			QuatschaApp.trackEvent("checkPlayServices", "registererror", "", 0L);
		}
	}

	/**
	 * Stores the ID together with the current versionCode, which readGcmRegId later compares
	 * against.
	 */
	public static void saveGcmRegId(String regId) {
		final SharedPreferences prefs = AppConfig.getPreferences();
		int appVersion = AppConfig.versionCode;
		AppLog.info("Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gcm_regid", regId);
		editor.putInt("gcm_v", appVersion);
		// apply writes asynchronously, so a read right after this call sees the in-memory values
		// rather than waiting for disk.
		editor.apply();
	}

	/**
	 * The empty ID makes readGcmRegId return early, so the next registerGcmInBackground call
	 * starts the service again.
	 */
	public static void clearGcmRegId() {
		SharedPreferences.Editor editor = AppConfig.getPreferences().edit();
		editor.putString("gcm_regid", "");
		editor.putInt("gcm_v", 0);
		editor.apply();
	}

	/**
	 * Returns the stored ID, or an empty string when none is stored or it was saved under a
	 * different versionCode.
	 */
	private static String readGcmRegId(final Context context) {
		final SharedPreferences prefs = AppConfig.getPreferences();

		String registrationId = prefs.getString("gcm_regid", "");
		// The emptiness check comes first, so a cleared entry returns empty before the version is
		// looked at.
		if(registrationId.isEmpty()) {
			AppLog.info("Registration not found.");
			return "";
		}

		// A registration ID saved by another app version is treated as missing.
		int registeredVersion = prefs.getInt("gcm_v", Integer.MIN_VALUE);
		if(registeredVersion != AppConfig.versionCode) {
			AppLog.info("App version changed.");
			return "";
		}

		return registrationId;
	}

	/**
	 * Unlike readGcmRegId, this returns the raw stored value without checking the app version.
	 */
	public static String getSavedGcmRegId() {
		final SharedPreferences prefs = AppConfig.getPreferences();

		return prefs.getString("gcm_regid", "");
	}

	/**
	 * Sets an inexact repeating wake-up alarm for PullNewsAlarmReceiver. The first firing comes
	 * half a day after now on the elapsed-realtime clock, and it repeats every half day. Failures
	 * are only logged.
	 */
	public static void scheduleNewsAlarm(Context context) {
		try {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, PullNewsAlarmReceiver.class);

			// Request code 0 with no flags gives the same PendingIntent on each call, so
			// rescheduling replaces the earlier alarm rather than adding one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_DAY, AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
		} catch(Exception e) {
			AppLog.error("", e);
		}
	}

	/**
	 * Tears down the session, the network connection and every cache and manager singleton, then
	 * clears the local store and the polling settings. The network reset may fail without stopping
	 * the rest.
	 */
	public static void resetConnection() {
		AppLog.info("RESET CONNECTION!!!!");
		// Sets the session start 1,200,000 ms plus 1,000 ms, that is 20 minutes and 1 second,
		// after the current time.
		AppConfig.sessionStartTime = System.currentTimeMillis() + 1200000L + 1000L;

		SessionManager.destroy();
		// A failing network reset is caught here so the cache teardown below still runs.
		try {
			QuatschaApp.getNetworkManager().resetNetIo();
		} catch(Exception e) {
			AppLog.error("", e);
		}

		BillingManager.resetInstance();
		NewsManager.resetInstance();
		ContentCache.resetInstance();
		UserAlbumListCache.resetInstance();
		CategoryManager.reset();
		ActivityEventCache.clearCache();
		BillingInfoCache.clearCache();

		UserListCache.clearInstance();
		MessageCache.destroy();
		EntityListCache.destroyInstance();
		BackgroundLoader.release();
		SettingsManager.resetInstance();

		NotificationQueue.destroy();

		UserSearch.clearCaches();

		QuatschaApp.getLocalStore().clear();

		// The poll interval and counter go back to zero, and debug mode is switched off, as the
		// last steps of the reset.
		AppConfig.pollIntervalSec = 0;
		AppConfig.pollCounter = 0;
		AppConfig.isDebugMode = false;
	}
}
