/*
 * Shows the beta-tester info screen. When its link control is tapped, onClickTester logs a
 * tracking event and opens AppConfig.buildFlavor as a URI in whatever app handles ACTION_VIEW.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;

public class BetaTesterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // set layout
        showUpButton = true;
        contentLayoutId = R.layout.activity_beta_tester;
        super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.info_betatester);
    }

    public void onClickTester(View v) {
        // An empty or null value skips both the tracking event and the intent, so a tap does
        // nothing. If no installed app can handle the URI, startActivity throws
        // ActivityNotFoundException.
        if (!TextUtils.isEmpty(AppConfig.buildFlavor)) {
            QuatschaApp.trackEvent("info", "betatest_linkclick", "", 0L);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(AppConfig.buildFlavor));
            startActivity(i);
        }
    }
}
