/*
 * The drop-down source of an autocomplete field. Each non-empty constraint posts a nickname search
 * to the main thread, and the filter answers at once with whatever entries it already holds. The
 * real matches arrive later, when setEntries swaps in a new list and notifies the field to redraw.
 * getItem, getItemId and getView read that list by position, and the filter turns a picked user
 * back into its nickname for the text field.
 */
package at.meldalin.quatscha.views.chips;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

/**
 * Autocomplete source for the recipient field. Filtering sends a nickname search (mode 0) through
 * the connector; the owner of the connector hands the result back through setEntries, which
 * refreshes the drop-down. Only User entries are offered.
 */
public class ContactChipAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private final ConnectionHelper connector;
    /**
     * setEntries always swaps in a new list instead of editing this one, so a list already handed
     * out in FilterResults is not changed afterwards.
     */
    private ArrayList<User> entries = new ArrayList<User>();
    private Filter filter;
    /**
     * Bound to the main looper so the search can be posted from performFiltering, which Filter
     * runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ContactChipAdapter(Context context, ConnectionHelper connector) {
        this.context = context;
        this.connector = connector;
    }

    /**
     * Takes the result of a mode 0 user search; items that are not users are skipped.
     */
    public void setEntries(ArrayList<?> items) {
        ArrayList<User> users = new ArrayList<User>();
        // A null item list leaves an empty entry list, and the drop-down then has no rows.
        if (items != null) {
            for (Object item : items) {
                if (item instanceof User) {
                    users.add((User) item);
                }
            }
        }
        entries = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public User getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user id serves as the row id.
        return entries.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as given; only its name text and avatar image are rewritten
        // below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_contactchip_item, parent, false);
        }
        User user = getItem(position);
        ((TextView) view.findViewById(R.id.contactchip_name)).setText(user.getNickname());
        ((ImageView) view.findViewById(R.id.contactchip_image)).setImageResource(UIUtils.getAvatarResId(user.getSex(), 1, user.getUserId()));
        return view;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null or empty constraint sends no search but still returns the current
                    // entries.
                    if (constraint != null && constraint.length() > 0) {
                        // Trimmed so leading and trailing spaces are not sent as part of the
                        // nickname.
                        final String nickname = constraint.toString().trim();
                        // the request is sent from the main thread, like every other request
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each search uses a fresh UserSearch with only the nickname set,
                                // and takes a new request id from the connector; the remaining
                                // arguments are fixed values.
                                UserSearch search = new UserSearch();
                                search.nickname = nickname;
                                ChatCommands.searchUsers(0, search, 0, false, 0, connector, connector.nextRequestId());
                            }
                        });
                    }
                    // the matches arrive later through setEntries
                    FilterResults results = new FilterResults();
                    // These are the entries from before this search, so the drop-down first shows
                    // the previous matches.
                    results.values = entries;
                    results.count = entries.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The results are not read, because getCount and getItem always use entries
                    // directly, so a redraw is enough.
                    notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Puts the nickname into the text field when a user is picked; any other value
                    // falls back to the default conversion.
                    return resultValue instanceof User ? ((User) resultValue).getNickname() : super.convertResultToString(resultValue);
                }
            };
        }
        return filter;
    }
}
