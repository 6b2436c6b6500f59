/*
 * Hosts UploadDetailFragment with the intent extras as its arguments under a fixed upload-detail
 * title; Up closes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.UploadDetailFragment;

public class UploadDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        super.onCreate(savedInstanceState);
        // A new fragment replaces the content on every onCreate, recreation included.
        UploadDetailFragment f = new UploadDetailFragment();
        f.setArguments(getIntent().getExtras());
        replaceContentFragment(f);
        setActionBarTitleRes(R.string.uploaddetail_title);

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
