/*
 * Builds the general-information page of the profile pager: a list of profile sections and, on
 * another user's profile, two activity blocks. The base class delivers the user through events and
 * then calls updateContent, which clears and refills the list on every call so repeated calls
 * never stack views. The invite spinner is filled from myActivities in the same order, which lets
 * the invite button map the selected position back to an event. After each rebuild, postHeight
 * reports the drawn height together with the pager position taken from the arguments.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.ProfileSection;
import at.meldalin.quatscha.entities.ProfileSections;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.ActivityEventTeaserView;
import at.meldalin.quatscha.views.EmptyProfileView;
import at.meldalin.quatscha.views.ProfileInfoTitleView;

import java.util.ArrayList;
import java.util.List;

public class ProfileInfoFragment extends ProfileBaseFragment {

    /**
     * Container that updateContent empties and refills on every call.
     */
    private LinearLayout infoList;

    private LinearLayout activitiesLayout;
    private LinearLayout myActivitiesLayout;
    /**
     * Receives one teaser per cached activity event of the viewed user; activitiesLayout wraps it
     * and is hidden when no teaser was added.
     */
    private LinearLayout activitiesList;
    private Spinner activitySpinner;
    private TextView activityText;
    private ProfileSection upGroup;
    /**
     * Events with endTime 0 from cache slot 3, in spinner order; null until updateContent has run
     * for another user's profile.
     */
    private ArrayList<ActivityEvent> myActivities;

    /**
     * Stores the three values in the arguments so they survive recreation; minHeight -1 means no
     * minimum, and postHeight reads position back to tag the height event.
     */
    public static ProfileInfoFragment newInstance(int userId, int minHeight, int position) {
        ProfileInfoFragment fragment = new ProfileInfoFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("a.c.user_id", userId);
        arguments.putInt("a.c.minheight", minHeight);
        arguments.putInt("a.c.position", position);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profileinfo, container, false);

        // newInstance does not store a.c.up_group_id; when a section is found here, updateContent
        // shows only that section instead of all general sections.
        this.upGroup = ProfileSections.findSection(getArguments().getString("a.c.up_group_id"));

        int minHeight = getArguments().getInt("a.c.minheight", -1);
        if (minHeight != -1) {
            view.setMinimumHeight(minHeight);
        }

        // Read here, before onResume runs, so the base class can request the user for this id; -1
        // if the argument is absent.
        this.userId = getArguments().getInt("a.c.user_id", -1);

        this.infoList = (LinearLayout) view.findViewById(R.id.profileinfo_list);
        this.activitiesLayout = (LinearLayout) view.findViewById(R.id.profileinfo_activities);
        this.myActivitiesLayout = (LinearLayout) view.findViewById(R.id.profileinfo_myactivities);
        this.activitiesList = (LinearLayout) view.findViewById(R.id.profileinfo_activities_list);
        this.activitySpinner = (Spinner) this.myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_spinner);
        this.activityText = (TextView) this.myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_text);

        View activityInviteButton = (View) this.myActivitiesLayout.findViewById(R.id.profileinfo_myactivities_invite);
        activityInviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any failure, for example myActivities still null or no spinner selection
                // (position -1), is caught and logged, so the click then does nothing instead of
                // crashing.
                try {
                    int[] val = new int[]{
                        ProfileInfoFragment.this.user.getUserId()
                    };
                    // Spinner entries were built from myActivities in the same order, so spinner
                    // position 2 is myActivities.get(2).
                    ActivityEvent event = myActivities.get(activitySpinner.getSelectedItemPosition());
                    ChatCommands.inviteToActivityEvent(event.id, val);
                } catch (Exception e) {
                    AppLog.error("", e);
                }
            }
        });

        return view;
    }

    @Override
    protected void updateContent() {
        // A user without attributes returns before anything is cleared, so the previous content
        // stays until a later call with a complete user.
        if (this.user != null && this.user.getAttributes() == null) {
            return;
        }
        // if the current user hasn't loaded the own profile yet
        if (SessionManager.getInstance().getUser() == null) {
            return;
        }

        // Starts from an empty list because this runs on every resume and on every matching
        // SlotHolder event.
        this.infoList.removeAllViews();

        // Compares the session user id with the viewed profile id; on the own profile both
        // activity blocks are hidden.
        boolean isMyProfile = SessionManager.getInstance().getUser().getUserId() == this.user.getUserId();
        if (isMyProfile) {
            this.activitiesLayout.setVisibility(View.GONE);
            this.myActivitiesLayout.setVisibility(View.GONE);
        } else {
            // other activity events of the user
            if (user.selectedIds != null && user.selectedIds.length > 0) {
                this.activitiesList.removeAllViews();
                for (int i = 0; i < this.user.selectedIds.length; i++) {
                    // Events missing from the cache are skipped, so the teaser count can be lower
                    // than selectedIds.length.
                    ActivityEvent event = ActivityEventCache.findEvent(this.user.selectedIds[i], 0);
                    if (event != null) {
                        ActivityEventTeaserView teaser = new ActivityEventTeaserView(getContext());
                        teaser.bind(event, false);
                        this.activitiesList.addView(teaser);
                    }
                }
                // hide the section if no activity could be added
                if (this.activitiesList.getChildCount() == 0) {
                    this.activitiesLayout.setVisibility(View.GONE);
                } else {
                    this.activitiesLayout.setVisibility(View.VISIBLE);
                }
            } else {
                this.activitiesLayout.setVisibility(View.GONE);
            }

            // my activity events that the user can invite to
            ArrayList<ActivityEvent> events = ActivityEventCache.get(3);
            // A null or empty cache slot 3 hides the invite block altogether.
            if (events != null && !events.isEmpty()) {
                ArrayList<CharSequence> values = new ArrayList<>();
                // keep only events whose end time is 0
                this.myActivities = new ArrayList<ActivityEvent>(events.size());
                for (ActivityEvent event : events) {
                    if (event.endTime == 0) {
                        this.myActivities.add(event);
                    }
                }
                // If every event has a non-zero end time, nothing can be offered, so the block is
                // hidden and myActivities stays empty.
                if (!this.myActivities.isEmpty()) {
                    // add user's activity events to the spinner list
                    for (ActivityEvent event : this.myActivities) {
                        values.add(event.title);
                    }
                    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, values.toArray(new CharSequence[values.size()]));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    this.activitySpinner.setAdapter(adapter);
                    this.myActivitiesLayout.setVisibility(View.VISIBLE);
                    // The hint text is formatted with the viewed user's nickname.
                    this.activityText.setText(getString(R.string.profileinfo_myactivities_text, this.user.getNickname()));
                } else {
                    this.myActivitiesLayout.setVisibility(View.GONE);
                }
            } else {
                this.myActivitiesLayout.setVisibility(View.GONE);
            }
        }

        // The quote comes from the session user, while photoUrl belongs to the viewed profile;
        // both steer the branches below.
        String quote = SessionManager.getInstance().getUser().getQuote();
        String photoUrl = this.user.getPhotoUrl();

        // the search profile is skipped for server type 1 and profile type bits 131072
        if (!(SessionManager.getInstance().getServerType() == 1 && this.user.getProfileTypeBits() == 131072)) {
            ProfileInfoTitleView infoTitle = new ProfileInfoTitleView(this.getActivity());
            infoTitle.setTitle(getString(R.string.profile_searchprofile));
            this.infoList.addView(infoTitle);

            // Shows the edit prompt when the session user's quote is empty and either permission 1
            // is allowed or this is the own profile. The own profile gets an instruction text
            // chosen by server type 3; other profiles get a different text. Tapping opens edit
            // subpage 5 and tracks the event.
            if (TextUtils.isEmpty(quote) && (AppConfig.isPermissionAllowed(1) || isMyProfile)) {
                String text;
                if (isMyProfile) {
                    if (SessionManager.getInstance().getServerType() == 3) {
                        text = getString(R.string.editprofile_search_infotext_erotik);
                    } else {
                        text = getString(R.string.editprofile_search_infotext_standard);
                    }
                } else {
                    text = getString(R.string.profileempty_searchprofile_me);
                }
                EmptyProfileView emptyProfile = new EmptyProfileView(getActivity(), text, getString(R.string.commoninterests_zero_setnow),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIUtils.openEditProfileSubpage(getActivity(), 5);
                            QuatschaApp.trackEvent("profile", "setsearchprofile", "", 0);
                        }
                    }, R.drawable.content_edit);
                this.infoList.addView(emptyProfile);
            } else {
                // Otherwise an empty photoUrl on the viewed profile shows a request prompt whose
                // subtext depends on the user's sex. Tapping it opens a private message to that
                // user, prefilled with a text containing the nickname.
                if (TextUtils.isEmpty(photoUrl)) {
                    String subText;
                    if (this.user.getSex() == User.Sex.Female) {
                        subText = getString(R.string.profileempty_searchprofile_ask_female);
                    } else {
                        subText = getString(R.string.profileempty_searchprofile_ask_male);
                    }
                    EmptyProfileView emptyProfile = new EmptyProfileView(getActivity(), getString(R.string.profileempty_searchprofile_other, this.user.getNickname()),
                        subText, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String msg = getString(R.string.profileempty_searchprofile_message, user.getNickname());
                            UIUtils.openPrivateMessage(getActivity(), user.getUserId(), false, true, msg);
                            QuatschaApp.trackEvent("profile", "asksearchprofile", "", 0);
                        }
                    }, R.drawable.nd_ic_menu_messages);
                    this.infoList.addView(emptyProfile);
                } else {
                    // With a non-empty photoUrl, its highlighted text is shown at full width with
                    // element_margin on both sides.
                    TextView quoteText = new TextView(getActivity());
                    quoteText.setText(ProfileSections.highlightMatches(this.user.getPhotoUrl()));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin), 0,
                        getActivity().getResources().getDimensionPixelSize(R.dimen.element_margin), 0);
                    this.infoList.addView(quoteText, params);
                }
            }
        }

        // Fetched for 0x21 even when upGroup is set, but used only when upGroup is null; a null
        // result adds no sections.
        List<ProfileSection> groups = ProfileSections.getSectionsFor(0x21);
        // If general information about a specific profile section is requested
        if (upGroup != null) {
            // Same call as in the loop below, but for the requested section and with that
            // section's own percent-fill flag.
            ProfileSections.addSectionViews(getActivity(), getFragmentManager(), this.infoList, this.upGroup, this.user, 1, null, 1, false, false, upGroup.isPercentFill());
        } else {
            // Add view for every General Info section available
            if (groups != null) {
                for (ProfileSection group : groups) {
                    ProfileSections.addSectionViews(getActivity(), getFragmentManager(), this.infoList, group, this.user, 1, null, 1, false, false, group.isPercentFill());
                }
            }
        }

        // Reports the height only after the rebuild; postHeight defers the measurement until the
        // view has been laid out.
        postHeight();
    }
}
