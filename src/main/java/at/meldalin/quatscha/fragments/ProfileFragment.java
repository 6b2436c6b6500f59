/*
 * Shows one user's profile: a picture pager on top, a sticky header with action buttons and
 * summary symbols, and a three-page tab pager below, all inside one scroll view. onCreateView
 * reads the user id and optional tab from the arguments, wires the views, and posts a runnable
 * that sizes the picture pager and creates both pager adapters once the window is measurable.
 * onResume sends a user request; the UserRequest response stores the user, requests that user's
 * content list and rebinds the summary. A content list is handed to the picture adapter, or parked
 * in ugcList until the adapter exists. EventBus handlers, active between onStart and onStop,
 * switch users, patch user fields and set per-tab scroll limits in tabScrollPositions, which
 * syncScroll enforces.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BillingInfoCache;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.ProfileSymbolDescriptionDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.events.GridSizeHolder;
import at.meldalin.quatscha.events.LevelHolder;
import at.meldalin.quatscha.events.ScoreHolder;
import at.meldalin.quatscha.events.SlotHolder;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.events.UserHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.requests.UserRequest;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OnScrollChangedListener;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ContentPagerAdapter;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.ProfileTabView;
import at.meldalin.quatscha.views.TouchViewPager;
import at.meldalin.quatscha.views.UserProfileShortView;
import at.meldalin.quatscha.views.WrapContentHeightViewPager;
import de.greenrobot.event.EventBus;

/**
 * Its state lives in fields shared by lifecycle callbacks, network responses and EventBus
 * handlers, and the handlers read the views that onCreateView assigns.
 */
public class ProfileFragment extends BaseFragment {

	/*
	 * =========================================================================================
	 * Members
	 * =========================================================================================
	 */

	private View stickyHeader;
	/**
	 * Container whose child views bindSummary fills with the nickname, short profile and status
	 * symbols.
	 */
	private View summarySticky;
	private WrapContentHeightViewPager tabPager;
	private TouchViewPager picsPager;
	private ContentPagerAdapter adapter;
	/**
	 * Height of the picture pager, set by the posted layout runnable and 0 before it runs; the tab
	 * touch handlers, the scroll listener and the open-tab scroll all measure against it.
	 */
	private int pagerHeight;
	/**
	 * Read from the "a.c.user_id" argument with -1 as default, read again on every onResume, and
	 * replaced by onUserLoaded, which also writes the new id back into the arguments so that the
	 * re-read keeps it.
	 */
	private int userId;
	private User user;
	/**
	 * Index 0..2 matching the tab pager pages; it picks the entry of tabScrollPositions that
	 * syncScroll uses and decides whether the add-album menu item is shown.
	 */
	private int selectedTab = 0;
	private ProfileTabView infoTab;
	private ProfileTabView userTypeTab;
	private ProfileTabView photoTab;
	private TextView picCountText;
	private View picCountContainer;
	/**
	 * Maximum scroll y per tab, filled by GridSizeHolder events; while a tab's entry is still 0,
	 * syncScroll holds the scroll view at the top whenever that tab is selected.
	 */
	private int[] tabScrollPositions = new int[3];
	private ImageView batchIcon;
	private ImageView premiumBatchIcon;
	/**
	 * Passed to both pagers inside onCreateView, so setPagerListener must be called before the
	 * view is created to take effect.
	 */
	private TouchViewPager.SwipeListener pagerListener;
	private ViewPager.OnPageChangeListener picPageChangeListener;
	private ViewPager.OnPageChangeListener tabPageChangeListener;
	private View giftContainer;
	private View pmContainer;
	/**
	 * Content list that arrived before the picture adapter existed; whichever of onResponse or the
	 * posted layout runnable finds both the list and the adapter hands the list over and clears
	 * this field.
	 */
	private UGCContentList ugcList;


	/*
	 * =========================================================================================
	 * Life cycle
	 * =========================================================================================
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
		// The fragment object survives configuration changes, so user, adapter and ugcList persist
		// while onCreateView runs again and rebuilds every view field.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile, container, false);

		stickyHeader = view.findViewById(R.id.profile_sticky);
		summarySticky = view.findViewById(R.id.profile_summarysticky);
		// -1 when the argument is absent; the message button only acts for ids above 0.
		userId = getArguments().getInt("a.c.user_id", -1);
		// -1 means no tab is opened; otherwise the posted runnable scrolls down and selects page
		// 0, 1 or 2.
		final int openTab = getArguments().getInt("a.c.openproftab", -1);


		// Runs after stickyHeader and userId are set because it reads both; user is usually still
		// null here, so the poke state is only drawn later by bindSummary.
		setupButtons();

		picCountContainer = stickyHeader.findViewById(R.id.profile_piccount_container);
		picCountText = (TextView) stickyHeader.findViewById(R.id.profile_piccount);

		final ObservableScrollView scrollView = (ObservableScrollView) view.findViewById(R.id.profile_scrollview);
		infoTab = (ProfileTabView) view.findViewById(R.id.profiletab_info);
		infoTab.setSelected(true);
		userTypeTab = (ProfileTabView) view.findViewById(R.id.profiletab_usertype);
		userTypeTab.setSelected(false);
		photoTab = (ProfileTabView) view.findViewById(R.id.profiletab_photo);
		photoTab.setSelected(false);
		batchIcon = (ImageView) view.findViewById(R.id.profile_batch);
		premiumBatchIcon = (ImageView) view.findViewById(R.id.profile_premium_batch);
		pmContainer = view.findViewById(R.id.profile_pmcontainer);

		// Server types 1 to 4 each set a tab label; any other type keeps the text from the layout.
		switch (SessionManager.getInstance().getServerType()) {
			case 1:
				userTypeTab.setText(R.string.profiletab_usertypeQ);
				break;
			case 2:
				userTypeTab.setText(R.string.profiletab_usertypeF);
				break;
			case 3:
			case 4:
				userTypeTab.setText(R.string.profiletab_usertype);
				break;
		}

		// The listeners read pagerHeight at touch time, so they use the value computed later by
		// the posted runnable.
		setupTabTouchListeners(scrollView);

		picsPager = (TouchViewPager) view.findViewById(R.id.profile_pics);
		picsPager.setOnClickListener(picsClickListener);

		// Deferred with post so it runs on a later main-thread pass, after the view is attached
		// and the window frame can be measured.
		picsPager.post(new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached before the posted runnable runs.
				if (getActivity() == null)
					return;

				Rect r = new Rect();
				getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// The top edge of the visible window frame, subtracted from the screen height
				// together with the action bar.
				int notification = r.top;
				// Example: screen height 1920, frame top 72, action bar 168 and dpToPx(48) giving
				// 144 yield 1920 - 72 - 168 - 144 = 1536.
				pagerHeight = UIUtils.getScreenHeight(getActivity()) - notification - UIUtils.getActionBarHeight((AppCompatActivity) getActivity())
						- UIUtils.dpToPx(48);
				picsPager.setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.MATCH_PARENT, pagerHeight));
				// The adapter exists only from here on; content responses that arrive earlier are
				// parked in ugcList.
				adapter = new ContentPagerAdapter(getActivity(), handler, pagerHeight, UIUtils.getScreenWidth(getActivity()));
				// Applies only to other users' profiles: when UIUtils.checkBillingFeature(16, ...)
				// returns false the adapter is marked limited, while the own profile never is.
				if (userId != SessionManager.getInstance().getUserId() && !UIUtils.checkBillingFeature(16, getContext(), getFragmentManager(), new boolean[] { false })) {
					adapter.markLimited();
				}
				picsPager.setAdapter(adapter);

				// Takes a list parked by onResponse; an empty list makes the adapter show the user
				// via setUser instead of content.
				if (ugcList != null) {
					if (ugcList.size() == 0) {
						adapter.setUser(user);
					} else {
						adapter.setContentList(ugcList);
					}
					ugcList = null;
				}

				// tabPager was already assigned synchronously in onCreateView before this deferred
				// runnable runs; the tab adapter gets the same height as the picture pager.
				ProfilePagerAdapter tabPagerAdapter = new ProfilePagerAdapter(userId, pagerHeight, getFragmentManager());
				tabPager.setAdapter(tabPagerAdapter);

				// Posted again so the scroll and page change happen on a later pass, after both
				// adapters have been set.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Scrolling by pagerHeight moves the picture pager out of view and brings
						// the tab strip up; values other than 0, 1 and 2 do nothing.
						if (openTab != -1) {
							// scroll to bottom and open specified tab
							switch (openTab) {
								case 0: {
									scrollView.scrollTo(0, pagerHeight);
									tabPager.setCurrentItem(0);
									break;
								}
								case 1: {
									scrollView.scrollTo(0, pagerHeight);
									tabPager.setCurrentItem(1);
									break;
								}
								case 2: {
									scrollView.scrollTo(0, pagerHeight);
									tabPager.setCurrentItem(2);
									break;
								}
							}
						}
					}
				});
			}
		});

		// Passes whatever pagerListener holds at this point, null if setPagerListener was not
		// called yet.
		picsPager.setSwipeListener(pagerListener, getActivity());

		picPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Positions are zero-based and the counter is one-based: page 2 of 5 shows "3/5".
				updatePicCount(position + 1);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		tabPager = (WrapContentHeightViewPager) view.findViewById(R.id.profile_tabpager);
		// Keeps all three tab pages alive, so switching tabs does not recreate their fragments.
		tabPager.setOffscreenPageLimit(3);
		tabPager.setSwipeListener(pagerListener, getActivity());

		tabPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				switch (position) {
					case 0:
						selectInfoTab();
						break;
					case 1:
						selectUserTypeTab();
						break;
					case 2:
						selectPhotoTab();
						break;
				}

				// After a tab switch the current scroll is clamped again to the newly selected
				// tab's limit.
				syncScroll(scrollView, scrollView.getScrollY());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};

		scrollView.setScrollViewListener(new OnScrollChangedListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				// The header follows the content until pagerHeight and then stays pinned: with
				// pagerHeight 1536 and y 2000 the header is scrolled to 1536.
				stickyHeader.scrollTo(0, (y > pagerHeight) ? pagerHeight : y);
				syncScroll(scrollView, y);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-attaches the listener and adapter that onStop removed; on the first start adapter is
		// still null, because the posted runnable has not created it yet.
		if (picsPager != null) {
			if (picPageChangeListener != null) {
				picsPager.addOnPageChangeListener(picPageChangeListener);
			}
			picsPager.setAdapter(adapter);
		}
		// Paired with unregister in onStop, so EventBus events reach this fragment only while it
		// is started.
		EventBus.getDefault().register(this);

		if (tabPageChangeListener != null && tabPager != null) {
			tabPager.addOnPageChangeListener(tabPageChangeListener);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-read so that a user switched by onUserLoaded is kept; a fresh user request is sent on
		// every resume.
		userId = getArguments().getInt("a.c.user_id", -1);
		requestUserUgc();
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);

		// Clear Listener
		if (picsPager != null) {
			if (picPageChangeListener != null) {
				picsPager.removeOnPageChangeListener(picPageChangeListener);
			}

			// Detaching the adapter and clearing its list drops the shown content; onStart
			// attaches the adapter again, but content only returns through the request sent in
			// onResume.
			if (picsPager.getAdapter() != null) {
				picsPager.setAdapter(null);
			}

			picsPager.clearDisappearingChildren();
		}

		// Clears the adapter's content list so it does not keep the list after the fragment stops.
		if (adapter != null) {
			adapter.setContentList((UGCContentList) null);
		}

		if (tabPager != null) {
			tabPager.clearDisappearingChildren();
		}

		// Clear Listener
		if (tabPageChangeListener != null && tabPager != null) {
			tabPager.removeOnPageChangeListener(tabPageChangeListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (adapter != null) {
			adapter.setContentList((UGCContentList) null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.profile, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Until a user is loaded, every item keeps the visibility defined in the menu resource.
		if (user != null) {
			if (user.isHidden()) {
				menu.findItem(R.id.menu_profile_block_off).setVisible(true);
				menu.findItem(R.id.menu_profile_block_on).setVisible(false);
			} else {
				menu.findItem(R.id.menu_profile_block_off).setVisible(false);
				menu.findItem(R.id.menu_profile_block_on).setVisible(true);
			}

			// menu only for logged in user
			if (user.getUserId() == SessionManager.getInstance().getUserId()) {
				// Show the addalbum option if the photo tab is selected
				if (selectedTab == 2) {
					menu.findItem(R.id.menu_profile_addalbum).setVisible(true);
				} else {
					menu.findItem(R.id.menu_profile_addalbum).setVisible(false);
				}
			}

			// Moderation items are shown when the session user is an admin or VIP; nothing here
			// hides them, so for other users they keep the resource default.
			if (SessionManager.getInstance().getUser() != null && (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip())) {
				menu.findItem(R.id.menu_profile_kick).setVisible(true);
				menu.findItem(R.id.menu_profile_gag).setVisible(true);
				menu.findItem(R.id.menu_profile_ungag).setVisible(true);
				menu.findItem(R.id.menu_profile_quiet).setVisible(true);
				menu.findItem(R.id.menu_profile_unquiet).setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_profile_addalbum) {
			UIUtils.openAlbumManager(getActivity());
			// Add album opens the album manager and still passes the item on to the superclass.
			return super.onOptionsItemSelected(item);

		} else if (item.getItemId() == R.id.menu_profile_block_on) {
			if (user != null) {
				DialogUtils.showBlockPopup(getFragmentManager(), user);
			}

		} else if (item.getItemId() == R.id.menu_profile_block_off) {
			if (user != null) {
				ChatCommands.unblockUser(user);
			}

		} else if (item.getItemId() == R.id.menu_profile_report) {
			if (user != null) {
				DialogUtils.showReportPopup(new OptionsBuilder().setName(getResources().getString(R.string.cmd_report_popup) + " " + user.getNickname())
						.setTitle(getResources().getString(R.string.usermenu_report)).setReportedUserId(user.getUserId()).setCancelable(true), getActivity());
			}

		} else if (item.getItemId() == R.id.menu_profile_kick) {
			if (user != null) {
				ChatCommands.kickUser(user);
			}

		} else if (item.getItemId() == R.id.menu_profile_gag) {
			if (user != null) {
				ChatCommands.gagUser(user, getActivity());
			}

		} else if (item.getItemId() == R.id.menu_profile_ungag) {
			if (user != null) {
				ChatCommands.ungagUser(user);
			}

		} else if (item.getItemId() == R.id.menu_profile_quiet) {
			if (user != null) {
				ChatCommands.quietUser(user, getActivity());
			}

		} else if (item.getItemId() == R.id.menu_profile_unquiet) {
			if (user != null) {
				ChatCommands.unquietUser(user);
			}

		} else {
			return super.onOptionsItemSelected(item);
		}

		// Every matched item is reported as handled, even when user is null and nothing happened.
		return true;
	}

	/*
	 * =========================================================================================
	 * Getters and Setters
	 * =========================================================================================
	 */

	public void setPagerListener(TouchViewPager.SwipeListener pagerListener) {
		this.pagerListener = pagerListener;
	}

	/*
	 * =========================================================================================
	 * AppConnection
	 * =========================================================================================
	 */

	@Override
	public void onResponse(ResponseEvent responseEvent) {
		// The superclass sees the response first; any error shows the default error message,
		// whatever the request type.
		super.onResponse(responseEvent);

		if (responseEvent.isError()) {
			String msg = QuatschaApp.getAppContext().getString(R.string.cmd_default_error);
			UIUtils.showServerError(responseEvent, msg);
		}

		if (responseEvent.getRequest() instanceof UserRequest) {
			if (!responseEvent.isError()) {
				User loaded = (User) responseEvent.getData();
				// Drops a response for a different user, such as a reply to an earlier request
				// sent before a user switch.
				if (loaded.getUserId() != userId) {
					// Überprüfen ob User zu für die Info gehört
					return;
				}

				user = loaded;
				dismissDialog();

				// Content-list query with the owner set to the loaded user; the response handler
				// uses this owner id to recognise its own list.
				UGCContentListParameter ugcparam = new UGCContentListParameter(1);
				ugcparam.setSubcategoryId(-2);
				ugcparam.setOwnerUserId(user.getUserId());

				// Uses a fresh id from the connector's counter; the response comes back through
				// onResponse.
				RequestHelper.requestContentList(ugcparam, 100, connector, connector.nextRequestId());
				refreshProfile();
			}
		} else if (responseEvent.getRequest() instanceof UGCContentListRequest) {
			if (responseEvent.isError()) {
				return;
			}

			try {
				// The list is stored in the field only after the owner check below. If the adapter
				// does not exist yet, the posted layout runnable picks it up.
				UGCContentList received = (UGCContentList) responseEvent.getData();

				// The parameter carried in the response is compared with the current userId, so
				// lists for another user are ignored.
				if (received.parameter.getOwnerUserId() != userId) {
					return;
				}
				// Parked first; if the adapter is still missing, the posted layout runnable hands
				// the list over later.
				ugcList = received;

				if (adapter != null) {
					if (ugcList.size() == 0) {
						adapter.setUser(user);
					} else {
						adapter.setContentList(ugcList);
					}

					ugcList = null;
				}

				// Resets the counter to the first picture; it does nothing while adapter is null.
				updatePicCount(1);
			} catch (Exception e) {
				// Any exception from the cast or the adapter is logged and swallowed, leaving the
				// previous pictures shown.
				AppLog.error("", e);
			}
		}
	}

	/*
	 * =========================================================================================
	 * Event Bus
	 * =========================================================================================
	 */

	public void onEventBackgroundThread(LevelHolder levelHolder) {
		// Runs on a background thread, so user is copied once to keep the null check and the later
		// uses on the same object even if the main thread replaces it.
		final User current = user;
		if (current != null && levelHolder.value == current.getUserId()) {
			EventBus.getDefault().post(new SlotHolder(current.getUserId(), current));
		}
	}

	public void onEventMainThread(UserFieldCopier copy) {
		if (user != null) {
			// Patches the loaded user in place and rebinds; events that arrive before a user is
			// loaded are ignored.
			copy.applyTo(user);
			refreshProfile();
		}
	}

	public void onEventMainThread(GridSizeHolder holder) {
		// holder.columns is used as the tab index and must be 0, 1 or 2; holder.rows becomes that
		// tab's scroll limit.
		tabScrollPositions[holder.columns] = holder.rows;
	}

	public void onEventMainThread(UserHolder holder) {
		// Switches the whole fragment to the user carried by the event.
		onUserLoaded(holder.user);
	}

	/*
	 * =========================================================================================
	 * Methods
	 * =========================================================================================
	 */

	// setup the add friend button and private message button
	private void setupButtons() {
		// Comparing this id with userId decides between the own profile and someone else's.
		final int myUserId = SessionManager.getInstance().getUserId();

		// Button add Friend
		View addFriend = (View) stickyHeader.findViewById(R.id.profile_addFriend);
		if (userId == myUserId) {
			addFriend.setVisibility(View.GONE);

		} else {
			addFriend.setVisibility(View.VISIBLE);
			addFriend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user != null) {
						if (user.isMarked()) {
							// Friends - remove from friendlist
							ChatCommands.removeFriend(user);

						} else {
							// add to friendlist
							ChatCommands.addFriend(user, getActivity());
						}
					}
				}
			});
		}

		// Button Private message
		ImageView privatemessage = (ImageView) stickyHeader.findViewById(R.id.profile_privatemessage);
		// On the own profile the message button becomes an edit-profile button.
		if (userId == myUserId) {
			privatemessage.setImageResource(R.drawable.content_edit_overlay);
			privatemessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.openEditProfile(getActivity());
				}
			});

		} else {
			privatemessage.setImageResource(R.drawable.ic_message_white_24dp);
			privatemessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Skips the default -1 and any other non-positive id.
					if (userId > 0) {
						UIUtils.openPrivateMessage(getActivity(), userId, false, false, null);
					}
				}
			});
		}

		// Button gift
		giftContainer = (View) stickyHeader.findViewById(R.id.profile_membershipgiftcontainer);

		// Type 1 gets the overflow popup, types 3 and 4 the poke buttons; other types get neither
		// here.
		switch (SessionManager.getInstance().getServerType()) {
			case 1: {
				View halt = (View) stickyHeader.findViewById(R.id.profile_halt);

				if (userId != myUserId) {
					halt.setVisibility(View.VISIBLE);
					halt.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							PopupMenu moreMenu = new PopupMenu(getActivity(), v);
							Menu menu = moreMenu.getMenu();

							// Report and block entries are added only once the user is loaded,
							// otherwise the popup opens empty.
							if (user != null) {
								menu.add(0, R.id.menu_profile_report, 0, R.string.usermenu_report);
								if (user.isHidden()) {
									menu.add(0, R.id.menu_profile_block_off, 0, R.string.cmd_unblock);
								} else {
									menu.add(0, R.id.menu_profile_block_on, 0, R.string.cmd_block);
								}
							}

							moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									// Routes popup clicks through onOptionsItemSelected so the
									// popup and the action bar share one handler.
									return onOptionsItemSelected(item);
								}
							});

							moreMenu.show();
						}
					});
				} else {
					halt.setVisibility(View.GONE);
				}
				break;
			}
			case 3:
			case 4: {
				ImageView poke = (ImageView) stickyHeader.findViewById(R.id.profile_poke);
				View pokeignore = (View) stickyHeader.findViewById(R.id.profile_pokeignore);

				if (userId != myUserId) {
					poke.setVisibility(View.VISIBLE);
					poke.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (user != null) {
								if (user.isWatched()) {
									ChatCommands.unsetPoke(user);
								} else {
									// The third argument is the negation of isPinned.
									ChatCommands.pokeUser(user, (AppCompatActivity) getActivity(), !user.isPinned());
								}
							}
						}
					});

					pokeignore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (user != null) {
								ChatCommands.ignorePoke(user, (AppCompatActivity) getActivity());
							}
						}
					});

					if (user != null) {
						updatePokeBulb();
					}
				} else {
					poke.setVisibility(View.GONE);
					pokeignore.setVisibility(View.GONE);
				}
			}
		}

	}

	// clamp the scroll position to the stored limit of the selected tab
	private void syncScroll(ObservableScrollView scrollView, int y) {
		// Example: limit 800 for the selected tab; y 950 is pulled back to 800, y 500 is left
		// alone.
		if (y >= tabScrollPositions[selectedTab]) {
			scrollView.scrollTo(0, tabScrollPositions[selectedTab]);
		}

	}

	private void onUserLoaded(User loaded) {
		// Shows the first picture again for the new user.
		picsPager.setCurrentItem(0);

		userId = loaded.getUserId();
		// Written back so the re-read in onResume keeps the switched user.
		getArguments().putInt("a.c.user_id", userId);
		user = loaded;

		EventBus.getDefault().post(new ScoreHolder(userId));
		refreshProfile();
		setupButtons();
		// Also sends a user request, whose response rebinds the profile again and requests the
		// content list.
		requestUserUgc();
	}

	// Sets up touch listener for the 3 tab views(info, usertype, photo)
	private void setupTabTouchListeners(final NestedScrollView scrollView) {
		View.OnTouchListener infoTabListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Near the top (below half of pagerHeight) a tap scrolls down and selects the
					// tab; further down, tapping the already selected tab scrolls back to the top
					// without switching. With pagerHeight 1536, y 700 scrolls to 1536, and y 900
					// on the selected tab scrolls to 0.
					if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < pagerHeight / 2) {
						scrollView.scrollTo(0, pagerHeight);
					} else if (infoTab.isSelected()) {
						scrollView.scrollTo(0, 0);
						return true;
					}
					tabPager.setCurrentItem(0);
				}
				// Every touch event is consumed, so the tab views get no default press or click
				// handling.
				return true;
			}
		};
		infoTab.setOnTouchListener(infoTabListener);

		View.OnTouchListener usertypeTabListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < pagerHeight / 2) {
						scrollView.scrollTo(0, pagerHeight);
					} else if (userTypeTab.isSelected()) {
						scrollView.scrollTo(0, 0);
						return true;
					}
					tabPager.setCurrentItem(1);
				}
				return true;
			}
		};
		userTypeTab.setOnTouchListener(usertypeTabListener);

		View.OnTouchListener photoTabListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (scrollView.getScrollY() == 0 || scrollView.getScrollY() < pagerHeight / 2) {
						scrollView.scrollTo(0, pagerHeight);
					} else if (photoTab.isSelected()) {
						scrollView.scrollTo(0, 0);
						return true;
					}
					tabPager.setCurrentItem(2);
				}
				return true;
			}
		};
		photoTab.setOnTouchListener(photoTabListener);
	}

	// Set the info tab to selected
	private void selectInfoTab() {
		infoTab.setSelected(true);
		userTypeTab.setSelected(false);
		photoTab.setSelected(false);
		selectedTab = 0;
		// Each tab switch also dismisses any dialog shown through the base class.
		dismissDialog();
	}

	// Set the user tab to selected
	private void selectUserTypeTab() {
		infoTab.setSelected(false);
		userTypeTab.setSelected(true);
		photoTab.setSelected(false);
		selectedTab = 1;
		dismissDialog();

	}

	// Set the photo tab to selected
	private void selectPhotoTab() {
		infoTab.setSelected(false);
		userTypeTab.setSelected(false);
		photoTab.setSelected(true);
		selectedTab = 2;
		dismissDialog();
	}

	private void requestUserUgc() {
		// The response is handled in onResponse under the UserRequest branch.
		ChatCommands.sendUserRequest(userId, false, true, connector, connector.nextRequestId());
	}

	private void refreshProfile() {
		// Needs a non-null user: the nickname lookup for the action bar title sits outside
		// bindSummary's try block, and the activity must be a BaseActivity.
		EventBus.getDefault().post(new SlotHolder(userId, user));
		bindSummary();
		((BaseActivity) getActivity()).setActionBarTitle(user.getNickname());
	}

	private void updatePicCount(int pos) {
		if (adapter != null) {
			// A counter appears only for two or more pictures; 0 or 1 hides it.
			final int cnt = adapter.getCount();
			if (cnt > 1) {
				picCountContainer.setVisibility(View.VISIBLE);
				picCountText.setText(pos + "/" + cnt);
			} else {
				picCountContainer.setVisibility(View.GONE);
			}
		}
	}

	private void bindSummary() {

		// Summary-Leiste
		try {
			// Captured as final so the premium dialog's click listener can use it later.
			final Resources resources = getResources();

			TextView nickname = (TextView) summarySticky.findViewById(R.id.profile_summary_nickname);
			nickname.setText(user.getNickname());

			UserProfileShortView shortProfile = (UserProfileShortView) summarySticky.findViewById(R.id.profile_summary_userprofile);
			shortProfile.update(user.getSex(), user.getAge(), user.getRegionId(), user.isVerified(), false);

			// Display Userassessment symbol
			ImageView symbolAssessment = ((ImageView) summarySticky.findViewById(R.id.profile_symbol_assessment));

			if (user.getSex() == User.Sex.Unknown || !AppConfig.isTrackingEnabled) {
				symbolAssessment.setVisibility(View.GONE);
			} else {
				symbolAssessment.setBackgroundResource(user.getRatingCircleResource());
				symbolAssessment.setImageResource(user.getSex() == User.Sex.Male ? R.drawable.ic_male : R.drawable.ic_female);
				symbolAssessment.setOnClickListener(symbolInfoListener);
			}

			View symbolAssessmentInfo = (View) summarySticky.findViewById(R.id.profile_symbol_info);
			// The hint is shown, and the stored count raised, on each bind while the count is at
			// most 10: a stored 10 still shows it and saves 11, then a stored 11 hides it.
			int showCount = AppConfig.getPreferences().getInt("assinfo", 0);
			if (showCount > 10) {
				symbolAssessmentInfo.setVisibility(View.GONE);
			} else {
				showCount++;
				AppConfig.saveInt("assinfo", showCount);
				symbolAssessmentInfo.setOnClickListener(symbolInfoListener);
			}


			// Display Verify
			final ImageView symbolVerify = ((ImageView) summarySticky.findViewById(R.id.profile_symbol_verified));
			// Blue circle when isIgnored is true, grey otherwise; the symbol is visible only when
			// the session is ranked.
			symbolVerify.setBackgroundResource(user.isIgnored() ? R.drawable.circle_blue : R.drawable.circle_grey);
			symbolVerify.setVisibility(SessionManager.getInstance().isRanked() ? View.VISIBLE : View.GONE);
			symbolVerify.setOnClickListener(symbolInfoListener);

			ImageView symbolFriend = ((ImageView) summarySticky.findViewById(R.id.profile_symbol_friend));
			symbolFriend.setBackgroundResource(user.isMarked() ? R.drawable.circle_violett : R.drawable.circle_grey);
			symbolFriend.setOnClickListener(symbolInfoListener);

			final ImageView symbolUserType = ((ImageView) summarySticky.findViewById(R.id.profile_symbol_usertype));
			symbolUserType.setImageResource(user.getSocialIconResource(true));
			symbolUserType.setBackgroundResource(user.getCircleResource());
			symbolUserType.setOnClickListener(symbolInfoListener);
			// On type-3 servers the user-type symbol is enlarged to 34dp square.
			if (SessionManager.getInstance().isType3Server()) {
				ViewGroup.LayoutParams params = symbolUserType.getLayoutParams();
				// Symbol etwas größer darstellen
				params.height = UIUtils.dpToPx(34);
				params.width = UIUtils.dpToPx(34);
			}

			// Add / remove friend button
			ImageView addFriend = (ImageView) stickyHeader.findViewById(R.id.profile_addFriend);
			addFriend.setImageResource(user.isMarked() ? R.drawable.ic_social_remove_friend : R.drawable.ic_social_add_friend);

			// Some batches
			if (user.hasBadge()) {
				batchIcon.setVisibility(View.VISIBLE);
				batchIcon.setImageResource(user.getBadgeResource(false));
			} else {
				batchIcon.setVisibility(View.GONE);
			}

			// Premium badge and gift button are handled only when billing reports purchases;
			// otherwise both keep their current visibility.
			if (BillingInfo.hasPurchases()) {
				if (user.isRestricted()) {
					premiumBatchIcon.setVisibility(View.VISIBLE);
					// When BillingInfo.isNotSubscribed() is true the badge is shown without a
					// click listener being set here.
					if (!BillingInfo.isNotSubscribed()) {
						premiumBatchIcon.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								YesNoDialogFragment.YesNoDialogBuilder builder = new YesNoDialogFragment.YesNoDialogBuilder();
								builder.setCancelable(true);
								builder.setTitleRes(R.string.freemium_dialog_title)
										.setMessage(UIUtils.fromHtmlCompat(resources.getString(R.string.profile_premiumbatch, user.getNickname())))
										.setPositiveRes(R.string.freemium_dialog_ja).setNegativeRes(R.string.freemium_dialog_nein)
										.setPositiveListener(new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												QuatschaApp.trackEvent("billing","openBillingFeature_premiumbatch","",0);
												UIUtils.openUpgrade(getContext());
											}
										}).setNegativeListener(new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										QuatschaApp.trackEvent("billing","cancelpopBillingFeature_premiumbatch","",0);
									}
								}).show(getFragmentManager(), "");
							}
						});
					}
					giftContainer.setVisibility(View.GONE);
				} else {
					premiumBatchIcon.setVisibility(View.GONE);
					// The gift button appears only on another user's profile while the current
					// user is premium; the message container's weight is then set to 1 so it
					// shares the row.
					if (user.getUserId() != SessionManager.getInstance().getUserId() && BillingInfo.isPremium()) {
						giftContainer.setVisibility(View.VISIBLE);
						giftContainer.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								BillingInfoCache.getBillingInfo(user.getUserId());
								QuatschaApp.trackEvent("billing","gift_profile","",0);
								Spanned text = UIUtils.fromHtmlCompat(getString(R.string.membershipgift_popup_text, user.getNickname()) +
										" " + (user.getSex() == User.Sex.Female ? getString(R.string.membershipgift_popup_text_female) : getString(R.string.membershipgift_popup_text_male)));
								new YesNoDialogFragment.YesNoDialogBuilder().setTitleRes(R.string.membershipgift_popup_title)
										.setMessage(text)
										.setNegativeRes(R.string.membershipgift_popup_cancel)
										.setPositiveRes(R.string.membershipgift_popup_ok)
										.setPositiveListener(new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												QuatschaApp.trackEvent("billing","gift_profile_openbilling","",0);
												UIUtils.openUpgradeForUser(getContext(), user.getUserId(), user.getNickname());
											}
										}).show(getFragmentManager(), "gift");
							}
						});
						((LinearLayout.LayoutParams)pmContainer.getLayoutParams()).weight = 1;
					}
				}
			}

			// Poke information
			updatePokeBulb();

		} catch (Exception e) {
			// An exception in any step is logged and stops the binding there, so views after that
			// step keep their previous state.
			AppLog.error("", e);
		}
	}

	private void updatePokeBulb() {
		final ImageView poke = (ImageView) stickyHeader.findViewById(R.id.profile_poke);
		final BulbView pokeBulb = (BulbView) stickyHeader.findViewById(R.id.profile_pokebulb);
		final TextView pokeText = (TextView) stickyHeader.findViewById(R.id.profile_poketext);
		final View pokeIgnoreView = (View) stickyHeader.findViewById(R.id.profile_pokeignore);

		// The poke view can be absent or GONE, as on the own profile for types 3 and 4, and then
		// nothing is updated.
		if (poke != null && poke.getVisibility() != View.GONE) {
			// Watched and pinned gives dark red with the match icon, watched alone yellow,
			// anything else green.
			if (user.isWatched() && user.isPinned()) {
				poke.setBackgroundResource(R.drawable.nd_circle_darkred);
				poke.setImageResource(R.drawable.ic_action_scharfer_treffer);
			} else if (user.isWatched()) {
				poke.setBackgroundResource(R.drawable.nd_circle_yellow);
				poke.setImageResource(R.drawable.ic_action_scharf);
			} else {
				poke.setBackgroundResource(R.drawable.nd_circle_green);
				poke.setImageResource(R.drawable.ic_action_scharf);
			}

			poke.setPadding(UIUtils.dpToPx(20), UIUtils.dpToPx(20), UIUtils.dpToPx(20), UIUtils.dpToPx(20)); // Icon im Kreis
			// Posted so the poke view's global position is measured after layout.
			poke.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null) {
						return;
					}

					Rect r = new Rect();
					poke.getGlobalVisibleRect(r);
					int centerX = r.centerX();
					int screenWidth = UIUtils.getScreenWidth(getActivity());
					int width = screenWidth / 3;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pokeBulb.getLayoutParams();
					params.width = width;
					// The bulb is a third of the screen wide and centred on the poke icon: screen
					// 1080, centerX 900 and width 360 give a right margin of 1080 - 900 - 180 = 0.
					params.rightMargin = screenWidth - centerX - width / 2;
					pokeBulb.setLayoutParams(params);

					// Hidden by default; only the counters below bring it back.
					pokeBulb.setVisibility(View.GONE);

					if (pokeText != null) {
						if (user.isWatched() && user.isPinned()) {
							pokeText.setVisibility(View.VISIBLE);
							pokeText.setText(R.string.profile_pokematch);
							pokeText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.darkred_lesstransparent));
							pokeIgnoreView.setVisibility(View.GONE);
							// Each hint is shown at most four times per stored counter: counts 0
							// to 3 show it and increment, a count of 4 stops it.
							int showCount = AppConfig.getPreferences().getInt("SPMAB", 0);
							if (showCount < 4) {
								pokeBulb.setVisibility(View.VISIBLE);
								pokeBulb.setText(getString(R.string.profile_pokematchhint, user.getNickname()));
								AppConfig.saveInt("SPMAB", ++showCount);
							}
						} else if (user.isPinned()) {
							pokeText.setVisibility(View.VISIBLE);
							pokeText.setText(R.string.profile_pokeme);
							pokeText.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow_lesstransparent));
							pokeIgnoreView.setVisibility(View.VISIBLE);
							int showCount = AppConfig.getPreferences().getInt("SPMEB", 0);
							if (showCount < 4) {
								pokeBulb.setVisibility(View.VISIBLE);
								pokeBulb.setText(getString(R.string.profile_pokemehint, user.getNickname()));
								AppConfig.saveInt("SPMEB", ++showCount);
							}
						} else {
							pokeText.setVisibility(View.GONE);
							pokeIgnoreView.setVisibility(View.GONE);
						}
						pokeBulb.invalidate();
					}
				}
			});
		}
	}

	/*
	 * =========================================================================================
	 * Listener
	 * =========================================================================================
	 */

	private View.OnClickListener picsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the detail view at the current picture only when the adapter holds content;
			// assumes adapter has already been created.
			if (adapter.getContentList() != null && adapter.getContentList().size() > 0) {
				UIUtils.openContentDetail(getActivity(), adapter.getContentList(), getString(R.string.albumname_private), picsPager.getCurrentItem());
			}
		}
	};

	/**
	 * Shared by every summary symbol, so each one opens the same description dialog and logs the
	 * same tracking event.
	 */
	private View.OnClickListener symbolInfoListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ProfileSymbolDescriptionDialog dialog = new ProfileSymbolDescriptionDialog();
			dialog.show(getFragmentManager(), "profilesymbols");
			QuatschaApp.trackEvent("profile", "infodialog", "", 0);
		}
	};

}
