/*
 * Shows a form that creates a chat room from a name and an optional topic, plus a button that
 * opens user selection to create a group instead. A send tap must pass a billing feature check; it
 * then sets submitting and calls submitRoom, which checks the name and sends the request through
 * ServerHelper.sendAuth. onResponse picks out the LoginRequest reply and opens the new room on
 * success. The submitting flag blocks repeated sends until a response arrives or validation fails.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.entities.RoomInfo;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.LoginRequest;
import at.meldalin.quatscha.util.UIUtils;

/**
 * Allows creation of a chat room
 */
public class CreateChatRoomFragment extends BaseFragment {

    private View rootView;
    private boolean submitting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_createchatroom, container, false);

        // hook up send button
        rootView.findViewById(R.id.createroom_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The billing check with feature 35 comes first; if it fails, nothing is sent and
                // submitting is untouched.
                if (UIUtils.checkBillingFeature(35, getActivity(), getFragmentManager())) {
                    if (!submitting) {
                        // Set before submitRoom so a second tap is ignored; submitRoom resets it
                        // when the name is missing or the send fails.
                        submitting = true;
                        submitRoom();
                        QuatschaApp.trackEvent("createroom", "createroomclick", "", 0);
                    }
                }
            }
        });

        // create a group instead
        View.OnClickListener msgListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QuatschaApp.trackEvent("createroom", "creategroupclick", "", 0);
                UIUtils.openUserSelect(getActivity());
                // The activity closes once user selection has been opened, so the user does not
                // come back to this form.
                getActivity().finish();
            }
        };
        rootView.findViewById(R.id.createroom_creategroup).setOnClickListener(msgListener);

        return rootView;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // Room creation replies arrive as a LoginRequest; submitting is cleared whether the reply
        // is an error or a success.
        if (event.getRequest() instanceof LoginRequest) {
            submitting = false;
            if (event.isError()) {
                UIUtils.showServerError(event);
            } else {
                // the room was created, open it
                RoomInfo info = (RoomInfo) event.getData();
                UIUtils.openChatRoom(getActivity(), info.roomId, false);
                getActivity().finish();
            }
        }
    }

    /**
     * Creates the given room when filled out correctly
     */
    private void submitRoom() {
        final TextView nameField = (TextView) rootView.findViewById(R.id.createroom_name);
        final TextInputLayout nameLabel = (TextInputLayout) rootView.findViewById(R.id.createroom_namewrapper);
        final String name = nameField.getText().toString();
        // Only an empty name is rejected; a name of spaces passes this check.
        if (TextUtils.isEmpty(name)) {
            nameLabel.setError(getResources().getString(R.string.createroom_noname));
            nameField.requestFocus();
            submitting = false;
        } else {
            // we create a room
            final String topic = ((TextView) rootView.findViewById(R.id.createroom_description)).getText().toString();
            // Takes sendAuth's result, so a false return leaves the button usable for another try.
            submitting = ServerHelper.sendAuth(name, false, topic, "", false, connector, connector.nextRequestId());
        }
    }
}
