/*
 * Profile completion screen that shows a fill-profile fragment with the intent extras. Home and
 * back both log out, restart the task at the welcome screen and record an analytics event.
 */
package at.meldalin.quatscha.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.FillProfileFragment;
import at.meldalin.quatscha.util.UIUtils;

public class FillProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;
        super.onCreate(savedInstanceState);

        // Only on a first start; after recreation no new fragment is made here.
        if (savedInstanceState == null) {
            final FillProfileFragment fillProfileFragment = new FillProfileFragment();
            fillProfileFragment.setArguments(getIntent().getExtras());

            replaceContentFragment(fillProfileFragment);
        }

        setActionBarTitleRes(R.string.fillprofile_title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @TargetApi(11)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            // logout runs before the restart, so the welcome screen starts without a session.
            UIUtils.logout(this, false);

            Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the current task, so the welcome screen is
            // left as its only screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            QuatschaApp.trackEvent("fillprofile", "welcome", "", 0);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @TargetApi(11)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            UIUtils.logout(this, false);

            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            QuatschaApp.trackEvent("fillprofile", "back", "", 0);
            // Back is consumed and never reaches the base handler, since the restart replaces this
            // screen.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
