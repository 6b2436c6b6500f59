/*
 * Lets the user choose a sort order and a category filter for events, preset from the "a.c.s" and
 * "a.c.f" arguments, and publishes the choice as a Position event on the default EventBus. The
 * filter list is the layout's "all" button plus one radio button per category from
 * CategoryManager. Each category button's view id is its optionId, so the checked id can be sent
 * as the filter directly.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.CategoryManager;
import at.meldalin.quatscha.entities.UserAttributeOption;
import at.meldalin.quatscha.events.Position;

import java.util.ArrayList;

public class EventSortDialog extends android.support.v4.app.DialogFragment {
    public EventSortDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {

        Bundle b = getArguments();
        // Missing keys read as 0, meaning relevance and all categories.
        int sort = b.getInt("a.c.s");
        int filter = b.getInt("a.c.f");
        final View root = inflater.inflate(R.layout.fragmentdialog_activityeventsort,
                container);

        root.findViewById(R.id.aesort_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        root.findViewById(R.id.aesort_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0 = relevance, 1 = date, 2 = distance
                int sort = 0;
                int selSort = ((RadioGroup) root.findViewById(R.id.aesort_sort))
                        .getCheckedRadioButtonId();
                if (selSort == R.id.aesort_sort_date)
                    sort = 1;
                else if (selSort == R.id.aesort_sort_distance)
                    sort = 2;

                // the filter is the id of the checked category button, 0 for all
                int filter = ((RadioGroup) root.findViewById(R.id.aesort_filter))
                        .getCheckedRadioButtonId();
                // If no filter is checked, the id is -1 and is posted as is.
                if (filter == R.id.aesort_filter_all)
                    filter = 0;

                de.greenrobot.event.EventBus.getDefault().post(new Position(sort, filter));
                dismiss();
            }
        });

        RadioButton btnSort = (RadioButton) root.findViewById(R.id.aesort_sort_relevance);
        // Any stored sort other than 1 or 2 falls back to relevance.
        if (sort == 1)
            btnSort = (RadioButton) root.findViewById(R.id.aesort_sort_date);
        else if (sort == 2)
            btnSort = (RadioButton) root.findViewById(R.id.aesort_sort_distance);
        btnSort.setChecked(true);

        if (filter == 0)
            ((RadioButton) root.findViewById(R.id.aesort_filter_all)).setChecked(true);

        RadioGroup group = (RadioGroup) root.findViewById(R.id.aesort_filter);
        ArrayList<UserAttributeOption> filters = CategoryManager.getInstance().getCategories();
        // With no categories loaded, only the layout's own filter buttons remain.
        if (filters != null) {
            for (UserAttributeOption category : filters) {
                // Categories with bit 4 of sortOrder set get no button: sortOrder 5 is skipped (5
                // & 4 = 4), while 3 is shown (3 & 4 = 0).
                if ((category.sortOrder & 4) == 0) {
                    RadioButton cButton = new RadioButton(getContext());
                    cButton.setText(category.label);
                    cButton.setId(category.optionId);
                    // The button is checked before it is added; RadioGroup takes over a checked
                    // child on addView, so a stored filter equal to this optionId is restored.
                    if (filter == category.optionId)
                        cButton.setChecked(true);
                    group.addView(cButton);
                }
            }
        }

        return root;
    }
}
