/*
 * Sign-in or registration screen that hosts a credentials fragment and sets the title from the
 * intent. A fragment registers itself through setResultListener, and activity results are then
 * passed on to it. Leaving through home or back clears the pending upload, the saved "ppu" value
 * and the session key.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.fragments.CredentialsFragment;
import at.meldalin.quatscha.fragments.base.RegistrationFragment;
import at.meldalin.quatscha.util.DialogUtils;

public class CredentialsNDActivity extends BaseActivity {

    private RegistrationFragment resultListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;

        super.onCreate(savedInstanceState);

        // A fragment is only created on a first start; a recreated activity with saved state does
        // not build a new one here.
        if (savedInstanceState == null) {
            final CredentialsFragment regFragment = new CredentialsFragment();
            regFragment.setArguments(getIntent().getExtras());
            replaceContentFragment(regFragment);
        }

        // Runs on every create, so the title is also set after recreation. An a.c.credtype of 4
        // gives the sign-in title; any other value, including the default -1 when the extra is
        // missing, gives the register title.
        if (getIntent().getIntExtra("a.c.credtype", -1) == 4) {
            setActionBarTitleRes(R.string.welcome_signin);
        } else {
            setActionBarTitleRes(R.string.welcome_register);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        AppLog.info("CredentialsND ActivityResult " + requestCode + " " + resultCode);

        // Results that arrive before a fragment has registered are only logged.
        if (resultListener != null) {
            resultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selectchat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        if (item.getItemId() == android.R.id.home) {
            // drop the pending upload and the stored session before leaving
            SessionManager.getInstance().setPendingUpload((ContentObject) null);
            AppConfig.saveString("ppu", "");

            AppConfig.sessionKey = null;
            // Finish only after the session state is cleared, so nothing from this attempt
            // remains.
            finish();
        } else if (item.getItemId() == R.id.selectchat_impressum) {
            DialogUtils.showImpressum(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // drop the pending upload and the stored session before leaving
            SessionManager.getInstance().setPendingUpload((ContentObject) null);
            AppConfig.saveString("ppu", "");

            AppConfig.sessionKey = null;
        }

        // The back key still goes to the base handler after the state is cleared, so default back
        // handling runs as usual.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null stops the
     * forwarding.
     */
    public void setResultListener(final RegistrationFragment resultListener) {
        this.resultListener = resultListener;
    }
}
