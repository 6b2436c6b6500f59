/*
 * Account deletion screen that hands the intent extras to a deletion fragment, sets the title, and
 * closes on the home button.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.DeleteAccountFragment;

public class DeleteAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;
        super.onCreate(savedInstanceState);

        // Created on every onCreate and given the intent extras unchanged.
        DeleteAccountFragment fragment = new DeleteAccountFragment();
        fragment.setArguments(getIntent().getExtras());

        setActionBarTitleRes(R.string.myaccount_deleteaccount_title);
        replaceContentFragment(fragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Home only closes the screen; any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
