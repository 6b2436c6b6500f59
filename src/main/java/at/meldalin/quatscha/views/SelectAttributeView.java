/*
 * Builds one filter block for a multiple-choice profile attribute: a title line that opens and
 * closes the option rows, one checkbox row per visible option, and a separator chosen by the
 * block's position. The selection lives as bits, keyed by option id, in one SelectValue object
 * that the rows and search.attributes share, so a change is seen by the search at once. When
 * collapsed, the chosen names appear next to the title.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.SelectOption;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Search view for a select profile attribute: a collapsible list of option rows with checkboxes.
 * Each accepted change writes the SelectValue into search.attributes under attributeId. Like
 * IntRangeSearchView, attributes without a category need billing feature 6, and the context must
 * be a FragmentActivity.
 */
public class SelectAttributeView extends LinearLayout {

    private UserProfileAttribute attribute;
    /**
     * One bit per option id; this same object sits in search.attributes, so setting a bit updates
     * the search.
     */
    private SelectValue value;
    private LinearLayout body;
    private TextView fillInfo;
    private ImageView collapseIcon;

    /**
     * filterValue is the section flag the search screen was built for; the options themselves are
     * not filtered by it.
     */
    public SelectAttributeView(final Context context, final UserProfileAttribute attribute, final UserSearch search, int filterValue,
            boolean lastOfBlock) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.attribute = attribute;

        View view = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_select, this);
        TextView title = (TextView) view.findViewById(R.id.profilesearchattribute_select_title);
        fillInfo = (TextView) view.findViewById(R.id.profilesearchattribute_select_fillinfo);
        collapseIcon = (ImageView) view.findViewById(R.id.profilesearchattribute_select_collapse);
        body = (LinearLayout) view.findViewById(R.id.profilesearchattribute_select_body);

        view.findViewById(R.id.profilesearchattribute_select_collapse_line).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible body means this click collapses it.
                setExpanded(body.getVisibility() == View.VISIBLE);
            }
        });

        title.setText(attribute.title);

        // A missing value, or one of another type, is replaced by a new
        // SelectValue.forBitCount(32). It is put into the search right away, so the search holds
        // the instance the rows modify.
        Object stored = attribute.getSearchValue(search);
        value = stored instanceof SelectValue ? (SelectValue) stored : SelectValue.forBitCount(32);
        search.attributes.put(attribute.attributeId, value);

        // first marks the first visible option, since hidden ones are skipped. That row gets false
        // as the second constructor argument and every later row gets true.
        boolean first = true;
        for (final SelectOption option : attribute.values) {
            if (option.isHidden()) {
                continue;
            }
            // A row starts checked when the value already has its option's bit.
            final SelectOptionView optionView = new SelectOptionView(context, !first, option.name, value.testBit(option.id), option.id);
            first = false;
            optionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = optionView.isChecked();
                    // Attributes with a category skip the billing check; otherwise the cast throws
                    // unless the context is a FragmentActivity.
                    if (attribute.hasCategory() || UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager())) {
                        if (checked) {
                            value.setBit(option.id);
                        } else {
                            value.clearBit(option.id);
                        }
                        search.attributes.put(attribute.attributeId, value);
                    } else {
                        // refused: the checkbox goes back to the stored state
                        optionView.checkBox.setChecked(!checked);
                    }
                }
            });
            body.addView(optionView);
        }

        View separator = view.findViewById(R.id.profilesearchattribute_separator);
        View separatorSPECIAL = view.findViewById(R.id.profilesearchattribute_separatorSPECIAL);

        // Exactly one separator is visible: the special one for the last view of a block, the
        // plain one otherwise.
        separator.setVisibility(lastOfBlock ? View.GONE : View.VISIBLE);
        separatorSPECIAL.setVisibility(lastOfBlock ? View.VISIBLE : View.GONE);
    }

    // collapsed hides the body and shows the selected options as a summary
    public void setExpanded(boolean collapsed) {
        body.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        collapseIcon.setImageResource(collapsed ? R.drawable.nd_light_navigation_expand : R.drawable.nd_light_navigation_collapse);
        // The summary is rebuilt on every collapse, so it shows the current bits; expanding clears
        // it.
        fillInfo.setText(collapsed ? getSummary() : "");
    }

    /**
     * Joins the names of visible options whose bit is set, in option order: with A and C selected
     * it returns " (A, C)", with none an empty string. A hidden option is left out even when its
     * bit is set.
     */
    private String getSummary() {
        StringBuilder sb = new StringBuilder();
        for (SelectOption option : attribute.values) {
            if (!option.isHidden() && value.testBit(option.id)) {
                sb.append(sb.length() > 0 ? ", " : "").append(option.name);
            }
        }
        return sb.length() > 0 ? " (" + sb + ")" : "";
    }
}
