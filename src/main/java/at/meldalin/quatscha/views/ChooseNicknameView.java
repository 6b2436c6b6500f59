/*
 * Row for choosing a nickname: a profile picture, the nickname and a short profile line for one
 * ServerUser. init inflates the layout with 4 dp of vertical padding, and setUser fills it by
 * loading the user's profile image, or a default avatar when none is set.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.util.UIUtils;

public class ChooseNicknameView extends RelativeLayout {

	private QuatschaImageView profilePic;
	private TextView nickname;
	private UserProfileShortView shortProfile;
	
	
	public ChooseNicknameView(Context context) {
		super(context);
		init(context);
	}
	
	
	
	public void init(Context context) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// dpToPx turns the 4 dp into pixels for the padding above and below.
		this.setPadding(0, UIUtils.dpToPx(4), 0, UIUtils.dpToPx(4));
		View cont = layoutInflater.inflate(R.layout.view_choosenickname, this);
		
		profilePic = (QuatschaImageView) cont.findViewById(R.id.choosenick_profilepic);
		nickname = (TextView)cont.findViewById(R.id.choosenick_nickname);
		shortProfile = (UserProfileShortView)cont.findViewById(R.id.choosenick_shortprofile);
	}

	public void setUser(ServerUser user, Handler threadHandler) {
		
		if(user.getProfileImage() > 0) {
			profilePic.setThreadHandler(threadHandler);
			profilePic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			profilePic.setInitialHeight((int)(56 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
			profilePic.setInitialWidth((int)(56 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
			profilePic.setImageFitType(1);
			
			profilePic.load(user.getProfileImage(), UGCContentType.ProfileImage, -1);
		} else {
			UIUtils.showUserAvatar(user, profilePic, 1);
		}
		
		nickname.setText(user.getNickname());
		// The two false flags are passed to the short profile as they are.
		shortProfile.update(user.getSex(), user.getAge(), user.getRegionId(), false, false);
	}
}
