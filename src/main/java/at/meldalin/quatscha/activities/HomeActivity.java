/*
 * Main screen that hosts the navigation drawer, swaps the content fragment according to an integer
 * page position, and reacts to event-bus events. onCreate copies intent extras into one-shot
 * fields and shows the first page. The ThreadListAnsweredEvent handler later acts on those fields
 * and clears each one after use. selectItem, onNewIntent and the drawer click handler all go
 * through showPage, which records homePosition for onSaveInstanceState, highlights a drawer row,
 * replaces the fragment and closes the drawer. updateNotificationCounter fills the drawer counters
 * and paints an unread badge onto the toolbar navigation icon.
 */
package at.meldalin.quatscha.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.events.GcmTokenUpdatedEvent;
import at.meldalin.quatscha.events.ThreadListAnsweredEvent;
import at.meldalin.quatscha.events.LoginDataChangedEvent;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.fragments.ActivityEventsFragment;
import at.meldalin.quatscha.fragments.ChatRoomTabsFragment;
import at.meldalin.quatscha.fragments.HomeFragment;
import at.meldalin.quatscha.fragments.MessageThreadTabFragment;
import at.meldalin.quatscha.fragments.NewsTabsFragment;
import at.meldalin.quatscha.fragments.PeopleTabFragment;
import at.meldalin.quatscha.fragments.UgcCategoriesTabFragment;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.requests.ClientInfoRequest;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.ImageDownloader;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.LeftDrawerItemView;
import at.meldalin.quatscha.views.QuatschaImageView;

import java.util.ArrayList;

/**
 * Main screen. The left drawer picks a page by an integer position, and intent extras can ask for
 * one-time follow-up actions that are handled when a ThreadListAnsweredEvent event arrives.
 */
public class HomeActivity extends BaseActivity {
    /**
     * Set on the first ThreadListAnsweredEvent, so ServerHelper.sendInvitation runs once per
     * activity instance however many such events arrive.
     */
    private boolean startupDone;
    /**
     * serverId and groupId are pending targets from the intent that are acted on only while
     * greater than 0. homePosition is the last position given to showPage and is what
     * onSaveInstanceState stores.
     */
    private int serverId, homePosition, groupId;
    /**
     * One-shot flags read from the intent. openNoSet opens settings, and imageMessage then chooses
     * which settings subpage; each flag is reset once used.
     */
    private boolean openMessageThread, openNoSet, imageMessage ,openNews;
    /**
     * Created lazily in refreshProfile to show a pending upload as the avatar; onStop clears its
     * cache and drops it, so the next refresh builds a new one.
     */
    private ImageLoader imageLoader;
    private Toolbar toolbar;
    /**
     * Image passed in by the launching intent. It is turned into an upload once, then set back to
     * null.
     */
    private Uri externalImageUri;
    /**
     * True only while page 5 (messages) is shown, because every showPage call resets it to false
     * before the switch.
     */
    private boolean messagesTab;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate; the toolbar and left drawer views looked up below belong
        // to this layout.
        contentLayoutId = R.layout.activity_home;
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, which is why the call is version-guarded and
        // the method carries the NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.new_transparent));
        }

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Inherited field. Every drawer lookup in this class (profile header, counters,
        // highlighting) searches inside this view, so it must be assigned before any of them run.
        leftDrawerView = findViewById(R.id.left_drawer);

        toolbar = (Toolbar)findViewById(R.id.toolbar);


        // The toolbar's navigation icon opens the left drawer. updateNotificationCounter later
        // swaps this icon but keeps this listener.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(leftDrawerView);
                }
            });

        }

        // set handlers for ui
        View profile = leftDrawerView.findViewById(R.id.leftdrawer_profile);
        if (profile != null) {
            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openOwnProfile(HomeActivity.this);
                }
            });
        }
        // The beta-tester entry gets a click handler only when AppConfig.betaTestEnabled is set;
        // otherwise it is removed from the layout with GONE.
        View leftDrawerButton = leftDrawerView.findViewById(R.id.leftdrawer_beta);
        if (leftDrawerButton != null) {
            if (AppConfig.betaTestEnabled) {
                leftDrawerButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        startActivity(new Intent(HomeActivity.this,
                                BetaTesterActivity.class));
                    }
                });

            } else {
                leftDrawerButton.setVisibility(View.GONE);
            }
        }

        // check if chat should be opened, or news or messages
        Intent i = getIntent();

        // get data and select item
        if (i != null) {
            // The -1 defaults mean nothing is to be opened, because the ThreadListAnsweredEvent handler acts only
            // on ids greater than 0. The boolean flags default to false.
            serverId = getIntent().getIntExtra("SID", -1);
            // A groupId above 0 opens that group later. After use the handler resets it to 0
            // instead of -1, and either value fails the > 0 test.
            groupId = getIntent().getIntExtra("GID", -1);
            openMessageThread = getIntent().getBooleanExtra("OPMTHREAD", false);
            openNews = getIntent().getBooleanExtra("OPNEWS", false);
            // Read together with IMGMSG. When set, the event handler opens settings subpage 4 if
            // imageMessage is true, otherwise subpage 3.
            openNoSet = getIntent().getBooleanExtra("OPMNOSET", false);
            imageMessage = getIntent().getBooleanExtra("IMGMSG", false);
            // When present, this image is turned into an upload in the ThreadListAnsweredEvent handler, not here.
            externalImageUri = getIntent().getParcelableExtra("a.c.eiu");
            if (externalImageUri != null) {
                // if user selected an image, inform him that upload starts soon
                InAppNotificationView.InAppNotifier.show(R.string.homeactivity_prepareupload);
            }
            // The extra a.c.homepos picks the start page, and a missing extra (-1) falls back to
            // home (0). For example, an intent with homepos 5 starts on the messages page.
            int selPos = getIntent().getIntExtra("a.c.homepos", -1);
            if (selPos != -1) {
                selectItem(selPos);
            } else {
                selectItem(0);
            }
        } else if (savedInstanceState != null) {
            int selPos = savedInstanceState.getInt("a.c.homepos", -1);
            if (selPos != -1) {
                selectItem(selPos);
            } else {
                selectItem(0);
            }
        } else {
            selectItem(0);
        }

        // Dismisses notifications tagged "ntpm" and "ntnews" whose id equals the application id
        // from SessionManager.
        NotificationManagerCompat manager = NotificationManagerCompat.from(QuatschaApp.getAppContext());
        manager.cancel("ntpm",
                SessionManager.getInstance().getApplicationId());
        manager.cancel("ntnews",
                SessionManager.getInstance().getApplicationId());

        // Schedules the news alarm, then stores the current time in milliseconds under the
        // preference key "lalo".
        ChatCommands.scheduleNewsAlarm(this);
        AppConfig.saveLong("lalo", System.currentTimeMillis());

        // The column count is derived from this activity and kept on the SessionManager singleton,
        // so code holding that singleton can read it.
        SessionManager.getInstance().teaserColumnCount = UIUtils.getTeaserColumnCount(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the drawer header shows the current nickname and image even
        // after changes made on other screens.
        refreshProfile();
        // open the drawer once if requested
        if (AppConfig.shouldShowMenu()) {
            // The drawer opens 3 s after resume. The flag is cleared right after posting, so a
            // later resume does not open it again unless the flag is set anew.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.openDrawer(leftDrawerView);
                }
            }, 3000);
            AppConfig.setShowMenu(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            // Stored under the same key that onCreate and onRestoreInstanceState read back.
            outState.putInt("a.c.homepos", homePosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cache-clearing errors are ignored. Setting the field to null makes refreshProfile create
        // a fresh loader after the activity restarts.
        if (imageLoader != null) {
            try {
                imageLoader.clearCache();
            } catch (Exception e) {
            }
            imageLoader = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // close drawer or show logout dialog
        boolean handled = true;
        // Back is handled in this order: close the left drawer, then the right drawer if present,
        // then return to the home page, and only on the home page ask about logging out. Pressing
        // back three times from an open drawer on the chat page therefore closes the drawer, goes
        // home, and then shows the dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (drawerLayout.isDrawerOpen(leftDrawerView)) {
                    drawerLayout.closeDrawer(leftDrawerView);
                } else if (rightDrawerView != null && drawerLayout.isDrawerOpen(rightDrawerView)) {
                    drawerLayout.closeDrawer(rightDrawerView);
                } else if (!(getContentFragment() instanceof HomeFragment) ) {
                    selectItem(0);
                } else {
                    new YesNoDialogFragment.YesNoDialogBuilder()
                            .setTitleRes(R.string.leave_chat_header)
                            .setMessageRes(R.string.leave_chat_msg)
                            .setNegativeRes(R.string.leave_chat_neg_btn)
                            .setPositiveRes(R.string.leave_chat_pos_btn)
                            .setPositiveListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    UIUtils.logout(HomeActivity.this, false);
                                }
                            })
                            .show(getSupportFragmentManager(), "logout");
                }
                break;

            default:
                // Keys other than back are passed to the base class, and its result is returned.
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onEventMainThread(MessageHolder holder) {
        // The base handler always runs first, even when holder.failed is true.
        super.onEventMainThread(holder);

        // Everything below runs only when the holder reports no failure.
        if (!holder.failed) {
            // refresh profile
            refreshProfile();

            // update gcm id if it changed
            try {
                // The sender id stored under "gcmsid" replaces AppConfig.gcmSenderId and triggers
                // re-registration only when it is non-empty and differs. Any exception is
                // swallowed so the rest of the handler still runs.
                String mSid = AppConfig.getPreferences().getString(
                        "gcmsid", null);
                if (!TextUtils.isEmpty(mSid)
                        && !AppConfig.gcmSenderId.equals(mSid)) {
                    AppConfig.gcmSenderId = mSid;
                    ChatCommands.registerGcmInBackground(HomeActivity.this);
                }
            } catch (Exception e) {
            }

            // remove the sticky event after a delay
            Thread removalThread = new Thread("removeLoginEvent") {
                public void run() {
                    try {
                        synchronized (this) {
                            wait(10000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    try {
                        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(MessageHolder.class);
                    } catch (Exception e) {
                    }
                };
            };
            removalThread.start();

            // show blog link if available
            if (leftDrawerView != null) {

                // The blog row is visible only when AppConfig.launchSource is non-empty, which
                // matches showPage position 19 opening that value as a URL.
                View bbb = leftDrawerView.findViewById(R.id.leftdrawer_blog);
                if (AppConfig.launchSource != null
                        && !AppConfig.launchSource.isEmpty()) {
                    bbb.setVisibility(View.VISIBLE);
                } else {
                    bbb.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the drawer header when login data changes.
     */
    public void onEventMainThread(LoginDataChangedEvent event) {
        refreshProfile();
    }

    public void onEventMainThread(ThreadListAnsweredEvent event) {

        // Only the first matching branch runs per event, in the order thread, message, group,
        // news, settings, image upload. The other pending fields stay for later events; for
        // example, with serverId 42 and openNews both set, the first event opens message 42 and
        // the next one opens news.
        if (openMessageThread) {
            openMessageThread = false;
            UIUtils.openHomeTab(this);
        } else if (serverId > 0) {
            // serverId > 0 => a message should be shown on start -> open
            // message screen
            UIUtils.openPrivateMessage(this, serverId, false, false, null);
            // Reset so a repeated event does not reopen the same message.
            serverId = -1;

        } else if (groupId > 0) {
            UIUtils.openGroup(this, groupId);
            groupId = 0;
        } else if (openNews) {
            openNews = false;
            UIUtils.openHomeTabNewTask(this);
        } else if (openNoSet) {
            openNoSet = false;
            // show settings with note (imageMessage)
            UIUtils.openSettingsSubpage(this, imageMessage ? 4 : 3);
            // Cleared together with openNoSet so the subpage choice is not reused.
            imageMessage = false;
        } else if (externalImageUri != null) {
            // create media object
            try {
                // The URI is wrapped as a single ContentObject with state 2 and isCompressed set,
                // then passed to the upload detail screen.
                ArrayList<ContentObject> list = new ArrayList<ContentObject>(1);
                ContentObject object = MediaPicker.createContentObject(this, new Uri[] { externalImageUri });
                object.state = 2;
                object.isCompressed = true;
                list.add(object);
                UIUtils.openUploadDetail(HomeActivity.this, list, null);
            } catch (Exception e) {
                // A failure is only logged. The URI is cleared below whether or not the upload
                // screen opened, so nothing is retried.
                AppLog.error("externalImageData", e);
            }
            externalImageUri = null;
        }

        // run only once per activity instance
        if (!startupDone) {
            // Set before the call, so this block is skipped on later events even if sendInvitation
            // throws.
            startupDone = true;
            ServerHelper.sendInvitation();
        }
    }

    // request fresh client info when connected
    public void onEvent(GcmTokenUpdatedEvent event) {
        // The request is sent only while connected; otherwise this handler does nothing and the
        // token update is not sent from here.
        if (QuatschaApp.getNetworkManager().isConnected()) {
            QuatschaApp.getNetworkManager().sendRequest(
                    new ClientInfoRequest(null, null));
        }

    }

    /**
     * Maps the clicked drawer view id to a showPage position and logs an analytics event for it.
     * Positions are not contiguous (settings 8, leave 16, blog 19, help 20, activity 21), and an
     * unmatched id keeps 0, which opens home.
     */
    public void onClickLeftDrawerItem(View v) {
        int pos = 0;
        if (v.getId() == R.id.leftdrawer_home) {
            QuatschaApp.trackEvent("leftdrawer", "click_home", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_users) {
            pos = 1;
            QuatschaApp.trackEvent("leftdrawer", "click_user", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_chat) {
            pos = 2;
            QuatschaApp.trackEvent("leftdrawer", "click_chat", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_media) {
            pos = 4;
            QuatschaApp.trackEvent("leftdrawer", "click_media",
                    "", 0);
        }
        if (v.getId() == R.id.leftdrawer_messages) {
            pos = 5;
            QuatschaApp.trackEvent("leftdrawer", "click_messages",
                    "", 0);
        }
        if (v.getId() == R.id.leftdrawer_notifications) {
            pos = 6;
            QuatschaApp.trackEvent("leftdrawer", "click_news", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_blog) {
            pos = 19;
            QuatschaApp.trackEvent("leftdrawer", "click_blog", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_help) {
            pos = 20;
            QuatschaApp.trackEvent("leftdrawer", "click_help", "",
                    0);
        }
        if (v.getId() == R.id.leftdrawer_settings) {
            pos = 8;
            QuatschaApp.trackEvent("leftdrawer", "click_settings",
                    "", 0);
        }
        if (v.getId() == R.id.leftdrawer_leave) {
            pos = 16;
            QuatschaApp.trackEvent("leftdrawer", "click_leave",
                    "", 0);
        }
        if (v.getId() == R.id.leftdrawer_activity) {
            pos = 21;
            QuatschaApp.trackEvent("leftdrawer", "click_activity", "",
                    0);

        }

        selectItem(pos);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void updateNotificationCounter() {
        super.updateNotificationCounter();
        // Both counter rows are filled on every call. Only the unread news count decides whether
        // the toolbar badge is drawn.
        LinearLayout itemParent = (LinearLayout) leftDrawerView
                .findViewById(R.id.leftdrawer_linearlayout);

        int newsCount = NewsManager.getInstance().unreadCount.get();
        LeftDrawerItemView notificationItem = (LeftDrawerItemView) itemParent
                .findViewById(R.id.leftdrawer_notifications);
        notificationItem.setCounter(newsCount);

        LeftDrawerItemView messageItem = (LeftDrawerItemView) itemParent
                .findViewById(R.id.leftdrawer_messages);
        messageItem.setCounter(MessageCache.getInstance().pendingRequests.get());

        // With no unread news, the plain menu icon is set in the else branch below, which also
        // removes an earlier badge.
        if (newsCount > 0) {
            Resources resources = getResources();
            BitmapDrawable origMenu = (BitmapDrawable) android.support.v4.content.ContextCompat.getDrawable(this,
                    R.drawable.ic_menu_black_24dp);

            if (origMenu != null) {
                int radius = resources
                        .getDimensionPixelSize(R.dimen.newscounter_radius);
                int extraSpace = resources
                        .getDimensionPixelSize(R.dimen.newscounter_extraspace);

                // The new bitmap is larger than the icon by extraSpace in width and height. The
                // icon is drawn at the top-left and the circle's centre is placed radius pixels
                // from the right and bottom edges, so the circle touches those edges.
                Bitmap mutableBitmap = origMenu.getBitmap();
                Bitmap newBitmap = Bitmap.createBitmap(mutableBitmap.getWidth()
                        + extraSpace, mutableBitmap.getHeight() + extraSpace,
                        mutableBitmap.getConfig());
                Canvas canvas = new Canvas(newBitmap);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.rgb(254, 0, 1));

                canvas.drawBitmap(mutableBitmap, 0, 0, paint);
                canvas.drawCircle(newBitmap.getWidth() - radius,
                        newBitmap.getHeight() - radius, radius, paint);
                Paint pText = new Paint();
                pText.setColor(Color.rgb(255, 255, 255));

                pText.setTextSize(resources
                        .getDimensionPixelSize(R.dimen.newscounter_textsize));

                // Counts above 99 are shown as 99, so the text never has more than two digits.
                if (newsCount > 99) {
                    newsCount = 99;
                }
                String str = newsCount + "";
                // The x offset uses the two-digit width resource for counts above 9 and the
                // single-digit one otherwise. For example, 7 uses newscounter_textwidth, while 150
                // is capped to 99 and uses newscounter_textwidth_2. The baseline sits
                // newscounter_textheight above the bottom edge.
                canvas.drawText(
                        str,
                        newBitmap.getWidth()
                                - (newsCount > 9 ? resources
                                        .getDimensionPixelSize(R.dimen.newscounter_textwidth_2) : resources
                                        .getDimensionPixelSize(R.dimen.newscounter_textwidth)),
                        newBitmap.getHeight()
                                - resources
                                        .getDimensionPixelSize(R.dimen.newscounter_textheight),
                        pText);
                BitmapDrawable bDrawable = new BitmapDrawable(resources, newBitmap);
                toolbar.setNavigationIcon(bDrawable);
            } else {
                // Without the source drawable no badge can be painted, so the plain icon is used.
                toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
            }
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Errors from the base restore are logged and swallowed, so the saved page is still
        // reselected below.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Exception e) {
            AppLog.error("onrestore", e);
        }

        // onCreate has already shown a page, so this call replaces the content fragment a second
        // time with the saved position, or with home when none was saved.
        int selPos = savedInstanceState.getInt("a.c.homepos", -1);
        if (selPos != -1) {
            selectItem(selPos);
        } else {
            selectItem(0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) {
            return;
        }
        // Only the page position is taken from a new intent; the one-shot extras read in onCreate
        // (SID, GID, flags, image) are not read here. This is the only caller that passes an
        // intent to showPage, which is how the category and event extras reach pages 4 and 21.
        int selPos = intent.getIntExtra("a.c.homepos", -1);
        if (selPos != -1) {
            showPage(selPos, intent);
        }
    }

    private void refreshProfile() {
        // Without a user the header shows the default label. Otherwise the image source is chosen
        // in this order: the server profile image when its id is above 0, then a downloaded image
        // from the "ppu" preference, then a pending upload, and finally the default avatar.
        TextView profileTextView = (TextView) leftDrawerView
                .findViewById(R.id.leftdrawer_profile_text);
        User user = SessionManager.getInstance().getUser();
        if (user != null) {
            profileTextView.setText(user.getNickname());
            QuatschaImageView profileImage = (QuatschaImageView) leftDrawerView
                    .findViewById(R.id.leftdrawer_profile_img);
            QuatschaImageView profileBg = (QuatschaImageView) leftDrawerView
                    .findViewById(R.id.leftdrawer_profile_bg);
            if (user.getProfileImage() > 0) {

                profileBg.setThreadHandler(handler);
                profileImage
                        .setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);

                // The background view loads the same profile image as the avatar.
                profileBg.load(user.getProfileImage(), UGCContentType.ProfileImage,
                        user.getUserId(), false, 2);

                profileImage.setThreadHandler(handler);
                profileImage.setInitialHeight(UIUtils.dpToPx(64));
                profileImage.setInitialWidth(UIUtils.dpToPx(64));
                profileImage
                        .setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
                UIUtils.showUserAvatar(user, profileImage, 1);

            } else {
                String ppu = AppConfig.getPreferences().getString(
                        "ppu", "");
                if (!TextUtils.isEmpty(ppu)) {
                    // The callback sets the avatar bitmap and a plain background color. An
                    // OutOfMemoryError there is caught, the garbage collector is requested and the
                    // error is logged, so the drawer keeps its previous image.
                    new ImageDownloader(ppu, new ImageDownloader.OnBitmapLoadedListener() {
                        @Override
                        public void onBitmapLoaded(Bitmap bmp) {
                            if (bmp != null) {
                                try {
                                    profileImage.setImageBitmap(bmp);
                                    profileBg.setBackgroundColor(android.support.v4.content.ContextCompat
                                            .getColor(HomeActivity.this, R.color.background));
                                } catch (OutOfMemoryError e) {
                                    System.gc();
                                    AppLog.error("", e);
                                }
                            }
                        }
                    });
                } else {
                    // The background image is cleared and replaced by a plain color before the
                    // avatar is chosen.
                    profileBg.setImageBitmap(null);
                    profileBg.setBackgroundColor(android.support.v4.content.ContextCompat
                            .getColor(this, R.color.background));
                    ContentObject uploadData = SessionManager.getInstance()
                            .getPendingUpload();
                    if (uploadData != null) {
                        // Reuses the loader built on an earlier refresh; onStop clears it.
                        if (imageLoader == null) {
                            imageLoader = new ImageLoader();
                        }
                        imageLoader.display(uploadData, profileImage,
                                getResources().getDimensionPixelSize(
                                        R.dimen.pmdetail_image_size), false);
                    } else {
                        profileImage.setThreadHandler(handler);
                        profileImage.setInitialHeight(UIUtils.dpToPx(64));
                        profileImage.setInitialWidth(UIUtils.dpToPx(64));
                        UIUtils.showUserAvatar(user, profileImage, 1);
                    }
                }
            }
        } else {
            profileTextView.setText(R.string.slidingmenu_profile);
        }
    }

    /**
     * The index counts only LeftDrawerItemView children, so other views in the list do not shift
     * it. With a header view first and then three items, index 2 selects the third item. Every
     * other item is deselected.
     */
    private void highlightItem(int position) {
        LinearLayout itemLayout = (LinearLayout) leftDrawerView
                .findViewById(R.id.leftdrawer_itemlist);
        int counter = 0;
        View child;
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            child = itemLayout.getChildAt(i);
            if (child instanceof LeftDrawerItemView) { // counts only
                                                       // leftdrawer items
                child.setSelected(position == counter);
                counter++;
            }
        }
    }

    private void selectItem(int position) {
        showPage(position, null);
    }

    /**
     * homePosition is recorded before the switch, so positions that only launch another screen and
     * return early (settings, help, blog, logout, and page 4 when it opens the upgrade screen) are
     * still what onSaveInstanceState stores.
     */
    private void showPage(int position, Intent data) {
        int pos = 0;
        Fragment frag = null;
        Bundle args = new Bundle();
        homePosition = position;
        // This first call uses the raw position. For positions that build a fragment, the call to
        // highlightItem after the switch selects the mapped drawer index pos; early-return cases
        // pass their own index (7, 8, 9) and skip the later call.
        highlightItem(position);
        messagesTab = false;
        switch (position) {
        case 0:
            frag = new HomeFragment();
            setActionBarTitleRes(R.string.menu_home);
            break;
        case 1:
            pos = 1;
            frag = new PeopleTabFragment();
            setActionBarTitleRes(R.string.menu_users);
            break;
        case 2:
        // Both positions show the chat room tabs. Position 3 passes chat list filter 3, and
        // position 2 passes 0.
        case 3:
            pos = 2;
            frag = new ChatRoomTabsFragment();
            int chatList = 0;
            if (position == 3) {
                chatList = 3;
            }
            args.putInt("a.c.chatlist_filter", chatList);
            frag.setArguments(args);
            setActionBarTitleRes(R.string.menu_chat);
            break;
        case 4:
            // When a server is set, its type is 3 or 4, and BillingInfo.isSubscribed() returns
            // true, the upgrade screen opens instead. The method then returns, leaving the
            // fragment and drawer as they were.
            if (SessionManager.getInstance().getServer() != null
                    && (SessionManager.getInstance().getServerType() == 3 || SessionManager
                            .getInstance().getServerType() == 4)
                    && BillingInfo.isSubscribed()) {
                QuatschaApp.trackEvent("billing", "openBillingMedia", "",
                        0);
                UIUtils.openUpgrade(this, new boolean[0]);
                return;
            }
            pos = 4;
            frag = new UgcCategoriesTabFragment();
            // The category id is forwarded only when an intent was given (via onNewIntent), and it
            // is -1 when that extra is absent.
            if (data != null) {
                args.putInt("a.c.categoryid",
                        data.getIntExtra("a.c.categoryid", -1));
                frag.setArguments(args);
            }
            setActionBarTitleRes(R.string.menu_media);
            break;

        // The activities page highlights drawer index 3 and, when an intent is given, forwards the
        // event id and event tab, each -1 if absent.
        case 21:
            pos = 3;
            frag = new ActivityEventsFragment();

            if (data != null) {
                args.putInt("a.c.event_id",
                        data.getIntExtra("a.c.event_id", -1));
                args.putInt("a.c.eventtab",
                       data.getIntExtra("a.c.eventtab", -1));
                frag.setArguments(args);
            }
            setActionBarTitleRes(R.string.menu_activities);
            break;

        case 5:
            pos = 5;
            messagesTab = true;
            frag = new MessageThreadTabFragment();
            setActionBarTitleRes(R.string.menu_messages);
            break;
        case 6:
            pos = 6;
            frag = new NewsTabsFragment();
            setActionBarTitleRes(R.string.menu_notifications);
            break;
        // Opens the separate settings screen. The method returns before the fragment swap and the
        // delayed drawer close.
        case 8:
            highlightItem(7);
            UIUtils.openSettings(this);
            return;
        case 20:
            highlightItem(8);
            UIUtils.openInformation(this);
            return;
        case 19:
            highlightItem(9);
            // Nothing opens when launchSource is empty; otherwise it is opened as a URI with
            // ACTION_VIEW.
            if (!TextUtils.isEmpty(AppConfig.launchSource)) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(AppConfig.launchSource));
                startActivity(i);
            }

            return;
        case 16:
            // Logs out through UIUtils and returns before any fragment is replaced.
            UIUtils.logout(this, false);
            return;
        // Each of these positions opens the people tabs on a fixed tab and highlights the users
        // row (pos 1). For example, 13 selects tab 14 and 10 selects tab 6; the initial value 3
        // also serves position 9.
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 17:
        case 14:
        case 18:
            int uTab = 3;
            frag = new PeopleTabFragment();

            if (position == 9) {
                uTab = 3;
            } else if (position == 10) {
                uTab = 6;
            } else if (position == 11) {
                uTab = 4;
            } else if (position == 12) {
                uTab = 1;
            } else if (position == 13) {
                uTab = 14;
            } else if (position == 17) {
                uTab = 15;
            } else if(position == 14) {
                uTab = 8;
            } else if (position == 18) {
                uTab = 17;
            }
            args.putInt("a.c.userlist_tab", uTab);
            frag.setArguments(args);
            setActionBarTitleRes(R.string.menu_users);
            pos = 1;
            break;

        default:
            // Unknown positions show home without changing the title, and drawer index 0 is
            // highlighted.
            frag = new HomeFragment();
            break;

        }
        highlightItem(pos);
        replaceContentFragment(frag);
        // The drawer closes 400 ms after the new fragment is installed.
        handler.postDelayed(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                drawerLayout.closeDrawer(leftDrawerView);
            }
        }, 400L);
    }
}
