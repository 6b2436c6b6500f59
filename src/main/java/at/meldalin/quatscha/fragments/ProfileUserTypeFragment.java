/*
 * Fills the user-type page with profile sections, choosing them by the session's server type.
 * updateContent clears the container and adds an optional header view. It then adds either the
 * single requested section or every section for the chosen profile type, and finally reports the
 * height.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;
import at.meldalin.quatscha.views.ProfileUserTypeView;

import java.util.List;

/**
 * Fragment to display all User Type related settings in a layout container.
 */
public class ProfileUserTypeFragment extends ProfileBaseFragment {
    /**
     * the container layout
     */
    private LinearLayout container;

    /**
     * Set from the a.c.up_group_id argument, which newInstance does not store; when present, only
     * that section is shown.
     */
    private ProfileSection upGroup;

    public static ProfileUserTypeFragment newInstance(int userId, int minHeight, int position) {
        ProfileUserTypeFragment fragment = new ProfileUserTypeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("a.c.user_id", userId);
        arguments.putInt("a.c.minheight", minHeight);
        arguments.putInt("a.c.position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is itself the container, so all views are added directly to it.
        this.container = (LinearLayout) inflater.inflate(R.layout.fragment_profileusertype, container, false);

        this.upGroup = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));

        int minHeight = getArguments().getInt("a.c.minheight", -1);
        if (minHeight != -1) {
            this.container.setMinimumHeight(minHeight);
        }

        this.userId = getArguments().getInt("a.c.user_id", -1);

        return this.container;
    }

    @Override
    protected void updateContent() {
        // As on the info page, a user without attributes returns before clearing, so the previous
        // content stays.
        if (this.user != null && this.user.getAttributes() == null) {
            return;
        }

        this.container.removeAllViews();

        boolean percentFill = false;
        // Defaults kept for server type 2 and for any type outside 1 to 4: profile type 16, no
        // percent fill and no header view.
        int profileType = 16;
        switch (SessionManager.getInstance().getServerType()) {
            case 1:
                // User Type Description is only for other users
                if (SessionManager.getInstance().getUser() != null
                        && this.user.getUserId() != SessionManager.getInstance().getUser().getUserId()) {
                    this.container.addView(new ProfileUserTypeView(getActivity(), this.user, false));
                }
                percentFill = true;
                break;
            case 2:
                break;
            // Types 3 and 4 add a chooser view and switch to profile type 2; for example, server
            // type 3 yields the sections for 2 with percentFill false.
            case 3:
            case 4:
                ProfileUserTypeChooserView userTypeView = new ProfileUserTypeChooserView(getActivity());
                userTypeView.initView(getActivity(), false, this.user);
                this.container.addView(userTypeView);
                profileType = 2;
                break;
        }

        List<ProfileSection> groups = ProfileSections.getSectionsFor(profileType);

        // If a single section is requested
        if (upGroup != null) {
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), this.container, this.upGroup, this.user, 1, null, profileType, false, false, percentFill);
        } else {
            // Add view for every user type information section available
            if (groups != null) {
                for (ProfileSection group : groups) {
                    ProfileSections.addSectionViews(getActivity(), getFragmentManager(), this.container, group, this.user, 1, null, profileType, false, false, percentFill);
                }
            } else {
                // A null section list only logs, so the page then holds at most the header view.
                AppLog.info("GROUPS IS NULL !!!!!!!!!!!!!!!!!!!!");
            }
        }

        postHeight();
    }
}
