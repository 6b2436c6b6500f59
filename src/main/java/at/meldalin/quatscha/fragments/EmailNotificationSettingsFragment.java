/*
 * Inflates the email notification settings layout and adds no behaviour of its own.
 * NotificationSettingsFragment posts an ActivityTarget naming this class when its email row is
 * clicked.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.fragments.base.BaseFragment;

/**
 * Settings fragment for email notification settings
 */
public class EmailNotificationSettingsFragment extends BaseFragment {

    public EmailNotificationSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_emailnotificationsettings, container, false);
        return view;
    }
}
