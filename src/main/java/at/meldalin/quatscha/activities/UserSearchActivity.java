/*
 * Shows a people list through PeopleListFragment. It picks the bar title from the "a.c.typeOfList"
 * extra and passes the same title resource to the fragment as "a.c.titleOfList", along with the
 * other extras. Up closes the activity, and activity results and server responses go straight on
 * to BaseActivity.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.fragments.PeopleListFragment;
import at.meldalin.quatscha.net.ResponseEvent;

public class UserSearchActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        keepsToolbar = true;
        super.onCreate(savedInstanceState);

        PeopleListFragment fragment = new PeopleListFragment();
        Bundle extras = getIntent().getExtras();
        // Each listed type code picks its own title resource, with 20 and 21 sharing one. A
        // missing extra gives -1 and, like any unlisted code, falls to the generic search title.
        int typeOfList = getIntent().getIntExtra("a.c.typeOfList", -1);
        if (typeOfList == 10) {
            setActionBarTitleRes(R.string.group_menu_useringroup);
            extras.putInt("a.c.titleOfList", R.string.group_menu_useringroup);
        } else if (typeOfList == 9) {
            setActionBarTitleRes(R.string.chatroom_menu_userinroom);
            extras.putInt("a.c.titleOfList", R.string.chatroom_menu_userinroom);
        } else if (typeOfList == 11) {
            setActionBarTitleRes(R.string.like_title);
            extras.putInt("a.c.titleOfList", R.string.like_title);
        } else if (typeOfList == 12) {
            setActionBarTitleRes(R.string.blockuser_menu);
            extras.putInt("a.c.titleOfList", R.string.blockuser_menu);
        } else if((typeOfList == 20) || (typeOfList == 21)) {
            setActionBarTitleRes(R.string.activityevent_participants);
            extras.putInt("a.c.titleOfList", R.string.activityevent_participants);
        } else if (typeOfList == 22) {
            setActionBarTitleRes(R.string.room_toplist);
            extras.putInt("a.c.titleOfList", R.string.room_toplist);
        } else {
            setActionBarTitleRes(R.string.usersearch_title);
            extras.putInt("a.c.titleOfList", R.string.usersearch_title);
        }
        // The fragment gets the extras including the added title entry, so its heading matches the
        // bar title set just above.
        fragment.setArguments(extras);

        replaceContentFragment(fragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);
    }
}
