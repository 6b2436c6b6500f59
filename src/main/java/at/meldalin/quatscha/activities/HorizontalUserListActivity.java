/*
 * Shows a room's or a user group's members as a large horizontal strip of pictures, opening a
 * profile on tap and closing on a tap outside the strip. onCreate either shows a group's cached
 * users at once or sends a user search, and onResponse feeds the search result into the same
 * showUsers path. showUsers refills the adapter and scrolls to the user named in the intent. The
 * adapter is registered on the EventBus only between onStart and onStop, so it receives events
 * only while the activity is visible.
 */
package at.meldalin.quatscha.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.UserListLargeAdapter;
import at.meldalin.quatscha.views.HorizontalListView;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class HorizontalUserListActivity extends BaseActivity {
    /**
     * Holds the users shown in the strip; it also gives the item width and spacer width that the
     * list view and the scroll offset are computed from.
     */
    UserListLargeAdapter adapter;
    HorizontalListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contentLayoutId = R.layout.activity_horizontal_user_list;
        super.onCreate(savedInstanceState);

        listView = (HorizontalListView) findViewById(R.id.chatroom_horizontaluserlist_large);
        adapter = new UserListLargeAdapter(this, activityHelper, true);
        listView.setAdapter(adapter);
        // The list view is told the per-item width and spacer width here, so it can place items
        // and scroll by pixel offsets that match the adapter's layout.
        listView.setItemDimensions(adapter.getImageSizeWithMargin(), adapter.getSpacerWidth());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (adapter != null) {
                    // The item id is used as the index into the adapter's users; the whole user
                    // list is passed along as well.
                    UIUtils.openProfileInList(HorizontalUserListActivity.this, adapter.getUser((int)id).getUserId(), adapter.getUsers());
                }
            }
        });

        // The background around the strip acts as a dismiss area: tapping it finishes the
        // activity.
        findViewById(R.id.chatroom_horizontaluserlist_large_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A positive group id selects the group path; a missing extra gives -1 and falls through
        // to the selected room.
        int userGroupId = getIntent().getIntExtra("a.c.group_id", -1);
        if (userGroupId > 0) {
            // Only the first record that collectFeatured returns for the group is used; its cached
            // users avoid a server round trip.
            UserRecord presetUser = EntityListCache.getInstance().collectFeatured(userGroupId).get(0);
            // check cached group list
            ArrayList<User> userList = presetUser.getCachedUsers();
            if (userList == null) {
                // With no cached list, a user search is sent for the group id, and its result
                // comes back through onResponse.
                ChatCommands.searchUsers(10, null, 0, true, userGroupId, activityHelper, activityHelper.nextRequestId());
            } else {
                showUsers(userList);
            }
        } else {
            // Without a group id, the members of the entity currently selected in BackgroundLoader
            // are requested; if nothing is selected, no request is sent and the strip stays empty.
            RoomInfo ri = BackgroundLoader.getInstance().getSelectedEntity();
            if(ri != null) {
                ChatCommands.searchUsers(9, null, 0, true, ri.roomId, activityHelper, activityHelper.nextRequestId());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps the two calls paired;
        // registering again while already registered would fail on the EventBus.
        EventBus.getDefault().register(adapter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(adapter);
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Any error response is shown as a server error, whatever request it belongs to.
        if (event.isError()) {
            UIUtils.showServerError(event, new String[0]);
        } else if (event.getRequest() instanceof UserSearchListRequest) {
            // Only user search responses refill the strip; the data is cast to a list of users.
            showUsers((ArrayList<User>) event.getData());
        }
    }

    /**
     * Clears and refills the adapter, then scrolls so that the user whose id is in the intent
     * extra comes into view.
     */
    private void showUsers(ArrayList<User> userList) {
        adapter.clearUsers();
        for (User user : userList) {
            adapter.addUser(user);
        }
        adapter.notifyDataSetChanged();

        // focus on selected user
        int userId = getIntent().getIntExtra("a.c.userlist_userid", -1);
        if (userId > 0) {
            User user = adapter.findUserById(userId);
            if (user != null) {
                int index = adapter.indexOfUser(user);
                // The offset is the item width with margin times the index, e.g. 100 px items and
                // index 3 give 300; at index 0 the spacer width is subtracted instead.
                listView.scrollToOffset ((adapter.getImageSizeWithMargin() * index) - (index == 0 ? adapter.getSpacerWidth() : 0));
            }
        }
    }
}
