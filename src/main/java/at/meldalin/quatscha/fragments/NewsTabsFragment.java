/*
 * Hosts five news categories in a ViewPager linked to a TabLayout, each page a NewsListFragment
 * created on demand from a PageInfo that holds its title, category id and fragment instance.
 * setupPages runs from onCreateView, filling the PageInfo array, attaching the adapter and tabs,
 * and opening the category named in the arguments. A banner ad is set up in onResume and removed
 * in onPause, and onStop marks news as read through NewsManager. onDestroy refreshes and drops the
 * cached page fragments, then asks the adapter to update.
 */
package at.meldalin.quatscha.fragments;

import android.content.Context;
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
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;

import java.util.Set;

public class NewsTabsFragment extends BaseFragment {

	private ViewPager pager;
	private TabLayout tabs;
	private NewsPagerAdapter pagerAdapter;

	/**
	 * Null before setupPages and again after onDestroy; the adapter reports zero pages while it is
	 * null.
	 */
	private PageInfo[] pageInfos = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_newstab, container, false);
		pager = (ViewPager) root.findViewById(R.id.news_pager);
		tabs = (TabLayout) root.findViewById(R.id.news_tabs);

		setupPages();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		UIUtils.setupBannerAd(getActivity(), "news");
	}

	@Override
	public void onPause() {
		UIUtils.removeBannerAd(getActivity());
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (pager != null) pager.clearDisappearingChildren();

		// The cast to Set selects the Set overload of markAsRead for the null argument.
		NewsManager.getInstance().markAsRead((Set) null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Each cached page fragment gets refresh and is then dropped, so getItem would build new
		// fragments if pages were requested again.
		if (pageInfos != null) {
			for (PageInfo pageInfo : pageInfos) {
				if (pageInfo != null && pageInfo.fragment != null) {
					pageInfo.fragment.refresh();
					pageInfo.fragment = null;
				}
			}
		}
		pageInfos = null;

		// Posted so the adapter update runs after onDestroy returns, when pageInfos is already
		// null and getCount gives 0; any failure is printed and otherwise ignored.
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
		inflater.inflate(R.menu.news, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_news_notifications) {
			UIUtils.openSettingsSubpage((Context) getActivity(), 2);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void setupPages() {
		// Each index equals its category id, 0 to 4, and the array order is also the tab order.
		pageInfos = new PageInfo[5];
		pageInfos[0] = new PageInfo(getString(R.string.newstab_all), 0);
		pageInfos[1] = new PageInfo(getString(R.string.newstab_content), 1);
		pageInfos[2] = new PageInfo(getString(R.string.newstab_people), 2);
		pageInfos[3] = new PageInfo(getString(R.string.newstab_activities), 3);
		pageInfos[4] = new PageInfo(getString(R.string.newstab_system), 4);

		pagerAdapter = new NewsPagerAdapter(getChildFragmentManager());

		if (pager != null) {
			// Keeps one page on each side of the current one alive.
			pager.setOffscreenPageLimit(1);
			pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

			// Tabs are linked to the pager only when the adapter is attached for the first time;
			// otherwise the existing adapter is told to update.
			if (pager.getAdapter() == null) {
				pager.setAdapter(pagerAdapter);
				tabs.setupWithViewPager(pager);
			} else {
				pagerAdapter.notifyDataSetChanged();
			}

			// On each selection a clearDisappearingChildren call is scheduled 200 ms later, the
			// event is tracked with the category id, and the options menu is invalidated so the
			// newly shown page's onPrepareOptionsMenu relabels the delete item.
			pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int pos) {
					// Force ViewPager to clear its childviews
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								pager.clearDisappearingChildren();
							} catch (Exception e) {
								AppLog.error("", e);
							}
						}
					}, 200);

					QuatschaApp.trackEvent("news", "select_" + pageInfos[pos].categoryId, "", 0);
					getActivity().supportInvalidateOptionsMenu();
				}
			});
		}

		Bundle args = getArguments();
		// With arguments, the pager jumps without animation to the requested category; a missing
		// key (default -1007) or an unknown id gives index 0. Without arguments only the first
		// tab's selection is tracked, because onPageSelected does not fire for the initial page.
		if (args != null && !args.isEmpty()) {
			try {
				pager.setCurrentItem(indexOfCategory(args.getInt("a.c.categoryid", -1007)), false);
			} catch (Exception e) {
				AppLog.error("", e);
			}
		} else {
			try {
				QuatschaApp.trackEvent("news", "select_" + pageInfos[0].categoryId, "", 0);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Linear search returning the page index for a category id, or 0 when none matches; for
	 * example 3 gives 3 and -1007 gives 0.
	 */
	private int indexOfCategory(int categoryId) {
		for (int i = 0; i < pageInfos.length; i++) {
			if (pageInfos[i].categoryId == categoryId) {
				return i;
			}
		}
		return 0;
	}

	// ******************* Pager - PageInfo ********************

	class PageInfo {
		public PageInfo(String title, int categoryId) {
			this.title = title;
			this.categoryId = categoryId;
		}

		private String title;
		private int categoryId;
		private NewsListFragment fragment;
	}

	/**
	 * Returning POSITION_NONE from getItemPosition makes the pager rebuild every page whenever
	 * notifyDataSetChanged is called.
	 */
	public class NewsPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

		public NewsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Reuses the cached fragment when present; a new one receives its category id under
		 * "a.c.nt", which NewsListFragment reads as newsType.
		 */
		@Override
		public Fragment getItem(int pos) {
			if (pageInfos[pos].fragment == null) {
				pageInfos[pos].fragment = new NewsListFragment();
				Bundle args = new Bundle();
				args.putInt("a.c.nt", pageInfos[pos].categoryId);
				args.putString("a.c.titleOfList", pageInfos[pos].title);
				pageInfos[pos].fragment.setArguments(args);
			}
			return pageInfos[pos].fragment;
		}

		@Override
		public int getCount() {
			return pageInfos == null ? 0 : pageInfos.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageInfos[position].title;
		}
	}
}
