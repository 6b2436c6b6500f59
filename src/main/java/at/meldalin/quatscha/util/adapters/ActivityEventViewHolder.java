/*
 * Binds one ActivityEvent to a reused RecyclerView row and wires the row's buttons to server
 * commands. The constructor looks up every child view once. bind then fills in the texts, the
 * organizer block, the status-dependent count line, the action and edit buttons and up to two rows
 * of participant avatars. Click handlers call ChatCommands, and on success write the returned
 * status into the bound event and post a ToggleHolder on the default EventBus. showMenu and
 * showDeleteDialog build the popup and the confirmation dialogs used by those handlers. Both need
 * the context to be an AppCompatActivity.
 */
package at.meldalin.quatscha.util.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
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
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.CategoryManager;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.dialogs.CheckboxDialogFragment;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.CountRequest;
import at.meldalin.quatscha.requests.CounterRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import de.greenrobot.event.EventBus;

public class ActivityEventViewHolder extends RecyclerView.ViewHolder
{
    /**
     * Used for strings, resources, new child views, starting activities and, after a cast to
     * AppCompatActivity, showing dialog fragments.
     */
    private final Context             context;
    /**
     * Passed to setThreadHandler on the organizer avatar and on each participant avatar created in
     * bind.
     */
    private final Handler             handler;
    private final TextView            title;
    private final TextView            description;
    private final TextView            time;
    private final TextView            location;
    /**
     * Anchor view for the popup built in showMenu. bind hides it for events whose endTime is 1.
     */
    private final View                menu;
    private final QuatschaImageView   ownerPic;
    private final TextView            ownerNick;
    private final TextView            ownerGender;
    private final TextView            ownerAge;
    private final TextView            ownerLocation;
    /**
     * Shows either the participant count line or the expired text. Its RelativeLayout anchor is
     * moved in bind depending on whether expireTime is shown.
     */
    private final TextView            interestCount;
    private final Button              actionButton;
    private final Button              editButton;
    /**
     * Holds up to two horizontal rows of participant avatars, rebuilt from scratch on every bind.
     */
    private final LinearLayout        teaserList;
    /**
     * Shown only when the description wraps past four lines. Tapping it expands the text and hides
     * the button again.
     */
    private final View                moreButton;
    /**
     * Gets a coloured card drawable for some states. bind clears it first so a recycled row does
     * not keep an earlier event's card.
     */
    private final View                backgroundView;
    /**
     * Its margins are reset to zero on each bind and set to 3dp on the sides whenever a card
     * background is applied. It also anchors the category Snackbar.
     */
    private final View                areaView;
    private final ImageView           categoryImage;
    /**
     * Made visible only for events whose endTime is 1.
     */
    private final View                foregroundView;
    private final TextView            expireTime;

    /**
     * Looks up every child once so bind, which runs for each recycled use of the row, only sets
     * content.
     */
    public ActivityEventViewHolder(final View v, Handler retrieverHandler, final Context ctx)
    {
        super(v);
        handler = retrieverHandler;
        context = ctx;

        title = (TextView) v.findViewById(R.id.ae_title);
        description = (TextView) v.findViewById(R.id.ae_desc);
        time = (TextView) v.findViewById(R.id.ae_time);
        location = (TextView) v.findViewById(R.id.ae_location);
        menu = v.findViewById(R.id.ae_menu);
        ownerPic = (QuatschaImageView) v.findViewById(R.id.ae_ownerPic);
        // Set once here because this avatar view lives as long as the holder. The participant
        // avatars created in bind get the same flag.
        ownerPic.keepAttached = true;
        ownerNick = (TextView) v.findViewById(R.id.ae_ownerNick);
        ownerGender = (TextView) v.findViewById(R.id.ae_ownerGender);
        ownerAge = (TextView) v.findViewById(R.id.ae_ownerAge);
        ownerLocation = (TextView) v.findViewById(R.id.ae_ownerLocation);
        interestCount = (TextView) v.findViewById(R.id.ae_interestCount);
        actionButton = (Button) v.findViewById(R.id.ae_action);
        editButton = (Button) v.findViewById(R.id.ae_edit);
        teaserList = (LinearLayout) v.findViewById(R.id.ae_teaserlist);
        moreButton = v.findViewById(R.id.ae_more);
        backgroundView = v.findViewById(R.id.ae_background);
        areaView = v.findViewById(R.id.ae_area);
        categoryImage = (ImageView) v.findViewById(R.id.ae_category);
        foregroundView = v.findViewById(R.id.ae_foreground);
        expireTime = (TextView) v.findViewById(R.id.ae_expireTime);
    }

    /**
     * Must be called for every event shown in this row. The row is recycled, so each branch below
     * sets visibility, text, margins and layout rules explicitly rather than relying on defaults.
     * The click listeners capture the event, so their later changes to event.status change the
     * same object that was passed in.
     */
    public void bind(final ActivityEvent event)
    {
        title.setText(event.title);
        // The city name is looked up by event.capacity. If it is empty, only the category name
        // (looked up by event.startTime) is shown. Otherwise both go into the
        // activityevent_cat_loc format.
        String city = UserListCache.getInstance().getLocationName(event.capacity);
        if(TextUtils.isEmpty(city))
            location.setText(CategoryManager.getInstance().getCategoryName(event.startTime));
        else
            location.setText(context.getString(R.string.activityevent_cat_loc, CategoryManager.getInstance().getCategoryName(event.startTime), city));
        // Lifts any 4-line limit left over from an earlier event bound to this row, so the new
        // text starts uncollapsed before its lines are counted.
        description.setMaxLines(Integer.MAX_VALUE);
        description.setText(Html.fromHtml(event.description));
        // Posted so the check runs after the TextView has laid out the new text. Before layout
        // getLineCount returns 0 and nothing would ever collapse.
        description.post(new Runnable()
        {
            @Override
            public void run()
            {
                // For example, 6 wrapped lines collapse to 4 and show the more button, with a
                // bottom margin of 0. Exactly 4 lines stays as it is, the button is hidden and the
                // full element_margin bottom margin is restored.
                if(description.getLineCount() > 4)
                {
                    moreButton.setVisibility(View.VISIBLE);
                    description.setMaxLines(4);
                    moreButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Expands to the full text and gives back the bottom margin that the
                            // collapsed state removed. The layout params object is changed in
                            // place.
                            description.setMaxLines(Integer.MAX_VALUE);
                            moreButton.setVisibility(View.GONE);
                            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) description.getLayoutParams();
                            Resources r = context.getResources();
                            rp.setMargins(r.getDimensionPixelSize(R.dimen.element_margin), r.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small),
                                    r.getDimensionPixelSize(R.dimen.element_margin), r.getDimensionPixelSize(R.dimen.element_margin));
                            QuatschaApp.trackEvent("activityevent", "more", "", 0);
                        }
                    });
                    // In the collapsed state the left, top and right margins are the same as when
                    // expanded. Only the bottom margin is 0.
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) description.getLayoutParams();
                    Resources r = context.getResources();
                    rp.setMargins(r.getDimensionPixelSize(R.dimen.element_margin), r.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small),
                            r.getDimensionPixelSize(R.dimen.element_margin), 0);
                }
                else
                {
                    moreButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) description.getLayoutParams();
                    Resources r = context.getResources();
                    rp.setMargins(r.getDimensionPixelSize(R.dimen.element_margin), r.getDimensionPixelSize(R.dimen.teaser_vertical_margin_small),
                            r.getDimensionPixelSize(R.dimen.element_margin), r.getDimensionPixelSize(R.dimen.element_margin));
                }
            }
        });
        // The time line shows event.location as given.
        time.setText(event.location);
        // Shows the category name briefly in a Snackbar anchored to areaView. Nothing is shown
        // when the name is empty.
        categoryImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String cat = CategoryManager.getInstance().getCategoryName(event.startTime);
                if(!TextUtils.isEmpty(cat))
                    Snackbar.make(areaView, cat, Snackbar.LENGTH_SHORT).show();
            }
        });
        // A resource id of 0 means no icon is known for this category, so the help icon is used
        // instead.
        int category = CategoryManager.getCategoryIcon(event.startTime);
        if(category != 0)
            categoryImage.setImageResource(category);
        else
            categoryImage.setImageResource(R.drawable.ic_action_help);

        // Passes the tapped view as the popup anchor and the bound event to showMenu.
        menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMenu(v, context, event);
            }
        });
        // owner
        ownerPic.setThreadHandler(handler);
        // The same avatar call is used for participants below. Here it fills the organizer's
        // picture through the handler set just above.
        UIUtils.showAvatar(event.organizer.getProfileImage(), event.organizer.getUserId(), event.organizer.getSex(), ownerPic, 1);
        ownerNick.setText(event.organizer.getNickname());
        ownerGender.setText(event.organizer.getSexAbbreviation());
        // The int is concatenated to a String because setText(int) would treat the number as a
        // string resource id.
        ownerAge.setText(event.organizer.getAge() + "");
        ownerLocation.setText(event.organizer.getRegionName());
        // One listener is shared by the picture and the nickname, so both open the organizer's
        // profile.
        View.OnClickListener profileListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UIUtils.openProfile(context, event.organizer.getUserId());
                QuatschaApp.trackEvent("activityevent", "openprofile", "", 0);
            }
        };
        ownerPic.setOnClickListener(profileListener);
        ownerNick.setOnClickListener(profileListener);
        // count
        Resources r = QuatschaApp.getAppContext().getResources();
        // categoryId 0 selects the pair texts and the single-person icon. Any other value selects
        // the group texts and the group icon.
        if(event.categoryId == 0)
        {
            // A closed event with participants shows a plural count. For example, participantCount
            // 3 picks the plural form for 3 and inserts 3.
            if(event.isClosed() && event.participantCount > 0)
                interestCount.setText(r.getQuantityString(R.plurals.activityevent_openinterests, event.participantCount, event.participantCount));
            else
            {
                // The featured and pinned flags pick the _both, _m or _f string. With neither flag
                // set, the _both string is used, the same as with both.
                if(event.isFeatured() && event.isPinned())
                    interestCount.setText(R.string.activityevent_interestcount_pairevent_both);
                else if(event.isFeatured())
                    interestCount.setText(R.string.activityevent_interestcount_pairevent_m);
                else if(event.isPinned())
                    interestCount.setText(R.string.activityevent_interestcount_pairevent_f);
                else
                    interestCount.setText(R.string.activityevent_interestcount_pairevent_both);
            }
            interestCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_black_18dp, 0, 0, 0);
        }
        else
        {
            if(event.isClosed() && event.participantCount > 0)
                interestCount.setText(r.getQuantityString(R.plurals.activityevent_openinterests, event.participantCount, event.participantCount));
            else
            {
                // Built by concatenation. For example, status 7, featured only, createdAt 2 and
                // not recurring gives the notallowed text, a space, groupevent_m, a space, then
                // the plural form for 2.
                String text = "";
                if(event.status == 7)
                    text = r.getString(R.string.activityevent_interestcount_notallowed) + " ";
                if(event.isFeatured() && event.isPinned())
                    text += r.getString(R.string.activityevent_interestcount_groupevent_both);
                else if(event.isFeatured())
                    text += r.getString(R.string.activityevent_interestcount_groupevent_m);
                else if(event.isPinned())
                    text += r.getString(R.string.activityevent_interestcount_groupevent_f);
                else
                    text += r.getString(R.string.activityevent_interestcount_groupevent_both);
                if(event.createdAt > 0)
                    text += " " + r.getQuantityString(R.plurals.activityevent_interestcount, event.createdAt, event.createdAt);
                if(event.isRecurring)
                    text += " " + r.getString(R.string.activityevent_notshown);
                interestCount.setText(text);
            }
            interestCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_black_18dp, 0, 0, 0);
        }
        // An endTime of 1 overrides the count text set above. Because expireTime is hidden in this
        // branch, interestCount is re-anchored below the owner picture. addRule replaces any
        // earlier anchor for the same verb, so the two branches can switch back and forth on a
        // recycled row.
        if(event.endTime == 1)
        {
            interestCount.setText(R.string.activityevent_expired);
            menu.setVisibility(View.GONE);
            foregroundView.setVisibility(View.VISIBLE);
            expireTime.setVisibility(View.GONE);
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) interestCount.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_LEFT, R.id.ae_ownerPic);
            rp.addRule(RelativeLayout.BELOW, R.id.ae_ownerPic);
        }
        else
        {
            menu.setVisibility(View.VISIBLE);
            foregroundView.setVisibility(View.GONE);
            expireTime.setVisibility(View.VISIBLE);
            // A price of 0 or 1 shows the single-day text. Larger values are formatted in, so
            // price 3 fills activityevent_expiretime with 3.
            if(event.price <= 1)
                expireTime.setText(R.string.activityevent_expireday);
            else
                expireTime.setText(context.getString(R.string.activityevent_expiretime, event.price));
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) interestCount.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_LEFT, R.id.ae_expireTime);
            rp.addRule(RelativeLayout.BELOW, R.id.ae_expireTime);
        }

        // buttons
        actionButton.setVisibility(View.VISIBLE);
        // Margins and background go back to their plain state here. The branches below then set a
        // card drawable together with 3dp side margins where they apply one.
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) areaView.getLayoutParams();
        rp.setMargins(0, 0, 0, 0);
        backgroundView.setBackgroundDrawable(null);
        // For a closed event, an endTime of 1 turns the action into delete and the edit button
        // into open. Otherwise the action becomes invite on a grey card.
        if(event.isClosed())
        {
            if(event.endTime == 1)
            {
                actionButton.setText(R.string.activityevent_delete);
                actionButton.setTextColor(context.getResources().getColor(R.color.text_darkgrey));
                editButton.setText(R.string.activityevent_list_open);
            }
            else
            {
                actionButton.setText(R.string.activityevent_action_invite);
                actionButton.setTextColor(context.getResources().getColor(R.color.yellow));
                editButton.setText(R.string.activityevent_list_edit);
                backgroundView.setBackgroundResource(R.drawable.bg_greycard);
                rp.setMargins(UIUtils.dpToPx(3), 0, UIUtils.dpToPx(3), 0);
            }
        }
        else
        {
            // For an event that is not closed, the edit button always reads open. With an endTime
            // of 1 the action button is INVISIBLE, so it still takes up its space.
            editButton.setText(R.string.activityevent_list_open);
            if(event.endTime == 1)
                actionButton.setVisibility(View.INVISIBLE);
            else
            {
                // The status chooses the label and card colour. Statuses 5 and 6 set no label or
                // card here. Status 3 reads group when categoryId is 1 and message otherwise.
                switch(event.status)
                {
                    case 0:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 1:
                        backgroundView.setBackgroundResource(R.drawable.bg_yellowcard);
                        rp.setMargins(UIUtils.dpToPx(3), 0, UIUtils.dpToPx(3), 0);
                        actionButton.setText(R.string.activityevent_action_cancel);
                        break;
                    case 2:
                        backgroundView.setBackgroundResource(R.drawable.bg_bluecard);
                        rp.setMargins(UIUtils.dpToPx(3), 0, UIUtils.dpToPx(3), 0);
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 3:
                        backgroundView.setBackgroundResource(R.drawable.bg_greedcard);
                        rp.setMargins(UIUtils.dpToPx(3), 0, UIUtils.dpToPx(3), 0);
                        if(event.categoryId == 1)
                            actionButton.setText(R.string.activityevent_action_group);
                        else
                            actionButton.setText(R.string.activityevent_action_msg);
                        break;
                    case 4:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    case 7:
                        actionButton.setText(R.string.activityevent_action_attend);
                        break;
                }
                // Statuses 4 and 7 get grey text to match the rejection message their click shows.
                // All other statuses that reach here get blue text.
                if(event.status == 4 || event.status == 7)
                    actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                else
                    actionButton.setTextColor(context.getResources().getColor(R.color.text_blue));
            }
        }
        // The status 0 and 1 click paths disable the button while their request runs. Re-enabling
        // it on every bind gives each recycled row a usable button.
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An endTime of 1 always leads to the delete dialog, whatever the status.
                // Otherwise the click follows the same status numbers used for the label above.
                if(event.endTime == 1)
                {
                    showDeleteDialog(event, context);
                }
                else switch(event.status)
                {
                    case 0:
                        // The button is disabled and greyed before the request so that repeated
                        // taps cannot send it twice while it is running.
                        actionButton.setEnabled(false);
                        actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                        ChatCommands.showInterestInActivityEvent(event.id, new ResponseListener()
                        {
                            @Override
                            public void onResponse(ResponseEvent response)
                            {
                                if(response.isError())
                                {
                                    UIUtils.showServerError(response, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                }
                                else
                                {
                                    // The new status comes from the completed CountRequest's
                                    // result7 and is stored in the bound event. The
                                    // ToggleHolder(false) post then tells EventBus subscribers
                                    // about the change.
                                    event.status = ((CountRequest)response.getRequest()).result7;
                                    EventBus.getDefault().post(new ToggleHolder(false));
                                }
                            }
                        });
                        if(event.categoryId == 0)
                            QuatschaApp.trackEvent("activityevent", "action_showinterest_pair", "", 0);
                        else
                            QuatschaApp.trackEvent("activityevent", "action_showinterest_group", "", 0);
                        break;
                    case 1:
                        actionButton.setEnabled(false);
                        actionButton.setTextColor(context.getResources().getColor(R.color.text_grey));
                        // Status 1 withdraws interest. The resulting status is read from the
                        // CounterRequest's result4.
                        ChatCommands.cancelActivityEvent(event.id, new ResponseListener()
                        {
                            @Override
                            public void onResponse(ResponseEvent response)
                            {
                                if(response.isError())
                                {
                                    UIUtils.showServerError(response, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                }
                                else
                                {
                                    event.status = ((CounterRequest)response.getRequest()).result4;
                                    EventBus.getDefault().post(new ToggleHolder(false));
                                }
                            }
                        });
                        if(event.categoryId == 0)
                            QuatschaApp.trackEvent("activityevent", "action_cancel_pair_interested", "", 0);
                        else
                            QuatschaApp.trackEvent("activityevent", "action_cancel_group_interested", "", 0);
                        break;
                    case 2:
                        // Same request and response handling as status 0, but the button is left
                        // enabled and a different tracking label is used.
                        ChatCommands.showInterestInActivityEvent(event.id, new ResponseListener()
                        {
                            @Override
                            public void onResponse(ResponseEvent response)
                            {
                                if(response.isError())
                                {
                                    UIUtils.showServerError(response, QuatschaApp.getAppContext().getString(R.string.cmd_default_error));
                                }
                                else
                                {
                                    event.status = ((CountRequest)response.getRequest()).result7;
                                    EventBus.getDefault().post(new ToggleHolder(false));
                                }
                            }
                        });
                        if(event.categoryId == 0)
                            QuatschaApp.trackEvent("activityevent", "action_showinterest_invited_pair", "", 0);
                        else
                            QuatschaApp.trackEvent("activityevent", "action_showinterest_invited_group", "", 0);
                        break;
                    case 3:
                        // Status 3 opens the group, identified here by event.maxParticipants, when
                        // categoryId is 1. Otherwise it opens a private message to the organizer.
                        if(event.categoryId == 1)
                        {
                            UIUtils.openGroup(context, event.maxParticipants);
                            QuatschaApp.trackEvent("activityevent", "action_open_group", "", 0);
                        }
                        else
                        {
                            UIUtils.openPrivateMessage(context, event.organizer.getUserId(), false, false, "");
                            QuatschaApp.trackEvent("activityevent", "action_open_dialog", "", 0);
                        }
                        break;
                    // Statuses 4 and 7 only show the rejected notice. They differ only in their
                    // tracking label.
                    case 4:
                        InAppNotificationView.InAppNotifier.showMessage(R.string.activityevent_action_rejected);
                        QuatschaApp.trackEvent("activityevent", "action_rejected", "", 0);
                        break;
                    case 5:
                        // Status 5 opens user selection for this event id.
                        UIUtils.openEventUserSelect(context, event.id);
                        QuatschaApp.trackEvent("activityevent", "action_invite", "", 0);
                        break;
                    case 6:
                        break;
                    case 7:
                        InAppNotificationView.InAppNotifier.showMessage(R.string.activityevent_action_rejected);
                        QuatschaApp.trackEvent("activityevent", "action_notallowed", "", 0);
                        break;
                }
            }
        });
        editButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The search mode is 21 for a closed event whose endTime is 0, and 20 in every
                // other case, including a closed event with endTime 1.
                UIUtils.openUserSearch(context, event.isClosed() && event.endTime == 0 ? 21 : 20, event.id);
            }
        });
        // teaser list
        Resources res = context.getResources();
        // The first row uses the wider count without the edit label. The second row leaves room
        // for the edit button's text. The total number of avatars is capped at the sum of the two.
        int maxPerLine2 = getTeaserColumns(false);
        int maxPerLine1 = getTeaserColumns(true);
        int maxParticipants = maxPerLine2 + maxPerLine1;
        int padding = res.getDimensionPixelSize(R.dimen.element_margin_quarter);
        int imgSize = res.getDimensionPixelSize(R.dimen.teaser_img_size);
        int cnt = 0;
        // Cleared first so a recycled row does not add avatars on top of the previous event's.
        teaserList.removeAllViews();
        // With no participants, the edit button is hidden and no avatar rows are added.
        if(event.participants.size() == 0)
            editButton.setVisibility(View.GONE);
        else
        {
            editButton.setVisibility(View.VISIBLE);
            // At most two rows. For example, with 10 participants and columns of 6 and 5, the
            // first row gets 6 avatars, the second gets 4, and the loop stops when cnt reaches 10.
            for(int i = 0; i < 2 && cnt < event.participants.size() && cnt < maxParticipants; i++)
            {
                LinearLayout ll = new LinearLayout(context);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                int max = i == 0 ? maxPerLine2 : maxPerLine1;
                for(int j = 0; cnt < event.participants.size() && cnt < maxParticipants && j < max; j++)
                {
                    QuatschaImageView im = new QuatschaImageView(context);
                    im.keepAttached = true;
                    im.setThreadHandler(handler);
                    im.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(imgSize, imgSize);
                    // Only avatars after the first in a row get a left gap, so the row starts
                    // flush with its container.
                    if(j > 0)
                        param.setMargins(padding, 0, 0, 0);
                    ll.addView(im, param);
                    User p = event.participants.get(cnt);
                    UIUtils.showAvatar(p.getProfileImage(), p.getUserId(), p.getSex(), im, 1);
                    cnt++;
                }
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Each row gets a bottom gap of the same quarter margin used between avatars.
                param.setMargins(0, 0, 0, padding);
                teaserList.addView(ll, param);
            }
        }
    }

    /**
     * Counts how many avatars fit across the full display width. Each avatar takes imgSize plus
     * the quarter margin, and twice (element_margin plus element_margin_half) is reserved. With
     * btn set, the measured width of the edit label is reserved as well. For example, width 1080,
     * size 96, quarter 4, margins 16 and 8 gives 1032 / 100 = 10 columns. A label 150px wide gives
     * 882 / 100 = 8 columns.
     */
    private int getTeaserColumns(boolean btn)
    {
        Resources res = context.getResources();
        int imgSize = res.getDimensionPixelSize(R.dimen.teaser_img_size);
        int padding = res.getDimensionPixelSize(R.dimen.element_margin_quarter);
        padding += imgSize;
        int buttonSize = (res.getDimensionPixelSize(R.dimen.element_margin) + res.getDimensionPixelSize(R.dimen.element_margin_half)) * 2;
        if(btn)
            buttonSize += (int)(editButton.getPaint().measureText(context.getString(R.string.activityevent_list_edit)));
        int screenWidth = res.getDisplayMetrics().widthPixels;
        // Integer division rounds down, so a partly fitting avatar is not counted.
        return (screenWidth-buttonSize)/padding;
    }

    /**
     * The context parameter hides the field of the same name, and the local Menu hides the menu
     * field. Items depend on whether the event is closed, its category and status, and whether the
     * session user is an admin.
     */
    public void showMenu(View v, final Context context, final ActivityEvent event)
    {
        PopupMenu popup = new PopupMenu(context, v);
        Menu menu = popup.getMenu();

        // Closed events always get edit, draft and delete. Group is added only for categoryId 1,
        // and extend only when isOpen is set.
        if(event.isClosed())
        {
            if(event.categoryId == 1)
                menu.add(Menu.NONE, R.id.menu_ae_group, Menu.NONE, R.string.activityevent_action_group);
            menu.add(Menu.NONE, R.id.menu_ae_edit, Menu.NONE, R.string.activityevent_edit);
            if(event.isOpen)
                menu.add(Menu.NONE, R.id.menu_ae_extend, Menu.NONE, R.string.activityevent_extend);
            menu.add(Menu.NONE, R.id.menu_ae_draft, Menu.NONE, R.string.activityevent_draft);
            menu.add(Menu.NONE, R.id.menu_ae_delete, Menu.NONE, R.string.activityevent_delete);
        }
        else
        {
            // Other events get cancel only for status 2 or 3. Report is always added. Delete is
            // added only when the session user exists and is an admin.
            if(event.status == 3 || event.status == 2)
                menu.add(Menu.NONE, R.id.menu_ae_cancel, Menu.NONE, R.string.activityevent_action_cancel);
            menu.add(Menu.NONE, R.id.menu_ae_report, Menu.NONE, R.string.activityevent_report);
            if(SessionManager.getInstance().getUser() != null && SessionManager.getInstance().getUser().isAdmin())
                menu.add(Menu.NONE, R.id.menu_ae_delete, Menu.NONE, R.string.activityevent_delete);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if(item.getItemId() == R.id.menu_ae_edit)
                {
                    Intent intent = new Intent(context, CreateActivityEventActivity.class);
                    // The event is passed whole under "a.c.event". The draft path below uses the
                    // same key plus the "a.c.edraft" flag.
                    intent.putExtra("a.c.event", event);
                    context.startActivity(intent);
                    QuatschaApp.trackEvent("activityevent", "action_update", "", 0);
                }
                else if(item.getItemId() == R.id.menu_ae_draft)
                {
                    // The draft is blocked when getCurrentCategory() is positive and not greater
                    // than countUnread(). For example, 5 and 5 blocks, 5 and 4 goes ahead, and 0
                    // never blocks.
                    if(ActivityEventCache.getCurrentCategory() > 0 && ActivityEventCache.getCurrentCategory() <= ActivityEventCache.countUnread())
                    {
                        InAppNotificationView.InAppNotifier.showError(context.getString(R.string.activityevent_maxerror, ActivityEventCache.countUnread()));
                        QuatschaApp.trackEvent("activityevent", "startCreate_maxReached", "", 0);
                    }
                    else
                    {
                        Intent intent = new Intent(context, CreateActivityEventActivity.class);
                        intent.putExtra("a.c.event", event);
                        intent.putExtra("a.c.edraft", true);
                        context.startActivity(intent);
                        QuatschaApp.trackEvent("activityevent", "action_draft", "", 0);
                    }
                }
                else if(item.getItemId() == R.id.menu_ae_delete)
                    showDeleteDialog(event, context);
                else if(item.getItemId() == R.id.menu_ae_report)
                {
                    // Reporting asks for a reason of up to 250 characters. The text is sent only
                    // when the dialog's callback delivers it.
                    TextDialogFragment.TextDialogBuilder d = new TextDialogFragment.TextDialogBuilder().setTitleRes(R.string.activityevent_report).setCancelable(true)
                        .setMessageRes(R.string.activityevent_reporttext).setHintRes(R.string.report_reason).setMaxLength(250).setPositiveRes(R.string.ecm_btnsend_txt)
                        .setCallback(new TextDialogFragment.TextCallback()
                        {
                            @Override
                            public void onTextEntered(String text)
                            {
                                ChatCommands.reportActivityEvent(event.id, text);
                                QuatschaApp.trackEvent("activityevent", "action_report", "", 0);
                            }
                        });
                    // The cast requires the context to be an AppCompatActivity, since the fragment
                    // manager comes from it.
                    d.show(((AppCompatActivity) context).getSupportFragmentManager(), "report");
                }
                else if(item.getItemId() == R.id.menu_ae_cancel)
                {
                    // On success the status is set to 0 directly instead of being read from the
                    // response. ToggleHolder(false) is then posted as in the button paths.
                    ChatCommands.cancelActivityEvent(event.id, new ResponseListener()
                    {
                        @Override
                        public void onResponse(ResponseEvent response)
                        {
                            if(response.isError())
                            {
                                UIUtils.showServerError(response, QuatschaApp.getAppContext().getString(
                                        R.string.cmd_default_error));
                            }
                            else
                            {
                                event.status = 0;
                                EventBus.getDefault().post(new ToggleHolder(false));
                            }
                        }
                    });
                    QuatschaApp.trackEvent("activityevent", "action_cancel_group_menu", "", 0);
                }
                else if(item.getItemId() == R.id.menu_ae_group)
                {
                    // Opens the same group as the status 3 button path, identified by
                    // event.maxParticipants.
                    UIUtils.openGroup(context, event.maxParticipants);
                    QuatschaApp.trackEvent("activityevent", "action_open_group_menu", "", 0);
                }
                else if(item.getItemId() == R.id.menu_ae_extend)
                {
                    // ToggleHolder(true) is posted on every response. This callback does not check
                    // for errors.
                    ChatCommands.sendActivityEventCommand(event.id, new ResponseListener()
                    {
                        @Override
                        public void onResponse(ResponseEvent response)
                        {
                            EventBus.getDefault().post(new ToggleHolder(true));
                        }
                    });
                    QuatschaApp.trackEvent("activityevent", "action_extend_menu", "", 0);
                }
                // Returning true marks every item click as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Group events (categoryId 1) get a dialog with a checkbox whose state is passed on to the
     * delete command. All other events get a plain yes/no dialog. Both show the event title in the
     * message and need the context to be an AppCompatActivity.
     */
    private void showDeleteDialog(final ActivityEvent event, final Context ctx)
    {
        if(event.categoryId == 1) // group
        {
            CheckboxDialogFragment.CheckboxDialogBuilder b = new CheckboxDialogFragment.CheckboxDialogBuilder().setCancelable(true)
                .setMessage(ctx.getString(R.string.activityevent_delete_message, event.title)).setCheckboxTextRes(R.string.activityevent_delete_group)
                .setTitleRes(R.string.activityevent_delete).setListener(new CheckboxDialogFragment.CheckListener()
                {
                    @Override
                    public void onChecked(boolean checked)
                    {
                        // Sends event.maxParticipants along with the checkbox state. The tracking
                        // label ends in "true" or "false" to match the checkbox.
                        ChatCommands.deleteActivityEvent(event.id, event.maxParticipants, checked);
                        QuatschaApp.trackEvent("activityevent", "action_delete_" + checked, "", 0);
                    }
                }).setPositiveRes(R.string.Yes);
            b.show(((AppCompatActivity) ctx).getSupportFragmentManager(), "delete");
        }
        else
        {
            YesNoDialogFragment.YesNoDialogBuilder b = new YesNoDialogFragment.YesNoDialogBuilder().setCancelable(true)
                .setMessage(ctx.getString(R.string.activityevent_delete_message, event.title)).setTitleRes(R.string.activityevent_delete)
                .setPositiveListener(new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Non-group deletes pass -1 and false in place of the values the group
                        // path sends.
                        ChatCommands.deleteActivityEvent(event.id, -1, false);
                        QuatschaApp.trackEvent("activityevent", "action_delete_pair", "", 0);
                    }
                });
            b.show(((AppCompatActivity) ctx).getSupportFragmentManager(), "delete");
        }
    }
}
