package at.meldalin.quatscha.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SelectOption;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Search editor for a two-choice attribute group: the group title and one checkbox row per
 * option. Any combination can be searched for; each accepted change writes the SelectValue into
 * search.attributes under the attribute id. Attributes without a category need billing feature 6
 * (the context must be a FragmentActivity), as in IntRangeSearchView.
 */
public class MultiChoiceView extends LinearLayout {

    private SelectValue value;

    public MultiChoiceView(final Context context, String title, final UserProfileAttribute attribute, final UserSearch search) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);

        View view = LayoutInflater.from(context).inflate(R.layout.view_multichoice, this);
        ((TextView) view.findViewById(R.id.multichoice_title)).setText(title);
        LinearLayout options = (LinearLayout) view.findViewById(R.id.multichoice_options);

        // Its own copy (the value ANDed with itself): search may share the stored value with the
        // saved search (UserSearch.copyInto), which Cancel leaves as it was.
        Object stored = attribute.getSearchValue(search);
        value = stored instanceof SelectValue ? ((SelectValue) stored).intersect((SelectValue) stored) : SelectValue.forBitCount(32);
        search.attributes.put(attribute.attributeId, value);

        boolean first = true;
        for (final SelectOption option : attribute.values) {
            if (option.isHidden()) {
                continue;
            }
            final SelectOptionView optionView = new SelectOptionView(context, !first, option.name, value.testBit(option.id), option.id);
            first = false;
            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = optionView.isChecked();
                    if (attribute.hasCategory() || UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager())) {
                        if (checked) {
                            value.setBit(option.id);
                        } else {
                            value.clearBit(option.id);
                        }
                        search.attributes.put(attribute.attributeId, value);
                    } else {
                        optionView.checkBox.setChecked(!checked);
                    }
                }
            });
            options.addView(optionView);
        }
    }
}
