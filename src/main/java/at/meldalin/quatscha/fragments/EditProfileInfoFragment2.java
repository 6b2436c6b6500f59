/*
 * Shows the editable fields of one profile section, or of every section when none is given.
 * onCreateView reads the section from the "a.c.up_group_id" argument. If
 * ProfileSections.findSection finds none, refreshInfoList falls back to
 * ProfileSections.getSectionsFor(1). The list is rebuilt on every resume. While the fragment is
 * registered on the EventBus, each ResultHolder event stores its code and payload as an attribute
 * override on the session user.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.views.SeeBelowView;

import de.greenrobot.event.EventBus;

import java.util.List;

/*
 * Details aus eigenes Profil bearbeiten
 * Bearbeitung von Infosgruppenn
 */
public class EditProfileInfoFragment2 extends BaseFragment {

    private LinearLayout contentList;

    /**
     * Null when the argument names no known section, which switches refreshInfoList to the full
     * list.
     */
    private ProfileSection attributeGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.fragment_editprofileinfo, container, false);
        contentList = (LinearLayout) view.findViewById(R.id.editinfo_contentlist);
        attributeGroup = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshInfoList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the posting thread and touches no views. It writes to whichever user the session
     * holds at that moment.
     */
    public void onEvent(ResultHolder rh) {
        SessionManager.getInstance().getUser().putAttributeOverride(rh.code, rh.payload);
    }

    private void refreshInfoList() {
        // Clearing first keeps repeated resumes from stacking duplicate rows, and the hint view
        // always ends up as the first child.
        contentList.removeAllViews();
        final FragmentActivity activity = getActivity();

        SeeBelowView seeBelow = new SeeBelowView(activity);
        seeBelow.setText(R.string.profile_editinfo);
        seeBelow.setTextSize(getResources().getDimensionPixelSize(R.dimen.text_medium));
        contentList.addView(seeBelow);

        final List<ProfileSection> attributs = ProfileSections.getSectionsFor(1);

        if(attributeGroup != null) {
            // Both branches add views in mode 2 with the same options, so a single section and the
            // full list render alike.
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, attributeGroup, SessionManager.getInstance().getUser(), 2, null, 1, false, false, false);
        } else if(attributs != null) {
            for (final ProfileSection s : attributs) {
                ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, s, SessionManager.getInstance().getUser(), 2, null, 1, false, false, false);
            }
        }
    }
}
