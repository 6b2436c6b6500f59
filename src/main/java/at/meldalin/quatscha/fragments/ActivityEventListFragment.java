package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ActivityListRequest;
import at.meldalin.quatscha.util.adapters.ActivityEventAdapter;

import java.util.ArrayList;

/**
 * One tab of ActivityEventsFragment. The tab id comes from "a.c.List" and the list is read from
 * ActivityEventCache; a missing or stale list is requested and shown when the response arrives.
 * An optional "a.c.event_id" scrolls to that event once it is in the list.
 */
public class ActivityEventListFragment extends BaseFragment {

    private int tab = 0;
    /**
     * -1 means no event to scroll to. Cleared once the event was found.
     */
    private int eventId = -1;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ActivityEventAdapter adapter;

    public ActivityEventListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            tab = getArguments().getInt("a.c.List", 0);
            eventId = getArguments().getInt("a.c.event_id", -1);
        }

        recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ActivityEventAdapter(getContext(), tab);
        recyclerView.setAdapter(adapter);

        // Whatever the cache holds is shown at once; an empty cache shows the placeholder row.
        showEvents(ActivityEventCache.get(tab));
        return recyclerView;
    }

    @Override
    public void onStart() {
        super.onStart();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    /**
     * A card changed its event (ToggleHolder(false): redraw) or an event changed on the server
     * (ToggleHolder(true) has cleared the cache: load the list again).
     */
    public void onEventMainThread(ToggleHolder toggle) {
        if (adapter == null) {
            return;
        }
        if (toggle.enabled && connector != null) {
            final ArrayList<ActivityEvent> events = ActivityEventCache.fetch(tab, (tab == 1 || tab == 3) ? 1 : 0, 0, connector, connector.nextRequestId());
            if (events != null) {
                showEvents(events);
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Types 0 and 2 are kept under group 0, types 1 and 3 under group 1, always page 0 (the
        // only keys the cache stores). A fresh cache entry is shown directly, otherwise the
        // request is sent and onResponse shows the result.
        if (connector != null) {
            final ArrayList<ActivityEvent> events = ActivityEventCache.fetch(tab, (tab == 1 || tab == 3) ? 1 : 0, 0, connector, connector.nextRequestId());
            if (events != null) {
                showEvents(events);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Only successful lists for this tab are taken.
        if (event.getRequest() instanceof ActivityListRequest && ((ActivityListRequest) event.getRequest()).type == tab
                && !event.isError() && event.getData() instanceof ArrayList) {
            showEvents((ArrayList<ActivityEvent>) event.getData());
        }
    }

    /**
     * Drops the adapter. Called by ActivityEventsFragment when it is destroyed.
     */
    public void release() {
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        adapter = null;
    }

    private void showEvents(ArrayList<ActivityEvent> events) {
        if (adapter == null) {
            return;
        }
        adapter.setEvents(events);
        if (eventId > 0) {
            final int position = adapter.findPositionById(eventId);
            if (position != RecyclerView.NO_POSITION) {
                layoutManager.scrollToPositionWithOffset(position, 0);
                eventId = -1;
            }
        }
    }
}
