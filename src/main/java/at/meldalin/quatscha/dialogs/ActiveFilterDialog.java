/*
 * Shows a title-less dialog with an HTML message from the arguments and up to two optional action
 * buttons, one opening the fake check and one opening a profile edit subpage, each tracked as an
 * "entermessage" event. The arguments bundle must be set before the dialog is shown, because its
 * keys are read without a null check.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.util.UIUtils;

public class ActiveFilterDialog extends android.support.v4.app.DialogFragment {
    public ActiveFilterDialog() {
        // Drops the dialog title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        final View root = inflater.inflate(R.layout.fragmentdialog_activefilter, container);

        TextView text = (TextView) root.findViewById(R.id.activefilter_text);
        final Bundle args = getArguments();
        text.setText(UIUtils.fromHtmlCompat(args.getString("a.c.text")));

        // The fake-check button is made visible and given a click handler only when the "a.c.dfc"
        // flag is true; a missing flag counts as false.
        View dofakecheck = root.findViewById(R.id.activefilter_dofakecheck);
        if (args.getBoolean("a.c.dfc", false)) {
            dofakecheck.setVisibility(View.VISIBLE);
            dofakecheck.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIUtils
                            .openFakeCheck(getContext());
                    QuatschaApp.trackEvent("entermessage", "dofakecheck", "", 0);
                }
            });

        }

        View setprofcilepic = root.findViewById(R.id.activefilter_setprofilepic);
        // Same pattern as the fake-check button, keyed on "a.c.spp"; the tap opens edit-profile
        // subpage 9.
        if (args.getBoolean("a.c.spp", false)) {
            setprofcilepic.setVisibility(View.VISIBLE);
            setprofcilepic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    UIUtils
                            .openEditProfileSubpage(getActivity(), 9);
                    QuatschaApp.trackEvent("entermessage", "setprofilepic", "", 0);
                }
            });
        }

        root.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from dismiss is swallowed, so the tap then does nothing.
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        return root;
    }
}
