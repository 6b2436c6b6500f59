/*
 * Renders one user in a selectable list: name, avatar, gender, age and region with separating
 * dots, a badge, and marker dots for flags on the User. When bind gets a non-zero role, it stores
 * the user, the record's room id and the role. It shows a menu button whose popup can remove that
 * user from the group. The remove entry appears only for role 2, and the button shows a notice
 * instead when the record has pending messages.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.util.UIUtils;

public class UserSelectRowView extends RelativeLayout {

    private View divider;
    private View onlineBadge;
    private TextView nameView;
    private QuatschaImageView profilePicView;
    private View verifiedDot;
    private ImageView batchImage;
    private View ageDot;
    private View locationDot;
    private View onlineDot;
    private View friendDot;
    private TextView genderView;
    private TextView ageView;
    private TextView locationView;
    private View selectedOverlay;
    private ImageView userTypeImage;
    private View menuButton;
    private int groupId;
    private int role;
    private User user;
    /**
     * Handed to the avatar view before each avatar load.
     */
    private Handler handler;

    public UserSelectRowView(Context context, Handler threadHandler) {
        super(context);

        View root = LayoutInflater.from(context).inflate(R.layout.view_userselectrow, this);

        nameView = (TextView) root.findViewById(R.id.usrow_name);
        genderView = (TextView) root.findViewById(R.id.usrow_gender);
        ageView = (TextView) root.findViewById(R.id.usrow_age);
        locationView = (TextView) root.findViewById(R.id.usrow_location);
        profilePicView = (QuatschaImageView) root.findViewById(R.id.usrow_profilepic);
        onlineBadge = root.findViewById(R.id.usrow_online);
        verifiedDot = root.findViewById(R.id.usrow_dot_verified);
        friendDot = root.findViewById(R.id.usrow_dot_friend);
        userTypeImage = (ImageView) root.findViewById(R.id.usrow_dot_usertype);
        batchImage = (ImageView) root.findViewById(R.id.usrow_batch);
        ageDot = root.findViewById(R.id.usrow_dot1);
        locationDot = root.findViewById(R.id.usrow_dot2);
        onlineDot = root.findViewById(R.id.usrow_dot3);
        divider = root.findViewById(R.id.usrow_divider);
        selectedOverlay = root.findViewById(R.id.usrow_selected);
        menuButton = root.findViewById(R.id.usrow_menu);

        this.handler = threadHandler;
    }

    @SuppressLint("SetTextI18n")
    public void bind(final User user, int role, final UserRecord record) {

        setName(user.getNickname());
        setProfilePic(user);
        setVerified(user.isIgnored());
        setFriend(user.isMarked());
        userTypeImage.setImageResource(user.getUserDotResource());

        // Gender is shown only for a known sex.
        if (user.getSex() != User.Sex.Unknown) {
            genderView.setText(user.getSexAbbreviation());
            genderView.setVisibility(View.VISIBLE);
        } else {
            genderView.setVisibility(View.GONE);
        }

        int age = user.getAge();
        if (age > 0) {
            // The age is shown as plain digits, for example 27 becomes "27"; ages of zero or less
            // hide the field.
            ageView.setText(age + "");
            ageView.setVisibility(View.VISIBLE);
        } else {
            ageView.setVisibility(View.GONE);
        }

        if (user.getRegionId() > 0) {
            locationView.setText(user.getRegionDescription());
            locationView.setVisibility(View.VISIBLE);
        } else {
            locationView.setVisibility(View.GONE);
        }

        // A dot is shown between two fields only when both are present; for example a known sex
        // with age 0 hides the age dot.
        ageDot.setVisibility(age > 0 && user.getSex() != User.Sex.Unknown ? View.VISIBLE : View.GONE);
        locationDot.setVisibility(user.getRegionId() > 0 && user.getSex() != User.Sex.Unknown ? View.VISIBLE : View.GONE);

        if (user.isVerified()) {
            onlineDot.setVisibility(View.VISIBLE);
            onlineBadge.setVisibility(View.VISIBLE);
        } else {
            onlineDot.setVisibility(View.GONE);
            onlineBadge.setVisibility(View.GONE);
        }

        if (user.hasBadge()) {
            batchImage.setVisibility(View.VISIBLE);
            batchImage.setImageResource(user.getBadgeResource(true));
        } else {
            batchImage.setVisibility(View.GONE);
        }

        // When role is 0 this block is skipped, so the menu button, overlay and stored user keep
        // whatever an earlier bind set.
        if (role != 0) {
            this.user = user;
            this.groupId = record.getRoomId();
            this.role = role;

            // the menu is hidden for the own user in this case
            boolean menuOut = false;
            // The menu button is hidden only when the record reports isMaleInRoom and the row
            // shows the signed-in user.
            if (record.isMaleInRoom()) {
                if (user.getUserId() == SessionManager.getInstance().getUserId()) {
                    menuOut = true;
                }
            }

            if (menuOut) {
                menuButton.setVisibility(GONE);
            } else {
                menuButton.setVisibility(View.VISIBLE);
            }
            selectedOverlay.setVisibility(GONE);
            menuButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the record has pending messages, a green notice is shown instead of
                    // the menu.
                    if (record.hasPendingMessages()) {
                        InAppNotificationView.InAppNotifier.showGreenRes(R.string.activityevent_connectedgroup_message);
                    } else {
                        showThrowMenu(view, getContext());
                    }
                }
            });
        }
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setProfilePic(User user) {
        profilePicView.setThreadHandler(handler);
        profilePicView.setVisibility(View.VISIBLE);
        UIUtils.showUserAvatar(user, profilePicView, 1);
    }

    public void setVerified(boolean v) {
        verifiedDot.setSelected(v);
    }

    public void setFriend(boolean f) {
        friendDot.setSelected(f);
    }

    public void setDividerVisible(boolean visible) {
        // INVISIBLE keeps the divider's space, so row heights stay equal.
        divider.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setIsSelected(boolean selected) {
        selectedOverlay.setVisibility(selected ? View.VISIBLE : GONE);
    }

    public void showThrowMenu(View view, Context context) {

        // Only role 2 gets the menu; without a bound user, or with any other role, nothing is
        // shown.
        if (user == null || role != 2) {
            return;
        }

        PopupMenu popup = new PopupMenu(context, view);
        popup.getMenu().add(0, R.id.groupuserlist_throw, 0, R.string.groupoption_throwuser);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.groupuserlist_throw) {
                    // Sends a single-element id array for the stored room id; the user is read
                    // when the item is picked.
                    ChatCommands.throwUsers(groupId, new int[]{user.getUserId()});
                }
                return true;
            }
        });
        popup.show();
    }
}
