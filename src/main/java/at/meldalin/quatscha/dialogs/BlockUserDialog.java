/*
 * Builds a block dialog for the User passed as the serializable argument "a.c.user". On confirm it
 * reads which duration radio button is checked and sends the block through ChatCommands.blockUser,
 * while cancel or a back press just closes it.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.User;

public class BlockUserDialog extends android.support.v4.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.blockuser_title);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fragmentdialog_blockuser, null);
        final User user = (User) getArguments().getSerializable("a.c.user");
        builder.setView(view);

        builder.setPositiveButton(R.string.blockuser_done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // block duration in hours, empty for permanent
                String time = "";

                // Day maps to 24 hours and week to 168 (7 × 24); if neither is checked, the empty
                // string for a permanent block is kept.
                if (((RadioButton) view.findViewById(R.id.blockuser_day)).isChecked())
                    time = "24";
                else if (((RadioButton) view.findViewById(R.id.blockuser_week)).isChecked())
                    time = "168";

                // The duration is sent as the only element of the argument array.
                ChatCommands.blockUser(user, new String[]{
                        time});
            }
        });
        builder.setNegativeButton(R.string.cancel, null);

        builder.setCancelable(true);

        // The fragment's own flag is set too, since DialogFragment applies its flag to the dialog
        // it shows.
        setCancelable(true);

        return builder.create();
    }
}
