/*
 * System settings category with three rows. The language row opens a list dialog whose choice goes
 * to SettingsManager.setLanguage, and the clear-cache row calls SettingsManager.clearCache. The
 * opt-out checkbox gets a summary built from the app name.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.views.CheckBoxPreferenceView;

/**
 * Settings category fragment: System
 */
public class SystemSettingsFragment extends BaseFragment {

    public SystemSettingsFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_systemsettings, container, false);

        view.findViewById(R.id.settings_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ListDialogFragment.ListDialogBuilder().setCancelable(true).setTitleRes(R.string.settings_language)
                        .setItems(getResources().getStringArray(R.array.settings_language))
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // select language
                                String newLanguage = getResources().getStringArray(R.array.settings_language_values)[which];
                                SettingsManager.setLanguage(newLanguage, getActivity());
                            }
                        }).show(getFragmentManager(), "language");
            }
        });

        view.findViewById(R.id.settings_clearcache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs immediately on click, with no confirmation step.
                SettingsManager.clearCache();
            }
        });

        CheckBoxPreferenceView optout = (CheckBoxPreferenceView) view.findViewById(R.id.settings_optout);
        // The summary string is formatted with the app name as its argument.
        optout.setSummaryText(getString(R.string.settings_optout_text, getString(R.string.app_name)));

        return view;
    }
}
