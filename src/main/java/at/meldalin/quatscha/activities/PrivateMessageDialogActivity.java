/*
 * Hosts PrivateMessageFragment in a dialog-styled activity and passes the intent extras on as the
 * fragment's arguments. The fragment is added only on first creation, because after recreation the
 * fragment manager restores it. Up navigation leads to HomeActivity at a fixed home position.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.PrivateMessageFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class PrivateMessageDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate so the base activity can apply the dialog style while
        // it builds the window.
        dialogStyle = true;
        super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.privatemessage_title);

        if (savedInstanceState == null) {
            //  We create the fragment that we want to add to the activity
            Fragment contentFragment = new PrivateMessageFragment();
            contentFragment.setArguments(getIntent().getExtras());
            replaceContentFragment(contentFragment);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public Intent getHomeIntent() {
        // go back to home
        Intent intent  = new Intent(this, HomeActivity.class);
        // The home position extra is read by HomeActivity to choose where it opens.
        intent.putExtra("a.c.homepos", 5);
        return intent;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

    }
}
