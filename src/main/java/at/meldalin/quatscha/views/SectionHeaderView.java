/*
 * Section header for lists that inflates its own layout and shows a title string.
 */
package at.meldalin.quatscha.views;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * Title row between the sections of a mixed list.
 */
public class SectionHeaderView extends RelativeLayout {

    private TextView titleView;

    public SectionHeaderView(Activity activity) {
        super(activity);

        // With this view as the root, the layout is attached here and the title is looked up in
        // it.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_sectionheader, this);
        titleView = (TextView) view.findViewById(R.id.sectionheader_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
