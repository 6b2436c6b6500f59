/*
 * Fake-check screen that starts with an intro fragment and switches to a final fragment once it
 * has a ContentObject. The content comes from a capture started by pickImage or from the extras of
 * another result. A result only stores its request code, and onPostResume acts on it. Content is
 * kept in instance state, so a recreation goes straight to the final fragment.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.fragments.FakeCheckFinalFragment;
import at.meldalin.quatscha.fragments.FakeCheckFragment;
import at.meldalin.quatscha.util.MediaPicker;

public class FakeCheckActivity extends BaseActivity {
    /**
     * Bundle key used both to save and to restore the content.
     */
    final String contentStateKey = "BUNDLE_CONTENTOBJECT";
    /**
     * 0 means no result is waiting; onActivityResult sets it, and onPostResume handles it and
     * resets it.
     */
    private int pendingRequestCode = 0;
    private ContentObject content = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;
        super.onCreate(savedInstanceState);

        setActionBarTitleRes(R.string.editprofile_fakecheck_actionbar);
        // The intro fragment is always placed first and is replaced right away when saved content
        // exists.
        replaceContentFragment(new FakeCheckFragment());

        if (savedInstanceState != null) {
            content = savedInstanceState.getParcelable(contentStateKey);

            if (content != null) {
                showContentFragment();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(contentStateKey, content);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave pendingRequestCode at 0, so nothing changes.
        if (resultCode == RESULT_OK) {
            try {
                pendingRequestCode = requestCode;

                switch (requestCode) {
                    // Request 1232 takes content from the result extras. Other successful codes
                    // are still stored, so onPostResume shows the final fragment with whatever
                    // content is already held.
                    case 1232:
                        if (data != null) {
                            content = data.getParcelableExtra("a.c.content");
                        }
                        break;
                }
            } catch (Exception e) {
                AppLog.error("activityRes", e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void pickImage() {
        try {
            // Request code 1231 matches the case in onPostResume. For example, a capture result
            // stores 1231, then on resume loadImageFromUri builds the content and the final
            // fragment is shown.
            MediaPicker.startImageCapture(this, 1231);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The final fragment for restored content is already shown from onCreate.
        content = savedInstanceState.getParcelable(contentStateKey);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        if (pendingRequestCode > 0) {
            switch (pendingRequestCode) {
                case 1231:
                    loadImageFromUri();
                    break;
            }

            // Runs for any positive code; showContentFragment does nothing when content is still
            // null.
            showContentFragment();
        }

        // Reset on every resume so a result is only handled once.
        pendingRequestCode = 0;
    }

    private void loadImageFromUri() {
        try {
            // On failure content keeps its earlier value.
            content = MediaPicker.createContentObject(this);
        } catch (Exception e) {
            AppLog.error("uri", e);
        }
    }

    private void showContentFragment() {
        if (content != null) {
            final FakeCheckFinalFragment finalFragment = new FakeCheckFinalFragment();
            // This changes the activity's own content object, so the state set here is also what
            // gets saved in instance state.
            content.state = 4;
            final Bundle args = new Bundle();
            args.putParcelable("a.c.content", content);
            finalFragment.setArguments(args);
            replaceContentFragment(finalFragment);
        }
    }
}
