/*
 * Hosts four message-thread lists, categories 0 to 3, as swipeable pages under a TabLayout.
 * setupTabs, called from onCreateView, builds the TabInfo array that the pager adapter, the
 * page-change listener and onDestroy all read. Each TabInfo lazily holds the
 * MessageThreadListFragment for its category, so they all reach the same instances. While started,
 * the fragment listens for ThreadListAnsweredEvent to refresh the count badge on the category 3
 * tab. It also inflates the thread-list options menu whose items the child lists handle.
 */
package at.meldalin.quatscha.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.events.ThreadListAnsweredEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;

public class MessageThreadTabFragment extends BaseFragment {
    private ViewPager pager;
    private TabLayout tabLayout;

    private TabPagerAdapter pagerAdapter;
    /**
     * Index equals tab position; null after onDestroy, which makes getCount return 0.
     */
    private TabInfo[] tabs = null;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_msgthreadtab, container, false);

        pager = (ViewPager) root.findViewById(R.id.msgth_pager);
        tabLayout = (TabLayout) root.findViewById(R.id.msgth_tabs);

        setupTabs();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The banner ad exists only while resumed and is removed before super.onPause.
        UIUtils.setupBannerAd(getActivity(), "msgthread");
    }

    @Override
    public void onPause() {
        UIUtils.removeBannerAd(getActivity());

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        de.greenrobot.event.EventBus.getDefault().unregister(this);

        if (pager != null) {
            // Drops views still kept for a removal animation so they do not linger after the
            // fragment stops.
            pager.clearDisappearingChildren();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each child list is emptied and its fragment reference dropped before tabs is nulled.
        if (tabs != null) {
            for (TabInfo tabInfo : tabs) {
                if (tabInfo != null && tabInfo.fragment != null) {
                    tabInfo.fragment.clearList();
                    tabInfo.fragment = null;
                }
            }
        }
        tabs = null;

        // By the time this posted task runs, tabs is null, so the adapter reports 0 pages and,
        // with getItemPosition returning POSITION_NONE, removes them all; exceptions are only
        // printed.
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

        inflater.inflate(R.menu.pmthreads, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Dismiss-all is offered only while MessageCache counts more than zero pending requests.
        if (MessageCache.getInstance().pendingRequests.get() > 0) {
            menu.findItem(R.id.menu_pmthreads_dismissall).setVisible(true);
        } else {
            menu.findItem(R.id.menu_pmthreads_dismissall).setVisible(false);
        }
    }

    public void onEventMainThread(ThreadListAnsweredEvent event) {
        updateCountBadge();
    }

    private void updateCountBadge() {
        try {

            TextView countBadge;
            // The badge is on tab 3, inside the custom view set in setupTabs; without that tab or
            // view nothing changes.
            TabLayout.Tab tab = tabLayout.getTabAt(3);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    countBadge = (TextView) tabView.findViewById(R.id.slidingtab_count);
                } else {
                    return;
                }
            } else {
                return;
            }

            // A total of e.g. 5 is shown as "5"; 0 or less hides the badge.
            int count = EntityListCache.getInstance().getTotal(3);
            if (count > 0) {
                countBadge.setText("" + count);
                countBadge.setVisibility(View.VISIBLE);
            } else {
                countBadge.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            AppLog.error("", ignored);
        }
    }

    /**
     * Title, category and cached list fragment of one tab.
     */
    class TabInfo {
        private String title;
        private int category;
        private MessageThreadListFragment fragment;

        public TabInfo(String title, int category) {
            this.title = title;
            this.category = category;
        }
    }

    public class TabPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged treats all current
            // pages as gone and rebuilds them through getItem.
            return -2;
        }

        @Override
        public Fragment getItem(int position) {

            // The fragment is created once per tab and reused afterwards; its category goes under
            // the key MessageThreadListFragment reads, and the title under a.c.titleOfList.
            if (tabs[position].fragment == null) {
                tabs[position].fragment = new MessageThreadListFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("a.c.msgtht", tabs[position].category);
                bundle.putString("a.c.titleOfList", tabs[position].title);
                tabs[position].fragment.setArguments(bundle);
            }

            return tabs[position].fragment;
        }

        @Override
        public int getCount() { return (tabs == null ? 0 : tabs.length); }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }
    }

    private void setupTabs() {
        // Array index is the tab position, and the category equals the index here, but
        // indexOfCategory searches rather than assuming that.
        tabs = new TabInfo[4];
        tabs[0] = new TabInfo(getString(R.string.messagetab_all), 0);
        tabs[1] = new TabInfo(getString(R.string.messagetab_friends), 1);
        tabs[2] = new TabInfo(getString(R.string.messagetab_groups), 2);
        tabs[3] = new TabInfo(getString(R.string.messagetab_filtered), 3);

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        if (pager != null) {
            // One page on each side of the current one stays created, so neighbouring lists are
            // not rebuilt on every swipe.
            pager.setOffscreenPageLimit(1);
            pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

            // Only the first setup attaches the adapter and gives each tab the custom view whose
            // text1 shows the page title; with an adapter already attached only a refresh is
            // requested.
            if (pager.getAdapter() == null) {
                pager.setAdapter(pagerAdapter);

                tabLayout.setupWithViewPager(pager);
                for (int i=0; i<tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab != null) {
                        tab.setCustomView(R.layout.view_slidingtab);
                        View tabView = tab.getCustomView();
                        if (tabView != null) {
                            TextView text = (TextView) tabView.findViewById(R.id.text1);
                            text.setText(pagerAdapter.getPageTitle(i));
                        }
                    }
                }
            } else {
                pagerAdapter.notifyDataSetChanged();
            }

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(final int position) {
                    // Leftover disappearing views are cleared 200 ms after the switch; failures
                    // are logged.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pager.clearDisappearingChildren();
                            } catch (Exception ignored) {
                                AppLog.error("", ignored);
                            }
                        }
                    }, 200);

                    // Ends selection mode in every tab so a selection cannot stay open on a page
                    // that is no longer shown.
                    if (tabs != null) {
                        for (TabInfo tabInfo : tabs) {
                            if (tabInfo != null && tabInfo.fragment != null) {
                                tabInfo.fragment.finishActionMode();
                            }
                        }
                    }

                    QuatschaApp.trackEvent("messagethreadlist", "position_" + tabs[position].category, "", 0);

                    dismissDialog();
                }
            });

            // Shows the cache's current total before any ThreadListAnsweredEvent arrives.
            updateCountBadge();
        }

        Bundle bundle = getArguments();
        // A non-empty arguments bundle picks the starting tab by category under a.c.categoryid; a
        // missing key gives -1007, which matches no tab, so indexOfCategory returns 0.
        if (bundle != null && !bundle.isEmpty()) {
            try {
                pager.setCurrentItem(indexOfCategory(bundle.getInt("a.c.categoryid", -1007)), false);
            } catch (Exception e) {
                AppLog.error("", e);
            }
        } else {
            try {
                QuatschaApp.trackEvent("messagethreadlist", "position_" + tabs[0].category, "", 0);
            } catch (Exception ignored) {
            }
        }
    }

    private int indexOfCategory(int category) {
        for (int i=0; i<tabs.length; i++) {
            if (tabs[i].category == category)
                return i;
        }
        // Unknown categories fall back to the first tab.
        return 0;
    }
}
