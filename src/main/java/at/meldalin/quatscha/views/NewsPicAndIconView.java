/*
 * Renders one news-feed entry: an 88dp picture (a user's avatar or the server's image), formatted
 * text, a relative time, an optional menu icon and an optional action button. A caller calls bind
 * or bindWithAction with a mode from 0 to 10 and an action type. The mode picks the icon from
 * actionIconResIds, the layout changes, and whether the title and body come from textParams. The
 * action type picks what the button does and, for types 4 to 9, what the text and time views do on
 * click. The icon opens showItemMenu, a popup whose items depend on the same mode, and modes 1, 3
 * and 7 gate the avatar, the profile and the menu actions behind billing features 10, 23 and 24.
 */
package at.meldalin.quatscha.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CreateActivityEventActivity;
import at.meldalin.quatscha.activities.InformationDetailActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.ConnectionHelper;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;

import java.util.ArrayList;

public class NewsPicAndIconView extends LinearLayout {

    // Action icon per news mode, 0 means no icon
    static int [] actionIconResIds = {
        R.drawable.nd_ic_menu_messages,
        R.drawable.card_selector,
        R.drawable.card_selector,
        R.drawable.card_selector,
        0,
        0,
        0,
        R.drawable.card_selector,
        0,
        0,
        R.drawable.card_selector
    };

    private QuatschaImageView picView;
    private TextView timeView;
    private TextView textView;
    private TextView titleView;
    private ImageView iconView;
    /**
     * Inflating with this view as the attaching root returns this view itself, so rootView is the
     * same object as this; adjustBoxTopMargin uses it to find the box.
     */
    protected View rootView;
    protected View bottomSeparator;
    /**
     * Mode of the most recent bind. The popup's billing check reads this field rather than the
     * mode passed to showItemMenu, so the two agree only while the view is not rebound between
     * opening the menu and clicking an item.
     */
    private int mode;
    private Button actionButton;

    public NewsPicAndIconView(final Context context) {
        super(context);
        initViews(context);
    }

    public NewsPicAndIconView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NewsPicAndIconView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void initViews(final Context context) {
        // Every lookup below depends on this inflate having attached the children of
        // view_newspicandicon.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_newspicandicon, this);
        picView = (QuatschaImageView) rootView.findViewById(R.id.newspicandicon_pic);
        timeView = (TextView) rootView.findViewById(R.id.newspicandicon_time);
        this.bottomSeparator = rootView.findViewById(R.id.newspicandicon_bottomseparator);
        iconView = (ImageView) rootView.findViewById(R.id.newspicandicon_icon);
        textView = (TextView) rootView.findViewById(R.id.newspicandicon_text);
        titleView = (TextView) rootView.findViewById(R.id.newspicandicon_title);
        actionButton = (Button) rootView.findViewById(R.id.newspicandicon_actionbutton);

        setOrientation(VERTICAL);
    }

    /**
     * Binds an entry with no action button: it forwards null button text and action type 0, which
     * hides the button in bindWithAction, and passes the String content id through the Object
     * parameter.
     */
    public void bind(final Context context, final ConnectionHelper connectionHelper, final Handler threadHandler, final int mode,
            final int textRessourceId, final String[] textParams, final long contentTime, final User user,
            final ArrayList<UGCContent> contentList, final String contentID, final int eventCategory) {
        bindWithAction(context, connectionHelper, threadHandler, mode, textRessourceId, textParams, contentTime, user, null,
                0, contentList, contentID, eventCategory);
    }

    /**
     * Fills every child view for one entry. Mode must be 0 to 10, the length of actionIconResIds,
     * or the icon lookup throws ArrayIndexOutOfBoundsException. Context must be a FragmentActivity
     * for the billing-gated click paths, which cast it. contentID must be a String for action
     * types 1 and 3 and an Integer for types 4 to 6. The order of steps matters because later
     * steps overwrite earlier ones: modes 4 to 6 and 8 to 10 replace the resource text, and action
     * types 4 to 9 replace the profile listener on the text and time views.
     */
    public void bindWithAction(final Context context, final ConnectionHelper connectionHelper, final Handler threadHandler,
            final int mode, final int textRessourceId, final String[] textParams, final long contentTime, final User user,
            String actionButtonText, final int actionType, final ArrayList<UGCContent> contentList, final Object contentID,
            final int eventCategory) {
        this.mode = mode;
        this.picView.setThreadHandler(threadHandler);
        this.picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Converts 88 density-independent pixels to physical pixels for the square picture,
        // truncated by the int cast; at density 2.0 this is 176, and at 1.5 it is 132.
        int ddp = (int) (88 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density);
        this.picView.setInitialHeight(ddp);
        this.picView.setInitialWidth(ddp);
        this.picView.setImageFitType(1);
        if (user != null) {
            int profileVisible = View.VISIBLE;
            // Hide the avatar if the billing feature for this mode is not available
            boolean[] fadeEffects = new boolean[1];
            // Modes 1, 3 and 7 each tie the avatar to their own billing feature (10, 23 and 24).
            // Without it the avatar is made INVISIBLE, which keeps its space in the layout, unlike
            // GONE. This check passes no context or fragment manager.
            if (mode == 1 && !UIUtils.checkBillingFeature(10, null, null, fadeEffects)) {
                profileVisible = View.INVISIBLE;
            }
            if (mode == 3 && !UIUtils.checkBillingFeature(23, null, null, fadeEffects)) {
                profileVisible = View.INVISIBLE;
            }
            if (mode == 7 && !UIUtils.checkBillingFeature(24, null, null, fadeEffects)) {
                profileVisible = View.INVISIBLE;
            }
            UIUtils.showUserAvatar(user, picView, 1, profileVisible);
        } else {
            // InitialM Picture bei Newsmeldungen
            if (SessionManager.getInstance().getServer() != null) {
                // Without a user the picture shows the current server's image resource; if no
                // server is set, the picture is left unchanged.
                this.picView.setImageResource(SessionManager.getInstance().getServer().getImageRes());
            }
        }
        if (user != null) {
            // One listener serves the picture, text and time views. At click time it repeats the
            // same mode and feature checks, now with the activity and its fragment manager, and
            // opens the profile only if each check that applies passes; modes other than 1, 3 and
            // 7 open it directly.
            OnClickListener profileClickListener = new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if ((mode != 1 || UIUtils.checkBillingFeature(10, context, ((FragmentActivity) context).getSupportFragmentManager(),
                            new boolean[0]))
                            && (mode != 3 || UIUtils.checkBillingFeature(23, context, ((FragmentActivity) context).getSupportFragmentManager(),
                                    new boolean[0]))
                            && (mode != 7 || UIUtils.checkBillingFeature(24, context, ((FragmentActivity) context).getSupportFragmentManager(),
                                    new boolean[0]))) {
                        UIUtils.openProfile(context, user.getUserId());
                    }
                }
            };
            this.picView.setOnClickListener(profileClickListener);
            textView.setOnClickListener(profileClickListener);
            timeView.setOnClickListener(profileClickListener);
        }
        // For mode 1 without feature 10, the raw resource string is shown without its format
        // arguments, so the bolded values from textParams do not appear.
        if (mode == 1 && !UIUtils.checkBillingFeature(10, null, null, new boolean[1])) {
            textView.setText(textRessourceId);
        } else {
            // A zero resource id leaves the text unchanged here; textParams must be non-null
            // whenever the id is positive.
            if (textRessourceId > 0) {
                String[] htmlParams = new String[textParams.length];
                for (int i = 0; i < textParams.length; i++) {
                    // Each parameter is HTML-escaped before it is bolded, so user text cannot add
                    // markup. For example "A&B" becomes "<b>A&amp;B</b>", and a null entry becomes
                    // "<b>null</b>".
                    htmlParams[i] = "<b>" + (textParams[i] == null ? null : TextUtils.htmlEncode(textParams[i])) + "</b>";
                }
                // The resource string is used as a format pattern with the bolded parameters as
                // its arguments, and the result is parsed as HTML into styled text. For example, a
                // pattern such as "%1$s liked your photo" with "Ann" shows Ann in bold followed by
                // the rest.
                Spanned convertHtml = Html.fromHtml(context.getResources().getString(textRessourceId, (Object[]) htmlParams));
                textView.setText(convertHtml);
            }
        }
        if (contentTime != 0) {
            timeView.setVisibility(VISIBLE);
            // Android formats the time relative to now with minute resolution and switches to an
            // absolute date once the time lies more than a week away.
            timeView.setText(DateUtils.getRelativeDateTimeString(context, contentTime, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
        } else {
            // Shown again by a later bind with a real time.
            timeView.setVisibility(GONE);
        }
        // A zero entry hides the icon. Only modes 0, 1, 2, 3, 7 and 10 have nonzero entries, and
        // these are the modes that showItemMenu handles.
        if (actionIconResIds[mode] > 0) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(actionIconResIds[mode]);
            // The listener captures this bind's arguments, so the menu acts on the user and
            // content list given here.
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showItemMenu(v, connectionHelper, context, user, contentList, mode, eventCategory);
                }
            });
        } else {
            iconView.setVisibility(GONE);
        }
        // The icon's parent must be a RelativeLayout for this cast to succeed. The vertical
        // centering rule and the hidden separator set in the switch below are not reset by a later
        // bind with another mode. The title, by contrast, is hidden first every time and shown
        // again only for the modes that use it.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
        titleView.setVisibility(GONE);
        switch (mode) {
            case 0:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case 1:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case 2:
                bottomSeparator.setVisibility(GONE);
                break;
            case 3:
            case 7:
                bottomSeparator.setVisibility(GONE);
                break;
            case 4:
            case 5:
            case 6:
            case 8:
            case 10:
                // Modes 4, 5, 6, 8 and 10 treat textParams as a title and a body, so it needs at
                // least two entries. Index 0 is title HTML and index 1 is body HTML with
                // emoticons, and the body replaces the resource text set above. If parsing or the
                // Spannable cast fails, the raw string is shown and the error is logged.
                titleView.setVisibility(VISIBLE);
                try {
                    titleView.setText(UIUtils.fromHtmlCompat(textParams[0]));
                } catch (Exception e) {
                    titleView.setText(textParams[0]);
                    AppLog.error("", e);
                }
                bottomSeparator.setVisibility(GONE);
                // Mode 8 is the only one of these modes without clickable web and email links.
                if (mode != 8) {
                    textView.setAutoLinkMask(Linkify.WEB_URLS|Linkify.EMAIL_ADDRESSES);
                    textView.setLinksClickable(true);
                }
                try {
                    textView.setText(UIUtils.replaceEmoticonsWithImages(getContext(), (Spannable) UIUtils.fromHtmlCompat(textParams[1])));
                } catch (Exception e) {
                    textView.setText(textParams[1]);
                    AppLog.error("", e);
                }
                break;
            // Mode 9 keeps the title hidden and only replaces the body with textParams[1].
            case 9:
                bottomSeparator.setVisibility(GONE);
                try {
                    textView.setText(UIUtils.replaceEmoticonsWithImages(getContext(), (Spannable) UIUtils.fromHtmlCompat(textParams[1])));
                } catch (Exception e) {
                    textView.setText(textParams[1]);
                    AppLog.error("", e);
                }
                break;
        }
        // When a title is shown and there is no action button, the time view gets a top margin of
        // half the element margin.
        if (titleView.getVisibility() == VISIBLE && actionType == 0) {
            ((ViewGroup.MarginLayoutParams) timeView.getLayoutParams()).topMargin =
                    context.getResources().getDimensionPixelSize(R.dimen.element_margin_half);
        }
        // With action type 0 the button is hidden but still receives the text, which is null when
        // the call comes through bind.
        actionButton.setVisibility(actionType == 0 ? GONE : VISIBLE);
        actionButton.setText(actionButtonText);
        switch (actionType) {
            case 1:
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // Action type 1 treats contentID as a URL string and opens it in the
                        // in-app information screen under the survey title. A non-null device
                        // label is appended to the URL directly, with no separator.
                        String hrefStr = (String) contentID;

                        // Add the device label to the url, if supplied
                        if(AppConfig.deviceLabel != null)
                            hrefStr += AppConfig.deviceLabel;

                        Intent intent = new Intent(context, InformationDetailActivity.class);
                        intent.putExtra("at.meldalin.quatscha.activities.intent_info_url", hrefStr);
                        intent.putExtra("a.c.q.a.i_i_t", context.getString(R.string.info_survey));
                        context.startActivity(intent);
                        QuatschaApp.trackEvent("news", "surveyclick", "", 0);
                    }
                });
                break;
            case 2:
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        UIUtils.openSettingsDefault(context);
                    }
                });
                break;
            case 3:
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Action type 3 passes the contentID string as a URI to any app that can
                        // view it, then tracks a blog click.
                        String url = (String) contentID;
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        context.startActivity(i);
                        QuatschaApp.trackEvent("news", "blogclick", "", 0);
                    }
                });
                break;
            case 4:
                // Action types 4, 5 and 6 differ only in the tab number passed to openEventTab (2,
                // 1 and 3), with contentID as the only event id; type 7 opens tab 0 with no ids.
                // Each of types 4 to 9 puts its listener on the button, the text and the time,
                // replacing the profile listener set earlier on the text and time views.
                OnClickListener onClickListener1 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // contentID must be a non-null Integer here; a null would throw a
                        // NullPointerException when unboxed into the array.
                        Integer eventId = (Integer) contentID;
                        UIUtils.openEventTab(context, 2, new int []{eventId});
                    }
                };
                actionButton.setOnClickListener(onClickListener1);
                textView.setOnClickListener(onClickListener1);
                timeView.setOnClickListener(onClickListener1);
                break;
            case 5:
                OnClickListener onClickListener2 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer eventId = (Integer) contentID;
                        UIUtils.openEventTab(context, 1, new int []{eventId});
                    }
                };
                actionButton.setOnClickListener(onClickListener2);
                textView.setOnClickListener(onClickListener2);
                timeView.setOnClickListener(onClickListener2);
                break;
            case 6:
                OnClickListener onClickListener3 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Integer eventId = (Integer) contentID;
                        UIUtils.openEventTab(context, 3, new int []{eventId});
                    }
                };
                actionButton.setOnClickListener(onClickListener3);
                textView.setOnClickListener(onClickListener3);
                timeView.setOnClickListener(onClickListener3);
                break;
            case 7:
                OnClickListener onClickListener4 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.openEventTab(context, 0, new int[0]);
                    }
                };
                actionButton.setOnClickListener(onClickListener4);
                textView.setOnClickListener(onClickListener4);
                timeView.setOnClickListener(onClickListener4);
                break;
            case 8:
                OnClickListener onClickListener5 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Creation is refused when getCurrentCategory returns a positive value
                        // that countUnread has reached. For example, 3 and 3 shows the red limit
                        // notice with the count and tracks the event, while 3 and 2, or 0 with any
                        // count, goes on to the creation screen.
                        int parentCount = ActivityEventCache.getCurrentCategory();
                        if (parentCount > 0 && parentCount <= ActivityEventCache.countUnread()) {
                            // Show error message
                            InAppNotificationView.InAppNotifier.showRed(context.getString(R.string.activityevent_maxerror, ActivityEventCache.countUnread()));
                            QuatschaApp.trackEvent("activityevent", "startCreate_maxReached_news", "", 0);
                            return;
                        }

                        // Starts the creation screen with this bind's eventCategory as an extra.
                        Intent pvintent = new Intent(NewsPicAndIconView.this.getContext(), CreateActivityEventActivity.class);
                        pvintent.putExtra("a.c.ecat", eventCategory);
                        context.startActivity(pvintent);
                        QuatschaApp.trackEvent("activityevent", "startCreate_news", "", 0);
                    }
                };
                actionButton.setOnClickListener(onClickListener5);
                textView.setOnClickListener(onClickListener5);
                timeView.setOnClickListener(onClickListener5);
                break;
            case 9:
                OnClickListener onClickListener6 = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        UIUtils.openCommunityInquiries(context, true);
                    }
                };
                actionButton.setOnClickListener(onClickListener6);
                textView.setOnClickListener(onClickListener6);
                timeView.setOnClickListener(onClickListener6);
                break;
            case 10:
                actionButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Action type 10 opens a private message only when a user was bound, and
                        // unlike types 4 to 9 it leaves the text and time listeners as they are.
                        if (user != null) {
                            UIUtils.openPrivateMessage(context, user.getUserId(), false, false, "");
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Builds and shows a popup anchored at the tapped icon. Every mode that adds items needs a
     * non-null bound user, since both the items and their actions read its id, its hidden flag and
     * its marked flag.
     */
    public void showItemMenu(final View v, final ConnectionHelper connectionHelper, final Context context, final User user,
            final ArrayList<UGCContent> contentList, final int mode, final int eventCategory) {
        PopupMenu yourMenu = new PopupMenu(context, v);

        Menu menu = yourMenu.getMenu();
        switch (mode) {
            case 0:
                // Mode 0 opens the private message straight away instead of adding any item.
                UIUtils.openPrivateMessage(getContext(), user.getUserId(), false, true, null);
                break;
            case 1:
            case 3:
            case 7:
            case 10:
                // Modes 1, 3, 7 and 10 offer a message and the profile, then one of block or
                // unblock chosen by the hidden flag, and one of add or remove friend chosen by the
                // marked flag.
                menu.add(
                        0,
                        R.id.peopleListMenu_privMsg,
                        0,
                        R.string.entermsg_title_whisper);
                menu.add(
                        0,
                        R.id.newsPicAndIcon_openProfile,
                        0,
                        R.string.teaser_openprofile);

                // Show block / remove block menu
                if (user.isHidden()) {
                    menu.add(
                            0,
                            R.id.newsPicAndIcon_unblock,
                            0,
                            R.string.cmd_unblock);
                } else {
                    menu.add(
                            0,
                            R.id.newsPicAndIcon_block,
                            0,
                            R.string.cmd_block);
                }

                // Show add / remove friend menu
                if (user.isMarked()) {
                    menu.add(
                            0,
                            R.id.newsPicAndIcon_removeasfriend,
                            0,
                            R.string.chatroom_removefriend);
                } else {
                    menu.add(
                            0,
                            R.id.newsPicAndIcon_addasfriend,
                            0,
                            R.string.chatroom_addfriend);
                }
                break;
            case 2:
                // Mode 2 offers a message, the profile, and the album built from the first content
                // item.
                menu.add(0, R.id.peopleListMenu_privMsg, 0, R.string.entermsg_title_whisper);
                menu.add(0, R.id.newsPicAndIcon_openProfile, 0, R.string.teaser_openprofile);
                menu.add(0, R.id.newsPicAndIcon_openAlbum, 0, R.string.teaser_openalbum);
                break;
        }
        // Returning false leaves the item click unhandled, and returning true marks it handled.
        yourMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Check billing
                if ((NewsPicAndIconView.this.mode == 1 && !UIUtils.checkBillingFeature(10, context, ((FragmentActivity) context)
                        .getSupportFragmentManager(), new boolean[0]))
                        || (NewsPicAndIconView.this.mode == 3 && !UIUtils.checkBillingFeature(23, context,
                                ((FragmentActivity) context).getSupportFragmentManager(), new boolean[0]))
                        || (NewsPicAndIconView.this.mode == 7 && !UIUtils.checkBillingFeature(24, context,
                                ((FragmentActivity) context).getSupportFragmentManager(), new boolean[0]))) {
                    return false;
                } else if (BillingInfo.isSubscribed()) {
                    QuatschaApp.trackEvent("billing", "openBillingMenuCheckBilling", "", 0);
                    UIUtils.openUpgrade(getContext(), new boolean[0]);
                    return false;
                }
                if (item.getItemId() == R.id.newsPicAndIcon_reportContent) {
                    UGCContent content = contentList.get(0);
                    String title = getResources().getString(R.string.cmd_report_popup) + " LiveContent " + content.getContentId() + " - " + content.getCaption();
                    int noticeId = R.string.manageimage_notifypic;
                    if (content.hasPreview()) {
                        noticeId = R.string.manageimage_notifyvideo;
                    }
                    OptionsBuilder options = new OptionsBuilder().setCancelable(false).setReportedUserId(content.getSequence()).setName(title)
                            .setTitle(getResources().getString(noticeId))
                            .setContentId(content.getContentId());
                    options.contentType = content.getType().getValue();
                    DialogUtils.showReportPopup(options, context);
                } else if (item.getItemId() == R.id.newsPicAndIcon_openProfile) {
                    UIUtils.openProfile(context, user.getUserId());
                } else if (item.getItemId() == R.id.newsPicAndIcon_openAlbum) {
                    // The album is built from the first content item, with its score as the status
                    // and its caption as the title, so contentList must not be empty. An album
                    // that is not public also needs billing feature 16.
                    UGCAlbum fileAlbum = new UGCAlbum();
                    fileAlbum.status = contentList.get(0).getScore();
                    fileAlbum.title = contentList.get(0).getCaption();
                    if (fileAlbum.isPublic() || UIUtils.checkBillingFeature(16, context, ((FragmentActivity) context).getSupportFragmentManager(),
                            new boolean[0])) {
                        UIUtils.openAlbum(context, fileAlbum, user.getUserId());
                    } else {
                        return false;
                    }
                } else if (item.getItemId() == R.id.peopleListMenu_privMsg) {
                    UIUtils.openPrivateMessage(NewsPicAndIconView.this.getContext(), user.getUserId(), false, false, null);
                } else if (item.getItemId() == R.id.newsPicAndIcon_block) {
                    // The block dialog needs a fragment manager, so when the context is not a
                    // FragmentActivity this branch only logs a warning.
                    if (context instanceof FragmentActivity) {
                        DialogUtils.showBlockPopup(((FragmentActivity) context).getSupportFragmentManager(), user);
                    } else {
                        AppLog.warn("context is not FragmentActivity!!! BlockUserDialogFragment can't be shown!!!");
                    }
                } else if (item.getItemId() == R.id.newsPicAndIcon_addasfriend) {
                    ChatCommands.addFriend(user, (FragmentActivity) context);
                } else if (item.getItemId() == R.id.newsPicAndIcon_removeasfriend) {
                    ChatCommands.removeFriend(user);
                } else if (item.getItemId() == R.id.newsPicAndIcon_unblock) {
                    ChatCommands.unblockUser(user);
                }
                return true;
            }
        });
        yourMenu.show();
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Sets the box's top margin to half the element margin and keeps its left, right and bottom
     * margins.
     */
    protected void adjustBoxTopMargin() {
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.newspicandicon_box);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) rl.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, getContext().getResources().getDimensionPixelSize(R.dimen.element_margin_half),
                layoutParams.rightMargin, layoutParams.bottomMargin);
    }
}
