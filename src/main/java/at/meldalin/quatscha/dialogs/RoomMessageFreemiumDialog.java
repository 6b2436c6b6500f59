/*
 * Shows a title-less dialog with up to three action buttons and a close control. onCreateView
 * inflates the layout, gives each button an HTML-formatted label and a click handler that opens a
 * screen through UIUtils, and hides the profile-picture button when AppConfig.isPushEnabled is
 * false. Every click, including close, records tracking events under the "billing" category. Only
 * the close control dismisses the dialog itself.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Freemium upsell dialog for room messages
 */
public class RoomMessageFreemiumDialog extends DialogFragment {

    public RoomMessageFreemiumDialog() {
        // The style is set in the constructor so it is in place before the dialog is built; theme
        // 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragmentdialog_roommsgfreemium, container);

        // setup do fakecheck
        Button dofakecheck = (Button) view.findViewById(R.id.rmf_dofakecheck);
        // The label is a string resource parsed as HTML, so markup inside it shows as formatting
        // rather than as literal tags.
        dofakecheck.setText(UIUtils.fromHtmlCompat(getString(R.string.entermessage_roommsg_freemium_fakecheck)));
        dofakecheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openFakeCheck(getContext());
                QuatschaApp.trackEvent("billing", "roommsg_dofakecheck", "", 0);
            }
        });

        //setup set profile pic
        Button setprofilepic = (Button) view.findViewById(R.id.rmf_setprofilepic);
        // The profile-picture option is offered only when the push flag is on; otherwise GONE
        // removes it from the layout so it takes no space.
        if (AppConfig.isPushEnabled) {
            setprofilepic.setText(UIUtils.fromHtmlCompat(getString(R.string.entermessage_roommsg_freemium_pic)));
            setprofilepic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openEditProfileSubpage(getActivity(), 9);
                    QuatschaApp.trackEvent("billing", "roommsg_setprofilepic", "", 0);
                }
            });
        } else {
            setprofilepic.setVisibility(View.GONE);
        }

        //setup premium
        Button premium = (Button) view.findViewById(R.id.rmf_premium);
        premium.setText(UIUtils.fromHtmlCompat(getString(R.string.entermessage_roommsg_freemium_premium)));
        premium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openUpgrade(getActivity());
                // A premium tap sends two events, a generic feature event and one specific to this
                // dialog; the close control sends the matching cancel pair.
                QuatschaApp.trackEvent("billing", "openBillingFeature_46", "", 0);
                QuatschaApp.trackEvent("billing", "roommsg_premium", "", 0);
            }
        });

        // close fragment
        final View finalView = view;
        finalView.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both events are sent before dismiss, so they are recorded even if dismiss
                // throws. Any exception from tracking or dismissing is swallowed, so the tap never
                // propagates an error.
                try {
                    QuatschaApp.trackEvent("billing", "cancelpopBillingFeature_46", "", 0);
                    QuatschaApp.trackEvent("billing", "roommsg_close", "", 0);
                    dismiss();
                } catch (Exception ignore) {
                    // do nothing
                }

            }
        });

        return view;
    }


}
