/*
 * Builds the header row for a profile attribute group: it inflates a fixed layout into a vertical
 * LinearLayout, sets the title text, and shows the fill-info line only when a non-empty filled
 * text is given.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

/**
 * Header of a profile attribute group.
 */
public class AttributeGroupHeaderView extends LinearLayout {
    public AttributeGroupHeaderView(Context ctx, String headerText, String filledText) {
        super(ctx);

        setOrientation(LinearLayout.VERTICAL);
        View view = LayoutInflater.from(ctx).inflate(R.layout.view_profileattributegroup_header, this);

        TextView header = (TextView) view.findViewById(R.id.profileattributegroupheader_title);
        header.setText(headerText);
        TextView fillinfo = (TextView) view.findViewById(R.id.profileattributegroupheader_filled);
        // Null and empty filled text both count as empty, so the fill line is removed from layout
        // with GONE rather than left as blank space.
        if (!TextUtils.isEmpty(filledText)) {
            fillinfo.setVisibility(View.VISIBLE);
            fillinfo.setText(filledText);
        }
        else
            fillinfo.setVisibility(View.GONE);
    }
}
