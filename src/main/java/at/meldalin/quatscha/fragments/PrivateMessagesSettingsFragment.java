/*
 * Inflates the private messages settings layout and wires a single extra action. Clicking the
 * summary of the search profile filter switch opens a profile edit subpage through UIUtils.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.SwitchPreferenceView;

/**
 * Settings category fragment: Private messages
 */
public class PrivateMessagesSettingsFragment extends BaseFragment {

    public PrivateMessagesSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privatemessagessettings, container, false);

        SwitchPreferenceView switchPreference = (SwitchPreferenceView) view.findViewById(R.id.settings_searchprofilefilter);
        // The listener is attached to the switch's summary; the subpage index 5 is passed
        // unchanged to UIUtils.openEditProfileSubpage.
        switchPreference.setSummaryOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openEditProfileSubpage(getActivity(), 5);
            }
        });

        return view;
    }
}
