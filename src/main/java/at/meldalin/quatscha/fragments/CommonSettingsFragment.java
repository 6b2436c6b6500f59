/*
 * Builds the common settings screen: a tips row that resets stored settings, and an
 * invisible-visitors checkbox whose summary shows the configured amount. Toggling that checkbox
 * first passes a billing feature check. The checkbox is hidden when the user has no purchases.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.CheckBoxPreferenceView;

public class CommonSettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_commonsettings, container, false);

        rootView.findViewById(R.id.settings_tips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets settings through the shared settings manager; nothing in this view is
                // refreshed afterward.
                SettingsManager.resetSettings();
            }
        });

        CheckBoxPreferenceView cbView = (CheckBoxPreferenceView) rootView.findViewById(R.id.settings_invvisitor);
        cbView.setSummaryText(getString(R.string.settings_invvisitors_text, AppConfig.invisibleVisitorsAmount));
        cbView.setAllowedToChangeListener(new CheckBoxPreferenceView.ChangeGuard() {
            @Override
            public boolean isAllowed() {
                // The guard's return value decides whether the toggle may flip; the billing check
                // gets feature 11, the current context and fragment manager, and a one-element
                // array holding true.
                return UIUtils.checkBillingFeature(11, getContext(), getFragmentManager(), new boolean[]{true});
            }
        });
        // Without purchases the checkbox is gone from the layout, so its guard cannot be
        // triggered.
        if (!BillingInfo.hasPurchases()) {
            cbView.setVisibility(View.GONE);
        }
        return rootView;
    }
}
