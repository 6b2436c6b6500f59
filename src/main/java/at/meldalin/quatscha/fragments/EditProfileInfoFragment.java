/*
 * Shows editable profile attribute views for a single profile section, or for every section that
 * getSectionsFor(1) returns when no section is found. The section id and the search object come
 * from the fragment arguments in onCreateView. The list is cleared and rebuilt on every resume, so
 * returning to the screen shows the current user's data. The user is taken from the session
 * manager, and the same fixed values are passed to every section.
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
import at.meldalin.quatscha.fragments.base.BaseFragment;

import java.util.List;

public class EditProfileInfoFragment extends BaseFragment {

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
        View rootView = inflater.inflate(R.layout.fragment_editprofileinfo, container, false);
        contentList = (LinearLayout) rootView.findViewById(R.id.editinfo_contentlist);
        // getArguments() is dereferenced directly, so the fragment must be created with a bundle;
        // a null section here selects the all-sections path in populateSections.
        section = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));
        // Passed through unchanged to each section view; it is null when the bundle has no
        // "a.c.usersearch" entry.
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

    private void populateSections() {
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        contentList.removeAllViews();
        List<ProfileSection> sections = ProfileSections.getSectionsFor(1);
        // A specific section wins over the full list; if both are null nothing is added and the
        // list stays empty.
        if (section != null)
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, section, SessionManager.getInstance().getUser(), 3, search, 1, false, false, false);
        else if (sections != null)
            for (ProfileSection ps : sections) {
                ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, ps, SessionManager.getInstance().getUser(), 3, search, 1, false, false, false);
            }
    }
}
