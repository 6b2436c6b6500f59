/*
 * Shows a title-less dialog describing user modes. It picks one of two layouts from the server
 * type of the current session and wires a close control that dismisses the dialog.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;

/**
 * Dialog for displaying Usermodes
 */
public class UserModeDescriptionDialog extends DialogFragment {


    public UserModeDescriptionDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int layout = R.layout.fragmentdialog_usermodedescription;

        // The server type is consulted only when a server is set; without one, the default layout
        // stays.
        if (SessionManager.getInstance().getServer() != null) {
            // Types 3 and 4 select the alternate layout, and every other type keeps the default.
            // For example, type 4 gives the _sex layout and type 1 gives the default.
            switch (SessionManager.getInstance().getServerType()) {
                case 3:
                case 4:
                    layout = R.layout.fragmentdialog_usermodedescription_sex;
                    break;
            }
        }

        View view = inflater.inflate(layout, container);

        View closeBtn = view.findViewById(R.id.home_status_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception from dismiss is ignored, so the close tap never propagates an
                    // error.
                    dismiss();
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        return view;
    }


}
