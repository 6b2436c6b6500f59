/*
 * Opens PeopleSearchFragment with the "mysearch" argument set to true and its own action bar
 * title, so the fragment works in the mode used from profile editing; the general search screen
 * passes false. Up finishes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.PeopleSearchFragment;

public class SearchProfileActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		homeAsUp = true;
		super.onCreate(savedInstanceState);

        Bundle contentArgs = new Bundle();
        contentArgs.putBoolean("a.c.mysearch", true);

        // The fragment is created and set as content on every onCreate call, including after
        // recreation.
        Fragment contentFragment = new PeopleSearchFragment();
        contentFragment.setArguments(contentArgs);

        setActionBarTitleRes(R.string.editprofile_search_actionbartitle);
        replaceContentFragment(contentFragment);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        switch (item.getItemId()) {
			case android.R.id.home:
		        finish();
		        result = true;
		        break;
			default:
				result = super.onOptionsItemSelected(item);
        }
        	
        return result;
    }
}
