/*
 * Collects the profile fields a new account still lacks: birthday, sex, location, sexual
 * orientation (only for some server types) and optionally a profile picture. It then sends them in
 * one UpdateProfileRequest. A field already known from the session user gets its input hidden and
 * a filled view shown instead. Each getter treats a hidden input as "already known" and reads the
 * user's value. submit chains the validators, then the picture check, then the request. onResponse
 * uploads any pending picture and opens home on success. The fragment registers with EventBus
 * between onCreate and onDestroy, so location-list updates and reconnects can reload the location
 * spinner.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ProfileLookups;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UserListCache;
import at.meldalin.quatscha.dialogs.ListDialogFragment;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.ContentObject;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.OptionListUpdatedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.UpdateProfileRequest;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.QuatschaImageView;
import at.meldalin.quatscha.views.RegFilledView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FillProfileFragment extends BaseFragment {


    private EditText birthdayEdit;

    private Spinner sexSpinner;

    private QuatschaImageView profilePic;

    private ImageView profilePicIcon;

    private Spinner locationSpinner;

    private Spinner orientationSpinner;

    private List<OptionItem> locations;

    private User user;

    /**
     * Holds the birthday being picked. It starts as the current time and is overwritten with the
     * profile's birth date when a usable one exists. validateBirthday hands out this same object,
     * not a copy.
     */
    private Calendar calendar;

    /**
     * Uses the default locale because no locale is passed, so month names follow the device
     * language.
     */
    private SimpleDateFormat dateFormat;

    private View rootView;

    /**
     * Exists only after a picture has come back in onActivityResult. Otherwise it stays null.
     */
    private ImageLoader imageLoader;


    @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        EventBus.getDefault().register(this);
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("dd MMM yyyy");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_fillprofile, container, false);

        removeFragment("camdiag");

        profilePic = (QuatschaImageView) rootView.findViewById(R.id.fillprofile_profilepic);
        profilePic.setOnClickListener(profilePicClickListener);
        profilePic.setThreadHandler(handler);
        profilePicIcon = (ImageView) rootView.findViewById(R.id.fillprofile_profilepicicon);

        birthdayEdit = (EditText) rootView.findViewById(R.id.fillprofile_birthday);
        birthdayEdit.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void onClick(View view) {
                ContextWrapper context = getActivity();

                try {
                    // Devices matched by isSamsungLollipop get the picker in a Holo light dialog
                    // theme. If wrapping fails, the error is logged and the plain activity context
                    // is kept.
                    context = UIUtils.isSamsungLollipop() ? new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog) : context ;
                } catch ( Exception ex) { AppLog.error("datepicker", ex); }

                // The picker opens on the calendar's date, today for a new profile. Calendar and
                // DatePicker both use zero-based months, so values pass through unchanged.
                DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, day);
                        birthdayEdit.setText(dateFormat.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Capping at now keeps future dates out of the picker.
                datePickerDialog.getDatePicker().setMaxDate(new Date().getTime());
                datePickerDialog.show();
            }
        });

        sexSpinner = (Spinner) rootView.findViewById(R.id.fillprofile_sex);
        // The order matters because getSelectedSex relies on it: position 0 is the prompt, 1
        // female, 2 male.
        CharSequence[] sexSpinnerEntities = {getText(R.string.system_sex), getText(R.string.system_sex_long_f), getText(R.string.system_sex_long_m)};
        ArrayAdapter<CharSequence> ageSpinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, sexSpinnerEntities);
        ageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(ageSpinnerAdapter);

        orientationSpinner = (Spinner) rootView.findViewById(R.id.fillprofile_sexualorientation);
        // only these server types ask for the sexual orientation
        switch (SessionManager.getInstance().getServerType()) {
            case 3:
            case 4:
                // The array is one longer than the names because slot 0 is the prompt.
                // getSelectedOrientation turns positions 1 to 6 into the codes it sends, so that
                // mapping depends on this order.
                CharSequence[] orientationSpinnerEntities = new CharSequence[ProfileLookups.orientationNames.length + 1];
                orientationSpinnerEntities[0] = getText(R.string.sexual_orientation);
                int i = 1;
                for (String objs : ProfileLookups.orientationNames) {
                    orientationSpinnerEntities[i++] = objs;
                }
                ArrayAdapter<CharSequence> orientationSpinnerAdapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, orientationSpinnerEntities);
                orientationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationSpinner.setAdapter(orientationSpinnerAdapter);
                break;
            default:
                orientationSpinner.setVisibility(View.GONE);
                break;
        }

        user = SessionManager.getInstance().getUser();
        locationSpinner = (Spinner) rootView.findViewById(R.id.fillprofile_location);
        // Called after user is set because it checks the user's region. If the list is not cached
        // yet, nothing happens until an OptionListUpdatedEvent or a reconnect calls it again.
        loadLocations();

        if (user != null) {
            // A known sex hides the spinner, so getSelectedSex later returns user.getSex() instead
            // of asking.
            if ((user.getSex() != null) && (user.getSex() != User.Sex.Unknown)) {
                sexSpinner.setVisibility(View.GONE);
                RegFilledView filledView = (RegFilledView) rootView.findViewById(R.id.fillprofile_sexfilled);
                filledView.setVisibility(View.VISIBLE);
                if (user.getSex() == User.Sex.Female) {
                    filledView.setText(getString(R.string.system_sex_long_f));
                } else if (user.getSex() == User.Sex.Male) {
                    filledView.setText(getString(R.string.system_sex_long_m));
                }
            }
            if (user.getBirthDate() != null) {
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(user.getBirthDate());
                // Birth dates in 1900 or earlier are treated as unset, and the user still picks
                // one. Otherwise the calendar takes the stored date, so validateBirthday returns
                // it unchanged.
                if (cal2.get(Calendar.YEAR) > 1900) {
                    calendar.setTime(user.getBirthDate());
                    birthdayEdit.setVisibility(View.GONE);
                    RegFilledView filledView = (RegFilledView) rootView.findViewById(R.id.fillprofile_birthdayfilled);
                    filledView.setVisibility(View.VISIBLE);
                    filledView.setText(dateFormat.format(user.getBirthDate().getTime()));
                }
            }
            UIUtils.showUserAvatar(user, profilePic, 2);
        }

        rootView.findViewById(R.id.fillprofile_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit(true);
            }
        });

        return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        if (imageLoader != null) {
            try {
                imageLoader.clearCache();
            } catch (Exception ex) {}
            imageLoader = null;
        }
        EventBus.getDefault().unregister(this);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are handled. Cancelling the camera or gallery leaves the current
        // picture as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1231:
                    try {
                        // A failed capture is only printed. No picture becomes pending and the
                        // icon is not changed.
                        ContentObject bild = MediaPicker.createContentObject(getActivity());
                        imageLoader = new ImageLoader();
                        imageLoader.display(bild, profilePic, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                        // Storing the picture as pending lets checkProfilePicture pass and lets
                        // onResponse upload it once the profile update succeeds.
                        SessionManager.getInstance().setPendingUpload(bild);
                        profilePicIcon.setImageResource(R.drawable.content_edit);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 1232:
                    if (intent != null) {
                        // The gallery flow returns its ContentObject in the result intent under
                        // "a.c.content".
                        ContentObject bild = intent.getParcelableExtra("a.c.content");
                        imageLoader = new ImageLoader();
                        imageLoader.display(bild, profilePic, getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);
                        SessionManager.getInstance().setPendingUpload(bild);
                        profilePicIcon.setImageResource(R.drawable.content_edit);
                    }
                    break;
            }
        }
    }

    public void onEventMainThread(OptionListUpdatedEvent event) {
        loadLocations();
    }


    @Override
    public void onConnectionChanged(boolean isConnected) {
        super.onConnectionChanged(isConnected);
        if (isConnected) {
            loadLocations();
        }
    }

    @Override
    public void onResponse(ResponseEvent e) {
        super.onResponse(e);
        // Only profile-update responses matter here. On error the form stays in place, so the user
        // can correct it and submit again.
        if (e.getRequest() instanceof UpdateProfileRequest) {
            if (!e.isError()) {
                SessionManager.getInstance().uploadProfilePicture();
                UIUtils.openHome((Context) getActivity());
                QuatschaApp.trackEvent("fillprofile", "okay", "", 0L);
            } else {
                UIUtils.showServerError(e);
                QuatschaApp.trackEvent("fillprofile", "error", "", 0L);
            }
        }
    }


    /**
     * Does nothing while the cached list is null. A user with a region id above 0 sees the region
     * name in place of the spinner. Everyone else gets a spinner whose position 0 is the city
     * prompt, so position p maps to locations.get(p - 1).
     */
    private void loadLocations() {
        locations = UserListCache.getInstance().getLocations();
        if (locations != null) {
            if ((user != null) && (user.getRegionId() > 0)) {
                locationSpinner.setVisibility(View.GONE);
                String region = "";
                for (OptionItem loc : locations) {
                    // The name of the last entry whose locationId matches is kept. If none matches,
                    // the text stays empty.
                    region = loc.locationId == user.getRegionId() ? loc.name : region;
                }
                RegFilledView filledView = (RegFilledView) rootView.findViewById(R.id.fillprofile_locationfilled);
                filledView.setVisibility(View.VISIBLE);
                filledView.setText(region);
            } else {
                String[] locationSpinnerItems = new String[locations.size() + 1] ;
                locationSpinnerItems[0] = getString(R.string.system_city);
                int i = 1;
                for (OptionItem loc : locations) {
                    locationSpinnerItems[i++] = loc.name;
                }
                ArrayAdapter<String> locationSpinnerAdapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, locationSpinnerItems);
                locationSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                locationSpinner.setAdapter(locationSpinnerAdapter);
            }
        }
    }

    /**
     * Validators run in the order birthday, sex, location, orientation. Each shows its own message
     * and returns null or -1, and the chain stops at the first failure, so only one message
     * appears. The picture check comes last and only when checkPicture is true.
     */
    private void submit(boolean checkPicture) {
        Calendar cal = validateBirthday();
        if (cal != null) {
            User.Sex sex = getSelectedSex();
            if (sex != null) {
                int loc = getSelectedLocation();
                if (loc != -1) {
                    int orientation = getSelectedOrientation();
                    if (orientation != -1) {
                        if (checkPicture && !checkProfilePicture()) return;
                        QuatschaApp.trackEvent("fillprofile", "send", "", 0L);
                        // The month is Calendar's zero-based value, for example 2 for March.
                        QuatschaApp.getNetworkManager().sendRequest( new UpdateProfileRequest(sex, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                                loc, orientation, connector, connector.nextRequestId()));
                    }
                }
            }
        }
    }

    /**
     * Rejects when the current year minus the chosen year is below 5, ignoring month and day. In a
     * year Y, birth year Y-4 fails and Y-5 passes. An untouched picker still holds today, giving
     * 0, so it is caught.
     */
    private Calendar validateBirthday() {
        Calendar cal = calendar;
        if (birthdayEdit.getVisibility() == View.GONE) {
            // birthday already taken from the profile
        } else if (Calendar.getInstance().get(Calendar.YEAR) - calendar.get(Calendar.YEAR) < 5) {
            InAppNotificationView.InAppNotifier.showMessage(R.string.register_invaliddate);
            cal = null;
        }
        return cal;
    }

    private User.Sex getSelectedSex() {
        User.Sex sex = null;
        if (sexSpinner.getVisibility() == View.GONE) {
            sex = user.getSex();
        } else if (sexSpinner.getSelectedItemPosition() == 0) {
            InAppNotificationView.InAppNotifier.showMessage(R.string.register_invalidsex);
        } else {
            // Any position other than 2, which here can only be 1, is taken as female.
            sex = sexSpinner.getSelectedItemPosition() == 2 ? User.Sex.Male : User.Sex.Female;
        }
        return sex;
    }

    /**
     * A hidden spinner yields 0. The prompt yields -1 with a message. Positions 1 to 6 map to 1,
     * 2, 4, 5, 6 and 7, and any further position yields 0.
     */
    private int getSelectedOrientation() {
        int orientation = -1;
        if (orientationSpinner.getVisibility() == View.GONE) {
            orientation = 0;
        } else if (orientationSpinner.getSelectedItemPosition() == 0) {
            InAppNotificationView.InAppNotifier.showMessage(R.string.register_invalidorientation);
        } else {
            if (orientationSpinner.getSelectedItemPosition() == 1) {
                orientation = 1;
            } else if (orientationSpinner.getSelectedItemPosition() == 2) {
                orientation = 2;
            } else if (orientationSpinner.getSelectedItemPosition() == 3) {
                orientation = 4;
            } else if (orientationSpinner.getSelectedItemPosition() == 4) {
                orientation = 5;
            } else if (orientationSpinner.getSelectedItemPosition() == 5) {
                orientation = 6;
            } else if (orientationSpinner.getSelectedItemPosition() == 6) {
                orientation = 7;
            } else {
                orientation = 0;
            }
        }
        return orientation;
    }


    private int getSelectedLocation() {
        int marker = -1;
        if (locationSpinner.getVisibility() == View.GONE) {
            // The spinner is hidden only when loadLocations found a region id above 0, so this
            // value is never -1.
            marker = user.getRegionId();
        } else if (locationSpinner.getSelectedItemPosition() <= 0) {
            // nothing chosen, or the location list has not been loaded yet
            InAppNotificationView.InAppNotifier.showMessage(R.string.register_invalidlocation);
        } else {
            // Position 3, for example, selects locations.get(2), because position 0 is the prompt.
            marker = locations.get(locationSpinner.getSelectedItemPosition() - 1).locationId;
        }
        return marker;
    }

    private boolean checkProfilePicture() {
        boolean success = true;
        // The check passes when the "ppu" preference is non-empty or a picture is pending.
        // Otherwise a dialog asks and false stops the current submit. "Yes" opens the picture
        // chooser. "No" resubmits with checkPicture false, so the request goes out without a
        // picture.
        if (TextUtils.isEmpty(AppConfig.getPreferences().getString("ppu", ""))) {
            if (!SessionManager.getInstance().hasPendingUpload()) {
                YesNoDialogFragment.YesNoDialogBuilder noPicQuestion = new YesNoDialogFragment.YesNoDialogBuilder().setMessageRes(R.string.register_nopic).setCancelable(true);
                noPicQuestion.setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        profilePic.performClick();
                    }
                }).setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        submit(false);
                    }
                }).show(getFragmentManager(), "nopic");
                success = false;
            }
        }
        return success;
    }

    private View.OnClickListener profilePicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String[] choices = new String[2];
            choices[0] = getString(R.string.upload_popup_pic);
            choices[1] = getString(R.string.upload_buttonselect);
            DialogInterface.OnClickListener capl = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int which) {
                    // The request codes 1231 and 1232 match the cases handled in onActivityResult.
                    // The fragment, not the activity, is passed to start the pick.
                    switch (which) {
                        case 0:
                            try {
                                MediaPicker.startImageCapture(FillProfileFragment.this, 1231);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        case 1:
                            UIUtils.chooseGalleryForFragment(FillProfileFragment.this,1232,2,null);
                            break;
                    }
                }

            };
            new ListDialogFragment.ListDialogBuilder().setCancelable(true).setItems(choices).setTitleRes(R.string.profile_changeprofilepic)
                    .setItemListener(capl).show(getFragmentManager(),"camdiag");
        }
    };


}
