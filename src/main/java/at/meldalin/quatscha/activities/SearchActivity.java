/*
 * Opens the people search in general mode by giving PeopleSearchFragment a false "mysearch"
 * argument, unlike the profile-search screen, which sets it to true. Up finishes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.PeopleSearchFragment;

public class SearchActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		homeAsUp = true;
		super.onCreate(savedInstanceState);

        Bundle contentArgs = new Bundle();
        contentArgs.putBoolean("a.c.mysearch", false);

        // A new fragment replaces the content each time onCreate runs, recreation included.
        Fragment contentFragment = new PeopleSearchFragment();
        contentFragment.setArguments(contentArgs);

        setActionBarTitleRes(R.string.menu_search);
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
