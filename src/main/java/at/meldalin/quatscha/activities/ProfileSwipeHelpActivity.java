/*
 * Shows the profile swipe help screen and, when its done button is tapped, stores how often the
 * help was confirmed and clears the AppConfig flag that ProfileActivity checks before opening this
 * screen. Clearing the flag stops the help from being shown again while the app keeps running, and
 * the stored counter persists across launches.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;

public class ProfileSwipeHelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        homeAsUp = true;
        contentLayoutId = R.layout.activity_profileswipehelp;
        super.onCreate(savedInstanceState);

        //view init
        final View vHelpDone = findViewById(R.id.profileswipehelp_done);

        // The done view may be absent from the layout; then no listener is set and the screen can
        // only be left by navigation.
        if (vHelpDone != null) {
            vHelpDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // count how often the help screen was confirmed
                    int spsiiCount = AppConfig.getPreferences().getInt("spsii", 0);
                    // Increments the stored confirmation count, which starts at 0 when nothing has
                    // been saved.
                    spsiiCount++;

                    // hide help screen
                    AppConfig.isSpsiiBelowThreshold = false;

                    AppConfig.saveInt("spsii", spsiiCount);

                    ProfileSwipeHelpActivity.this.finish();
                }
            });
        }
    }
}
