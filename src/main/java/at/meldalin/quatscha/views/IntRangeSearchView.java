/*
 * Shows a pair of from/to seek bars for one integer-range profile attribute and writes the chosen
 * range into a UserSearch as a FromTo keyed by the attribute id. The constructor loads the stored
 * range with setValues and wires both bars so that each drag updates the labels and the search
 * through updateSearch and keeps from at or below to. It then calls updateSearch once so the
 * labels and the search match the starting values. Progress is mapped linearly onto
 * minValue..maxValue by toProgress and toValue. Edits on attributes without a category are gated
 * by billing feature check 6, and a tappable line collapses the body into a one-line summary.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.FromTo;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Search view for an int-range profile attribute.
 */
public class IntRangeSearchView extends LinearLayout {

    /**
     * From at progress 0 and to at getMax() mean no bound, as getFrom and getTo show; toProgress
     * clamps every stored value to 0..100.
     */
    private SeekBar fromSeekBar;
    private SeekBar toSeekBar;
    private TextView fromValueView;
    private TextView toValueView;
    private String unitSuffix;
    private UserProfileAttribute attribute;
    private LinearLayout body;
    private TextView fillInfo;
    private ImageView collapseIcon;

    public IntRangeSearchView(final Context context, final UserProfileAttribute attribute, final UserSearch search, boolean lastOfBlock) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        this.attribute = attribute;
        View view = LayoutInflater.from(context).inflate(R.layout.view_profilesearchattribute_int, this);

        unitSuffix = attribute.getUnitLabel();
        // Holds either an empty string or the unit label with a leading space, so it can be
        // appended straight after the number in the labels.
        unitSuffix = unitSuffix == null ? "" : (" " + unitSuffix);

        TextView title = (TextView) view.findViewById(R.id.profilesearchattribute_int_title);
        fromValueView = (TextView) view.findViewById(R.id.profilesearchattribute_int_fromvalue);
        toValueView = (TextView) view.findViewById(R.id.profilesearchattribute_int_tovalue);
        fromSeekBar = (SeekBar) view.findViewById(R.id.profilesearchattribute_int_from);
        toSeekBar = (SeekBar) view.findViewById(R.id.profilesearchattribute_int_to);
        fillInfo = (TextView) view.findViewById(R.id.profilesearchattribute_int_fillinfo);
        collapseIcon = (ImageView) view.findViewById(R.id.profilesearchattribute_int_collapse);

        body = (LinearLayout) view.findViewById(R.id.profilesearchattribute_int_body);
        RelativeLayout collapseLine = (RelativeLayout) view.findViewById(R.id.profilesearchattribute_int_collapse_line);
        collapseLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true while the body is visible, so a tap on a shown body collapses it and
                // a tap on a collapsed body expands it; setExpanded's parameter means collapsed.
                setExpanded(body.getVisibility() == View.VISIBLE);
            }
        });

        title.setText(attribute.title);
        // Runs before the seek bar listeners are attached, so these first setProgress calls don't
        // write to the search; the updateSearch call at the end of the constructor does that.
        setValues((FromTo) attribute.getSearchValue(search));

        fromSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // On release, attributes without a category are checked again against the billing
                // feature. If the check fails, the bars are reset from the search, which still
                // holds the last allowed range because onProgressChanged skipped updateSearch
                // while the check was failing.
                if (!attribute.hasCategory()) {
                    if (!UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager())) {
                        // reset leading seekbar
                        setValues((FromTo) attribute.getSearchValue(search));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // A progress step is written to the search only for attributes with a category, or
                // when the billing check called with false as its last argument passes. Otherwise
                // the bar moves but the search and labels keep the old range until the release
                // handler resets them.
                if (attribute.hasCategory() || UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager(), false)) {
                    updateSearch(search, attribute);

                    /* If beyond max, snap up */
                    if (fromSeekBar.getProgress() > toSeekBar.getProgress()) {
                        // setProgress on the to bar fires its own listener, which writes the
                        // search again, so from never ends above to; e.g. dragging from to 60
                        // while to is at 40 moves to up to 60.
                        toSeekBar.setProgress(fromSeekBar.getProgress());
                    }
                }
            }
        });

        toSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (!attribute.hasCategory()) {
                    if (!UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager())) {
                        // reset leading seekbar
                        setValues((FromTo) attribute.getSearchValue(search));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (attribute.hasCategory() || UIUtils.checkBillingFeature(6, context, ((FragmentActivity) context).getSupportFragmentManager(), false)) {
                    updateSearch(search, attribute);

                    /* if set below min, pull min down */
                    if (toSeekBar.getProgress() < fromSeekBar.getProgress()) {
                        // Mirrors the from bar: pulling to below from drags from down with it,
                        // through from's listener, so from stays at or below to.
                        fromSeekBar.setProgress(toSeekBar.getProgress());
                    }
                }
            }
        });

        // Fills both value labels and stores the initial range, since the earlier setValues ran
        // before any listener existed.
        updateSearch(search, attribute);

        View separator = view.findViewById(R.id.profilesearchattribute_separator);
        View separatorSPECIAL = view.findViewById(R.id.profilesearchattribute_separatorSPECIAL);

        // Exactly one of the two separators is shown: the special one for the last view of a
        // block, the plain one otherwise.
        separator.setVisibility(lastOfBlock ? View.GONE : View.VISIBLE);
        separatorSPECIAL.setVisibility(lastOfBlock ? View.VISIBLE : View.GONE);
    }

    // collapsed hides the body and shows a summary of the range
    public void setExpanded(boolean collapsed) {
        // While collapsed, the icon shows expand and the summary wraps the getFrom and getTo texts
        // in parentheses; expanding clears the summary and shows collapse.
        body.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        collapseIcon.setImageResource(collapsed ? R.drawable.nd_light_navigation_expand : R.drawable.nd_light_navigation_collapse);
        fillInfo.setText(collapsed ? " (" + getFrom() + " " + getTo() + ")" : "");
    }

    public void setValues(FromTo fromto) {
        fromSeekBar.setProgress(toProgress(fromto.from));
        // A stored to of 0 means no upper bound and puts the to bar at its max; any other value
        // goes through toProgress, as from does, where a from at or below minValue lands on
        // progress 0.
        toSeekBar.setProgress(fromto.to == 0 ? toSeekBar.getMax() : toProgress(fromto.to));
    }

    private void updateSearch(UserSearch search, UserProfileAttribute attribute) {
        fromValueView.setText(getFrom());
        toValueView.setText(getTo());

        int from = toValue(fromSeekBar.getProgress());
        // A from at or below minValue is stored as 0, the same no-lower-bound value that setValues
        // reads back; e.g. with minValue 18 and progress 0, toValue gives 18, which is saved as 0.
        if (from <= attribute.minValue) {
            from = 0;
        }

        // The to side is stored as the mapped value, so at progress 100 it saves maxValue rather
        // than 0.
        search.attributes.put(attribute.attributeId, new FromTo(from, toValue(toSeekBar.getProgress())));
    }

    private String getFrom() {
        // Progress 0 shows the ignore text; any other progress shows the mapped value plus the
        // unit suffix, e.g. value 25 with unit label kg gives " 25 kg".
        return fromSeekBar.getProgress() == 0 ? getResources().getString(R.string.detailedsearch_from_ignore) : getResources().getString(R.string.detailedsearch_from, " " + toValue(fromSeekBar.getProgress()) + unitSuffix);
    }

    private String getTo() {
        return toSeekBar.getProgress() == toSeekBar.getMax() ? getResources().getString(R.string.detailedsearch_to_ignore) : getResources().getString(R.string.detailedsearch_to, " " + toValue(toSeekBar.getProgress()) + unitSuffix);
    }

    private int toProgress(int value) {
        // Maps the value linearly onto 0..100, truncates it and clamps it; e.g. min 0, max 200,
        // value 50 gives 50 / 2.0 = 25, and a value of 250 clamps to 100.
        int p = (int) ((value - attribute.minValue) / ((double) (attribute.maxValue - attribute.minValue) / 100));
        return p < 0 ? 0 : p > 100 ? 100 : p;
    }

    private int toValue(int progress) {
        // Inverse of toProgress: the span times progress is truncated to int, divided by 100 and
        // offset by minValue; e.g. min 0, max 200, progress 25 gives 5000 / 100.0 = 50, and
        // progress 100 gives maxValue.
        return (int) ((int) ((attribute.maxValue - attribute.minValue) * progress) / 100.0 + (double) attribute.minValue);
    }
}
