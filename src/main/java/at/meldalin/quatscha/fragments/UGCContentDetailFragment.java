/*
 * Shows a swipeable pager of user-made content items, with an overlay of like, favourite and
 * comment counts, a sliding info panel and a sliding comment panel over a shared background. The
 * item list either comes in the fragment arguments or is requested from the server on resume when
 * only a list parameter is given. Server replies arrive in onResponse, which dispatches on the
 * request type and updates the list, the cache and the views. The fields contentList, currentIndex
 * and content are shared by all handlers: currentIndex follows the pager page, and content is the
 * item last passed to bindContent, through which page changes, replies and local edits all redraw
 * the screen. onStop detaches the pager adapter and clears its list, and onStart reattaches it and
 * restores the page, so these two must stay paired.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.ContentCache;
import at.meldalin.quatscha.common.RequestHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.UgcAlbumChooserDialog;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.entities.UGCComment;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.UGCContentList;
import at.meldalin.quatscha.entities.UGCContentListParameter;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.ProfileImageChangedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ArrayStringRequest;
import at.meldalin.quatscha.requests.BooleanSettingRequest;
import at.meldalin.quatscha.requests.CheckStatusRequest;
import at.meldalin.quatscha.requests.ContentDeleteRequest;
import at.meldalin.quatscha.requests.IdRequest;
import at.meldalin.quatscha.requests.IntArrayAndIntRequest;
import at.meldalin.quatscha.requests.SetOptionRequest;
import at.meldalin.quatscha.requests.UGCAlbumRequest;
import at.meldalin.quatscha.requests.UGCCommentListRequest;
import at.meldalin.quatscha.requests.UGCContentListRequest;
import at.meldalin.quatscha.requests.UGCContentRequest;
import at.meldalin.quatscha.requests.UpdateUserIdsRequest;
import at.meldalin.quatscha.requests.VerifyRequest;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.CommentAdapter;
import at.meldalin.quatscha.util.adapters.ContentPagerAdapter;
import at.meldalin.quatscha.views.CommentListHeaderView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.UGCAlbumView;
import at.meldalin.quatscha.views.UserProfileShortView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Requests go out with ids from the inherited connector, and their replies come back through the
 * onResponse override below; the inherited handler is passed to every image-loading view.
 */
public class UGCContentDetailFragment extends BaseFragment {

    private ImageView likeIcon;
    private ImageView favIcon;

    private ViewPager viewPager;
    private View picCountContainer;
    private TextView picCountText;

    private View statusBar;
    private View quickInfo;
    private TextView likeCountText;
    private TextView favCountText;
    private TextView commentCountText;

    private View descEdit;
    private TextView descText;

    private TextView nicknameText;
    private QuatschaImageView profilePic;

    private View infoView;
    private TextView dateText;
    private TextView viewsText;
    private TextView infoNicknameText;
    private QuatschaImageView infoProfilePic;
    private UserProfileShortView infoUserProfile;
    private UGCAlbumView albumView;
    private View likeContainer;
    private TextView infoLikeCountText;
    private TextView infoLikeTitleText;

    /**
     * Receives the same contentList as this fragment whenever one is present; onStop and onDestroy
     * empty it again.
     */
    private ContentPagerAdapter pagerAdapter;
    /**
     * Null until it is passed in the arguments or arrives in a UGCContentListRequest reply;
     * clearContentList sets it back to null so that requestContentList fetches it again.
     */
    private UGCContentList contentList;
    /**
     * Used as the cache key when the list is stored or removed, and as the query when the list is
     * fetched.
     */
    private UGCContentListParameter listParameter;
    /**
     * Zero-based index of the shown page; it is saved under INDEX_KEY and restored from it, and
     * when neither saved state nor arguments hold an index it keeps the int default of 0.
     */
    private int currentIndex;
    private static String INDEX_KEY = "IS";

    private View infoBackground;
    private View commentContainer;
    private CommentListHeaderView commentHeader;
    private CommentAdapter commentAdapter;

    private EnterMessageView enterMessage;

    /**
     * Set by taps on the teaser and read again by bindContent, so a hidden overlay stays hidden
     * while the user swipes to other pages.
     */
    private boolean overlayHidden;

    /**
     * Last album delivered by a UGCAlbumRequest reply; albumClick opens it only while it is
     * non-null.
     */
    private UGCAlbum album;
    /**
     * Item currently bound to the views; most click handlers read it without a null check, so it
     * must be set before the panels can be opened.
     */
    private UGCContent content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the host never calls onCreateOptionsMenu and onPrepareOptionsMenu for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ugccontentdetail, container, false);

        // getArguments must be non-null here, or this line throws; both the list and its parameter
        // are optional.
        listParameter = (UGCContentListParameter) getArguments().getSerializable("a.c.list_param");
        contentList = (UGCContentList) getArguments().getSerializable("a.c.List");
        boolean showComments = getArguments().getBoolean("a.c.showcomments", false);
        boolean showLikes = getArguments().getBoolean("a.c.showlikes", false);

        // When only a list is passed, its own parameter is used, so cache writes and later
        // re-fetches use the key the list was loaded with.
        if (contentList != null && listParameter == null) {
            listParameter = contentList.parameter;
        }

        // bind views
        statusBar = view.findViewById(R.id.ugccontent_statusbar);

        quickInfo = view.findViewById(R.id.ugccontent_quickinfo);
        likeCountText = (TextView) view.findViewById(R.id.ugccontent_likecount);
        favCountText = (TextView) view.findViewById(R.id.ugccontent_favcount);
        commentCountText = (TextView) view.findViewById(R.id.ugccontent_commentcount);

        descText = (TextView) view.findViewById(R.id.ugccontent_desc);
        descEdit = view.findViewById(R.id.ugccontent_descedit);

        nicknameText = (TextView) view.findViewById(R.id.ugccontent_nickname);
        likeIcon = (ImageView) view.findViewById(R.id.ugccontent_likeicon);
        favIcon = (ImageView) view.findViewById(R.id.ugccontent_favicon);
        profilePic = (QuatschaImageView) view.findViewById(R.id.ugccontent_profilepic);
        profilePic.setThreadHandler(handler);
        profilePic.setOnClickListener(profileClick);

        bindActionButtons(view);

        picCountContainer = view.findViewById(R.id.ugccontent_piccount_container);
        picCountText = (TextView) view.findViewById(R.id.ugccontent_piccount);

        // bind pager
        pagerAdapter = new ContentPagerAdapter(getActivity(), handler, UIUtils.getScreenHeight(getActivity()), UIUtils.getScreenWidth(getActivity()));
        // The limited mode is checked only for lists that belong to another user (owner id above 0
        // and not the session user), and only when the billing check for feature 16 fails.
        if (listParameter != null && listParameter.getOwnerUserId() > 0 && listParameter.getOwnerUserId() != SessionManager.getInstance().getUserId()) {
            if (!UIUtils.checkBillingFeature(16, getContext(), getFragmentManager(), false)) {
                pagerAdapter.markLimited();
            }
        }
        pagerAdapter.setClickListener(teaserClick);
        pagerAdapter.setFitType(4);

        viewPager = (ViewPager) view.findViewById(R.id.ugccontent_viewpager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        infoView = view.findViewById(R.id.ugccontent_info);
        dateText = (TextView) infoView.findViewById(R.id.ugccontent_date);
        viewsText = (TextView) infoView.findViewById(R.id.ugccontent_views);
        infoNicknameText = (TextView) infoView.findViewById(R.id.ugccontent_info_nickname);
        infoProfilePic = (QuatschaImageView) infoView.findViewById(R.id.ugccontent_info_profilepic);
        infoProfilePic.setThreadHandler(handler);
        infoUserProfile = (UserProfileShortView) infoView.findViewById(R.id.ugccontent_info_userprofile);
        // A tap anywhere on the info panel closes it; the profile row and the album view inside
        // have their own listeners set below.
        infoView.setOnClickListener(infoClick);

        infoLikeCountText = (TextView) infoView.findViewById(R.id.ugccontent_info_likecount);
        infoLikeTitleText = (TextView) infoView.findViewById(R.id.ugccontent_info_liketitle);
        likeContainer = infoView.findViewById(R.id.ugccontent_info_likecontainer);

        albumView = (UGCAlbumView) infoView.findViewById(R.id.ugccontent_info_album);
        albumView.init(getActivity(), handler, UIUtils.getScreenWidth(getActivity()), true);
        albumView.setOnClickListener(albumClick);

        View profile = infoView.findViewById(R.id.ugccontent_info_profile);
        profile.setOnClickListener(profileClick);

        infoBackground = view.findViewById(R.id.ugccontent_infobackground);
        infoBackground.setOnClickListener(infoBackgroundClick);

        commentContainer = view.findViewById(R.id.ugccontent_commentcontainer);
        ListView commentList = (ListView) commentContainer.findViewById(R.id.ugccontent_commentlist);
        // The header is added before setAdapter, because older platform ListView versions do not
        // accept a header once an adapter is set.
        commentList.setHeaderDividersEnabled(false);
        commentList.setDivider(getResources().getDrawable(R.drawable.options_divider));
        commentHeader = new CommentListHeaderView(getActivity());
        commentHeader.setOnClickListener(commentHeaderClick);
        commentList.addHeaderView(commentHeader);

        commentAdapter = new CommentAdapter(getActivity());
        commentAdapter.setClickListener(commentLikeClick);
        commentList.setAdapter(commentAdapter);
        commentList.setOnItemClickListener(commentItemClick);

        enterMessage = (EnterMessageView) commentContainer.findViewById(R.id.ugccontent_entercomment);

        // restore state
        int startIndex;
        // A saved index takes priority over the index in the arguments; -1 means no index was
        // given, and currentIndex then stays 0.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt(INDEX_KEY, -1);
        } else {
            startIndex = getArguments().getInt("a.c.lindex", -1);
        }

        if (startIndex != -1) {
            currentIndex = startIndex;
        }

        // update content
        if (this.contentList != null) {
            // The list goes into the adapter before setCurrentItem, because the pager cannot move
            // to a page that does not exist yet.
            this.pagerAdapter.setContentList(this.contentList);
            viewPager.setCurrentItem(currentIndex);
        }

        // ViewPager fires onPageSelected only when the page actually changes, so page 0 is bound
        // by hand here, while any other start index is bound by the listener during
        // setCurrentItem. For example, lindex 3 leads to onPageSelected(3), and a missing index
        // binds page 0 in this block.
        if (currentIndex == 0 && contentList != null) {
            content = contentList.getContentAt(currentIndex);
            bindContent(content);
            dismissDialog();
            updatePageIndicator(currentIndex + 1);
        }

        // show comments
        if (showComments) {
            showComments();
            // The keyboard flag is cleared in the arguments after its first use, because arguments
            // survive recreation and would otherwise reopen the keyboard each time the view is
            // rebuilt.
            if (getArguments().getBoolean("a.c.openkb", false)) {
                enterMessage.showKeyboard();
                getArguments().putBoolean("a.c.openkb", false);
            }
        }

        // When the fragment was opened with only a list parameter, content is still null here, so
        // the likers list is not opened.
        if (showLikes && content != null) {
            UIUtils.openUserSearch(getActivity(), 11, content.getContentId());
        }

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Reads the same key as onCreateView; a missing key (-1) leaves the current index
        // unchanged.
        if (savedInstanceState != null) {
            int startIndex = savedInstanceState.getInt(INDEX_KEY, -1);
            if (startIndex != -1) {
                currentIndex = startIndex;
            }
        }

        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (enterMessage != null) {
            enterMessage.registerEventBus();
        }

        // The adapter is null only after an earlier onStop; on the first start the adapter set in
        // onCreateView is still attached and this block is skipped.
        if (this.viewPager != null && this.viewPager.getAdapter() == null) {
            this.viewPager.setAdapter(pagerAdapter);

            // onStop cleared the adapter's list, so the list must be handed back before the page
            // is restored.
            if (contentList != null && pagerAdapter != null) {
                this.pagerAdapter.setContentList(this.contentList);
            }

            this.viewPager.setCurrentItem(currentIndex);
        }

        // Registers for onEventMainThread; onStop unregisters, so the two calls always come in
        // pairs across start and stop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but requestContentList sends a request only while no list is held.
        requestContentList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putInt(INDEX_KEY, currentIndex);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (enterMessage != null) {
            enterMessage.unregisterEventBus();
        }

        if (viewPager != null) {
            // Detaching the adapter lets the pager drop its page views while stopped; onStart
            // attaches it again.
            viewPager.setAdapter(null);
            viewPager.clearDisappearingChildren();
        }

        if (pagerAdapter != null) {
            pagerAdapter.setContentList((UGCContentList) null);
        }

        if (albumView != null) {
            albumView.setAlbum(null, null, false);
        }

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only onDestroy releases the input view; onStop merely unregisters its event bus.
        if (enterMessage != null) {
            enterMessage.release();
        }

        if (pagerAdapter != null) {
            pagerAdapter.setContentList((UGCContentList) null);
        }
        if (commentAdapter != null) {
            commentAdapter.setComments((ArrayList<UGCComment>) null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ugccontent, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Leaves the inflated menu unchanged when there is no list or currentIndex is past its
        // end; for example, with 3 items and index 3 nothing is adjusted.
        if (contentList == null || contentList.size() <= currentIndex) {
            return;
        }

        UGCContent content = contentList.getContentAt(currentIndex);

        // The hide item is turned on only for an admin or VIP user viewing rejected or pending
        // content; it is never turned off here.
        if (SessionManager.getInstance().getUser() != null
                    && (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip())
                    && (content.isRejected() || content.isPending())) {
            menu.findItem(R.id.menu_ugccontent_hide).setVisible(true);
        }

        // Ownership is decided by comparing getSequence with the session user id, the same test
        // bindContent and the album reply use.
        if (content.getSequence() == SessionManager.getInstance().getUserId()) {
            if (content.isSpecial() && content.isApproved()) {
                menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(true);
            } else {
                menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(false);
            }
            menu.findItem(R.id.menu_ugccontent_delete).setVisible(true);
            menu.findItem(R.id.menu_ugccontent_rotate).setVisible(true);
            menu.findItem(R.id.menu_ugccontent_movetoalbum).setVisible(true);
            menu.findItem(R.id.menu_ugccontent_desc).setVisible(true);

        } else {
            menu.findItem(R.id.menu_ugccontent_asprofilepic).setVisible(false);
            menu.findItem(R.id.menu_ugccontent_delete).setVisible(false);
            menu.findItem(R.id.menu_ugccontent_rotate).setVisible(false);
            menu.findItem(R.id.menu_ugccontent_movetoalbum).setVisible(false);
            menu.findItem(R.id.menu_ugccontent_desc).setVisible(false);

            // At most one report item is shown: none for a pic message, the picture report for
            // isSpecial items, and the video report for all others.
            if (content.isPicMessage()) {
                menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(false);
                menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(false);
            } else if (content.isSpecial()) {
                menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(true);
                menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(false);
            } else {
                menu.findItem(R.id.menu_ugccontent_reportpic).setVisible(false);
                menu.findItem(R.id.menu_ugccontent_reportvid).setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true consumes the selection, so nothing falls through to the base class while
        // no item is shown.
        if (contentList == null) {
            return true;
        }

        final UGCContent content = contentList.getContentAt(currentIndex);
        if (content == null) {
            return true;
        }

        // The request helpers take id arrays, so the single item is wrapped in an array of one.
        final int[] contentIds = new int[] { content.getContentId() };

        // handle menu items
        if (item.getItemId() == R.id.menu_ugccontent_asprofilepic) {
            // The checks run in order and the first match wins: on a type-3 server a height of 0
            // gives one error and any height other than 1 gives another; then a width of 1 gives a
            // third, and only when all pass is the command sent. For example, a type-3 server with
            // height 2 stops at the second check.
            if (SessionManager.getInstance().isType3Server() && content.height == 0) {
                InAppNotificationView.InAppNotifier.showError(R.string.manageimage_sexprofilepic_unseterror);
            } else if (SessionManager.getInstance().isType3Server() && content.height != 1) {
                InAppNotificationView.InAppNotifier.showError(R.string.manageimage_sexprofilepic_error);
            } else if (content.width == 1) {
                InAppNotificationView.InAppNotifier.showError(R.string.manageimage_setasprofilepic_error);
            } else {
                ChatCommands.deleteProfilePic(content.getContentId());
            }
            return true;

        } else if (item.getItemId() == R.id.menu_ugccontent_delete) {
            // The request goes out only from the positive button; dismissing the dialog sends
            // nothing.
            new YesNoDialogFragment.YesNoDialogBuilder().setTitleRes(R.string.album_multiselect_delete).setMessageRes(R.string.album_multiselect_delete_message).setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RequestHelper.requestIdList(contentIds, connector, connector.nextRequestId());
                }
            }).show(getFragmentManager(), "");
            return true;

        } else if (item.getItemId() == R.id.menu_ugccontent_desc) {
            editDescription(content, contentIds);
            // Unlike the other branches, this one returns the base class result after opening the
            // dialog.
            return super.onOptionsItemSelected(item);

        } else if (item.getItemId() == R.id.menu_ugccontent_movetoalbum) {
            // getUser() is dereferenced without a null check, so a session user must exist for
            // this branch.
            if (content.getContentId() == SessionManager.getInstance().getUser().getProfileImage()) {
                // cannot move active profile photos
                InAppNotificationView.InAppNotifier.showError(R.string.manageimage_moveprofilepic);
            } else {
                UgcAlbumChooserDialog albumChooser = new UgcAlbumChooserDialog();
                albumChooser.setAlbumListener(new UgcAlbumChooserDialog.AlbumSelectionListener() {
                    @Override
                    public void onAlbumSelected(UGCAlbum album) {
                        // The move is refused only when both hold: the item's height is 2 and the
                        // chosen album is locked; otherwise the album's status goes out with the
                        // ids.
                        if (content.height == 2
                                    && album.isLocked()) {
                            InAppNotificationView.InAppNotifier.showError(R.string.album_multiselect_movesexprofilepic_error);
                        } else {
                            RequestHelper.requestIdsWithCount(contentIds, album.status, connector, connector.nextRequestId());
                        }
                    }
                });
                albumChooser.show(getFragmentManager(), "albumchooser");
            }

            return true;

        } else if (item.getItemId() == R.id.menu_ugccontent_reportpic || item.getItemId() == R.id.menu_ugccontent_reportvid) {

            // The title joins the report label, the literal word LiveContent, the item id and the
            // item text; for example, id 42 with text x gives the label followed by " LiveContent
            // 42 - x".
            String reportTitle = getResources().getString(R.string.cmd_report_popup) + " " + "LiveContent" + " " + content.getContentId() + " - " + content.getText();
            // Items that are not isSpecial get the video wording, matching the report item shown
            // for them in onPrepareOptionsMenu.
            int notifyMessage = !content.isSpecial() ? R.string.manageimage_notifyvideo : R.string.manageimage_notifypic;
            // The dialog is not cancelable, and its buttons show only for approved content.
            OptionsBuilder builder = new OptionsBuilder().setCancelable(false)
                       .setShowButtons(content.isApproved())
                       .setName(reportTitle)
                       .setTitle(getResources().getString(notifyMessage))
                       .setReportedUserId(content.getSequence())
                       .setContentId(content.getContentId());

            DialogUtils.showReportPopup(builder, getActivity());
            return true;

        } else if (item.getItemId() == R.id.menu_ugccontent_rotate) {
            RequestHelper.requestTypedIds(contentIds, connector, connector.nextRequestId());
            return true;

        } else if (item.getItemId() == R.id.menu_ugccontent_hide) {
            ChatCommands.hideLiveUgc(content.getContentId());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
        // Back closes one layer per press, comments first and then info; with both open, the first
        // press hides the comments and the second hides the info panel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (commentContainer.getVisibility() == View.VISIBLE) {
                hideComments();
                return true;
            }

            if (infoView.getVisibility() == View.VISIBLE) {
                hideInfo();
                return true;
            }
        }

        return super.handleKey(keyCode, event);
    }

    /**
     * EventBus calls this on the main thread because of the method name. Only the avatar of the
     * user's own content is refreshed: the new profile image id is stored in the order index,
     * which bindContent reads for the avatar.
     */
    public void onEventMainThread(ProfileImageChangedEvent ev) {

        // refresh the avatar of own content with the current profile image
        User user = SessionManager.getInstance().getUser();
        if (user != null && content != null && user.getUserId() == content.getSequence()) {
            content.setOrderIndex(user.getProfileImage());
            bindContent(content);
        }
    }

    @Override
    public void onResponse(ResponseEvent response) {
        super.onResponse(response);

        // Every list entry whose id matches the loaded item is replaced, since the loop does not
        // stop at the first match. A one-item list is handed to the adapter again so its single
        // page redraws, and the current item is then rebound.
        if (response.getRequest() instanceof UGCContentRequest) {
            if (!response.isError()) {
                UGCContent newContent = (UGCContent) response.getData();
                for (int i = 0; i < contentList.size(); i++) {
                    if (newContent.getContentId() == contentList.getContentIdAt(i)) {
                        contentList.setContentAt(i, newContent);
                    }
                }

                if (contentList.size() == 1) {
                    pagerAdapter.setContentList(contentList);
                }

                content = contentList.getContentAt(currentIndex);
                bindContent(contentList.getContentAt(currentIndex));
            } else if (contentList.size() == 1 && contentList.getContentAt(0).pinned) {
                // this is a pic message
                contentList.getContentAt(0).setType(UGCContentType.PicMsg);
                pagerAdapter.setContentList(contentList);
                bindContent(contentList.getContentAt(0));
                dismissDialog();
                return;
            }
        }

        // Every other failed reply, of any request type, shows the server error before the
        // type-specific handling below.
        if (response.isError()) {
            UIUtils.showServerError(response);
        }

        // Both outcomes of a list reply end in the return below, so a failed list request has no
        // further effect.
        if (response.getRequest() instanceof UGCContentListRequest) {
            if (!response.isError()) {
                contentList = (UGCContentList) response.getData();
                if (pagerAdapter != null) {
                    if (contentList.size() == 0) {
                        // An empty list closes the whole activity, not just this fragment.
                        getActivity().finish();
                    } else {
                        pagerAdapter.setContentList(contentList);
                        // Opened with only a list parameter, the current content is bound once
                        // the list is here.
                        if (content == null) {
                            // The clamp keeps a start index from arguments inside the fetched
                            // list; for example, index 7 with 5 items becomes 4.
                            currentIndex = Math.min(currentIndex, contentList.size() - 1);
                            content = contentList.getContentAt(currentIndex);
                            bindContent(content);
                        }
                        updatePageIndicator(currentIndex + 1);
                    }
                }
            }
            return;
        }

        // requires the entire list to be requested again
        if (response.getRequest() instanceof IntArrayAndIntRequest) {
            if (!response.isError()) {
                // Success drops the cached list and fetches a fresh one through clearContentList.
                clearContentList();
            }

            return;
        }

        if (response.getRequest() instanceof UGCCommentListRequest) {
            if (!response.isError() && commentAdapter != null) {
                ArrayList<UGCComment> comments = (ArrayList<UGCComment>) response.getData();
                // The load button stays while the total count from getCategory exceeds the
                // comments received; for example, a count of 35 with 20 loaded shows it.
                commentHeader.setLoadButton(content.getCategory() > comments.size(), loadMoreCommentsClick);
                commentAdapter.setComments(comments);

                // update local content object
                content.comments = comments;
                // Both the single item and the whole list are written back, so a later screen
                // built from either cache sees the comments.
                ContentCache.getInstance().putContent(content);
                ContentCache.getInstance().putContentList(listParameter, contentList);
            }
            return;
        }

        if (response.getRequest() instanceof VerifyRequest) {
            if (!response.isError()) {
                // Success raises the local comment count by one, stores it and redraws before the
                // first 20 comments are fetched again.
                content.setCategory(content.getCategory() + 1);
                ContentCache.getInstance().putContent(content);
                ContentCache.getInstance().putContentList(listParameter, contentList);
                bindContent(content);

                // now request comments
                RequestHelper.requestContentRating(content, 0, 20, connector, connector.nextRequestId());
            }
            return;
        }

        // Like the reply types above, a successful delete only triggers a cache drop and a
        // re-fetch of the list.
        if (response.getRequest() instanceof ContentDeleteRequest) {
            if (!response.isError()) {
                clearContentList();
            }
            return;
        }

        if (response.getRequest() instanceof UpdateUserIdsRequest) {
            if (!response.isError()) {
                clearContentList();
            }
            return;
        }

        if (response.getRequest() instanceof UGCAlbumRequest) {
            if (!response.isError()) {
                album = (UGCAlbum) response.getData();
                if (album != null) {
                    // The last argument tells the album view whether the shown item belongs to the
                    // session user.
                    albumView.setAlbum(album, handler, content.getSequence() == SessionManager.getInstance().getUserId());
                    albumView.setVisibility(View.VISIBLE);
                } else {
                    albumView.setAlbum(null, null, false);
                    albumView.setVisibility(View.GONE);
                }
            }
            return;
        }

        if (response.getRequest() instanceof ArrayStringRequest) {
            if (!response.isError()) {
                InAppNotificationView.InAppNotifier.showSuccess(R.string.album_multiselect_desc_success);
            }
            return;
        }

        if (response.getRequest() instanceof CheckStatusRequest) {
            if (!response.isError()) {
                // The mirror of the VerifyRequest branch: the count drops by one and the first 20
                // comments are fetched again.
                content.setCategory(content.getCategory() - 1);
                bindContent(content);

                // and force refresh of comments
                RequestHelper.requestContentRating(content, 0, 20, connector, connector.nextRequestId());
            }
        }
    }

    /**
     * Sends nothing when a list is already held or no parameter exists to build the query from.
     */
    private void requestContentList() {
        // request the content list if none is present yet
        if (contentList == null && listParameter != null) {
            RequestHelper.requestContentList(listParameter, 500, connector, connector.nextRequestId());
        }
    }

    /**
     * Like and favourite are optimistic: local state and count change at once, the request is
     * sent, the cache is updated and the item redrawn without waiting for the reply. For example,
     * an unliked item with 4 likes becomes liked with 5.
     */
    private void bindActionButtons(View v) {
        // like
        v.findViewById(R.id.ugccontent_likeclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mark as liked
                if (contentList != null) {
                    UGCContent content = contentList.getContentAt(currentIndex);

                    if (content.isLocked()) {
                        content.setLocked(false);
                        content.setReplies(content.getReplies() - 1);
                        QuatschaApp.getNetworkManager().sendRequest(new BooleanSettingRequest(content.getContentId(), false, connector, connector.nextRequestId()));
                    } else {
                        content.setLocked(true);
                        content.setReplies(content.getReplies() + 1);
                        QuatschaApp.getNetworkManager().sendRequest(new BooleanSettingRequest(content.getContentId(), true, connector, connector.nextRequestId()));
                    }

                    ContentCache.getInstance().putContent(content);
                    ContentCache.getInstance().putContentList(listParameter, contentList);
                    bindContent(content);
                }
            }
        });

        // fav
        v.findViewById(R.id.ugccontent_favclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // mark as favourite
                if (contentList != null) {
                    UGCContent content = contentList.getContentAt(currentIndex);
                    if (content.isFeatured()) {
                        content.setFeatured(false);
                        content.setPriority(content.getPriority() - 1);
                        QuatschaApp.getNetworkManager().sendRequest(new SetOptionRequest(content.getContentId(), false, connector, connector.nextRequestId()));
                    } else {
                        content.setFeatured(true);
                        content.setPriority(content.getPriority() + 1);
                        QuatschaApp.getNetworkManager().sendRequest(new SetOptionRequest(content.getContentId(), true, connector, connector.nextRequestId()));
                    }
                    ContentCache.getInstance().putContent(content);
                    ContentCache.getInstance().putContentList(listParameter, contentList);

                    // invalidate any favourites list
                    UGCContentListParameter favoritesParam = new UGCContentListParameter(2);
                    favoritesParam.setCategoryId(-1006);
                    ContentCache.getInstance().removeContentList(favoritesParam);

                    bindContent(content);
                }
            }
        });

        // comment
        v.findViewById(R.id.ugccontent_commentclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showComments();
            }
        });

        // show info
        v.findViewById(R.id.ugccontent_infoclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfo();
            }
        });
    }

    /**
     * Each view is set GONE only when its animation ends, so the slide and fade stay visible;
     * setFillAfter(false) keeps the background from staying faded after it ends.
     */
    private void hideInfo() {
        Animation infoAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_bottom);
        infoAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                infoView.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        infoView.startAnimation(infoAnim);

        Animation backAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
        backAnim.setFillAfter(false);
        backAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                infoBackground.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        infoBackground.startAnimation(backAnim);
    }

    /**
     * The album is requested on every opening; its reply fills albumView later in onResponse, and
     * the panel becomes visible as soon as the animation starts.
     */
    private void showInfo() {
        // query album
        QuatschaApp.getNetworkManager().sendRequest(new UGCAlbumRequest(content.getScore(), content.getSequence(), connector, connector.nextRequestId()));

        // run in animation
        infoView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_bottom));
        infoView.setVisibility(View.VISIBLE);
        infoBackground.setVisibility(View.VISIBLE);
    }

    /**
     * Three cases: a positive count with no comments loaded fetches the first 20, a count of 0
     * clears the list and hides the load button, and loaded comments are shown again from the
     * item. The input view is bound to the item id before any of them.
     */
    private void showComments() {

        enterMessage.bind(this, connector, 3, content.getContentId());

        if (content.getCategory() > 0 && content.comments == null) {
            RequestHelper.requestContentRating(content, 0, 20, connector, connector.nextRequestId());
        } else if (content.getCategory() == 0) {
            commentHeader.setLoadButton(false, loadMoreCommentsClick);
            commentAdapter.setComments((ArrayList<UGCComment>) null);
        } else if (content.comments != null) {
            // re-bind comments
            commentHeader.setLoadButton(content.getCategory() > content.comments.size(), loadMoreCommentsClick);
            commentAdapter.setComments(content.comments);
        }

        // run in animation
        commentContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up_bottom));
        commentContainer.setVisibility(View.VISIBLE);

        // activate enter message view
        enterMessage.requestFocus();

        // enable background overlay
        infoBackground.setVisibility(View.VISIBLE);
    }

    private void hideComments() {
        Animation commentAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down_bottom);
        commentAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                commentContainer.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        commentContainer.startAnimation(commentAnim);

        Animation backAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
        backAnim.setFillAfter(false);
        backAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                infoBackground.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        infoBackground.startAnimation(backAnim);
    }

    /**
     * The argument is one-based and hides the field of the same name; for example, index 2 of 5
     * items shows 3/5, and a single page hides the indicator.
     */
    private void updatePageIndicator(int currentIndex) {
        if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();
            if (count > 1) {
                picCountContainer.setVisibility(View.VISIBLE);
                picCountText.setText(currentIndex + "/" + count);
            } else {
                picCountContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If listParameter is null, the list is cleared but no new request goes out.
     */
    private void clearContentList() {
        // remove old list, then request new list
        ContentCache.getInstance().removeContentList(listParameter);
        contentList = null;
        requestContentList();
    }

    /**
     * Pic messages hide the status bar and quick info and return without touching anything else.
     * All other items set the overlay from overlayHidden, send the requests below and fill every
     * count, icon, avatar and text in both the overlay and the info panel.
     */
    @SuppressLint("SetTextI18n")
    private void bindContent(UGCContent content) {

        if (content.isPicMessage()) {
            statusBar.setVisibility(View.GONE);
            quickInfo.setVisibility(View.GONE);
        } else {

            if (overlayHidden) {
                picCountContainer.setVisibility(View.GONE);
                quickInfo.setVisibility(View.GONE);
                statusBar.setVisibility(View.GONE);
            } else {
                statusBar.setVisibility(View.VISIBLE);
                quickInfo.setVisibility(View.VISIBLE);
                picCountContainer.setVisibility(View.VISIBLE);
            }

            try {
                // Sent on every bind, including rebinding the same item after a like; any
                // exception from sending is swallowed.
                QuatschaApp.getNetworkManager().sendRequest(new IdRequest(content.getContentId()));
            } catch (Exception e) {
                // ignore
            }

            // request the full content if not yet loaded
            if (!content.loaded) {
                // Items not yet fully loaded trigger a UGCContentRequest, whose reply replaces the
                // item in the list and binds it again.
                RequestHelper.requestContent(content, false, false, connector, connector.nextRequestId());
            }

            // A count of zero shows an empty label instead of 0; the same rule holds for
            // favourites and likes below.
            if (content.getCategory() > 0) {
                commentCountText.setText("" + content.getCategory());
            } else {
                commentCountText.setText("");
            }

            if (content.getPriority() > 0) {
                favCountText.setText("" + content.getPriority());
            } else {
                favCountText.setText("");
            }

            if (content.getReplies() > 0) {
                likeCountText.setText("" + content.getReplies());
            } else {
                likeCountText.setText("");
            }

            if (content.isLocked()) {
                likeIcon.setImageResource(R.drawable.rating_good_selected);
            } else {
                likeIcon.setImageResource(R.drawable.rating_good);
            }

            if (content.isFeatured()) {
                favIcon.setImageResource(R.drawable.rating_important_selected);
            } else {
                favIcon.setImageResource(R.drawable.rating_important);
            }

            UIUtils.showAvatar(content.getOrderIndex(), content.getSequence(), content.getSex(), profilePic, 1);
            UIUtils.showAvatar(content.getOrderIndex(), content.getSequence(), content.getSex(), infoProfilePic, 1);

            descText.setText(content.getSummary());
            nicknameText.setText(content.getText());

            boolean ownContent = content.getSequence() == SessionManager.getInstance().getUserId();
            if (ownContent) {
                descEdit.setVisibility(View.VISIBLE);
                descEdit.setOnClickListener(descEditClick);
            } else {
                descEdit.setVisibility(View.GONE);
            }


            infoNicknameText.setText(content.getText());

            // A view count of 0 is shown as 1.
            viewsText.setText(content.getLikes() == 0 ? "1" : "" + content.getLikes());
            dateText.setText(DateUtils.formatDateTime(getActivity(), content.getCreatedAt(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
            infoUserProfile.update(content.getSex(), content.getExtraCount(), content.getDepth(), content.isFlagged(), true);
            infoLikeCountText.setText("" + content.getReplies());
            // Only the owner gets the highlighted colours and a clickable like row that opens the
            // likers list through likeInfoClick.
            if (ownContent) {
                infoLikeCountText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_blue));
                infoLikeTitleText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_blue));

                likeContainer.setOnClickListener(likeInfoClick);
            } else {
                infoLikeCountText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_grey));
                infoLikeTitleText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.text_black));

                likeContainer.setOnClickListener(null);
            }
            commentHeader.setData(content.getCategory());
            // Comment actions in the adapter are turned on only for the owner of the item.
            commentAdapter.setShowActions(ownContent);
        }
    }

    /**
     * The new text is sent for the given ids, while the local summary is set on the fragment's
     * current item, not on the parameter, and redrawn at once without waiting for the reply.
     */
    private void editDescription(UGCContent content, final int[] contentIds) {
        new TextDialogFragment.TextDialogBuilder().setTitleRes(R.string.album_multiselect_desc)
                .setText(content.getSummary())
                .setHintRes(R.string.album_multiselect_desc_hint)
                .setCallback(new TextDialogFragment.TextCallback() {
                    @Override
                    public void onTextEntered(String text) {
                        RequestHelper.requestTextIds(contentIds, text, connector, connector.nextRequestId());

                        // change local values
                        UGCContentDetailFragment.this.content.setSummary(text);
                        bindContent(UGCContentDetailFragment.this.content);
                    }
                }).show(getFragmentManager(), "");
    }

    /**
     * Does nothing while contentList is null; otherwise the selected page becomes the current
     * item, with the page indicator, the binding and dialog dismissal done in that order.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (contentList == null) {
                return;
            }

            currentIndex = position;
            updatePageIndicator(currentIndex + 1);
            content = contentList.getContentAt(currentIndex);
            bindContent(content);
            dismissDialog();

            viewPager.clearDisappearingChildren();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private View.OnClickListener commentHeaderClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideComments();
        }
    };

    /**
     * The checks run in order: a hidden item shows its delete reason, a rejected item shows the
     * not-validated message, an item with a preview opens the video, and any other item that is
     * not a pic message toggles the overlay.
     */
    private View.OnClickListener teaserClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (content.isHidden()) {
                new OkDialogFragment.OkDialogBuilder().setCancelable(true).setMessage(content.deleteReason).show(getFragmentManager(), "");
            } else if (content.isRejected()) {
                new OkDialogFragment.OkDialogBuilder().setCancelable(true).setMessageRes(R.string.content_notvalidated).show(getFragmentManager(), "");
            } else if (content.hasPreview()) {
                UIUtils.openVideo(getActivity(), content);
            } else if (!content.isPicMessage()) {
                // toggle the overlay
                if (overlayHidden) {
                    picCountContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser));
                    picCountContainer.setVisibility(View.VISIBLE);

                    quickInfo.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser));
                    quickInfo.setVisibility(View.VISIBLE);

                    statusBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fadein_teaser));
                    statusBar.setVisibility(View.VISIBLE);
                } else {
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout_teaser);
                    // One fade-out is shared by all three views, and its end listener hides all
                    // three at once.
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            picCountContainer.setVisibility(View.GONE);
                            quickInfo.setVisibility(View.GONE);
                            statusBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });

                    picCountContainer.startAnimation(anim);
                    quickInfo.startAnimation(anim);
                    statusBar.startAnimation(anim);
                }

                // The flag flips when the animations start, not when they finish, so a bind during
                // the fade already uses the new value.
                overlayHidden = !overlayHidden;
            }
        }
    };

    private View.OnClickListener loadMoreCommentsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Always fetches from offset 0 with a larger count: the loaded size plus 20, or 40
            // when none are loaded; for example, 20 loaded comments lead to a request for 40.
            int rateCount = content.comments != null ? content.comments.size() + 20 : 40;
            RequestHelper.requestContentRating(content, 0, rateCount, connector, connector.nextRequestId());
        }
    };

    private AdapterView.OnItemClickListener commentItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                if (commentAdapter != null) {
                    // Looks the comment up by row id rather than position, because ListView
                    // positions also count the header view; any exception is logged and the click
                    // ignored.
                    UGCComment comment = commentAdapter.getComment((int) id);
                    if (comment != null) {
                        // Opens the profile for the comment's getReplyCount value.
                        UIUtils.openProfile(getActivity(), comment.getReplyCount());
                    }
                }
            } catch (Exception e) {
                AppLog.error("", e);
            }
        }
    };

    /**
     * A tap on the shared background closes whichever panels are open, both if both are visible.
     */
    private View.OnClickListener infoBackgroundClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (commentContainer.getVisibility() == View.VISIBLE) {
                hideComments();
            }

            if (infoView.getVisibility() == View.VISIBLE) {
                hideInfo();
            }
        }
    };

    private View.OnClickListener infoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            hideInfo();
        }
    };

    private View.OnClickListener albumClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The album opens only when one was received and it is locked or the billing check for
            // feature 16 passes.
            if (album != null && (album.isLocked() || UIUtils.checkBillingFeature(16, getActivity(), getFragmentManager()))) {
                UIUtils.openAlbum(getActivity(), album, content.getSequence());
            }
        }
    };

    private View.OnClickListener likeInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The likers list opens only after the billing check for feature 23 passes.
            if (UIUtils.checkBillingFeature(23, getActivity(), getFragmentManager())) {
                UIUtils.openUserSearch(getActivity(), 11, content.getContentId());
            }
        }
    };

    private View.OnClickListener profileClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            UIUtils.openProfile(getActivity(), content.getSequence());
        }
    };

    private View.OnClickListener commentLikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only an Integer tag is sent, as the comment id along with the item id; any other tag
            // is ignored.
            Object commentId = v.getTag();

            if (commentId instanceof Integer) {
                RequestHelper.requestByIds(content.getContentId(), ((Integer)commentId).intValue(), connector, connector.nextRequestId());
            }
        }
    };

    private View.OnClickListener descEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the single-id array that the menu path builds in onOptionsItemSelected, so
            // both edit paths send the same request.
            editDescription(content, new int[] { content.getContentId() });
        }
    };
}
