/*
 * Group screen that reads a group id from the intent and looks up its featured users in the list
 * cache. With no users it shows a notice and closes. Otherwise it shows the group fragment and
 * builds the title from the first record. Up navigation leads to the home screen with a position
 * extra.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.fragments.GroupFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.views.InAppNotificationView;

import java.util.ArrayList;

public class GroupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set ahead of super.onCreate so it is already in place during base setup.
		useWideLayout = true;
		super.onCreate(savedInstanceState);

		// -1 when the extra is missing, and it is passed to the cache unchanged.
		final int group_id = getIntent().getIntExtra("a.c.group_id", -1);
		final ArrayList<UserRecord> slots = EntityListCache.getInstance().collectFeatured(group_id);

		// A null or empty list closes the screen; the else branch keeps the rest of setup from
		// running.
		if (slots == null || slots.size() == 0) {
			InAppNotificationView.InAppNotifier.showGreenRes(R.string.group_notavailable);
			QuatschaApp.trackEvent("group", "notavailable", "", 0);
			finish();
		} else {
			if (savedInstanceState == null) {
				final GroupFragment groupFragment = new GroupFragment();
				groupFragment.setArguments(getIntent().getExtras());

				replaceContentFragment(groupFragment);
			}

			// Only the first record decides the title: if it is special in the room, a space and
			// the closed string are added to the group title.
			final UserRecord u = slots.get(0);
			if (u != null) {
				final StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.group_title));
				sb.append(u.isSpecialInRoom() ? " " + getString(R.string.group_closed) : "");
				setActionBarTitle(sb.toString());
			}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Intent getHomeIntent() {
		// The home intent carries a.c.homepos 5 so the home screen opens at that position.
		final Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("a.c.homepos", 5);
		return intent;
	}

	@Override
	public void onResponse(final ResponseEvent responseEvent) {
		super.onResponse(responseEvent);
	}
}
