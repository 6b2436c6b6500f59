/*
 * Lets the user pick other users as chips, either to invite them to an event, group or room
 * (select type 1) or to start a private message or a group chat. The arguments read in
 * onCreateView set the mode and the target ids. onResume asks the server for candidate users, and
 * onResponse fills the list with them. Tapping a candidate toggles both its list selection and its
 * chip, while the chip listener keeps the list's selected ids, the title and the button text in
 * step with the chips. The send button picks a request type from which target id is positive, and
 * onResponse routes each reply by its request class, usually closing the activity.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.base.BaseActivity;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ArrayRequest;
import at.meldalin.quatscha.requests.GetProfilesRequest;
import at.meldalin.quatscha.requests.IdListSendRequest;
import at.meldalin.quatscha.requests.IntArrayListRequest;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.util.adapters.MixedItemAdapter;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.chips.ContactChipAdapter;
import at.meldalin.quatscha.views.chips.UserChipEntry;
import at.meldalin.quatscha.views.chips.UserSelectEditTextView;

import java.util.ArrayList;

public class UserSelectFragment extends BaseFragment {

	private UserSelectEditTextView chipsView;
	private ContactChipAdapter chipAdapter;
	private MixedItemAdapter<Object> candidateAdapter;
	private TextView sendButton;
	private int selectType;
	private int eventId;
	private int groupId;
	private int roomId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_userselect, container, false);
		// Missing ids default to -1, and every later check uses > 0, so a missing or zero id
		// counts as not set.
		selectType = getArguments().getInt("a.c.userselecttype", -1);
		groupId = getArguments().getInt("a.c.group_id", -1);
		eventId = getArguments().getInt("a.c.event_id", -1);
		roomId = getArguments().getInt("a.c.room_id", -1);

		chipsView = (UserSelectEditTextView) view.findViewById(R.id.userselect_users);
		chipAdapter = new ContactChipAdapter(getActivity(), connector) {
		};
		chipsView.setAdapter(chipAdapter);
		chipsView.setThreshold(3);
		chipsView.setTokenizer(new Rfc822Tokenizer());
		chipsView.setChipsChangedListener(new UserSelectEditTextView.ChipsChangedListener() {
			@Override
			public void onChipsChanged() {
				// The chips are the source of truth: the list selection is rebuilt from them
				// below, so removing a chip by editing text also clears its list mark.
				int[] selectedIds = chipsView.getUserIds();
				// select type 1 invites users to a room, group or event
				if (selectType == 1) {
					((BaseActivity) getActivity()).setActionBarTitleRes(R.string.chatroom_menu_invite);
					// Only event invites switch the button label, showing "without invite" at zero
					// chips and "invite" otherwise; group and room invites keep the label set at
					// startup.
					if (eventId > 0) {
						if (selectedIds.length == 0) {
							sendButton.setText(R.string.createactivityevent_withoutinvite);
						} else {
							sendButton.setText(R.string.userselect_invite);
						}
					}
				} else {
					// More than one chip means send will create a group, while one or none means a
					// private message, so the title follows the count.
					if (selectedIds.length > 1) {
						((BaseActivity) getActivity()).setActionBarTitleRes(R.string.messages_newgroup);
					} else {
						((BaseActivity) getActivity()).setActionBarTitleRes(R.string.messages_newmessage);
					}
				}
				candidateAdapter.setSelectedIds(selectedIds);
			}
		});

		ListView candidatesView = (ListView) view.findViewById(R.id.userselect_candidates);
		candidatesView.setDividerHeight(0);

		candidateAdapter = new MixedItemAdapter<Object>(getActivity());
		candidatesView.setAdapter(candidateAdapter);
		candidatesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The row id cast to int is used as the adapter index, and rows that are not User
				// objects are ignored.
				Object selItem = candidateAdapter.getItem((int) id);
				if (selItem instanceof User) {
					User selUser = (User) selItem;
					// A tap toggles the selection, keeping the list mark and the chip together by
					// user id.
					if (candidateAdapter.isSelected(selUser.getUserId())) {
						candidateAdapter.deselect(selUser.getUserId());
						chipsView.removeChip(selUser.getUserId());
					} else {
						candidateAdapter.select(selUser.getUserId());
						chipsView.addChip(UserChipEntry.create(selUser.getNickname(), selUser.getUserId(), selUser.getPhotoUrl(),
								selUser.getSex()));
					}
				}
			}
		});

		sendButton = (TextView) view.findViewById(R.id.userselect_send);
		sendButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if (selectType == 1) {
					int[] selectedIds = chipsView.getUserIds();
					// With no chips in invite mode nothing is sent. For an event, the event tab
					// opens instead and the activity closes, which matches the "without invite"
					// label.
					if (selectedIds.length > 0) {
						if (eventId > 0) {
							// The event id is checked before the group id, and the room id is the
							// fallback. Each target uses its own request class, which is what
							// onResponse switches on.
							QuatschaApp.getNetworkManager().sendRequest(new ArrayRequest(eventId, selectedIds, connector,
									connector.nextRequestId()));
							QuatschaApp.trackEvent("createactivityevent",
									"invitepeople", "", 0L);
						} else if (groupId > 0) {
							QuatschaApp.getNetworkManager().sendRequest(new IntArrayListRequest(groupId, selectedIds,
									connector, connector.nextRequestId()));
							QuatschaApp.trackEvent("group",
									"invitepeople", "", 0L);
						} else {
							QuatschaApp.getNetworkManager().sendRequest(new IdListSendRequest(roomId, selectedIds,
									connector, connector.nextRequestId()));
							QuatschaApp.trackEvent("createroom",
									"invitepeople", "", 0L);
						}
					} else {
						if (eventId > 0) {
							UIUtils.openEventTab(getContext(), 3,
									new int[]{eventId});
						}
						getActivity().finish();
					}
				} else {
					int[] selectedIds = chipsView.getUserIds();
					if (selectedIds.length > 0) {
						// A single recipient opens a private chat directly, with no server call.
						if (selectedIds.length == 1) {
							UIUtils.openPrivateMessage(getActivity(), selectedIds[0], false, false, null);
							getActivity().finish();
						} else {
							// create group
							if (UIUtils.checkBillingFeature(32, getActivity(),
									getFragmentManager())) {
								// Sent only if checkBillingFeature passes; otherwise the send does
								// nothing. The reply carries the new group's record.
								QuatschaApp.getNetworkManager().sendRequest(new GetProfilesRequest(selectedIds,
										connector, connector.nextRequestId()));
							}
						}
					}
				}
			}
		});

		// Sets the initial label and tip, because the chip listener only runs when chips change.
		if (selectType == 1) {
			if (eventId > 0) {
				sendButton.setText(R.string.createactivityevent_withoutinvite);
			} else {
				sendButton.setText(R.string.userselect_invite);
			}
		} else {
			sendButton.setText(R.string.userselect_newmessage);
			View tipView = view.findViewById(R.id.userselect_tip);
			if (tipView != null) {
				tipView.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The search runs on every resume, so the candidate list refreshes. Mode 19 is scoped to
		// the event id and mode 13 is used otherwise; onResponse accepts both modes for the list.
		if (eventId > 0) {
			ChatCommands.searchUsers(19, null, 0,
					false, eventId, connector, connector.nextRequestId());
		} else {
			ChatCommands.searchUsers(13, null, 0, false, 0,
					connector, connector.nextRequestId());
		}
	}

	@Override
	public void onResponse(ResponseEvent event) {
		super.onResponse(event);
		if (event.getRequest() instanceof UserSearchListRequest) {
			UserSearchListRequest request = (UserSearchListRequest) event.getRequest();
			if (!event.isError()) {
				if (request.mode == 0) {
					// Mode 0 results feed the chip suggestions rather than the candidate list.
					chipAdapter.setEntries((ArrayList) event.getData());
				} else if (request.mode == 13 ||
						request.mode == 19) {
					candidateAdapter.setItems((ArrayList) event.getData());
					int[] selectedIds = chipsView.getUserIds();
					// The current chips are reapplied after the items are replaced, so users
					// picked before the refresh stay marked.
					candidateAdapter.setSelectedIds(selectedIds);
				}
			}
		} else if (event.getRequest() instanceof GetProfilesRequest) {
			if (event.isError()) {
				UIUtils.showServerError(event, getResources().getString(R.string.cmd_default_error));
			} else {
				// The record is added to EntityListCache, and its room id is then opened as the
				// new group.
				UserRecord user = (UserRecord) event.getData();
				EntityListCache.getInstance().addEntry(user);
				UIUtils.openGroup(getActivity(), user.getRoomId());
				getActivity().finish();
			}
		} else if (event.getRequest() instanceof IntArrayListRequest) {
			if (event.isError()) {
				UIUtils.showServerError(event, getResources().getString(R.string.cmd_default_error));
			} else {
				// A group invite closes the screen only on success, so on error the user stays
				// here with the selection intact.
				getActivity().finish();
			}
		} else if (event.getRequest() instanceof IdListSendRequest) {
			// A room invite closes the screen whether or not it failed, then shows either the
			// error or a confirmation.
			getActivity().finish();
			if (event.isError()) {
				UIUtils.showServerError(event, getResources().getString(R.string.cmd_default_error));
			} else {
				InAppNotificationView.InAppNotifier.showGreenRes(R.string.chatroom_invitationsend);
			}
		} else if (event.getRequest() instanceof ArrayRequest) {
			// An event invite reopens the event tab and closes the screen regardless of the
			// outcome, then reports the result.
			UIUtils.openEventTab(getContext(), 3,
					new int[]{eventId});
			getActivity().finish();
			if (event.isError()) {
				UIUtils.showServerError(event, getResources().getString(R.string.cmd_default_error));
			} else {
				InAppNotificationView.InAppNotifier.showGreenRes(R.string.chatroom_invitationsend);
			}
		}
	}
}
