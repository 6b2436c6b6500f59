/*
 * Handles a profile step in which the user picks a user type and may fill in type-specific
 * attributes before submitting. The fragment is registered with EventBus in onCreate and
 * unregistered in onDestroy. ResultHolder events store attribute overrides on the session user.
 * Section-loaded and login events refresh the chooser and reset the overrides, and the login event
 * also closes the waiting dialog. The first type choice reveals the attribute list and a send
 * button. Send or next submits the overrides in a ProfileRequest. Success or error, the response
 * finishes the activity and opens home. One progress dialog field covers both waits.
 */
package at.meldalin.quatscha.fragments;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.events.MessageHolder;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.events.ProfileSectionsEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ProfileRequest;
import at.meldalin.quatscha.util.ImageDownloader;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.BulbView;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;
import at.meldalin.quatscha.views.RoundedImageView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class RegisterUserTypeFragment extends BaseFragment {

    private RoundedImageView profilePicture;
    private ImageLoader imageLoader;
    private TextView title;
    private BulbView bulbView;
    private ProfileUserTypeChooserView userTypeChooser;
    private LinearLayout contentList;
    /**
     * Shared by onCreate, submitProfile and the handlers; whichever path dismisses it sets it to
     * null, and onDestroy clears it too.
     */
    private ProgressDialog progressDialog;
    /**
     * From "a.c.fillprof": shows the fill text, hides the picture and the next button, and
     * switches the analytics category from "fillusertype_reg" to "fillusertype".
     */
    private boolean fillProfile;
    private View nextButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no session user yet, a dialog blocks the screen until the MessageHolder event, a
        // profile response or onDestroy dismisses it.
        if (SessionManager.getInstance().getUser() == null) {
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.register_finishing));
        }

        // Registered for the whole fragment lifetime and paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);

        if (getArguments() != null)
            fillProfile = getArguments().getBoolean("a.c.fillprof", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_registerusertype, container, false);

        profilePicture = (RoundedImageView) rootView.findViewById(R.id.registerut_profilepic);
        profilePicture.setThreadHandler(handler);
        profilePicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 120 dp converted to pixels by screen density, truncated to int; for example density 2.0
        // gives 240 px.
        profilePicture.setInitialHeight((int) (120 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        profilePicture.setInitialWidth((int) (120 * QuatschaApp.getAppContext().getResources().getDisplayMetrics().density));
        profilePicture.setImageFitType(1);

        // Picture source order: a URL stored under "ppu", then a pending upload content object,
        // then the user's avatar.
        String url = AppConfig.getPreferences().getString("ppu", "");
        if (!TextUtils.isEmpty(url)) {
            new ImageDownloader(url, new ImageDownloader.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(Bitmap bmp) {
                    if (bmp != null) {
                        profilePicture.setImageBitmap(bmp);
                    }
                }
            });
        } else {
            ContentObject coToUpload = SessionManager.getInstance().getPendingUpload();
            if (coToUpload != null) {
                imageLoader = new ImageLoader();
                imageLoader.display(coToUpload, profilePicture, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                SessionManager.getInstance().setPendingUpload(coToUpload);
            } else
                UIUtils.showUserAvatar(SessionManager.getInstance().getUser(), profilePicture, 2);
        }

        final View fillText = rootView.findViewById(R.id.registerut_filltext);
        if (fillProfile) {
            fillText.setVisibility(View.VISIBLE);
            profilePicture.setVisibility(View.GONE);
        } else
            fillText.setVisibility(View.GONE);

        bulbView = (BulbView) rootView.findViewById(R.id.registerut_bulb);
        title = (TextView) rootView.findViewById(R.id.registerut_title);

        userTypeChooser = (ProfileUserTypeChooserView) rootView.findViewById(R.id.registerut_chooser);
        // The user may still be null here while the waiting dialog is up; the event handlers call
        // setUser again once it is available.
        userTypeChooser.initView(getActivity(), true, SessionManager.getInstance().getUser());
        userTypeChooser.setChooseListener(new ProfileUserTypeChooserView.ChooseListener() {
            @Override
            public void onValueSelected(int typeKey) {
                // The GONE check makes the layout change happen only on the first choice; later
                // choices leave the screen as it is.
                if (contentList.getVisibility() == View.GONE) {
                    bulbView.setText(R.string.registerusertype_hint2);
                    bulbView.setDirection(BulbView.Direction.BOTTOM.ordinal());
                    title.setVisibility(View.GONE);
                    profilePicture.setVisibility(View.GONE);
                    contentList.setVisibility(View.VISIBLE);
                    userTypeChooser.adjustTopMargin();
                    // Next is hidden and send shown, so after a type is picked only send submits,
                    // and it is tracked as "send" rather than "skip".
                    nextButton.setVisibility(View.GONE);

                    View sendButton = rootView.findViewById(R.id.registerut_send);
                    sendButton.setVisibility(View.VISIBLE);
                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            submitProfile();
                            if (fillProfile)
                                QuatschaApp.trackEvent("fillusertype", "send", "", 0);
                            else
                                QuatschaApp.trackEvent("fillusertype_reg", "send", "", 0);
                        }
                    });

                    if (fillProfile)
                        QuatschaApp.trackEvent("fillusertype", "typeselected", "", 0);
                    else
                        QuatschaApp.trackEvent("fillusertype_reg", "typeselected", "", 0);
                }
            }
        });

        // Assigned after the choose listener is set, which is fine because the listener reads
        // contentList only when a value is selected.
        contentList = (LinearLayout) rootView.findViewById(R.id.registerut_contentlist);
        userTypeChooser.setAttributeViewGroup(contentList);
        // The chooser is given contentList as the parent for attribute views and set to apply
        // changes immediately.
        userTypeChooser.setChangeImmediatley(true);


        nextButton = rootView.findViewById(R.id.registerut_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProfile();
                if (fillProfile)
                    QuatschaApp.trackEvent("fillusertype", "skip", "", 0);
                else
                    QuatschaApp.trackEvent("fillusertype_reg", "skip", "", 0);

            }
        });

        // In fill mode next is hidden from the start, so the profile can only be submitted after a
        // type is chosen.
        if (fillProfile)
            nextButton.setVisibility(View.GONE);


        // Groups are built now only if sections and user both exist; otherwise the
        // ProfileSectionsEvent handler builds them later.
        if (ProfileSections.getSections() != null && SessionManager.getInstance().getUser() != null) {
            addContentGroups();
            SessionManager.getInstance().getUser().initAttributeOverrides();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            try {
                // Cache and dialog cleanup errors are swallowed so teardown still reaches the
                // EventBus unregister.
                imageLoader.clearCache();
            } catch (Exception e) {
            }
            imageLoader = null;
        }
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        progressDialog = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stores holder.payload under holder.code as an override on the session user; submitProfile
     * later sends these overrides.
     */
    public void onEvent(ResultHolder holder) {
        SessionManager.getInstance().getUser().putAttributeOverride(holder.code, holder.payload);
    }

    /**
     * Runs on the main thread when sections arrive: gives the chooser the session user, resets
     * overrides, then appends the section views.
     */
    public void onEventMainThread(ProfileSectionsEvent event) {
        AppLog.info("registerusertypefragment UserProfileAttributeFinishEvent");

        userTypeChooser.setUser(SessionManager.getInstance().getUser());
        SessionManager.getInstance().getUser().initAttributeOverrides();
        addContentGroups();

    }

    /**
     * Runs on the main thread after login: gives the chooser the now-available user, resets
     * overrides, and closes the waiting dialog.
     */
    public void onEventMainThread(MessageHolder event) {
        AppLog.info("registerusertypefragment LoginEvent");
        userTypeChooser.setUser(SessionManager.getInstance().getUser());
        SessionManager.getInstance().getUser().initAttributeOverrides();

        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Only ProfileRequest responses are handled here; other requests fall through to the base
        // handling.
        if (event.getRequest() instanceof ProfileRequest) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } catch (Exception e) {
            }
            if (event.isError()) {
                UIUtils.showServerError(event, getString(R.string.profile_saved_error));
                if (fillProfile)
                    QuatschaApp.trackEvent("fillusertype", "error", "", 0);
                else
                    QuatschaApp.trackEvent("fillusertype_reg", "error", "", 0);
            } else {
                // On success, the attribute values that were sent are written into the session
                // user's attributes key by key.
                if (((ProfileRequest) event.getRequest()).attributes != null) {
                    SparseArray<Object> attributeValues = ((ProfileRequest) event.getRequest()).attributes;
                    // SparseArray is walked by index; for keys {5, 9}, i=0 gives keyAt 5 and i=1
                    // gives keyAt 9.
                    for (int i = 0; i < attributeValues.size(); i++) {
                        int key = attributeValues.keyAt(i);
                        SessionManager.getInstance().getUser().putAttribute(key, attributeValues.get(key));
                    }
                }
                if (fillProfile)
                    QuatschaApp.trackEvent("fillusertype", "okay", "", 0);
                else
                    QuatschaApp.trackEvent("fillusertype_reg", "okay", "", 0);
            }
            // Both error and success end the same way: the activity finishes and home opens.
            getActivity().finish();
            UIUtils.openHome(getActivity());
        }
    }

    private void submitProfile() {
        // The dialog stays up until onResponse sees the ProfileRequest response.
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getText(R.string.register_finishing));
        QuatschaApp.getNetworkManager().sendRequest(new ProfileRequest(SessionManager.getInstance().getUser().getAttributeOverrides(), connector, connector.nextRequestId()));
        // Overrides are reinitialised after being handed to the request, so later picks start a
        // new set.
        SessionManager.getInstance().getUser().initAttributeOverrides();
    }

    private void addContentGroups() {
        List<ProfileSection> sections = ProfileSections.getSectionsFor(2);
        if (sections != null) {
            for (ProfileSection section : sections) {
                // Each section is added with the session user, the values 2 in both numeric
                // positions, and no search object.
                ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, section, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
            }
        }
    }
}
