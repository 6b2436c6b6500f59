/*
 * Shows a nickname and an avatar over the app's background color; every constructor inflates
 * view_privatemessage_writing through initViews. Callers set the nickname and load the picture
 * separately. loadProfilePic gives the image view its thread handler before asking UIUtils to show
 * the user's avatar.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

public class PrivateMessageWritingView extends RelativeLayout {

	private TextView nicknameView;
	private QuatschaImageView profilePicView;

	public PrivateMessageWritingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews(context);
	}

	public PrivateMessageWritingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	public PrivateMessageWritingView(Context context) {
		super(context);

		initViews(context);
	}

	public void initViews(final Context context) {

		setBackgroundColor(getResources().getColor(R.color.background));

		View rootView = LayoutInflater.from(context).inflate(R.layout.view_privatemessage_writing, this);

		nicknameView = (TextView) rootView.findViewById(R.id.pm_writing_nickname);
		profilePicView = (QuatschaImageView) rootView.findViewById(R.id.pm_writing_profilepic);
	}

	public void setNickname(String nickname) {
		nicknameView.setText(nickname);
	}

	public void loadProfilePic(User user, Handler threadHandler) {
		
		// The handler is set first so that it is in place when showUserAvatar runs.
		profilePicView.setThreadHandler(threadHandler);
		UIUtils.showUserAvatar(user, profilePicView, 1);
	}

}
