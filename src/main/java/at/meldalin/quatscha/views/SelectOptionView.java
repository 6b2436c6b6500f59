/*
 * Renders one selectable option row with a title, a checkbox and an optional separator. It keeps
 * the option id so callers can identify the row, and they read its state through isChecked.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class SelectOptionView extends LinearLayout {

    CheckBox checkBox;
    int optionId;

    public SelectOptionView(Context context, boolean separator, String title, boolean checked, int optionId) {
        super(context);
        this.optionId = optionId;

        setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_select_option, this);
        view.findViewById(R.id.profilesearchattribute_select_option_separator).setVisibility(separator ? View.VISIBLE : View.GONE);

        TextView titleView = (TextView) view.findViewById(R.id.profilesearchattribute_select_option_text);
        titleView.setText(title);

        checkBox = (CheckBox) view.findViewById(R.id.profilesearchattribute_select_option_checkbox);
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * Returns the option id in place of the view id, so a setId call doesn't change what this
     * returns.
     */
    @Override
    public int getId() {
        return optionId;
    }

    /**
     * Listeners go to the checkbox, so only taps on the checkbox reach them, not taps elsewhere in
     * the row.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        checkBox.setOnClickListener(listener);
    }

}
