/*
 * Group options screen that hosts an options fragment with the intent extras, sets its title, and
 * closes on the home button.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.GroupOptionsFragment;

public class GroupOptionsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		useCustomActionBar = true;

		super.onCreate(savedInstanceState);

		// Set on every create, including recreation, since it is outside the fresh-start check.
		setActionBarTitleRes(R.string.group_menu_options);

		// Created only on a fresh start; a recreation keeps the restored fragment.
		if (savedInstanceState == null) {
			final GroupOptionsFragment fragment = new GroupOptionsFragment();
			fragment.setArguments(getIntent().getExtras());

			replaceContentFragment(fragment);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		// Home only closes the screen; other items go to the base class.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

}
