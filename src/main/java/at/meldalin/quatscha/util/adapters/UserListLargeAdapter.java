/*
 * Adapter for a list of large user cards with a spacer at each end. getCount is the number of
 * users plus two, and position p maps to users[p-1] through getUser. The spacer width lets one
 * card plus its margin sit centered on the screen. Card rows keep their views in a
 * UserListViewHolder stored as the tag, and a row without a tag is treated as a spacer.
 * onEventMainThread applies field updates from a UserFieldCopier event to the matching user and
 * redraws the list.
 */
package at.meldalin.quatscha.util.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.QuatschaImageView;

import java.util.ArrayList;

public class UserListLargeAdapter extends BaseAdapter
{
	// #########################################
	// #####     PRIV MEMBERS            #######
	// #########################################
	private Activity activity;
	/**
	 * The inflater, image size and spacer width are all fixed in the constructor from the activity
	 * and the screen width at that time.
	 */
	private LayoutInflater inflater;
	private int largeImageSize;
	private int imageSizeWithMargin;
	private int spacerWidth;
	private boolean buttonsVisible;
	
	/**
	 * Looked up once when a card is inflated and stored as the row's tag; a non-null tag is what
	 * marks a recycled row as a card.
	 */
	private static class UserListViewHolder {
		public QuatschaImageView image;
		public ImageView verifiedIcon, userTypeIcon, friendIcon, batchIcon;
		public TextView nicknameView, genderView, ageView, locationView;
		public TextView onlineView;
		public View dot1, dot2, dot3;
		public TextView leftButton, rightButton;
		public View buttonsLayout, buttonsSeparator;
		public TextView pokeText;
	}
	
	// #########################################
	// #####     MEMBERS                 #######
	// #########################################
	// Requests User Images
	private Handler handler = new Handler();
	// Contains the User Information
	private ArrayList<User> users = null;
	
	// #########################################
	// #####     CONSTRUCTORS            #######
	// #########################################
	@SuppressLint("NewApi")
	public UserListLargeAdapter(Activity activity, ConnectionHelper connectionHelper, boolean showButtons)
	{
		// Setup Members
		this.activity = activity;
		buttonsVisible = showButtons;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		largeImageSize = activity.getResources().getDimensionPixelSize(R.dimen.img_size_userlistlargeimage);
		
		int screenWidth = UIUtils.getScreenWidth(activity);
		imageSizeWithMargin = activity.getResources().getDimensionPixelSize(R.dimen.img_size_userlistlargewithmargin);
		// With a screen width of 1080 px and an image-with-margin of 600 px, each end spacer is
		// (1080 - 600) / 2 = 240 px wide.
		spacerWidth = (screenWidth - imageSizeWithMargin) / 2;
	}
	
	// #########################################
	// #####     GETTER & SETTER         #######
	// #########################################
	public int getImageSizeWithMargin()		{ return imageSizeWithMargin; }
	public int getSpacerWidth()				{ return spacerWidth; }
	/**
	 * Neither addUser nor clearUsers notifies the list, so callers refresh it after changing
	 * users.
	 */
	public void addUser(User user)			{ if(users == null) { users = new ArrayList<User>(); } users.add(user); }
	public void clearUsers()				{ users = null; }
	public ArrayList<User> getUsers()		{ return users; }
	public int indexOfUser(User user)		{ return users == null ? -1 : users.indexOf(user); }
	
	
	
	// #########################################
	// #####     PUB METHODS             #######
	// #########################################
	@Override
	public int getCount() {
		// A null list gives 0 rows and no spacers; 3 users give 5 rows, with the spacers at 0 and
		// 4.
		return users == null ? 0 : (users.size() + 2);
	}

	@Override
	public Object getItem(int index) {
		return getUser(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public int getItemViewType(int position) {
		if(position == 0 || (position == getCount()-1)) {
			return 0;
		}
		return 1;
	}
	
	@Override
	public View getView(final int position, View row, ViewGroup rootView) 
	{
		if(getItemViewType(position) == 0) {
			// Each end gets its own spacer, never inflated or bound. The horizontal list recycles
			// all rows in one pool, so only a spacer (a row without a holder tag) is reused here.
			if (row != null && row.getTag() == null)
				return row;
			View spacer = new View(activity);
			spacer.setLayoutParams(new ViewGroup.LayoutParams(spacerWidth, 1));
			return spacer;
		}
		
		// Recycle View?
		final UserListViewHolder rowContent;
		// A null tag means either no recycled view or a recycled spacer, and both cases inflate a
		// new card.
		if (row == null || row.getTag() == null) {
			row = inflater.inflate(R.layout.view_userlist_item_large, rootView, false);

			// Setup holder
			rowContent = new UserListViewHolder();
			rowContent.image = (QuatschaImageView) row.findViewById(R.id.quatscha_imageview);
			rowContent.verifiedIcon = (ImageView) row.findViewById(R.id.user_symbol_verified);
			rowContent.userTypeIcon = (ImageView) row.findViewById(R.id.user_symbol_usertype);
			rowContent.friendIcon = (ImageView) row.findViewById(R.id.user_symbol_friend);
			rowContent.nicknameView = (TextView) row.findViewById(R.id.horiuserlist_nickname);
			rowContent.genderView = (TextView) row.findViewById(R.id.horiuserlist_gender);
			rowContent.ageView = (TextView) row.findViewById(R.id.horiuserlist_age);
			rowContent.locationView = (TextView) row.findViewById(R.id.horiuserlist_location);
			rowContent.onlineView = (TextView) row.findViewById(R.id.horiuserlist_online);
			rowContent.dot1 = (View) row.findViewById(R.id.horiuserlist_dot1);
			rowContent.dot2 = (View) row.findViewById(R.id.horiuserlist_dot2);
			rowContent.dot3 = (View) row.findViewById(R.id.horiuserlist_dot3);
			rowContent.leftButton = (TextView) row.findViewById(R.id.button_left);
			rowContent.rightButton = (TextView) row.findViewById(R.id.button_right);
			rowContent.buttonsLayout = (View) row.findViewById(R.id.userlist_buttons);
			rowContent.buttonsSeparator = (View) row.findViewById(R.id.userlist_buttons_separator);
			rowContent.batchIcon = (ImageView) row.findViewById(R.id.useritem_batch);
			rowContent.pokeText = (TextView) row.findViewById(R.id.horiuserlist_poketext);

			row.setTag(rowContent);
		}
		else {
			rowContent = (UserListViewHolder) row.getTag();
		}
		
		User user = getUser(position);
		
		// Listeners are rebuilt on every bind and capture only the position, so a click acts on
		// whichever user is at that position when it happens. The left button toggles the friend
		// state from isMarked and needs the activity to be a FragmentActivity for adding.
		rowContent.leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final User user = getUser(position);
				if(user.isMarked()) {
					ChatCommands.removeFriend(user);
				}
				else {
					ChatCommands.addFriend(user, (FragmentActivity)activity);
				}
			}
		});
		rowContent.leftButton.setText(user.isMarked() ? R.string.chatroom_removefriend : R.string.chatroom_addfriend);
		
		rowContent.rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final User user = getUser(position);
				UIUtils.openPrivateMessage(activity, user.getUserId(), false, false, null);
			}
		});
		
		rowContent.image.setThreadHandler(handler);
		rowContent.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Cards use a 3:2 image: a largeImageSize of 300 gives 300 x 200, and 301 also gives 200
		// because of integer division.
		rowContent.image.setInitialHeight(largeImageSize * 2 / 3);
		rowContent.image.setInitialWidth(largeImageSize);
		rowContent.image.getLayoutParams().width = largeImageSize;
		rowContent.image.getLayoutParams().height = largeImageSize * 2 / 3;
		
		UIUtils.showUserAvatar(user, rowContent.image, 2);
		rowContent.verifiedIcon.setSelected(user.isIgnored());
		rowContent.userTypeIcon.setImageResource(user.getSocialIconResource(false));
		UIUtils.setFriendIcon(rowContent.friendIcon, activity.getResources(), user.isMarked());
		rowContent.nicknameView.setText(user.getNickname());
		rowContent.genderView.setText(user.getSexAbbreviation().toUpperCase());
		
		final int age = user.getAge();
		// dot1 needs both an age and a known sex; dot2 needs a region plus an age or a known sex;
		// dot3 needs isVerified plus any of the three. Example: age 25, known sex, region 0 and
		// verified shows dot1 and dot3 and hides dot2.
		rowContent.dot1.setVisibility(age > 0 && user.getSex() != User.Sex.Unknown ? View.VISIBLE : View.GONE);
		rowContent.dot2.setVisibility(age > 0 || user.getSex() != User.Sex.Unknown ?
				( user.getRegionId() > 0 ? View.VISIBLE : View.GONE ) :
				View.GONE);
		rowContent.dot3.setVisibility((age > 0 || user.getSex() != User.Sex.Unknown || user.getRegionId() > 0) && user.isVerified() ? View.VISIBLE : View.GONE);
		
		rowContent.onlineView.setVisibility(user.isVerified() ? View.VISIBLE : View.GONE);
		rowContent.ageView.setText(age > 0 ? ("" + age) : "");
		rowContent.locationView.setText(user.getRegionDescription());
		
		rowContent.buttonsLayout.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
		rowContent.buttonsSeparator.setVisibility(buttonsVisible ? View.VISIBLE : View.GONE);
		
		if(user.hasBadge()) {
			rowContent.batchIcon.setVisibility(View.VISIBLE);
			rowContent.batchIcon.setImageResource(user.getBadgeResource(true));
		}
		else {
			rowContent.batchIcon.setVisibility(View.GONE);
		}
		
		// Watched and pinned together show the match text on dark red; pinned alone shows the
		// other text on yellow; otherwise the label is hidden.
		if(user.isWatched() && user.isPinned()) {
			rowContent.pokeText.setVisibility(View.VISIBLE);
			rowContent.pokeText.setText(R.string.profile_pokematch);
			rowContent.pokeText.setBackgroundColor(activity.getResources().getColor(R.color.darkred_lesstransparent));
		}
		else if(user.isPinned()) {
			rowContent.pokeText.setVisibility(View.VISIBLE);
			rowContent.pokeText.setText(R.string.profile_pokeme);
			rowContent.pokeText.setBackgroundColor(activity.getResources().getColor(R.color.yellow_lesstransparent));
		}
		else {
			rowContent.pokeText.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	// Called by the UserFieldCopier event
	public void onEventMainThread(UserFieldCopier event) {
		
		// The event's getUserFlags value is matched against user ids; if no user matches, nothing
		// changes and nothing is redrawn.
		final User user = findUserById(event.getUserFlags());
		if(user != null) {
			event.applyTo(user);
			notifyDataSetChanged();
			AppLog.info("LOCATION: AdapaerLarge user=" + user + ", nick=" + user.getNickname() + ", exposed=" + user.isFlirter());
		}
	}
	
	public User findUserById(int userId)
	{
		// Walks positions 1 to getCount()-2, which covers every user and skips both spacers. Any
		// exception is swallowed, and the search then returns null.
		try {
			// Query Mainlist
			for(int position=1;position<(getCount()-1);position++) {
				final User user = getUser(position);
				if(user.getUserId() == userId) {
					return user;
				}
			}
		}
		catch(Exception e) {}
		
		return null;
	}
	
	public User getUser(int index) {
		// Shifts past the leading spacer: with 3 users, positions 1 to 3 map to users 0 to 2,
		// while positions 0 and 4 (the spacers) give null.
		return (users != null && index != 0 && index <= users.size() ? users.get(index-1) : null);
	}
}
