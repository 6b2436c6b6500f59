/*
 * Shows one group chat: it finds the group record in the entity cache by the id in the arguments,
 * then fills a header with the group's name and picture, a horizontal strip of members, a paged
 * message list and a message input. Data comes in three ways: cache lookups, EventBus events
 * (message pages as ItemListHolder, group changes as FlagHolder) delivered between onStart and
 * onStop, and network replies through onResponse. The summaryExpanded flag links the member strip
 * to the input: starting to type or flinging the list hides the strip, and tapping the sticky
 * summary shows it again and reloads the members. Leaving, blocking, reporting and the menu items
 * open dialogs or other screens.
 */
package at.meldalin.quatscha.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.HorizontalUserListActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.FlagHolder;
import at.meldalin.quatscha.events.ItemListHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.StringIntRequest;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ChatMessageAdapter;
import at.meldalin.quatscha.util.adapters.UserListAdapter;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.HorizontalListView;
import at.meldalin.quatscha.views.QuatschaImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Implements the input view's listener so that onInputStarted and onInputFinished below can
 * collapse the member strip and scroll the list.
 */
public class GroupFragment extends BaseFragment implements EnterMessageView.MessageViewListener {


    private HorizontalListView userList;
    private EnterMessageView enterMessage;

    private ChatMessageListView messageList;
    private TextView groupName;
    private QuatschaImageView groupPic;
    private ChatMessageAdapter messageAdapter;

    /**
     * Key for the event filters, cache requests and intents. It is -1 when the argument is absent.
     */
    private int groupId;

    private UserListAdapter userAdapter;
    private View notInterestedView;
    /**
     * Replaced by the cache's first entry in onStart and on a matching FlagHolder event. Menu and
     * click handlers read it directly.
     */
    private UserRecord group;

    /**
     * True while the member strip is visible. It starts true in onCreateView, onInputStarted
     * clears it and showUserList sets it again.
     */
    private boolean summaryExpanded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);

        groupName = (TextView) rootView.findViewById(R.id.group_name);

        groupPic = (QuatschaImageView) rootView.findViewById(R.id.group_pic);
        // Gives the picture view the base fragment's handler before updateHeader starts any load.
        groupPic.setThreadHandler(handler);
        messageList = (ChatMessageListView) rootView.findViewById(R.id.group_msglist);
        enterMessage = (EnterMessageView) rootView.findViewById(R.id.group_entermessage);

        // Falls back to -1 when the argument bundle has no group id.
        groupId = getArguments().getInt("a.c.group_id", -1);

        // The first entry from the featured lookup is taken as this group. A missing or null entry
        // finishes the activity and returns no view, so later callbacks must tolerate null views
        // and a null group.
        ArrayList<UserRecord> records = EntityListCache.getInstance().collectFeatured(groupId);
        group = records.isEmpty() ? null : records.get(0);

        if(group == null) {
            getActivity().finish();
            return null;
        }

        // Removes a dialog left under the "notinterested" tag; the click listener below shows it
        // again under that tag.
        removeFragment("notinterested");

        notInterestedView = rootView.findViewById(R.id.group_notinterested);
        notInterestedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The order of these two entries must match switch cases 0 (leave) and 1 (block)
                // below.
                String[] list = new String[] {getString(R.string.groupoption_deletetitle), getString(R.string.cmd_block)};
                new ListDialogFragment.ListDialogBuilder()
                        .setCancelable(true)
                        .setItems(list)
                        .setTitleRes(R.string.pmdialog_notinterested)
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {

                                    case 0:
                                        leaveGroup();
                                        break;

                                    case 1:
                                        // The block target is built from the group record, with
                                        // its rating as the user id and its signature as the
                                        // nickname.
                                        User user = new User();
                                        user.setUserId(group.rating);
                                        user.setNickname(group.signature);

                                        DialogUtils.showBlockPopup(getFragmentManager(), user);
                                        break;

                                }
                            }
                        })
                        .show(getFragmentManager(), "notinterested");
            }
        });


        userAdapter = new UserListAdapter(this);
        userList = (HorizontalListView) rootView.findViewById(R.id.group_horizontaluserlist);
        userList.setAdapter(userAdapter);

        userList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), HorizontalUserListActivity.class);


                // Logs the same adapter index used two lines below.
                AppLog.info("position: " + (position-1));

                intent.putExtra("a.c.group_id", groupId);
                // Reads the adapter item one below the clicked position, so a click at position 1
                // opens item 0.
                intent.putExtra("a.c.userlist_userid", userAdapter.getItem(position-1).getUserId());

                startActivity(intent);
            }
        });
        summaryExpanded = true;
        rootView.findViewById(R.id.group_summarysticky).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Special groups ignore the tap, because updateHeader has already collapsed their
                // strip. Other groups toggle between collapsed and shown.
                if(!group.isSpecialInRoom()) {
                    if(summaryExpanded) {
                        onInputStarted();
                    } else {
                        showUserList();
                    }
                }

            }
        });

        // A fling over the message list collapses the strip only while it is expanded. When
        // already collapsed the fling is not consumed.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (summaryExpanded) {
                    onInputStarted();
                    return true;
                }

                return false;
            }
        });

        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a fling the detector handled consumes the event, so other touches still
                // reach the list's scrolling and item clicks.
                return gestureDetector.onTouchEvent(event);
            }
        });


        messageList.setLoadingView(R.layout.view_chatroom_loadingheader);

        messageList.setChatMessageListener(new ChatMessageListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Asks the cache for the next page. Results arrive later as an ItemListHolder
                // event.
                MessageCache.getInstance().requestPaged(groupId);

            }
        });

        // Removes a stale dialog under the "userdiag" tag, which the long-press menu reuses.
        removeFragment("userdiag");
        messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The message is looked up by row id cast to int, not by list position.
                final ChatEntry entry = messageAdapter.getMessage((int) id);
                // Entries without a positive user id get no menu, and the long press stays
                // unconsumed.
                if (entry == null || entry.getUserId() <= 0) {
                    return false;
                }
                // The entry order must match cases 0 (report), 1 (profile) and 2 (mention).
                String[] list = new String[]{
                        getString(R.string.report_message),
                        getString(R.string.entermsg_contextmenu_profile),
                        "@" + entry.getUsername()
                };
                new ListDialogFragment.ListDialogBuilder()
                        .setCancelable(true)
                        .setItems(list)
                        .setItemListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        reportMessage(entry.getMessage(), entry.getTimestamp(), entry.getUsername(), entry.getUserId());
                                        break;
                                    case 1:
                                        UIUtils.openProfile((Context) getActivity(), entry.getUserId());
                                        break;
                                    case 2:
                                        // Prefills the input with the mention and a trailing
                                        // space, ready for the rest of the text. For user "anna"
                                        // this gives "@anna ".
                                        enterMessage.setText("@" + entry.getUsername() + " ");
                                        break;
                                }
                            }
                        })
                        .show(getFragmentManager(), "userdiag");


                return true;
            }
        });

        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same row-id lookup as the long press. Entries without a positive user
                // id do nothing.
                final ChatEntry entry = messageAdapter.getMessage((int) id);

                if (entry != null && entry.getUserId() > 0) {
                    UIUtils.openProfile((Context) getActivity(), entry.getUserId());
                }

            }
        });

        messageAdapter = new ChatMessageAdapter(getActivity());
        messageList.setAdapter(messageAdapter);

        // Passes this fragment as the input listener, together with the connector and the group
        // id.
        enterMessage.bind(this, connector, 2, groupId);
        // Safe to call here because the early return above guarantees a non-null group.
        updateHeader();
        // Initial focus goes to the message list, not the input field.
        messageList.requestFocus();
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Registrations here are undone in onStop. The user adapter is registered as its own
        // subscriber.
        super.onStart();
        if (enterMessage != null) {
            enterMessage.registerEventBus();
        }
        EventBus.getDefault().register(this);
        if (userAdapter != null) {
            EventBus.getDefault().register(userAdapter);
        }

        // Marks the group read, loads the first message page, then loads members from the cache or
        // the network.
        markGroupRead();
        requestGroupInfo();
        refreshGroupInfo();
        // A rename on the options screen on top: the cache holds the name the server accepted.
        ArrayList<UserRecord> records = EntityListCache.getInstance().collectFeatured(groupId);
        // Skipped when onCreateView returned early with no group.
        if (group != null && !records.isEmpty()) {
            group = records.get(0);
            updateHeader();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The banner is added on resume and removed in onPause, so it exists only while the screen
        // is in front.
        UIUtils.setupBannerAd(getActivity(), "group");
    }


    @Override
    public void onPause() {
        UIUtils.removeBannerAd(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (enterMessage != null) {
            enterMessage.unregisterEventBus();
        }

        // Exceptions from unregistering are swallowed so the remaining teardown still runs.
        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) { }

        try {
            if (userAdapter != null) {
                EventBus.getDefault().unregister(userAdapter);
            }
        } catch (Exception e) {}

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (enterMessage != null) {
            // The input view is null when onCreateView finished the activity early.
            enterMessage.release();
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.info("onActivityResult Fragment ");
        // Only request codes 1231 to 1233 go to the input view. Errors it throws are logged, and
        // any other code is ignored.
        switch(requestCode) {
            case 1231:
            case 1232:
            case 1233:
                try {
                    enterMessage.onActivityResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    AppLog.error("activityRes", e);
                }
                break;

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UIUtils.updateBannerVisibility(newConfig, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.group, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Special groups hide invite and the member list. Otherwise invite is shown only when
        // isMaleInRoom is true, and the member list item keeps its default visibility.
        if(group != null && group.isSpecialInRoom()) {
            menu.findItem(R.id.menu_group_invite).setVisible(false);
            menu.findItem(R.id.menu_group_useringroup).setVisible(false);
        } else if(group != null && group.isMaleInRoom()){
            menu.findItem(R.id.menu_group_invite).setVisible(true);
        } else {
            menu.findItem(R.id.menu_group_invite).setVisible(false);
        }

        // The activity event item is shown only while the group has pending messages.
        if(group != null && group.hasPendingMessages()) {
            menu.findItem(R.id.menu_group_activityevent).setVisible(true);
        } else {
            menu.findItem(R.id.menu_group_activityevent).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if(item.getItemId() == R.id.menu_group_options) {
            result = true;
            UIUtils.openGroupOptions(getActivity(), groupId);
        } else if(item.getItemId() == R.id.menu_group_invite) {

            result = true;

            // With pending messages, invite becomes a yes/no prompt whose positive button opens
            // the event tab with the group's pendingCount. Otherwise it opens user selection.
            if(group.hasPendingMessages()) {
                new YesNoDialogFragment.YesNoDialogBuilder()
                        .setTitleRes(R.string.activityevent_connectedgroup_title)
                        .setMessageRes(R.string.activityevent_connectedgroup_message)
                        .setCancelable(true)
                        .setPositiveRes(R.string.activityevent_connectedgroup_action)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UIUtils.openEventTab(getContext(), 0, new int[]{group.pendingCount});
                            }
                        })
                        .show(getFragmentManager(), "");
            } else {
                UIUtils.openGroupUserSelect(getActivity(), groupId);
            }
        } else if(item.getItemId() == R.id.menu_group_useringroup) {
            result = true;
            // Uses mode 10, the same mode refreshGroupInfo searches with and onResponse accepts.
            UIUtils.openUserSearch(getActivity(), 10, groupId);
        } else if(item.getItemId() == R.id.menu_group_activityevent) {
            result = true;
            UIUtils.openEventTab(getContext(), 0, new int[]{group.pendingCount});
        }
        // Items not handled above fall back to the base class.
        if(!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean handleKey(int keyCode, KeyEvent event) {
    	 // While the input's options are visible, back collapses them and the keyboard instead of
    	 // leaving the screen.
    	 if (keyCode == KeyEvent.KEYCODE_BACK && enterMessage.isOptionsVisible()) {

             enterMessage.hideKeyboardAndCollapse();
             return true;
         }
    	return super.handleKey(keyCode, event);
    }

    @Override
    public void onInputStarted() {
        // Hides the strip. showUserList reverses both steps.
        summaryExpanded = false;
        userList.setVisibility(View.GONE);
    }

    public void onEventMainThread(ItemListHolder holder) {
        // Pages whose pageCount is not this group's id are ignored.
        if(groupId == holder.pageCount) {
            if (messageList != null) {
                messageList.appendMessages(holder.items, holder.expanded);
            }
            // Once the list has scrolled (scrollPosition above 0) the not-interested view is
            // hidden. Otherwise it is shown only if the page has items and the group neither has
            // isMaleInRoom set nor pending messages; an already visible view stays visible.
            if (messageList != null && messageList.scrollPosition > 0) {
                notInterestedView.setVisibility(View.GONE);
            } else {
                if(holder.items.size() > 0 && !group.isMaleInRoom() && !group.hasPendingMessages()) {
                    notInterestedView.setVisibility(View.VISIBLE);
                }
            }

            // Each matching page marks the group read again.
            markGroupRead();
        }
    }

    /**
     * refresh/modify chatroom header info
     * @param flagHolder event carrying the id of the changed group
     */
    public void onEventMainThread(FlagHolder flagHolder) {
        // Only events whose priority equals this group's id are handled.
        if(flagHolder.priority == groupId) {
            ArrayList<UserRecord> records = EntityListCache.getInstance().collectFeatured(groupId);
            // Keeps the current record when the cache has no entry or a null first entry.
            if (!records.isEmpty() && records.get(0) != null) {
                group = records.get(0);
                updateHeader();
            }
            dismissDialog();

            // An active flag also reloads the member strip.
            if(flagHolder.active) {
                AppLog.info("REQUEST GROUP ONLINE INFO " + groupId + " expanded=" + summaryExpanded);
                refreshGroupInfo();
            }
        }
    }


    public void refreshGroupInfo() {
        // Special groups get no member strip. A cached list is shown at once; otherwise a mode-10
        // search is sent with a fresh request id, and its reply in onResponse fills the cache so
        // the next call skips the network.
        if(group != null && !group.isSpecialInRoom()) {
            ArrayList<User> cached = group.getCachedUsers();
            if(cached == null) {
                ChatCommands.searchUsers(10, null, 0, true,
                        groupId, connector, Integer.valueOf(connector.nextRequestId()));
            } else {
                setUserList(cached);
            }
        }
    }


    @Override
    public void onResponse(ResponseEvent rse) {
        super.onResponse(rse);
        // Only errors from string-int requests are surfaced; successful replies need no handling
        // here.
        if(rse.getRequest() instanceof StringIntRequest) {
            if(rse.isError()) {
                UIUtils.showServerError(rse);
            }
        } else if(rse.getRequest() instanceof UserSearchListRequest) {
            UserSearchListRequest req = (UserSearchListRequest) rse.getRequest();

            // Only successful mode-10 searches fill the strip and store the list on the group for
            // refreshGroupInfo.
            if(!rse.isError() && req.mode == 10) {
                setUserList((ArrayList<User>) rse.getData());
                group.setCachedUsers((ArrayList<User>) rse.getData());
            }
        }
    }

    @Override
    public void onInputFinished() {
        // scroll to end
    	if(messageList != null) {
            // After input ends, the list jumps to the newest message.
            messageList.scrollToEnd();
    	}
    }


    private void updateHeader() {

        // A group userId of 0 or below gets the generic users icon; otherwise the group image is
        // loaded by that id.
        groupName.setText(group.nickname);

        if( group.userId <= 0) {
            groupPic.setImageResource(R.drawable.nd_ic_menu_users);
        } else {
            groupPic.setImageFitType(4);
            groupPic.load(Integer.valueOf(group.userId), UGCContentType.GroupImage, -1, true);
        }

        // Special groups keep the strip collapsed and the input blocked with the group-closed
        // text.
        if(group.isSpecialInRoom()) {
            onInputStarted();
        }

        if(group.isSpecialInRoom()) {
            enterMessage.setNotAllowedToContact(getResources().getString(R.string.group_closed_text));
        }
    }

    private void reportMessage(String finalMessage, long timeStamp, String recipient, int userId) {
        String whoString = recipient;
        String date = UIUtils.formatTime(timeStamp);
        // The time is put before the text. A report of "hi" by "anna" becomes the report-popup
        // string, then "anna", the system-room string, "\"group\".  " and finally the formatted
        // time followed by "hi".
        finalMessage = date + " " + finalMessage;

        DialogUtils.showReportPopup(new OptionsBuilder()
                .setName(getResources().getString(R.string.cmd_report_popup) + " " + whoString + " " + getResources().getString(R.string.system_room) + " \"" + "group" + "\".  " + finalMessage)
                .setMessageTime(timeStamp)
                .setReportedUserId(userId)
                .setCancelable(true)
                .setTitle(getResources().getString(R.string.report_message)), getActivity());

        // Records the report as a tracking event with an empty label and zero value.
        QuatschaApp.trackEvent("group", "report_message", "", 0L);
    }

    private void showUserList() {
        // Sets the flag, shows the strip and reloads members, in that order, undoing
        // onInputStarted.
        summaryExpanded = true;
        userList.setVisibility(View.VISIBLE);
        refreshGroupInfo();
    }


    private void requestGroupInfo() {
        // Loads message pages for this group; they arrive as ItemListHolder events.
        MessageCache.getInstance().loadPagedMessages(groupId);
    }

    private void markGroupRead() {
        // The cache's discard request takes a list, so the single group id is wrapped in a
        // one-element list.
        ArrayList<Integer> groupIds = new ArrayList<Integer>(1);
        groupIds.add(groupId);
        EntityListCache.getInstance().requestDiscard(groupIds);
    }


    private void setUserList(ArrayList<User> uList) {

        if(userAdapter != null) {
            // Clears the adapter before adding, so the new list replaces the old one instead of
            // merging with it.
            userAdapter.clear();
            userAdapter.addAll(uList);
            userAdapter.notifyDataSetChanged();
        }
    }


    private void leaveGroup() {
        // This local list shadows the group field; it holds only the id passed to the reject
        // request.
        ArrayList<Integer> group = new ArrayList<Integer>(1);
        group.add(groupId);

        EntityListCache.getInstance().requestReject(group);

        QuatschaApp.trackEvent("group", "delete", "", 0L);
        // Finishes the activity after rejecting, since the group is no longer shown.
        getActivity().finish();
    }


}
