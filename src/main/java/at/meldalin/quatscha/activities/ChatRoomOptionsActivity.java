/*
 * Shows the options screen for one room, identified by the int extra a.c.room_id and looked up in
 * the BackgroundLoader singleton. A room the loader does not know closes the activity at once.
 * Otherwise the title reads as group options for a private room or room info for a public one, and
 * a ChatRoomOptionsFragment receives all intent extras.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.fragments.ChatRoomOptionsFragment;

public class ChatRoomOptionsActivity extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        super.onCreate(savedInstanceState);

        ChatRoomOptionsFragment fragment = new ChatRoomOptionsFragment();
        int roomId = getIntent().getIntExtra("a.c.room_id", -1);
        fragment.setArguments(getIntent().getExtras());

        BackgroundLoader loader = BackgroundLoader.getInstance();
        RoomInfo room = loader.getEntity(roomId);
        // A missing extra gives -1; when the loader has no entity for the id, the screen finishes
        // without showing a fragment.
        if (room == null) {
            finish();
        } else {
            if (room.isPrivate()) {
                setActionBarTitleRes(R.string.group_menu_options);
            } else {
                setActionBarTitleRes(R.string.room_info);
            }
            replaceContentFragment(fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, returning to whatever screen is below, rather than building a home
        // intent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
