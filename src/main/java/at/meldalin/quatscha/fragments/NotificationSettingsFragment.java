/*
 * Notification settings category with two rows: one posts an ActivityTarget for the mobile
 * settings and one for the email settings. On each resume the email row's summary is rebuilt from
 * default shared preferences, so changes made on the email screen show up on return.
 */
package at.meldalin.quatscha.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.events.ActivityTarget;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.views.ActionPreferenceView;
import de.greenrobot.event.EventBus;

/**
 * Settings category fragment: Notifications
 */
public class NotificationSettingsFragment extends BaseFragment {

    /**
     * Kept as a field because onResume rewrites its summary after the view is created.
     */
    private ActionPreferenceView emailPreference;

    public NotificationSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notificationsettings, container, false);

        view.findViewById(R.id.settings_mobilenotif).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(MobileNotificationSettingsFragment.class));
            }
        });
        emailPreference = (ActionPreferenceView) view.findViewById(R.id.settings_emailnotif);
        emailPreference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ActivityTarget(EmailNotificationSettingsFragment.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // display selected address only
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        // The primary address wins only if it is non-empty and selected. Otherwise the alternate
        // is used under the same two conditions. Example: a stored primary with
        // pref_primaryselected false and a stored alternate with pref_altselected true shows the
        // alternate. Neither selected shows the empty description even when addresses are stored.
        String primary = preferences.getString("pref_primaryemail", "");
        boolean usePrimary = preferences.getBoolean("pref_primaryselected", false);
        if (!TextUtils.isEmpty(primary) && usePrimary) {
            emailPreference.setSummaryText(getString(R.string.settings_notifications_email_desc, primary));
        } else {
            String alternate = preferences.getString("pref_altemail", "");
            boolean altSelected = preferences.getBoolean("pref_altselected", false);
            if (!TextUtils.isEmpty(alternate) && altSelected) {
                emailPreference.setSummaryText(getString(R.string.settings_notifications_email_desc, alternate));
            } else {
                emailPreference.setSummaryText(getString(R.string.settings_notifications_email_desc_empty));
            }
        }
    }
}
