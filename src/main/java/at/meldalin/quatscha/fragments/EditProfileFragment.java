/*
 * Builds the own-profile editing screen and routes each row to a next step. onCreateView picks the
 * mode switch by server type and shows the fake-check row only in ranked sessions. It also adds
 * one clickable row per section from ProfileSections.getSectionsFor(17), keeping some sections in
 * the six attribute fields. Row clicks, and the one-time deep link read from the "a.c.opensubpage"
 * argument in onResume, post a ClassConfig on the EventBus or start SearchProfileActivity. While
 * registered on the bus, SlotHolder, ProfileImageUpdatedEvent and ConfigLoadedEvent refresh the
 * fill percentages, the picture and the fake-check row. Picked pictures come back through
 * onActivityResult and go to UploadService.
 */
package at.meldalin.quatscha.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchProfileActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.ColorPickerDialog;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.entities.UGCContent;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.events.ClassConfig;
import at.meldalin.quatscha.events.ConfigLoadedEvent;
import at.meldalin.quatscha.events.ProfileImageUpdatedEvent;
import at.meldalin.quatscha.events.SlotHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.UploadService;
import at.meldalin.quatscha.requests.ProfileRequest;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.EditProfileAreaView;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.Switch3SView;
import at.meldalin.quatscha.views.SwitchNDView;
import at.meldalin.quatscha.views.SwitchView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/*
Bearbeiten
Profilbearbeitung
 */
public class EditProfileFragment extends BaseFragment {

    /**
     * Row that leads to SearchProfileActivity; its subtitle is the user's quote, set again on
     * every resume.
     */
    private EditProfileAreaView searchProfileArea;
    /**
     * Maps each profile section to the row built for it in onCreateView; updateProfileFillStatus
     * walks this map to rewrite each row's percentage, so the map must be filled before that call.
     */
    private HashMap<ProfileSection, EditProfileAreaView> profileAreas;
    /**
     * Taken from SessionManager in onCreate and replaced on each SlotHolder event; the server-type
     * switch and onResume read it, so a session user must exist by then.
     */
    private User user;

    /**
     * Set only when the session is ranked; while it is null, updateFakeCheck does nothing.
     */
    private EditProfileAreaView fakeCheckArea;
    private TextView fakeCheckDesc;

    /**
     * Holds the three-state switch on server type 1 and the two-state switch on other types. It
     * stays null on type 4, where both switches are hidden.
     */
    private SwitchView userModeSwitch;
    private QuatschaImageView profilePic;

    /**
     * Starts true and is cleared by the first deep-link navigation in onResume, so returning to
     * this fragment does not open the subpage again.
     */
    private boolean subpageOpened = true;

    /**
     * Filled while the rows are built: primary gets the section for which isMood() holds,
     * secondary isInterests(), tertiary isPercentFill(), quaternary isAboutMe(), quinary
     * isAppearance() and senary isStatistics(). onResume passes them to EditProfileInfoFragment2
     * for deep links 2, 3, 4, 6, 7 and 8. A kind with no matching section leaves its field null.
     */
    private ProfileSection primaryAttribute = null;
    private ProfileSection secondaryAttribute;
    private ProfileSection tertiaryAttribute;
    private ProfileSection quaternaryAttribute;
    private ProfileSection quinaryAttribute;
    private ProfileSection senaryAttribute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy; the onEvent and onEventMainThread handlers
        // below receive events only between the two calls.
        EventBus.getDefault().register(this);
        // Without this, onCreateOptionsMenu is not called and the color item never appears.
        setHasOptionsMenu(true);

        user = SessionManager.getInstance().getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_editprofile, container, false);
        profileAreas = new HashMap<>();
        removeFragment("camdia");

        profilePic = (QuatschaImageView)view.findViewById(R.id.edit_profilepic);
        // Called again from the ProfileImageUpdatedEvent handler once a new picture is ready.
        UIUtils.setupProfilePicPicker(this, profilePic);

        SwitchNDView switchNdView = ((SwitchNDView) view.findViewById(R.id.edit_switch));
        Switch3SView switch3sView = ((Switch3SView) view.findViewById(R.id.edit_switch3s));
        TextView userTypeTitle = ((TextView) view.findViewById(R.id.home_what));

        // Type 1 uses the three-state switch. Type 4 hides both switches and labels the title by
        // the first of the active, active-passive or passive flags the user has. Every other type
        // uses the two-state switch and hides the extra info text.
        switch (SessionManager.getInstance().getServerType()) {
            case 1:
                userModeSwitch = switch3sView;
                switch3sView.setVisibility(View.VISIBLE);
                switchNdView.setVisibility(View.GONE);
                userTypeTitle.setText(R.string.home_status_quatscha);
                break;
            case 4:
                switchNdView.setVisibility(View.GONE);
                switch3sView.setVisibility(View.GONE);
                // If none of the three flags holds, the title keeps the text from the layout.
                if(user.isGayActive()) {
                    userTypeTitle.setText(R.string.profile_gaytype1_me);
                } else if(user.isGayActivePassive()) {
                    userTypeTitle.setText(R.string.profile_gaytype2_me);
                } else if(user.isGayPassive()) {
                    userTypeTitle.setText(R.string.profile_gaytype3_me);
                }
                break;
            default:
                userModeSwitch = switchNdView;
                switch3sView.setVisibility(View.GONE);
                switchNdView.setVisibility(View.VISIBLE);
                userTypeTitle.setText(R.string.home_status_erotik);
                ((TextView) view.findViewById(R.id.edit_info_extrainfo)).setVisibility(View.GONE);
                break;
        }

        // Skipped on server type 4, where no switch was chosen.
        if(userModeSwitch != null) {
            userModeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click writes the switch's current mode to the session user and sends it
                    // to the server at once, in a ProfileRequest numbered by the fragment's
                    // connector.
                    SessionManager.getInstance().getUser().setProfileMode(userModeSwitch.getUserMode());
                    QuatschaApp.getNetworkManager().sendRequest(new ProfileRequest(connector, connector.nextRequestId()));
                }
            });
            // Brings the switch to the stored mode before the first click; onResume repeats this.
            userModeSwitch.refresh();
        }

        LinearLayout fakeCheckSection = (LinearLayout) view.findViewById(R.id.edit_fakecheck);
        fakeCheckDesc = (TextView) view.findViewById(R.id.edit_fakecheck_desc);

        // Unranked sessions hide the whole fake-check section and leave fakeCheckArea null.
        if(SessionManager.getInstance().isRanked()) {
            fakeCheckArea = (EditProfileAreaView) view.findViewById(R.id.edit_fakecheck_area);
            updateFakeCheck();
        } else {
            fakeCheckSection.setVisibility(View.GONE);
        }

        searchProfileArea = (EditProfileAreaView) view.findViewById(R.id.edit_search_profile);
        searchProfileArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SearchProfileActivity.class);
                getActivity().startActivity(intent);
            }
        });

        TextView searchProfileInfoText = ((TextView) view.findViewById(R.id.edit_search_infotext));
        // Types 3 and 4 get the erotic info text under the search row; all other types get the
        // standard one.
        switch (SessionManager.getInstance().getServerType()) {
            case 3:
            case 4:
                searchProfileInfoText.setText(R.string.editprofile_search_infotext_erotik);
                break;
            default:
                searchProfileInfoText.setText(R.string.editprofile_search_infotext_standard);
                break;
        }

        Server server = SessionManager.getInstance().getServer();
        LinearLayout infoList = (LinearLayout) view.findViewById(R.id.edit_info);
        // Rows are inserted into infoList from child index 1 on, with a separator before every row
        // but the first. With three sections, children 1 to 5 are row, separator, row, separator,
        // row, and pos ends at 6. A null list adds no rows.
        List<ProfileSection> attributs = ProfileSections.getSectionsFor(17);
        if(attributs != null) {
            boolean first = false;
            int pos = 1;
            for(final ProfileSection s : attributs) {
                // The checks are exclusive, so a section matching more than one kind is kept only
                // under the first match. When two sections match the same kind, the later one
                // wins.
                if(s.isMood()) {
                    primaryAttribute = s;
                } else if(s.isInterests()) {
                    secondaryAttribute = s;
                } else if(s.isAboutMe()) {
                    quaternaryAttribute = s;
                } else if(s.isAppearance()) {
                    quinaryAttribute = s;
                } else if(s.isStatistics()) {
                    senaryAttribute = s;
                } else if(s.isPercentFill()) {
                    tertiaryAttribute = s;
                }

                // first is false only for the first section; every later section gets a separator
                // with side margins before its row.
                if(first) {
                    View separator = new View(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.separator_height));
                    params.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), 0, getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
                    separator.setBackgroundResource(R.color.background);
                    separator.setLayoutParams(params);
                    infoList.addView(separator, pos++);
                }
                first = true;

                EditProfileAreaView area = new EditProfileAreaView(getActivity());
                // The listener captures this row's section, so EditProfileInfoFragment2 is
                // configured for exactly that section.
                area.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, s));
                    }
                });
                profileAreas.put(s, area);
                infoList.addView(area, pos++);
            }
        }

        // The user-type row appears only when the server's ping value is 3 or 4. It opens
        // EditUserTypeFragment and shows the user's short type label.
        if(server.ping == 3 || server.ping == 4) {
            LinearLayout chooseLayout = (LinearLayout) view.findViewById(R.id.edit_usertype);
            chooseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(new ClassConfig(EditUserTypeFragment.class));
                }
            });

            EditProfileAreaView chooseArea = new EditProfileAreaView(getActivity());
            // 0 means there is no session user or no short label resource; the subtitle is then
            // empty instead of calling getString with 0.
            final int shortT = SessionManager.getInstance().getUser() == null ? 0 : SessionManager.getInstance().getUser().getProfileTypeShortRes();
            chooseArea.setTexts(getString(R.string.editprofile_erotiktype_title), shortT == 0 ? "" : getString(shortT));
            chooseLayout.addView(chooseArea);
            chooseLayout.setVisibility(View.VISIBLE);
        }

        // Runs last because it needs the profileAreas filled above; the same call repeats on each
        // SlotHolder event.
        updateProfileFillStatus();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done on every resume, before the quote is read.
        user.initAttributeOverrides();
        final String quote = user.getQuote();
        // A missing or empty quote shows the "not yet filled" hint in red; otherwise the quote
        // itself is shown in light grey.
        searchProfileArea.setTexts(getString(R.string.editprofile_search_title), quote == null || quote.length() == 0 ?
                getString(R.string.editprofile_search_notyetfilled) : quote,
                quote == null || quote.length() == 0 ? R.color.red : R.color.text_ligthgrey);

        if(userModeSwitch != null) {
            userModeSwitch.refresh();
        }
        // The fake-check state may have changed while another screen was open.
        updateFakeCheck();

        // Requires arguments on this fragment. 0 or a missing key opens nothing. 1 opens the
        // user-type screen, 2 to 4 and 6 to 8 open EditProfileInfoFragment2 for the stored
        // sections, 5 starts SearchProfileActivity and 9 clicks the profile picture to start the
        // picker.
        final int targetPage = getArguments().getInt("a.c.opensubpage", 0);

        if(subpageOpened && targetPage > 0) {
            // Cleared before navigating, so the deep link runs only on the first resume.
            subpageOpened = false;

            if(targetPage == 1) {
                EventBus.getDefault().post(new ClassConfig(EditUserTypeFragment.class));
            } else if(targetPage == 2) {
                // Passes null when no mood section was found while the rows were built.
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, primaryAttribute));
            } else if(targetPage == 3) {
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, secondaryAttribute));
            } else if(targetPage == 4) {
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, tertiaryAttribute));
            } else if(targetPage == 5) {
                Intent intent = new Intent(getActivity(), SearchProfileActivity.class);
                getActivity().startActivity(intent);
            } else if(targetPage == 6) {
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, quaternaryAttribute));
            } else if(targetPage == 7) {
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, quinaryAttribute));
            } else if(targetPage == 8) {
                EventBus.getDefault().post(new ClassConfig(EditProfileInfoFragment2.class, senaryAttribute));
            } else if (targetPage == 9) {
                // Reuses the click handler that UIUtils.setupProfilePicPicker attached in
                // onCreateView.
                profilePic.performClick();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For every request code, results other than RESULT_OK are ignored.
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1231:
                    try {
                        // Builds the content from the picker's capture; any exception is printed,
                        // and nothing is uploaded.
                        uploadPicture(MediaPicker.createContentObject(getActivity()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1232:
                    if(data != null) {
                        AppLog.info("onActivityResult ACTIVITY_REQUESTCODE_CHOOSEGALLERY ");
                        // The gallery result carries the chosen picture as a Parcelable under
                        // "a.c.content".
                        ContentObject userContent = data.getParcelableExtra("a.c.content");
                        uploadPicture(userContent);
                    }
                    break;
                case 1233:
                    // This result carries a UGCContent as a Serializable under the same key; null
                    // content does nothing.
                    UGCContent userContent = (UGCContent) data.getSerializableExtra("a.c.content");
                    if(userContent != null) {
                        // On type-3 servers, an item whose height is not 1 is not deleted; instead
                        // a red notification appears after 1000 ms. Everywhere else, the profile
                        // picture with this content id is deleted.
                        if(SessionManager.getInstance().isType3Server() && userContent.height != 1) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    InAppNotificationView.InAppNotifier.showRedRes(R.string.manageimage_sexprofilepic_error);
                                }
                            }, 1000);
                        } else {
                            ChatCommands.deleteProfilePic(userContent.getContentId());
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reached because of setHasOptionsMenu(true) in onCreate; adds the editprofile menu items.
        inflater.inflate(R.menu.editprofile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            // The color item opens ColorPickerDialog tagged "color"; any other item goes to the
            // base class, and its answer is returned.
            case R.id.edit_changecolor:
                new ColorPickerDialog().show(getFragmentManager().beginTransaction(), "color");
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Runs on the posting thread, as plain onEvent handlers do in this EventBus. It reloads the
     * session user, then recomputes all row percentages.
     */
    public void onEvent(SlotHolder holder) {
        user = SessionManager.getInstance().getUser();
        updateProfileFillStatus();
    }

    /**
     * Delivered on the main thread, so the picker can be attached to the view again.
     */
    public void onEventMainThread(ProfileImageUpdatedEvent event) {
        // Profile Image is ready
        UIUtils.setupProfilePicPicker(this, profilePic);
    }

    public void onEventMainThread(ConfigLoadedEvent event) {
        // Fake Check Result
        updateFakeCheck();
    }

    /**
     * Does nothing while the row is absent. AppConfig.connectionType picks the status text: 0
     * shows it in blue and hides the description, and 1 and 2 show their own text in the default
     * colour. 3 shows it in red, with a help button that opens AppConfig.lastClientType in a
     * dialog. Other values leave the row unchanged.
     */
    private void updateFakeCheck() {
        if(fakeCheckArea != null) {
            switch (AppConfig.connectionType) {
                case 0:
                    fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status3), R.color.text_blue);
                    fakeCheckDesc.setVisibility(View.GONE);
                    break;
                case 1:
                    fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status1));
                    break;
                case 2:
                    fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status2));
                    break;
                case 3:
                    fakeCheckArea.setTexts(getString(R.string.editprofile_fakecheck_title1), getString(R.string.editprofile_fakecheck_status4), R.color.text_red);
                    fakeCheckArea.setHelpClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new OkDialogFragment.OkDialogBuilder().setMessage(AppConfig.lastClientType).show(getFragmentManager(), "");
                        }
                    });
                    break;
            }

            // For every non-zero state the row is clickable. The handler reads connectionType
            // again at click time: state 2 shows the ongoing dialog, and any other state opens the
            // fake check.
            if(AppConfig.connectionType != 0) {
                fakeCheckArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(AppConfig.connectionType == 2) {
                            new OkDialogFragment.OkDialogBuilder().setMessageRes(R.string.editprofile_fakecheck_ongoing3).show(getFragmentManager(), "");
                        } else {
                            UIUtils.openFakeCheck(getContext());
                        }
                    }
                });
            }
        }
    }

    /**
     * The two match flags are computed once, for the user field, and shared by all sections; each
     * section's percentage is then taken for the session user with mode 2.
     */
    private void updateProfileFillStatus() {
        Iterator<ProfileSection> iterator = profileAreas.keySet().iterator();
        final boolean matchesForAttribute = UserProfileAttribute.matchesForAttribute(user, 0, null);
        final boolean matchesIgnoringFlags = UserProfileAttribute.matchesIgnoringFlags(user, 0, null);

        for(;iterator.hasNext();) {
            final ProfileSection s = iterator.next();
            EditProfileAreaView area = profileAreas.get(s);

            final int fillPercent = s.percentFilled(SessionManager.getInstance().getUser(), 2, matchesForAttribute, matchesIgnoringFlags);

            // The title is the section's own title and the subtitle the formatted percentage. 0
            // percent is red, 1 to 79 yellow and anything else green; for example, 45 gives yellow
            // and 80 gives green.
            area.setTexts(s.title, String.format(getString(R.string.editprofile_info_fillstatus), fillPercent), fillPercent == 0 ? R.color.red : fillPercent > 0 && fillPercent < 80 ? R.color.yellow : R.color.green);
        }

    }

    /**
     * A null content is ignored.
     */
    private void uploadPicture(ContentObject userContent) {
        if(userContent != null) {
            // The item is marked as selected, with state 2 and album id -2, before it is handed
            // over.
            userContent.selected = true;
            userContent.state = 2;
            userContent.albumId = -2;

            // UploadService receives a one-element list under "a.c.ucontent".
            ArrayList<ContentObject> list = new ArrayList<ContentObject>(1);
            list.add(userContent);

            Intent uploadService = new Intent(getActivity(), UploadService.class);
            uploadService.putParcelableArrayListExtra("a.c.ucontent", list);
            getActivity().startService(uploadService);
        }
    }
}
