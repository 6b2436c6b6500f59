/*
 * Hosts UGCContentDetailFragment full screen, with the intent extras as its arguments, and closes
 * on Up.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.UGCContentDetailFragment;

public class UGCContentDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        fullscreen = true;
        super.onCreate(savedInstanceState);
        UGCContentDetailFragment f = new UGCContentDetailFragment();
        f.setArguments(getIntent().getExtras());

        // The "a.c.lname" extra becomes the bar title when present; when it is absent no title is
        // set here.
        String lname = getIntent().getStringExtra("a.c.lname");
        if(lname != null) {
            setActionBarTitle(lname);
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
