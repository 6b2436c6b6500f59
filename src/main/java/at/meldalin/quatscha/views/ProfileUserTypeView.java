/*
 * Builds a fixed view once in the constructor from the given User: the nickname as title, and an
 * icon, text and text color chosen from the user's profile type bits. Nothing is updated after
 * construction, so a change of the user's mode needs a new view.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.User;

/**
 * Read-only description of another user's user type on server type 1: the mode (dnd 131072,
 * public 262144, flirt 393216) with the icon and color the mode switch uses. In common-interests
 * mode it is shown without the profile row background.
 */
public class ProfileUserTypeView extends LinearLayout {

    public ProfileUserTypeView(Context context, User user, boolean commonInterestsMode) {
        super(context);
        setOrientation(VERTICAL);
        // In common-interests mode the view keeps no background of its own.
        if (!commonInterestsMode) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.lightgrey_transparent));
        }

        View view = LayoutInflater.from(context).inflate(R.layout.view_profileusertype, this);
        TextView titleView = (TextView) view.findViewById(R.id.put_title);
        ImageView iconView = (ImageView) view.findViewById(R.id.put_icon);
        TextView statusView = (TextView) view.findViewById(R.id.put_status);

        titleView.setText(user.getNickname());

        // The whole value is compared, not single bits. 393216 is 131072 plus 262144, so the flirt
        // mode is both bits set at once.
        int mode = user.getProfileTypeBits();
        if (mode == 393216) {
            iconView.setImageResource(R.drawable.nd_social_status_flirt);
            statusView.setText(R.string.user_mode_flirt);
            statusView.setTextColor(ContextCompat.getColor(context, R.color.red));
        } else if (mode == 262144) {
            iconView.setImageResource(R.drawable.nd_social_status_public);
            statusView.setText(R.string.user_mode_public);
            statusView.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            iconView.setImageResource(R.drawable.nd_social_status_dnd);
            statusView.setText(R.string.user_mode_dnd);
            statusView.setTextColor(ContextCompat.getColor(context, R.color.yellow));
        }
    }
}
