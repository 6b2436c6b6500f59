/*
 * Hosts UserSelectFragment with the intent extras as its arguments. The title says invite when
 * "a.c.userselecttype" is 1 and new message otherwise. The select type and the group, event and
 * room ids are kept in fields only to choose where Up navigates.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.UserSelectFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class UserSelectActivity extends BaseActivity {
    /**
     * Each field is -1 when its extra is missing, which fails every positive-id check in
     * getHomeIntent.
     */
    private int selectType;
    private int groupId;
    private int eventId;
    private int roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        keepsToolbar = true;
        hasHomeButton = true;
        super.onCreate(savedInstanceState);
        UserSelectFragment f = new UserSelectFragment();
        selectType = getIntent().getIntExtra("a.c.userselecttype", -1);
        groupId = getIntent().getIntExtra("a.c.group_id", -1);
        eventId = getIntent().getIntExtra("a.c.event_id", -1);
        roomId = getIntent().getIntExtra("a.c.room_id", -1);
        f.setArguments(getIntent().getExtras());
        if(selectType == 1) {
            setActionBarTitleRes(R.string.chatroom_menu_invite);
        } else {
            setActionBarTitleRes(R.string.messages_newmessage);
        }
        replaceContentFragment(f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Intent getHomeIntent() {
        // Checks run in order, so type 0 wins over any id. Type 0 goes to HomeActivity position 5.
        // Otherwise a positive group id opens that group, then a positive event id goes to
        // HomeActivity position 21, and anything else opens the chat room with roomId, which is -1
        // when no room extra was given. Example: type 1 with group id 7 opens GroupActivity for
        // group 7.
        Intent i;
        if(selectType == 0) {
            i = new Intent(this, HomeActivity.class);
            i.putExtra("a.c.homepos", 5);
        } else if(groupId > 0) {
            i = new Intent(this, GroupActivity.class);
            i.putExtra("a.c.group_id", groupId);
        } else if(eventId > 0) {
            i = new Intent(this, HomeActivity.class);
            i.putExtra("a.c.homepos", 21);
        } else {
            i = new Intent(this, ChatRoomActivity.class);
            i.putExtra("a.c.room_id", roomId);
        }
        return i;
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
    }
}
