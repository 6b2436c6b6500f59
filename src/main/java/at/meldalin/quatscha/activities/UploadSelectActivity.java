/*
 * Hosts UploadSelectFragment with the intent extras as its arguments under the add-content title;
 * Up closes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.UploadSelectFragment;

public class UploadSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        super.onCreate(savedInstanceState);
        // Only a fresh start creates the fragment; on recreation the fragment manager restores the
        // existing one with its arguments, while the title is set every time.
        if (savedInstanceState == null) {
            UploadSelectFragment f = new UploadSelectFragment();
            f.setArguments(getIntent().getExtras());
            replaceContentFragment(f);
        }
        setActionBarTitleRes(R.string.album_addcontent);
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
