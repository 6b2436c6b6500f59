package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.util.MarkupParser;
import at.meldalin.quatscha.util.UIUtils;

import java.util.Calendar;

/**
 * List row for a message thread. swipingLayout is the foreground; the row's own background color
 * and the dismiss icon and text show behind it when it is swiped.
 */
public class MessageThreadRow extends RelativeLayout {

    private TextView titleView, messageView, timeView, unreadView;
    private QuatschaImageView profilePic;
    private View onlineDot, groupIconView;
    private View dotsView;
    public View swipingLayout;
    private ImageView verifiedDot, friendDot, userTypeDot;
    private ImageView dismissIcon;
    private TextView dismissText, pokeText;
    private boolean groupIconVisible;
    private boolean onlineVisible;
    private int textWidth;
    private Handler threadHandler;

    public MessageThreadRow(Context context, Handler threadHandler) {
        super(context);

        setBackgroundColor(getResources().getColor(R.color.notification_red));

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_messagethreadrow, this);
        titleView = (TextView) v.findViewById(R.id.pmrow_title);
        messageView = (TextView) v.findViewById(R.id.pmrow_message);
        timeView = (TextView) v.findViewById(R.id.pmrow_time);
        onlineDot = v.findViewById(R.id.pmrow_online);
        groupIconView = v.findViewById(R.id.pmrow_groupicon);
        unreadView = (TextView) v.findViewById(R.id.pmrow_unread);
        profilePic = (QuatschaImageView) v.findViewById(R.id.pmrow_profilepic);
        dotsView = v.findViewById(R.id.pmrow_dots);
        verifiedDot = (ImageView) v.findViewById(R.id.pmrow_dot_verified);
        friendDot = (ImageView) v.findViewById(R.id.pmrow_dot_friend);
        userTypeDot = (ImageView) v.findViewById(R.id.pmrow_dot_usertype);
        swipingLayout = v.findViewById(R.id.swiping_layout);

        dismissIcon = (ImageView) v.findViewById(R.id.pmrow_dismisspic);
        dismissText = (TextView) v.findViewById(R.id.pmrow_dismisstext);

        pokeText = (TextView) v.findViewById(R.id.pmrow_poketext);

        this.threadHandler = threadHandler;
    }

    public void bind(UserRecord mpRecord) {

        setMessage(mpRecord.statusText);
        // Days since the epoch in local time. The zone offset is added before dividing by 86400000
        // ms per day, so 23:30 UTC at offset +1 h already counts as the next day.
        Calendar c = Calendar.getInstance();
        setTime(UIUtils.formatShortDate((System.currentTimeMillis() + c.getTimeZone().getOffset(System.currentTimeMillis())) / 86400000L, c, mpRecord.lastActive, QuatschaApp.getAppContext()));

        // setGroupState must run after setMessage, because a closed group overwrites the message
        // text. It must also run before setTitle, because it stores the flags that title measuring
        // reads.
        if (mpRecord.isRoomListing()) {
            setGroupState(true, mpRecord.isSpecialInRoom());
            setGroupPic(mpRecord.userId);
        } else {
            setProfilePic(mpRecord.userId, mpRecord.getRoomId(), mpRecord.sex);
            setGroupState(false, false);
            setVerified(mpRecord.isIgnored());
            setFriend(mpRecord.isOnline());
            setUserTypeDotRes(mpRecord.getDotIconRes());
            setOnline(mpRecord.isMale());
        }
        setTitle(mpRecord.nickname);
        setTag(mpRecord);
        setUnreadCount(mpRecord.age - 1);

        // These run after setUnreadCount and override the swiping and row backgrounds it set.
        // Reordering them would change the row's colors.
        if(mpRecord.age==0){
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.background));
        }else{
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }

        ((ViewGroup.MarginLayoutParams) ((RelativeLayout) swipingLayout).getLayoutParams()).setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin_half), 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half), 0);
        setBackgroundColor(getResources().getColor(R.color.background));
    }

    public void setTitle(final String title) {
        titleView.setText(title);

        // A width of 0 means the view is not laid out yet. Measuring then waits for a posted run
        // after layout, so the width cap in measureTitle can apply.
        if (titleView.getWidth() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    measureTitle(title);
                }
            });
        } else {
            measureTitle(title);
        }

    }

    public void setMessage(String message) {
        Spannable messageSpannable = MarkupParser.parse(message).toSpannable();
        messageSpannable = UIUtils.replaceEmoticonsWithImages(QuatschaApp.getAppContext(), messageSpannable);
        messageView.setText(messageSpannable);
    }

    public void setProfilePic(int userId, int roomId, User.Sex sex) {
        profilePic.setThreadHandler(threadHandler);
        profilePic.setVisibility(View.VISIBLE);
        UIUtils.showAvatar(userId, roomId, sex, profilePic, 1);
    }

    public void setGroupPic(int groupId) {
        profilePic.setThreadHandler(threadHandler);
        profilePic.setVisibility(View.VISIBLE);
        // Ids of 0 or below show the generic users icon instead of loading an image.
        if (groupId <= 0) {
            profilePic.setImageResource(R.drawable.nd_ic_menu_users);
        } else {
            profilePic.setImageFitType(4);
            profilePic.load(groupId, UGCContentType.GroupImage, -1, true);
        }
    }

    /**
     * Only stores the flag. The dot is shown or hidden on the next title measure.
     */
    public void setOnline(boolean onlineVisible) {
        this.onlineVisible = onlineVisible;
    }

    public void setGroupState(boolean isGroup, boolean isClosed) {
        // Rows are reused, so the typeface and layout rules are reset on every call.
        messageView.setTypeface(null, Typeface.NORMAL);
        if (isGroup) {
            dotsView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
            // A rule value of 0 removes an earlier anchor. This switches the message between
            // sitting under the title and sitting right of the dots.
            rlp.addRule(RelativeLayout.ALIGN_LEFT, R.id.pmrow_title);
            rlp.addRule(RelativeLayout.RIGHT_OF, 0);
            messageView.setLayoutParams(rlp);
            if (isClosed) {
                messageView.setText(R.string.group_closed_lastmessage);
                messageView.setTypeface(null, Typeface.ITALIC);
            }
            setGroupIcon(true);
            setOnline(false);
            pokeText.setVisibility(View.GONE);
        } else {
            dotsView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
            rlp.addRule(RelativeLayout.ALIGN_LEFT, 0);
            rlp.addRule(RelativeLayout.RIGHT_OF, R.id.pmrow_dots);
            messageView.setLayoutParams(rlp);
            setGroupIcon(false);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setUnreadCount(int unreadCount) {
        // The badge shows one less than the count and appears only from 2 up; for example, 3 shows
        // "+2".
        if (unreadCount - 1 > 0) {
            unreadView.setVisibility(View.VISIBLE);
            unreadView.setText("+" + (unreadCount - 1));

        } else {
            unreadView.setVisibility(View.GONE);
        }

        // Any count above 0 offers mark-as-read over dark grey; 0 offers delete over red.
        if(unreadCount>0){
            dismissText.setText(R.string.pm_row_read);
            dismissIcon.setImageResource(R.drawable.ic_action_read);
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.white));
            setBackgroundColor(getResources().getColor(R.color.darkgrey));
        }else{
            dismissText.setText(R.string.pm_row_delete);
            dismissIcon.setImageResource(R.drawable.ic_action_trash);
            swipingLayout.setBackgroundColor(getResources().getColor(R.color.background));
            setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    public void setVerified(boolean verified) {
        verifiedDot.setSelected(verified);
    }

    public void setUserTypeDotRes(int resId) {
        userTypeDot.setImageResource(resId);
    }

    public void setFriend(boolean friend) {
        friendDot.setSelected(friend);
    }

    /**
     * Only our own poke without one back hides the label, the same as no pokes at all.
     */
    public void setPokeStatus(boolean weHaveSentPoke, boolean theyHaveSentPoke) {
        if (weHaveSentPoke && theyHaveSentPoke) {
            pokeText.setVisibility(View.VISIBLE);
            pokeText.setText(R.string.profile_pokematch_short);
            pokeText.setBackgroundColor(getResources().getColor(R.color.darkred_lesstransparent));
        } else if (theyHaveSentPoke) {
            pokeText.setVisibility(View.VISIBLE);
            pokeText.setText(R.string.profile_pokeme_short);
            pokeText.setBackgroundColor(getResources().getColor(R.color.yellow_lesstransparent));
        } else {
            pokeText.setVisibility(View.GONE);
        }
    }

    // measures the title text so the online dot and group icon can be placed right after it
    private void measureTitle(String title) {
        Rect bounds = new Rect();
        Paint p = titleView.getPaint();
        // The trailing "_" adds about one character of gap between the title and the dot or icon.
        String wildcard = title + "_";
        p.getTextBounds(wildcard, 0, wildcard.length(), bounds);
        textWidth = bounds.width();
        // Capped to the view width, so a long title cannot push the dot or icon out of the row.
        if (titleView.getWidth() > 0 && textWidth > titleView.getWidth()) {
            textWidth = titleView.getWidth();
        }

        positionOnlineDot();
        positionGroupIcon();
    }

    private void positionOnlineDot() {
        if (onlineVisible) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) onlineDot.getLayoutParams();
            rlp.leftMargin = textWidth;
            onlineDot.setVisibility(View.VISIBLE);
        } else {
            onlineDot.setVisibility(View.GONE);
        }
    }

    private void positionGroupIcon() {
        if (groupIconVisible) {
            RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) groupIconView.getLayoutParams();
            rlp.leftMargin = textWidth;
            groupIconView.setVisibility(View.VISIBLE);
        } else {
            groupIconView.setVisibility(View.GONE);
        }
    }

    private void setGroupIcon(boolean visible) {
        groupIconVisible = visible;
    }
}
