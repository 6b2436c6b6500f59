/*
 * Feeds a RecyclerView with activity events, one row per event, or with a single placeholder row
 * when the list is null or empty. Whether the list is empty decides both which holder
 * onCreateViewHolder inflates and which branch onBindViewHolder takes. setEvents replaces the list
 * and refreshes every row. The placeholder's text and create button depend on the tab index fixed
 * in the constructor, and findPositionById maps an event id back to its row.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.entities.ActivityEvent;

import java.util.List;

public class ActivityEventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<ActivityEvent> events;
    /**
     * Index 0 to 3 choosing the placeholder text; any other value leaves the text and button
     * visibility as the layout inflated them.
     */
    private int tab;
    /**
     * Created with the adapter and handed to every event holder, so all of them share this one
     * handler.
     */
    private Handler handler = new Handler();

    public ActivityEventAdapter(Context context, int tab) {
        this.context = context;
        this.tab = tab;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Chooses the holder from the current list state instead of viewType; the two agree
        // because getItemViewType applies the same test.
        if (isEmpty()) {
            return new EmptyListViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_emptylist, parent, false));
        } else {
            return new ActivityEventViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_activityevent, parent, false), handler, context);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isEmpty()) {
            EmptyListViewHolder emptyListView = (EmptyListViewHolder) holder;
            emptyListView.image.setImageResource(R.drawable.activities_empty);
            // Only tab 1 hides the create button; tabs 0, 2 and 3 show it.
            switch (tab) {
                case 0:
                    emptyListView.text.setText(R.string.activityevent_tab1_empty);
                    emptyListView.button.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    emptyListView.text.setText(R.string.activityevent_tab2_empty);
                    emptyListView.button.setVisibility(View.GONE);
                    break;
                case 2:
                    emptyListView.text.setText(R.string.activityevent_tab3_empty);
                    emptyListView.button.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    emptyListView.text.setText(R.string.activityevent_tab4_empty);
                    emptyListView.button.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Label and click handler are set for every tab, even when the button is hidden.
            emptyListView.button.setText(R.string.activityevent_create);
            emptyListView.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, CreateActivityEventActivity.class));
                    QuatschaApp.trackEvent("activityevent", "empty_startCreate", "", 0L);
                }
            });
        } else {
            // With a non-empty list, adapter positions map one to one onto list indices.
            final ActivityEvent event = events.get(position);
            ActivityEventViewHolder eventView = (ActivityEventViewHolder) holder;
            eventView.bind(event);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isEmpty() ? 1 : 0;
    }

    private boolean isEmpty() {
        return events == null || events.isEmpty();
    }

    @Override
    public int getItemCount() {
        // A single placeholder row is shown when there are no events
        return isEmpty() ? 1 : events.size();
    }

    /**
     * Keeps the given list itself and redraws all rows; null or an empty list switches the view to
     * the single placeholder row.
     */
    public void setEvents(final List<ActivityEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    /**
     * Scans linearly and returns the first matching index, e.g. ids [4, 9, 9] and id 9 give 1; a
     * null list or no match gives NO_POSITION.
     */
    public int findPositionById(int id) {
        if (events != null) {
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).id == id) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Caches the placeholder row's image, text and button, looked up once when the row is
     * inflated.
     */
    public static class EmptyListViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView text;
        private final Button button;

        public EmptyListViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.emptylist_pic);
            text = (TextView) itemView.findViewById(R.id.emptylist_text);
            button = (Button) itemView.findViewById(R.id.emptylist_click);
        }
    }
}
