/*
 * Shows one category of message threads in a list and lets the user open, page through and
 * bulk-select them. onResume posts a TimeHolder for the category on the EventBus. The answer comes
 * back as an EntryListHolder handled on the main thread, which fills the adapter and records
 * whether EntityListCache holds the whole category. Scrolling to the bottom asks the cache for
 * more, but only while loadingMore and allLoaded are both false. Long-click or the mark menu item
 * starts a contextual action mode whose callback sets actionMode. While it is set, taps toggle
 * selection instead of opening a thread, and the chosen action sends the selected room ids to the
 * cache.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.EntryListHolder;
import at.meldalin.quatscha.events.TimeHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.TipBanner;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.MessageThreadAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

public class MessageThreadListFragment extends BaseFragment {

    private ListView listView;

    private MessageThreadAdapter adapter;
    private android.support.v7.view.ActionMode actionMode;

    private TextView mHintView;
    /**
     * Divider height taken from the layout, kept so it can be restored after an empty list set the
     * divider to 0.
     */
    private int dividerHeight;

    /**
     * Category 0 to 3, taken from the arguments or saved state; it decides which EntryListHolder
     * events apply, what requestMore and requestSyncFlags ask for, and whether the tip banner or
     * filtered hint appear.
     */
    private int category = 0;
    /**
     * Set once the cache reports the category complete and never reset in this class, so later
     * scrolling sends no more requests.
     */
    private boolean allLoaded = false;
    /**
     * True from a request until the matching EntryListHolder arrives, so onScroll sends at most
     * one requestMore at a time.
     */
    private boolean loadingMore = false;

    private final static String STATE_KEY = null;

    @Override
    public void onCreate(Bundle bundle) {
        restored = true;
        super.onCreate(bundle);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_msgthread_list, container, false);

        listView = (ListView) root.findViewById(R.id.msgth_list);
        dividerHeight = listView.getDividerHeight();
        mHintView = (TextView) root.findViewById(R.id.msgth_hint);
        mHintView.setText(UIUtils.fromHtmlCompat(getString(R.string.privmsgthread_filteredhint)));

        int cat = 0;
        if (getArguments() != null) {
            cat = getArguments().getInt("a.c.msgtht", 0);
        }
        // Only 1, 2 and 3 are taken as given; any other value, e.g. 7, falls back to category 0.
        switch (cat) {
            case 1:
                category = 1;
                break;
            case 2:
                category = 2;
                break;
            case 3:
                category = 3;
                break;
            case 0:
            default:
                category = 0;
                break;
        }
        // A saved category other than -1 replaces the one from the arguments.
        if (savedInstanceState != null) {
            int categoryInSavedState = savedInstanceState.getInt(STATE_KEY, -1);
            if (categoryInSavedState != -1) {
                category = categoryInSavedState;
            }
        }

        adapter = new MessageThreadAdapter(getActivity());
        adapter.setEmptyType(category);

        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // No selection is possible while the adapter reports no threads.
                if (!adapter.hasThreads())
                    return false;
                if (actionMode != null)
                    return false; // already in selection mode

                // Only plain records and room listings can be selected; other rows fall through to
                // return false.
                UserRecord message = adapter.getThread(position);
                if (message.isPlainRecord() || message.isRoomListing()) {
                    // A thread with pending messages cannot be selected: a notice is shown instead
                    // and no action mode starts.
                    if (message.hasPendingMessages()) {
                        InAppNotificationView.InAppNotifier.showGreenRes(R.string.activityevent_connectedgroup_message);
                    } else {
                        ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(new ContextualActionCallback());
                        // actionMode is assigned only in
                        // ContextualActionCallback.onCreateActionMode, so this check confirms the
                        // mode started before the row is marked and the title shows the count,
                        // e.g. 1 followed by the mark-count label.
                        if (actionMode != null) {
                            adapter.toggleSelection(position);
                            actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (!adapter.hasThreads())
                    return;

                // Here the thread is looked up by the row id cast to int.
                UserRecord message = adapter.getThread((int) id);
                if (message.isPlainRecord() || message.isRoomListing()) {
                    // In selection mode a tap only toggles the row, with the same pending-messages
                    // rule as long-click, and never opens the thread.
                    if (actionMode != null) {
                        if (message.hasPendingMessages()) {
                            InAppNotificationView.InAppNotifier.showGreenRes(R.string.activityevent_connectedgroup_message);
                        } else {
                            adapter.toggleSelection((int) id);
                            actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
                        }
                        return;
                    }

                    // Room listings open as a group and plain records as a private message, both
                    // keyed by getRoomId.
                    if (message.isRoomListing()) {
                        UIUtils.openGroup(getActivity(), message.getRoomId());
                    } else {
                        UIUtils.openPrivateMessage(getActivity(), message.getRoomId(), false, false, null);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the last visible row is the last row, e.g. first 10 plus 8 visible
                // equals 18 total; onScroll fires often, so the flags below allow only one request
                // until an answer arrives.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
                    if (!allLoaded && !loadingMore && adapter.hasThreads()) {
                        loadingMore = true;
                        EntityListCache.getInstance().requestMore(category);
                    }
                }
            }
        });

        // Only the category 0 list shows the tip banner.
        if (category == 0) {
            new TipBanner(root, 1).show(true);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered from onStart to onStop, so EntryListHolder answers posted while stopped are
        // not delivered here.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume requests the list again; onScroll stays quiet until the answer clears
        // loadingMore.
        requestThreadList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen ends selection mode, and onDestroyActionMode then clears the
        // adapter's selection and actionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        clearList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When hosted by MessageThreadTabFragment, these items come from the pmthreads menu that
        // it inflates.
        if (item.getItemId() == R.id.menu_pmthreads_mark) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(new ContextualActionCallback());

            QuatschaApp.trackEvent("messagethreadlist", "mark", "", 0);
            return true;
        }
        else if (item.getItemId() == R.id.menu_pmthreads_dismissall) {
            // Sync flags are requested for this tab's category only.
            EntityListCache.getInstance().requestSyncFlags(category);

            QuatschaApp.trackEvent("messagethreadlist", "dismissAll", "", 0);
            return true;
        }
        else if (item.getItemId() == R.id.menu_newmessage) {
            UIUtils.openUserSelect(getActivity());
            QuatschaApp.trackEvent("messagethreadlist", "newMessage", "", 0);
            return true;
        }
        else if (item.getItemId() == R.id.menu_pmthreads_notifications) {
            UIUtils.openSettingsSubpage(getActivity(), 2);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void clearList() {
        if (adapter != null) {
            adapter.setThreads((ArrayList<UserRecord>) null);
        }
    }

    public void onEventMainThread(EntryListHolder holder) {
        // Every registered list fragment receives every EntryListHolder, so events for other
        // categories are ignored.
        if (category == holder.id) {
            if (holder.entries != null) {
                // The divider is restored first so a list that was empty before gets it back.
                listView.setDividerHeight(dividerHeight);
                // An empty list drops the dividers and the hint; only a non-empty category 3 list
                // shows the filtered hint, and tapping it opens settings subpage 1.
                if (holder.entries.size() == 0) {
                    listView.setDividerHeight(0);
                    mHintView.setVisibility(View.GONE);
                }
                else if (category == 3) {
                    mHintView.setVisibility(View.VISIBLE);
                    mHintView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UIUtils.openSettingsSubpage(getActivity(), 1);

                            QuatschaApp.trackEvent("messagethreadlist", "filterhint_clicked", "", 0);
                        }
                    });
                } else {
                    mHintView.setVisibility(View.GONE);
                }
                adapter.setThreads(holder.entries);
            }

            // These steps run even when entries is null, so loadingMore is cleared and onScroll
            // can request again.
            if (EntityListCache.getInstance().isComplete(category)) {
                allLoaded = true;
            }
            loadingMore = false;
        }
    }

    /**
     * MessageThreadTabFragment calls this on every page change, so a selection does not carry over
     * to another tab.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private void requestThreadList() {
        // Set before posting so onScroll cannot fire requestMore while the first answer is still
        // pending.
        loadingMore = true;
        de.greenrobot.event.EventBus.getDefault().post(new TimeHolder(category));
    }

    // Action Bar

    private final class ContextualActionCallback implements android.support.v7.view.ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {

            // Storing the mode here is what the long-click and tap handlers check to know that
            // selection is active.
            actionMode = mode;
            adapter.enterSelectionMode();
            actionMode.setTitle(adapter.getSelectedCount() + " " + getString(R.string.pmthreads_menu_markcount));
            getActivity().getMenuInflater().inflate(R.menu.pmthreads_contextual, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        /**
         * Only the delete and read items act. Every item, including these two, ends with mode.finish().
         */
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {

            if (item.getItemId() == R.id.menu_pmthreadscont_delete || item.getItemId() == R.id.menu_pmthreadscont_read) {

                // Selected threads are split by kind because plain records and room listings go to
                // different cache requests.
                ArrayList<Integer> plainIds = new ArrayList<Integer>(adapter.getSelectedCount());
                ArrayList<Integer> groupIds = new ArrayList<Integer>(adapter.getSelectedCount());

                for (Integer pos : adapter.getSelectedPositions()) {

                    // Null positions and positions without a thread are skipped.
                    if (pos != null) {
                        UserRecord thread = adapter.getThread(pos);
                        if (thread != null) {
                            if (thread.isPlainRecord()) {
                                plainIds.add(thread.getRoomId());
                            } else if (thread.isRoomListing()) {
                                groupIds.add(thread.getRoomId());
                            }
                        }
                    }
                }

                if (item.getItemId() == R.id.menu_pmthreadscont_read) {
                    EntityListCache.getInstance().requestClear(plainIds);
                    EntityListCache.getInstance().requestDiscard(groupIds);
                } else {
                    EntityListCache.getInstance().requestAccept(plainIds);
                    EntityListCache.getInstance().requestReject(groupIds);
                }
            }

            mode.finish();

            return true;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {

            // Runs however the mode ends, including finish() from onPause and finishActionMode, so
            // the adapter leaves selection mode and actionMode is null again.
            adapter.exitSelectionMode();
            actionMode = null;
        }
    }
}
