/*
 * Shows a tabbed pager of people lists, where each tab holds a lazily built PeopleListFragment for
 * one list type. On every resume, setupTabs picks one of three tab sets from the session's server
 * type and the user's profile bits, and it rebuilds the adapter only when the chosen set differs
 * from the last one. The adapter reads the shared crntTabs array, so its page count, pages and
 * titles follow whichever set is current. Fragment arguments can request a starting tab once per
 * instance, and onDestroy releases the cached list fragments.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;

public class PeopleTabFragment extends BaseFragment {

	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * When the pager already has an adapter attached, setupTabs replaces this with that adapter,
	 * so it can differ from the instance just constructed.
	 */
	private TabsPagerAdapter pagerAdapter;

	// tab sets: title resource and list type id of each tab
	private TabInfo[][] tabSets = new TabInfo[][] {
			new TabInfo[] { new TabInfo(R.string.users_tab_useronline, 3),
					new TabInfo(R.string.users_tab_neartome, 6),
					new TabInfo(R.string.users_tab_inthemood, 17),
					new TabInfo(R.string.users_tab_wholikesme, 18),
					new TabInfo(R.string.users_tab_friends, 1),
					new TabInfo(R.string.users_tab_visitor, 8),
					new TabInfo(R.string.users_tab_newbies, 14),
					new TabInfo(R.string.users_tab_lastsearch, 0) },

			new TabInfo[] { new TabInfo(R.string.users_tab_useronline, 3),
					new TabInfo(R.string.users_tab_flirter, 4),
					new TabInfo(R.string.users_tab_inthemood, 17),
					new TabInfo(R.string.users_tab_wholikesme_flirter, 18),
					new TabInfo(R.string.users_tab_friends, 1),
					new TabInfo(R.string.users_tab_visitor, 8),
					new TabInfo(R.string.users_tab_newbies, 14),
					new TabInfo(R.string.users_tab_lastsearch, 0) },

			new TabInfo[] { new TabInfo(R.string.users_tab_useronline, 3),
					new TabInfo(R.string.users_tab_inthemood, 17),
					new TabInfo(R.string.users_tab_sexpartner, 4),
					new TabInfo(R.string.users_tab_wholikesme_flirter, 18),
					new TabInfo(R.string.users_tab_hotties, 1),
					new TabInfo(R.string.users_tab_visitor, 8),
					new TabInfo(R.string.users_tab_poked, 15),
					new TabInfo(R.string.users_tab_pokematches, 16),
					new TabInfo(R.string.users_tab_newbies, 14),
					new TabInfo(R.string.users_tab_lastsearch, 0) } };

	/**
	 * -1 matches no set index (0 to 2), so the first setupTabs call always counts as a change and
	 * builds the tabs.
	 */
	private int currentSet = -1;
	/**
	 * Points at a row of tabSets rather than a copy, so fragments cached in its TabInfo entries
	 * survive switching away from the set and back.
	 */
	private TabInfo crntTabs[] = null;
	/**
	 * Makes the tab requested in the arguments apply only once, so later resumes don't move the
	 * pager off a tab the user chose.
	 */
	private boolean argTabApplied = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resetting here makes the next setupTabs treat the set as new, even if the field still
		// held an older value.
		currentSet = -1;
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_peopletab, container, false);

		viewPager = (ViewPager) rootView.findViewById(R.id.people_pager);
		tabLayout = (TabLayout) rootView.findViewById(R.id.people_tabs);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		UIUtils.setupBannerAd(getActivity(), "people");
		// Runs on every resume, so a change of server type or profile while paused switches the
		// tab set.
		setupTabs();
	}

	@Override
	public void onPause() {
		UIUtils.removeBannerAd(getActivity());
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (viewPager != null) {
			viewPager.clearDisappearingChildren();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases each cached list fragment and drops it, so getItem would build fresh ones.
		if (crntTabs != null) {
			for (TabInfo tab : crntTabs) {
				if (tab != null && tab.fragment != null) {
					tab.fragment.releaseResources();
					tab.fragment = null;
				}
			}
		}

		crntTabs = null;

		// Posted through handler so the refresh happens after destruction. With crntTabs null,
		// getCount then reports 0, and any exception is only printed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					pagerAdapter.notifyDataSetChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		UIUtils.updateBannerVisibility(newConfig, getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.users, menu); // inflate to prepare menu
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Handled items return true, and anything else is passed to the superclass.
		if (item.getItemId() == R.id.menu_blockedusers) {
			// 12: list of blocked users
			UIUtils.openUserSearch(getActivity(), 12, 0);
		} else if (item.getItemId() == R.id.menu_user_search) {
			startActivity(new Intent(getActivity(), SearchActivity.class));
			QuatschaApp.trackEvent("people", "click_search", "", 0L);
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void setupTabs() {
		int setIndex = 0;

		// pick the tab set from the server type and the user's profile mode
		if (SessionManager.getInstance().getServer() != null)
			switch (SessionManager.getInstance().getServerType()) {
			case 1:
				if (SessionManager.getInstance().getUser() != null
						&& SessionManager.getInstance().getUser().getProfileTypeBits() == 393216)
					setIndex = 1;
				else
					setIndex = 0;
				break;

			default:
				setIndex = 2;
				break;
			}

		if (setIndex != currentSet) {
			currentSet = setIndex;
			crntTabs = tabSets[currentSet];

			pagerAdapter = new TabsPagerAdapter(getChildFragmentManager());

			if (viewPager != null) {
				viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));
				// On the first attach the adapter is set and the tab strip is linked. Later the
				// attached adapter is reused and notified, and because getItemPosition returns
				// POSITION_NONE, every page is rebuilt from the new crntTabs.
				if (viewPager.getAdapter() == null) {
					viewPager.setAdapter(pagerAdapter);
					tabLayout.setupWithViewPager(viewPager);
				} else {
					pagerAdapter = (TabsPagerAdapter) viewPager.getAdapter();
					pagerAdapter.notifyDataSetChanged();
				}

				// On each page selection, disappearing child views are cleared 200 ms later, and
				// the list type of the new page is logged.
				viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									viewPager.clearDisappearingChildren();
								} catch (Exception e) {
									AppLog.error("", e);
								}
							}
						}, 200);
						// For example, position 1 in set 0 logs "list_6".
						QuatschaApp.trackEvent("people", "list_" + crntTabs[position].type, "", 0L);
					}
				});
			}
		}

		Bundle extras = getArguments();
		// With no arguments the first tab is only logged. Otherwise the requested list type is
		// selected once, or type 3 if the key is absent.
		if (extras == null || extras.isEmpty()) {
			try {
				QuatschaApp.trackEvent("people", "list_" + crntTabs[0].type, "", 0L);
			} catch (Exception e) {
			}
		} else if (!argTabApplied) {
			try {
				// The requested type is mapped to a position, or 0 if the current set lacks it.
				// Type 16 gives 0 in set 0 and 7 in set 2. The flag is set only if this succeeds.
				viewPager.setCurrentItem(indexOfType(extras.getInt("a.c.userlist_tab", 3)), false);
				argTabApplied = true;
			} catch (Exception e) {
				AppLog.error("", e);
			}
		}
	}

	/**
	 * Returns the first position whose type matches, or 0 when none does.
	 */
	private int indexOfType(int type) {
		for (int i = 0; i < crntTabs.length; i++) {
			if (crntTabs[i].type == type)
				return i;
		}
		return 0;
	}

	/**
	 * Pairs a tab title with its list type and caches the fragment built for that tab.
	 */
	class TabInfo {
		private PeopleListFragment fragment;

		private int titleRes;
		private int type;

		public TabInfo(int titleRes, int type) {
			this.titleRes = titleRes;
			this.type = type;
		}
	}

	public class TabsPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

		public TabsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE: pages are always recreated
			return -2;
		}

		@Override
		public Fragment getItem(int i) {
			// Builds the fragment only once per tab and passes the type and title as arguments.
			// Later calls return the same cached instance.
			if (crntTabs[i].fragment == null) {
				crntTabs[i].fragment = new PeopleListFragment();

				Bundle args = new Bundle();
				args.putInt("a.c.typeOfList", crntTabs[i].type);
				args.putInt("a.c.titleOfList", crntTabs[i].titleRes);

				crntTabs[i].fragment.setArguments(args);
			}

			return crntTabs[i].fragment;
		}

		@Override
		public int getCount() {
			return crntTabs == null ? 0 : crntTabs.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Goes through getActivity(), so the fragment has to be attached when titles are
			// requested.
			return getActivity().getResources().getString(crntTabs[position].titleRes);
		}

	}
}
