/*
 * Shows a profile attribute or an attribute group as a title above a value text. When editable, a
 * tap opens a dialog that matches the attribute's value type so the value can be changed. A group
 * takes its title from the group, its text from describeAttributes, and its value type and editing
 * from its first attribute; a single attribute uses its own title and describeAttribute. Each edit
 * sets the new text on the value view and posts a ResultHolder with the attribute id and the new
 * value on the EventBus.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.dialogs.ListDialogFragment.ListCallback;
import at.meldalin.quatscha.dialogs.ListDialogFragment.ListDialogBuilder;
import at.meldalin.quatscha.dialogs.TextDialogFragment.TextCallback;
import at.meldalin.quatscha.dialogs.TextDialogFragment.TextDialogBuilder;
import at.meldalin.quatscha.entities.AttributeGroup;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.SelectValue;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.util.MarkupParser;
import at.meldalin.quatscha.util.UIUtils;
import de.greenrobot.event.EventBus;

/**
 * Provides title and value comfortably.
 */
public class ProfileInfoAttributeView extends LinearLayout {

    private TextView title;
    private TextView valueView;
    private View separator;

    /**
     * attributeObj must be a UserProfileAttribute or an AttributeGroup, since anything else fails
     * the cast; mandatoryItems and nonmandatoryItems are only passed on for groups.
     */
    public ProfileInfoAttributeView(final Activity context, final FragmentManager fragm, boolean editable, Object attributeObj, final User user, boolean mandatoryItems, boolean nonmandatoryItems) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));

        View view = LayoutInflater.from(context).inflate(R.layout.view_profileinfoattribute, this);

        title = (TextView) view.findViewById(R.id.pia_title);
        valueView = (TextView) view.findViewById(R.id.pia_value);
        separator = view.findViewById(R.id.pia_separator);

        final UserProfileAttribute attribute;
        if (attributeObj instanceof UserProfileAttribute) {
            attribute = (UserProfileAttribute) attributeObj;
            title.setText(attribute.title);
            valueView.setText(ProfileSections.highlightMatches(user.describeAttribute(attribute, true, false)));
        } else {
            AttributeGroup group = (AttributeGroup) attributeObj;
            // A group is typed and edited through its first attribute only.
            attribute = group.attributes[0];
            title.setText(group.getTitle());
            // text values
            if(attribute.valueType == 4) {
                valueView.setText(UIUtils.replaceEmoticonsWithImages(context, MarkupParser.parse(user.describeAttributes(group, mandatoryItems, nonmandatoryItems)).toSpannable()));
            } else {
                valueView.setText(ProfileSections.highlightMatches(user.describeAttributes(group, mandatoryItems, nonmandatoryItems)));
            }
        }

        // An empty title is removed from layout instead of leaving a blank line.
        if (title.getText().length() == 0)
            title.setVisibility(View.GONE);

        if (editable) {
            // Only value types 1 to 4 get a click handler; any other type gets none even when
            // editable.
            switch (attribute.valueType) {
                case 1: // single choice

                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ListDialogBuilder bld = new ListDialogBuilder();
                            bld.setCancelable(true).setItems(attribute.getValueNames());
                            bld.setTitle(title.getText().toString()).setItemListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // A negative which, as Android dialogs pass for their buttons,
                                    // is ignored.
                                    if (which >= 0) {
                                        // Builds a fresh bit set sized for all options with only
                                        // the chosen option's id set; e.g. picking the third item
                                        // sets bit values[2].id.
                                        SelectValue value = SelectValue.forBitCount(attribute.values.length);
                                        value.setBit(attribute.values[which].id);

                                        valueView.setText(ProfileSections.highlightMatches(user.describeAttributeValue(attribute, value, true, false)));
                                        EventBus.getDefault().post(new ResultHolder(attribute.attributeId, value));
                                    }
                                }
                            });

                            bld.show(fragm, "");
                        }
                    });

                    break;

                case 2: // multiple choice
                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The user's current selection pre-checks the dialog items through
                            // getSelectedFlags.
                            SelectValue selection = (SelectValue) user.getSelectRaw(attribute.attributeId);
                            ListCallback callback = new ListDialogFragment.ListCallback() {
                                @Override
                                public void onSelected(boolean[] array) {
                                    SelectValue value = SelectValue.forBitCount(attribute.values.length);

                                    // The flags follow item order, so index i maps to
                                    // values[i].id; a new value is built rather than the stored
                                    // selection being edited.
                                    for (int i = 0; i < array.length; i++) {
                                        if (array[i])
                                            value.setBit(attribute.values[i].id);
                                    }

                                    valueView.setText(ProfileSections.highlightMatches(user.describeAttributeValue(attribute, value, true, false)));
                                    EventBus.getDefault().post(new ResultHolder(attribute.attributeId, value));
                                }
                            };

                            ListDialogBuilder bld = new ListDialogBuilder();
                            bld.setCancelable(true).setItems(attribute.getValueNames());
                            // OK is wired as the negative button; the callback delivers the flags.
                            bld.setMultiChoice(attribute.getSelectedFlags(selection), callback).setNegativeRes(R.string.ok);
                            bld.setTitle(attribute.title).show(fragm, "");
                        }
                    });

                    break;

                case 3: // number

                    final UserProfileAttribute chosen = attribute;

                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The raw value is cast to Integer, and a negative number means unset
                            // and opens the dialog empty.
                            int age = (Integer) user.getSelectRaw(chosen.attributeId);
                            TextDialogBuilder bld = new TextDialogBuilder();
                            bld.setHint(chosen.getUnitLabel()).setText(age < 0 ? "" : "" + age).setInputType(InputType.TYPE_CLASS_NUMBER);
                            bld.setTitle(title.getText().toString()).setCallback(new TextCallback() {
                                @Override
                                public void onTextEntered(String v) {
                                    // A non-numeric entry makes parseInt throw; the catch swallows
                                    // it, so the shown text stays and nothing is posted.
                                    try {
                                        // An empty entry becomes -1, the same unset marker; e.g.
                                        // clearing the field posts -1, while typing 42 posts 42.
                                        int bless = -1;
                                        if (!TextUtils.isEmpty(v))
                                            bless = Integer.parseInt(v);

                                        valueView.setText(user.describeAttributeValue(chosen, Integer.valueOf(bless), true, false));
                                        EventBus.getDefault().post(new ResultHolder(chosen.attributeId, bless));
                                    } catch (Exception e) {
                                    }
                                }
                            });

                            bld.show(fragm, "");
                        }
                    });

                    break;
                case 4: // text

                    final UserProfileAttribute chosen2 = attribute;

                    setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String value = (String) user.getSelectRaw(chosen2.attributeId);
                            // Text entries are limited to 2000 characters and 7 lines, with the
                            // unit label as the hint.
                            TextDialogBuilder bld = new TextDialogBuilder().setHint(chosen2.getUnitLabel()).setText(value).setMaxLength(2000).setMaxLines(7);
                            bld.setTitle(title.getText().toString()).setCallback(new TextCallback() {
                                @Override
                                public void onTextEntered(String v) {
                                    try {
                                        // The new text is set without the match highlighting or
                                        // markup parsing used for the first display.
                                        valueView.setText(user.describeAttributeValue(chosen2, v, true, false));
                                        EventBus.getDefault().post(new ResultHolder(chosen2.attributeId, v));
                                    } catch (Exception e) {
                                    }
                                }
                            });
                            bld.show(fragm, "");
                        }
                    });

                    break;
            }
        }
    }

    /**
     * Removes the separator from layout; nothing in this class shows it again.
     */
    public void hideSeparator() {
        separator.setVisibility(View.GONE);
    }

    /**
     * Returns the displayed text, which may be a description rather than the raw value.
     */
    public String getValue() {
        return valueView.getText().toString();
    }

    public void setValue(String value){
        valueView.setText(value);
    }
}
