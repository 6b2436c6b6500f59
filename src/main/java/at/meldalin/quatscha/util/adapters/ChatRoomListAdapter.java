/*
 * Lists chat rooms as ChatRoomTeaserView2 rows that all share one Handler. When the list is null
 * or empty it shows a single placeholder row instead, whose text and button depend on the list
 * type passed to setRooms. Type 1 shows a button that opens CreateChatRoomActivity and records a
 * tracking event. Types 2 and 3, and any other value, show only their own text with the button
 * hidden.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateChatRoomActivity;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.views.ChatRoomTeaserView2;

import java.util.ArrayList;

public class ChatRoomListAdapter extends BaseAdapter {

	private Context context;
	private Handler handler = new Handler();
	private ArrayList<RoomInfo> rooms;
	/**
	 * Set together with rooms in setRooms and read only when building the empty placeholder.
	 */
	private int roomListType;

	public ChatRoomListAdapter(Context context) {
		this.context = context;
	}

	public void setRooms(ArrayList<RoomInfo> rooms, int listType) {
		roomListType = listType;
		this.rooms = rooms;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Room list empty?
		return rooms == null || rooms.size() == 0 ? 1 : rooms.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the RoomInfo at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View result = null;

		if (rooms == null || rooms.size() == 0) {
			// The placeholder is inflated anew on every call; convertView is not reused for it.
			result = LayoutInflater.from(context).inflate(R.layout.view_emptylist, parent, false);
			Button button = (Button) result.findViewById(R.id.emptylist_click);
			TextView text = (TextView) result.findViewById(R.id.emptylist_text);
			ImageView pic = (ImageView) result.findViewById(R.id.emptylist_pic);

			pic.setImageResource(R.drawable.chat_empty);
			
			if (this.roomListType == 1) {
				text.setText(R.string.chatroomlist_empty_mine);
				button.setText(R.string.selectchatroom_menu_addroom);
				button.setVisibility(View.VISIBLE);

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						context.startActivity(new Intent(context, CreateChatRoomActivity.class));
						QuatschaApp.trackEvent("roomlist", "adapter_addRoom", "", 0l);
					}
				});
			}
			else if (this.roomListType == 3) {
				text.setText(R.string.chatroomlist_empty_friends);
				button.setVisibility(View.GONE);
			}
			else if (this.roomListType == 2) {
				text.setText(R.string.chatroomlist_empty_invite);
				button.setVisibility(View.GONE);
			}
			else {
				text.setText(R.string.chatroomlist_empty_all);
				button.setVisibility(View.GONE);
			}
		}
		else {

			RoomInfo item = rooms.get(position);

			// Only a teaser row is reused, so a recycled placeholder view is replaced by a new
			// teaser.
			if (convertView != null && convertView instanceof ChatRoomTeaserView2)
				result = convertView;
			else result = new ChatRoomTeaserView2(context, R.color.blue);

			ChatRoomTeaserView2 roomTeaser = (ChatRoomTeaserView2) result;
			roomTeaser.bindRoom(item, handler);
		}

		return result;
	}
}
