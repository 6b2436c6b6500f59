/*
 * Shows one user as a list row with nickname, gender, age, region, avatar, badges and a context
 * menu. The list-type code given to the constructor decides which buttons get listeners: 15 and 16
 * get poke, ignore and message, and 21 gets accept and reject for event participants. bindUser
 * later uses the same code to pick the row layout, with 22 showing a top-list value in place of
 * the short profile. All listeners read the user field when clicked, so a reused row acts on
 * whichever user was bound last. Billing checks can anonymise the row and can block menu actions.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.ActivityEventParticipant;
import at.meldalin.quatscha.entities.ImageInfo;
import at.meldalin.quatscha.entities.TopListUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.UIUtils;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class PeopleListItemView extends LinearLayout {

    private TextView nicknameView;
    private TextView genderView;
    private TextView ageView;
    private TextView locationView;
    private TextView picCountView;
    private QuatschaImageView profileImageView;
    private View premiumBatchView;
    private View picPhotoView;
    private View genderDotView;
    private View ageDotView;

    private ImageView verifiedSymbol;
    private ImageView userTypeSymbol;
    private ImageView friendSymbol;
    private ImageView picBatchSymbol;

    private User user;

    private View shortProfileContainer;
    private ImageView menuButton;

    private TextView pokeTextView;

    private ImageView acceptButton;
    private ImageView rejectButton;

    private View pokeButton;
    private View ignoreButton;
    private View messageButton;
    private TextView topValueView;
    private int imageSize;
    private int listType;

    public PeopleListItemView(Activity activityParam, Handler threadHandler, int imageSizeParam, int listTypeParam) {
        super(activityParam);
        setOrientation(LinearLayout.VERTICAL);
        // Assigned before initViews, which reads listType to decide which buttons get click
        // listeners.
        listType = listTypeParam;
        initViews(activityParam, threadHandler);
        setBackgroundResource(R.color.white);
        imageSize = imageSizeParam;
        setImageHeigth(imageSize);
        setImageWidth(imageSize);
        // The inflated layout params are overwritten in place to make the image a square of
        // imageSize pixels, and the image is cropped to fill it.
        profileImageView.getLayoutParams().height = imageSize;
        profileImageView.getLayoutParams().width = imageSize;
        profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    private void initViews(final Activity activity, Handler threadHandler) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_peoplelist_item, this, true);
        nicknameView = (TextView) findViewById(R.id.peoplelistitem_nickname);
        genderView = (TextView) findViewById(R.id.peoplelistitem_gender);
        ageView = (TextView) findViewById(R.id.peoplelistitem_age);
        locationView = (TextView) findViewById(R.id.peoplelistitem_location);
        profileImageView = (QuatschaImageView) findViewById(R.id.peoplelistitem_img);
        profileImageView.setThreadHandler(threadHandler);
        picCountView = (TextView) findViewById(R.id.peoplelistitem_picCount);
        picPhotoView = findViewById(R.id.peoplelistitem_picPhoto);
        genderDotView = findViewById(R.id.peoplelistitem_genderdot);
        ageDotView = findViewById(R.id.peoplelistitem_agedot);
        verifiedSymbol = (ImageView) findViewById(R.id.user_symbol_verified);
        // Visibility is set once from the session's ranked state, not per user. bindUser only
        // changes this symbol's selected state.
        verifiedSymbol.setVisibility(SessionManager.getInstance().isRanked() ? VISIBLE : GONE);
        userTypeSymbol = (ImageView) findViewById(R.id.user_symbol_usertype);
        friendSymbol = (ImageView) findViewById(R.id.user_symbol_friend);
        picBatchSymbol = (ImageView) findViewById(R.id.peoplelistitem_picBatch);
        pokeTextView = (TextView) findViewById(R.id.peoplelistitem_poketext);
        premiumBatchView = findViewById(R.id.peoplelistitem_premium_batch);
        menuButton = (ImageView) findViewById(R.id.peoplelistitem_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, activity);
            }
        });
        shortProfileContainer = findViewById(R.id.peoplelistitem_shortProfileContainer);
        topValueView = (TextView) findViewById(R.id.peoplelistitem_topValue);
        pokeButton = findViewById(R.id.peoplelistitem_poke);
        ignoreButton = findViewById(R.id.peoplelistitem_ignore);
        messageButton = findViewById(R.id.peoplelistitem_message);
        // Only these list types get listeners on the poke, ignore and message buttons. In other
        // types those buttons stay without click handling.
        if (listType == 15 || listType == 16) {
            pokeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatCommands.pokeUser(user, (android.support.v7.app.AppCompatActivity) activity, false);
                }
            });
            ignoreButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatCommands.ignorePoke(user, (android.support.v7.app.AppCompatActivity) activity);
                }
            });
            messageButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Feature 13 is checked with the activity and its fragment manager before a
                    // private message opens. This requires the activity to be a FragmentActivity.
                    if (UIUtils.checkBillingFeature(13, activity,
                            ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager())) {
                        UIUtils.openPrivateMessage(activity, user.getUserId(), false, false, null);
                    }
                }
            });
        }
        acceptButton = (ImageView) findViewById(R.id.peoplelistitem_accept);
        rejectButton = (ImageView) findViewById(R.id.peoplelistitem_reject);
        if (listType == 21) {
            acceptButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Users that are not event participants are ignored. A participant already at
                    // status 3 triggers nothing, and any other status sends action code 1.
                    if (user instanceof ActivityEventParticipant) {
                        ActivityEventParticipant participant = (ActivityEventParticipant) user;
                        // status 3: already accepted
                        if (((ActivityEventParticipant) user).status2 != 3) {
                            ChatCommands.manageActivityParticipant(participant, 1, null);
                        }
                    }
                }
            });
            rejectButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (user instanceof ActivityEventParticipant) {
                        final ActivityEventParticipant participant = (ActivityEventParticipant) user;
                        // status 4: already rejected, status 2: invitation pending
                        if (participant.status2 != 4) {
                            if (participant.status2 == 2) {
                                new YesNoDialogFragment.YesNoDialogBuilder().setCancelable(true)
                                        .setTitleRes(R.string.activityevent_cancelinv_title)
                                        .setMessageRes(R.string.activityevent_cancelinv_message)
                                        .setPositiveRes(R.string.Yes)
                                        .setPositiveListener(
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ChatCommands.manageActivityParticipant(participant, 3, null);
                                                    }
                                                }).show(((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager(), "");

                            } else {
                                ActivityEvent event = ActivityEventCache.findEvent(participant.eventId, 0);
                                if (event != null && event.isPrivate()) {
                                    InAppNotificationView.InAppNotifier.showMessage(R.string.activityevent_autoaccepted);
                                    QuatschaApp.trackEvent("activityevent", "manage_reject_autoaccepted", "", 0L);
                                } else {
                                    new TextDialogFragment.TextDialogBuilder().setCancelable(true)
                                            .setHintRes(R.string.activityevent_reject_reason)
                                            .setTitleRes(R.string.activityevent_reject_title).setPositiveRes(R.string.Yes)
                                            .setMessage(getContext().getString(R.string.activityevent_reject_message, user.getNickname()))
                                            .setCallback(new TextDialogFragment.TextCallback() {
                                                @Override
                                                public void onTextEntered(String text) {
                                                    ChatCommands.manageActivityParticipant(participant, 2, text);
                                                }
                                            }).show(((android.support.v7.app.AppCompatActivity) getContext()).getSupportFragmentManager(), "");
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @SuppressLint("SetTextI18n")
    public void bindUser(User userParam, boolean previewUser) {
        user = userParam;

        // Users with an id of zero or less get no menu button.
        if (user.getUserId() <= 0) {
            menuButton.setVisibility(GONE);
        } else {
            menuButton.setVisibility(VISIBLE);
        }

        // without the required billing feature the user is shown anonymised
        boolean hide = false;
        int faceRestricted = 0;
        // List type 8 without feature 8, or list types 15 and 16 without feature 13, masks the
        // nickname. These checks run with no activity or fragment manager. They also write rank 4
        // into the passed user object, which outlives this row, and pass 4 as the face restriction
        // for the avatar.
        if (listType == 8 &&
                !UIUtils.checkBillingFeature(8, null, null, false)) {
            hide = true;
            userParam.rank = 4;
            faceRestricted = 4;
        }
        if ((listType == 15 || listType == 16)
                && !UIUtils.checkBillingFeature(13, null, null, false)) {
            hide = true;
            userParam.rank = 4;
            faceRestricted = 4;
        }

        String nickName = hide ? "****" : userParam.getNickname();
        String age = "";
        // Age stays empty when it is zero or negative. An age of 27 becomes "27", and an age of 0
        // becomes "".
        if (userParam.getAge() > 0) {
            age += userParam.getAge();
        }

        nicknameView.setText(nickName);
        genderView.setText(UIUtils.getSexShortName(userParam.getSex(), getContext()).toUpperCase());
        ageView.setText(age);
        locationView.setText(userParam.getRegionDescription());

        // The dots are driven by the text just set. The first dot hides if gender or age is empty,
        // and the second hides if the location is empty.
        genderDotView.setVisibility((genderView.getText().length() == 0) || (ageView.getText().length() == 0) ? GONE : VISIBLE);
        ageDotView.setVisibility((locationView.getText().length() == 0) ? GONE : VISIBLE);

        // Type 21 shows accept and reject states, type 22 shows the top-list value, and every
        // other type shows poke controls or a poke badge.
        if (listType == 21) {
            acceptButton.setVisibility(VISIBLE);
            rejectButton.setVisibility(VISIBLE);
            if (user instanceof ActivityEventParticipant) {
                ActivityEventParticipant participant = (ActivityEventParticipant) user;
                // 3 = accepted, 4 = rejected, 2 = invitation pending
                if (participant.status2 == 3) {
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_green);
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_grey_red);
                } else if (participant.status2 == 4) {
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_red);
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_grey_green);
                } else if (participant.status2 == 2) {
                    acceptButton.setVisibility(GONE);
                } else {
                    rejectButton.setBackgroundResource(R.drawable.nd_circle_grey_red);
                    acceptButton.setBackgroundResource(R.drawable.nd_circle_grey_green);
                }
            }
            // The padding is 15dp on every side, converted to pixels.
            acceptButton.setPadding(UIUtils.dpToPx(15), UIUtils.dpToPx(15), UIUtils.dpToPx(15), UIUtils.dpToPx(15));
            rejectButton.setPadding(UIUtils.dpToPx(15), UIUtils.dpToPx(15), UIUtils.dpToPx(15), UIUtils.dpToPx(15));
        } else if (listType == 22) {
            shortProfileContainer.setVisibility(GONE);
            topValueView.setVisibility(VISIBLE);
            // For type 22 every bound user must be a TopListUser, or this cast throws
            // ClassCastException.
            TopListUser topListUser = (TopListUser) userParam;
            topValueView.setText(topListUser.displayName2);
        } else {
            if (listType == 15 || listType == 16) {
                // A watched user gets only the message button. Any other user gets poke and
                // ignore.
                if (userParam.isWatched()) {
                    pokeButton.setVisibility(GONE);
                    ignoreButton.setVisibility(GONE);
                    messageButton.setVisibility(VISIBLE);
                } else {
                    pokeButton.setVisibility(VISIBLE);
                    ignoreButton.setVisibility(VISIBLE);
                    messageButton.setVisibility(GONE);
                }
                pokeTextView.setVisibility(GONE);
            } else {
                // Watched and pinned together show the match label on dark red. Pinned alone shows
                // the poke-me label on yellow. Otherwise the badge hides.
                if (userParam.isWatched() && userParam.isPinned()) {
                    pokeTextView.setVisibility(VISIBLE);
                    pokeTextView.setText(R.string.profile_pokematch);
                    pokeTextView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.darkred_lesstransparent));
                } else if (userParam.isPinned()) {
                    pokeTextView.setVisibility(VISIBLE);
                    pokeTextView.setText(R.string.profile_pokeme);
                    pokeTextView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.yellow_lesstransparent));
                } else {
                    pokeTextView.setVisibility(GONE);
                }
            }
        }
        // When the viewer is not premium, the premium badge keeps whatever visibility it already
        // had.
        if (BillingInfo.isPremium()) {
            if (userParam.isRestricted()) {
                premiumBatchView.setVisibility(VISIBLE);
            } else {
                premiumBatchView.setVisibility(GONE);
            }
        }
        if (userParam.hasBadge()) {
            picBatchSymbol.setVisibility(VISIBLE);
            picBatchSymbol.setImageResource(userParam.getBadgeResource(true));
        } else {
            picBatchSymbol.setVisibility(GONE);
        }
        // A positive score shows the count next to the photo icon, so a score of 5 displays "5".
        // Zero or below hides both.
        if (userParam.getScore() > 0) {
            picCountView.setVisibility(VISIBLE);
            picPhotoView.setVisibility(VISIBLE);
            picCountView.setText("" + userParam.getScore());
        } else {
            picCountView.setVisibility(GONE);
            picPhotoView.setVisibility(GONE);
        }
        // The selected state mirrors isIgnored, which switches the symbol's drawable state.
        verifiedSymbol.setSelected(userParam.isIgnored());
        userTypeSymbol.setImageResource(userParam.getSocialIconResource(false));
        UIUtils.setFriendIcon(friendSymbol, getResources(), userParam.isMarked());

        // For preview rows only the memory cache is consulted and nothing is loaded. A miss clears
        // the image with null. A user with no profile image id falls back to the normal avatar
        // path.
        if (previewUser) {
            if (user.getProfileImage() != 0) {
                // only take the image from the cache
                ImageInfo imageInfo = new ImageInfo(SessionManager.getInstance().getServerId(), user.getProfileImage(),
                        UGCContentType.ProfileImage, imageSize,
                        imageSize, 1, user.getUserId(), null, 0, faceRestricted);
                // The cache key is the file name of an ImageInfo built from the session server id,
                // the image id, the row's square size, the user id and the face restriction value.
                CacheableBitmapDrawable cachedBitmap = QuatschaApp.getImageCache().getFromMemoryCache(imageInfo.getFileName());
                if (cachedBitmap != null) {
                    setImage(cachedBitmap);
                } else {
                    setImage(null);
                }
            } else {
                UIUtils.showUserAvatar(userParam, profileImageView, 2, faceRestricted);
            }
        } else {
            UIUtils.showUserAvatar(userParam, profileImageView, 2, faceRestricted);
        }

    }

    public void setImage(CacheableBitmapDrawable bitmap) {
        // Passing null clears the image.
        profileImageView.setImageDrawable(bitmap);
    }

    public void setImageWidth(int newWidth) {
        profileImageView.setInitialWidth(newWidth);
    }

    public void setImageHeigth(int newHeight) {
        profileImageView.setInitialHeight(newHeight);
    }

    public QuatschaImageView getProfilImageView() {
        return profileImageView;
    }

    public User getUser() {
        return user;
    }

    public void showPopupMenu(View anchorView, final Activity activity) {

        if (user != null) {
            PopupMenu popup = new PopupMenu(activity, anchorView);
            Menu menu = popup.getMenu();
            if (user.isMarked()) {
                menu.add(0, R.id.peopleListMenu_removeFriend, 0, R.string.cmd_friend_del);
            } else {
                menu.add(0, R.id.peopleListMenu_addFriend, 0, R.string.cmd_friend_add);
            }

            menu.add(0, R.id.peopleListMenu_privMsg, 0, R.string.entermsg_title_whisper);

            if (user.isHidden()) {
                menu.add(0, R.id.peopleListMenu_unblockUser, 0, R.string.cmd_unblock);
            } else {
                menu.add(0, R.id.peopleListMenu_blockUser, 0, R.string.cmd_block);
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The same billing gates as bindUser run here with the activity, so a failed
                    // check gets its prompt and the choice is dropped by returning false.
                    if (listType == 8 &&
                            !UIUtils.checkBillingFeature(8, activity,
                                    ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager())) {
                        return false;
                    }
                    if ((listType == 15 || listType == 16)
                            && !UIUtils.checkBillingFeature(13, activity, ((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager())) {
                        return false;
                    }

                    // While isSubscribed reports true, every choice only tracks an event and opens
                    // the upgrade screen, and no menu command runs.
                    if (BillingInfo.isSubscribed()) {
                        QuatschaApp.trackEvent("billing", "openBillingMenuCheckBilling", "", 0L);

                        UIUtils.openUpgrade(activity);

                        return false;
                    }

                    if (item.getItemId() == R.id.peopleListMenu_addFriend) {
                        ChatCommands.addFriend(user, (android.support.v4.app.FragmentActivity) activity);
                    } else if (item.getItemId() == R.id.peopleListMenu_removeFriend) {
                        ChatCommands.removeFriend(user);
                    } else if (item.getItemId() == R.id.peopleListMenu_privMsg) {
                        UIUtils.openPrivateMessage(activity, user.getUserId(), false, false, null);
                    } else if (item.getItemId() == R.id.peopleListMenu_blockUser) {
                        DialogUtils.showBlockPopup(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager(), user);
                    } else if (item.getItemId() == R.id.peopleListMenu_unblockUser) {
                        ChatCommands.unblockUser(user);
                    }

                    // Returning true reports the item as handled. The earlier false returns report
                    // it as not handled.
                    return true;
                }
            });
            popup.show();
        }

    }
}
