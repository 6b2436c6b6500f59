/*
 * A boolean preference row. Inflation hands the layout to bindTitle, which fills the summary line,
 * styles the switch and sets its starting status from getBooleanPref(false). Two click listeners
 * keep the switch and the stored value in step. The switch's own listener stores the status it
 * already shows, and the row listener flips the status first and then stores it. bindTitle reads
 * the summary that readAttributes set, so if that has not happened yet, the summary line stays
 * hidden.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * Boolean preference row drawn with a SwitchNDView (RIGHT is on). The summary line can get its own
 * click listener; a click anywhere else on the row flips the switch and the stored value together.
 */
public class SwitchPreferenceView extends BasePreferenceView {

    /**
     * Null when the prefSummary attribute is absent, and bindTitle then hides the summary line.
     */
    private String summary;
    private TextView summaryView;

    public SwitchPreferenceView(Context context) {
        super(context);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SwitchPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * summaryView is only assigned in bindTitle, so this needs the layout to be bound first.
     */
    public void setSummaryOnClickListener(View.OnClickListener listener) {
        summaryView.setOnClickListener(listener);
    }

    @Override
    protected void readAttributes(TypedArray a) {
        super.readAttributes(a);
        // the summary is optional here
        summary = a.getString(R.styleable.PreferenceView_prefSummary);
    }

    @Override
    protected void inflateLayout(Context context) {
        // The layout is inflated into this view itself, and its root goes to bindTitle, which
        // binds the title and also wires up the switch.
        bindTitle(LayoutInflater.from(context).inflate(R.layout.view_switchpreference, this));
    }

    @Override
    protected void bindTitle(View rootView) {
        super.bindTitle(rootView);

        summaryView = (TextView) rootView.findViewById(R.id.pref_summary);
        summaryView.setText(summary);
        // GONE rather than INVISIBLE, so a row without a summary takes no vertical space.
        summaryView.setVisibility(summary == null ? View.GONE : View.VISIBLE);

        final SwitchNDView switchView = (SwitchNDView) rootView.findViewById(R.id.pref_switch);
        switchView.setColors(R.color.block_grey, R.color.blue, R.color.grey);
        switchView.setIcons(null, BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_tick));
        // RIGHT stands for true: a stored true starts the switch on RIGHT, and false starts it on
        // LEFT.
        switchView.setStatus(getBooleanPref(false) ? SwitchView.Status.RIGHT : SwitchView.Status.LEFT);

        // the switch has already moved when its click arrives
        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setBooleanPref(switchView.getStatus() == SwitchView.Status.RIGHT);
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read before it changes, so RIGHT becomes off (LEFT), while LEFT,
                // MIDDLE and NOSTATUS all become on (RIGHT).
                boolean on = switchView.getStatus() != SwitchView.Status.RIGHT;
                switchView.setStatus(on ? SwitchView.Status.RIGHT : SwitchView.Status.LEFT);
                // The stored value follows the new switch status, so the two stay equal after a
                // row click.
                setBooleanPref(on);
            }
        });
    }
}
