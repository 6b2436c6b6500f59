/*
 * Shows the user-content categories as swipeable tabs, with one UgcCategoryContentFragment per
 * category. On every resume, setupTabs rebuilds the shared tabs array from the cached category
 * list. The first time, it attaches a CategoryPagerAdapter to the pager; after that it refreshes
 * the adapter already attached. It then re-registers the page listener and jumps once to a
 * category passed in the arguments. The adapter reads the outer tabs array directly, so replacing
 * or nulling that array changes what it reports on the next refresh. onDestroy empties the page
 * fragments' lists, drops the array and posts a refresh, after which the adapter reports zero
 * pages.
 */
package at.meldalin.quatscha.fragments;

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
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserAlbumListCache;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class UgcCategoriesTabFragment extends BaseFragment {

    private ViewPager pager;
    private TabLayout tabLayout;
    private CategoryPagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Set after the first successful jump to the argument's category, so later resumes leave the
     * tab the user chose in place.
     */
    private boolean argCategoryApplied = false;

    /**
     * One page of the pager: title and category id come from the category list, and fragment
     * caches the page fragment once getItem has built it.
     */
    class CategoryTab {
        private String title;
        private int categoryId;
        private UgcCategoryContentFragment fragment;

        public CategoryTab(String title, int categoryId) {
            this.title = title;
            this.categoryId = categoryId;
        }
    }

    /**
     * Null until the first setupTabs and again after onDestroy; getCount reports zero pages while
     * it is null.
     */
    private CategoryTab[] tabs = null;

    public class CategoryPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Item position: always "none", so pages are recreated on data changes
        @Override
        public int getItemPosition(Object object) {
            // -2 equals PagerAdapter.POSITION_NONE, so notifyDataSetChanged drops every page and
            // asks getItem again, which lets a rebuilt tabs array replace stale fragments.
            return -2;
        }

        // Fragment for the page at the given position
        @Override
        public Fragment getItem(int position) {
            // Builds the page fragment on first request and keeps it in the tab, so later calls
            // for the same position reuse that instance until setupTabs replaces the tab objects;
            // the argument keys are the ones UgcCategoryContentFragment reads in onCreateView.
            if (tabs[position].fragment == null) {
                tabs[position].fragment = new UgcCategoryContentFragment();

                Bundle args = new Bundle();
                args.putInt("a.c.categoryid", tabs[position].categoryId);
                args.putString("a.c.titleOfList", tabs[position].title);
                tabs[position].fragment.setArguments(args);
            }

            return tabs[position].fragment;
        }

        // Page count
        @Override
        public int getCount() {
            return tabs == null ? 0 : tabs.length;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position].title;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ugccategoriestab, container, false);

        pager = (ViewPager) rootView.findViewById(R.id.ugccategories_pager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.ugccategories_tabs);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        UIUtils.setupBannerAd(getActivity(), "category");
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

        if (pager != null) {
            // Drops views the pager still holds for finished removal animations, the same cleanup
            // onPageSelected schedules after each page switch.
            pager.clearDisappearingChildren();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        UIUtils.updateBannerVisibility(newConfig, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Empties each built page's list and unlinks it from its tab before the array is dropped;
        // null entries and pages never built are skipped.
        if (tabs != null) {
            for (CategoryTab tab : tabs) {
                if (tab != null && tab.fragment != null) {
                    tab.fragment.clearAdapter();
                    tab.fragment = null;
                }
            }
        }

        tabs = null;

        // Posted rather than run directly, so the refresh happens after destruction returns; with
        // tabs now null the adapter reports zero pages. Any exception, for example when
        // pagerAdapter was never created, is printed and swallowed.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.ugccategories, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;

        switch (item.getItemId()) {
            case R.id.menu_addcontent:
                // Opens the upload picker with no preset, and the item counts as handled.
                UIUtils.openUploadSelect(getActivity(), null);
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }

        return retValue;
    }

    private void setupTabs() {
        ArrayList<MediaItem> categories = UserAlbumListCache.getInstance().getList();

        // Null or empty cache gives a single fallback tab with an empty title and category id
        // -1007, so the pager has at least one page.
        if (categories == null || categories.size() <= 0) {
            tabs = new CategoryTab[1];

            tabs[0] = new CategoryTab("", -1007);
        } else {

            // profileTypeBits must equal 393216 exactly to set this flag; any other combination of
            // bits leaves it false.
            boolean isSpam = SessionManager.getInstance().getUser() != null
                    && SessionManager.getInstance().getUser().getProfileTypeBits() == 393216;
            boolean showPrivateList = false;

            // Check whether the list contains category -1012
            for (MediaItem mediaItem : categories) {
                if (mediaItem.categoryId == -1012) {
                    showPrivateList = true;
                }
            }

            // When the flag is off and the list holds a -1012 category, that entry gets no tab and
            // the array is one slot shorter. Example: five categories including one -1012, for a
            // user without the flag, give four tabs; with the flag all five stay.
            boolean skipIndexZero = !isSpam && showPrivateList;

            int len = skipIndexZero ? categories.size() - 1 : categories.size();

            tabs = new CategoryTab[len];

            int index = 0;

            // index advances only for kept entries, so tabs stays dense and in list order.
            for (int j = 0; j < categories.size(); j++) {
                MediaItem item = categories.get(j);

                if (skipIndexZero && item.categoryId == -1012) {
                    continue;
                }

                tabs[index] = new CategoryTab(item.name, item.categoryId);
                index++;
            }
        }

        // A fresh adapter is built each time but used only when the pager has none yet. Otherwise
        // the existing adapter is kept and refreshed; because it reads the same tabs field and
        // returns POSITION_NONE, it rebuilds its pages from the new array.
        pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager());

        if (pager != null) {
            // Keeps one page on each side of the current one alive.
            pager.setOffscreenPageLimit(1);
            pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.peoplelistitem_spacing));

            if (pager.getAdapter() == null) {
                pager.setAdapter(pagerAdapter);

                tabLayout.setupWithViewPager(pager);
            } else {
                pagerAdapter = (CategoryPagerAdapter) pager.getAdapter();
                pagerAdapter.notifyDataSetChanged();
            }

            // setupTabs runs on every resume, so the previous listener is removed first; otherwise
            // each resume would add another listener and every selection would be tracked several
            // times.
            if (pageChangeListener != null) {
                pager.removeOnPageChangeListener(pageChangeListener);
            }

            pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int i) {
                    // Clears leftover views of the page swiped away after 200 ms, giving the
                    // transition time to finish; failures are only logged.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                pager.clearDisappearingChildren();
                            } catch (final Exception e) {
                                AppLog.error("", e);
                            }
                        }
                    }, 200);

                    // Reports the selected tab's category id, e.g. select_-1007 for the fallback
                    // tab.
                    QuatschaApp.trackEvent("ugccategories", "select_" + tabs[i].categoryId, "", 0L);
                }
            };
            pager.addOnPageChangeListener(pageChangeListener);
        }

        Bundle extras = getArguments();

        // Without arguments, only the first tab is tracked. With arguments, the pager jumps once
        // without animation to the requested category. A missing id defaults to -1007, the id of
        // the fallback tab.
        if (extras == null || extras.isEmpty()) {
            try {
                QuatschaApp.trackEvent("ugccategories", "select_" + tabs[0].categoryId, "", 0L);
            } catch (Exception e) {
                // Ignore
            }
        } else if (!argCategoryApplied) {
            try {
                // indexOfCategory falls back to position 0 when the id is absent. The flag is set
                // only if setCurrentItem did not throw, so a failed jump is tried again on the
                // next resume.
                pager.setCurrentItem(indexOfCategory(extras.getInt("a.c.categoryid", -1007)), false);
                argCategoryApplied = true;
            } catch (final Exception e) {
                AppLog.error("", e);
            }
        }
    }

    /**
     * Linear search over tabs that returns the position of the first tab with this id, or 0 if
     * none matches. Example: tab ids 5, 8, 12 and id 8 give 1; id 99 gives 0.
     */
    private int indexOfCategory(int categoryId) {
        int retValue = 0;

        for (int j = 0, l = tabs.length; j < l; j++) {
            CategoryTab categoryTab = tabs[j];

            if (categoryTab.categoryId == categoryId) {
                retValue = j;

                break;
            }
        }

        return retValue;
    }
}
