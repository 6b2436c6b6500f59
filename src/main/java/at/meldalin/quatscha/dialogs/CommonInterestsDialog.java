/*
 * Shows a title-less dialog headed by a ProfileUserTypeView for the User passed as the "other"
 * argument. Tapping the common-interests area opens that user's ProfileActivity on profile tab 1
 * and closes the dialog.
 */
package at.meldalin.quatscha.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.views.ProfileUserTypeView;

public class CommonInterestsDialog extends android.support.v4.app.DialogFragment {
    /**
     * Read from the arguments on each onCreateView and used later by the click listener.
     */
    private User user;

    public CommonInterestsDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        Bundle b = getArguments();
        user = (User) b.getSerializable("other");
        final LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragmentdialog_commoninterests,
                container);
        // Index 0 puts the view above the children that come from the layout.
        root.addView(new ProfileUserTypeView(getActivity(), user, true), 0);
        root.findViewById(R.id.commoninterests).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from starting the activity or from dismissing is swallowed; if
                // dismiss throws, the profile has already been started.
                try {
                    Intent i = new Intent(getActivity(), ProfileActivity.class);
                    i.putExtra("a.c.user_id", user.getUserId());
                    i.putExtra("a.c.openproftab", 1);
                    startActivity(i);
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        return root;
    }
}
