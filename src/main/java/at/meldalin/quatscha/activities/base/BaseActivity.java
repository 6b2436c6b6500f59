/*
 * A base for the app's screens that builds the toolbar, the drawer layout and a right-hand drawer
 * listing message threads, and ties these to the activity lifecycle. Subclasses set their flags
 * before this onCreate runs, because onCreate reads them once to choose the layout, the toolbar
 * colours, the Up arrow and whether the message drawer exists. Between onStart and onStop the
 * activity is registered with the EventBus, and its onEventMainThread handlers update the pending
 * counter, the in-app notification, the upload banner and the drawer's thread list. Each onResume
 * first runs the billing check; only when that does not finish the screen does it post a
 * TimeHolder, refresh the upload banner and maybe load an interstitial ad. The handler field
 * drives the upload progress loop and is shared with ConnectionHelper; the stopped flag tells the
 * asynchronous ad callback whether the screen is still visible.
 */
package at.meldalin.quatscha.activities.base;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.BillingActionActivity;
import at.meldalin.quatscha.activities.ChooseGalleryActivity;
import at.meldalin.quatscha.activities.CommunityInquiriesActivity;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.activities.EditProfileActivity;
import at.meldalin.quatscha.activities.FakeCheckActivity;
import at.meldalin.quatscha.activities.FillProfileActivity;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.InformationActivity;
import at.meldalin.quatscha.activities.InformationDetailActivity;
import at.meldalin.quatscha.activities.PrivateMessageDialogActivity;
import at.meldalin.quatscha.activities.ProfileActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.activities.SearchProfileGroupActivity;
import at.meldalin.quatscha.activities.SettingsActivity;
import at.meldalin.quatscha.activities.UGCContentDetailActivity;
import at.meldalin.quatscha.activities.UpgradeActivity;
import at.meldalin.quatscha.activities.UploadDetailActivity;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.events.NotificationHolder;
import at.meldalin.quatscha.events.UploadFinishedEvent;
import at.meldalin.quatscha.events.UploadQueuedEvent;
import at.meldalin.quatscha.events.UnreadNewsCountChangedEvent;
import at.meldalin.quatscha.events.NotificationDismissedEvent;
import at.meldalin.quatscha.events.PendingCountChangedEvent;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.events.TimeHolder;
import at.meldalin.quatscha.events.EntryListHolder;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.NotificationQueue;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.MessageThreadAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.NotificationCounterView;
import at.meldalin.quatscha.views.UploadNotificationView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConnectionHelper.Callback with empty bodies, so subclasses override only the
 * callbacks they need.
 */
@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity implements ConnectionHelper.Callback {

    /**
     * Stays null when the inflated layout has no drawer_layout view; then no drawer toggle is
     * created.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Not assigned in this class; toggleRightDrawer closes it first only when a subclass has set
     * it and it is open.
     */
    protected View leftDrawerView;

    /**
     * Created only when a drawer layout exists; menu selections and configuration changes are
     * passed on to it.
     */
    protected ActionBarDrawerToggle drawerToggle;
    protected ListView rightDrawerList;
    protected View rightDrawerView;
    /**
     * Created in onCreate unless helperDisabled is set, driven through pause, flushDeferred and
     * stopTimeouts by the lifecycle, and set to null in onDestroy.
     */
    protected ConnectionHelper activityHelper;
    protected boolean noWindowBackground;
    protected boolean helperDisabled;
    /**
     * The -1 sentinel makes onCreate inflate activity_base; any other id is inflated instead and,
     * on Lollipop and later, also gets the primary dark status bar colour.
     */
    protected int contentLayoutId = -1;
    /**
     * Once true, onCreate removes the right drawer view and onPrepareOptionsMenu adds no counter
     * item, so the message drawer cannot be opened.
     */
    protected boolean rightDrawerDisabled = false;
    protected boolean darkToolbar = false;
    /**
     * Defaults to true, so the Up arrow shows unless a subclass clears it and also leaves
     * hasHomeButton and showUpButton false.
     */
    protected boolean homeAsUp = true;
    // Screen flags the subclasses set under their own names. hasHomeButton and showUpButton ask for
    // the up button (homeAsUp); fullscreen screens paint their own background (noWindowBackground);
    // a custom action bar, a dialog and a screen open without login carry no message drawer
    // (rightDrawerDisabled). Nothing here reads the others.
    protected boolean hasHomeButton, showUpButton, fullscreen, useCustomActionBar, dialogStyle, allowWithoutLogin;
    protected boolean isEntryActivity, keepsToolbar, showDoneButton, useWideLayout, actionBarEnabled;

    /**
     * Inflated on the first onPrepareOptionsMenu and reused on later menu rebuilds, so its click
     * listener is set up only once.
     */
    private NotificationCounterView notificationCounterView;
    /**
     * Looked up only when refreshUploadNotification finds a running upload; until then it is null
     * and the hide calls skip it.
     */
    private UploadNotificationView uploadNotificationView;
    /**
     * Filled from EntryListHolder events with id 0 and emptied in onStop.
     */
    private MessageThreadAdapter rightDrawerAdapter;
    /**
     * Replaced on each ad load; its listener shows whichever ad this field holds when loading
     * completes.
     */
    private InterstitialAd interstitialAd;
    private View rightDismissView;
    /**
     * True from onStop until the next onStart; the ad listener reads it so that no ad is shown
     * over a stopped screen.
     */
    private boolean stopped;
    /**
     * Created lazily when an upload is running and handed to the upload banner with each progress
     * update; its cache is cleared and the field dropped when the upload finishes or the activity
     * is destroyed.
     */
    private ImageLoader uploadProgressTracker;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so posted
     * runnables run there; it carries the upload progress loop.
     */
    protected Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The OR keeps a true value a subclass set itself; for example, dialogStyle true with
        // rightDrawerDisabled false still yields true.
        rightDrawerDisabled |= useCustomActionBar || dialogStyle || allowWithoutLogin;
        super.onCreate(savedInstanceState);

        AppConfig.applyLocale();

        // The -1 branch leaves the status bar colour to the theme; only a subclass layout gets the
        // colour set here.
        if (contentLayoutId == -1) {
            setContentView(R.layout.activity_base);
        } else {
            setContentView(contentLayoutId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.primaryDarkColor));
            }
        }

        // A layout may lack a toolbar; then no support action bar is installed here and the later
        // ActionBar calls may find none.
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null) {
            // A dark toolbar also turns the status bar dark grey on Lollipop and later, overriding
            // the colour set just above for custom layouts.
            if (darkToolbar) {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.black));
                toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
                toolbar.setPopupTheme(R.style.Theme_AppCompat_Light);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.darkgrey));
                }
            } else {
                toolbar.getContext().setTheme(R.style.ThemeOverlay_AppCompat_Light);
                toolbar.setPopupTheme(R.style.Theme_AppCompat_Light);
            }

            setSupportActionBar(toolbar);
        }

        // Clearing the window background drawable leaves the screen's own views to paint the whole
        // area.
        if (noWindowBackground || fullscreen) {
            getWindow().setBackgroundDrawable(null);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Any one of the three flags turns Up on.
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp || hasHomeButton || showUpButton);
        }

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(ContextCompat.getColor(this, R.color.primaryDarkColor));

            // Both open and close invalidate the options menu so onPrepareOptionsMenu runs again;
            // opening the right drawer also shows the dismiss-all view only while pendingRequests
            // is above 0.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    invalidateOptionsMenu();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu();

                    if (drawerView.equals(rightDrawerView)) {
                        if (MessageCache.getInstance().pendingRequests.get() > 0) {
                            rightDismissView.setVisibility(View.VISIBLE);
                        } else {
                            rightDismissView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };

            // With the drawer indicator off, the home slot shows the Up arrow instead of the
            // drawer icon.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.addDrawerListener(drawerToggle);
        }

        rightDrawerView = findViewById(R.id.right_drawer);

        if (rightDrawerView != null) {
            // Removing the view from the drawer layout, not only hiding it, keeps the drawer from
            // being swiped open.
            if (rightDrawerDisabled) {
                rightDrawerView.setVisibility(View.GONE);
                drawerLayout.removeView(rightDrawerView);
            } else {
                rightDismissView = rightDrawerView.findViewById(R.id.right_dismiss);
                // Dismiss-all asks EntityListCache for sync flag 0, records the event and hides
                // the button at once instead of waiting for the next counter update.
                rightDismissView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EntityListCache.getInstance().requestSyncFlags(0);

                        QuatschaApp.trackEvent("base", "dismissall", "", 0);

                        rightDismissView.setVisibility(View.GONE);
                    }
                });

                rightDrawerList = (ListView)rightDrawerView.findViewById(R.id.right_drawer_list);
                rightDrawerAdapter = new MessageThreadAdapter(this);

                rightDrawerList.setAdapter(rightDrawerAdapter);

                rightDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // With no threads loaded, a row tap does nothing and the drawer stays
                        // open; the row id, cast to int, selects the thread.
                        if (rightDrawerAdapter.hasThreads()) {
                            UserRecord user = rightDrawerAdapter.getThread((int)id);

                            // A room listing opens its group and a plain record opens a private
                            // message, both by room id; records of any other kind open nothing,
                            // but the drawer still closes.
                            if (user.isPlainRecord() || user.isRoomListing()) {
                                if (user.isRoomListing()) {
                                    UIUtils.openGroup(BaseActivity.this, user.getRoomId());
                                } else {
                                    UIUtils.openPrivateMessage(BaseActivity.this, user.getRoomId(), false, false, null);
                                }
                            }

                            if (drawerLayout != null && rightDrawerView != null) {
                                drawerLayout.closeDrawer(rightDrawerView);
                            }
                        }
                    }
                });

                rightDrawerAdapter.setupListInteraction(rightDrawerList);
            }
        }

        // The helper takes this activity as its callback and shares the activity's handler;
        // snapshotStatus runs once at creation.
        if (!helperDisabled) {
            activityHelper = new ConnectionHelper(this, handler, this);
            activityHelper.snapshotStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        stopped = false;

        AppConfig.applyLocale();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // onStop detached the adapter from the list, so it is reattached on every start.
        if (rightDrawerView != null && rightDrawerList != null) {
            rightDrawerList.setAdapter(rightDrawerAdapter);
        }

        if (activityHelper != null) {
            activityHelper.clearPending();
        }

        // registerSticky delivers the latest sticky event of each subscribed type at once, so
        // state posted while the screen was stopped is applied on return; onStop unregisters.
        EventBus.getDefault().registerSticky(this);

        // Only a session with a user id above 0 syncs pending counts.
        if (SessionManager.getInstance().getUserId() > 0) {
            MessageCache.getInstance().syncPending();
        }

        // Logs every fragment the fragment manager holds, once the app config is initialized.
        if (AppConfig.isInitialized) {
            AppLog.info("frag: ----------------");
            AppLog.info("frag: ------- " + this + " ------------");

            List<Fragment> fragments = getSupportFragmentManager().getFragments();

            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    AppLog.info("frag: " + fragment);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // syncState runs after onCreate and any restored instance state, so the toggle matches the
        // drawer's actual open state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Zeroed on resume and set to the current time on pause, so it holds the pause time only
        // while no screen of this kind is resumed.
        AppConfig.sessionStartTime = 0;

        if (activityHelper != null) {
            activityHelper.flushDeferred();
        }

        try {
            updateNotificationCounter();
            // Registered in onResume and unregistered in onPause, so only the resumed screen
            // reacts to the relogin broadcast.
            registerReceiver(reloginReceiver, new IntentFilter("a.c.q.relogin"));
        } catch (Exception e) {
            AppLog.error("", e);
        }

        InAppNotificationView inAppNotificationView = (InAppNotificationView)findViewById(R.id.activitybase_inappnotification);

        if (inAppNotificationView != null) {
            // peek shows the queue head without removing it, unlike the NotificationHolder
            // handler, which removes what it shows.
            inAppNotificationView.setData(NotificationQueue.getInstance().peek());
        }

        // A true result means this screen has already been finished for the upgrade redirect, so
        // the remaining resume work is skipped.
        if (!checkBilling()) {
            postInAppRequest();
            refreshUploadNotification();
            loadFullscreenAd();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppConfig.sessionStartTime = System.currentTimeMillis();

        if (activityHelper != null) {
            activityHelper.pause();
        }

        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here, for example when registration failed in onResume.
            unregisterReceiver(reloginReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        stopped = true;

        if (activityHelper != null) {
            activityHelper.stopTimeouts();
        }

        EventBus.getDefault().unregister(this);

        try {
            // Stops the upload progress loop; refreshUploadNotification restarts it on the next
            // resume.
            handler.removeCallbacks(uploadProgressUpdater);
        } catch (Exception ignored) {
        }

        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        if (rightDrawerAdapter != null) {
            // The cast chooses the ArrayList overload of setThreads, which a bare null would leave
            // ambiguous; it empties the thread list while the screen is stopped.
            rightDrawerAdapter.setThreads((ArrayList<UserRecord>)null);
        }

        if (rightDrawerView != null && rightDrawerList != null) {
            rightDrawerList.setAdapter(null);
        }
    }

    @Override
    protected void onDestroy() {
        if (activityHelper != null) {
            activityHelper.release();
        }

        // Nulling the field makes every later null check skip the released helper.
        activityHelper = null;

        if (uploadProgressTracker != null) {
            try {
                uploadProgressTracker.clearCache();
            } catch (Exception ignored) {
            }

            uploadProgressTracker = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The findItem check stops a duplicate counter item when the menu is prepared again after
        // a drawer opens or closes.
        if (menu.findItem(R.id.menu_nc) == null && !rightDrawerDisabled) {
            MenuItem item = menu.add(Menu.NONE, R.id.menu_nc, 0, R.string.slidingmenu_privmsg);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (notificationCounterView == null) {
                item.setActionView(R.layout.view_notificationcounter);

                notificationCounterView = (NotificationCounterView)item.getActionView();
                notificationCounterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleRightDrawer();
                    }
                });
            } else {
                item.setActionView(notificationCounterView);
            }

            updateNotificationCounter();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up first closes an open right drawer, then handling continues so the toggle or
        // getHomeIntent can still act on the same tap.
        if (item.getItemId() == android.R.id.home && drawerLayout != null && rightDrawerView != null) {
            if (drawerLayout.isDrawerOpen(rightDrawerView)) {
                drawerLayout.closeDrawer(rightDrawerView);
            }
        }

        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Up goes to the screen named by getHomeIntent, when the subclass names one.
        Intent homeIntent = item.getItemId() == android.R.id.home ? getHomeIntent() : null;

        // CLEAR_TOP drops the screens above an existing instance of the target, and finish removes
        // this one as well.
        if (homeIntent != null) {
            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(homeIntent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen Up leads to; null leaves Up to the default handling.
     */
    public Intent getHomeIntent() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The content fragment, found under the tag that replaceContentFragment uses, gets the key
        // first; only a false result from handleKey falls back to the default handling.
        Fragment f = getSupportFragmentManager().findFragmentByTag("contentframe");

        if (f instanceof BaseFragment && ((BaseFragment)f).handleKey(keyCode, event)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setActionBarTitleRes(int resId) {
        setActionBarTitle(getResources().getString(resId));
    }

    /**
     * Always enables Up and the home icon whatever the constructor flags set; a null title hides
     * the title text.
     */
    public void setActionBarTitle(String title) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            if (title != null) {
                actionBar.setTitle(title);
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    public ConnectionHelper getActivityHelper() {
        return activityHelper;
    }

    /**
     * The server logged the session out (push 15183): back to the welcome screen.
     */
    public void onEventMainThread(at.meldalin.quatscha.events.LogoutCompletedEvent event) {
        UIUtils.logout(this, true);
    }

    public void onEventMainThread(MessageHolder msg) {
        // A failed login shows a dialog with the server's message, or the login-failed string when
        // that is empty; it cannot be cancelled, so the only way out is OK, which logs out.
        if (msg.failed) {
            String repMessage = TextUtils.isEmpty(msg.message) ? getString(R.string.homepage_loginfailed) : msg.message;

            new OkDialogFragment.OkDialogBuilder().
                    setMessage(repMessage).
                    setListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppConfig.logout();
                            // Clearing sticky events keeps the failed holder and other stale state
                            // from being redelivered on the next registerSticky.
                            EventBus.getDefault().removeAllStickyEvents();
                            UIUtils.logout(BaseActivity.this, true);
                        }
                    }).setCancelable(false).show(getSupportFragmentManager(), "loginerror");
        } else {
            // On success at most one of three one-shot flags acts, checked in order, and each is
            // cleared before navigating so that a repeated delivery does not navigate again; for
            // example, with isFirstLaunch and isDebugBuild both true, the first success opens only
            // the email validation screen.
            ServerHelper.removeNotification(SessionManager.getInstance().getApplicationId());

            if (AppConfig.isFirstLaunch) {
                AppConfig.isFirstLaunch = false;
                UIUtils.openEmailValidation(this, AppConfig.firstLaunchSource);
            } else if (AppConfig.isDebugBuild) {
                AppConfig.isDebugBuild = false;
                startActivity(new Intent(this, FillProfileActivity.class));
            } else if (AppConfig.isTabletLayout) {
                AppConfig.isTabletLayout = false;

                Intent registerIntent = new Intent(this, RegisterUserTypeActivity.class);
                registerIntent.putExtra("a.c.fillprof", true);
                startActivity(registerIntent);
            }
        }
    }

    public void onEventMainThread(PendingCountChangedEvent event) {
        try {
            updateNotificationCounter();
            // The counter is redrawn from the current pendingRequests before syncPending runs;
            // failures are logged, not thrown.
            MessageCache.getInstance().syncPending();
        } catch (Exception e) {
            AppLog.error("", e);
        }
    }

    public void onEventMainThread(NotificationHolder event) {
        InAppNotificationView inAppNotificationView = (InAppNotificationView)findViewById(R.id.activitybase_inappnotification);

        // A notification is taken only when the view is hidden and the screen is not finishing;
        // otherwise it stays queued, and a later onResume shows it through peek.
        if (inAppNotificationView != null && inAppNotificationView.getVisibility() == View.GONE && !isFinishing()) {
            inAppNotificationView.setData(event.notification);
            // Removing it without an event keeps the same notification from being shown twice and
            // fires no further queue events.
            NotificationQueue.getInstance().removeWithoutEvent(event.notification);
        }
    }

    public void onEventMainThread(NotificationDismissedEvent event) {
        InAppNotificationView inAppNotificationView = (InAppNotificationView)findViewById(R.id.activitybase_inappnotification);

        if (inAppNotificationView != null) {
            inAppNotificationView.setVisibility(View.GONE);
        }
    }

    public void onEventMainThread(EntryListHolder holder) {
        // Only lists with id 0 feed the drawer; a null list leaves the current threads in place.
        if (holder.entries != null && holder.id == 0 && rightDrawerAdapter != null) {
            rightDrawerAdapter.setThreads(holder.entries);
        }
    }

    public void onEventMainThread(UploadQueuedEvent event) {
        refreshUploadNotification();
    }

    /**
     * Ends the upload display: hides the banner, stops the progress loop and drops the thumbnail
     * tracker.
     */
    public void onEventMainThread(UploadFinishedEvent event) {
        if (uploadNotificationView != null) {
            uploadNotificationView.setVisibility(View.GONE);
        }

        try {
            handler.removeCallbacks(uploadProgressUpdater);
        } catch (Exception ignored) {
        }

        if (uploadProgressTracker != null) {
            try {
                uploadProgressTracker.clearCache();
            } catch (Exception ignored) {
            }

            uploadProgressTracker = null;
        }
    }

    public void onEventMainThread(UnreadNewsCountChangedEvent event) {
        try {
            updateNotificationCounter();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResponse(ResponseEvent event) {
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
    }

    protected Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag("contentframe");
    }

    /**
     * The "contentframe" tag is what getContentFragment and onKeyDown look up; commit is used, so
     * this must run before the activity saves its state.
     */
    protected void replaceContentFragment(Fragment newFragment) {
        getSupportFragmentManager().beginTransaction().
                replace(R.id.content_frame, newFragment, "contentframe").
                commit();
    }

    @SuppressLint("SetTextI18n")
    protected void updateNotificationCounter() {
        try {
            int counter = MessageCache.getInstance().pendingRequests.get();

            if (notificationCounterView != null) {
                TextView ncCounter = (TextView)notificationCounterView.findViewById(R.id.nc_counter);
                View ncBg = notificationCounterView.findViewById(R.id.nc_bg);

                if (counter == 0) {
                    ncBg.setBackgroundColor(ContextCompat.getColor(this, R.color.grey));
                    rightDismissView.setVisibility(View.GONE);
                } else {
                    ncBg.setBackgroundColor(ContextCompat.getColor(this, R.color.yellow));
                    rightDismissView.setVisibility(View.VISIBLE);
                }

                ncCounter.setText("" + counter);
            }
        } catch (Exception ignored) {
        }
    }

    private void postInAppRequest() {
        // Posted on every resume that passes the billing check.
        EventBus.getDefault().post(new TimeHolder(0));
    }

    /**
     * Sends the user to the upgrade screen when billing is required, except on screens that stay reachable.
     *
     * @return true if the activity was finished for the redirect
     */
    private boolean checkBilling() {
        // requiresUpgrade starts from BillingInfo.isSubscribed(); a profile screen showing the
        // session's own user clears it, for example an extra of 42 with session id 42, while a
        // missing extra (-1) does not.
        boolean hasRedirected = false;
        boolean requiresUpgrade = BillingInfo.isSubscribed();

        if (requiresUpgrade) {
            try {
                if (this instanceof ProfileActivity) {
                    if (SessionManager.getInstance().getUser() != null && getIntent() != null) {
                        int targetUserId = getIntent().getIntExtra("a.c.user_id", -1);

                        if (targetUserId > 0 && targetUserId == SessionManager.getInstance().getUserId()) {
                            requiresUpgrade = false;
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error("checkBilling", e);
            }

            // instanceof also matches subclasses of the 19 listed screens, and a listed screen is
            // never redirected; finish is called before openUpgrade is started.
            if (!(this instanceof UpgradeActivity) &&
                    !(this instanceof BillingActionActivity) &&
                    !(this instanceof WelcomeActivity) &&
                    !(this instanceof SearchProfileActivity) &&
                    !(this instanceof SearchProfileGroupActivity) &&
                    !(this instanceof ChooseGalleryActivity) &&
                    !(this instanceof CredentialsNDActivity) &&
                    !(this instanceof EditProfileActivity) &&
                    !(this instanceof FakeCheckActivity) &&
                    !(this instanceof FillProfileActivity) &&
                    !(this instanceof HomeActivity) &&
                    !(this instanceof InformationActivity) &&
                    !(this instanceof InformationDetailActivity) &&
                    !(this instanceof CommunityInquiriesActivity) &&
                    !(this instanceof SettingsActivity) &&
                    !(this instanceof DeleteAccountActivity) &&
                    !(this instanceof PrivateMessageDialogActivity) &&
                    !(this instanceof RegisterUserTypeActivity) &&
                    !(this instanceof UploadDetailActivity) &&
                    requiresUpgrade) {

                QuatschaApp.trackEvent("billing", "openBillingMediaCheckBilling", "", 0);

                finish();
                UIUtils.openUpgrade(this);

                hasRedirected = true;
            }
        }

        return hasRedirected;
    }

    private void loadFullscreenAd() {
        try {
            // Requires billingInfo, and hasRestrictedText must be true for salt or pendingPayload;
            // on screens other than the three ad screens, pollIntervalSec still counts up by one
            // each time.
            if (SessionManager.getInstance().billingInfo != null) {
                if (UIUtils.hasRestrictedText(AppConfig.salt) || UIUtils.hasRestrictedText(AppConfig.pendingPayload)) {
                    // This method never leaves pollIntervalSec at 0, because a reset is followed
                    // by the increment below, so this event fires only when the counter enters at
                    // 0.
                    if (AppConfig.pollIntervalSec == 0 && !TextUtils.isEmpty(AppConfig.pendingPayload)) {
                        QuatschaApp.trackEvent("ads", "initFullscreenAdMob", "", 0);
                    }

                    if (this instanceof ProfileActivity ||
                            this instanceof PrivateMessageDialogActivity ||
                            this instanceof UGCContentDetailActivity) {

                        // Example with maxPhotos at 3 and pollCounter below minSeverity: a profile
                        // resume that finds the counter at 3 loads an ad, resets to 0, and the
                        // increment leaves 1; three more counted resumes reach the threshold
                        // again.
                        if (AppConfig.pollIntervalSec >= AppConfig.maxPhotos && AppConfig.pollCounter < AppConfig.minSeverity) {
                            if (!TextUtils.isEmpty(AppConfig.pendingPayload)) {
                                interstitialAd = new InterstitialAd(BaseActivity.this);
                                // pendingPayload is used as the ad unit id, so an empty value
                                // builds no ad yet still resets the counter below.
                                interstitialAd.setAdUnitId(AppConfig.pendingPayload);
                                AdRequest.Builder builder = new AdRequest.Builder();

                                interstitialAd.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();

                                        // Loading is asynchronous. stopped is set in onStop and
                                        // cleared in onStart, so an ad that finishes loading while
                                        // this activity is stopped is dropped. It is also not
                                        // counted in pollCounter.
                                        if (!stopped) {
                                            interstitialAd.show();
                                            QuatschaApp.trackEvent("ads", "loadedFullscreenAdMob", "", 0);

                                            AppConfig.pollCounter++;
                                        }
                                    }
                                });

                                interstitialAd.loadAd(builder.build());

                                QuatschaApp.trackEvent("ads", "loadFullscreenAdMob", "", 0);
                            }

                            AppConfig.pollIntervalSec = 0;
                        }
                    }

                    // Runs after a reset too, so the counter restarts at 1.
                    AppConfig.pollIntervalSec++;
                }
            }
        } catch (Exception e) {
            AppLog.error("", e);
        }
    }

    private void refreshUploadNotification() {
        try {
            if (UploadService.instance != null) {
                AppLog.info("uploadservice is active");

                if (UploadService.instance.hasPending()) {
                    // A pending upload whose first item in flight has failed leaves the banner and
                    // loop unchanged; only a healthy first item shows the banner and starts the
                    // loop.
                    if (!UploadService.instance.getFirstInFlight().isFailed()) {
                        if (uploadProgressTracker == null) {
                            uploadProgressTracker = new ImageLoader();
                        }

                        uploadNotificationView = (UploadNotificationView)findViewById(R.id.activitybase_uploadnotification);

                        if (uploadNotificationView != null) {
                            uploadNotificationView.setVisibility(View.VISIBLE);
                        }

                        AppLog.info("upload is running");

                        // Posts one progress update right away; uploadProgressUpdater then reposts
                        // itself every 2000 ms.
                        handler.post(uploadProgressUpdater);
                    }
                } else if (uploadNotificationView != null) {
                    uploadNotificationView.setVisibility(View.GONE);
                }
            } else if (uploadNotificationView != null) {
                uploadNotificationView.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleRightDrawer() {
        // The left drawer closes first, so both drawers are never open together.
        if (leftDrawerView != null && drawerLayout != null) {
            if (drawerLayout.isDrawerOpen(leftDrawerView)) {
                drawerLayout.closeDrawer(leftDrawerView);
            }
        }

        if (drawerLayout != null && rightDrawerView != null) {
            if (drawerLayout.isDrawerOpen(rightDrawerView)) {
                drawerLayout.closeDrawer(rightDrawerView);
            } else {
                drawerLayout.openDrawer(rightDrawerView);
                // The event's value is the pending count at the moment the drawer opens.
                QuatschaApp.trackEvent("base", "openRight", "", MessageCache.getInstance().pendingRequests.get());
            }
        }
    }

    private void updateUploadProgress() {
        try {
            if (UploadService.instance != null) {
                AppLog.info("uploading " + UploadService.instance.getProgress() + "% ");

                if (uploadNotificationView != null) {
                    // The progress is cast to int for the banner; the first item in flight, when
                    // present, is drawn through the tracker's cache.
                    uploadNotificationView.setPercent((int)UploadService.instance.getProgress());

                    ContentObject co = UploadService.instance.getFirstInFlight();

                    if (co != null) {
                        AppLog.info("uploading content " + co.uploadId);

                        uploadNotificationView.showContent(co, uploadProgressTracker);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts the welcome screen with CLEAR_TOP; this screen is not finished here, so it ends only
     * if it sits above an existing welcome screen in the task.
     */
    private BroadcastReceiver reloginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if (action != null && action.equals("a.c.q.relogin")) {
                    Intent reloginIntent = new Intent(BaseActivity.this, WelcomeActivity.class);
                    reloginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(reloginIntent);
                }
            }
        }
    };

    /**
     * Reschedules itself every 2000 ms while the service exists and has pending uploads; the loop
     * ends when that check fails, when an exception is logged, or when onStop or the finish event
     * removes its callbacks.
     */
    private Runnable uploadProgressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                if (UploadService.instance != null && UploadService.instance.hasPending()) {
                    updateUploadProgress();

                    handler.postDelayed(this, 2000);
                }
            } catch (Exception e) {
                AppLog.error("", e);
            }
        }
    };
}
