/*
 * Drives the signed-in home screen: a sticky header with greeting, avatar and mode switch, and
 * below it a vertical list of teaser blocks built from the server's home list. Lifecycle callbacks
 * and EventBus events (login message, billing, profile image, field copy) call refreshHeader and
 * loadPeopleList. loadPeopleList sends a request through the inherited connector, and onResponse
 * handles PagedListRequest replies: it removes every child after the first three and appends one
 * HomeBlock per HomeResponseData, picked by teaserType. The scroll listener keeps the header and
 * switch in step with the scroll position, and scrollToBlock uses the recorded scrollY,
 * headerOffset and child heights to fling down to a block. The firstStart and lastStatusId fields
 * decide when a reload happens, and preferences hold the counters and due times for the bulb hint,
 * the update or info box and the rate prompt.
 */
package at.meldalin.quatscha.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HomeActivity;
import at.meldalin.quatscha.activities.SearchActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.UserModeDescriptionDialog;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.ResponsePayload;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.BillingUpdatedEvent;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.events.UserFieldCopier;
import at.meldalin.quatscha.events.ProfileImageUpdatedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.requests.PagedListRequest;
import at.meldalin.quatscha.requests.ProfileRequest;
import at.meldalin.quatscha.response.HomeResponseData;
import at.meldalin.quatscha.util.ImageDownloader;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.OnScrollChangedListener;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.UserListLargeAdapter;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ChatRoomTeaserView;
import at.meldalin.quatscha.views.ChatRoomTeaserView2;
import at.meldalin.quatscha.views.ActivityEventTeaserView;
import at.meldalin.quatscha.views.HomeBlock;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.MessageThreadRow;
import at.meldalin.quatscha.views.NewsPhotosView;
import at.meldalin.quatscha.views.ObservableScrollView;
import at.meldalin.quatscha.views.PeopleListItemView;
import at.meldalin.quatscha.views.PeopleListTeaserView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.RoundedImageView;
import at.meldalin.quatscha.views.StatusArrowView;
import at.meldalin.quatscha.views.Switch3SView;
import at.meldalin.quatscha.views.SwitchNDView;
import at.meldalin.quatscha.views.SwitchView;

import com.google.android.gms.appinvite.AppInviteInvitation;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Uses the handler and connector it inherits from BaseFragment, and stays registered on EventBus
 * from onCreate until onDestroy.
 */
public class HomeFragment extends BaseFragment {

    private TextView statusText, hiText, whatText, premiumHint;
    private StatusArrowView statusArrow;
    private RoundedImageView profileImage;
    private LinearLayout teaserList;
    private SwitchView switchView;
    private ObservableScrollView scrollView;
    private ImageLoader imageLoader;
    /**
     * headerHeight is taken once, from the header image on the first scroll event where that image
     * has a nonzero height. headerOffset is the visible content height computed after layout, and
     * scrollY is the last reported scroll position. initialScroll is the switch layout's resting
     * offset in pixels. lastStatusId holds the user's profile type bits as they were when the list
     * last loaded.
     */
    private int headerHeight = 0, headerOffset, scrollY, initialScroll = 0, lastStatusId = 0;
    private ImageView editProfileButton;
    /**
     * firstStart lets onStart or a successful login load the list once until onStop sets it again;
     * pendingUpdate asks the next type 12 user block that gets built to expand itself.
     */
    private boolean firstStart = true, pendingUpdate;
    private View crownView;
    /**
     * Chosen by server type in onCreateView and left null for type 4, so every use of it checks
     * for null first.
     */
    private BulbView bulbView;
    /**
     * Shared by the update or info box and the rate prompt; the rate prompt takes it only while it
     * is GONE, so an update or info message wins.
     */
    private View updateInfoLayout;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here instead of in the view callbacks keeps the onEventMainThread handlers
        // live for the whole fragment lifetime; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);

        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.fragment_home, container, false);
        this.teaserList = (LinearLayout) root.findViewById(R.id.home_teaserlist);
        this.scrollView = (ObservableScrollView) root.findViewById(R.id.home_scrollview);
        final LinearLayout headerView = (LinearLayout) root.findViewById(R.id.home_sticky);
        this.statusText = (TextView) root.findViewById(R.id.home_status);
        this.hiText = (TextView) root.findViewById(R.id.home_hi);
        this.statusArrow = (StatusArrowView) root.findViewById(R.id.home_statusarrow);
        this.premiumHint = (TextView) root.findViewById(R.id.home_premiumhint);
        this.updateInfoLayout = root.findViewById(R.id.home_updateinfo);
        // Both bulb and both switch variants come from the layout; the server type switch below
        // keeps one pair and hides the rest.
        final BulbView bulbViewND = (BulbView) root.findViewById(R.id.home_bulb);
        final BulbView bulbView3S = (BulbView) root.findViewById(R.id.home_bulb3s);
        final RelativeLayout switchLayout = (RelativeLayout) root.findViewById(R.id.home_switch_rel);

        final SwitchNDView newSwitchView = (SwitchNDView) root.findViewById(R.id.home_switch);
        final Switch3SView newSwitchView3S = (Switch3SView) root.findViewById(R.id.home_switch3s);

        this.whatText = (TextView) root.findViewById(R.id.home_what);

        // With no server the session is unusable, so it logs out and returns the bare root.
        // switchView, bulbView and all the listeners below are then never set up.
        if (SessionManager.getInstance().getServer() == null) {
            UIUtils.logout(getActivity(), true);
            return root;
        }

        // Type 1 keeps the three-state switch and bulb, and type 3 keeps the ND pair. Type 4 hides
        // every status widget and leaves switchView and bulbView null. Any other type stores the
        // three-state pair in the fields but hides all four here; the null check below then makes
        // that switch visible again, while the bulb stays hidden until updateBulbVisibility runs.
        switch (SessionManager.getInstance().getServerType()) {
            case 1:
                this.switchView = newSwitchView3S;
                this.bulbView = bulbView3S;
                // Must come after both fields are assigned, because updateBulbVisibility reads
                // bulbView and, for non-type-1 servers, switchView.
                updateBulbVisibility();
                bulbViewND.setVisibility(View.GONE);
                newSwitchView.setVisibility(View.GONE);
                whatText.setText(R.string.home_status_quatscha);
                break;
            case 4:
                statusArrow.setVisibility(View.GONE);
                statusText.setVisibility(View.GONE);
                bulbView3S.setVisibility(View.GONE);
                newSwitchView3S.setVisibility(View.GONE);
                bulbViewND.setVisibility(View.GONE);
                newSwitchView.setVisibility(View.GONE);
                break;
            case 3:
                this.switchView = newSwitchView;
                this.bulbView = bulbViewND;
                updateBulbVisibility();
                bulbView3S.setVisibility(View.GONE);
                newSwitchView3S.setVisibility(View.GONE);
                whatText.setText(R.string.home_status_erotik);
                break;
            default:
                this.switchView = newSwitchView3S;
                this.bulbView = bulbView3S;

                bulbViewND.setVisibility(View.GONE);
                newSwitchView.setVisibility(View.GONE);
                bulbView3S.setVisibility(View.GONE);
                newSwitchView3S.setVisibility(View.GONE);
                break;
        }


        // Skipped for type 4, so that server type gets no mode switching and no status text.
        if (this.switchView != null) {
            this.switchView.setVisibility(View.VISIBLE);
            this.switchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Billing feature 19 gates mode changes. When the check fails the switch is
                    // only refreshed and nothing is sent. When it passes, updateStatus repaints
                    // the arrow and status text at once.
                    if (!UIUtils.checkBillingFeature(19, getContext(), getFragmentManager())) {
                        switchView.refreshStatus();
                        return;
                    } else {
                        updateStatus(switchView);
                    }

                    // The new mode is written to the session user before the ProfileRequest goes
                    // out. With no session user the handler stops here and sends nothing.
                    if (SessionManager.getInstance().getUser() != null) {
                        SessionManager.getInstance().getUser().setProfileMode(switchView.getUserMode());
                    } else {
                        return;
                    }

                    QuatschaApp.getNetworkManager().sendRequest(new ProfileRequest(connector, connector.nextRequestId()));

                    // The first mode change made while the bulb is showing hides it and bumps
                    // SHOWBULBNEW. updateBulbVisibility keeps the bulb hidden for good once that
                    // counter reaches 4.
                    if (bulbView.getVisibility() == View.VISIBLE) {
                        bulbView.setVisibility(View.INVISIBLE);
                        AppConfig.saveInt("SHOWBULBNEW", AppConfig.getPreferences().getInt("SHOWBULBNEW", 0) + 1);
                    }

                    // Reloads the teasers for the new mode, then empties the shared ContentCache.
                    loadPeopleList();

                    ContentCache.getInstance().clear();
                }
            });
            // Paints the switch's current status right away, so the header does not wait for the
            // first click or refreshHeader.
            this.switchView.refreshStatus();
            updateStatus(this.switchView);
        }

        final Spannable text = SpannableString.valueOf(UIUtils.fromHtmlCompat(getString(R.string.home_freeuser)));
        // The string resource must contain the token "[crown]". The image span replaces exactly
        // its 7 characters, from imageStart to imageStart + 7.
        final int imageStart = text.toString().indexOf("[crown]");
        text.setSpan(new ImageSpan(getContext(), R.drawable.ic_crown), imageStart, imageStart + 7, 0);
        premiumHint.setText(text);

        this.editProfileButton = (ImageView) root.findViewById(R.id.home_editprofile);
        // Stays disabled until a session user exists; refreshHeader enables it once one does.
        this.editProfileButton.setEnabled(SessionManager.getInstance().getUser() != null);

        final ImageView headerImage = (ImageView) root.findViewById(R.id.home_stickyimage);
        this.profileImage = (RoundedImageView) root.findViewById(R.id.home_profile);
        // The avatar view gets the fragment handler and a fixed 120dp starting size before any
        // image is loaded into it.
        this.profileImage.setThreadHandler(handler);
        this.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        this.profileImage.setInitialHeight(UIUtils.dpToPx(120));
        this.profileImage.setInitialWidth(UIUtils.dpToPx(120));
        this.profileImage.setImageFitType(1);
        this.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.openOwnProfile((Context) getActivity());
            }
        });
        this.crownView = root.findViewById(R.id.home_crown);
        final View gradientView = root.findViewById(R.id.home_stickyimage1);
        // Type 4 servers use a taller 250dp header, and both the image and its gradient overlay
        // get that height so they stay aligned.
        if (SessionManager.getInstance().getServerType() == 4) {
            ((RelativeLayout.LayoutParams) headerImage.getLayoutParams()).height = UIUtils.dpToPx(250);
            ((LinearLayout.LayoutParams) gradientView.getLayoutParams()).height = UIUtils.dpToPx(250);
        }
        // The server's mode value is used as a drawable resource id, with -1 meaning no image and
        // a grey background. If decoding the drawable runs out of memory, it requests a GC, logs
        // the error and falls back to the same grey.
        try {
            if (SessionManager.getInstance().getServer() != null && SessionManager.getInstance().getServer().mode != -1) {
                headerImage.setImageResource(SessionManager.getInstance().getServer().mode);
            } else {
                headerImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
            }
        } catch (OutOfMemoryError o) {
            System.gc();
            AppLog.error("", o);
            headerImage.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.lightgrey));
        }

        // Shows the avatar right away; refreshHeader can later replace it with a promoted picture
        // or a pending upload.
        UIUtils.showUserAvatar(SessionManager.getInstance().getUser(), this.profileImage, 2);
        this.editProfileButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                UIUtils.openEditProfile(getActivity());
            }
        });
        root.findViewById(R.id.home_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                UIUtils.openSettings((Context) getActivity());
            }
        });

        if (this.bulbView != null) {
            // Posted so it runs after layout, when the bulb and switch heights are known. Any
            // exception leaves initialScroll at whatever was computed before it.
            this.bulbView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 225dp in pixels; at density 2.0 this is 450.
                        initialScroll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 225, getResources().getDisplayMetrics());

                        switch (SessionManager.getInstance().getServerType()) {
                            case 1:
                            case 4:
                                // don't adjust this
                                break;
                            default:
                                // For types other than 1 and 4, the switch is shifted up by half
                                // the height gap to the bulb so the two stay centred on each
                                // other. Example: a 100px bulb and a 60px switch give 450 - 20 =
                                // 430.
                                initialScroll = initialScroll - (bulbView.getHeight() - switchView.getHeight()) / 2;
                                break;
                        }
                        // A negative scroll moves the layout's content down, so the switch rests
                        // initialScroll pixels below its layout position.
                        switchLayout.scrollTo(0, -initialScroll);
                    } catch (Exception ex) {
                        // don't handle
                    }
                }
            });
        }

        // Runs on every scroll of the page and moves the header and switch to match.
        this.scrollView.setScrollViewListener(new OnScrollChangedListener() {

            @Override
            public void onScrollChanged(final ObservableScrollView scrollView, final int x, final int y, final int oldx, final int oldy) {
                scrollY = y;

                // Captured lazily because the image height is still 0 before the first layout.
                if (headerHeight == 0 && headerImage.getHeight() > 0) {
                    headerHeight = headerImage.getHeight();
                }

                boolean forceScroll = (SessionManager.getInstance().getServer() != null && SessionManager.getInstance().getServerType() == 3);

                // The header follows the page until it has scrolled by its full height and then
                // stays there, which makes it sticky. On type 3 servers forceScroll removes that
                // cap. Example: with headerHeight 500 and y 600, the header stays scrolled by 500.
                headerView.scrollTo(0, y > headerHeight && headerHeight > 0 && !forceScroll ? headerHeight : y);

                // Keeps the switch at its resting offset minus the page scroll. Example: with
                // initialScroll 430 and y 100, the content sits 330px down.
                switchLayout.scrollTo(0, -initialScroll + y);
            }
        });

        // Posted so the window and action bar have been measured. If anything fails, for example
        // the activity is not an AppCompatActivity, headerOffset stays 0.
        this.scrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    final Rect rectangle = new Rect();
                    getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
                    final int statusBarHeight = rectangle.top;
                    // The visible content height: screen height minus the status bar (the top of
                    // the visible frame) minus the action bar. Example: 1920 - 50 - 112 = 1758.
                    // scrollToBlock uses it.
                    headerOffset = UIUtils.getScreenHeight(getActivity()) - statusBarHeight - (actionBar != null ? actionBar.getHeight() : 0);
                } catch (final Exception ex) {
                    // can't resolve, continue
                }
            }
        });

        this.statusText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final UserModeDescriptionDialog dialog = new UserModeDescriptionDialog();
                dialog.show(getFragmentManager(), "usermode");
                QuatschaApp.trackEvent("home", "usermodeinfo", "", 0);
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The header is refreshed on every start, because the session user, billing state or
        // preferences may have changed while the fragment was stopped.
        refreshHeader();

        boolean forceReload = false;
        // At most three children means only the fixed leading children are present and no teasers
        // have loaded. The list is then loaded only if firstStart is still set, and forceReload
        // stops the second check from loading again in the same call.
        if (this.teaserList.getChildCount() <= 3 && SessionManager.getInstance().getUser() != null) {
            if (this.firstStart) {
                this.firstStart = false;

                loadPeopleList();
                forceReload = true;
            }
        }

        if (!forceReload && SessionManager.getInstance().getUser() != null) {
            // lastStatusId is set in onResponse. A mode change made elsewhere while the fragment
            // was stopped makes the bits differ and triggers one reload.
            if (this.lastStatusId != SessionManager.getInstance().getUser().getProfileTypeBits()) {

                loadPeopleList();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Lets the next onStart, or a successful-login MessageHolder, trigger one list load again.
        this.firstStart = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Failures while clearing the cache are ignored so that the rest of teardown still runs.
        if (this.imageLoader != null) {
            try {
                this.imageLoader.clearCache();
            } catch (final Exception ex) {
            }

            this.imageLoader = null;
        }

        // These views are nulled here, and the null checks in updateStatus, clearTeasers,
        // onResponse and FlingRunner guard against late callbacks that arrive after this point.
        this.teaserList = null;
        this.scrollView = null;
        this.statusText = null;

        // Paired with the register call in onCreate; no event handler runs after this.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The three picker request codes act only on RESULT_OK. Invite results are handled
        // separately below for both outcomes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1231:
                    try {
                        // Code 1231 ignores the returned data and builds the content object
                        // through MediaPicker from the activity. Failures are only printed.
                        uploadContent(MediaPicker.createContentObject(getActivity()));
                    } catch (final Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 1232:
                    // Code 1232 returns early with no data. This also skips the invite block,
                    // which only matters for code 6546.
                    if (data == null) {
                        return;
                    }

                    uploadContent((ContentObject) data.getParcelableExtra("a.c.content"));
                    break;
                case 1233:
                    final UGCContent content = (UGCContent) data.getSerializableExtra("a.c.content");
                    if (content != null) {
                        // On type 3 servers, content whose height field is not 1 is refused: an
                        // error banner shows after a one-second delay and no delete is sent.
                        // Otherwise the picture is deleted by its content id.
                        if (SessionManager.getInstance().isType3Server() && content.height != 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InAppNotificationView.InAppNotifier.showError(R.string.manageimage_sexprofilepic_error);
                                }
                            }, 1000);
                            break;
                        }

                        ChatCommands.deleteProfilePic(content.getContentId());
                    }
                    break;
            }
        }

        // 6546 is the request code sendInvite starts with. A success reports the number of
        // invitation ids and passes them to ServerHelper.sendStrings; any other result is tracked
        // as a cancel.
        if (requestCode == 6546) {
            if (resultCode == Activity.RESULT_OK) {
                // Get the invitation IDs of all sent messages
                final String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                if (ids != null) {
                    QuatschaApp.trackEvent("home", "storeinvite_ok_" + ids.length, "", 0);
                    ServerHelper.sendStrings(ids);
                }
            } else {
                QuatschaApp.trackEvent("home", "storeinvite_canceled", "", 0);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.homefrag, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The rate and invite items are hidden together when the store link is turned off.
        // Otherwise the rate title is filled in with the app name.
        if (menu.findItem(R.id.menu_home_rate) != null) {
            if (!AppConfig.showGooglePlayLink) {
                menu.findItem(R.id.menu_home_rate).setVisible(false);
                menu.findItem(R.id.menu_home_invite).setVisible(false);
            } else {
                menu.findItem(R.id.menu_home_rate).setTitle(getString(R.string.homepage_marketrating_title, getString(R.string.app_name)));
            }
        }

        // The update item shows only when fallbackUrl has text, the same condition updateInfoBox
        // uses to choose the update prompt.
        if (TextUtils.isEmpty(AppConfig.fallbackUrl)) {
            menu.findItem(R.id.menu_home_update).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Each handled item returns true below; unknown items fall through to the superclass.
        if (item.getItemId() == R.id.menu_home_rate) {
            QuatschaApp.trackEvent("home", "storerate", "", 0);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the store listing through a market URI built from the configured package name.
            intent.setData(Uri.parse("market://details?id=" + AppConfig.packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (item.getItemId() == R.id.menu_home_invite) {
            QuatschaApp.trackEvent("home", "storeinvite", "", 0);
            sendInvite();
        } else if (item.getItemId() == R.id.menu_home_search) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
            QuatschaApp.trackEvent("leftdrawer", "click_search", "", 0);
        } else if (item.getItemId() == R.id.menu_home_update) {
            // Opens AppConfig.serverPath, the same target as the OK button of the update box.
            final Uri uri = Uri.parse(AppConfig.serverPath);
            final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            startActivity(intent);
            QuatschaApp.trackEvent("home", "doUpdate_menu", "", 0);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void onEventMainThread(final MessageHolder message) {
        // Only successful-login messages act here. They refresh the header and, once per start,
        // load the list.
        if (!message.failed) {
            refreshHeader();

            // onStart uses the same flag, so if onStart already loaded the list, a later login
            // message only refreshes the header.
            if (this.firstStart) {
                this.firstStart = false;

                loadPeopleList();
            }
        }

    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final BillingUpdatedEvent event) {
        // Recomputes the crown and premium hint from the current session user.
        updateBillingView(SessionManager.getInstance().getUser());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final ProfileImageUpdatedEvent event) {
        refreshHeader();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final UserFieldCopier message) {
        // pendingUpdate is set before the load, so the type 12 block built from the reply expands
        // itself.
        if (message.hasExtraFields()) {
            this.pendingUpdate = true;
            loadPeopleList();
        }
    }

    @Override
    public void onResponse(final ResponseEvent response) {
        super.onResponse(response);

        // Only replies to PagedListRequest are handled here; everything else was already passed to
        // the superclass.
        if (response.getRequest() instanceof PagedListRequest) {
            if (response.isError()) {
                UIUtils.showServerError(response, getString(R.string.home_error));
            } else if (SessionManager.getInstance().getUser() != null) {
                @SuppressWarnings("unchecked") final ArrayList<HomeResponseData> teaserData = (ArrayList<HomeResponseData>) response.getData();

                if (SessionManager.getInstance().getUser() == null) {
                    this.lastStatusId = -1;
                } else {
                    // Records which profile type bits this list was loaded for, so onStart can
                    // spot a later mode change.
                    this.lastStatusId = SessionManager.getInstance().getUser().getProfileTypeBits();
                }

                // clear 'old' data
                clearTeasers();

                // HomeBlock receives the largest numOfTotal among all teasers through a static
                // setter, before any block is built.
                HomeBlock.setMaxNumber(maxNumberOf(teaserData));

                if (this.teaserList != null) {
                    // for type 4, add a spacer
                    if (SessionManager.getInstance().getServerType() == 4) {
                        final View spacerView = new View(getActivity());
                        final LinearLayout.LayoutParams spacerViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(6));
                        spacerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));

                        this.teaserList.addView(spacerView, spacerViewParams);
                    }

                    // teaserType picks the builder. Types 0, 4, 5, 11, 12 and 13 all share the
                    // grid user row, 8 and 9 share the paired photo row, and any type not listed
                    // adds nothing.
                    for (final HomeResponseData data : teaserData) {
                        switch (data.teaserType) {
                            case 0:
                            case 4:
                            case 5:
                            case 11:
                            case 12:
                            case 13:
                                this.teaserList.addView(buildUserRow(data));
                                break;
                            case 1:
                                this.teaserList.addView(buildLinkRow(data));
                                break;
                            case 2:
                                this.teaserList.addView(buildTagRow(data));
                                break;
                            case 3:
                                this.teaserList.addView(buildHorizontalUserRow(data));
                                break;
                            case 6:
                                this.teaserList.addView(buildEventRow(data));
                                break;
                            case 7:
                                this.teaserList.addView(buildCameraRow(data));
                                break;
                            case 8:
                            case 9:
                                this.teaserList.addView(buildUgcPairRow(data));
                                break;
                            case 10:
                                this.teaserList.addView(buildUgcRow(data));
                                break;
                            case 14:
                                this.teaserList.addView(buildActivityRow(data));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Works with the view tree as it is. If block is not a child of teaserList, h becomes the
     * height of all children and blockHeight stays 0.
     */
    public void scrollToBlock(final HomeBlock block) {
        int y = 0, h = 0;
        int blockHeight = 0;

        if (this.teaserList != null) {
            // h adds up the heights of the children above the block, and blockHeight is read when
            // the loop reaches the block.
            for (int i = 0; i < this.teaserList.getChildCount(); i++) {
                if (this.teaserList.getChildAt(i) != block) {
                    h += this.teaserList.getChildAt(i).getHeight();
                }

                if (this.teaserList.getChildAt(i) == block) {
                    blockHeight = this.teaserList.getChildAt(i).getHeight();
                    break;
                }
            }
        }

        // Takes the smaller of two targets: the block's bottom on the bottom of the visible area,
        // and the block's top just under the status text (0 on type 3 servers). Example: h 2000,
        // headerOffset 1700, blockHeight 400 and status height 80 give min(700, 1920) = 700.
        y = Math.min(h - (headerOffset - blockHeight)
                , h - (((SessionManager.getInstance().getServer() != null && SessionManager.getInstance().getServerType() == 3) ? 0 : statusText.getHeight()))
        );

        // A target above the current position does nothing; otherwise FlingRunner animates the
        // page to exactly y.
        if (y >= this.scrollY) {
            // only scroll downwards
            new FlingRunner().fling(y, 1);
        }
    }

    private void updateStatus(final SwitchView switchView) {
        // NOSTATUS leaves the previous arrow colour and text unchanged.
        if (switchView.getStatus() == SwitchView.Status.NOSTATUS) {
            return;
        }

        // The switch returns a colour resource id. The arrow receives the id as is, while the
        // status background is resolved through ContextCompat.
        final int color = switchView.getStatusColor();
        this.statusArrow.setColor(color);

        // statusText is null after onDestroy.
        if (this.statusText != null) {
            this.statusText.setBackgroundColor(ContextCompat.getColor(getContext(), color));
        }
        if (this.statusText != null) {
            this.statusText.setText(switchView.getStatusText());

        }
    }

    private void updateBulbVisibility() {
        if (this.bulbView != null) {
            // SHOWBULBNEW counts mode changes made while the bulb was showing. Below 4, type 1
            // always shows the bulb and other types show it only when the switch is in the RIGHT
            // state. INVISIBLE rather than GONE keeps the bulb's space in the layout.
            final int times = AppConfig.getPreferences().getInt("SHOWBULBNEW", 0);
            if (times < 4) {
                switch (SessionManager.getInstance().getServerType()) {
                    case 1:
                        this.bulbView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        if (switchView.getStatus() == SwitchView.Status.RIGHT) {
                            this.bulbView.setVisibility(View.VISIBLE);
                        } else {
                            this.bulbView.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            } else {
                this.bulbView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadPeopleList() {
        // Sends the list request through the inherited connector. It passes the normal and poke
        // column counts, the same two resources buildUserRow uses to lay out its rows.
        ChatCommands.loadUserList(connector, connector.nextRequestId(),
                getActivity().getResources().getInteger(R.integer.peoplelist_columncount),
                getActivity().getResources().getInteger(R.integer.peoplepokelist_columncount));
    }

    private void refreshHeader() {
        // Does nothing without a session user, so onStart before login leaves the header as it is.
        final User user = SessionManager.getInstance().getUser();

        if (user != null) {
            // The greeting string is used as a format with the nickname as its argument.
            this.hiText.setText(String.format(getString(R.string.home_hi), user.getNickname()));

            this.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The picture has three sources, tried in order: a promoted picture URL stored under
            // "ppu", downloaded in the background and shown only if a bitmap arrives; a pending
            // upload, shown through a lazily created ImageLoader; and the normal avatar.
            final String promotePicture = AppConfig.getPreferences().getString("ppu", "");

            if (!TextUtils.isEmpty(promotePicture)) {
                new ImageDownloader(promotePicture, new ImageDownloader.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        if (bitmap != null) {
                            profileImage.setImageBitmap(bitmap);
                        }
                    }
                });
            } else {
                // check for picture in upload
                final ContentObject pendingUpload = SessionManager.getInstance().getPendingUpload();
                if (pendingUpload != null) {
                    if (this.imageLoader == null) {
                        this.imageLoader = new ImageLoader();
                    }

                    this.imageLoader.display(pendingUpload, this.profileImage, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                } else {
                    UIUtils.showUserAvatar(user, this.profileImage, 2);
                }
            }

            // On type 4 servers the line under the greeting shows the user's own type with its
            // colour. If no flag is set, the text from the layout stays.
            if (SessionManager.getInstance().getServerType() == 4) {
                if (user.isGayActive()) {
                    whatText.setText(R.string.profile_gaytype1_me);
                    whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.green));
                } else if (user.isGayActivePassive()) {
                    whatText.setText(R.string.profile_gaytype2_me);
                    whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
                } else if (user.isGayPassive()) {
                    whatText.setText(R.string.profile_gaytype3_me);
                    whatText.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
                }
            }

            // switchView is null on type 4 servers, which get no status repaint.
            if (this.switchView != null) {
                this.switchView.refreshStatus();
                updateStatus(this.switchView);
            }
            updateBulbVisibility();

            updateBillingView(user);
            this.editProfileButton.setEnabled(true);

            // Order matters: the update or info box claims updateInfoLayout first, and
            // showRatePrompt only uses the layout when it is still GONE.
            updateInfoBox();
            showRatePrompt();
        }
    }

    private void updateInfoBox() {
        // "updinfo" holds the last acknowledged retryCount. When no value is stored yet, the
        // current one is recorded without showing anything, and a matching value also shows
        // nothing.
        final int lastUpdInfo = AppConfig.getPreferences().getInt("updinfo", 0);
        if (lastUpdInfo == 0) {
            AppConfig.saveInt("updinfo", AppConfig.retryCount);
        } else if (AppConfig.retryCount != lastUpdInfo) {
            // fallbackUrl takes precedence and gives the update prompt, and tokenPrefix gives a
            // plain info text. If both are empty nothing is shown and the stored value stays, so
            // the check repeats on the next refresh.
            if (!TextUtils.isEmpty(AppConfig.fallbackUrl)) {
                // show update prompt
                QuatschaApp.trackEvent("home", "showUpdateText", "", 0);
                ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_title)).setText(R.string.updateinfo_title_update);
                ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_text)).setText(AppConfig.fallbackUrl);
                // The OK button opens serverPath, and cancel hides the box and stores the current
                // retryCount, which keeps it hidden until retryCount changes again.
                this.updateInfoLayout.setVisibility(View.VISIBLE);

                final TextView updateOk = (TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_ok);
                updateOk.setText(R.string.updateinfo_action_update);
                updateOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final Uri uri = Uri.parse(AppConfig.serverPath);
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        QuatschaApp.trackEvent("home", "doUpdate", "", 0);
                    }
                });

                final View updateCancel = this.updateInfoLayout.findViewById(R.id.home_updateinfo_cancel);
                updateCancel.setVisibility(View.VISIBLE);
                updateCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        updateInfoLayout.setVisibility(View.GONE);
                        AppConfig.saveInt("updinfo", AppConfig.retryCount);
                        QuatschaApp.trackEvent("home", "cancelUpdate", "", 0);
                    }
                });
            } else if (!TextUtils.isEmpty(AppConfig.tokenPrefix)) {
                // show text
                QuatschaApp.trackEvent("home", "showInfoText", "", 0);
                ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_title)).setText(R.string.updateinfo_title_info);
                ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_text)).setText(AppConfig.tokenPrefix);
                // Here the OK button both hides the box and acknowledges the current retryCount.
                this.updateInfoLayout.setVisibility(View.VISIBLE);

                this.updateInfoLayout.findViewById(R.id.home_updateinfo_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        updateInfoLayout.setVisibility(View.GONE);
                        AppConfig.saveInt("updinfo", AppConfig.retryCount);
                        QuatschaApp.trackEvent("home", "okInfo", "", 0);
                    }
                });

                // AppConfig.isDebugMode is set to true right here, so the counting below runs at
                // most once while that flag stays true.
                if (!AppConfig.isDebugMode) {
                    // show info only for a few times
                    AppConfig.isDebugMode = true;
                    // The counter goes 0 to 1, 1 to 2, 2 to 3 and 3 to 4 on successive counted
                    // displays. On the fifth it is above 3, so the current retryCount is stored
                    // and the counter removed, and the info stops appearing without a tap.
                    final int count = AppConfig.getPreferences().getInt("updinfo_count", 0);
                    if (count > 3) {
                        AppConfig.saveInt("updinfo", AppConfig.retryCount);
                        AppConfig.removePreference("updinfo_count");
                    } else {
                        AppConfig.saveInt("updinfo_count", count + 1);
                    }
                }
            }
        }
    }

    private void showRatePrompt() {
        try {
            // The prompt runs only while the store link is enabled and "marketpop" has not been
            // cleared by a tap on rate now.
            if (AppConfig.showGooglePlayLink && AppConfig.getPreferences().getBoolean("marketpop", true)) {
                // show stores pop up if not rated yet and allowed
                final long ratePop = AppConfig.getPreferences().getLong("timetrate", 0);
                if (ratePop == 0) {
                    // save new time
                    AppConfig.saveLong("timetrate", System.currentTimeMillis() + 48L * 60 * 60 * 1000);
                } else if (ratePop < System.currentTimeMillis()) {
                    // "timetrate" is not moved when the prompt is shown, so it comes back on every
                    // header refresh until one of its buttons is tapped.
                    if (this.updateInfoLayout.getVisibility() == View.GONE) {
                        this.updateInfoLayout.setVisibility(View.VISIBLE);

                        ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_title)).setText(
                                getString(R.string.homepage_marketrating_title, getString(R.string.app_name)));
                        ((TextView) this.updateInfoLayout.findViewById(R.id.home_updateinfo_text)).setText(R.string.home_rateapp);

                        final Button rateNow = (Button) this.updateInfoLayout.findViewById(R.id.home_updateinfo_ok);
                        rateNow.setText(R.string.home_ratenow);
                        rateNow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + QuatschaApp.getAppContext().getPackageName()));
                                startActivity(intent);
                                // Clearing "marketpop" turns the prompt off for good.
                                AppConfig.saveBoolean("marketpop", false);
                                QuatschaApp.trackEvent("rateApp", "yes", "", 0);
                            }
                        });

                        final Button rateLater = (Button) this.updateInfoLayout.findViewById(R.id.home_updateinfo_cancel);
                        rateLater.setText(R.string.home_ratelater);
                        rateLater.setVisibility(View.VISIBLE);
                        rateLater.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                updateInfoLayout.setVisibility(View.GONE);

                                // The delay depends on how often the user chose later before: the
                                // first time 72 hours, the second 744 hours (31 days), and from
                                // the third on 168 hours (7 days). The counter is incremented
                                // after each choice.
                                final int counter = AppConfig.getPreferences().getInt("ratelatercount", 0);
                                if (counter == 0) {
                                    // first time, only 3 days
                                    AppConfig.saveLong("timetrate", System.currentTimeMillis() + 72L * 60 * 60 * 1000);
                                } else if (counter >= 2) {
                                    AppConfig.saveLong("timetrate", System.currentTimeMillis() + 168L * 60 * 60 * 1000);
                                } else {
                                    AppConfig.saveLong("timetrate", System.currentTimeMillis() + 744L * 60 * 60 * 1000);
                                }
                                QuatschaApp.trackEvent("rateApp", "later_" + counter, "", 0);
                                AppConfig.saveInt("ratelatercount", counter + 1);
                            }
                        });

                        final Button rateContact = (Button) this.updateInfoLayout.findViewById(R.id.home_updateinfo_contact);
                        rateContact.setVisibility(View.VISIBLE);
                        rateContact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                UIUtils.openCommunityInquiries(getContext(), true);
                                QuatschaApp.trackEvent("rateApp", "contact", "", 0);
                            }
                        });

                        QuatschaApp.trackEvent("rateApp", "show", "", 0);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure in this preference and view handling is only logged, so the header
            // refresh still completes.
            AppLog.error("", ex);
        }
    }

    private void updateBillingView(final User user) {
        // Changes nothing unless there is a user and BillingInfo reports purchases, so the crown
        // and hint keep their previous visibility.
        if (user != null && BillingInfo.hasPurchases()) {
            // Restricted users get the crown and no hint. Everyone else gets the clickable upgrade
            // hint, no crown and a hidden bulb.
            if (user.isRestricted()) {
                this.crownView.setVisibility(View.VISIBLE);
                this.premiumHint.setVisibility(View.GONE);
            } else {
                this.premiumHint.setVisibility(View.VISIBLE);
                this.premiumHint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        QuatschaApp.trackEvent("billing", "openBillingHome", "", 0);
                        UIUtils.openUpgrade(getActivity());
                    }
                });
                this.crownView.setVisibility(View.GONE);
                if (this.bulbView != null) {
                    this.bulbView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The first three children of teaserList are the fixed leading views and are kept.
     */
    private void clearTeasers() {
        if (this.teaserList != null) {
            final int count = this.teaserList.getChildCount();

            // Every removal shifts the next view into index 3, so removing at 3 count - 3 times
            // keeps exactly three. Example: 8 children give 5 removals.
            for (int i = 3; i < count; i++) {
                // skip header, clear the rest
                this.teaserList.removeViewAt(3);
            }
        }
    }

    private HomeBlock buildUserRow(final HomeResponseData data) {
        // Type 12 rows use the poke column count, and all other rows use the normal people count.
        final int columnCount = getActivity().getResources().getInteger(R.integer.peoplelist_columncount);
        final int itemSpacing = (int) getActivity().getResources().getDimension(R.dimen.peoplelistitem_spacing);
        final int margin = (int) getActivity().getResources().getDimension(R.dimen.peoplelistitem_margin);
        final int columns;

        if (data.teaserType == 12) {
            columns = getActivity().getResources().getInteger(R.integer.peoplepokelist_columncount);
        } else {
            columns = columnCount;
        }

        // imageSizeFull is the picture size and also takes away each item's inner margins, while
        // imageSize is the item's cell width. Example: a width of 1080, 3 columns, spacing 12 and
        // margin 8 give (1080 - 24 - 48 - 16) / 3 = 330 and (1080 - 24 - 16) / 3 = 346.
        final int imageSizeFull = ((UIUtils.getScreenWidth(getActivity()) - ((columns - 1) * itemSpacing) - (columns * 2 * margin) - (margin * 2)) / columns);
        final int imageSize = ((UIUtils.getScreenWidth(getActivity()) - ((columns - 1) * itemSpacing) - (margin * 2)) / columns);

        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        final LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundResource(R.color.background);

        // Builds a single row from the first `columns` items at most; with fewer items the row
        // stays short.
        for (int j = 0; j < columns * 1 && (0 * columns) + j < data.items.size(); j++) {
            final Object person = data.items.get((0 * columns) + j);

            final int marginLeft, marginRight;
            // The first cell gets the outer left margin, the last column gets the outer right
            // margin, and every other cell gets the item spacing on its right.
            if (j == 0) {
                marginLeft = margin;
            } else {
                marginLeft = 0;
            }

            if (j == columns - 1) {
                marginRight = margin;
            } else {
                marginRight = itemSpacing;
            }

            if (person instanceof User) {
                // The last constructor argument is 15 for type 12, 8 for type 5 and 6 otherwise.
                final PeopleListItemView userView = new PeopleListItemView(getActivity(), handler, imageSizeFull,
                        data.teaserType == 12 ? 15 :
                                (data.teaserType == 5 ? 8 : 6));
                userView.bindUser((User) person, false);
                userView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Because && binds tighter than ||, only type 5 items check billing
                        // feature 8 and only type 12 items check feature 13. A failed check stops
                        // the click before the profile opens.
                        if ((data.teaserType == 5 &&
                                !UIUtils.checkBillingFeature(8, getActivity(), getFragmentManager()))
                                || (data.teaserType == 12) &&
                                !UIUtils.checkBillingFeature(13, getActivity(), getFragmentManager())) {
                            return;
                        }

                        // Opens the profile within data.items, so the profile view gets the whole
                        // teaser list.
                        UIUtils.openProfileInList(getActivity(), userView.getUser().getUserId(), data.items);
                    }
                });

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(marginLeft, 0, marginRight, 0);
                row.addView(userView, params);
            } else {
                // Items that are not User objects are cast to ResponsePayload and shown as teaser
                // tiles.
                final PeopleListTeaserView listItem = new PeopleListTeaserView(getActivity(), imageSizeFull);
                listItem.setContent((ResponsePayload) person);
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final PeopleListTeaserView item = (PeopleListTeaserView) v;
                        // Identifier 8 opens home position 10 and identifier 9 opens position 11,
                        // both with CLEAR_TOP. Other identifiers do nothing.
                        switch (item.getUserListItem().identifier) {
                            case 8:
                                final Intent intent3 = new Intent(getActivity(), HomeActivity.class);
                                intent3.putExtra("a.c.homepos", 10);
                                intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent3);
                                break;
                            case 9:
                                final Intent intent4 = new Intent(getActivity(), HomeActivity.class);
                                intent4.putExtra("a.c.homepos", 11);
                                intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent4);
                                break;
                        }
                    }
                });

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(marginLeft, 0, marginRight, 0);
                row.addView(listItem, params);
            }
        }

        block.addBlockElement(row, false);

        // The more button appears only when the server reports more people than the row holds.
        // Example: 3 shown of a total of 25.
        if (data.items.size() < data.numOfTotal) {
            block.addBlockElement(createActionButton(data), true);
        }

        // The first type 12 block built takes the request and clears it. If the reply has no type
        // 12 block, the flag stays set for a later reply.
        if (this.pendingUpdate && (data.teaserType == 12)) {
            block.expand();
            this.pendingUpdate = false;
        }

        return block;
    }

    private HomeBlock buildEventRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        // Every item is cast to RoomInfo, and the more button follows only when the total is
        // larger than the number shown.
        for (final Object event : data.items) {
            final ChatRoomTeaserView2 teaser2 = new ChatRoomTeaserView2(getActivity(), R.color.black);
            teaser2.bindRoom((RoomInfo) event, handler);
            block.addBlockElement(teaser2, true);
        }
        if (data.items.size() < data.numOfTotal) {
            block.addBlockElement(createActionButton(data), true);
        }
        return block;
    }

    private HomeBlock buildTagRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        for (final Object event : data.items) {
            final ChatRoomTeaserView teaser = new ChatRoomTeaserView(getActivity());
            teaser.bind(getActivity(), (RoomInfo) event, data.color);
            block.addBlockElement(teaser, true);
        }
        // Tag rows always get a more button, whatever the total.
        block.addBlockElement(createActionButton(data), true);
        return block;
    }

    private HomeBlock buildCameraRow(final HomeResponseData data) {
        // The camera teaser has no items. It shows the edit profile area with a picture picker and
        // never gets a more button.
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color,
                R.drawable.content_edit_overlay, data.teaserType);
        final LinearLayout editProfileContainerView = (LinearLayout) block.findViewById(R.id.homeblock_teaser_editprofile);
        editProfileContainerView.setVisibility(View.VISIBLE);
        // Removes any fragment tagged "camdia" through the inherited removeFragment before the
        // picker is set up again.
        removeFragment("camdia");

        UIUtils.setupProfilePicPicker(this, (QuatschaImageView) editProfileContainerView.findViewById(R.id.homeblick_noimage));
        return block;
    }

    @SuppressWarnings("unchecked")
    private HomeBlock buildHorizontalUserRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);
        final HorizontalListView horizontalListView = (HorizontalListView) block.findViewById(R.id.homeblock_teaser_horizontallist);
        horizontalListView.setVisibility(View.VISIBLE);

        final UserListLargeAdapter adapter = new UserListLargeAdapter(getActivity(), this.connector, false);
        adapter.clearUsers();

        // The raw cast treats every item as a User, and a wrong type only shows up when the loop
        // reads it.
        for (final User user : (ArrayList<User>) (ArrayList) data.items) {
            adapter.addUser(user);
        }
        adapter.notifyDataSetChanged();

        horizontalListView.setAdapter(adapter);
        // The list's item sizes come from the adapter, so items and spacers measure the same in
        // both.
        horizontalListView.setItemSizes(adapter.getImageSizeWithMargin(), adapter.getSpacerWidth());

        horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long id) {
                try {
                    // The click id is used as the index into the adapter's users, and any failure
                    // is logged instead of crashing the click.
                    UIUtils.openProfileInList(getActivity(), adapter.getUser((int) id).getUserId(), adapter.getUsers());
                } catch (final Exception ex) {
                    AppLog.error("", ex);
                }
            }
        });
        return block;
    }

    private HomeBlock buildLinkRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        for (final Object item : data.items) {
            final MessageThreadRow row = new MessageThreadRow(getActivity(), handler);
            row.bind((UserRecord) item);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The click handler reads the row's UserRecord from the view tag. Room
                    // listings open the group, and all other records open a private message.
                    final UserRecord record = (UserRecord) v.getTag();
                    if (record.isRoomListing()) {
                        UIUtils.openGroup(getActivity(), record.getRoomId());
                    } else {
                        UIUtils.openPrivateMessage(getActivity(), record.getRoomId(), false, false, null);
                    }
                }
            });

            block.addBlockElement(row, false);
        }
        block.addBlockElement(createActionButton(data), true);
        return block;
    }

    @SuppressWarnings("unchecked")
    private HomeBlock buildUgcPairRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        final ArrayList<UGCContent> content1 = new ArrayList<>();
        final ArrayList<UGCContent> content2 = new ArrayList<>();
        // Items are split into at most two groups. An item joins group 1 when group 1 is empty or
        // its sequence and score match the last item in group 1; otherwise it joins group 2 under
        // the same rule. Items matching neither group are dropped. Example: A(5,1), A(5,1),
        // B(7,2), C(9,3) puts both A items in group 1, B in group 2 and drops C.
        UGCContent lastGroup1 = null, lastGroup2 = null;

        for (final UGCContent content : (ArrayList<UGCContent>) (ArrayList) data.items) {

            if (content1.size() == 0 || lastGroup1 == null || (content.getSequence() == lastGroup1.getSequence() && content.getScore() == lastGroup1.getScore())) {
                content1.add(content);
                lastGroup1 = content;
            } else if (content2.size() == 0 || lastGroup2 == null || (content.getSequence() == lastGroup2.getSequence() && content.getScore() == lastGroup2.getScore())) {
                content2.add(content);
                lastGroup2 = content;
            }
        }

        if (lastGroup1 != null) {
            final User ugcUser1 = new User();
            ugcUser1.setUserId(lastGroup1.getSequence());
            ugcUser1.setProfileImage(lastGroup1.getOrderIndex());
            ugcUser1.setSex(lastGroup1.getSex());

            final NewsPhotosView photoView = new NewsPhotosView(getActivity());
            // The photo width is the screen width minus four half margins, and the rows in this
            // file use the same width.
            photoView.bindNewsPhotos(getActivity(), handler, UIUtils.getScreenWidth(getActivity()) - getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4, ugcUser1, content1, 0, null);
            block.addBlockElement(photoView, true);
        }

        if (lastGroup2 != null) {
            final User ugcUser2 = new User();
            ugcUser2.setUserId(lastGroup2.getSequence());
            ugcUser2.setProfileImage(lastGroup2.getOrderIndex());
            ugcUser2.setSex(lastGroup2.getSex());

            final NewsPhotosView photoView = new NewsPhotosView(getActivity());
            photoView.bindNewsPhotos(getActivity(), handler, UIUtils.getScreenWidth(getActivity()) - getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4, ugcUser2, content2, 0, null);
            block.addBlockElement(photoView, true);
        }

        block.addBlockElement(createActionButton(data), true);
        return block;
    }

    @SuppressWarnings("unchecked")
    private HomeBlock buildUgcRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        final ArrayList<UGCContent> items = new ArrayList<>();
        // Copies the raw items into a typed list. data.flags goes to the photo view, and no owning
        // user is passed.
        for (final UGCContent content : (ArrayList<UGCContent>) (ArrayList) data.items) {
            items.add(content);
        }

        final NewsPhotosView photoView = new NewsPhotosView(getActivity());
        photoView.bindNewsPhotos(getActivity(), handler, UIUtils.getScreenWidth(getActivity()) - getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin_half) * 4, null, items, data.flags, null);
        block.addBlockElement(photoView, true);
        block.addBlockElement(createActionButton(data), true);
        return block;
    }

    private HomeBlock buildActivityRow(final HomeResponseData data) {
        final HomeBlock block = new HomeBlock(getActivity(), this, data.numOfTotal, data.title, data.color, 0, data.teaserType);

        for (final Object row : data.items) {
            final ActivityEventTeaserView activityView = new ActivityEventTeaserView(getContext());
            // Every item is cast to ActivityEvent. The more button always follows the rows.
            activityView.bind((ActivityEvent) row, true);
            block.addBlockElement(activityView, true);
        }
        block.addBlockElement(createActionButton(data), true);
        return block;
    }

    private Button createActionButton(final HomeResponseData data) {
        // teaserType and flags are copied into finals for the click listener.
        final int teaserType = data.teaserType;

        // The button is created through a ContextThemeWrapper so that it takes the WhiteButton
        // style.
        final Button button = new android.support.v7.widget.AppCompatButton(new ContextThemeWrapper(getContext(), R.style.WhiteButton));
        button.setText(data.more);
        button.setAllCaps(false);
        button.setTextColor(data.color - 16777216);
        final int extraFlags = data.flags;

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each teaser type opens HomeActivity at a fixed home position, types 8, 9 and 10
                // also pass a category id, and type 14 opens the event tab. Type 7 and unlisted
                // types do nothing.
                switch (teaserType) {
                    case 7:
                        // ignore here
                        break;
                    case 2:
                        final Intent intent = new Intent(getActivity(), HomeActivity.class);
                        intent.putExtra("a.c.homepos", 2);
                        getActivity().startActivity(intent);
                        break;
                    case 6:
                        final Intent intent1 = new Intent(getActivity(), HomeActivity.class);
                        intent1.putExtra("a.c.homepos", 3);
                        getActivity().startActivity(intent1);
                        break;
                    case 0:
                        final Intent intentGirls1 = new Intent(getActivity(), HomeActivity.class);
                        intentGirls1.putExtra("a.c.homepos", 12);
                        getActivity().startActivity(intentGirls1);
                        break;
                    case 11:
                        final User user = SessionManager.getInstance().getUser();
                        // Type 11 opens position 11 by default. On type 1 servers a user whose
                        // profile type bits are not 393216 gets position 10, and with no session
                        // user it is also 10.
                        int newsTab = 11;

                        if (user != null) {
                            switch (SessionManager.getInstance().getServerType()) {
                                case 1:
                                    if (user.getProfileTypeBits() != 393216) {
                                        newsTab = 10;
                                    }
                                    break;
                                default:
                                    newsTab = 11;
                                    break;
                            }
                        } else {
                            newsTab = 10;
                        }

                        final Intent intentGirls2 = new Intent(getActivity(), HomeActivity.class);
                        intentGirls2.putExtra("a.c.homepos", newsTab);
                        getActivity().startActivity(intentGirls2);
                        break;
                    case 4:
                        final Intent intentReview = new Intent(getActivity(), HomeActivity.class);
                        intentReview.putExtra("a.c.homepos", 13);
                        getActivity().startActivity(intentReview);
                        break;
                    case 12:
                        final Intent intentmeet = new Intent(getActivity(), HomeActivity.class);
                        intentmeet.putExtra("a.c.homepos", 17);
                        getActivity().startActivity(intentmeet);
                        break;
                    case 5:
                        final Intent intentim = new Intent(getActivity(), HomeActivity.class);
                        intentim.putExtra("a.c.homepos", 14);
                        getActivity().startActivity(intentim);
                        break;
                    case 1:
                        final Intent intentLinks = new Intent(getActivity(), HomeActivity.class);
                        intentLinks.putExtra("a.c.homepos", 5);
                        getActivity().startActivity(intentLinks);
                        break;
                    case 8:
                        final Intent profileIntent = new Intent(getActivity(), HomeActivity.class);
                        profileIntent.putExtra("a.c.homepos", 4);
                        profileIntent.putExtra("a.c.categoryid", -1009);
                        getActivity().startActivity(profileIntent);
                        break;
                    case 9:
                        final Intent publicIntent = new Intent(getActivity(), HomeActivity.class);
                        publicIntent.putExtra("a.c.homepos", 4);
                        publicIntent.putExtra("a.c.categoryid", -1012);
                        getActivity().startActivity(publicIntent);
                        break;
                    case 10:
                        final Intent userIntent = new Intent(getActivity(), HomeActivity.class);
                        userIntent.putExtra("a.c.homepos", 4);
                        // Type 10 passes the teaser's flags as the category id, while 8 and 9 use
                        // fixed ids.
                        userIntent.putExtra("a.c.categoryid", extraFlags);
                        getActivity().startActivity(userIntent);
                        break;
                    case 13:
                        final Intent intentRanking = new Intent(getActivity(), HomeActivity.class);
                        intentRanking.putExtra("a.c.homepos", 18);
                        getActivity().startActivity(intentRanking);
                        break;
                    case 14:
                        UIUtils.openEventTab(getContext(), 0);
                        break;
                }
            }
        });

        return button;
    }

    private int maxNumberOf(final ArrayList<HomeResponseData> data) {
        // An empty list gives 0. Example: totals 12, 40 and 7 give 40.
        int max = 0;
        for (final HomeResponseData teaser : data) {
            max = (teaser.numOfTotal > max ? teaser.numOfTotal : max);
        }

        return max;
    }

    private void uploadContent(final ContentObject object) {
        // A null object is ignored. Otherwise it is marked selected with state 2 and album id -2
        // and sent alone to UploadService in the "a.c.ucontent" list.
        if (object != null) {
            object.selected = true;
            object.state = 2;
            object.albumId = -2;

            final ArrayList<ContentObject> list = new ArrayList<>(1);
            list.add(object);

            final Intent intent = new Intent(getActivity(), UploadService.class);
            intent.putParcelableArrayListExtra("a.c.ucontent", list);
            getActivity().startService(intent);
        }
    }

    private void sendInvite() {
        final String inviteTitle = getString(R.string.homeactivity_invite);
        final String inviteMessage = getString(R.string.home_invite_message, getString(R.string.app_name));

        final HashMap<String, String> properties = new HashMap<>(1);
        // The inviter referral parameter is the session user id written as a string.
        properties.put("inviter", "" + SessionManager.getInstance().getUserId());

        final Intent invitationIntent = new AppInviteInvitation.IntentBuilder(inviteTitle)
                .setMessage((CharSequence) inviteMessage)
                .setDeepLink(SessionManager.getInstance().getServer().inviteLink)
                .setAdditionalReferralParameters(properties)
                .build();

        // The request code 6546 must match the check in onActivityResult.
        startActivityForResult(invitationIntent, 6546);
    }

    /**
     * Animates scrollView to a target Y by posting itself on each animation frame until the
     * OverScroller finishes.
     */
    private class FlingRunner implements Runnable {

        private OverScroller scroller;
        private int currY;

        public FlingRunner() {
            final LinearInterpolator li = new LinearInterpolator();
            // The linear interpolator keeps the animated speed even instead of easing.
            this.scroller = new OverScroller(getActivity(), li);
        }

        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {

                this.currY = scroller.getCurrY();

                // scrollView is nulled in onDestroy, and a null check here ends the animation
                // without posting again.
                if (scrollView != null) {
                    scrollView.scrollTo(0, this.currY);
                    scrollView.postOnAnimation(this);
                }
            }
        }

        public boolean fling(final int topEdge, final int velocityY) {
            if (scrollView != null) {
                // Setting both the lower and the upper bound to topEdge makes the scroller settle
                // exactly on the target. The velocity is velocityY × 3500 × 1.5, which is 5250 for
                // the 1 passed by scrollToBlock, with 25px of overscroll allowed.
                scroller.fling(0, scrollView.getScrollY(), 0, (int) (velocityY * 3500 * 1.5), 0, 0, topEdge, topEdge, 25, 25);
                scrollView.postOnAnimation(this);
            }

            // Always returns true, even when scrollView is null and nothing was started.
            return true;
        }
    }
}
