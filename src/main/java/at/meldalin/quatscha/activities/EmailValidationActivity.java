/*
 * Email validation screen that shows the validation fragment with the intent extras and records
 * analytics events. The screen's title is set on every create.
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
import at.meldalin.quatscha.events.EmailValidatedEvent;
import at.meldalin.quatscha.fragments.EmailValidationFragment;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Email validation screen. Home and back both log out and restart the task at the welcome screen.
 * A EmailValidatedEvent event closes the screen.
 */
public class EmailValidationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;
        super.onCreate(savedInstanceState);

        // The fragment and the "shown" event only happen on a first start, so a recreation does
        // not count the screen twice.
        if (savedInstanceState == null) {
            final EmailValidationFragment emailFragment = new EmailValidationFragment();
            emailFragment.setArguments(getIntent().getExtras());

            replaceContentFragment(emailFragment);
            QuatschaApp.trackEvent("emailval", "shown", "", 0);
        }

        setActionBarTitleRes(R.string.emailvalidation_title);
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
            // logout is called with false here, unlike the true used when a profile screen finds
            // no user.
            UIUtils.logout(this, false);

            Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the current task, so the welcome screen
            // becomes its only screen; this flag needs API 11, hence the TargetApi.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            // The label "welcome" marks the home route; the back key records "back" instead.
            QuatschaApp.trackEvent("emailval", "welcome", "", 0);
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

            QuatschaApp.trackEvent("emailval", "back", "", 0);
            // Back is consumed here and never reaches the base handler, because the restart
            // already replaces the screen.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * Any EmailValidatedEvent event closes this screen on the main thread.
     */
    public void onEventMainThread(EmailValidatedEvent payLoad) {
        finish();
    }


}
