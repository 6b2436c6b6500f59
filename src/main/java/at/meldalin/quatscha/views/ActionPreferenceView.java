/*
 * Preference row that adds a summary line under the title handled by BasePreferenceView.
 * readAttributes stores the summary text from the styled attributes. inflateLayout inflates
 * view_preference into this view and calls bindTitle, which puts that stored summary into the
 * pref_summary TextView. The summary therefore has to be read before bindTitle runs for it to
 * appear.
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
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class ActionPreferenceView extends BasePreferenceView {

    private TextView summaryView;

    private String summary;

    public ActionPreferenceView(Context context) {
        super(context);
    }

    public ActionPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    public ActionPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Works only after bindTitle has looked up summaryView; before that the field is null.
     */
    public void setSummaryText(String text) {
        summaryView.setText(text);
    }

    @Override
    protected void readAttributes(TypedArray a) {
        super.readAttributes(a);

        // Index 3 of the styled attributes holds the summary; a missing or empty value fails with
        // IllegalStateException.
        summary = a.getString(3);

        if (TextUtils.isEmpty(summary)) {
            throw new IllegalStateException("prefsummary not set!");
        }
    }

    @Override
    protected void inflateLayout(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_preference, this);
        bindTitle(view);
    }

    @Override
    protected void bindTitle(View view) {
        // The base class binds the title first; this override then adds the summary from the same
        // inflated view.
        super.bindTitle(view);

        summaryView = (TextView) view.findViewById(R.id.pref_summary);
        summaryView.setText(summary);
    }
}
