/*
 * Hosts UGCAlbumFragment, passing it all intent extras as arguments, and titles the bar with the
 * "a.c.album" extra's title when one is given; Up closes the activity.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.UGCAlbumFragment;

public class UGCAlbumActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UGCAlbumFragment f = new UGCAlbumFragment();
        f.setArguments(getIntent().getExtras());

        // Without an album extra no title is set here; the fragment still receives the extras as
        // they are.
        UGCAlbum album = (UGCAlbum)getIntent().getSerializableExtra("a.c.album");
        if(album != null) {
            setActionBarTitle(album.title);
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
