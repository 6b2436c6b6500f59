/*
 * Hosts UpgradeFragment with the intent extras as its arguments and titles the screen from billing
 * information; Up closes it.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.BillingInfoCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.fragments.UpgradeFragment;

public class UpgradeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        super.onCreate(savedInstanceState);

        UpgradeFragment f = new UpgradeFragment();
        f.setArguments(getIntent().getExtras());

        // A positive "a.c.user_id" marks a live-chat upgrade, and billing info then comes from
        // BillingInfoCache for that user instead of from the session. For example, id 0 or a
        // missing extra keeps the session's info. Id 42 uses the cached entry for 42, and if that
        // entry is null the generic upgrade title is used.
        int liveUserId = getIntent().getIntExtra("a.c.user_id", 0);
        boolean isLiveChat = liveUserId > 0;
        String lname = getIntent().getStringExtra("a.c.user_name");

        BillingInfo bi = SessionManager.getInstance().billingInfo;
        if(isLiveChat) {
            bi = BillingInfoCache.getBillingInfo(liveUserId);
        }

        if(bi != null) {
            setActionBarTitle(bi.formatMessage(isLiveChat, lname));
        } else {
            setActionBarTitleRes(R.string.upgrade_title);
        }
        replaceContentFragment(f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        if(item.getItemId() == android.R.id.home) {
            finish();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
