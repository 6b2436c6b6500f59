/*
 * Shows a user's profile and lets the user swipe through a list of users handed over through
 * QuatschaApp. onCreate finds the opened user's index in that list, and the swipe listener moves
 * that index with wrap-around and posts the user it lands on as a UserHolder on the EventBus.
 * Swipes are throttled to one per second. A later user search response replaces the list, and
 * onResume closes the screen when there is no logged-in user.
 */
package at.meldalin.quatscha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.UserHolder;
import at.meldalin.quatscha.fragments.ProfileFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.TouchViewPager;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

public class ProfileActivity extends BaseActivity {
    private ArrayList<User> users;
    /**
     * Index into users of the profile currently shown; the swipe handlers keep it between 0 and
     * size - 1 when they post.
     */
    private int position;
    /**
     * Time in milliseconds of the last handled swipe, used to ignore swipes that follow within one
     * second.
     */
    private long lastSwipeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int userId=getIntent().getIntExtra("a.c.user_id", 0);
        // The pending list is taken from QuatschaApp once; it may be null, in which case swiping
        // does nothing.
        users = QuatschaApp.takePendingUsers();
        position = 0;
        // Linear search for the opened user: position ends at that user's index, or at
        // users.size() if the id isn't in the list.
        if(users != null && userId > 0) {
            Iterator<User> iterator = users.iterator();
            while (iterator.hasNext()) {
                if(iterator.next().getUserId() == userId )
                    break;
                else position++;
            }
            // helping screen for swiping
            if (AppConfig.isSpsiiBelowThreshold && !BillingInfo.isSubscribed()) {
                // The swipe help screen is shown on top only while the app flag allows it and the
                // user isn't subscribed; ProfileSwipeHelpActivity clears that flag.
                startActivity(new Intent(this, ProfileSwipeHelpActivity.class));
            }
        }

        if (savedInstanceState == null) {
            //  We create the fragment that we want to add to the activity
            Fragment contentFragment = new ProfileFragment();
            contentFragment.setArguments(getIntent().getExtras());
            ((ProfileFragment)contentFragment).setPagerListener(swipeListener);
            replaceContentFragment(contentFragment);
        }
    }

    private TouchViewPager.SwipeListener swipeListener = new TouchViewPager.SwipeListener() {
        @Override
        public void onScrollToRight() {
            // A swipe counts only with a non-empty list and at least 1000 ms since the last one,
            // e.g. a swipe 600 ms after the previous one is ignored.
            if(users != null && users.size() > 0 && System.currentTimeMillis() - 1000 > lastSwipeTime) {
                position++;
                // Wraps past the end to the first user, e.g. with 3 users position 2 becomes 3 and
                // then 0.
                if (position >= users.size())
                    position = 0;
                EventBus.getDefault().post(new UserHolder(users.get(position)));
                lastSwipeTime = System.currentTimeMillis();
                QuatschaApp.trackEvent("profile", "scrollToRight", "", 0);
            }
        }

        @Override
        public void onScrollToLeft() {
            if(users != null && users.size() > 0 && System.currentTimeMillis() - 1000 > lastSwipeTime) {
                position--;
                // Wraps before the start to the last user, e.g. with 3 users position 0 becomes -1
                // and then 2.
                if (position < 0)
                    position = users.size() - 1;
                EventBus.getDefault().post(new UserHolder(users.get(position)));
                lastSwipeTime = System.currentTimeMillis();
                QuatschaApp.trackEvent("profile", "scrollToLeft", "", 0);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // no session: log out and close
        if (SessionManager.getInstance().getUser() == null) {
            UIUtils.logout(this, true);
            this.finish();
        }

    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ProfileActivity.this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        if(event.getRequest() instanceof UserSearchListRequest) {
            if(!event.isError()) {
                // Replaces the swipe list; a position past its end is moved back to its end.
                this.users = (ArrayList<User>) event.getData();
                if (position > users.size())
                    position = users.size();
                AppLog.info("GOT USERLIST " + users.size());
            }

        }
    }
}
