/*
 * Feeds a ListView of message threads from its own copy of a UserRecord list, and shows one
 * empty-state row whose text and button depend on emptyType when there are no threads. setThreads
 * replaces the list and redraws. getView picks the row kind from the record's type flags.
 * Selection mode and the set of selected positions change which rows are highlighted and whether
 * any row can be swiped. setupListInteraction wires a SwipeTouchListener whose callbacks read the
 * same list through getThread. They sort swiped threads into four request batches sent to
 * EntityListCache.
 */
package at.meldalin.quatscha.util.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.DynamicSupportView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.MessageThreadRow;
import at.meldalin.quatscha.views.SwipeTouchListener;

import java.util.ArrayList;
import java.util.HashSet;

public class MessageThreadAdapter extends BaseAdapter
{
	// #########################################
	// #####     PRIV MEMBERS            #######
	// #########################################
	private Activity activity;
	/**
	 * Picks the empty-state text and button: 1 and 2 each have their own text and open user
	 * selection, 3 opens settings subpage 1, and any other value uses the default text and also
	 * opens user selection.
	 */
	private int emptyType;
	private boolean selectionMode;
	/**
	 * Holds list positions, not records, so the entries refer to whatever list setThreads last
	 * supplied.
	 */
	private HashSet<Integer> selectedPositions;
	
	// Requests User Images
	private Handler handler = new Handler();
	
	// #########################################
	// #####     MEMBERS                 #######
	// #########################################
	// Thread Information
	private ArrayList<UserRecord> threads;
	
	// #########################################
	// #####     CONSTRUCTORS            #######
	// #########################################
	public MessageThreadAdapter(Activity activity)
	{
		// Setup Members
		this.activity = activity;
		this.selectedPositions = new HashSet<Integer>();
	}
	
	// #########################################
	// #####     GETTER & SETTER         #######
	// #########################################
	public void setThreads(ArrayList<UserRecord> threads) {
		if(threads == null) {
			this.threads = null;
		}
		else {
			// Copying means later changes to the caller's list are not shown until setThreads is
			// called again; null stays null and counts as empty.
			this.threads = new ArrayList<UserRecord>(threads);
		}
		notifyDataSetChanged();
	}
	
	public boolean hasThreads()							{ return threads != null && threads.size() > 0; }
	public void setEmptyType(int emptyType)				{ this.emptyType = emptyType; }
	public void enterSelectionMode()					{ selectionMode = true; notifyDataSetChanged(); }
	public void exitSelectionMode() 					{ selectedPositions.clear(); selectionMode = false; notifyDataSetChanged(); }
	/**
	 * Returns the live set itself, so changes made by the caller also change which rows getView
	 * highlights.
	 */
	public HashSet<Integer> getSelectedPositions()		{ return selectedPositions; }
	/**
	 * Each call flips one position and redraws; toggling 3 twice leaves the set as it was.
	 */
	public void toggleSelection(int position)			{ Integer pos = position; if(selectedPositions.contains(pos)) { selectedPositions.remove(pos); } else { selectedPositions.add(pos); } notifyDataSetChanged(); }
	public int getSelectedCount()						{ return selectedPositions.size(); }
	
	@Override
	public int getCount()			
	{ 
		int count = threads != null ? threads.size() : 0;
		// Never returns 0, so the ListView always has a row to place the empty view in: null or 0
		// threads give 1, and 5 threads give 5.
		return (count == 0 ? 1 : count);
	}
	@Override
	public Object getItem(int index) 
	{
		return getThread(index);
	}
	public UserRecord getThread(int index) {
		// Only the upper bound is checked; the empty row's position 0 on an empty list yields
		// null.
		return (threads != null && index < threads.size() ? threads.get(index) : null);
	}
	
	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup rootView) 
	{
		// Recycle View
		MessageThreadRow rowContent;
		
		// Empty View
		if(threads == null || threads.size() == 0) {
			// The empty row is inflated fresh on every call and ignores the recycled view; the
			// button starts hidden and each branch below shows it again with its own label and
			// action.
			row = LayoutInflater.from(activity).inflate(R.layout.view_emptylist, rootView, false);
			Button button = (Button)row.findViewById(R.id.emptylist_click);
			button.setVisibility(View.GONE);
			TextView empty_text = (TextView)row.findViewById(R.id.emptylist_text);
			ImageView empty_pic = (ImageView)row.findViewById(R.id.emptylist_pic);
			empty_pic.setImageResource(R.drawable.privatemessage_empty);
			
			// The three click handlers that open user selection differ only in the tracked event
			// name.
			if(emptyType == 2) {
				// No Rooms yet
				empty_text.setText(R.string.privmsgthread_groupempty);
				
				button.setText(R.string.createroom_creategroup);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.openUserSelect(activity);
						QuatschaApp.trackEvent("messagethreadlist", "adapter_newgroupmsg", "", 0L);
					}
				});
			}
			else if(emptyType == 1) {
				// No Buddys yet
				empty_text.setText(R.string.privmsgthread_friendsempty);
				
				button.setText(R.string.privmsgthread_emptytext);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.openUserSelect(activity);
						QuatschaApp.trackEvent("messagethreadlist", "adapter_newfriendmsg", "", 0L);
					}
				});
			}
			else if(emptyType == 3) {
				// Filtered out?
				empty_text.setText(R.string.privmsgthread_filteredempty);
				button.setText(R.string.filtered_settings);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.openSettingsSubpage((Context) activity, 1);
						QuatschaApp.trackEvent("messagethreadlist", "adapter_filtersettings", "", 0L);
					}
				});
			}
			else {
				// No chats yet
				empty_text.setText(R.string.privmsgthread_empty);
				
				button.setText(R.string.privmsgthread_emptytext);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UIUtils.openUserSelect(activity);
						QuatschaApp.trackEvent("messagethreadlist", "adapter_newmsg", "", 0L);
					}
				});
			}
			
			return row;
		}
		
		// Get Thread Record
		UserRecord record = threads.get(position);
		
		// Plain records and room listings share one MessageThreadRow type, which is reused only
		// when the recycled view already is one.
		if(record.isPlainRecord() || record.isRoomListing())
		{
			// Recycle View?
			if (row == null || !(row instanceof MessageThreadRow)) {
				rowContent = new MessageThreadRow(activity, handler);
				row = rowContent;
			}
			else {
				rowContent = (MessageThreadRow) row;
			}
			
			if(record.isRoomListing()) {
				rowContent.setGroupPic(record.userId);
			}
			else {
				// For plain records the profile picture is keyed by userId, room id and sex.
				rowContent.setProfilePic(record.userId, record.getRoomId(), record.sex);
			}
			
			rowContent.setMessage(record.statusText);
			rowContent.setTime(record.country);
			
			if(record.isRoomListing()) {
				rowContent.setGroupState(true, record.isSpecialInRoom());
			}
			else {
				// Passing false here resets a recycled row that last showed a room listing.
				rowContent.setGroupState(false, false);
				rowContent.setVerified(record.isIgnored());
				rowContent.setFriend(record.isOnline());
				rowContent.setUserTypeDotRes(record.getDotIconRes());
				rowContent.setOnline(record.isMale());
				rowContent.setPokeStatus(record.isVerified(), record.isPremium());
			}
			rowContent.setTitle(record.nickname);
			// The record's age field is shown as the unread count; the swipe handler also uses it
			// to split records.
			rowContent.setUnreadCount(record.age);
			
			// Rows whose position is in selectedPositions get the selected color on their swiping
			// layout.
			if(selectedPositions.contains(position)) {
				rowContent.swipingLayout.setBackgroundColor(activity.getResources().getColor(R.color.selected));
			}
		}
		else if(record.isDetailRecord()) {
			// Read Divider
			row = activity.getLayoutInflater().inflate(R.layout.view_pmlist_readdivider, rootView, false);
		}
		else if(record.isOtherType()) {
			ImageView imageView;
			// A check-mark row whose height is six element margins: with an 8 px margin it has 8
			// px of padding on each side and is 48 px high.
			row = imageView = new ImageView(activity);
			imageView.setBackgroundResource(R.color.lightgrey_transparent);
			imageView.setImageResource(R.drawable.navigation_accept);
			imageView.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.element_margin), 
					activity.getResources().getDimensionPixelSize(R.dimen.element_margin), 
					activity.getResources().getDimensionPixelSize(R.dimen.element_margin), 
					activity.getResources().getDimensionPixelSize(R.dimen.element_margin));
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					activity.getResources().getDimensionPixelSize(R.dimen.element_margin) * 6));
		}
		else if(record.isSpecialRecord()) {
			// Clicking the hint opens settings subpage 1 and clears isMatchFilterShown both in
			// memory and in the stored "smfi" value.
			DynamicSupportView supportView = new DynamicSupportView(activity);
			row = supportView;
			
			supportView.setButtonTexts(R.string.privmsgthread_toomuch, R.string.privmsgthread_toomuch_btn);
			
			supportView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					UIUtils.openSettingsSubpage((Context) activity, 1);
					AppConfig.isMatchFilterShown = false;
					AppConfig.saveBoolean("smfi", false);
					QuatschaApp.trackEvent("messagethreadlist", "adapter_toomuchhint", "", 0L);
				}
			});
		}
		else {
			row = null;
		}
		
		return row;
	}
	
	/**
	 * Replaces the list's touch and scroll listeners; both come from the same SwipeTouchListener
	 * instance.
	 */
	public void setupListInteraction(ListView mainList) {
		// Setup Message Thread Interaction
		SwipeTouchListener touchListener = new SwipeTouchListener(mainList, new SwipeTouchListener.SwipeCallback() {
			@Override
			public boolean isSwipeable(int position) {
				// While selection mode is on no row is swipeable; otherwise only plain records and
				// room listings are, and the empty row (null record) is not.
				if(selectionMode) { return false; }
				UserRecord r = (UserRecord)getThread(position);
				if(r != null && ( r.isPlainRecord() || r.isRoomListing() )) {
					return true;
				}
				return false;
			}
			@Override
			public void onSwipe(ListView listView, int[] positions) {
				
				ArrayList<Integer> publicRemove = new ArrayList<Integer>(positions.length);
				ArrayList<Integer> privateRemove = new ArrayList<Integer>(positions.length);
				ArrayList<Integer> publicLeave = new ArrayList<Integer>(positions.length);
				ArrayList<Integer> privateLeave = new ArrayList<Integer>(positions.length);
				
				// Cleared before the loop, so it is cleared even when the swipe is cancelled
				// below.
				AppConfig.isMatchFilterShown = false;
				AppConfig.saveBoolean("smfi", false);
				
				for(int position : positions) {
					Object o = getThread(position);
					if(o != null) 
					{
						UserRecord record = (UserRecord)o;
						
						if(record.isPlainRecord()) 
						{
							// Plain records with age 0 go to publicRemove and are sent to
							// requestAccept; all other plain records go to privateRemove and are
							// sent to requestClear.
							if(record.age == 0) {
								publicRemove.add(record.getRoomId());
							}
							else {
								privateRemove.add(record.getRoomId());
							}
						}
						else if(record.isRoomListing())
						{
							// Room listings with age 0 go to privateLeave and are sent to
							// requestReject; all other room listings go to publicLeave and are
							// sent to requestDiscard.
							if(record.age == 0) {
								if(record.hasPendingMessages()) {
									InAppNotificationView.InAppNotifier.showGreenRes(R.string.activityevent_connectedgroup_message);
									// Leaves onSwipe entirely: one room listing with age 0 and
									// pending messages means none of the four requests is sent,
									// even for rows already sorted.
									return;
								}
								privateLeave.add(record.getRoomId());
							}
							else {
								publicLeave.add(record.getRoomId());
							}
						}
					}
				}
				
				// All four batches are passed on every completed swipe, including empty ones.
				EntityListCache.getInstance().requestClear(privateRemove);
				EntityListCache.getInstance().requestDiscard(publicLeave);
				EntityListCache.getInstance().requestAccept(publicRemove);
				EntityListCache.getInstance().requestReject(privateLeave);
			}
		});
		mainList.setOnTouchListener(touchListener);
		mainList.setOnScrollListener(touchListener.getScrollListener());
	}
}
