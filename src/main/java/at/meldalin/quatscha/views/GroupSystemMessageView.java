/*
 * System message row in a group chat: white background, bottom padding, the message text and an
 * optional time.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;

public class GroupSystemMessageView extends RelativeLayout {

	private TextView message;
	private TextView time;
	
	public GroupSystemMessageView(Context context) {
		super(context);
		this.setBackgroundColor(getResources().getColor(R.color.white));
		
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View cont = layoutInflater.inflate(R.layout.view_groupsystemmessage, this);
		int padding = getResources().getDimensionPixelSize(R.dimen.element_margin);
		this.setPadding(0, 0, 0, padding);
		
		message = (TextView)cont.findViewById(R.id.gsm_message);
		time = (TextView)cont.findViewById(R.id.gsm_time);
	}
	
	public void setMessage(String msg) {
		message.setText(msg);
	}
	
	
	/**
	 * When visible is false the time is hidden and its old text kept; only a visible call writes
	 * the new text.
	 */
	public void setTime(String time, boolean visible) {
		if(visible) {
			this.time.setVisibility(View.VISIBLE);
			this.time.setText(time);
		} else {
			this.time.setVisibility(View.GONE);
		}
	}
}
