/*
 * Shows a one-to-one message thread with the partner whose id comes from the fragment arguments,
 * built from a message list, a collapsible detail header, a typing indicator and an
 * EnterMessageView input. onStart registers on the default EventBus, binds the input view to the
 * partner id, asks MessageCache for older messages and sends a user request. onResponse then
 * stores the partner, fills the header through showPartner and passes a status (cached, or fetched
 * with ActivityListRequest2) to the input view through applyStatus. EventBus handlers matched
 * against the partner id append messages, refresh the adapter and show or hide the typing
 * indicator. onStop undoes both registrations made in onStart, so the two methods must stay
 * paired.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HorizontalProfilePicListActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.CommonInterestsDialog;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserStatus;
import at.meldalin.quatscha.events.CountFlagHolder;
import at.meldalin.quatscha.events.ItemListHolder;
import at.meldalin.quatscha.events.RangeHolder;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ActivityListRequest2;
import at.meldalin.quatscha.requests.StringIntIdRequest;
import at.meldalin.quatscha.requests.UserRequest;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ChatMessageAdapter;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.PrivateMessageWritingView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.UserProfileShortView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * onInputStarted and onInputFinished are the MessageViewListener callbacks; this fragment is
 * passed to enterMessageView.bind, and it also calls onInputStarted itself to collapse the header.
 */
public class PrivateMessageFragment extends BaseFragment implements EnterMessageView.MessageViewListener {
	/**
	 * Read from the arguments in each onStart, with -1 when the key is absent; the ItemListHolder,
	 * RangeHolder and CountFlagHolder handlers ignore events whose id field differs from it.
	 */
	private int partnerUserId;
	/**
	 * Stays null until a UserRequest response arrives, and may be null after it when the response
	 * has no user; the menu, the long-click dialog, the not-interested dialog and applyStatus
	 * check for null first.
	 */
	private User partnerUser;

	private View detailSticky;
	private View summarySticky;
	/**
	 * Starts true; onInputStarted clears it and hides detailSticky, and expandDetails sets it
	 * again and shows detailSticky. The summary click and the fling handler read it to decide
	 * which of the two to call.
	 */
	private boolean detailsExpanded = true;
	private PrivateMessageWritingView writingView;
	private Button notInterestedButton;
	private View emptyView;
	private ChatMessageListView messageList;
	private ChatMessageAdapter adapter;

	private EnterMessageView enterMessageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_privatemessage, container, false);

		detailSticky = v.findViewById(R.id.privatemessage_detailsticky);
		summarySticky = v.findViewById(R.id.privatemessage_summarysticky);
		// Works as a toggle: while the details are expanded a tap collapses them through
		// onInputStarted, otherwise it expands them.
		summarySticky.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (detailsExpanded) {
					onInputStarted();
				} else {
					expandDetails();
				}
			}
		});

		writingView = (PrivateMessageWritingView) v.findViewById(R.id.privatemessage_writing);
		notInterestedButton = (Button) v.findViewById(R.id.privatemessage_notinterested);

		emptyView = v.findViewById(R.id.privatemessage_empty);

		messageList = (ChatMessageListView) v.findViewById(R.id.privatemessage_msglist);
		messageList.setLoadingView(R.layout.view_chatroom_loadingheader);
		// When the list asks for more, older messages for the current partnerUserId are requested
		// from MessageCache.
		messageList.setChatMessageListener(new ChatMessageListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				MessageCache.getInstance().requestOlder(partnerUserId);
			}
		});

		adapter = new ChatMessageAdapter(getActivity());
		messageList.setAdapter(adapter);
		// A fling collapses the header only while it is expanded and then returns true to consume
		// the gesture; otherwise it returns false.
		final GestureDetector gd = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				if (detailsExpanded) {
					onInputStarted();
					result = true;
				}
				return result;
			}
		});

		// The detector's result is returned as-is, so when no collapse happened the touch is not
		// consumed.
		messageList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return gd.onTouchEvent(motionEvent);
			}
		});

		// Uses the same two tags under which the long-click dialog and the not-interested dialog
		// are shown further down.
		removeFragment("userdiag");
		removeFragment("notinterested");

		messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				boolean result = false;
				// The row id l, not the position i, is cast to int and used to look up the
				// message.
				final ChatEntry entry = adapter.getMessage((int) l);
				// The menu opens only when the partner is loaded, the entry exists and has a user
				// id above zero; otherwise false is returned and the long click is not consumed.
				if (partnerUser != null && entry != null && entry.getUserId() > 0) {
					// The order of these three items must match the cases in the listener below: 0
					// reports the message, 1 opens partnerUser's profile, 2 puts "@username " into
					// the input field, replacing its text.
					String[] items = new String[3];
					items[0] = getString(R.string.report_message);
					items[1] = getString(R.string.entermsg_contextmenu_profile);
					items[2] = "@" + entry.getUsername();

					final ListDialogFragment.ListDialogBuilder builder = new ListDialogFragment.ListDialogBuilder();
					builder.setCancelable(true).setItems(items).setItemListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							switch (i) {
								case 0:
									reportMessage(entry.getMessage(), entry.getTimestamp(), entry.getUsername(), entry.getUserId());
									break;
								case 1:
									UIUtils.openProfile(getActivity(), partnerUser.getUserId());
									break;
								case 2:
									enterMessageView.setText("@" + entry.getUsername() + " ");
									break;
							}
						}
					}).show(getFragmentManager(), "userdiag");

					result = true;
				}

				return result;
			}
		});

		// server types 3 and 4 show the user type instead of the common interests
		if (SessionManager.getInstance().getServerType() == 3 ||
				SessionManager.getInstance().getServerType() == 4) {
			// showPartner later replaces this background with the partner's own color resource
			// under the same server-type check.
			detailSticky.findViewById(R.id.pm_detail_userinterests).
					setBackgroundColor(getResources().
							getColor(R.color.orange));
		}


		// The listeners above read enterMessageView only when they fire, so assigning it after
		// them is enough.
		enterMessageView = (EnterMessageView) v.findViewById(R.id.privatemessage_entermessage);

		messageList.requestFocus();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		// EventBus registration comes before the cache load and the user request, so this fragment
		// is already subscribed to any events those calls post.
		super.onStart();

		if (enterMessageView != null) {
			enterMessageView.registerEventBus();
		}

		EventBus.getDefault().register(this);

		partnerUserId = getArguments().getInt("a.c.pm_partner_user_id", -1);
		// connector and its request ids come from BaseFragment; the same connector is used for the
		// user request below.
		enterMessageView.bind(this, connector, 1, partnerUserId);

		// Both the prefilled text and the open-keyboard flag are removed from the arguments after
		// use, so a later onStart of the same fragment neither reopens the keyboard nor inserts
		// the text again.
		if (getArguments().getBoolean("a.c.openkb", false)) {
			if (!TextUtils.isEmpty(getArguments().getString("a.c.msg"))) {
				enterMessageView.setText(getArguments().getString("a.c.msg"));
				getArguments().remove("a.c.msg");
			}
			enterMessageView.showKeyboard();
			getArguments().remove("a.c.openkb");
		}

		MessageCache.getInstance().loadOlderMessages(partnerUserId);

		// The answer arrives in onResponse as a UserRequest response.
		ChatCommands.sendUserRequest(partnerUserId, false, false, connector, connector.nextRequestId());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The banner is set up on every resume and removed in onPause, keeping the two calls
		// paired.
		UIUtils.setupBannerAd(getActivity(), "pmdialog");
	}

	@Override
	public void onPause() {
		UIUtils.removeBannerAd(getActivity());
		super.onPause();
	}

	@Override
	public void onStop() {
		// Undoes both registrations made in onStart.
		super.onStop();

		if (enterMessageView != null) {
			enterMessageView.unregisterEventBus();
		}

		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (enterMessageView != null) {
			// Runs after onStop has already unregistered the input view from the event bus.
			enterMessageView.release();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.info("onActivityResult Fragment ");
		// Only request codes 1231, 1232 and 1233 are forwarded to the input view; any exception it
		// throws is logged, not propagated, and other codes are ignored.
		switch (requestCode) {
			case 1231:
			case 1232:
			case 1233: {
				try {
					enterMessageView.onActivityResult(requestCode, resultCode, data);
				} catch (Exception e) {
					AppLog.error("activityRes", e);
				}
			}
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UIUtils.updateBannerVisibility(newConfig, getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.pmdialog, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (menu != null) {
			// With a partner loaded, report is shown and exactly one of block or unblock is
			// visible, chosen by isHidden; without a partner, all three items are hidden, each
			// behind a null check.
			if (partnerUser != null) {
				menu.findItem(R.id.menu_pmdialog_report).setVisible(true);

				if (partnerUser.isHidden()) {
					menu.findItem(R.id.menu_pmdialog_block).setVisible(false);
					menu.findItem(R.id.menu_pmdialog_unblock).setVisible(true);
				} else {
					menu.findItem(R.id.menu_pmdialog_block).setVisible(true);
					menu.findItem(R.id.menu_pmdialog_unblock).setVisible(false);
				}
			} else {
				if (menu.findItem(R.id.menu_pmdialog_block) != null) {
					menu.findItem(R.id.menu_pmdialog_block).setVisible(false);
				}

				if (menu.findItem(R.id.menu_pmdialog_unblock) != null) {
					menu.findItem(R.id.menu_pmdialog_unblock).setVisible(false);
				}

				if (menu.findItem(R.id.menu_pmdialog_report) != null) {
					menu.findItem(R.id.menu_pmdialog_report).setVisible(false);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each of the four handled ids returns true; every other id goes to the superclass.
		if (item.getItemId() == R.id.menu_pmdialog_delete) {
			deleteHistory();
		} else if (item.getItemId() == R.id.menu_pmdialog_block) {
			DialogUtils.showBlockPopup(getFragmentManager(), partnerUser);
		} else if (item.getItemId() == R.id.menu_pmdialog_unblock) {
			ChatCommands.unblockUser(partnerUser);
		} else if (item.getItemId() == R.id.menu_pmdialog_report) {
			reportUser();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean handleKey(int keyCode, KeyEvent event) {
		boolean result;
		// Back first closes the input view's options and keyboard; only when they are not visible
		// does the key reach the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && enterMessageView.isOptionsVisible()) {
			enterMessageView.hideKeyboardAndCollapse();
			result = true;
		} else {
			result = super.handleKey(keyCode, event);
		}
		return result;
	}

	@Override
	public void onInputStarted() {
		detailSticky.setVisibility(View.GONE);
		detailsExpanded = false;
	}

	@Override
	public void onResponse(ResponseEvent response) {
		super.onResponse(response);

		// The request type picks the branch; for a StringIntIdRequest only errors lead to visible
		// feedback.
		if (response.getRequest() instanceof StringIntIdRequest) {
			if (response.isError()) {
				UIUtils.showServerError(response);
			}
		} else if (response.getRequest() instanceof UserRequest) {
			this.partnerUser = (User) response.getData();

			// showPartner runs only for non-cached responses, so a cached user sets partnerUser
			// and the menu state but leaves the header unchanged.
			dismissDialog();

			if (!response.isFromCache()) {
				showPartner(partnerUser);
			}

			// A status cached in SessionManager is used directly; only when none is cached is an
			// ActivityListRequest2 sent, and its response is cached below before being applied.
			UserStatus cachedUserStatus = SessionManager.getInstance().getCachedEntity(partnerUserId);
			if (cachedUserStatus != null) {
				applyStatus(cachedUserStatus);
			} else {
				QuatschaApp.getNetworkManager().sendRequest(new ActivityListRequest2(partnerUserId, connector, connector.nextRequestId()));
			}
		} else if (response.getRequest() instanceof ActivityListRequest2) {
			// Error responses are ignored, leaving the input view with whatever status it had.
			if (!response.isError()) {
				UserStatus data = (UserStatus) response.getData();
				SessionManager.getInstance().cacheEntity(partnerUserId, data);
				applyStatus(data);
			}
		}
	}

	@Override
	public void onInputFinished() {
		// Scrolls to the newest message once input ends.
		if (messageList != null) {
			messageList.scrollToEnd();
		}
	}

	public void onEventMainThread(ItemListHolder items) {
		// Batches whose pageOffset differs from the partner id are ignored. Any matching batch
		// hides the typing indicator before the messages are appended.
		if (partnerUserId == items.pageOffset) {
			writingView.setVisibility(View.GONE);

			if (messageList != null) {
				messageList.appendMessages(items.items, items.expanded);

				// When the list has scrolled past the start, both the not-interested button and
				// the empty view are hidden. Otherwise a non-empty batch hides the empty view and
				// shows the button when its first message was sent to the session user; an empty
				// batch shows the empty view. Example: at scrollPosition 0 with two messages, the
				// first addressed to the current user, the button becomes visible and the empty
				// view hidden.
				if (messageList.scrollPosition > 0) {
					notInterestedButton.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				} else {
					if (items.items.size() > 0) {
						if (items.items.get(0).getRecipientId() == SessionManager.getInstance().getUserId()) {
							notInterestedButton.setVisibility(View.VISIBLE);
						}
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

	public void onEventMainThread(RangeHolder range) {
		// Only a range whose minValue equals the partner id triggers a refresh.
		if (partnerUserId == range.minValue) {
			messageList.refreshAdapter();
		}
	}

	/**
	 * Unlike the other handlers this one is onEvent, so EventBus calls it on the posting thread.
	 * It is not filtered by partner id: the copier is applied to whatever partner is loaded, then
	 * the cached status is applied again, which may be null.
	 */
	public void onEvent(UserFieldCopier copier) {
		if (partnerUser != null) {
			copier.applyTo(partnerUser);
			applyStatus(SessionManager.getInstance().getCachedEntity(partnerUserId));
		}
	}

	public void onEventMainThread(CountFlagHolder holder) {
		// For the partner's id, enabled slides the typing indicator in only when it is not already
		// visible, and disabled hides it at once without animation.
		if (partnerUserId == holder.count) {
			if (holder.enabled) {
				if (writingView.getVisibility() != View.VISIBLE) {
					Animation slideOut = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_up_bottom);
					slideOut.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationRepeat(Animation animation) {
						}

						// Scrolling to the end after the slide keeps the newest message visible
						// above the indicator.
						public void onAnimationEnd(Animation animation) {
							messageList.scrollToEnd();
						}
					});

					writingView.startAnimation(slideOut);

					writingView.setVisibility(View.VISIBLE);
				}
			} else {
				writingView.setVisibility(View.GONE);
			}
		}
	}

	private void expandDetails() {
		detailSticky.setVisibility(View.VISIBLE);
		detailsExpanded = true;
	}

	/**
	 * A null partner only rewires clicks on the picture, picture list and interests areas to show
	 * a deleted-user notice and leaves the rest of the header as it was; a non-null partner fills
	 * the detail and summary stickies.
	 */
	private void showPartner(final User partner) {
		final QuatschaImageView profilePic = (QuatschaImageView) detailSticky.findViewById(R.id.pm_detail_profilepic);
		View picView = detailSticky.findViewById(R.id.pm_detail_userpics);
		View interestsView = detailSticky.findViewById(R.id.pm_detail_userinterests);
		if (partner == null) {
			View.OnClickListener deletedUserListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InAppNotificationView.InAppNotifier.showMessage(R.string.profile_deleteduser);
				}
			};

			profilePic.setOnClickListener(deletedUserListener);
			picView.setOnClickListener(deletedUserListener);
			interestsView.setOnClickListener(deletedUserListener);
		} else {
			writingView.setNickname(partner.getNickname());
			writingView.loadProfilePic(partner, handler);

			picView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// getScore is also the count given to the pm_piccount plural below, so the
					// picture list opens only when that count is above zero.
					if (partner.getScore() > 0) {
						Intent intent = new Intent(getActivity(), HorizontalProfilePicListActivity.class);
						intent.putExtra("a.c.user_id", partner.getUserId());
						startActivity(intent);
					}
				}
			});

			TextView picTxt = (TextView) detailSticky.findViewById(R.id.pm_detail_piccount);
			picTxt.setText(getResources().getQuantityString(R.plurals.pm_piccount, partner.getScore(), partner.getScore()));

			interestsView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (SessionManager.getInstance().getServerType() == 3 ||
							SessionManager.getInstance().getServerType() == 4) {
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("a.c.user_id", partner.getUserId());
						intent.putExtra("a.c.openproftab", 1);
						startActivity(intent);
					} else {
						CommonInterestsDialog dialog = new CommonInterestsDialog();
						Bundle arguments = new Bundle();
						arguments.putSerializable("other", partner);
						dialog.setArguments(arguments);
						dialog.show(getFragmentManager(), "commoninterests");
					}
				}
			});
			ImageView badge = (ImageView) detailSticky.findViewById(R.id.pm_detail_picBatch);
			if (partner.hasBadge()) {
				badge.setVisibility(View.VISIBLE);
				badge.setImageResource(partner.getBadgeResource(true));
			} else {
				badge.setVisibility(View.GONE);
			}

			TextView interestTxt = (TextView) detailSticky.findViewById(R.id.pm_detail_interests);
			// server types 3 and 4 show the user type instead of the common interests
			if (SessionManager.getInstance().getServerType() == 3 ||
					SessionManager.getInstance().getServerType() == 4) {
				interestsView.setBackgroundColor(getResources().getColor(partner.getColorResource()));
				interestTxt.setText(R.string.profiletab_usertype);

				ImageView interestsIcon = (ImageView) detailSticky.findViewById(R.id.pm_detail_interestsicon);
				interestsIcon.setImageResource(partner.getProfileIconResource());
			} else {
				// The number of attributes shared with the session user is both the plural
				// quantity and the format argument; with 3 in common the plural form for 3 is
				// shown with the number 3.
				int common = partner.getCommonAttributes(SessionManager.getInstance().getUser()).size();
				interestTxt.setText(getResources().getQuantityString(R.plurals.pm_interests, common, common));
			}

			TextView nickname = (TextView) summarySticky.findViewById(R.id.pm_summary_nickname);
			nickname.setText(partner.getNickname());

			profilePic.setThreadHandler(handler);
			UIUtils.showUserAvatar(partner, profilePic, 2);
			profilePic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UIUtils.openProfile(getActivity(), partnerUserId);
				}
			});

			ImageView verifiedIcon = (ImageView) detailSticky.findViewById(R.id.pm_detail_verified);
			verifiedIcon.setSelected(partner.isIgnored());

			ImageView friendIcon = (ImageView) detailSticky.findViewById(R.id.pm_detail_friend);
			friendIcon.setSelected(partner.isMarked());

			ImageView onlineIndicator = (ImageView) detailSticky.findViewById(R.id.pm_detail_usertype);
			onlineIndicator.setImageResource(partner.getUserDotResource());

			final UserProfileShortView profile = (UserProfileShortView) summarySticky.findViewById(R.id.pm_summary_userprofile);
			profile.update(partner.getSex(), partner.getAge(), partner.getRegionId(),
					partner.isVerified(), false);

			TextView poke = (TextView) detailSticky.findViewById(R.id.pm_detail_poketext);
			// Watched and pinned shows the match text on dark red; pinned alone shows the other
			// text on yellow; every other combination, including watched alone, hides the text.
			if (partner.isWatched() && partner.isPinned()) {
				poke.setVisibility(View.VISIBLE);
				poke.setText(R.string.profile_pokematch);
				poke.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkred_lesstransparent));
			} else if (partner.isPinned()) {
				poke.setVisibility(View.VISIBLE);
				poke.setText(R.string.profile_pokeme);
				poke.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_lesstransparent));
			} else {
				poke.setVisibility(View.GONE);
			}

			notInterestedButton.setText(getString(R.string.pmdialog_notinterested_nick, partner.getNickname()));

			notInterestedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Reads the partnerUser field rather than the captured partner, so the dialog
					// and its block or unblock item reflect the latest loaded user and its
					// isHidden state when clicked.
					if (partnerUser != null) {
						final ListDialogFragment.ListDialogBuilder builder = new ListDialogFragment.ListDialogBuilder();
						// Item order matters for the switch below: 0 deletes the history, 1 blocks
						// or unblocks depending on isHidden, 2 reports the user.
						String[] items = new String[3];
						items[0] = getString(R.string.privmsgthread_deletehistory);
						if (partnerUser.isHidden()) {
							items[1] = getString(R.string.cmd_unblock);
						} else {
							items[1] = getString(R.string.cmd_block);
						}
						items[2] = getString(R.string.usermenu_report);
						builder.setCancelable(true).setItems(items).
								setTitleRes(R.string.pmdialog_notinterested).
								setItemListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										switch (i) {
											case 0:
												deleteHistory();
												break;
											case 1:
												if (partnerUser.isHidden()) {
													ChatCommands.unblockUser(partnerUser);
												} else {
													DialogUtils.showBlockPopup(getFragmentManager(), partnerUser);
												}
												break;
											case 2:
												reportUser();
												break;
										}
									}
								}).show(getFragmentManager(), "notinterested");

						QuatschaApp.trackEvent("pmdialog", "notinterested", "", 0l);
					}
				}
			});
		}
	}

	private void reportUser() {
		// The partner's user id is passed through setReportedUserId.
		DialogUtils.showReportPopup(new OptionsBuilder().setCancelable(true).setReportedUserId(partnerUserId).setName(getResources().getString(R.string.cmd_report_popup) + " " + partnerUser.getNickname())
				.setTitle(getResources().getString(R.string.usermenu_report)), getActivity());
		QuatschaApp.trackEvent("pmdialog", "report_user", "", 0l);
	}

	/**
	 * timeout is the message timestamp. It is formatted and put in front of the message text, and
	 * also passed on as the message time.
	 */
	private void reportMessage(String message, long timeout, String username, int partnerUserId) {
		// The partnerUserId parameter hides the field and carries the reported entry's user id.
		// The formatted time and a space are put before the message, and that combined text ends
		// the report name after the username and the room label.
		String time = UIUtils.formatTime(timeout);
		message = time + " " + message;
		DialogUtils.showReportPopup(new OptionsBuilder().setName(getResources().getString(R.string.cmd_report_popup) + " " + username + " "
				+ getResources().getString(R.string.system_room) + " \"privateMessage\".  " + message).setMessageTime(timeout)
				.setReportedUserId(partnerUserId).setCancelable(true).setTitle(getResources().getString(R.string.report_message)), getActivity());
		QuatschaApp.trackEvent("pmdialog", "report_message", "", 0l);
	}

	private void deleteHistory() {
		new YesNoDialogFragment.YesNoDialogBuilder().setTitleRes(R.string.privmsgthread_deletehistory)
				.setMessageRes(R.string.pm_dialog_delete).setNegativeRes(R.string.cancel)
				.setPositiveRes(R.string.privmsgthread_deletehistory).setPositiveListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Confirming sends a one-element list holding the partner id to
				// EntityListCache.requestAccept, records the event and finishes the hosting
				// activity, which also leaves this thread.
				ArrayList<Integer> toDelete = new ArrayList<>(1);
				toDelete.add(partnerUserId);
				EntityListCache.getInstance().requestAccept(toDelete);
				QuatschaApp.trackEvent("pmdialog", "delete", "", 0l);
				getActivity().finish();
			}
		}).show(getFragmentManager(), "deltedialog");
	}

	private void applyStatus(UserStatus status) {
		// The status's muted flag is overwritten with the partner's hidden state before the input
		// view sees it; without a partner, or with a null status, the status is passed on
		// unchanged.
		if (partnerUser != null && status != null) {
			status.muted = partnerUser.isHidden();
		}

		enterMessageView.setCheckPMPermissionData(status);
	}
}
