/*
 * Preference row with a title, a summary and a checkbox that keeps a boolean preference in step
 * with the box. The preference is read and written through BasePreferenceView's getBooleanPref and
 * setBooleanPref. bindTitle sets the box from the stored value and wires two click paths, one for
 * the box itself and one for the rest of the row. An optional ChangeGuard can refuse changes. The
 * summary comes from styled attribute 3 and must not be empty.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class CheckBoxPreferenceView extends BasePreferenceView {

    private TextView summaryView;

    private String summary;

    /**
     * When set and isAllowed() returns false, either click forces the box off and stores false,
     * whatever the click would have done.
     */
    private ChangeGuard changeGuard;

    public interface ChangeGuard {
        boolean isAllowed();
    }

    public CheckBoxPreferenceView(Context context) {
        super(context);
    }

    public CheckBoxPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public CheckBoxPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSummaryText(String text) {
        summaryView.setText(text);
    }

    public void setAllowedToChangeListener(ChangeGuard changeGuard) {
        this.changeGuard = changeGuard;
    }

    @Override
    protected void readAttributes(TypedArray a) {
        super.readAttributes(a);

        // Same rule as the summary of ActionPreferenceView: a missing or empty summary fails with
        // IllegalStateException.
        summary = a.getString(3);

        if (TextUtils.isEmpty(summary)) {
            throw new IllegalStateException("prefsummary not set!");
        }
    }

    @Override
    protected void inflateLayout(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_checkboxpreference, this);
        bindTitle(view);
    }

    @Override
    protected void bindTitle(View view) {
        super.bindTitle(view);

        summaryView = (TextView) view.findViewById(R.id.pref_summary);
        summaryView.setText(summary);

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.pref_checkbox);
        boolean checked = getBooleanPref(true);
        // The box starts out matching the stored preference.
        checkBox.setChecked(checked);

        // A click on the box itself has already toggled it when onClick runs, so its new state is
        // stored as is.
        checkBox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (changeGuard != null && !changeGuard.isAllowed()) {
                    checkBox.setChecked(false);
                    setBooleanPref(false);
                }
                else {
                    if (checkBox.isChecked()) {
                        setBooleanPref(true);
                    }
                    else {
                        setBooleanPref(false);
                    }
                }
            }
        });

        // A click elsewhere on the row leaves the box unchanged, so this handler flips it by hand
        // and stores the new value.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (changeGuard != null && !changeGuard.isAllowed()) {
                    checkBox.setChecked(false);
                    setBooleanPref(false);
                }
                else {
                    if (checkBox.isChecked()) {
                        setBooleanPref(false);
                        checkBox.setChecked(false);
                    }
                    else {
                        setBooleanPref(true);
                        checkBox.setChecked(true);
                    }
                }
            }
        });
    }
}
