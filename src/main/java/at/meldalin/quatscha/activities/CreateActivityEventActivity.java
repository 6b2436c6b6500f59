/*
 * Hosts CreateActivityEventFragment for creating or editing an activity event and passes it all
 * intent extras. The title shows edit only when a serializable a.c.event extra is present and the
 * a.c.edraft flag is not set. Up leads to HomeActivity with home position 21.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.CreateActivityEventFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class CreateActivityEventActivity extends BaseActivity {

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        showUpButton = true;
        super.onCreate(savedInstanceState);
        Object eventObject = getIntent().getSerializableExtra("a.c.event");
        boolean draft = getIntent().getBooleanExtra("a.c.edraft", false);

        // A draft is treated as new, so it keeps the create title even though it carries an event
        // object.
        if (eventObject == null || draft) {
            setActionBarTitleRes(R.string.activityevent_create);
        } else {
            setActionBarTitleRes(R.string.activityevent_edit);
        }

        CreateActivityEventFragment fragment = new CreateActivityEventFragment();
        fragment.setArguments(getIntent().getExtras());
        replaceContentFragment(fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#getHomeIntent()
     */
    @Override
    public Intent getHomeIntent() {
        Intent up = new Intent(this, HomeActivity.class);
        up.putExtra("a.c.homepos", 21);
        return up;
    }

    /*
     * (non-Javadoc)
     *
     * @see at.meldalin.quatscha.activities.base.BaseActivity#onResponse(at.meldalin.quatscha.net.ResponseEvent)
     */
    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
    }
}
