/*
 * Renders one support inquiry as a thread: the session user's name, avatar and subject on the
 * sender side, and the team's reply beneath. bind looks up each child on every call, fills both
 * sides, then picks the status icon, the status text and which sides show from the inquiry's
 * status. An empty team message hides the team side whatever the status, and the spacer copies
 * that final visibility.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.CommunityInquiry;
import at.meldalin.quatscha.util.UIUtils;

import java.util.Calendar;

public class CommunityInquiryView extends LinearLayout {

	public CommunityInquiryView(Context context) {
		super(context);
		inflate(context, R.layout.view_communityinquiry, this);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	public void bind(CommunityInquiry inquiry, Handler threadHandler, long curTimestamp, Calendar calendar) {
		View senderContainer = findViewById(R.id.comm_sendercontainer);
		TextView senderNickname = (TextView)findViewById(R.id.comm_sendnick);
		TextView senderMessage = (TextView)findViewById(R.id.comm_sendmessage);
		TextView senderTime = (TextView)findViewById(R.id.comm_sendtime);
		
		TextView status = (TextView)findViewById(R.id.comm_statusText);
		
		QuatschaImageView senderPic = (QuatschaImageView)findViewById(R.id.comm_profilepic);
		
		View teamContainer = findViewById(R.id.comm_teamcontainer);
		TextView teamName = (TextView)findViewById(R.id.comm_teamtitle);
		TextView teamMessage = (TextView)findViewById(R.id.comm_teammessage);
		TextView teamTime = (TextView)findViewById(R.id.comm_teamtime);
		ImageView teamPic = (ImageView)findViewById(R.id.comm_teampic);
		
		View space = findViewById(R.id.comm_space);
		
		// sender data
		senderNickname.setText(SessionManager.getInstance().getUser().getNickname());
		senderNickname.setTextColor(SessionManager.getInstance().getUser().level);
		senderMessage.setText(inquiry.getSubject());
		senderPic.setThreadHandler(threadHandler);
		UIUtils.showUserAvatar(SessionManager.getInstance().getUser(), senderPic, 1);
		
		teamName.setTextColor(getResources().getColor(R.color.text_blue));
		teamName.setText(R.string.communityinquiryview_header_chatteaminfo);
		teamMessage.setText(inquiry.getMessage());
		// The team icon is the current server's image; without a server the view keeps its
		// previous image.
		if(SessionManager.getInstance().getServer() != null) {
			teamPic.setImageResource(SessionManager.getInstance().getServer().getImageRes());			
		}
		
		senderTime.setText(UIUtils.formatShortDate(curTimestamp, calendar, inquiry.getId(), getContext()));
		// A zero or negative timestamp means no team time, and the field is cleared so that an
		// earlier bind's text does not stay.
		if(inquiry.getTimestamp() > 0) {
			teamTime.setText(UIUtils.formatShortDate(curTimestamp, calendar, inquiry.getTimestamp(), getContext()));
		} else {
			teamTime.setText("");
		}
		
		// set status
		switch(inquiry.getStatus()) {
		// Any status without its own case falls here and is shown as new, with the clock icon.
		default:
			status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_clock_small, 0, 0, 0);
			status.setText(R.string.communityinquiry_status_new);
			senderContainer.setVisibility(View.VISIBLE);
			break;
		case InProgress:
			status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_clock_small, 0, 0, 0);
			status.setText(R.string.communityinquiry_status_in_progress);
			senderContainer.setVisibility(View.VISIBLE);
			teamContainer.setVisibility(View.VISIBLE);
			break;
		case Closed:
			status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_accept_small, 0, 0, 0);
			status.setText(R.string.communityinquiry_status_closed);
			senderContainer.setVisibility(View.VISIBLE);
			teamContainer.setVisibility(View.VISIBLE);
			break;
		// For an SMS-sent inquiry the sender side is hidden and only the team side shows.
		case SmsSent:
			status.setCompoundDrawablesWithIntrinsicBounds(R.drawable.navigation_accept_small, 0, 0, 0);
			status.setText(R.string.communityinquiry_status_sms_sent);
			senderContainer.setVisibility(View.GONE);
			teamContainer.setVisibility(View.VISIBLE);
			break;
		}
		
		// Checked after the switch, so an empty team message hides the team side even for statuses
		// that just showed it.
		if(TextUtils.isEmpty(inquiry.getMessage())) {
			teamContainer.setVisibility(View.GONE);
		}
		
		// Must run last, so that the spacer matches the team side's final visibility.
		space.setVisibility(teamContainer.getVisibility());
	}
	
}
