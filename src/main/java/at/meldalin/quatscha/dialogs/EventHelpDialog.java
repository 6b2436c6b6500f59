/*
 * Shows a static, title-less help layout for events whose only action is a close button.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;

public class EventHelpDialog extends android.support.v4.app.DialogFragment {
    public EventHelpDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // All help content comes from the layout; no arguments are read.
        final View root = inflater.inflate(R.layout.fragmentdialog_activityeventhelp,
                container);

        root.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from dismiss is swallowed, leaving the tap without effect.
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        return root;
    }
}
