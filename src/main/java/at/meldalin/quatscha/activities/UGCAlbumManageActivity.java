/*
 * Hosts UGCAlbumManageFragment with the intent extras as arguments, for creating or editing an
 * album; Up simply closes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.UGCAlbumManageFragment;

public class UGCAlbumManageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        hasHomeButton = true;
        super.onCreate(savedInstanceState);

        UGCAlbumManageFragment f = new UGCAlbumManageFragment();
        f.setArguments(getIntent().getExtras());

        // Whether the "a.c.album" extra is present decides the title: missing means a new album is
        // being made, present means that album is being edited.
        if(getIntent().getSerializableExtra("a.c.album") == null) {
            setActionBarTitleRes(R.string.album_new);
        } else {
            setActionBarTitleRes(R.string.album_edit);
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
