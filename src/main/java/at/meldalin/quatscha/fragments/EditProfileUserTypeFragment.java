/*
 * Shows editable profile attribute views for one section named by the "a.c.up_group_id" argument,
 * or for every section from getSectionsFor(2) when no section is found. The views are rebuilt from
 * the session user each time the fragment resumes. A ResultHolder handler stores each result's
 * code and payload as an attribute override on the session user.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;

import java.util.List;

public class EditProfileUserTypeFragment extends BaseFragment {

    private LinearLayout contentList;
    ProfileSection section;
    UserSearch search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_editprofileusertype, container, false);
        contentList = (LinearLayout) rootView.findViewById(R.id.editusertype_contentlist);
        // getArguments() is dereferenced directly, so a bundle is required; a null section makes
        // populateSections add all sections instead.
        section = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));
        // The search object is handed to every section view; it is null when the key is absent.
        search = getArguments().getParcelable("a.c.usersearch");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        populateSections();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stores holder.payload under holder.code as an override on the current session user, which
     * must exist because getUser() is dereferenced directly.
     */
    public void onEvent(ResultHolder holder) {
        SessionManager.getInstance().getUser().putAttributeOverride(holder.code, holder.payload);
    }

    private void populateSections() {
        // Removing old rows first keeps each resume from appending a second copy of the sections.
        contentList.removeAllViews();
        List<ProfileSection> sections = ProfileSections.getSectionsFor(2);
        // A found section is shown alone; otherwise every section from getSectionsFor(2) is added
        // in list order, each with the value 2 in the same argument position.
        if (section != null) {
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, section, SessionManager.getInstance().getUser(), 3, search, 2, false, false, false);
        } else
            for (ProfileSection ps : sections) {
                ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, ps, SessionManager.getInstance().getUser(), 3, search, 2, false, false, false);
            }
    }


}
