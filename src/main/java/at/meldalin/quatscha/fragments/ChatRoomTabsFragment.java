/*
 * Shows four room lists in a ViewPager with tabs, each tab bound to a numeric filter code. The
 * pager adapter reads the shared tabs array and creates each tab's RoomListFragment on first
 * request, passing the filter under "a.c.List". The argument "a.c.chatlist_filter" picks the
 * starting tab. Tab selections and the add-room action are tracked as events. onDestroy releases
 * the cached list fragments and empties the adapter.
 */
package at.meldalin.quatscha.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Shows the chat room lists in tabs, one tab per room filter.
 */
public class ChatRoomTabsFragment extends BaseFragment {

    /**
     * Holds a tab's title and filter code, plus its RoomListFragment, which is created lazily by
     * the adapter's getItem.
     */
    class Tab {
        private String title;
        private RoomListFragment fragment;
        private int filter;

        public Tab(String title, int filter) {
            this.title = title;
            this.filter = filter;
        }
    }

    /**
     * Null until setupTabs runs and again after onDestroy. getCount maps null to zero pages, so
     * the adapter's other methods are not asked for positions then.
     */
    private Tab[] tabs = null;
    private ChatRoomPagerAdapter pagerAdapter;
    private ViewPager pager;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and adds the add-room menu item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup content,
                             Bundle savedState) {
        View root = inflater.inflate(
                R.layout.fragment_chatroomlisttab, content, false);
        pager = (ViewPager) root.findViewById(R.id.pager);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);

        // Must run after pager and tabLayout are assigned, because setupTabs uses both.
        setupTabs();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        UIUtils.setupBannerAd(getActivity(), "chatrooms");
    }

    @Override
    public void onPause() {
        // The banner is removed before super.onPause, mirroring its setup in onResume.
        UIUtils.removeBannerAd(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (pager != null)
            pager.clearDisappearingChildren();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cached fragment is released and cleared, then tabs is nulled. The posted
        // notifyDataSetChanged then sees a count of zero. Exceptions from that late call are
        // printed and ignored.
        if (tabs != null) {
            for (Tab tab : tabs) {
                if (tab != null && tab.fragment != null) {
                    tab.fragment.release();
                    tab.fragment = null;
                }
            }
        }
        tabs = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    pagerAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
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
        inflater.inflate(R.menu.chatroomlist, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the room creation screen and logs the event. The method still returns the
        // superclass result, even for this item.
        if (item.getItemId() == R.id.menu_addroom) {
            Intent intent = new Intent(getActivity(),
                    CreateChatRoomActivity.class);
            startActivity(intent);
            QuatschaApp.trackEvent("roomlist", "addRoom", "", 0);
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupTabs() {
        // Filter codes do not follow tab order: positions 0 to 3 carry filters 0, 3, 1 and 2. That
        // is why indexOfFilter is needed to turn a filter into a position.
        tabs = new Tab[4];
        tabs[0] = new Tab(getString(R.string.chatroomlist_all),
                0);
        tabs[1] = new Tab(getString(R.string.chatroomlist_friends), 3);
        tabs[2] = new Tab(getString(R.string.chatroomlist_my),
                1);
        tabs[3] = new Tab(getString(R.string.chatroomlist_invitation),
                2);
        pagerAdapter = new ChatRoomPagerAdapter(getChildFragmentManager());

        if (pager != null) {
            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);
            pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

            // The tab strip is linked only when the adapter is first attached; otherwise the
            // existing adapter is just told to refresh.
            if (pager.getAdapter() == null) {
                pager.setAdapter(pagerAdapter);
                tabLayout.setupWithViewPager(pager);
            } else
                pagerAdapter.notifyDataSetChanged();

            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Clears leftover page animations 200 ms after a switch, logging any failure.
                    // The tracked label uses the filter, not the position: selecting position 2
                    // logs "select_1".
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                pager.clearDisappearingChildren();
                            } catch (Exception ex) {
                                AppLog.error("", ex);
                            }
                        }
                    }, 200);
                    QuatschaApp.trackEvent("roomlist",
                            "select_" + tabs[position].filter, "", 0);

                }
            });
        }

        Bundle arguments = getArguments();
        // With arguments, the pager jumps to the requested tab without animation, and any failure,
        // such as a null pager, is logged. Without arguments no page change happens, so the
        // default tab's selection is logged here directly.
        if (arguments != null && !arguments.isEmpty()) {
            try {
                int position = indexOfFilter(arguments.getInt("a.c.chatlist_filter", 0));
                pager.setCurrentItem(position, false);
            } catch (Exception ex) {
                AppLog.error("", ex);
            }
        } else {
            try {
                QuatschaApp.trackEvent("roomlist", "select_" + tabs[0].filter, "", 0);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Linear search over the tabs. An unknown filter falls back to the first tab: filter 2 returns
     * 3, while filter 7 returns 0.
     */
    private int indexOfFilter(int filter) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i].filter == filter)
                return i;
        }

        return 0;
    }

    public class ChatRoomPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public ChatRoomPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }



        @Override
        public Fragment getItem(int position) {
            // The fragment and its arguments are cached in the tab, so repeated calls for a
            // position return the same instance until onDestroy releases it.
            if (tabs[position].fragment == null) {
                tabs[position].fragment = new RoomListFragment();

                Bundle bundle = new Bundle();
                bundle.putInt("a.c.List", tabs[position].filter);
                tabs[position].fragment.setArguments(bundle);
            }

            return tabs[position].fragment;
        }

        @Override
        public int getCount() {
            return tabs == null ? 0 : tabs.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }

        @Override
        public int getItemPosition(Object object) {
            // position none: pages are recreated on every data change
            return -2;
        }
    }

}
