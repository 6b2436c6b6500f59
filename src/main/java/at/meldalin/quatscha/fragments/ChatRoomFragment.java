/*
 * Shows one chat room: a sticky summary of room counts, a horizontal strip of users, the message
 * list and the message input. The room id comes from the fragment arguments, and onStart calls
 * loadRoom, which sends an id request to the server and sets the action bar title. A successful
 * GetProfileRequest response leads to onRoomEntered, which refreshes the summary and user strip,
 * rebinds the input view and asks MessageCache to load the thread; messages then arrive as
 * ItemListHolder events and are appended. BackgroundLoader supplies the RoomInfo objects, and the
 * summaryExpanded flag is shared by the sticky click, the fling gesture and the room info request.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.text.TextUtils;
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
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.MessageCache;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.events.ItemListHolder;
import at.meldalin.quatscha.events.RatingHolder;
import at.meldalin.quatscha.events.SizeHolder;
import at.meldalin.quatscha.entities.ChatEntry;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.DescriptionRequest;
import at.meldalin.quatscha.requests.GetProfileRequest;
import at.meldalin.quatscha.requests.StringIntIdRequest;
import at.meldalin.quatscha.util.DialogUtils;
import at.meldalin.quatscha.util.OptionsBuilder;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.ChatMessageAdapter;
import at.meldalin.quatscha.util.adapters.UserListAdapter;
import at.meldalin.quatscha.views.ChatMessageListView;
import at.meldalin.quatscha.views.EnterMessageView;
import at.meldalin.quatscha.views.HorizontalListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ChatRoomFragment extends BaseFragment implements EnterMessageView.MessageViewListener {

  private TextView userCountText;
  private TextView userLabelText;
  private TextView friendCountText;
  private TextView friendLabelText;
  private TextView commaText;
  private TextView exCountText;
  private TextView exLabelText;

  private UserListAdapter userAdapter;

  private EnterMessageView enterMessageView;
  private ChatMessageAdapter messageAdapter;

  /**
   * Current room; -1 when the argument is missing, and replaced when a SizeHolder event switches
   * to another selected room.
   */
  private int roomId;

  private HorizontalListView userListView;
  private ChatMessageListView messageList;
  /**
   * True while the horizontal user strip is visible; its current value is also sent with every
   * DescriptionRequest.
   */
  private boolean summaryExpanded;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_chatroom, container, false);

    View summarySticky = v.findViewById(R.id.chatroom_summarysticky);

    userCountText = (TextView) v.findViewById(R.id.chatroom_summarysticky_u_num);
    userLabelText = (TextView) v.findViewById(R.id.chatroom_summarysticky_u_text);

    friendCountText = (TextView) v.findViewById(R.id.chatroom_summarysticky_fr_num);
    friendLabelText = (TextView) v.findViewById(R.id.chatroom_summarysticky_fr_text);

    commaText = (TextView) v.findViewById(R.id.chatroom_summarysticky_comma);

    exCountText = (TextView) v.findViewById(R.id.chatroom_summarysticky_ex_num);
    exLabelText = (TextView) v.findViewById(R.id.chatroom_summarysticky_ex_text);

    messageList = (ChatMessageListView) v.findViewById(R.id.chatroom_msglist);
    enterMessageView = (EnterMessageView) v.findViewById(R.id.chatroom_entermessage);

    // The -1 default makes loadRoom skip the server request and fall back to the generic title.
    roomId = getArguments().getInt("a.c.room_id", -1);

    userAdapter = new UserListAdapter(this);
    userListView = (HorizontalListView) v.findViewById(R.id.chatroom_horizontaluserlist);
    userListView.setAdapter(userAdapter);

    userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (userAdapter != null) {
          Intent i = new Intent(ChatRoomFragment.this.getActivity(), HorizontalUserListActivity.class);
          // The adapter index is the list position minus one, so clicking position 3 opens the
          // user at adapter index 2.
          User user = (User) userAdapter.getItem(position - 1);
          i.putExtra("a.c.userlist_userid", user.getUserId());
          startActivity(i);
        }
      }
    });

    // The strip starts visible, so the first sticky click or fling collapses it.
    summaryExpanded = true;

    // Tapping the sticky summary toggles the strip: collapse through onInputStarted, or expand
    // through expandUserList.
    summarySticky.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (summaryExpanded) {
          onInputStarted();
        } else {
          expandUserList();
        }
      }
    });

    // A fling on the message list collapses an expanded strip after 400 ms; onFling returns false,
    // so the fling itself is not consumed.
    final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                             float velocityY) {
        if (summaryExpanded) {
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              onInputStarted();
            }
          }, 400);
        }
        return false;
      }
    });

    messageList.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        return gestureDetector.onTouchEvent(motionEvent);
      }
    });

    messageList.setDivider(null);
    messageList.setLoadingView(R.layout.view_chatroom_loadingheader);
    // Reads the roomId field when called, so after a room switch the list asks MessageCache for
    // newer messages of the new room.
    messageList.setChatMessageListener(new ChatMessageListView.LoadMoreListener() {
      @Override
      public void onLoadMore() {
        MessageCache.getInstance().requestNewer(roomId);
      }
    });

    messageAdapter = new ChatMessageAdapter(getActivity());
    messageList.setAdapter(messageAdapter);

    // Removes any fragment tagged "userdiag", the same tag the long-press dialog below is shown
    // with.
    removeFragment("userdiag");

    messageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          // The row id is cast to int and used to look up the message in the adapter; only
          // messages with a positive user id get the menu.
          final ChatEntry message = messageAdapter.getMessage((int) id);
          if (message != null && message.getUserId() > 0) {
            // Admins and VIP users get five extra moderation entries, so the array has 8 items
            // instead of 3.
            boolean showMods = SessionManager.getInstance().getUser() != null && (SessionManager.getInstance().getUser().isAdmin() || SessionManager.getInstance().getUser().isVip());
            ListDialogFragment.ListDialogBuilder dialog = new ListDialogFragment.ListDialogBuilder()
                .setCancelable(true);
            // The order of these items must match the case numbers in the click switch below;
            // adding an item means adding a case at the same index.
            String[] items = new String[showMods ? 8 : 3];
            items[0] = getString(R.string.report_message);
            items[1] = getString(R.string.entermsg_contextmenu_profile);
            items[2] = "@" + message.getUsername();
            if (showMods) {
              items[3] = getString(R.string.cmd_gag);
              items[4] = getString(R.string.cmd_ungag);
              items[5] = getString(R.string.cmd_quiet);
              items[6] = getString(R.string.cmd_unquiet);
              items[7] = getString(R.string.cmd_kick);
            }

            dialog.setItems(items);
            dialog.setItemListener(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // A minimal User built from the message's name and id is what the ChatCommands
                // calls receive.
                User user = new User();
                user.setNickname(message.getUsername());
                user.setUserId(message.getUserId());
                switch (which) {
                  case 0:
                    reportMessage(message.getMessage(), message.getTimestamp(), message.getUsername(), message.getUserId());
                    break;
                  case 1:
                    UIUtils.openProfile((Context) ChatRoomFragment.this.getActivity(), message.getUserId());
                    break;
                  case 2:
                    enterMessageView.setText("@" + message.getUsername() + " ");
                    break;
                  case 3:
                    ChatCommands.gagUser(user, ChatRoomFragment.this.getActivity());
                    break;
                  case 4:
                    ChatCommands.ungagUser(user);
                    break;
                  case 5:
                    ChatCommands.quietUser(user, (Context) ChatRoomFragment.this.getActivity());
                    break;
                  case 6:
                    ChatCommands.unquietUser(user);
                    break;
                  case 7:
                    ChatCommands.kickUser(user);
                    break;
                }
              }
            })
                .show(getFragmentManager(), "userdiag");
            return true;
          }
        } catch (Exception e) {
          AppLog.error("", e);
        }
        return false;
      }
    });

    messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          final ChatEntry message = messageAdapter.getMessage((int) id);
          if (message != null && message.getUserId() > 0) {
            UIUtils.openProfile((Context) ChatRoomFragment.this.getActivity(), message.getUserId());
          }
        } catch (Exception e) {
          AppLog.error("", e);
        }
      }
    });

    // Initial binding with 0; onRoomEntered binds again with 5 when the room has a positive
    // capacity.
    enterMessageView.bind(this, connector, 0, -1);
    messageList.requestFocus();
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Both this fragment and the user adapter listen on the bus only between onStart and onStop,
    // where both are unregistered again.
    EventBus.getDefault().register(this);
    EventBus.getDefault().register(userAdapter);
    if (enterMessageView != null) enterMessageView.registerEventBus();
    // Runs on every start, so returning to the screen sends the room request again.
    loadRoom(roomId);
  }

  @Override
  public void onResume() {
    super.onResume();
    UIUtils.setupBannerAd(getActivity(), "chatroom");
  }

  @Override
  public void onPause() {
    UIUtils.removeBannerAd(getActivity());
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (enterMessageView != null) enterMessageView.unregisterEventBus();
    EventBus.getDefault().unregister(this);
    EventBus.getDefault().unregister(userAdapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (enterMessageView != null) {
      enterMessageView.release();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    AppLog.info("onActivityResult Fragment ");
    // Only request codes 1231, 1232 and 1233 are forwarded to the input view; other results are
    // ignored, and a failure there is only logged.
    switch (requestCode) {
      case 1231:
      case 1232:
      case 1233:
        try {
          enterMessageView.onActivityResult(requestCode, resultCode, data);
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
    inflater.inflate(R.menu.chatroom, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // Visibility depends on the room BackgroundLoader has selected: private rooms show invite and
    // options, other rooms show room info, and only locked rooms show the top list.
    RoomInfo info = BackgroundLoader.getInstance().getSelectedEntity();
    if (info != null && info.isPrivate()) {
      menu.findItem(R.id.menu_chatroom_invite).setVisible(true);
      menu.findItem(R.id.menu_chatroom_options).setVisible(true);
      menu.findItem(R.id.menu_chatroom_roominfo).setVisible(false);
    } else {
      menu.findItem(R.id.menu_chatroom_invite).setVisible(false);
      menu.findItem(R.id.menu_chatroom_options).setVisible(false);
      menu.findItem(R.id.menu_chatroom_roominfo).setVisible(true);
    }
    if (info != null && info.isLocked()) {
      menu.findItem(R.id.menu_chatroom_toplist).setVisible(true);
    } else {
      menu.findItem(R.id.menu_chatroom_toplist).setVisible(false);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled item returns true; unknown items go to the superclass.
    boolean result = true;
    if (item.getItemId() == R.id.menu_chatroom_userinroom) {
      UIUtils.openUserSearch(getActivity(), 9, roomId);
    } else if (item.getItemId() == R.id.menu_chatroom_invite) {
      UIUtils.openRoomUserSelect(getActivity(), roomId);
    } else if (item.getItemId() == R.id.menu_chatroom_options || item.getItemId() == R.id.menu_chatroom_roominfo) {
      UIUtils.openChatRoomOptions(getActivity(), roomId);
    } else if (item.getItemId() == R.id.menu_chatroom_toplist) {
      // Unlike the other entries, the top list search gets -1 instead of the current room id.
      UIUtils.openUserSearch(getContext(), 22, -1);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public boolean handleKey(int keyCode, KeyEvent event) {
    // back collapses the open input options before leaving the room
    if (keyCode == KeyEvent.KEYCODE_BACK && enterMessageView.isOptionsVisible()) {
      // Consumes the back key, so the screen stays open.
      enterMessageView.hideKeyboardAndCollapse();
      return true;
    }
    return super.handleKey(keyCode, event);
  }

  @Override
  public void onInputStarted() {
    // Collapses the user strip; called when typing begins and also from the sticky click and the
    // fling gesture.
    summaryExpanded = false;
    userListView.setVisibility(View.GONE);
  }

  @Override
  public void onInputFinished() {
    if (messageList != null) {
      // Scrolls the list to its end after input is finished.
      messageList.scrollToEnd();
    }
  }

  public void onEventMainThread(ItemListHolder holder) {
    // Messages for the current room are appended; a holder with position -1 triggers a thread
    // reload without the flag enterRoom uses, and any other room's holder is ignored.
    if (roomId == holder.position) {
      if (messageList != null) {
        messageList.appendMessages(holder.items, holder.expanded);
      }
    } else if (holder.position == -1) {
      MessageCache.getInstance().loadThread(roomId, false);
    }
  }

  public void onEventMainThread(final SizeHolder h) {
    // -1 closes the screen. Any other value switches to whatever room BackgroundLoader currently
    // has selected, if there is one.
    if (h.value == -1) {
      getActivity().finish();
    } else {
      RoomInfo selected = BackgroundLoader.getInstance().getSelectedEntity();
      if (selected != null) {
        // loadRoom assigns the id as well, but setting it first keeps the field current even for
        // an id of -1.
        roomId = selected.roomId;
        loadRoom(roomId);
      }
    }
  }

  public void onEventMainThread(RatingHolder holder) {
    // Any RatingHolder event refreshes the room info, regardless of its content.
    sendRoomInfoRequest();
  }

  @Override
  public void onResponse(ResponseEvent event) {
    super.onResponse(event);
    // A failed GetProfileRequest shows a non-cancelable dialog whose button finishes the activity;
    // success enters the room.
    if (event.getRequest() instanceof GetProfileRequest) {
      if (event.isError()) {
        // The event tag is shown as the error text when it is non-empty, otherwise a generic
        // room-entry error string.
        String msg = TextUtils.isEmpty(event.getTag()) ? getString(R.string.chat_enter_room_err) : event.getTag();
        new OkDialogFragment.OkDialogBuilder()
            .setMessage(msg)
            .setListener(new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ChatRoomFragment.this.getActivity().finish();
              }
            })
            .setCancelable(false)
            .show(getActivity().getSupportFragmentManager(), "roomerror");
      } else {
        AppLog.info("GOT ENTERCHATROOM RESPONSE");
        onRoomEntered();
      }
    }

    // StringIntIdRequest errors go to the common server error display; a successful
    // DescriptionRequest response redraws the summary and user strip.
    if (event.getRequest() instanceof StringIntIdRequest) {
      if (event.isError()) {
        UIUtils.showServerError(event, new String[0]);
      }
    } else if (event.getRequest() instanceof DescriptionRequest) {
      if (!event.isError()) {
        AppLog.info("GOT ROOMINFO RESPONSE");
        refreshUserList();
      }
    }
  }

  @SuppressLint("SetTextI18n")
  private void updateSummary(RoomInfo info) {
    if (info.rank <= 1) {
      userCountText.setText(R.string.chatroom_summarysticky_u_alone);
      TextViewCompat.setTextAppearance(userCountText, R.style.normalText);
    } else {
      userCountText.setText(info.rank + " ");
      TextViewCompat.setTextAppearance(userCountText, R.style.boldText);
    }
    // The label string is still set for rank 1 or less, but the view is hidden then.
    userLabelText.setVisibility(info.rank <= 1 ? View.GONE : View.VISIBLE);
    userLabelText.setText(info.rank <= 1 ? R.string.chatroom_summarysticky_u_alone : R.string.chatroom_summarysticky_u_plur);

    friendCountText.setVisibility(info.maxUsers == 0 || info.rank <= 1 ? View.GONE : View.VISIBLE);
    friendCountText.setText(info.maxUsers + " ");
    friendLabelText.setVisibility(info.maxUsers == 0 || info.rank <= 1 ? View.GONE : View.VISIBLE);
    // Exactly 1 picks the singular friend label; 0 hides the friend views above, so any other
    // value gets the plural.
    friendLabelText.setText(info.maxUsers == 1 ? R.string.chatroom_summarysticky_fr_sing : R.string.chatroom_summarysticky_fr_plur);

    // The comma only appears when both the friend group and the third group are visible, so it
    // needs maxUsers and level both positive.
    commaText.setVisibility(info.maxUsers <= 0 || info.level <= 0 || info.rank <= 1 ? View.GONE : View.VISIBLE);

    exCountText.setVisibility(info.level == 0 || info.rank <= 1 ? View.GONE : View.VISIBLE);
    exCountText.setText(info.level + " ");
    exLabelText.setVisibility(info.level == 0 || info.rank <= 1 ? View.GONE : View.VISIBLE);

    // Level 1 picks the singular strings and any other level the plural ones; on server types 2, 3
    // and 4 isRecordedFlag selects the women variant and otherwise the men variant, while other
    // server types use the flirter strings.
    int res;
    int serverType = SessionManager.getInstance().getServerType();
    switch (serverType) {
      case 2:
      case 3:
      case 4:
        res = info.level != 1 ? (info.isRecordedFlag() ? R.string.chatroomteaser_womeninroomP : (info.isMuted() ? R.string.chatroomteaser_meninroomP : R.string.chatroomteaser_meninroomP)) : (info.isRecordedFlag() ? R.string.chatroomteaser_womeninroomS : (info.isMuted() ? R.string.chatroomteaser_meninroomS : R.string.chatroomteaser_meninroomS));
        break;
      default:
        res = info.level == 1 ? R.string.chatroomteaser_flirterinroomS : R.string.chatroomteaser_flirterinroomP;
        break;
    }
    exLabelText.setText(res);
  }

  private void expandUserList() {
    // Shows the strip first; without a selected room the screen closes, and a room whose details
    // are not loaded triggers a room info request sent with the flag now true.
    summaryExpanded = true;
    userListView.setVisibility(View.VISIBLE);
    RoomInfo info = BackgroundLoader.getInstance().getSelectedEntity();
    if (info == null) {
      getActivity().finish();
    } else if (!info.detailsLoaded) {
      sendRoomInfoRequest();
    }
  }

  private void reportMessage(String message, long timestamp, String userName, int userId) {
    // The formatted time is prefixed to the message text, and the report text names the user and
    // the room, falling back to a fixed literal when the room is unknown.
    String date = UIUtils.formatTime(timestamp);
    RoomInfo room = BackgroundLoader.getInstance().getEntity(roomId);
    String roomName = room != null ? room.title : "kein Raum";
    message = date + " " + message;
    OptionsBuilder builder = new OptionsBuilder()
        .setName(getResources().getString(R.string.cmd_report_popup) + " " + userName + " " + getResources().getString(R.string.system_room) + " \"" + roomName + "\".  " + message)
        .setMessageTime(timestamp)
        .setReportedUserId(userId)
        .setCancelable(true)
        .setTitle(getResources().getString(R.string.report_message));
    DialogUtils.showReportPopup(builder, getActivity());
    // An analytics event is tracked after the popup is shown.
    QuatschaApp.trackEvent("pmdialog", "report_message", "", 0);
  }

  private void enterRoom() {
    // Passes true, unlike the reload from an ItemListHolder with position -1, which passes false.
    MessageCache.getInstance().loadThread(roomId, true);
  }

  private void sendRoomInfoRequest() {
    // The response comes back through onResponse, which calls refreshUserList.
    DescriptionRequest request = new DescriptionRequest(roomId, summaryExpanded, connector, connector.nextRequestId());
    QuatschaApp.getNetworkManager().sendRequest(request);
  }

  private void loadRoom(int roomId) {
    // The request and the field update are skipped for -1, but the title is still set from the
    // entity or from the generic title string.
    if (roomId != -1) {
      ServerHelper.sendIdRequest(roomId, connector, connector.nextRequestId());
      this.roomId = roomId;
    }
    RoomInfo room = BackgroundLoader.getInstance().getEntity(roomId);
    if (room != null) {
      ((BaseActivity) getActivity()).setActionBarTitle(room.title);
    } else {
      ((BaseActivity) getActivity()).setActionBarTitleRes(R.string.chatroom_title);
    }
  }

  private void onRoomEntered() {
    // Dismisses the current dialog, redraws the summary and strip, sets the title from the
    // selected room, and only then loads the message thread.
    dismissDialog();
    refreshUserList();
    RoomInfo room = BackgroundLoader.getInstance().getSelectedEntity();
    ((BaseActivity) getActivity()).setActionBarTitle(room != null ? room.title : getResources().getString(R.string.chatroom_title));
    if (room != null) {
      // Binding again with 5 happens only for a selected room with capacity above 0; otherwise the
      // binding made in onCreateView remains.
      enterMessageView.bind(this, connector, room.capacity > 0 ? 5 : 0, -1);
    }
    enterRoom();
  }

  private void refreshUserList() {
    RoomInfo ri = BackgroundLoader.getInstance().getEntity(roomId);
    if (ri != null) {
      // The summary is redrawn whenever the entity exists, but the strip is only replaced once
      // details are loaded, so it keeps its old users until then.
      updateSummary(ri);
      AppLog.info("WITH SIZE=" + ri.detailsLoaded);
      if (ri.detailsLoaded) {
        userAdapter.clear();
        // The users are copied into a new list before being added to the adapter.
        ArrayList<User> items = new ArrayList<>(ri.users);
        userAdapter.addAll(items);
        userAdapter.notifyDataSetChanged();
      }

    }
  }
}
