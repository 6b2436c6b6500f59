/*
 * Hosts the chat room screen full-screen by placing a ChatRoomFragment that receives the launching
 * intent's extras. It also uses the static BackgroundLoader.lastActivityTime to mark whether the
 * screen is showing: 0 while resumed, the stop time once stopped. Activity results and responses
 * pass straight to BaseActivity, and Up leads to HomeActivity with home position 2.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.fragments.ChatRoomFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class ChatRoomActivity extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier fragment, which already holds its arguments.
        if (savedInstanceState == null) {
            ChatRoomFragment fragment = new ChatRoomFragment();
            fragment.setArguments(getIntent().getExtras());
            replaceContentFragment(fragment);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Zero marks the chat room as being in the foreground in the field shared with
        // BackgroundLoader.
        BackgroundLoader.lastActivityTime = 0L;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records in epoch milliseconds when the screen left view, overwriting the 0 set in
        // onResume.
        BackgroundLoader.lastActivityTime = System.currentTimeMillis();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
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
        // Uses the same home position 2 as CreateChatRoomActivity; CreateActivityEventActivity
        // passes 21 instead.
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
