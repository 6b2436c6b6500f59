/*
 * Shows the options screen for one chat room, which it looks up by the id in the "a.c.room_id"
 * argument through BackgroundLoader's getEntity. The title and description are always shown.
 * Private rooms also get an editable description, and rooms with a positive capacity get an owner
 * block. A leave action appears for private rooms or for VIP and admin users. The edit and leave
 * actions send commands through ChatCommands and then update the UI directly.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.BackgroundLoader;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.LeaveView;
import at.meldalin.quatscha.views.QuatschaImageView;

public class ChatRoomOptionsFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and read later by the click listeners, so those listeners only work
     * once the view has been created.
     */
    private RoomInfo room;
    private TextView descriptionView;

    /**
     * The same listener is attached to the description text, its title and the edit icon. The
     * dialog is prefilled with room.description. On confirm, the new text is sent as the room
     * topic and written straight into descriptionView.
     */
    private View.OnClickListener descriptionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new TextDialogFragment.TextDialogBuilder()
                    .setCancelable(true)
                    .setText(room.description)
                    .setPositiveRes(R.string.save)
                    .setTitleRes(R.string.roomoption_desc_title)
                    .setHintRes(R.string.roomoption_desc_hint)
                    .setCallback(new TextDialogFragment.TextCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            ChatCommands.setRoomTopic(room.roomId, text);
                            //change text
                            descriptionView.setText(text);
                        }
                    }).show(getFragmentManager(), "roomdesc");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup content, Bundle savedState) {


        View root = inflater.inflate(
                R.layout.fragment_chatroomoptions, content, false);

        // A missing id falls back to -1. getArguments() itself must not be null, or this line
        // throws.
        int mod_id = getArguments().getInt("a.c.room_id", -1);
        room = BackgroundLoader.getInstance().getEntity(mod_id);

        ((TextView) root.findViewById(R.id.chatroomoption_name)).setText(room.title);

        descriptionView = (TextView) root.findViewById(R.id.chatroomoption_description);
        descriptionView.setText(room.description);

        // Only private rooms make the description clickable and show the edit icon; other rooms
        // show it read-only.
        if (room.isPrivate()) {
            descriptionView.setOnClickListener(descriptionClickListener);
            root.findViewById(R.id.chatroomoption_desctitle).setOnClickListener(descriptionClickListener);
            View editView = root.findViewById(R.id.chatroomoption_descedit);
            editView.setVisibility(View.VISIBLE);
            editView.setOnClickListener(descriptionClickListener);
        }

        // A positive room.capacity enables the owner block. The same value is the id passed to
        // openProfile and showAvatar, while room.topic fills the owner name field.
        if (room.capacity > 0) {

            root.findViewById(R.id.chatroomoption_sepOwn).setVisibility(View.VISIBLE);

            View ownerinfo = root.findViewById(R.id.chatroomoption_ownerinfo);
            ownerinfo.setVisibility(View.VISIBLE);
            ownerinfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.openProfile(getActivity(), room.capacity);
                }
            });
            ((TextView) root.findViewById(R.id.chatroomoption_ownername))
                    .setText(room.topic);

            QuatschaImageView ownerimagView = (QuatschaImageView) root
                    .findViewById(R.id.chatroomoption_ownerprofilepic);
            // Hands the image view the handler inherited from BaseFragment before showAvatar loads
            // the picture into it.
            ownerimagView.setThreadHandler(handler);

            UIUtils.showAvatar(room.minLevel, room.capacity, room.sex, ownerimagView,
                    1);
        }


        //show leave if it is a private room or the current user has extended rights
        if (room.isPrivate() || (SessionManager.getInstance().getUser() != null && (SessionManager.getInstance().getUser().isVip() || SessionManager.getInstance().getUser().isAdmin()))) {
            // The user checks in the condition run only when getUser() is non-null. With no
            // session user, only private rooms get the leave section.
            root.findViewById(R.id.chatroomoption_options).setVisibility(View.VISIBLE);
            LeaveView mDeleteRoom = (LeaveView) root
                    .findViewById(R.id.chatroomoption_leave);

            mDeleteRoom
                    .setLeaveClickedListener(new LeaveView.OnLeaveClickedListener() {

                        @Override
                        public void onLeave() {
                            // The delete command is sent, then the hosting activity is finished,
                            // so the screen closes right after the user confirms.
                            ChatCommands
                                    .deleteRoom(room.roomId);
                            getActivity().finish();
                        }
                    });

            mDeleteRoom.setText(R.string.roomoption_leavetitle);
            // Sets up the confirmation dialog that LeaveView shows before onLeave runs, using the
            // same title string as the button label.
            mDeleteRoom.showConfirmation(R.string.roomoption_leavetitle, R.string.roomoption_leavemessage, getFragmentManager());
        }

        return root;
    }
}
