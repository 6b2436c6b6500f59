/*
 * Lets the user pick a user type and edit the sections tied to it. refreshTypeList rebuilds the
 * list on every resume and every SlotHolder event. It adds a ProfileUserTypeChooserView first,
 * then either the section named by the "a.c.up_group_id" argument or all sections from
 * getSectionsFor(2). A RankHolder event records the chosen type. A ResultHolder event is stored as
 * an attribute override, unless no type is visible, the result is ready and no type was chosen. In
 * that case a dialog asks for a type and the list is rebuilt instead.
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
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.RankHolder;
import at.meldalin.quatscha.events.ResultHolder;
import at.meldalin.quatscha.events.SlotHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.views.ProfileUserTypeChooserView;

import de.greenrobot.event.EventBus;

import java.util.List;

/*
 * Erotik Benutzer Typ
 */
public class EditUserTypeFragment extends BaseFragment {

    private LinearLayout contentList;
    private ProfileSection attributeGroup;
    /**
     * Read by the ResultHolder check; replaced on each SlotHolder event.
     */
    private User user;

    /**
     * -1 means no type has been chosen since this fragment was created; each RankHolder event
     * overwrites it.
     */
    private int selectedUserType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
        user = SessionManager.getInstance().getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view =  inflater.inflate(R.layout.fragment_editprofileusertype, container, false);
        contentList = (LinearLayout) view.findViewById(R.id.editusertype_contentlist);
        attributeGroup = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshTypeList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Main-thread delivery matters here because the list views are rebuilt.
     */
    public void onEventMainThread(SlotHolder holder) {
        user = SessionManager.getInstance().getUser();
        refreshTypeList();
    }

    public void onEvent(RankHolder rh) {
        selectedUserType = rh.value;
    }

    public void onEvent(ResultHolder rh) {
        // Only this combination blocks the result: with no visible type, ready set and
        // selectedUserType still -1, nothing is stored, and the user sees the "type needed"
        // dialog.
        if(!user.isTypeVisible() && rh.ready && selectedUserType == -1) {
            new OkDialogFragment.OkDialogBuilder().setTitleRes(R.string.editprofile_erotiktype_title).setMessageRes(R.string.erotictype_typeneeded).setCancelable(true).show(getFragmentManager(), "");

            // Rebuilding sets the chooser back from the session user's current flags.
            refreshTypeList();
        } else {
            SessionManager.getInstance().getUser().putAttributeOverride(rh.code, rh.payload);
        }
    }

    private void refreshTypeList() {
        contentList.removeAllViews();
        final FragmentActivity activity = getActivity();

        final ProfileUserTypeChooserView chooserView = new ProfileUserTypeChooserView(activity);
        // The chooser gets a separate User that carries only the session user's flags.
        final User sessionUser = new User();
        sessionUser.setFlags(SessionManager.getInstance().getUser().getFlags());
        chooserView.initView(activity, true, sessionUser);
        contentList.addView(chooserView);

        final List<ProfileSection> attributs = ProfileSections.getSectionsFor(2);

        if(attributeGroup != null) {
            // Passes option value 2 where the profile info screen passes 1; the other arguments
            // match.
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, attributeGroup, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
        } else if(attributs != null) {
            for (final ProfileSection s : attributs) {
                ProfileSections.addSectionViews(getActivity(), getFragmentManager(), contentList, s, SessionManager.getInstance().getUser(), 2, null, 2, false, false, false);
            }
        }
    }
}
