/*
 * Displays a chat room teaser: the room title in the room colour above a strip of user teasers.
 * bind fills both from a RoomInfo and opens ChatRoomActivity with the room id on tap.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.ChatRoomActivity;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.SimpleUserInfo;

import java.util.ArrayList;

public class ChatRoomTeaserView extends LinearLayout {

    private ChatMessageTeaserView teaserView;
    private TextView nameView;
    private int roomId;

    public ChatRoomTeaserView(Context context) {
        super(context);

        initLayout(context);
    }

    public void setTeaserList(ArrayList<SimpleUserInfo> teaserList) {
        teaserView.setTeasers(teaserList);
    }

    public void setNameAndColor(String name, int color) {
        nameView.setText(name);
        // Adds a full alpha byte to an RGB colour; for example 0x3366cc becomes 0xff3366cc.
        nameView.setTextColor(0xff000000 + color);
    }

    public void bind(final Context context, RoomInfo room, int color) {
        setTeaserList(room.profiles);
        setNameAndColor(room.title, color);
        // The id is kept in a field that is read at click time, so a rebound view opens the latest
        // room.
        roomId = room.roomId;

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent openGroup = new Intent(context, ChatRoomActivity.class);
                // ChatRoomActivity receives the room id under this extra key.
                openGroup.putExtra("a.c.room_id", roomId);
                context.startActivity(openGroup);
            }
        });
    }

    private void initLayout(Context context) {
        // Inflating with this view as the root returns the view itself, so the orientation and
        // background are applied to this row.
        LinearLayout wrapped = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_chatmsg_teaser_wrapped, this);
        wrapped.setOrientation(LinearLayout.VERTICAL);
        wrapped.setBackgroundResource(R.color.white);

        teaserView = (ChatMessageTeaserView) findViewById(R.id.chatroomteaserwrapped_chatmsgteaser);
        nameView = (TextView) findViewById(R.id.chatroomteaserwrapped_name);
    }
}
