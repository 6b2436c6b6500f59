/*
 * Creates a new album when no album argument is given, or edits the name and public/private access
 * of an existing one. In create mode the user types a name, and the send button sends it together
 * with accessMode; success closes the activity. In edit mode each name change or access change is
 * written into the album object and sent at once through saveAlbum, and success shows a notice.
 * selectPublic and selectPrivate set accessMode to 3 or 1 and update the option views, and the
 * edit listeners copy that value into album.viewCount before saving.
 */
package at.meldalin.quatscha.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.UGCAlbum;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ChangeNameRequest;
import at.meldalin.quatscha.requests.ReportRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

public class UGCAlbumManageFragment extends BaseFragment {

    /**
     * Starts at 3, the value selectPublic sets, so a new album defaults to public.
     */
    private int accessMode = 3;
    private View publicOption;
    private View privateOption;
    private View publicCheck;
    private View privateCheck;
    private TextView nameView;
    private EditText nameInput;

    private UGCAlbum album;
    /**
     * When true, switching to private asks for confirmation first.
     */
    private boolean containsProfilePic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ugcalbummanage, container, false);

        // Without arguments, album stays null and the fragment runs in create mode.
        if (getArguments() != null) {
            album = (UGCAlbum) getArguments().getSerializable("a.c.album");
            containsProfilePic = getArguments().getBoolean("a.c.containspp", false);
        }


        nameInput = (EditText) v.findViewById(R.id.albummanage_editname);

        // In edit mode the name is shown as text and edited through a dialog, not the inline
        // input.
        if (album != null) {
            nameInput.setVisibility(View.GONE);
            nameView = (TextView) v.findViewById(R.id.albummanage_name);
            nameView.setText(album.title);
            nameView.setOnClickListener(nameClickListener);
            v.findViewById(R.id.albummanage_labelname).setOnClickListener(nameClickListener);
        }

        publicOption = v.findViewById(R.id.albummanage_public);
        publicCheck = publicOption.findViewById(R.id.public_checked);
        publicOption.setOnClickListener(publicClickListener);

        privateOption = v.findViewById(R.id.albummanage_private);
        privateCheck = v.findViewById(R.id.private_checked);
        privateOption.setOnClickListener(privateClickListener);

        if (album != null) {
            // A viewCount of 1 selects private, and any other value selects public.
            if (album.viewCount == 1) {
                selectPrivate();
            } else {
                selectPublic();
            }
        } else {
            selectPublic();
        }


        final View sendButton = v.findViewById(R.id.albummanage_send);

        // Edit mode saves on each change, so no send button is needed.
        if (album != null) {
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = nameInput.getText().toString();
                    // An empty name shows an error on the input, and no request is sent.
                    if (TextUtils.isEmpty(text)) {
                        nameInput.setError(getResources().getString(R.string.createalbum_noname));
                        nameInput.requestFocus();
                    } else {
                        final ChangeNameRequest request = new ChangeNameRequest(text, accessMode, connector, connector.nextRequestId());
                        QuatschaApp.getNetworkManager().sendRequest(request);
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onResponse(ResponseEvent re) {

        // Errors are shown for every request, and the branches act only on success.
        if (re.isError())
            UIUtils.showServerError(re);

        if (re.getRequest() instanceof ChangeNameRequest) {
            if (!re.isError()) {
                getActivity().finish();
                InAppNotificationView.InAppNotifier.showInfo(R.string.album_new_success);
            }
        } else if (re.getRequest() instanceof ReportRequest) {
            if (!re.isError()) {
                InAppNotificationView.InAppNotifier.showInfo(R.string.album_edit_success);
            }
        }
    }

    private final View.OnClickListener publicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectPublic();
            if (album != null) {
                // accessMode has just been set to 3, so 3 is stored and saved.
                album.viewCount = accessMode;
                saveAlbum();
            }
        }
    };

    private final View.OnClickListener privateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Ask for confirmation when the profile picture would become private
            if (containsProfilePic) {
                // Declining the dialog leaves both the selection and the album unchanged.
                new YesNoDialogFragment.YesNoDialogBuilder()
                        .setCancelable(true)
                        .setMessageRes(R.string.manageimage_setprivate_profilepic)
                        .setNegativeRes(R.string.No)
                        .setPositiveRes(R.string.Yes)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                selectPrivate();
                                if (album != null) {
                                    album.viewCount = accessMode;
                                    saveAlbum();
                                }
                            }
                        })
                        .show(getFragmentManager(), "");


            } else {
                selectPrivate();
                if (album != null) {
                    album.viewCount = accessMode;
                    saveAlbum();
                }
            }
        }
    };

    private final View.OnClickListener nameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // album is non-null here, because this listener is attached only when an album was
            // passed.
            new TextDialogFragment.TextDialogBuilder()
                    .setCancelable(true)
                    .setText(album.title)
                    .setPositiveRes(R.string.save)
                    .setTitleRes(R.string.album_edit_name_title)
                    .setHintRes(R.string.album_edit_name_hint)
                    .setCallback(new TextDialogFragment.TextCallback() {
                        @Override
                        public void onTextEntered(String text) {
                            // The title is changed locally before saving, and it is not restored
                            // if the request fails.
                            album.title = text;
                            nameView.setText(text);
                            saveAlbum();
                        }
                    })
                    .show(getFragmentManager(), "albumname");
        }
    };

    private void selectPublic() {
        publicOption.setSelected(true);
        publicCheck.setVisibility(View.VISIBLE);
        privateOption.setSelected(false);
        privateCheck.setVisibility(View.GONE);
        accessMode = 3;
    }

    private void selectPrivate() {
        publicCheck.setVisibility(View.GONE);
        publicOption.setSelected(false);
        privateOption.setSelected(true);
        privateCheck.setVisibility(View.VISIBLE);
        accessMode = 1;
    }

    private void saveAlbum() {
        // Sends the album's current status, title and viewCount. This needs a non-null album,
        // which every caller checks or guarantees.
        final ReportRequest req = new ReportRequest(album.status, album.title, album.viewCount, connector, connector.nextRequestId());
        QuatschaApp.getNetworkManager().sendRequest(req);
    }

}
