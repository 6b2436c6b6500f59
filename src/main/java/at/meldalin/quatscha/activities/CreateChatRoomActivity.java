/*
 * Shows a CreateChatRoomFragment under the create-room title with an Up button. Activity results
 * and server responses pass to BaseActivity unchanged, and Up leads to HomeActivity with home
 * position 2.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.CreateChatRoomFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class CreateChatRoomActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.createroom);
        // The fragment is placed on every onCreate, including after recreation, and it receives no
        // intent extras.
        replaceContentFragment(new CreateChatRoomFragment());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#getHomeIntent()
     */
    @Override
    public Intent getHomeIntent() {
        Intent up = new Intent(this, HomeActivity.class);
        up.putExtra("a.c.homepos", 2);
        return up;
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onResponse(at.meldalin.quatscha.net.ResponseEvent)
     */
    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

    }


}
