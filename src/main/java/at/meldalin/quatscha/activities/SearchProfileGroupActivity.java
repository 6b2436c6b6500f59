/*
 * Edits one group of search criteria, choosing the editing fragment by the profile section named
 * in the intent. onCreate builds a working UserSearch from the intent extra and hands it to that
 * fragment. A custom action bar offers done and cancel: done returns the search as an OK result,
 * while cancel, Up and Back close without setting a result. searchActive routes Up and Back to
 * closeSearch once the screen is set up.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.fragments.EditProfileInfoFragment;
import at.meldalin.quatscha.fragments.EditProfileUserTypeFragment;
import at.meldalin.quatscha.util.UIUtils;

public class SearchProfileGroupActivity extends BaseActivity {
	/**
	 * Built by UserSearch.copyInto from the intent's search and a new UserSearch; the same object
	 * goes to the fragment and back as the result.
	 */
	private UserSearch userSearch;
	/**
	 * Set to true only after the fragment and action bar are set up; while true, Up and Back call
	 * closeSearch.
	 */
	boolean searchActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		homeAsUp = true;
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		userSearch = UserSearch.copyInto((UserSearch)intent.getParcelableExtra("a.c.usersearch"), new UserSearch());
		
		// Without a logged-in user the screen logs out and finishes at once, so no section lookup
		// or fragment is created.
		if (SessionManager.getInstance().getUser() == null) {
			// Logged out
			UIUtils.logout(this, false);
	        this.finish();
		} else {
			String groupId = intent.getStringExtra("a.c.up_group_id");
			ProfileSection section = ProfileSections.findSection(groupId);
	
	        Fragment contentFragment;
	        // Sections that are filled in by percentage use the info editing fragment; all others
	        // use the user type fragment.
	        if (section.isPercentFill()) {
	        	contentFragment = new EditProfileInfoFragment();
	        } else {
	        	contentFragment = new EditProfileUserTypeFragment();
	        }
	        
	        Bundle contentArgs = new Bundle();
	        // The fragment gets the section's key, not the raw group id string from the intent.
	        contentArgs.putSerializable("a.c.up_group_id", section.getKey());
	        contentArgs.putParcelable("a.c.usersearch", userSearch);
	        contentFragment.setArguments(contentArgs);
			
	        replaceContentFragment(contentFragment);
			
	        setupActionBar();
	        searchActive = true;
       }
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        switch (item.getItemId()) {
			case android.R.id.home:
				if (searchActive) {
					closeSearch();
				} else {
					finish();
				}
		        result = true;
		        break;
			default:
				result = super.onOptionsItemSelected(item);
        }
        	
        return result;
    }
	
    @Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK && searchActive) {
			closeSearch();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	};

    @SuppressLint("InflateParams")
	private void setupActionBar() {
		// inflate custom view
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        
        customView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Done returns the edited search to the caller with RESULT_OK before closing.
				Intent result = new Intent();
				result.putExtra("a.c.usersearch", userSearch);
				setResult(Activity.RESULT_OK, result);
				
				closeSearch();
			}
		});
        
        customView.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes without calling setResult, so the caller gets the default
				// cancelled result.
				closeSearch();
			}
		});

        ActionBar actionBar = getSupportActionBar();
        // The mask covers home, home-as-up, title and custom, and only the custom view is switched
        // on, so the other three are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
        		ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
        		| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        
        // set action bar view
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
        		ActionBar.LayoutParams.MATCH_PARENT,
        		ActionBar.LayoutParams.MATCH_PARENT));
	}
    
    /**
     * Clears the flag and finishes; it is the shared exit for done, cancel, Up and Back while the
     * search is active.
     */
    private void closeSearch() {
		searchActive = false;
		finish();
    }
}
