/*
 * Backs a ListView whose list mixes User entries, drawn as UserSelectRowView rows, with
 * ResponsePayload entries, drawn as SectionHeaderView headers. setItems replaces the list, and
 * setSelectedIds, select and deselect change a shared set of selected ids. Each of them calls
 * notifyDataSetChanged so the list redraws. getView picks the row kind from getItemViewType and
 * reuses convertView of that kind. For user rows, the public mode and displaySettings fields
 * decide the binding, the selection colour and the divider.
 */
package at.meldalin.quatscha.util.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.views.SectionHeaderView;
import at.meldalin.quatscha.views.UserSelectRowView;

import java.util.ArrayList;
import java.util.HashSet;

public class MixedItemAdapter<T> extends BaseAdapter {

    private Activity activity;

    private ArrayList<T> items;

    /**
     * Ids of selected users, matched in getView against user.getUserId(); being a set, duplicate
     * ids passed to setSelectedIds collapse into one entry.
     */
    private HashSet<Integer> selectedIds;

    /**
     * Passed to every user row's bind; only mode 0 shows selection colours and dividers, while any
     * other value hides the divider.
     */
    public int mode;

    public UserRecord displaySettings;

    private Handler handler = new Handler();

    /**
     * The activity serves both as the context for new rows and as the source of colour resources.
     */
    public MixedItemAdapter(Activity activity) {
        this.activity = activity;
        selectedIds = new HashSet<Integer>();
    }

    /**
     * The list is kept by reference; null is accepted and then counts as an empty list.
     */
    public void setItems(ArrayList<T> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    /** @return list of entries */
    public ArrayList<T> getItems() {
        return items;
    }

    public boolean isSelected(int id) {
        return selectedIds.contains(id);
    }

    @SuppressLint ("UseSparseArrays")
    public void setSelectedIds(int[] ids) {
        // Clearing first makes this a replace rather than a merge, so ids missing from the array
        // become unselected.
        selectedIds.clear();
        for (int id : ids) {
            selectedIds.add(id);
        }

        notifyDataSetChanged();
    }

    public void select(int id) {
        // The check means an already selected id causes no redraw.
        if (!selectedIds.contains(id)) {
            selectedIds.add(id);

            notifyDataSetChanged();
        }
    }

    public void deselect(int id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @SuppressWarnings ("unchecked")
    @Override
    public T getItem(int position) {
        // Returns null instead of throwing for a null list or a position outside 0..size-1.
        return items != null && position < items.size() && position >= 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    @Override
    public int getViewTypeCount() {
        // user rows plus the separator view types
        return 13;
    }

    @SuppressWarnings ("unchecked")
    @Override
    public int getItemViewType(int position) {
        Object entry = getItem(position);
        // if it is a user
        if (entry instanceof User) {
            return 0;
        }
        else {
            ResponsePayload sep = (ResponsePayload) entry;
            // A header's identifier is its view type, so an identifier of 0 would share the user
            // row type and receive a UserSelectRowView as convertView.
            return sep.identifier;
        }
    }

    @SuppressLint ("InflateParams")
    @SuppressWarnings ("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view = null;
        T entry = items.get(position);
        int viewType = this.getItemViewType(position);
        if (viewType == 0) { // user row
            User user = (User) entry;

            UserSelectRowView userRow = null;
            // The cast holds because ListView only hands back a convertView that was built for the
            // same view type.
            if (convertView != null) {
                userRow = (UserSelectRowView) convertView;
            }
            else {
                userRow = new UserSelectRowView(activity, handler);
            }

            view = userRow;

            userRow.bind(user, mode, displaySettings);

            // Selected users are drawn on white, others on the background colour, with the row's
            // selected flag set to match.
            if (mode == 0) {
                // Selection is matched against the value of user.getUserId().
                if (selectedIds.contains(user.getUserId())) {
                    userRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    userRow.setIsSelected(true);
                }
                else {
                    userRow.setBackgroundColor(activity.getResources().getColor(R.color.background));
                    userRow.setIsSelected(false);
                }

                // A user row hides its divider when a header follows it, and the last row keeps
                // it; for [User, User, Header], position 0 shows a divider and position 1 does
                // not.
                if (position < items.size() - 1) {
                    if (items.get(position + 1) instanceof ResponsePayload) {
                        userRow.setDividerVisible(false);
                    }
                    else {
                        userRow.setDividerVisible(true);
                    }
                }
                else {
                    userRow.setDividerVisible(true);
                }
            }
            else {
                userRow.setDividerVisible(false);
            }
        }
        else {
            // Header rows only show the payload's label.
            ResponsePayload userTitle = (ResponsePayload) getItem(position);
            SectionHeaderView headerView = null;
            if (convertView != null) {
                headerView = (SectionHeaderView) convertView;
            }
            else {
                headerView = new SectionHeaderView(activity);
            }
            view = headerView;

            headerView.setTitle(userTitle.label);
        }

        return view;
    }
}
