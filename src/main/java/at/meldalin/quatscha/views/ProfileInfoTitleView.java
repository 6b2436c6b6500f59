/*
 * Builds a profile section title view with an optional subtitle line and an optional info text,
 * both toggled by the setters.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class ProfileInfoTitleView extends LinearLayout
{
    private TextView title;
    private TextView titleInfo;
    private TextView subtitle;

    public ProfileInfoTitleView(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        Resources resources = getResources();
        // Top padding is a full element margin and bottom padding a half one.
        setPadding(0, resources.getDimensionPixelSize(R.dimen.element_margin), 0, resources.getDimensionPixelSize(R.dimen.element_margin_half));
        View view = LayoutInflater.from(context).inflate(R.layout.view_profileinfotitle, this);

        title = (TextView) view.findViewById(R.id.pit_title);
        subtitle = (TextView) view.findViewById(R.id.pit_subtitle);
        titleInfo = (TextView) view.findViewById(R.id.pit_titleinfo);
        // The info text stays hidden until setTitleInfo is called, and nothing here hides it
        // again.
        titleInfo.setVisibility(GONE);
    }

    public void setTitle(String text) {
        title.setText(text);
        // setTitle and setTitleAndSubtitle are alternatives: the first hides the subtitle, the
        // second fills and shows it.
        subtitle.setVisibility(GONE);
    }

    public void setTitleAndSubtitle(String titleText, String subtitleText) {
        title.setText(titleText);
        subtitle.setText(subtitleText);
        subtitle.setVisibility(VISIBLE);
    }

    public void setTitleInfo(String text) {
        titleInfo.setVisibility(VISIBLE);
        titleInfo.setText(text);
    }
}
