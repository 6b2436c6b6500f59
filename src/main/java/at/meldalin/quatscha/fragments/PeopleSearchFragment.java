/*
 * Edits a user search in one of two modes, chosen by the "a.c.mysearch" argument. Normal mode
 * edits a copy of the current search and shows the nickname field and search buttons. Saved-search
 * mode edits a copy of the saved search and uses a Done/Cancel action bar. Edits stay in the
 * private copy until a search button, Done, or the save-as-profile item copies them back into the
 * shared search. populateAttributes lists sections with an active attribute inline; the other
 * sections become inline views or headers that open a group editor, whose returned search replaces
 * the copy. Responses show list errors, and a UserSearchRequest response closes the activity.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.SearchProfileGroupActivity;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserSearch;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UserSearchRequest;
import at.meldalin.quatscha.requests.UserSearchListRequest;
import at.meldalin.quatscha.entities.UserProfileAttribute;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.AttributeGroupHeaderView;

import java.util.List;

public class PeopleSearchFragment extends BaseFragment {

    /**
     * Working copy built by copying a shared search into a new UserSearch; edits here reach the
     * shared current or saved search only through an explicit copyInto.
     */
    private UserSearch search;
    private EditText nicknameField;
    private LinearLayout attributesLayout;
    private LinearLayout attributeGroupsLayout;
    /**
     * Decides which shared search is read and written back, and hides the nickname row, the "or"
     * row, the search buttons and three menu items.
     */
    private boolean mySearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments or a missing key both mean normal mode.
        mySearch = getArguments() != null && getArguments().getBoolean("a.c.mysearch", false);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_peoplesearch, container, false);

        // The copy is taken before any view reads search, because populateAttributes and the click
        // listeners all use this field.
        if (!mySearch)
            search = UserSearch.copyInto(UserSearch.getCurrent(), new UserSearch());
        else
            search = UserSearch.copyInto(UserSearch.getSaved(), new UserSearch());

        nicknameField = (EditText) rootView.findViewById(R.id.detailedsearch_et_nickname);
        LinearLayout llNick = (LinearLayout) rootView.findViewById(R.id.peoplesearch_ll_nick);
        LinearLayout llOr = (LinearLayout) rootView.findViewById(R.id.peoplesearch_ll_or);
        // Nickname search and its separator row are hidden in saved-search mode.
        llNick.setVisibility(mySearch ? View.GONE : View.VISIBLE);
        llOr.setVisibility(mySearch ? View.GONE : View.VISIBLE);

        RelativeLayout llSearch = (RelativeLayout) rootView.findViewById(R.id.peoplesearch_ll_button3);
        llSearch.setVisibility(mySearch ? View.GONE : View.VISIBLE);

        attributesLayout = (LinearLayout) rootView.findViewById(R.id.peoplesearch_attributes);
        attributeGroupsLayout = (LinearLayout) rootView.findViewById(R.id.peoplesearch_attributegroups);

        Button search1 = (Button) rootView.findViewById(R.id.detailedsearch_btn_search1);
        Button search2 = (Button) rootView.findViewById(R.id.detailedsearch_btn_search2);
        Button search3 = (Button) rootView.findViewById(R.id.detailedsearch_btn_search3);


        // All three buttons get the same label, chosen by mode.
        search1.setText(mySearch ? R.string.detailedsearch_btn_mysearch : R.string.detailedsearch_btn_search);
        search2.setText(mySearch ? R.string.detailedsearch_btn_mysearch : R.string.detailedsearch_btn_search);
        search3.setText(mySearch ? R.string.detailedsearch_btn_mysearch : R.string.detailedsearch_btn_search);

        // One listener shared by the three search buttons; it is attached only in normal mode.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mySearch) {
                    // The nickname is trimmed before it is stored, so whitespace-only input counts
                    // as empty and is not tracked as a nickname search.
                    search.nickname = nicknameField.getText().toString().trim();
                    if (search.nickname.length() > 0)
                        QuatschaApp.trackEvent("search", "nickname", "", 0);
                }
                // The working copy is pushed into the shared search before it is saved to
                // preferences and before the search starts, so both see the latest edits.
                UserSearch.copyInto(search, mySearch ? UserSearch.getSaved() : UserSearch.getCurrent());
                search.saveToPreferences(mySearch);

                if (mySearch)
                    ChatCommands.searchUsersAsync(UserSearch.getSaved(), connector, connector.nextRequestId());
                else
                    UIUtils.openUserSearch(getActivity(), 0, 0);
            }
        };

        // In saved-search mode the three buttons are hidden and get no listener; the Done button
        // in the custom action bar takes their role.
        if (mySearch) {
            search1.setVisibility(View.GONE);
            search2.setVisibility(View.GONE);
            search3.setVisibility(View.GONE);
            setupActionBar();
        } else {
            search1.setOnClickListener(clickListener);
            search2.setOnClickListener(clickListener);
            search3.setOnClickListener(clickListener);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is set up on every resume and removed in onPause, so each visible period has
        // exactly one setup/remove pair.
        UIUtils.setupBannerAd(getActivity(), "search");

        // Rebuilding on resume shows a search that onActivityResult has just replaced, because the
        // result is delivered before the fragment resumes.
        populateAttributes();
    }

    @Override
    public void onPause() {
        // Keeps typed text in the working copy across the pause so populateAttributes can restore
        // it; this copy is untrimmed.
        search.nickname = nicknameField.getText().toString();
        UIUtils.removeBannerAd(getActivity());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or one returning no data leaves the working copy unchanged.
        if (data == null) return;

        UserSearch userSearch = data.getParcelableExtra("a.c.usersearch");
        // The request code is not checked; any result carrying a "a.c.usersearch" extra replaces
        // the working copy wholesale, without touching the shared searches.
        if (userSearch != null)
            search = userSearch;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the banner react to configuration changes such as rotation.
        UIUtils.updateBannerVisibility(newConfig, getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search, menu);

        // Reset, save-as-profile and use-profile apply only to normal mode, so they are hidden for
        // the saved search.
        if (mySearch) {
            menu.findItem(R.id.menu_search_reset).setVisible(false);
            menu.findItem(R.id.menu_search_saveassearchprofile).setVisible(false);
            menu.findItem(R.id.menu_search_usesearchprofile).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.menu_search_reset) {
            // Reloads the working copy and redraws the views, so the reset values replace what was
            // on screen.
            search.reload();
            populateAttributes();
            QuatschaApp.trackEvent("search", "reset", "", 0);
            consumed = true;

        } else if (item.getItemId() == R.id.menu_search_saveassearchprofile) {
            // Copies the edits into the shared search first, because saveAsProfile is called
            // without arguments and works from that shared state.
            UserSearch.copyInto(search, mySearch ? UserSearch.getSaved() : UserSearch.getCurrent());
            UserSearch.saveAsProfile();
            QuatschaApp.trackEvent("search", "saveassearchprofile", "", 0);
            consumed = true;

        } else if (item.getItemId() == R.id.menu_search_usesearchprofile) {
            // Resets the shared current search, then rebuilds the working copy from the current or
            // saved search, depending on mode, and redraws.
            UserSearch.resetCurrent();
            search = UserSearch.copyInto(mySearch ? UserSearch.getSaved() : UserSearch.getCurrent(), new UserSearch());
            populateAttributes();
            QuatschaApp.trackEvent("search", "usesearchprofile", "", 0);
            consumed = true;

        } else
            consumed = super.onOptionsItemSelected(item);

        return consumed;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // List-search errors show a server error dialog; a successful list response is only
        // logged.
        if (event.getRequest() instanceof UserSearchListRequest) {
            if (event.isError())
                UIUtils.showServerError(event, getString(R.string.peoplelist_errornotitle));
            else
                AppLog.info("GOT USERSERACH RESPONSE");
        } else if (event.getRequest() instanceof UserSearchRequest) {
            AppLog.info("GOT SAVESEARCHPROFILE RESPONSE");
            // Finishes the activity on any UserSearchRequest response; isError is not checked in
            // this branch.
            getActivity().finish();
        }
    }

    private void populateAttributes() {
        nicknameField.setText(search.nickname);
        // The mode picks both the section set and the value passed to addSectionViews: 8 for the
        // saved search, 4 otherwise.
        int filler = mySearch ? 8 : 4;
        List<ProfileSection> sections = ProfileSections.getSectionsFor(filler);
        // First pass: only sections with an active attribute go inline into attributesLayout; the
        // rest are handled in the second pass below.
        attributesLayout.removeAllViews();
        if (sections != null) {
            // An exception while building section views is logged and closes the activity, and the
            // return skips the second pass.
            try {
                for (ProfileSection section : sections) {
                    if (ProfileSections.hasActiveAttribute(section))
                        ProfileSections.addSectionViews(getActivity(), getFragmentManager(), attributesLayout, section, SessionManager.getInstance().getUser(), 3, search, filler, true, false, false);
                }
            } catch (Exception ex) {
                AppLog.error("", ex);
                getActivity().finish();
                return;
            }
        }
        attributeGroupsLayout.removeAllViews();
        if (sections != null) {
            // Both match flags are computed once from the session user and the working copy, then
            // reused for every header's percentage.
            boolean attributesMatched = UserProfileAttribute.matchesForAttribute(SessionManager.getInstance().getUser(), 3, search);
            boolean sectionsMatched = UserProfileAttribute.matchesIgnoringFlags(SessionManager.getInstance().getUser(), 3, search);
            for (final ProfileSection section : sections) {
                if (!ProfileSections.hasActiveAttribute(section)) {
                    // The server type decides how sections without an active attribute appear:
                    // type 1 adds them inline, with the flag after the mode set to true, and types
                    // 3 and 4 add a clickable header with a fill percentage.
                    switch (SessionManager.getInstance().getServerType()) {
                        case 1:
                            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), attributeGroupsLayout, section, SessionManager.getInstance().getUser(), 3, search, filler, true, true, false);
                            break;
                        case 3:
                        case 4:
                            // The header subtitle formats the section's percentSearchMatch result
                            // into the fill-status string.
                            AttributeGroupHeaderView ahv = new AttributeGroupHeaderView(getActivity(), section.title, String.format(getString(R.string.editprofile_info_fillstatus), section.percentSearchMatch(search, 3, attributesMatched, sectionsMatched)));
                            ahv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), SearchProfileGroupActivity.class);
                                    // Captures typed text before the search is parceled, so the
                                    // nickname is kept when the returned search replaces the
                                    // working copy.
                                    search.nickname = nicknameField.getText().toString();
                                    intent.putExtra("a.c.up_group_id", section.getKey());
                                    intent.putExtra("a.c.usersearch", search);
                                    // The editor gets the section key and the current working
                                    // copy, and its result comes back through onActivityResult.
                                    startActivityForResult(intent, 1234);
                                }
                            });
                            attributeGroupsLayout.addView(ahv);
                            break;
                        case 2:
                            AttributeGroupHeaderView ahv2 = new AttributeGroupHeaderView(getActivity(), "NOT YET IMPLEMENTED", "NOT YET IMPLEMENTED");
                            attributeGroupsLayout.addView(ahv2);
                            break;

                    }
                }
            }
        }
    }

    /**
     * Replaces the action bar in saved-search mode with a Done/Cancel view.
     */
    @SuppressLint("InflateParams")
    private void setupActionBar() {
        // Inflate a "Done/Cancel" custom action bar view.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View customActionBarView = inflater.inflate(
                R.layout.actionbar_custom_view_done_cancel, null);
        customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Done copies edits into the shared search, saves them to preferences with
                        // the mode flag, and starts an asynchronous search with the saved search.
                        UserSearch.copyInto(search, mySearch ? UserSearch.getSaved() : UserSearch.getCurrent());
                        search.saveToPreferences(mySearch);
                        ChatCommands.searchUsersAsync(UserSearch.getSaved(), connector, connector.nextRequestId());
                    }
                });
        customActionBarView.findViewById(R.id.actionbar_cancel).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel finishes without copying back, so edits in the working copy are
                        // discarded.
                        getActivity().finish();
                    }
                });

        // Show the custom action bar view and hide the normal Home icon and title.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Without a support action bar the custom view is built but never shown.
        if (actionBar != null) {
            // The mask lists four flags and the value sets only DISPLAY_SHOW_CUSTOM, so the home
            // icon, title and up arrow are turned off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setCustomView(customActionBarView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        }
    }

}
