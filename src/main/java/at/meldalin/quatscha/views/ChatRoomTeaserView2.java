/*
 * Builds a clickable card for one chat room; tapping it opens ChatRoomActivity for the room id
 * saved by the last bindRoom call. init inflates the layout once and keeps the label views.
 * bindRoom fills the title, an optional message teaser, up to three avatar rows and a bar of
 * counts. Rows are filled in order through fillUserRow, and a boolean passed from row to row
 * decides whether each separator shows. Both the number of avatars and the bar width come from
 * getVisibleAvatarCount, which divides the free screen width by one avatar plus its margin.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class ChatRoomTeaserView2 extends LinearLayout {

	private ChatMessageTeaserView chatMessageTeaser;
	
	private View userCountView;
	private TextView userText;
	private TextView exposedText;
	private TextView friendText;
	
	/**
	 * Set by bindRoom and read by the click listener; stays 0 until the first bind.
	 */
	private int roomId;
	
	public ChatRoomTeaserView2(Context context, int headerBackgroundResource) {
		super(context);
		
		init(context, headerBackgroundResource);
	}

	
	@SuppressLint("SetTextI18n")
	public void bindRoom(RoomInfo roomInfo, Handler threadHandler) {
		roomId = roomInfo.roomId;

		((TextView)findViewById(R.id.chatroomteaser_name)).setText(roomInfo.title);
		
		// True once some content above the next row is showing. Each row passes its separator id
		// only when this is set, so no separator sits above the first visible row.
		boolean nextLine = false;
		if(chatMessageTeaser != null) {
			nextLine = chatMessageTeaser.setTeasers(roomInfo.profiles);
		}
		// All separators are hidden first because fillUserRow touches only the separator it is
		// given; a row reached with nextLine false would otherwise keep a separator shown by an
		// earlier bind.
		findViewById(R.id.chatroomteaser_sepuser).setVisibility(View.GONE);
		findViewById(R.id.chatroomteaser_sepexposed).setVisibility(View.GONE);
		findViewById(R.id.chatroomteaser_sepfriends).setVisibility(View.GONE);
		
		// With extra users, the first row lists them under the last-messages label, hides the
		// count view and uses the list size as its total. Otherwise it shows users with rank as
		// the total, and the singular text when rank is 1.
		if(roomInfo.extraUsers.size() > 0) {
			// last messages row
			userText.setText(R.string.chatroomteaser_lastmessages);
			userCountView.setVisibility(View.GONE);
			nextLine = fillUserRow(nextLine ? R.id.chatroomteaser_sepuser : 0, R.id.chatroomteaser_usercontainer, R.id.chatroomteaser_usercontent, R.id.chatroomteaser_usercount, roomInfo.extraUsers, roomInfo.extraUsers.size(), threadHandler);
		} else {
			// user row
			userText.setText(roomInfo.rank == 1 ? R.string.chatroomteaser_personsinroomS : R.string.chatroomteaser_personsinroomP);
			userCountView.setVisibility(View.VISIBLE);
			nextLine = fillUserRow(nextLine ? R.id.chatroomteaser_sepuser : 0, R.id.chatroomteaser_usercontainer, R.id.chatroomteaser_usercontent, R.id.chatroomteaser_usercount, roomInfo.users, roomInfo.rank, threadHandler);
		}
		
		// exposed row		
		nextLine = fillUserRow(nextLine ? R.id.chatroomteaser_sepexposed : 0, R.id.chatroomteaser_exposedcontainer, R.id.chatroomteaser_exposedcontent, R.id.chatroomteaser_exposedcount, roomInfo.matchUsers, roomInfo.level, threadHandler);
		
		// exposed set text
		int stringid = 0;
		switch(SessionManager.getInstance().getServerType()) {
		// server types 2, 3 and 4 use gender specific texts
		case 2:
		case 3:
		case 4:
			// isRecordedFlag picks the women text, otherwise the men text; level 1 gets the S
			// resource and any other level the P resource, matching the total shown in the exposed
			// row.
			if(roomInfo.level == 1) {
				stringid = roomInfo.isRecordedFlag() ? R.string.chatroomteaser_womeninroomS : (roomInfo.isMuted() ? R.string.chatroomteaser_meninroomS : R.string.chatroomteaser_meninroomS);
			} else {
				stringid = roomInfo.isRecordedFlag() ? R.string.chatroomteaser_womeninroomP : (roomInfo.isMuted() ? R.string.chatroomteaser_meninroomP : R.string.chatroomteaser_meninroomP);
			}
			break;
		default:
			stringid = roomInfo.level == 1 ? R.string.chatroomteaser_flirterinroomS : R.string.chatroomteaser_flirterinroomP;
			break;
		}
		exposedText.setText(stringid);
		
		// friend row
		nextLine = fillUserRow(nextLine ? R.id.chatroomteaser_sepfriends : 0, R.id.chatroomteaser_friendcontainer, R.id.chatroomteaser_friendcontent, R.id.chatroomteaser_friendcount, roomInfo.visibleUsers, roomInfo.maxUsers, threadHandler);
		
		// friend set text
		stringid = roomInfo.maxUsers == 1 ? R.string.chatroomteaser_friendsinroomS : R.string.chatroomteaser_friendsinroomP;
		friendText.setText(stringid);		
		
		// Counts the 4 px gaps set between bar segments, so that their width can be taken off the
		// row before the segments are sized.
		int marginCount = 0;
		
		// color bar		
		View barometerDiv = findViewById(R.id.chatroomteaser_sepbarometer);
		View barometerContainer = findViewById(R.id.chatroomteaser_barometercontainer);
		
		// The bar's separator shows only when nextLine says some row above it is visible.
		if(roomInfo.hasActiveUsers()) {
			if(nextLine) {
				barometerDiv.setVisibility(View.VISIBLE);
			} else {
				barometerDiv.setVisibility(View.GONE);
			}
			barometerContainer.setVisibility(View.VISIBLE);
			
			TextView barometer0 = ((TextView)findViewById(R.id.chatroomteaser_barometer0));
			TextView barometer1 = ((TextView)findViewById(R.id.chatroomteaser_barometer1));
			TextView barometer2 = ((TextView)findViewById(R.id.chatroomteaser_barometer2));
			TextView barometer3 = ((TextView)findViewById(R.id.chatroomteaser_barometer3));
			
			// A segment other than the last gets a 4 px right margin only when it is non-zero and
			// some later segment is non-zero, so gaps fall only between filled segments. Example:
			// other 2, romantic 0, experiment 1 and unrestrained 0 give one gap after segment 0,
			// so marginCount is 1.
			if(SessionManager.getInstance().getServerType() == 3) {
				// set right margins depending on whats shown
				if(roomInfo.otherCount > 0 && (roomInfo.romanticCount > 0 || roomInfo.experimentCount > 0 || roomInfo.unrestrainedCount > 0)) {
					((ViewGroup.MarginLayoutParams)barometer0.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer0.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
				if(roomInfo.romanticCount > 0 && (roomInfo.experimentCount > 0 || roomInfo.unrestrainedCount > 0)) {
					((ViewGroup.MarginLayoutParams)barometer1.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer1.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
				if(roomInfo.experimentCount > 0 && roomInfo.unrestrainedCount > 0) {
					((ViewGroup.MarginLayoutParams)barometer2.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer2.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
			} else if(SessionManager.getInstance().getServerType() == 4) {
				// Server type 4 colours segments 1 to 3 green, yellow and red, then applies the
				// same gap rule to its own three counts.
				barometer1.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green));
				barometer2.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow));
				barometer3.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.red));
				
				if(roomInfo.otherCount > 0 && (roomInfo.gayActiveCount > 0 || roomInfo.gayActivePassiveCount > 0 || roomInfo.gayPassiveCount > 0)) {
					((ViewGroup.MarginLayoutParams)barometer0.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer0.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
				if(roomInfo.gayActiveCount > 0 && (roomInfo.gayActivePassiveCount > 0 || roomInfo.gayPassiveCount > 0)) {
					((ViewGroup.MarginLayoutParams)barometer1.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer1.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
				if(roomInfo.gayActivePassiveCount > 0 && roomInfo.gayPassiveCount > 0) {
					((ViewGroup.MarginLayoutParams)barometer2.getLayoutParams()).setMargins(0, 0, 4, 0);
					marginCount++;
				} else {
					((ViewGroup.MarginLayoutParams)barometer2.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
			}
			
			// set widths
			int rowWidth = getRowWidth();
			rowWidth -= marginCount * 4; // remove margin width
			// Each segment's width is its count's share of rank, times the row width, truncated to
			// int. Example: a row of 748 px less one gap is 744; with rank 10 and otherCount 3,
			// segment 0 gets 223 px.
			barometer0.getLayoutParams().width = (int)(1.0 / (double)roomInfo.rank * rowWidth * roomInfo.otherCount);
			barometer0.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			
			// Segments 1 to 3 are sized and labelled only for server types 3 and 4. Segment 0 gets
			// a width but no label.
			if(SessionManager.getInstance().getServerType() == 3) {
				barometer1.getLayoutParams().width = (int)(1.0 / (double)roomInfo.rank * rowWidth * roomInfo.romanticCount);
				barometer1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				barometer1.setText("" + roomInfo.romanticCount);

				barometer2.getLayoutParams().width = (int)(1.0 / (double)roomInfo.rank * rowWidth * roomInfo.experimentCount);
				barometer2.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				barometer2.setText("" + roomInfo.experimentCount);
				
				// Segment 3 gets new LinearLayout params, which also drops any margin it had; no
				// gap rule applies to it.
				barometer3.setLayoutParams(new LinearLayout.LayoutParams((int)((double)rowWidth * (1.0 / (double)roomInfo.rank) * roomInfo.unrestrainedCount), LayoutParams.WRAP_CONTENT));
				barometer3.setText("" + roomInfo.unrestrainedCount);
			} else if(SessionManager.getInstance().getServerType() == 4) {
				barometer1.getLayoutParams().width = (int)(1.0 / (double)roomInfo.rank * rowWidth * roomInfo.gayActiveCount);
				barometer1.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				barometer1.setText("" + roomInfo.gayActiveCount);

				barometer2.getLayoutParams().width = (int)(1.0 / (double)roomInfo.rank * rowWidth * roomInfo.gayActivePassiveCount);
				barometer2.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
				barometer2.setText("" + roomInfo.gayActivePassiveCount);
				
				barometer3.setLayoutParams(new LinearLayout.LayoutParams((int)((double)rowWidth * (1.0 / (double)roomInfo.rank) * roomInfo.gayPassiveCount), LayoutParams.WRAP_CONTENT));
				barometer3.setText("" + roomInfo.gayPassiveCount);
			}
		} else {
			barometerDiv.setVisibility(View.GONE);
			barometerContainer.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Inflates the card into this vertical layout, caches the labels that bindRoom rewrites and
	 * sets the title header's background. bindRoom allows for a null chatMessageTeaser.
	 */
	private void init(Context context, int headerBackgroundResource) {
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(true);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.view_chatroom_teaser, this);
		
		chatMessageTeaser = (ChatMessageTeaserView)findViewById(R.id.chatroomteaser_chatmsgteaser);
		
		userText = (TextView)findViewById(R.id.chatroomteaser_usertext);
		userCountView = findViewById(R.id.chatroomteaser_usercount);
		exposedText = (TextView)findViewById(R.id.chatroomteaser_exposedtext);
		friendText = (TextView)findViewById(R.id.chatroomteaser_friendtext);
		
		// register click handler
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// roomId is read when the click happens, so the latest bind wins.
				Intent intent = new Intent(getContext(), ChatRoomActivity.class);
				intent.putExtra("a.c.room_id", roomId);
				getContext().startActivity(intent);
			}
		});
		
		RelativeLayout roomNameContainer = (RelativeLayout)findViewById(R.id.chatroomteaser_name_container);
		roomNameContainer.setBackgroundResource(headerBackgroundResource);
	}
	
	
	@SuppressLint("SetTextI18n")
	private boolean fillUserRow(int sepid, int containerid, int contentid, int countid, ArrayList<User> userList, int totalCount, Handler threadHandler) {
		View divider = null;
		if(sepid > 0) {
			divider = findViewById(sepid);
		}
		View container = findViewById(containerid);
		LinearLayout content = (LinearLayout)findViewById(contentid);
		TextView count = (TextView)findViewById(countid);
		
		boolean usersVisible = false;
		if(totalCount > 0) {
			if(divider != null) {
				divider.setVisibility(View.VISIBLE);
			}
			container.setVisibility(View.VISIBLE);
			// Concatenation makes a String; a bare int passed to setText would be read as a
			// resource id.
			count.setText(totalCount + " ");

			int visibleCount = getVisibleAvatarCount();
			// Avatars from a previous bind are dropped before the new ones are added.
			content.removeAllViews();
			int margin = getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
			int imgSize = getResources().getDimensionPixelSize(R.dimen.teaser_img_size);
			for(int i=0; i<visibleCount && i<userList.size(); i++) {
				QuatschaImageView imgView = new QuatschaImageView(getContext());
				imgView.setThreadHandler(threadHandler);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LayoutParams params = new LayoutParams(imgSize, imgSize);
				params.setMargins(margin, 0, 0, 0);
				content.addView(imgView, params);

				User userProfile = userList.get(i);
				UIUtils.showAvatar(userProfile.getProfileImage(), userProfile.getUserId(), userProfile.getSex(), imgView, 1);
			}
			
			usersVisible = true;
		} else {
			if(divider != null) {
				divider.setVisibility(View.GONE);
			}
			container.setVisibility(View.GONE);
			usersVisible = sepid > 0;
		}
		
		return usersVisible;
	}
	
	
	/**
	 * Avatars that fit beside the title: screen width, less the title and two half margins,
	 * divided by one image plus its margin and rounded down. Example: 1080 px less 200 + 2 * 16
	 * leaves 848; with 100 px images and 8 px margins that is 848 / 108 = 7.
	 */
	private int getVisibleAvatarCount() {
		Resources res = this.getResources();
		
		int imgWithMargins = getPicSize();
		int titleWidth = res.getDimensionPixelSize(R.dimen.element_margin_half) * 2 + res.getDimensionPixelSize(R.dimen.roomteasertitle_width); 
		int screenFree = res.getDisplayMetrics().widthPixels - titleWidth;
				
		return screenFree / imgWithMargins;
	}
	
	private int getPicSize() {
		return this.getResources().getDimensionPixelSize(R.dimen.teaser_img_size) + getPicMarginsSize();
	}
	
	/**
	 * Width of the avatar strip: one slot per visible avatar, minus one margin. Example: 7 * 108 -
	 * 8 = 748 px.
	 */
	private int getRowWidth() {
		int picSizeIncl = getPicSize();
		int picCount = getVisibleAvatarCount();
		
		return picCount * picSizeIncl - getPicMarginsSize();
	}
	
	private int getPicMarginsSize() {
		return this.getResources().getDimensionPixelSize(R.dimen.element_margin_quarter);
	}
}
