/*
 * Top-level settings list in which each of five layout rows posts an ActivityTarget naming one
 * settings fragment class on the default EventBus. Showing that fragment is left to whatever
 * subscribes to the event. The fragment keeps no state, and each click builds a new event object.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.events.ActivityTarget;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import de.greenrobot.event.EventBus;

/**
 * Main settings: Categories fragment
 */
public class MainSettingsFragment extends BaseFragment {

    /**
     * Sets no arguments, so the result is the same as calling the empty constructor.
     */
    public static MainSettingsFragment newInstance() {
        MainSettingsFragment fragment = new MainSettingsFragment();
        return fragment;
    }

    public MainSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mainsettings, container, false);

        // All five ids must exist in the inflated layout; a missing one makes findViewById return
        // null and the setOnClickListener call throw.
        view.findViewById(R.id.settings_myaccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(MyAccountFragment.class));
            }
        });
        view.findViewById(R.id.settings_common).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(CommonSettingsFragment.class));
            }
        });
        view.findViewById(R.id.settings_privatemessages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(PrivateMessagesSettingsFragment.class));
            }
        });
        view.findViewById(R.id.settings_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(NotificationSettingsFragment.class));
            }
        });
        view.findViewById(R.id.settings_system).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(SystemSettingsFragment.class));
            }
        });

        return view;
    }
}
