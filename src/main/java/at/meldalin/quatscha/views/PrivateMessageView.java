/*
 * Lays out one private chat message: sender title, avatar, text, time, read marker and an optional
 * image. The title, text and image views, the handler and the reported fields are inherited; this
 * class fills them from its own layout. It rewires RelativeLayout BELOW rules as parts appear or
 * disappear. setSender and setMessageInfo also store the name, id and time into the reported
 * fields.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

public class PrivateMessageView extends BaseMessageView {
	private TextView timeView;
	private View readView;
	private View bubbleView;
	private QuatschaImageView profilePic;
	
	public PrivateMessageView(Context context, Handler handler, android.support.v4.app.FragmentManager fmgr) {
		super(context);
		setOrientation(HORIZONTAL);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.view_privatemessage, this);
		
		titleView = (TextView)view.findViewById(R.id.pm_title);
		textView = (TextView)view.findViewById(R.id.pm_message);
		timeView = (TextView)view.findViewById(R.id.pm_time);
		readView = view.findViewById(R.id.pm_read);
		bubbleView = view.findViewById(R.id.pm_msgbubble);
		profilePic = (QuatschaImageView)view.findViewById(R.id.pm_profilepic);
		
		setupImage((QuatschaImageView)view.findViewById(R.id.pm_pic));
		bindClick(view.findViewById(R.id.pm_reportPic), fmgr);
		
		threadHandler = handler;
		profilePic.setThreadHandler(threadHandler);
	}
	
	public void setSender(String sender, int color) {
		reportedUser = sender;
		titleView.setText(sender);
		titleView.setTextColor(color);
	}
	
	public void setMessageInfo(int userId, long time) {
		reportedUserId = userId;
		reportedTime = time;
	}
	
	/**
	 * With visible, the row takes the avatar's minimum height, shows avatar, bubble and title, and
	 * puts the text below the title. Otherwise the avatar is made INVISIBLE so it still reserves
	 * its width, and the text is anchored below the time. addRule replaces any earlier BELOW
	 * anchor, so repeated calls switch cleanly.
	 */
	public void setPictureVisible(int id, boolean visible, int ratio, User.Sex gender) {
		if (visible) {
	        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.pm_image_size));
            profilePic.setVisibility(View.VISIBLE);
            bubbleView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            UIUtils.showAvatar(id, ratio, gender, profilePic, 1);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			params.addRule(RelativeLayout.BELOW, R.id.pm_title);
			textView.setLayoutParams(params);
		} else {
            setMinimumHeight(0);
            profilePic.setVisibility(View.INVISIBLE);
            // Clearing the drawable keeps an image from an earlier call from remaining behind the
            // invisible avatar.
            profilePic.setImageDrawable(null);
            bubbleView.setVisibility(View.GONE);
            titleView.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.pm_time);
            textView.setLayoutParams(params);
		}
	}
	
	public void setMessageRead(boolean visible) {
        if (visible) {
        	readView.setVisibility(View.VISIBLE);
        } else {
        	readView.setVisibility(View.GONE);
        }
	}
	
	@Override
	public void setMessage(String message, String link) {
		super.setMessage(message, link);
		// Linkify scans the text already set, so it must run after super sets the new text. ALL
		// detects web addresses, email addresses, phone numbers and map addresses.
		Linkify.addLinks(textView, Linkify.ALL);
	}
	
	public void setTime(String time, boolean bubbleAlt) {
		// With bubbleAlt the time is shown and the read marker is released from the right edge;
		// otherwise the time is hidden and the marker is pinned to the right.
		if (bubbleAlt) {
			timeView.setVisibility(View.VISIBLE);
			timeView.setText(time);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0); // clear
	    } else {
	    	timeView.setVisibility(View.GONE);
	    	
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) readView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    }		
	}

    @Override
    protected void onContentReset() {
        // Anchors the image below the message text when that is visible. With no text, it goes
        // below the time if shown, else below the read marker if shown; if neither is visible the
        // existing rule is kept.
        if (textView.getVisibility() == GONE) {
            if (timeView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.pm_time);
            } else if (readView.getVisibility() == VISIBLE) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.pm_read);
            }
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.pm_message);
        }
    }
}
