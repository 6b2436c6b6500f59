package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.EntityListCache;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.entities.UserRecord;
import at.meldalin.quatscha.events.FlagHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.LeaveView;
import at.meldalin.quatscha.views.QuatschaImageView;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

/**
 * Options of one group, the group counterpart of ChatRoomOptionsFragment. The group is looked up
 * by the "a.c.group_id" argument like GroupFragment does. Its record holds the name in nickname,
 * the group picture id in userId and the notification state in flag bit 2.
 */
public class GroupOptionsFragment extends BaseFragment {

    private int groupId = -1;
    private UserRecord group;
    private TextView nameView;

    /**
     * Shared by the name and its edit icon. The new name goes out with the current picture id;
     * ChatCommands updates the cached records when the server confirms, and the view then shows it.
     */
    private View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new TextDialogFragment.TextDialogBuilder()
                    .setCancelable(true)
                    .setText(group.nickname)
                    .setPositiveRes(R.string.save)
                    .setTitleRes(R.string.groupoption_name_title)
                    .setHintRes(R.string.groupoption_name_hint)
                    .setCallback(new TextDialogFragment.TextCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            ChatCommands.changeGroupParameter(groupId, group.userId, text);
                        }
                    }).show(getFragmentManager(), "groupname");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** The group's record changed, e.g. a name the server accepted (ChatCommands.changeGroupParameter). */
    public void onEventMainThread(FlagHolder flagHolder) {
        if (flagHolder.priority == groupId) {
            group = EntityListCache.getInstance().collectFeatured(groupId).get(0);
            nameView.setText(group.nickname);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup content, Bundle savedState) {
        // Falls back to -1 when the argument is missing.
        groupId = getArguments().getInt("a.c.group_id", -1);
        ArrayList<UserRecord> records = EntityListCache.getInstance().collectFeatured(groupId);
        group = (records != null && !records.isEmpty()) ? records.get(0) : null;

        // Without a cached group there is nothing to edit.
        if (group == null) {
            getActivity().finish();
            return null;
        }

        View root = inflater.inflate(R.layout.fragment_groupoptions, content, false);

        nameView = (TextView) root.findViewById(R.id.groupoption_name);
        nameView.setText(group.nickname);
        nameView.setOnClickListener(nameClickListener);
        root.findViewById(R.id.groupoption_nameedit).setOnClickListener(nameClickListener);

        // Same picture rule as GroupFragment: an id of 0 or less has no uploaded picture.
        QuatschaImageView groupPic = (QuatschaImageView) root.findViewById(R.id.groupoption_pic);
        groupPic.setThreadHandler(handler);
        if (group.userId <= 0) {
            groupPic.setImageResource(R.drawable.nd_ic_menu_users);
        } else {
            groupPic.setImageFitType(4);
            groupPic.load(Integer.valueOf(group.userId), UGCContentType.GroupImage, -1, true);
        }

        // Notifications are on while flag bit 2 is set (setGroupNotification keeps that bit).
        CompoundButton notification = (CompoundButton) root.findViewById(R.id.groupoption_notification);
        notification.setChecked((group.flags & 2) != 0);
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ChatCommands.setGroupNotification(groupId, isChecked);
            }
        });

        // Special groups are closed, so nobody can be invited to them.
        View invite = root.findViewById(R.id.groupoption_invite);
        if (group.isSpecialInRoom()) {
            invite.setVisibility(View.GONE);
        } else {
            invite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openGroupUserSelect(getActivity(), groupId);
                }
            });
        }

        // Leaving works like GroupFragment's delete: the group is rejected and the screen closes.
        LeaveView leaveView = (LeaveView) root.findViewById(R.id.groupoption_leave);
        leaveView.setLeaveClickedListener(new LeaveView.OnLeaveClickedListener() {
            @Override
            public void onLeave() {
                ArrayList<Integer> groups = new ArrayList<Integer>(1);
                groups.add(groupId);
                EntityListCache.getInstance().requestReject(groups);

                QuatschaApp.trackEvent("groupoptions", "delete", "", 0L);
                getActivity().finish();
            }
        });
        leaveView.setText(R.string.groupoption_deletetitle);
        leaveView.showConfirmation(R.string.groupoption_deletetitle, R.string.groupoption_deletemessage, getFragmentManager());

        return root;
    }
}
