/*
 * Lets the user pick a color on a HoloColorPicker wheel with a value bar, preset from the session
 * user's level field. On save it sends the color through ChatCommands.changeColor both as a
 * six-digit RGB hex string and as the picker's int.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.ValueBar;

public class ColorPickerDialog extends android.support.v4.app.DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.userprofile_changecolor);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fragmentdialog_colorpicker, null);
        final ColorPicker picker = (ColorPicker) view.findViewById(R.id.colorp_picker);

        ValueBar valueBar = (ValueBar) view.findViewById(R.id.colorp_valuebar);
        // The value bar is linked to the picker so brightness changes feed into getColor.
        picker.addValueBar(valueBar);
        // Without a session user the picker keeps its default color; otherwise the current value
        // is set as both the new and the old center color, so both show it at first.
        if (SessionManager.getInstance().getUser() != null) {
            picker.setColor(SessionManager.getInstance().getUser().level);
            picker.setOldCenterColor(SessionManager.getInstance().getUser().level);
        }

        builder.setView(view);

        builder.setPositiveButton(R.string.changeprofile_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Alpha is dropped from the string: for 0xFF0A80FF, red 10, green 128 and blue 255
                // give "0a", "80" and "ff", so the string is "0a80ff".
                int c = picker.getColor();
                int red = Color.red(c);
                int green = Color.green(c);
                int blue = Color.blue(c);

                String r = padHex(Integer.toHexString(red));
                String gr = padHex(Integer.toHexString(green));
                String bl = padHex(Integer.toHexString(blue));

                ChatCommands.changeColor(r + gr + bl, c);
            }

            // Pads a single hex digit to two digits.
            private String padHex(String c) {
                return c.length() == 1 ? "0" + c : c;
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(true);

        setCancelable(true);

        return builder.create();
    }
}
