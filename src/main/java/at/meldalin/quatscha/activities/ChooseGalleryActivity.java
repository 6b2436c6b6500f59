/*
 * Lets the user pick one gallery item and returns it to the caller as an activity result.
 * ChooseGalleryFragment shows folders and their content and reports a tap through onImageSelected.
 * That call swaps in a detail fragment and replaces the action bar with a custom done/cancel view.
 * Done sends the item back under a.c.content with RESULT_OK and finishes; cancel puts the gallery
 * fragment and the normal bar back. The gallery fragment instance is kept in a field so that
 * cancel and Up can use it again.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.fragments.ChooseGalleryFragment;
import at.meldalin.quatscha.fragments.GalleryContentDetailFragment;

import java.io.File;

public class ChooseGalleryActivity extends BaseActivity implements ChooseGalleryFragment.OnImageSelectedListener {

    private ChooseGalleryFragment galleryFragment;
    /**
     * Set in onImageSelected before the done button exists, so the done handler always finds a
     * value.
     */
    private ContentObject selectedContent;

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        showDoneButton = true;
        super.onCreate(savedInstanceState);
        galleryFragment = new ChooseGalleryFragment();
        galleryFragment.setListener(this);
        galleryFragment.setArguments(getIntent().getExtras());
        replaceContentFragment(galleryFragment);

        setActionBarTitleRes(R.string.choosegallery_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up first steps back from an open folder's content to the folder list, and only
            // closes the screen when the folders are already shown.
            if (galleryFragment.isContentVisible()) {
                galleryFragment.showFolders();
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * at.meldalin.quatscha.fragments.ChooseGalleryFragment.OnImageSelectedListener#onImageSelected(at
     * .meldalin.quatscha.entities.ContentObject)
     */
    @Override
    public void onImageSelected(ContentObject content) {
        Bundle arguments = new Bundle();
        this.selectedContent = content;
        arguments.putParcelable("a.c.content", selectedContent);
        GalleryContentDetailFragment detailFragment = new GalleryContentDetailFragment();
        detailFragment.setArguments(arguments);
        replaceContentFragment(detailFragment);
        // Runs after every selection, so a fresh custom view with new listeners replaces any
        // earlier one.
        setupActionBar();
    }

    @SuppressLint("InflateParams")
    private void setupActionBar() {
        // The action bar's themed context makes the inflated views match the bar's style. A custom
        // bar view has no parent at inflate time, hence the null root and the suppressed
        // InflateParams lint.
        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.actionbar_custom_view_done_cancel, null);
        TextView done = (TextView) view.findViewById(R.id.actionbar_doneText);
        done.setText(R.string.choosecontent_choose);
        done.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_tick, 0, 0, 0);

        TextView cancel = (TextView) view.findViewById(R.id.actionbar_cancelText);
        cancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.content_remove, 0, 0, 0);

        view.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                if (selectedContent.uri == null) {
                    File contentFile = new File(selectedContent.getPath());
                    selectedContent.uri = Uri.fromFile(contentFile);
                }
                data.putExtra("a.c.content", selectedContent);
                setResult(RESULT_OK, data);
                finish();
                // The activity is finishing, so the fragment reference is released here.
                galleryFragment = null;
            }
        });

        view.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restoreDefaultActionBar();
            }
        });
        ActionBar abar = getSupportActionBar();
        // 16 is DISPLAY_SHOW_CUSTOM, and the mask 30 covers show-home, home-as-up, show-title and
        // show-custom, so only the custom view stays visible. Navigation mode 0 is the standard
        // mode.
        abar.setDisplayOptions(16, 30);
        abar.setNavigationMode(0);
        abar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }

    private void restoreDefaultActionBar() {
        // Shows the same gallery fragment instance again and turns the home, up and title displays
        // back on, undoing the display options from setupActionBar.
        replaceContentFragment(galleryFragment);
        ActionBar abar = getSupportActionBar();
        abar.setNavigationMode(0);
        abar.setDisplayShowCustomEnabled(false);
        abar.setDisplayShowHomeEnabled(true);
        abar.setDisplayShowTitleEnabled(true);
        abar.setDisplayHomeAsUpEnabled(true);
    }
}
