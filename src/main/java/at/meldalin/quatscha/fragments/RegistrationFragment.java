/*
 * Shows the sign-up form where the user picks a profile picture, nickname, birthday, sex, city
 * and, on some servers, an orientation, and then submits it. onCreateView builds the spinners and
 * prefills values from registrationData and from locally stored server users. The e-mail button
 * runs attemptRegistration, which reads each field in turn through the read helpers and stops at
 * the first one that shows an error. Picture picks come back through onActivityResult and are
 * stored as the SessionManager pending upload. EventBus registration in onCreate and
 * unregistration in onDestroy let city list updates refresh the city spinner.
 */
package at.meldalin.quatscha.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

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
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.OptionListUpdatedEvent;
import at.meldalin.quatscha.util.ImageDownloader;
import at.meldalin.quatscha.util.ImageLoader;
import at.meldalin.quatscha.util.MediaPicker;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.RegFilledView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Subclass of the base RegistrationFragment; registrationData, removeFragment and
 * submitRegistration used below come from that base class.
 */
public class RegistrationFragment extends at.meldalin.quatscha.fragments.base.RegistrationFragment {
    private ImageView profilePicView;
    private ImageView profilePicIcon;
    private EditText nicknameInput;
    private EditText birthdayInput;
    private Spinner sexSpinner;
    private Spinner orientationSpinner;
    private Spinner citySpinner;

    private SimpleDateFormat dateFormat;
    /**
     * Holds the chosen birthday; it starts at the current time in onCreate and is changed by the
     * date picker or by prefilled registrationData.birthDate.
     */
    private Calendar birthdayCalendar;

    /**
     * Kept so readLocation can map a spinner position back to a location id; the spinner has one
     * extra prompt entry at position 0.
     */
    private List<OptionItem> cities;
    /**
     * Set only when a picture is picked, so onDestroy can clear its cache.
     */
    private ImageLoader imageUploader;

    /**
     * Opens a three-item chooser whose item index selects camera, gallery or removal, in the order
     * of the list array.
     */
    private View.OnClickListener profilePicClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String[] list = new String[]{getString(R.string.upload_popup_pic), getString(R.string.upload_buttonselect),
                    getString(R.string.register_removepic)};

            new ListDialogFragment.ListDialogBuilder().setCancelable(true)
                    .setItems(list)
                    .setTitleRes(R.string.profile_changeprofilepic).setItemListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            try {
                                // Request code 1231 is handled by the first case in
                                // onActivityResult.
                                MediaPicker.startImageCapture(RegistrationFragment.this, 1231);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            //Open Gallery
                            UIUtils.chooseGalleryForFragment(RegistrationFragment.this, 1232, 2, null);
                            break;
                        case 2:
                            //Remove Pic
                            profilePicView.setImageResource(R.drawable.empty);
                            profilePicIcon.setImageResource(R.drawable.ab_content_new);
                            // Removing the picture clears both the pending upload and the saved
                            // picture URL, so confirmMissingPicture will ask again on the next
                            // submit.
                            SessionManager.getInstance().setPendingUpload(null);
                            AppConfig.saveString("ppu", "");
                            break;
                    }
                }
            }).show(getFragmentManager(), "camdiag");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be paired with the unregister call in onDestroy; it enables onEventMainThread
        // below.
        EventBus.getDefault().register(this); //register EventBus

        birthdayCalendar = Calendar.getInstance();
        // Used both for the birthday text field and for the prefilled birthday label.
        dateFormat = new SimpleDateFormat("dd MMM yyyy");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_cred_registration, container, false);
        // Uses the same "camdiag" tag that the picture chooser dialog is shown with.
        removeFragment("camdiag");

        //ProfilePic
        profilePicView = (ImageView)view.findViewById(R.id.cred_profilepic);
        profilePicView.setOnClickListener(profilePicClickListener);
        profilePicIcon = (ImageView)view.findViewById(R.id.cred_profilepicicon);

        //Nickname
        nicknameInput = (EditText)view.findViewById(R.id.cred_nickname);

        //Birthday
        birthdayInput = (EditText)view.findViewById(R.id.cred_birthday);
        birthdayInput.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(View v) {
                // A ContextWrapper variable, so it can be replaced by a themed wrapper for the
                // dialog.
                ContextWrapper context = getActivity();
                try {
                    // On devices that UIUtils flags, the picker gets a Holo light dialog theme; a
                    // failure in the check is only logged and the plain activity context is used.
                    if (UIUtils.isSamsungLollipop()) {
                        context = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
                    }
                } catch (Exception e) {
                    AppLog.error("datepicker", e);
                }

                DatePickerDialog picker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The month from the picker is zero-based, the same as Calendar.MONTH, so
                        // it is stored without conversion.
                        birthdayCalendar.set(Calendar.YEAR, year);
                        birthdayCalendar.set(Calendar.MONTH, month);
                        birthdayCalendar.set(Calendar.DAY_OF_MONTH, day);
                        birthdayInput.setText(dateFormat.format(birthdayCalendar.getTime()));
                    }
                }, birthdayCalendar.get(Calendar.YEAR), birthdayCalendar.get(Calendar.MONTH), birthdayCalendar.get(Calendar.DAY_OF_MONTH));

                // Future dates cannot be chosen.
                picker.getDatePicker().setMaxDate(new Date().getTime());
                picker.show();
            }
        });

        //Sex
        sexSpinner = (Spinner)view.findViewById(R.id.cred_sex);

        // Position 0 is a prompt; readSex treats 1 as female and 2 as male, so this order must
        // match it.
        CharSequence[] list = new CharSequence[3];
        list[0] = getText(R.string.system_sex);
        list[1] = getText(R.string.system_sex_long_f);
        list[2] = getText(R.string.system_sex_long_m);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(adapter);

        //City
        citySpinner = (Spinner)view.findViewById(R.id.cred_location);
        populateCitySpinner();

        //Orientation
        orientationSpinner = (Spinner)view.findViewById(R.id.cred_sexualorientation);
        // Only server types 3 and 4 show the orientation spinner; for every other type it is
        // hidden and readOrientation returns 0.
        switch (SessionManager.getInstance().getServerType()) {
            case 3:
            case 4:
                // One slot larger than the name list because index 0 holds the prompt text, and
                // the pre-increment fills names from index 1.
                CharSequence[] orientationNames = new CharSequence[ProfileLookups.orientationNames.length + 1];
                int pos = 0;
                orientationNames[pos] = getText(R.string.sexual_orientation);
                for (String orientationName : ProfileLookups.orientationNames) {
                    orientationNames[++pos] = orientationName;
                }

                ArrayAdapter adapterSo = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, orientationNames);
                adapterSo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                orientationSpinner.setAdapter(adapterSo);
                break;
            default:
                orientationSpinner.setVisibility(View.GONE);
                break;
        }


        //Prefill form
        if (registrationData != null) {
            // For this phone type the age and sex come from locally known server users: the first
            // user with age above 1 and the first user with a known sex are used.
            if (registrationData.phoneType == 15140) {
                //Extract data from locally known users
                int age = 0;
                User.Sex sex = User.Sex.Unknown;

                List<ServerUser> users = QuatschaApp.getLocalStore().getServerUsers(0);
                for (ServerUser user : users) {
                    if (age == 0 && user.getAge() > 1) {
                        age = user.getAge();
                    }
                    if (sex == User.Sex.Unknown && user.getSex() != null && user.getSex() != User.Sex.Unknown) {
                        sex = user.getSex();
                    }
                }

                // Both inputs are hidden even when no age or sex was found, in which case no
                // filled label is shown for that field.
                birthdayInput.setVisibility(View.GONE);
                sexSpinner.setVisibility(View.GONE);

                if (age > 0) {
                    RegFilledView filledView = (RegFilledView)view.findViewById(R.id.cred_birthdayfilled);
                    filledView.setVisibility(View.VISIBLE);
                    filledView.setText(getString(R.string.register_existingage, "" + age));
                }

                if (sex != User.Sex.Unknown) {
                    RegFilledView filledView = (RegFilledView)view.findViewById(R.id.cred_sexfilled);
                    filledView.setVisibility(View.VISIBLE);
                    if (sex == User.Sex.Female) {
                        filledView.setText(getString(R.string.system_sex_long_f));
                    } else if (sex == User.Sex.Male) {
                        filledView.setText(getString(R.string.system_sex_long_m));
                    }
                }
            }

            //Picture
            String pictureUrl = AppConfig.getPreferences().getString("ppu", "");
            // Reloads a picture URL saved under the "ppu" key; a null bitmap leaves the
            // placeholder unchanged.
            if (!TextUtils.isEmpty(pictureUrl)) {
                new ImageDownloader(pictureUrl, new ImageDownloader.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        if (bitmap != null) {
                            profilePicView.setImageBitmap(bitmap);
                            profilePicIcon.setImageResource(R.drawable.content_edit);
                        }
                    }
                });
            }

            //Birthday
            if (registrationData.birthDate != null) {
                birthdayCalendar.setTime(registrationData.birthDate);
                // Hiding the input makes readBirthday skip its age check and return this calendar.
                birthdayInput.setVisibility(View.GONE);

                RegFilledView filledView = (RegFilledView)view.findViewById(R.id.cred_birthdayfilled);
                filledView.setVisibility(View.VISIBLE);
                filledView.setText(dateFormat.format(registrationData.birthDate.getTime()));
            }

            //Sex
            if (registrationData.sex != null && registrationData.sex != User.Sex.Unknown) {
                sexSpinner.setVisibility(View.GONE);
                RegFilledView filledView = (RegFilledView)view.findViewById(R.id.cred_sexfilled);
                filledView.setVisibility(View.VISIBLE);
                if (registrationData.sex == User.Sex.Female) {
                    filledView.setText(getString(R.string.system_sex_long_f));
                } else if (registrationData.sex == User.Sex.Male) {
                    filledView.setText(getString(R.string.system_sex_long_m));
                }
            }
        }

        //Set the AGB Link
        int  serverId = SessionManager.getInstance().getServer() != null ?
                SessionManager.getInstance().getServer().getServerId() : AppConfig.defaultServer.getServerId();
        TextView agb = (TextView)view.findViewById(R.id.cred_agb);
        String insert = "<a href=\"" + AppConfig.agbUrl + "\">";
        insert += getString(R.string.welcome_agb_insert) + "</a>";
        // The welcome_agb string gets the link markup as its first argument and the server id as
        // its second.
        String text = String.format(getString(R.string.welcome_agb), insert, serverId);
        agb.setText(UIUtils.fromHtmlCompat(text));
        // Makes the anchor in the HTML text clickable.
        agb.setMovementMethod(LinkMovementMethod.getInstance());

        //E-Mail Action
        view.findViewById(R.id.cred_email_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true makes the submit path ask about a missing picture first.
                attemptRegistration(true);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageUploader != null) {
            try {
                // Any error while clearing is ignored so that unregistering from EventBus below
                // still runs.
                imageUploader.clearCache();
            } catch (Exception e) { /* ignore*/ }
            imageUploader = null;
        }

        EventBus.getDefault().unregister(this); //deregister EventBus
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, leaving the current picture as it is.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1231:
                    try {
                        // The camera result is read through MediaPicker, not from the result
                        // intent.
                        ContentObject captureData = MediaPicker.createContentObject(getActivity());

                        imageUploader = new ImageLoader();
                        imageUploader.display(captureData, profilePicView,
                                getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);

                        //Set profile pic Upload
                        SessionManager.getInstance().setPendingUpload(captureData);
                        profilePicIcon.setImageResource(R.drawable.content_edit);
                        //Clear out prev profile pic
                        AppConfig.saveString("ppu", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1232:
                    //Opened Gallery
                    if (data != null) {
                        // The picked content is read from the "a.c.content" extra.
                        ContentObject imageData = data.getParcelableExtra("a.c.content");

                        imageUploader = new ImageLoader();
                        imageUploader.display(imageData, profilePicView,
                                getResources().getDimensionPixelSize(R.dimen.pmdetail_image_size), false);

                        //Set profile pic Upload
                        SessionManager.getInstance().setPendingUpload(imageData);
                        profilePicIcon.setImageResource(R.drawable.content_edit);
                        //Clear out prev profile pic
                        AppConfig.saveString("ppu", "");
                    }
                    break;
            }
        }
    }

    /**
     * Called by EventBus on the main thread when an OptionListUpdatedEvent is posted, so the
     * spinner can be rebuilt directly here.
     */
    public void onEventMainThread(OptionListUpdatedEvent event) {
        populateCitySpinner();
    }

    @Override
    public void onConnectionChanged(boolean online) {
        super.onConnectionChanged(online);

        if (online) {
            // Rebuilds the city list when the connection comes back.
            populateCitySpinner();
        }
    }

    private void populateCitySpinner() {
        // When the cache has no locations yet, the spinner keeps its current adapter and cities
        // stays null.
        cities = UserListCache.getInstance().getLocations();
        if (cities != null) {
            // Index 0 holds the prompt, so a list of 3 cities gives 4 entries with cities at
            // positions 1 to 3.
            String[] list = new String[cities.size() + 1];
            list[0] = getString(R.string.system_city);
            int pos = 0;
            for (OptionItem city : cities) {
                list[++pos] = city.name;
            }
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(adapter);
        }
    }

    /**
     * Each reader returns a sentinel (null or -1) after showing its own error, so the first
     * invalid field stops the submit.
     */
    private void attemptRegistration(boolean confirm) {
        //Nickname
        String nickname = readNickname();
        if (nickname == null) { return; }

        //Birthday
        Calendar dob = readBirthday();
        if (dob == null) { return; }

        //Sex
        User.Sex sex = readSex();
        if (sex == null) { return; }

        //Location
        int locationId = readLocation();
        if (locationId == -1) { return; }

        //Orientation
        int orientationId = readOrientation();
        if (orientationId == -1) { return; }

        //Profile Pic
        if (confirm) {
            // When no picture is set, confirmMissingPicture shows a dialog and returns false; its
            // buttons then either reopen the picture chooser or call this method again with false.
            if (!confirmMissingPicture()) {
                return;
            }
        }

        // phoneType is set to 15137 for a new record and for any existing record whose type is not
        // 15140, so 15140 is the only other value that gets through.
        if (registrationData == null) {
            registrationData = new RegistrationData();
            registrationData.phoneType = 15137;
        } else if (registrationData.phoneType != 15140) {
            registrationData.phoneType = 15137;
        }

        registrationData.nickname = nickname;
        registrationData.birthCalendar = dob;
        registrationData.sex = sex;
        // The orientation id is stored in referrerId and the location id in countryCode.
        registrationData.referrerId = orientationId;
        registrationData.countryCode = locationId;

        submitRegistration(registrationData);
    }

    private String readNickname() {
        // Only the whitespace check uses the trimmed text; the nickname is returned untrimmed.
        String nickname = nicknameInput.getText().toString();
        if (nickname.trim().isEmpty()) {
            InAppNotificationView.InAppNotifier.showError(R.string.register_nonickname);
            return null;
        }
        return nickname;
    }

    private Calendar readBirthday() {
        // A hidden input means the birthday was prefilled, so no age check is made.
        if (birthdayInput.getVisibility() == View.GONE) {
            return birthdayCalendar;
        }

        // Age is the difference of calendar years alone; a birthday four calendar years before the
        // current one gives 4 and is rejected.
        int age = Calendar.getInstance().get(Calendar.YEAR) - birthdayCalendar.get(Calendar.YEAR);
        if (age < 5) {
            InAppNotificationView.InAppNotifier.showError(R.string.register_invaliddate);
            return null;
        }

        return birthdayCalendar;
    }

    private User.Sex readSex() {
        // The spinner is read only while it is visible and registrationData has no known sex;
        // otherwise the prefilled sex is returned.
        if (sexSpinner.getVisibility() != View.GONE && (registrationData == null || registrationData.sex == null || registrationData.sex == User.Sex.Unknown)) {
            int sexItem = sexSpinner.getSelectedItemPosition();
            if (sexItem == 0) {
                InAppNotificationView.InAppNotifier.showError(R.string.register_invalidsex);
                return null;
            } else {
                // Position 2 maps to Male and position 1 to Female.
                return sexItem == 2 ? User.Sex.Male : User.Sex.Female;
            }
        } else {
            return registrationData.sex;
        }
    }

    /**
     * Returns -1 when the prompt is still selected, so attemptRegistration stops.
     */
    private int readOrientation() {
        //Maps the spinner position to the orientation id, 0 if the spinner is hidden
        int orientation = 0;
        if (orientationSpinner.getVisibility() != View.GONE) {
            int soSelected = orientationSpinner.getSelectedItemPosition();
            if (soSelected == 0) {
                InAppNotificationView.InAppNotifier.showError(R.string.register_invalidorientation);
                return -1;
            } else if (soSelected == 1) {
                orientation = 1;
            } else if (soSelected == 2) {
                orientation = 2;
            } else if (soSelected == 3) {
                orientation = 4;
            } else if (soSelected == 4) {
                orientation = 5;
            } else if (soSelected == 5) {
                orientation = 6;
            } else if (soSelected == 6) {
                orientation = 7;
            }
        }
        return orientation;
    }

    private int readLocation() {
        // Position 0 is the prompt, so it is rejected before the list is read.
        if (citySpinner.getSelectedItemPosition() == 0) {
            InAppNotificationView.InAppNotifier.showError(R.string.register_invalidlocation);
            return -1;
        } else if (cities != null) {
            // Shifts by one for the prompt entry; position 3 reads cities.get(2).
            return cities.get(citySpinner.getSelectedItemPosition() - 1).locationId;
        } else {
            // Cities are not loaded yet, so -1 stops the submit without showing an error.
            return -1;
        }
    }

    private boolean confirmMissingPicture() {
        // The prompt is skipped when a saved picture URL exists or a picked image is waiting as a
        // pending upload.
        String profilePicUrl = AppConfig.getPreferences().getString("ppu", "");
        if (TextUtils.isEmpty(profilePicUrl)) {
            if (!SessionManager.getInstance().hasPendingUpload()) {
                //Show messagebox, asking to upload a picture
                new YesNoDialogFragment.YesNoDialogBuilder().setMessageRes(R.string.register_nopic).setCancelable(true)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reopens the same picture chooser as tapping the picture.
                                profilePicView.performClick();
                            }
                        }).setNegativeListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passing false skips this check, so choosing no submits without a
                        // picture.
                        attemptRegistration(false);
                    }
                }).show(getFragmentManager(), "nopic");

                // The dialog result comes back through its listeners, so the current attempt stops
                // here.
                return false;
            }
        }

        return true;
    }
}
