/*
 * Shows four activity-event list tabs in a ViewPager linked to a TabLayout, plus an options-menu
 * entry that starts event creation. onCreateView reads an optional event id and tab from the
 * arguments. When an id is given, ActivityEventCache.resolveType may override the tab, and then
 * setupTabs builds the tab entries and the pager adapter. The adapter creates one
 * ActivityEventListFragment per tab on demand, caches it in that tab's entry and passes the event
 * id only to the tab matching selectedTab. onDestroy releases those children and nulls the array,
 * after which the adapter reports zero pages. Banner ads are set up in onResume and removed in
 * onPause.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

public class ActivityEventsFragment extends BaseFragment {

    /**
     * -1 means no event was passed; only ids above 0 trigger tab resolution, and getItem hands the
     * value to the list fragment of the selected tab.
     */
    private int eventId = -1;

    /**
     * Holds a tab id, not a pager position; indexOfTab converts it before the pager is moved.
     */
    private int selectedTab = 0;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ActivityEventsPagerAdapter pagerAdapter;
    /**
     * Null before setupTabs runs and again after onDestroy; getCount treats null as zero pages.
     */
    private ActivityEventTab[] eventTabs = null;

    public ActivityEventsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activityeventstab, container, false);

        // controls
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Arguments
        if (getArguments() != null) {
            eventId = getArguments().getInt("a.c.event_id", -1);
            selectedTab = getArguments().getInt("a.c.eventtab", 0);
            // The cache decides which tab the given event belongs to, falling back to the passed
            // tab value.
            if (eventId > 0) {
                // need to override the selected tab
                selectedTab = ActivityEventCache.resolveType(eventId, selectedTab);
            }
        }

        // Must run after the views are found and the arguments read, because it uses viewPager,
        // tabLayout and selectedTab.
        setupTabs();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        UIUtils.setupBannerAd(getActivity(), "activityevents");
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
            // Removes child views still animating out so they are not left drawn over the pager.
            viewPager.clearDisappearingChildren();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases each cached list fragment and drops the reference, so a later getItem would
        // build a fresh one.
        if (eventTabs != null) {
            for (ActivityEventTab activityEventTab : eventTabs) {
                if (activityEventTab != null && activityEventTab.fragment != null) {
                    activityEventTab.fragment.release();
                    activityEventTab.fragment = null;
                }
            }
        }
        eventTabs = null;

        // Posted rather than run directly; by then eventTabs is null, so getCount returns 0 and
        // POSITION_NONE makes the pager drop every page. Any exception from the pager here is only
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

    /* Options Menu */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activityevents, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_addcontent) {
            // check if allowed to add
            if (ActivityEventCache.getCurrentCategory() > 0
                    && ActivityEventCache.getCurrentCategory() <= ActivityEventCache.countUnread()) {
                InAppNotificationView.InAppNotifier.showRed(getString(R.string.activityevent_maxerror, ActivityEventCache.countUnread()));
                QuatschaApp.trackEvent("activityevent", "startCreate_maxReached", "", 0);
            } else {
                startActivity(new Intent(getContext(), CreateActivityEventActivity.class));
                QuatschaApp.trackEvent("activityevent", "startCreate", "", 0);
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Setup the tabs for the different ActivityEvents views
     */
    private void setupTabs() {
        // Array index equals tab id for all four entries, so indexOfTab maps ids 0 to 3 onto the
        // same positions.
        eventTabs = new ActivityEventTab[4];
        eventTabs[0] = new ActivityEventTab(getString(R.string.activityevent_tab1), 0);
        eventTabs[1] = new ActivityEventTab(getString(R.string.activityevent_tab2), 1);
        eventTabs[2] = new ActivityEventTab(getString(R.string.activityevent_tab3), 2);
        eventTabs[3] = new ActivityEventTab(getString(R.string.activityevent_tab4), 3);

        pagerAdapter = new ActivityEventsPagerAdapter(getChildFragmentManager());

        if (viewPager != null) {
            // Keeps one page on each side of the visible one alive.
            viewPager.setOffscreenPageLimit(1);
            viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

            // The adapter and tab link are set only when the pager has no adapter yet.
            if (viewPager.getAdapter() == null) {
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                pagerAdapter.notifyDataSetChanged();
            }

            // On every page change a delayed cleanup of animating-out views is scheduled 200 ms
            // later, and the selection is tracked by the tab id at that position.
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int i) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                viewPager.clearDisappearingChildren();
                            } catch (Exception exception) {
                                AppLog.error("", exception);
                            }
                        }
                    }, 200);
                    // track
                    QuatschaApp.trackEvent("activityevent", "select_" + eventTabs[i].tabId, "", 0);
                }
            });

            // open the tab given in the arguments
            Bundle extras = getArguments();
            // Without arguments the first tab is tracked as selected. Otherwise the pager jumps
            // without animation to the position of selectedTab, and errors there are only logged.
            if (extras == null || extras.isEmpty()) {
                try {
                    QuatschaApp.trackEvent("activityevent", "select_" + eventTabs[0].tabId, "", 0);
                } catch (Exception ex) {}
            } else {
                try {
                    viewPager.setCurrentItem(indexOfTab(selectedTab), false);
                } catch (Exception exception) {
                    AppLog.error("", exception);
                }
            }
        }
    }

    /**
     * Linear search over the tab entries; an id that no tab carries falls back to position 0, e.g.
     * tab id 7 returns 0.
     */
    private int indexOfTab(int tabId) {
        int selected = 0;
        for (int i = 0; i < eventTabs.length; i++) {
            ActivityEventTab eventTab = eventTabs[i];
            if (eventTab.tabId == tabId) {
                selected = i;
                break;
            }
        }
        return selected;
    }

    /**
     * Pager adapter for the view pager
     */
    public class ActivityEventsPagerAdapter extends FragmentStatePagerAdapter {

        public ActivityEventsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as gone forces the pager to rebuild all pages on
            // notifyDataSetChanged.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment is created once per tab and reused from the tab entry until onDestroy
            // clears it; its arguments are set before it is first returned.
            if (eventTabs[position].fragment == null) {
                eventTabs[position].fragment = new ActivityEventListFragment();
                Bundle args = new Bundle();
                args.putInt("a.c.List", eventTabs[position].tabId);
                // Example: selectedTab 2 and eventId 15 means only the third page's list receives
                // event id 15; the others get only their list type.
                if (selectedTab == eventTabs[position].tabId) {
                    // currently selected tab gets the event id
                    args.putInt("a.c.event_id", eventId);
                }
                eventTabs[position].fragment.setArguments(args);
            }
            return eventTabs[position].fragment;
        }

        @Override
        public int getCount() {
            // Guards the window after onDestroy nulls the array, when the posted
            // notifyDataSetChanged queries the count.
            return eventTabs == null ? 0 : eventTabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return eventTabs[position].title;
        }
    }

    /**
     * Helper item class for tab management
     */
    class ActivityEventTab {
        private String title;
        private int tabId;

        /**
         * Filled lazily by the pager adapter, then released and set to null in onDestroy.
         */
        private ActivityEventListFragment fragment;

        public ActivityEventTab(String tabTitle, int type) {
            title = tabTitle;
            tabId = type;
        }
    }
}
