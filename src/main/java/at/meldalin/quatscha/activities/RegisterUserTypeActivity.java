/*
 * Hosts RegisterUserTypeFragment in one of two modes chosen by an intent flag: filling in an
 * existing profile, or registration. The mode sets the action bar title and the tracking category
 * used for the show, close and back events.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.RegisterUserTypeFragment;

public class RegisterUserTypeActivity extends BaseActivity {
	/**
	 * True when the screen fills in a profile, false during registration; it selects the title and
	 * the tracking category.
	 */
	private boolean fillProfileMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		homeAsUp = true;
		super.onCreate(savedInstanceState);
		
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it with its arguments.
		if (savedInstanceState == null) {
            //  We create the fragment that we want to add to the activity
			Fragment contentFragment = new RegisterUserTypeFragment();
			contentFragment.setArguments(getIntent().getExtras());
            replaceContentFragment(contentFragment);
        }

		fillProfileMode = getIntent().getBooleanExtra("a.c.fillprof", false);
				
		if (fillProfileMode) {
			setActionBarTitleRes(R.string.fillprofile_title);
			QuatschaApp.trackEvent("fillusertype", "show", "", 0);
		} else {
			setActionBarTitleRes(R.string.welcome_register);
			QuatschaApp.trackEvent("fillusertype_reg", "show", "", 0);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        switch (item.getItemId()) {
			case android.R.id.home:
		        // Up finishes the screen and sends a close event in the current mode's category.
		        finish();
		        result = true;
		        if (fillProfileMode) {
					QuatschaApp.trackEvent("fillusertype", "close", "", 0);
				} else {
					QuatschaApp.trackEvent("fillusertype_reg", "close", "", 0);
				}
		        break;
			default:
				result = super.onOptionsItemSelected(item);
        }
        	
        return result;
    }
	@Override
		public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
			// Back is only tracked here; the key is still passed to the base class, which handles
			// the navigation.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (fillProfileMode) {
					QuatschaApp.trackEvent("fillusertype", "back", "", 0);
				} else {
					QuatschaApp.trackEvent("fillusertype_reg", "back", "", 0);
				}
			}
			return super.onKeyDown(keyCode, event);
		};
}
