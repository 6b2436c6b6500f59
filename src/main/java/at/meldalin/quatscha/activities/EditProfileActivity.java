/*
 * Profile screen that switches between a profile view and editor fragments. A ClassConfig event
 * swaps in an editor and a done/cancel action bar, and a RankHolder event stores a profile type to
 * apply later. Done sends a ProfileRequest with the user's attribute overrides. Its response
 * copies those attributes into the user and posts a SlotHolder. The editing flag, pendingSelection
 * and the kept profileFragment are the shared state that restoreProfileView resets.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.ClassConfig;
import at.meldalin.quatscha.events.RankHolder;
import at.meldalin.quatscha.events.SlotHolder;
import at.meldalin.quatscha.fragments.EditProfileFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ProfileRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import de.greenrobot.event.EventBus;

public class EditProfileActivity extends BaseActivity {

    /**
     * True while an editor fragment and the done/cancel bar are shown; home and back check it to
     * choose between leaving the editor and closing.
     */
    boolean editing = false;
    private int pageIndex = 0;
    /**
     * Kept so restoreProfileView can put back the same instance instead of building a new one.
     */
    private EditProfileFragment profileFragment;
    private User user;

    /**
     * This value is filled with RankHolder events. If it is != -1 it will be saved as new profileType
     * When the save action is fired.
     */
    private int pendingSelection = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        useCustomActionBar = true;

        super.onCreate(savedInstanceState);

        user = SessionManager.getInstance().getUser();

        // Without a session user the screen logs out and closes, and profileFragment is never
        // created.
        if (user == null) {
            UIUtils.logout(this, true);
            finish();
        } else {
            profileFragment = new EditProfileFragment();
            if (getIntent() != null) {
                final Bundle args = new Bundle();
                // Only a.c.opensubpage is forwarded, with 0 when it is missing; other intent
                // extras do not reach the fragment.
                args.putInt("a.c.opensubpage", getIntent().getIntExtra("a.c.opensubpage", 0));
                profileFragment.setArguments(args);
            }

            replaceContentFragment(profileFragment);
            setActionBarTitleRes(R.string.userprofile_edit);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            // While editing, home leaves the editor without saving and keeps the activity open.
            if (editing) {
                restoreProfileView();
            } else {
                finish();
            }

            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back while editing returns to the profile view and is consumed; otherwise the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && editing) {
            restoreProfileView();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    public void onEvent(ClassConfig classConfig) {
        try {
            // Overrides are reset so each editor starts with none.
            user.initAttributeOverrides();

            // The fragment is made through reflection with a no-argument constructor, so
            // classConfig.type must be a Fragment subclass. Any failure is logged, and editing
            // stays unchanged.
            final Fragment fragment = (Fragment) classConfig.type.newInstance();
            final Bundle args = new Bundle();
            // The group id is the config's key, or null when there is no config.
            args.putSerializable("a.c.up_group_id", classConfig.config == null ? null : classConfig.config.getKey());
            fragment.setArguments(args);

            replaceContentFragment(fragment);
            showDoneCancelActionBar();

            // Set only after the fragment and bar have been swapped in without error.
            editing = true;
        } catch (Exception e) {
            AppLog.error("editprofilesetcontent", e);
        }
    }

    public void onEvent(RankHolder rank) {
        // The last RankHolder received wins; it is only applied when done is pressed.
        pendingSelection = rank.value;
    }

    @Override
    public void onResponse(ResponseEvent r) {
        super.onResponse(r);

        if (r.getRequest() instanceof ProfileRequest) {
            if (r.isError()) {
                UIUtils.showServerError(r, getString(R.string.profile_saved_error));
            } else {
                // On success every attribute carried by the request is written into the user. The
                // loop reads the request's own SparseArray because the user's overrides are reset
                // as soon as the request is sent.
                SparseArray<Object> ao = ((ProfileRequest) r.getRequest()).attributes;

                for (int n = 0; n < ao.size(); n++) {
                    int key = ao.keyAt(n);
                    user.putAttribute(key, ao.get(key));
                }

                InAppNotificationView.InAppNotifier.showGreenRes(R.string.profile_saved);
            }

            // Posted for both error and success, so listeners get the user in its current state
            // either way.
            EventBus.getDefault().post(new SlotHolder(user.getUserId(), user));
        }
    }

    /**
     * The editor state is reset here, but the attribute overrides are not; each caller resets them
     * itself.
     */
    private void restoreProfileView() {
        replaceContentFragment(profileFragment);
        editing = false;
        pendingSelection = -1;

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(false);
            bar.setDisplayShowHomeEnabled(true);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @SuppressLint("InflateParams")
    private void showDoneCancelActionBar() {
        final LayoutInflater lf = (LayoutInflater) getSupportActionBar().getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customView = lf.inflate(R.layout.actionbar_custom_view_done_cancel, null);

        customView.findViewById(R.id.actionbar_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no rank was chosen, so the profile type stays as it is.
                if (pendingSelection != -1) {
                    user.setProfileType(pendingSelection);
                }

                QuatschaApp.getNetworkManager().sendRequest(new ProfileRequest(user.getAttributeOverrides(), activityHelper, Integer.valueOf(activityHelper.nextRequestId())));
                // Reset right after sending; the response relies on the request's attributes, not
                // on the user's overrides.
                user.initAttributeOverrides();

                restoreProfileView();
            }
        });

        customView.findViewById(R.id.actionbar_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the edits, and restoreProfileView also drops the pending rank.
                user.initAttributeOverrides();
                restoreProfileView();
            }
        });

        final ActionBar actionBar = getSupportActionBar();
        // The second argument is a mask, so only the flags inside it are changed by the first.
        actionBar.setDisplayOptions(16, 30);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(-1, -1));
    }
}
