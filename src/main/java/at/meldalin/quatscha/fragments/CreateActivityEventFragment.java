/*
 * Builds a form that creates an activity event, or edits one passed in the fragment arguments,
 * from text fields, checkboxes, an age range seek bar and category and location spinners.
 * onCreateView reads the arguments into the event field, prefills the widgets and wires their
 * listeners. The send button calls submitForm, which reads the same widgets back into an
 * ActivityEvent.Builder and sends an update when event is non-null, or a new event otherwise.
 * onResponse handles the reply to either a save or an update request: it clears the submitting
 * flag so the button works again, and on success it refreshes the event cache and closes the
 * activity. The submitting flag blocks a second send while a request is outstanding.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.ActivityEventCache;
import at.meldalin.quatscha.common.CategoryManager;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.dialogs.EventHelpDialog;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.entities.ActivityEvent;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.entities.UserAttributeOption;
import at.meldalin.quatscha.events.ToggleHolder;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.ActivityEventSaveRequest;
import at.meldalin.quatscha.requests.ActivityEventUpdateRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * UI fragment allowing creation of a new event or editing an existing one.
 */
public class CreateActivityEventFragment extends BaseFragment {

    private View rootView;
    /**
     * True while a request is outstanding; it takes submitForm's return value and is cleared in
     * onResponse.
     */
    private boolean submitting;
    /**
     * Kept so submitForm can map a location spinner position back to an option; position i maps to
     * locations.get(i - 1) because position 0 is the "no matter" entry.
     */
    private List<OptionItem> locations;
    /**
     * Same order as the category spinner entries, so the selection listener and submitForm can
     * turn a spinner position back into an option.
     */
    private ArrayList<UserAttributeOption> categories;
    /**
     * The event being edited; onCreateView nulls it for drafts so that submitForm creates a new
     * event instead of updating this one.
     */
    private ActivityEvent event = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_createactivityevent, container, false);

        // show the maximum hint, if any
        TextView maxHintView = (TextView) rootView.findViewById(R.id.cae_maxhint);
        // A current category value of 0 hides the hint; any other value is formatted into the hint
        // string.
        if (ActivityEventCache.getCurrentCategory() == 0) {
            maxHintView.setVisibility(View.GONE);
        } else {
            maxHintView.setText(getString(R.string.activityevent_maxhint, ActivityEventCache.getCurrentCategory()));
        }

        // are we editing an existing event?
        boolean editDraft = false;
        int eventCategory = -1;
        // Without arguments the form starts empty and submits as a new event.
        if (getArguments() != null) {
            event = (ActivityEvent) getArguments().getSerializable("a.c.event");
            editDraft = getArguments().getBoolean("a.c.edraft", false);
            // Preselects a category for a new event; when editing, it is replaced by
            // event.startTime before the category spinner is filled.
            eventCategory = getArguments().getInt("a.c.ecat", -1);
        }

        // fill in some pre-existing values, if needed
        if (event != null) {
            // fill in title, time, comment
            ((TextView) rootView.findViewById(R.id.cae_title)).setText(event.title);
            ((TextView) rootView.findViewById(R.id.cae_time)).setText(event.location);
            ((TextView) rootView.findViewById(R.id.cae_desc)).setText(event.description);
            // set gender
            ((CheckBox) rootView.findViewById(R.id.cae_withmen)).setChecked(event.isFeatured());
            ((CheckBox) rootView.findViewById(R.id.cae_withwomen)).setChecked(event.isPinned());
        }

        // hook up send button
        Button sendButton = (Button) rootView.findViewById(R.id.cae_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a request is pending is ignored; submitForm returns false on a
                // validation failure, so the user can correct the field and tap again.
                if (!submitting) {
                    submitting = submitForm();
                    if (event != null) {
                        QuatschaApp.trackEvent("activityevent", "updateclick", "", 0);
                    } else {
                        QuatschaApp.trackEvent("createactivityevent", "click", "", 0);
                    }
                }
            }
        });
        // Only non-draft edits get the edit label, because drafts are submitted as new events.
        if (event != null && !editDraft) {
            sendButton.setText(R.string.createactivityevent_edit);
        }

        // set min/max age
        final int minAge = (event != null) ? event.rating : SessionManager.getInstance().getServer().playerLimit;
        // Editing restores the stored range from event.rating and event.votes; a new event spans
        // from the server's playerLimit to 99, e.g. playerLimit 18 gives 18 to 99.
        final int maxAge = (event != null) ? event.votes : 99;

        // initialize age range selector
        final TextView ageRangeView = (TextView) rootView.findViewById(R.id.cae_agerange);
        ageRangeView.setText(UIUtils.fromHtmlCompat(getResources().getString(R.string.createactivityevent_agerange, minAge, maxAge)));
        final RangeSeekBar ageRange = (RangeSeekBar) rootView.findViewById(R.id.cae_range);
        // The bounds are always playerLimit to 99, whatever the event holds; the selected values
        // are set afterwards.
        ageRange.setRangeValues(SessionManager.getInstance().getServer().playerLimit, 99);
        ageRange.setSelectedMinValue(minAge);
        ageRange.setSelectedMaxValue(maxAge);
        // Makes the listener fire during the drag, so the label follows the thumbs live.
        ageRange.setNotifyWhileDragging(true);
        ageRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar rangeSeekBar, Integer minValue, Integer maxValue) {
                ageRangeView.setText(UIUtils.fromHtmlCompat(getResources().getString(R.string.createactivityevent_agerange, minValue, maxValue)));
            }
        });

        // initialize category spinner
        categories = CategoryManager.getInstance().getCategories();
        // With no categories the spinner stays empty, and submitForm refuses to send.
        if (categories != null) {
            String[] spinnerItems = new String[categories.size()];
            int selected = 0;

            // if editing an existing event, use its category
            if (event != null) {
                eventCategory = event.startTime;
            }

            // Builds the labels and finds the option whose optionId equals eventCategory; if none
            // matches, position 0 stays selected. E.g. eventCategory 7 matching the third option
            // gives selected = 2.
            int i = 0;
            for (UserAttributeOption opt : categories) {
                if (eventCategory == opt.optionId) {
                    selected = i;
                }
                spinnerItems[i++] = opt.label;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            final Spinner spinner = (Spinner) rootView.findViewById(R.id.cae_categories);
            spinner.setAdapter(adapter);

            // show small description next to a category selection,
            // or a dialog for categories that cannot be selected
            final TextView descHint = (TextView) rootView.findViewById(R.id.cae_desc_hint);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> view, View view2, int pos, long l) {
                    // Options with bit 4 set in sortOrder cannot be chosen: the spinner jumps back
                    // to position 0 and the option's text appears in a dialog. For other options
                    // the text becomes the hint.
                    if ((categories.get(pos).sortOrder & 4) > 0) {
                        spinner.setSelection(0);
                        new OkDialogFragment.OkDialogBuilder().setCancelable(true).setMessage(categories.get(pos).text).show(getFragmentManager(), "info");
                    } else {
                        descHint.setText(categories.get(pos).text);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // The listener is attached before this call, so the initial selection goes through the
            // same handler as a user's choice.
            spinner.setSelection(selected);
            if (event != null) {
                // When editing, the category can only be changed on a draft.
                spinner.setEnabled(editDraft);
            }
        }

        // initialize location spinner
        locations = UserListCache.getInstance().getLocations();
        if (locations != null) {
            // Holds one extra slot, so that position 0 is "no matter" and the options shift up by
            // one.
            String[] spinnerItems = new String[locations.size() + 1];
            spinnerItems[0] = getString(R.string.createactivityevent_location_nomatter);
            int selected = 0;
            int i = 1;
            for (OptionItem opt : locations) {
                // an event without location keeps the "no matter" entry selected
                if (event == null || event.capacity != -2) {
                    // When editing, the entry whose index equals event.capacity is selected; for a
                    // new event, the user's region id picks the entry, and "no matter" stays
                    // selected when there is no user.
                    if (event != null) {
                        selected = (event.capacity == opt.index) ? i : selected;
                    } else {
                        selected = ((SessionManager.getInstance().getUser() != null) && (opt.index == SessionManager.getInstance().getUser().getRegionId())) ? i : selected;
                    }
                }
                spinnerItems[i++] = opt.name;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerItems);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            Spinner spinner = (Spinner) rootView.findViewById(R.id.cae_location);
            spinner.setAdapter(adapter);
            spinner.setSelection(selected);
            if (event != null) {
                spinner.setEnabled(editDraft);
            }
        }

        // handle the various flag settings
        final View extrasView = rootView.findViewById(R.id.cae_extras);
        final CheckBox groupAcceptBox = (CheckBox) rootView.findViewById(R.id.cae_extras_groupaccept);
        final CheckBox partVisibleBox = (CheckBox) rootView.findViewById(R.id.cae_extras_partvisible);

        // set default flags
        partVisibleBox.setChecked(true);

        // Checking the group event radio shows the extras box and its two checkboxes; unchecking
        // it hides them.
        final RadioButton groupEventButton = (RadioButton) rootView.findViewById(R.id.cae_groupevent);
        groupEventButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    extrasView.setVisibility(View.VISIBLE);
                    groupAcceptBox.setVisibility(View.VISIBLE);
                    partVisibleBox.setVisibility(View.VISIBLE);
                } else {
                    extrasView.setVisibility(View.GONE);
                    groupAcceptBox.setVisibility(View.GONE);
                    partVisibleBox.setVisibility(View.GONE);
                }
            }
        });

        // when editing, fill in the flags and restrict which settings may still be changed
        if (event != null) {
            groupEventButton.setEnabled(editDraft);
            // In a non-draft edit, group accept cannot be changed once it is set.
            groupAcceptBox.setChecked(event.isPrivate());
            if (!editDraft && (event.isPrivate())) {
                groupAcceptBox.setEnabled(false);
            }
            // Reads bit 2 of visibilityFlags, the same bit that submitForm sets for the
            // participants-visible box.
            partVisibleBox.setChecked((event.visibilityFlags & 2) != 0);

            ((RadioButton) rootView.findViewById(R.id.cae_pairevent)).setEnabled(editDraft);

            // we fill the event type setting based on the original value
            if (event.categoryId == 1) {
                // A categoryId of 1 checks the group radio; any other value unchecks it.
                groupEventButton.setChecked(true);
            } else {
                groupEventButton.setChecked(false);
            }
        }

        // add a help popup to the option labels
        View.OnClickListener popupListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every option label, and the extras box, opens the same help dialog.
                new EventHelpDialog().show(getFragmentManager(), "help");
            }
        };
        rootView.findViewById(R.id.cae_label_cat).setOnClickListener(popupListener);
        rootView.findViewById(R.id.cae_label_time).setOnClickListener(popupListener);
        rootView.findViewById(R.id.cae_label_count).setOnClickListener(popupListener);
        rootView.findViewById(R.id.cae_label_count).setOnClickListener(popupListener);
        rootView.findViewById(R.id.cae_label_loc).setOnClickListener(popupListener);
        rootView.findViewById(R.id.cae_label_part).setOnClickListener(popupListener);

        extrasView.setOnClickListener(popupListener);

        // when re-editing a draft we drop the event object,
        // so that submitting creates a new event instead of updating it
        if (editDraft) {
            event = null;
        }

        return rootView;
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        // Both branches clear submitting, so sending works again after an error.
        if (event.getRequest() instanceof ActivityEventSaveRequest) {
            submitting = false;
            if (event.isError()) {
                UIUtils.showServerError(event);
                QuatschaApp.trackEvent("createactivityevent", "error", "", 0);
            } else {
                // we have a successfully posted activity event
                EventBus.getDefault().post(new ToggleHolder(true));
                // The cache is refreshed after the ToggleHolder post so that event lists reload.
                ActivityEventCache.requestRefresh();
                QuatschaApp.trackEvent("createactivityevent", "created", "", 0);
                getActivity().finish();

                // On success the response data is the saved ActivityEvent; its id opens the user
                // selection for the new event.
                ActivityEvent newEvent = (ActivityEvent) event.getData();
                UIUtils.openEventUserSelect(getActivity(), newEvent.id);
            }
        } else if (event.getRequest() instanceof ActivityEventUpdateRequest) {
            submitting = false;

            if (event.isError()) {
                UIUtils.showServerError(event);
                QuatschaApp.trackEvent("activityevent", "updateerror", "", 0);
            } else {
                // we have a successfully updated event
                QuatschaApp.trackEvent("activityevent", "updatesuccess", "", 0);
                getActivity().finish();

                EventBus.getDefault().post(new ToggleHolder(true));
                ActivityEventCache.requestRefresh();
                InAppNotificationView.InAppNotifier.showSuccess(R.string.activityevent_edit_success);
            }
        }
    }

    /**
     * Checks the title, time and description in that order; the first failure marks its field with
     * an error, focuses it and returns false, which leaves submitting false. Otherwise it returns
     * the ServerHelper result, which becomes the submitting flag.
     */
    private boolean submitForm() {
        ActivityEvent.Builder eventBuilder = new ActivityEvent.Builder();

        // get and check title
        TextView titleView = (TextView) rootView.findViewById(R.id.cae_title);
        String input = titleView.getText().toString();
        // Each text needs at least 3 characters, so "ab" is rejected.
        if (TextUtils.isEmpty(input) || (input.length() < 3)) {
            titleView.setError(getResources().getString(R.string.activityevent_notitle));
            titleView.requestFocus();
            return false;
        }
        eventBuilder.withTitle(input);

        // get and check time
        TextView formatView = (TextView) rootView.findViewById(R.id.cae_time);
        input = formatView.getText().toString();
        if (TextUtils.isEmpty(input) || (input.length() < 3)) {
            formatView.setError(getResources().getString(R.string.activityevent_notime));
            formatView.requestFocus();
            return false;
        }
        eventBuilder.withLocation(input);

        // get and check desc
        TextView descView = (TextView) rootView.findViewById(R.id.cae_desc);
        input = descView.getText().toString();
        if (TextUtils.isEmpty(input) || (input.length() < 3)) {
            descView.setError(getResources().getString(R.string.activityevent_nodesc));
            descView.requestFocus();
            return false;
        }
        eventBuilder.withDescription(input);

        // fill in selected category
        if (categories == null) {
            return false;
        }
        int selected = ((Spinner) rootView.findViewById(R.id.cae_categories)).getSelectedItemPosition();
        // The selected category's optionId is sent through withParticipantCount; when an event is
        // edited, the preselection reads it back from event.startTime.
        eventBuilder.withParticipantCount(categories.get(selected).optionId);

        // fill in location
        selected = ((Spinner) rootView.findViewById(R.id.cae_location)).getSelectedItemPosition();
        // Position 0 ("no matter") sends -2, the value the prefill code treats as no location;
        // otherwise the offset is undone, so position 3 sends locations.get(2).index.
        eventBuilder.withCapacity((selected > 0) ? locations.get(selected - 1).index : -2);

        // gender flags
        int flags = 0;
        // The men box sets bit 2 and the women box sets bit 4, so both checked gives 6.
        if (((CheckBox) rootView.findViewById(R.id.cae_withmen)).isChecked()) {
            flags |= 2;
        }
        if (((CheckBox) rootView.findViewById(R.id.cae_withwomen)).isChecked()) {
            flags |= 4;
        }

        eventBuilder.withStateFlags(flags);

        // check min/max age
        RangeSeekBar<Integer> seekBar = (RangeSeekBar<Integer>) rootView.findViewById(R.id.cae_range);
        int minAge = seekBar.getSelectedMinValue();
        int maxAge = seekBar.getSelectedMaxValue();
        eventBuilder.withRating(minAge);
        eventBuilder.withVotes(maxAge);

        // check event type
        RadioGroup group = (RadioGroup) rootView.findViewById(R.id.cae_eventtype);
        boolean isPairEvent = group.getCheckedRadioButtonId() == R.id.cae_pairevent;
        // The pair radio sends 0. Any other state, including no radio checked
        // (getCheckedRadioButtonId returns -1), sends 1, and 1 restores the group radio when the
        // event is edited.
        eventBuilder.withMaxParticipants(isPairEvent ? 0 : 1);

        // set flags
        flags = 0;
        // The flags variable is reused: group accept sets bit 4 and participants visible sets bit
        // 2.
        if (((CheckBox) rootView.findViewById(R.id.cae_extras_groupaccept)).isChecked()) {
            flags |= 4;
        }
        if (((CheckBox) rootView.findViewById(R.id.cae_extras_partvisible)).isChecked()) {
            flags |= 2;
        }

        eventBuilder.withVisibilityFlags(flags);

        // build and send the event, updating it when editing
        if (event != null) {
            // An edit keeps the original id and uses the async send; a new event, including a
            // re-edited draft, goes through sendActivityEvent.
            eventBuilder.withId(event.id);
            return ServerHelper.sendActivityEventAsync(eventBuilder.build(), connector, connector.nextRequestId());
        } else {
            return ServerHelper.sendActivityEvent(eventBuilder.build(), connector, connector.nextRequestId());
        }
    }

}
