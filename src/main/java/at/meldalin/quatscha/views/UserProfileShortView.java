/*
 * Shows a one-line profile summary: gender abbreviation, age, location name and an online label,
 * with dot views between them. Each field is hidden when unknown: gender Unknown, or an age or
 * locationId of 0 or below. init captures the inflated text colours and dot backgrounds. update
 * either greys everything out or restores those captured values, so one view can switch between
 * both looks across calls.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

public class UserProfileShortView extends LinearLayout {
    private TextView genderView, ageView, locationView, onlineView;
    private View dot1, dot2, dot3;
    /**
     * Full ColorStateLists are kept, so restoring them keeps state-dependent colours and not only
     * the default one.
     */
    private ColorStateList genderColors, ageColors, locationColors;
    private Drawable dot1Background, dot2Background, dot3Background;

    @TargetApi(11)
    public UserProfileShortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public UserProfileShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserProfileShortView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Must run before update, which reads the captured colours and backgrounds; each constructor
     * calls it once after super.
     */
    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        View view = inflater.inflate(R.layout.view_userprofileshort, this);
        genderView = (TextView) view.findViewById(R.id.userprofileshort_gender);
        ageView = (TextView) view.findViewById(R.id.userprofileshort_age);
        locationView = (TextView) view.findViewById(R.id.userprofileshort_location);
        onlineView = (TextView) view.findViewById(R.id.userprofileshort_online);
        dot1 = view.findViewById(R.id.userprofileshort_dot1);
        dot2 = view.findViewById(R.id.userprofileshort_dot2);
        dot3 = view.findViewById(R.id.userprofileshort_dot3);
        genderColors = genderView.getTextColors();
        ageColors = ageView.getTextColors();
        locationColors = locationView.getTextColors();
        dot1Background = dot1.getBackground();
        dot2Background = dot2.getBackground();
        dot3Background = dot3.getBackground();
    }

    @SuppressLint("SetTextI18n")
    public void update(User.Sex gender, int age, int locationId, boolean online, boolean offlineStyle) {
        if (gender != User.Sex.Unknown) {
            genderView.setText(UIUtils.getSexAbbreviation(gender));
            genderView.setVisibility(View.VISIBLE);
        } else {
            genderView.setVisibility(View.GONE);
        }

        if (age > 0) {
            ageView.setText(age + "");
            ageView.setVisibility(View.VISIBLE);
        } else {
            ageView.setVisibility(View.GONE);
        }

        if (locationId > 0) {
            locationView.setText(UIUtils.getLookupName(locationId));
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setVisibility(View.GONE);
        }

        // dot1 needs both gender and age, and dot2 needs gender and location whatever the age.
        // Example: gender Unknown, age 25, location 7 hides the gender and both dots, while age
        // and location stay visible.
        dot1.setVisibility(age > 0 && gender != User.Sex.Unknown ? View.VISIBLE : View.GONE);
        dot2.setVisibility(locationId > 0 && gender != User.Sex.Unknown ? View.VISIBLE : View.GONE);

        if (online) {
            dot3.setVisibility(View.VISIBLE);
            onlineView.setVisibility(View.VISIBLE);
        } else {
            dot3.setVisibility(View.GONE);
            onlineView.setVisibility(View.GONE);
        }

        // Without offlineStyle the colours captured from the layout at init are restored.
        if (offlineStyle) {
            // Grey text for the three fields and the grey drawable for all three dots; neither
            // branch changes the online label's colour.
            genderView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            ageView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            locationView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
            dot1.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
            dot2.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
            dot3.setBackgroundResource(R.drawable.peoplelistitem_dot_grey);
        } else {
            genderView.setTextColor(genderColors);
            ageView.setTextColor(ageColors);
            locationView.setTextColor(locationColors);
            dot1.setBackgroundDrawable(dot1Background);
            dot2.setBackgroundDrawable(dot2Background);
            dot3.setBackgroundDrawable(dot3Background);
        }
    }
}
