package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.View;

import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.GridSizeHolder;
import at.meldalin.quatscha.events.LevelHolder;
import at.meldalin.quatscha.events.ScoreHolder;
import at.meldalin.quatscha.events.SlotHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import de.greenrobot.event.EventBus;

/**
 * Base class for all fragments of the profile pager.
 */
public abstract class ProfileBaseFragment extends BaseFragment {

    /**
     * Set from the fragment arguments and changed by ScoreHolder events.
     */
    protected int userId;
    protected User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained instances keep user and userId across configuration changes, so the profile
        // need not be fetched again.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop; events posted while stopped are not
        // received.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without profile data a LevelHolder for this id is posted; updateContent then runs only
        // once a matching SlotHolder arrives.
        if (this.user == null) {
            EventBus.getDefault().post(new LevelHolder(this.userId));
        } else {
            updateContent();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // *****************************************************************************************************************
    // CUSTOM METHODS
    // *****************************************************************************************************************

    /**
     * Store the profile data locally.
     */
    public void onEventMainThread(SlotHolder holder) {
        // Holders for other user ids are ignored, so each fragment keeps only its own profile.
        if (holder.index == this.userId) {
            this.user = holder.user;
            updateContent();
        }
    }

    /**
     * listener that could change the current user id
     */
    public void onEvent(ScoreHolder holder) {
        // Only the id changes; user keeps the previous profile until a SlotHolder with the new id
        // arrives.
        this.userId = holder.value;
    }

    /**
     * Refresh the content of the layout with the most recent data. Must be implemented by all fragments individually.
     */
    protected abstract void updateContent();

    /**
     * Post the grid height update to make sure the layout was drawn at least once
     */
    protected void postHeight() {
        // getView is null once the view is destroyed; nothing is posted then.
        final View view = getView();
        if (view != null) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    // -1 is reported when no position argument was set.
                    int position = getArguments().getInt("a.c.position", -1);
                    EventBus.getDefault().post(new GridSizeHolder(view.getHeight(), position));
                }
            });
        }
    }
}
