/*
 * Profile-editing block that inflates view_editprofile_area into itself and shows a title, a
 * subtitle and an optional help link. setTexts fills the texts and can recolour the subtitle.
 * setHelpClickListener shows the help link with its click handler. Every constructor ends in the
 * three-argument one, so the child views are looked up before any setter can run.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class EditProfileAreaView extends FrameLayout {

    private TextView titleView;

    private TextView subtitleView;

    private TextView helpView;

    public EditProfileAreaView(Context context) {
        this(context, null, 0);
    }

    public EditProfileAreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditProfileAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews(context);
    }

    public void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_editprofile_area, this);

        titleView = (TextView) view.findViewById(R.id.editprofilearea_text1);
        subtitleView = (TextView) view.findViewById(R.id.editprofilearea_text2);
        helpView = (TextView) view.findViewById(R.id.editprofilearea_help);
    }

    /**
     * colors is optional: only its first entry, a colour resource id, recolours the subtitle. With
     * none the subtitle keeps its colour, and extra entries are ignored.
     */
    public void setTexts(String title, String subtitle, int... colors) {
        titleView.setText(title);
        subtitleView.setText(subtitle);

        if (colors.length > 0) {
            subtitleView.setTextColor(getResources().getColor(colors[0]));
        }
    }

    /**
     * The help link becomes visible only once a listener is set.
     */
    public void setHelpClickListener(View.OnClickListener listener) {
        helpView.setVisibility(View.VISIBLE);
        helpView.setOnClickListener(listener);
    }
}
