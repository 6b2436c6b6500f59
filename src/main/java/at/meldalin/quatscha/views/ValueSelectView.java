/*
 * Renders one profile attribute as a title over checkbox rows and keeps its value in a single word
 * of a 32-bit SelectValue, where each row is checked by testing the bit at the row's id. The
 * constructor looks the attribute up across ProfileSections and adds a row for each option that is
 * not hidden. setValue loads a word, and refreshChecks mirrors its bits onto the checkboxes. A row
 * click goes to select, which, for an editable view, replaces the word with the clicked option's
 * bit alone, refreshes the checks and posts a copy of the word on the EventBus.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.AttributeGroup;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.SelectOption;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.events.ResultHolder;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Two-choice value of a profile attribute: the title and one checkbox row per option of the
 * attribute with the given id. The value is one select word; getSelectValue().getWord(0) is it.
 * When editable, checking an option makes it the only selected one and posts a ResultHolder with
 * the attribute id and the new value, as ProfileIconAttributeView does. With priv7 the value is
 * private and not shown.
 */
public class ValueSelectView extends LinearLayout {

    private final int attributeId;
    private final boolean editable;
    /**
     * forBitCount(32) backs one int word, and setValue, select and the posted event all work on
     * word 0 only.
     */
    private final SelectValue value = SelectValue.forBitCount(32);
    private TextView titleView;
    private LinearLayout options;
    private final ArrayList<SelectOptionView> optionViews = new ArrayList<SelectOptionView>();

    public ValueSelectView(Context context, boolean editable, boolean priv7, int attributeId) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        this.attributeId = attributeId;
        this.editable = editable;

        View view = LayoutInflater.from(context).inflate(R.layout.view_multichoice, this);
        titleView = (TextView) view.findViewById(R.id.multichoice_title);
        options = (LinearLayout) view.findViewById(R.id.multichoice_options);
        // priv7 only hides the option rows; the title stays visible and the rows are still built
        // and kept.
        options.setVisibility(priv7 ? View.GONE : View.VISIBLE);

        UserProfileAttribute attribute = findAttribute(attributeId);
        if (attribute != null) {
            // The flag passed to each row as !first is false for the first option that is not
            // hidden and true for every later one, so hidden options never count as first.
            boolean first = true;
            for (final SelectOption option : attribute.values) {
                if (option.isHidden()) {
                    continue;
                }
                final SelectOptionView optionView = new SelectOptionView(context, !first, option.name, false, option.id);
                first = false;
                // A non-editable row keeps its checkbox disabled, yet clicking the row still calls
                // select, which then only re-syncs the checks.
                optionView.checkBox.setEnabled(editable);
                optionView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(option.id);
                    }
                });
                optionViews.add(optionView);
                options.addView(optionView);
            }
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(int word) {
        value.setWord(0, word);
        refreshChecks();
    }

    public SelectValue getSelectValue() {
        return value;
    }

    /**
     * Example: with the word 0b0100 and a click on option id 1, the word is cleared and then
     * becomes 0b0010, so at most one option is ever checked after a click.
     */
    private void select(int optionId) {
        if (!editable) {
            // The value is left as it was, and the checkboxes are redrawn from it.
            refreshChecks();
            return;
        }
        value.setWord(0, 0);
        value.setBit(optionId);
        refreshChecks();
        // The event gets a new SelectValue built from a fresh one-element array, so later changes
        // to value do not show up in the posted result.
        EventBus.getDefault().post(new ResultHolder(attributeId, new SelectValue(new int[] { value.getWord(0) })));
    }

    private void refreshChecks() {
        for (SelectOptionView optionView : optionViews) {
            optionView.checkBox.setChecked(value.testBit(optionView.getId()));
        }
    }

    /**
     * Walks every section, group and attribute and returns the first whose id matches. It returns
     * null when sections are not loaded or nothing matches, and the view is then built without
     * option rows.
     */
    private static UserProfileAttribute findAttribute(int attributeId) {
        ProfileSection[] sections = ProfileSections.getSections();
        if (sections == null) {
            return null;
        }
        for (ProfileSection section : sections) {
            for (AttributeGroup group : section.groups) {
                for (UserProfileAttribute attribute : group.attributes) {
                    if (attribute.attributeId == attributeId) {
                        return attribute;
                    }
                }
            }
        }
        return null;
    }
}
