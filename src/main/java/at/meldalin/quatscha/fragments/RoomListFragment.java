/*
 * Shows a list of chat rooms for one list type taken from the fragment arguments. On every resume
 * it posts a CountHolder with that type on the EventBus, and while registered between onStart and
 * onStop it fills the adapter from DetailListHolder events whose id matches the type.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.events.CountHolder;
import at.meldalin.quatscha.events.DetailListHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.adapters.ChatRoomListAdapter;

import de.greenrobot.event.EventBus;

public class RoomListFragment extends BaseFragment {

  private ChatRoomListAdapter roomAdapter;
  private ListView listView;
  /**
   * -1 when the argument is missing; only DetailListHolder events with this same id are accepted.
   */
  private int roomListType = 0;
  private boolean isVisible;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    isVisible = true;
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    listView = (ListView) inflater.inflate(R.layout.fragment_roomlist, container, false);
    roomAdapter = new ChatRoomListAdapter(getActivity());
    listView.setAdapter(roomAdapter);
    listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.element_margin_quarter));

    roomListType = getArguments().getInt("a.c.List", -1);
    return listView;
  }

  @Override
  public void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    requestRoomList();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  public void onEventMainThread(DetailListHolder h) {
    // Null details are skipped entirely, so the null check inside repeats it; an empty list sets
    // the divider height to zero, any other list restores the quarter margin.
    if (h.details != null && h.id == roomListType) {
      roomAdapter.setRooms(h.details, roomListType);
      if (h.details == null || h.details.isEmpty()) {
        listView.setDividerHeight(0);
      } else {
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.element_margin_quarter));
      }
    }
  }

  /**
   * Called by ChatRoomTabsFragment when it is destroyed: the list is no longer shown and its
   * adapter is dropped.
   */
  public void release() {
    // The flag is cleared even when no view was created.
    isVisible = false;
    if (listView != null) {
      listView.setAdapter(null);
    }
  }

  public void onInputStarted() {

  }

  private void requestRoomList() {
    // The room list is requested by posting an event carrying the list type; the answer arrives as
    // a DetailListHolder.
    EventBus.getDefault().post(new CountHolder(roomListType));
  }
}
