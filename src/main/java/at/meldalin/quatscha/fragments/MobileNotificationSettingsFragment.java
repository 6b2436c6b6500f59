/*
 * Inflates the mobile notification settings layout and, on resume, optionally shows a green in-app
 * hint about notification images. Whether the hint appears depends only on a boolean argument.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.views.InAppNotificationView;

/**
 * Settings fragment for mobile notification settings
 */
public class MobileNotificationSettingsFragment extends BaseFragment {

    public MobileNotificationSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobilenotificationsettings, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing key counts as false. Because this runs in onResume, the hint shows again every
        // time the screen returns to the foreground while the argument stays true.
        if (getArguments() != null && getArguments().containsKey("a.c.imgmsg")
                && getArguments().getBoolean("a.c.imgmsg")) {
            // display the notification images hint if requested by the arguments
            InAppNotificationView.InAppNotifier.showGreenRes(R.string.settings_notificationimages_hint);
        }
    }
}
