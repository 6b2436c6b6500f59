/*
 * Hosts the sign-in and registration screen for one credential type, building child forms (email,
 * msisdn, external id, registration) from the fragment arguments and sending their data to the
 * server. A child form hands back RegistrationData through setRegistrationData, which stores the
 * pending request code and calls connectToServer; the waiting request is sent by
 * sendPendingRequest, either at once when already connected or from onConnectionChanged once a
 * connection is reported. onResponse dispatches on the class of the answered request: success
 * paths store AppConfig.sessionKey and open the welcome or home screen, an init success leads to a
 * nickname upload, and some codes swap the forms for the registration form. Each wait shows a
 * progress dialog guarded by a 20 second timeoutTask, which any response or onDestroy removes.
 */
package at.meldalin.quatscha.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.util.List;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.CredentialsNDActivity;
import at.meldalin.quatscha.activities.RegisterUserTypeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.dialogs.OkDialogFragment;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.RegistrationConfirmRequest;
import at.meldalin.quatscha.requests.RegistrationRequest;
import at.meldalin.quatscha.requests.RegisterRequest;
import at.meldalin.quatscha.requests.InitRequest;
import at.meldalin.quatscha.requests.StringRequest;
import at.meldalin.quatscha.requests.TextUploadRequest;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.UserAuthentification;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView.InAppNotifier;

public class CredentialsFragment extends BaseFragment {
    /**
     * Container that receives the child fragments and, for credential types 2 and 4, the spacer
     * and separator views placed between them.
     */
    private LinearLayout credentialsList;

    /**
     * Credential mode from argument "a.c.credtype", -1 when absent; it picks the child forms,
     * decides how response 135 is handled and sets the flag passed with the nickname upload.
     */
    private int credType;
    /**
     * Server saved by connectToServer when not connected; null falls back to
     * AppConfig.defaultServer, and cancelling the dialog or a timeout resets it to null.
     */
    private Server server;
    /**
     * Set only for credential type 1; makes the next sendPendingRequest show the registration form
     * instead of sending a request.
     */
    private boolean pendingRegistration;
    /**
     * Request code copied from RegistrationData.phoneType; sendPendingRequest consumes it and
     * resets it to 0.
     */
    private int pendingAction;
    /**
     * Non-null while a wait is shown; timeoutTask only acts when this is non-null, so cancelling
     * the dialog also disarms the timeout.
     */
    private ProgressDialog progressDialog;
    private RegistrationData registrationData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_credentials, container, false);
        credentialsList = (LinearLayout) view.findViewById(R.id.credentials_list);

        // Arguments are read on every view creation; when state was saved, the registration data
        // and credential type are then overwritten below.
        credType = getArguments().getInt("a.c.credtype", -1);
        server = (Server) getArguments().getSerializable("a.c.server");
        registrationData = getArguments().getParcelable("a.c.regdata");

        final FragmentManager fragmentManager = getFragmentManager();
        // After recreation the FragmentManager restores the child fragments itself, so only the
        // listener is reattached to each restored registration-type child instead of adding new
        // ones.
        if (savedInstanceState != null) {
            registrationData = savedInstanceState.getParcelable("regdata");
            credType = savedInstanceState.getInt("a.c.credtype");

            final List<Fragment> fragmentList = fragmentManager.getFragments();
            for (final Fragment fragment : fragmentList) {
                AppLog.info("frag: " + fragment);
                if (fragment instanceof at.meldalin.quatscha.fragments.base.RegistrationFragment) {
                    ((at.meldalin.quatscha.fragments.base.RegistrationFragment) fragment).setListener(this, credType);
                }
            }
        } else {
            // Credential types other than 1 to 4 add no child form and leave the list empty.
            switch (credType) {
                case 1:
                    // No child form is added here: once connected, sendPendingRequest shows the
                    // registration form, but only if registrationData came in the arguments.
                    pendingRegistration = true;
                    connectToServer();
                    break;

                case 2:
                case 4:
                    // Types 2 and 4 add email, an optional msisdn form and the external id form,
                    // committed in that order into the same container.
                    CredentialsEmailFragment credentialsEmailFragment = new CredentialsEmailFragment();
                    credentialsEmailFragment.setListener(this, credType);
                    fragmentManager.beginTransaction().add(R.id.credentials_list, credentialsEmailFragment, "email").commit();

                    if(AppConfig.isMsisdnNetwork()){
                        CredentialsMsisdnFragment credentialsMsisdnFragment = new CredentialsMsisdnFragment();
                        credentialsMsisdnFragment.setListener(this, credType);
                        fragmentManager.beginTransaction().add(R.id.credentials_list, credentialsMsisdnFragment, "msisdn").commit();
                    }

                    // Posted so it runs after the committed fragment views are in the list; the
                    // indices assume email at 0, msisdn at 1 and external id at 2. Example with
                    // msisdn: spacer at 1, "or" at 2 gives email, spacer, or, msisdn, external id,
                    // and the second "or" at 4 lands before external id; without msisdn the result
                    // is email, spacer, or, external id.
                    credentialsList.post(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable may run after the fragment has left its activity, in
                            // which case nothing is added.
                            if (getActivity() != null) {
                                View view = new View(getActivity());
                                // Weight 1 with MATCH_PARENT makes this empty view take up the
                                // leftover height of the list.
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                                credentialsList.addView(view, 1, params);
                                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_cred_or, container, false);
                                // Separator height of 48 dp converted to pixels; the same params
                                // are reused for the second separator.
                                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.dpToPx(48));
                                credentialsList.addView(view, 2, params);
                                if(AppConfig.isMsisdnNetwork()) {
                                    view = LayoutInflater.from(getActivity()).inflate(R.layout.view_cred_or, container, false);
                                    credentialsList.addView(view, 4, params);
                                }
                            }
                        }
                    });

                    CredentialsExternalIdFragment credentialsExternalIdFragment = new CredentialsExternalIdFragment();
                    credentialsExternalIdFragment.setListener(this, credType);
                    fragmentManager.beginTransaction().add(R.id.credentials_list, credentialsExternalIdFragment, "externalid").commit();
                    break;

                case 3:
                    // Type 3 goes straight to the registration form with a fresh RegistrationData
                    // whose sexCode is preset to 3.
                    RegistrationFragment registrationFragment = new RegistrationFragment();
                    registrationFragment.setListener(this, credType);

                    registrationData = new RegistrationData();
                    registrationData.sexCode = 3;
                    registrationFragment.setRegistrationData(registrationData);

                    fragmentManager.beginTransaction().add(R.id.credentials_list, registrationFragment, "registration").commit();
                    break;
            }
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under "regdata", not the argument key "a.c.regdata"; onCreateView reads it back
        // from the saved state under that same key.
        if (registrationData != null)
            outState.putParcelable("regdata", registrationData);

        outState.putInt("a.c.credtype", credType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info("credentialsfragment ondestroyed");

        try {
            // Stops a pending timeout from firing after the fragment is gone; failures are
            // ignored.
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }
    }

    /**
     * Stores submitted form data; a non-null value takes phoneType as the pending request code and
     * starts connecting, while null only clears the stored data.
     */
    public void setRegistrationData(RegistrationData data) {
        registrationData = data;
        if (data != null) {
            pendingAction = data.phoneType;
            connectToServer();
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        super.onConnectionChanged(connected);
        if (connected)
            sendPendingRequest();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);

        try {
            // Any answer counts as the server responding, so the timeout is cleared before
            // dispatching on the request class.
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }
        // The message is shown green for both outcomes: the tag on error, otherwise the returned
        // string.
        if (event.getRequest() instanceof StringRequest) {
            hideProgress();
            InAppNotifier.showGreen(event.isError() ? event.getTag() : (String) event.getData());
        } else if (event.getRequest() instanceof RegistrationRequest) {
            hideProgress();

            // Code 137 stores the returned session key, marks the flag through markIrSet and opens
            // the welcome screen.
            if (event.getResponseCode() == 137) {
                AppConfig.sessionKey = (byte[]) event.getData();
                AppConfig.markIrSet();
                UIUtils.openWelcomeActivity(getActivity());
                QuatschaApp.trackEvent("newuser", "emailuser", "", 0L);
                QuatschaApp.trackEvent("credentials", "emailKnownUser", "", 0L);

                AppConfig.notifyBackupChanged(4, getActivity());
            } else if (event.getResponseCode() == 136) {
                InAppNotifier.showRedRes(R.string.register_passwordwrong);
                QuatschaApp.trackEvent("credentials", "emailPwdWrong", "", 0L);
            } else if (event.getResponseCode() == 135) {
                // Code 135 is an error message for credential type 4; every other type moves on to
                // the registration form.
                if (credType == 4) {
                    InAppNotifier.showRedRes(R.string.register_unknownuser);
                    QuatschaApp.trackEvent("credentials", "emailUnknownUser", "", 0L);
                } else {
                    showRegistrationForm();
                }
            } else if (event.isError()) {
                QuatschaApp.trackEvent("credentials", "emailError", "", 0L);
                InAppNotifier.showRed(event.getTag() != null ? event.getTag() : getResources().getString(R.string.servererror));
            }
        } else if (event.getRequest() instanceof RegistrationConfirmRequest) {
            hideProgress();
            // Code 134 stores the session key and shows the registration form before
            // registrationData is cleared, so the form still receives the current data;
            // registration code 2 or 1 only picks the tracking label.
            if (event.getResponseCode() == 134) {
                String text = null;
                AppConfig.sessionKey = (byte[]) event.getData();
                showRegistrationForm();
                if (((RegistrationConfirmRequest) event.getRequest()).getRegistrationCode() == 2) {
                    text = "NewExternalID_FB";
                } else if (((RegistrationConfirmRequest) event.getRequest()).getRegistrationCode() == 1) {
                    text = "NewExternalID_G";
                } else {
                    text = "NewExternalID_other";
                }
                QuatschaApp.trackEvent("credentials", text, "", 0L);
                registrationData = null;
            } else if (event.getResponseCode() == 133) {
                AppConfig.sessionKey = (byte[]) event.getData();
                AppConfig.saveString("ppu", "");
                AppConfig.markIrSet();
                UIUtils.openWelcomeActivity(getActivity());

                String action;
                if (((RegistrationConfirmRequest) event.getRequest()).getRegistrationCode() == 2) {
                    action = "KnownExternalID_FB";
                    QuatschaApp.trackEvent("credentials", action, "", 0L);
                    QuatschaApp.trackEvent("newuser", "facebookuser", "", 0L);

                    AppConfig.notifyBackupChanged(3, getActivity());
                } else if (((RegistrationConfirmRequest) event.getRequest()).getRegistrationCode() == 1) {
                    action = "KnownExternalID_G";
                    QuatschaApp.trackEvent("credentials", action, "", 0L);
                    QuatschaApp.trackEvent("newuser", "googleuser", "", 0L);

                    AppConfig.saveBoolean("gu", true);

                    AppConfig.notifyBackupChanged(2, getActivity());
                } else {
                    action = "KnownExternalID_other";
                    QuatschaApp.trackEvent("credentials", action, "", 0L);
                }

            } else {
                // Every other code, errors included, clears the data; registration code 2 shows
                // its own message, while any other code sets "gu" and shows the second message.
                QuatschaApp.trackEvent("credentials", "ErrorExternalID", "", 0L);

                registrationData = null;
                if (((RegistrationConfirmRequest) event.getRequest()).getRegistrationCode() == 2) {
                    InAppNotifier.showRedRes(R.string.register_externalidfailed_fb);
                } else {
                    AppConfig.saveBoolean("gu", true);
                    InAppNotifier.showRedRes(R.string.register_externalidfailed_google);
                }
            }
        } else if (event.getRequest() instanceof RegisterRequest) {
            // The session key is taken from the response data before the code is checked, for
            // every code.
            AppConfig.sessionKey = (byte[]) event.getData();
            String action = "";

            // On 100 the init request follows and the progress dialog stays up until that response
            // arrives; every other code hides it below.
            if (event.getResponseCode() == 100) {
                AppLog.info("Chat send AuthInit Request");

                action = "createReg_OK";
                ServerHelper.sendInit(connector, Integer.valueOf(connector.nextRequestId()));
                QuatschaApp.trackEvent("credentials", action, "", 0L);
            } else if (event.getResponseCode() == 137) {
                action = "createReg_EXIST";
                AppConfig.markIrSet();
                UIUtils.openWelcomeActivity(getActivity());
                QuatschaApp.trackEvent("credentials", action, "", 0L);
                QuatschaApp.trackEvent("newuser", "existinguser", "", 0L);
            } else if (event.getResponseCode() == 136) {
                InAppNotifier.showRedRes(R.string.register_newexistinguser);
                action = "createReg_PWDwrong";
                QuatschaApp.trackEvent("credentials", action, "", 0L);
            } else {
                InAppNotifier.showRed(event.getTag() != null ? event.getTag() : getResources().getString(R.string.servererror));
                action = "createReg_Error";
                QuatschaApp.trackEvent("credentials", action, "", 0L);
            }
            if (event.getResponseCode() != 100) {
                hideProgress();
            }
        } else if (event.getRequest() instanceof InitRequest) {
            AppLog.info("AUTHINIT DONE");

            // An init error asks for a permission only when the code names one that is not yet
            // granted (checkSelfPermission returns 0 for granted); otherwise it shows the server
            // error.
            if (event.isError()) {
                // the server needs the device id or the accounts; ask for the missing permission
                if (event.getResponseCode() == 150
                        && android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.READ_PHONE_STATE) != 0) {
                    hideProgress();

                    new OkDialogFragment.OkDialogBuilder()
                            .setTitleRes(R.string.auth_allowtitle)
                            .setMessageRes(R.string.auth_allowdeviceid)
                            .setListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    // Request code 0 for both permissions; the result arrives in
                                    // onRequestPermissionsResult, which does not resend the init.
                                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                                }
                            }).show(getFragmentManager(), "allowdevice");
                } else if (event.getResponseCode() == 151
                        && android.support.v4.content.ContextCompat.checkSelfPermission(QuatschaApp.getAppContext(), Manifest.permission.GET_ACCOUNTS) != 0) {
                    hideProgress();

                    new OkDialogFragment.OkDialogBuilder()
                            .setTitleRes(R.string.auth_allowtitle)
                            .setMessageRes(R.string.auth_allowaccountid)
                            .setListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialogInterface, final int i) {
                                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 0);
                                }
                            }).show(getFragmentManager(), "allowaccount");
                } else {
                    hideProgress();
                    UIUtils.showServerError(event);
                }
            } else {
                // A successful init hands the returned user list to handleAuthentication.
                handleAuthentication(((UserAuthentification) event.getData()));
            }
        } else if (event.getRequest() instanceof TextUploadRequest) {
            hideProgress();

            if (event.isError()) {
                UIUtils.showServerError(event);
            } else {
                // The uploaded text is the nickname that was registered, reused for the following
                // search or login.
                String nick = ((TextUploadRequest) event.getRequest()).getText();
                AppLog.info("REGISTER DONE");
                QuatschaApp.trackEvent("credentials", "registerDone", "", 0L);
                QuatschaApp.trackEvent("newuser", "registerDone", "", 0L);

                // Server types 3 and 4 clear the user, start a search with the nickname, open the
                // user type screen and finish this activity with result -1 (RESULT_OK); every
                // other type logs in and opens home. referrerId and countryCode become -1 when no
                // data is held.
                switch (SessionManager.getInstance().getServerType()){
                    case 3:
                    case 4:
                        SessionManager.getInstance().clearUser();
                        SessionManager.getInstance().requestSearch(nick,registrationData != null ? registrationData.referrerId : -1,registrationData != null ? registrationData.countryCode : -1);
                        startActivity(new Intent(getActivity(), RegisterUserTypeActivity.class));
                        getActivity().setResult(-1,null);
                        getActivity().finish();
                        break;
                    default:
                        SessionManager.getInstance().loginAndStartHome(getActivity(), nick,registrationData != null ? registrationData.referrerId : -1,registrationData != null ? registrationData.countryCode : -1,null);
                        break;
                }

            }
        }
    }

    /**
     * An optional first argument selects the message resource; no argument or 0 keeps the default.
     * Any earlier dialog is hidden first, and the 20 second timeout is restarted.
     */
    public void showProgress(int... params) {
        hideProgress();
        int text = R.string.selectchat_dlg_prog;
        if (params.length > 0 && params[0] != 0) {
            text = params[0];
        }
        progressDialog = ProgressDialog.show(getActivity(), "", getText(text));
        progressDialog.setCancelable(true);
        // Cancelling drops the server and the dialog reference, so a later timeoutTask run finds
        // no dialog and does nothing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                server = null;
                progressDialog = null;
            }
        });

        try {
            handler.removeCallbacks(timeoutTask);
        } catch (Exception e) {
        }
        handler.postDelayed(timeoutTask, 20000);
    }

    /**
     * The field is only cleared when the dialog was showing; exceptions from dismiss are
     * swallowed.
     */
    public void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    QuatschaApp.trackEvent("permission", "reg_phone_granted", "", 0L);
                } else {
                    QuatschaApp.trackEvent("permission", "reg_phone_denied", "", 0L);
                }
            }

            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    QuatschaApp.trackEvent("permission", "reg_accounts_granted", "", 0L);
                } else {
                    QuatschaApp.trackEvent("permission", "reg_accounts_denied", "", 0L);
                }
            }
        }

        AppConfig.computeAccountsHash();
        AppConfig.readDeviceIdentity((TelephonyManager) QuatschaApp.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Replaces the credential forms with the registration form: clears all views including the
     * separators, hides the keyboard on a later pass, removes the three child forms by tag and
     * adds a new registration fragment with the current registrationData.
     */
    private void showRegistrationForm() {
        credentialsList.removeAllViews();
        credentialsList.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(credentialsList.getWindowToken(), 0);
            }
        });

        final FragmentManager fragmentManager = getFragmentManager();
        AppLog.info("registration fragment exist: " + fragmentManager.findFragmentByTag("registration"));

        Fragment fragment = fragmentManager.findFragmentByTag("externalid");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        fragment = fragmentManager.findFragmentByTag("email");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
        fragment = fragmentManager.findFragmentByTag("msisdn");
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commit();
        }

        ((CredentialsNDActivity) getActivity()).setResultListener((at.meldalin.quatscha.fragments.base.RegistrationFragment) null);

        RegistrationFragment registrationFragment = new RegistrationFragment();
        registrationFragment.setListener(this, credType);
        registrationFragment.setRegistrationData(registrationData);
        fragmentManager.beginTransaction().add(R.id.credentials_list, registrationFragment, "registration").commit();
    }

    /**
     * Does nothing without registrationData, leaving pendingAction in place for a later call.
     */
    private void sendPendingRequest() {
        if (registrationData != null) {
            if (pendingRegistration) {
                try {
                    handler.removeCallbacks(timeoutTask);
                } catch (Exception e) {
                }
                hideProgress();

                pendingRegistration = false;
                showRegistrationForm();
            } else {
                // pendingAction is the request type that waited for the connection
                switch (pendingAction) {
                    case 15137:
                        showProgress(R.string.register_finishing);
                        QuatschaApp.getNetworkManager().sendRequest(new RegisterRequest(registrationData, connector, Integer.valueOf(connector.nextRequestId())));
                        break;

                    case 15140:
                        showProgress(R.string.register_finishing);
                        ServerHelper.sendInit(connector, Integer.valueOf(connector.nextRequestId()));
                        break;

                    case 15136:
                        ServerHelper.sendRegistration(registrationData, connector, Integer.valueOf(connector.nextRequestId()));
                        break;

                    case 15104:
                        QuatschaApp.getNetworkManager().sendRequest(new StringRequest(registrationData.email, connector, Integer.valueOf(connector.nextRequestId())));
                        break;

                    case 15132:
                        ServerHelper.sendRegistrationUpdate(registrationData, connector, Integer.valueOf(connector.nextRequestId()));
                        break;
                }
                pendingAction = 0;
            }
        }
    }

    /**
     * With no users, a non-empty unknownUserName is shown, otherwise the nickname is uploaded with
     * the flag credType == 1; exactly one user opens home with that nickname. Null auth or more
     * than one user does nothing, leaving the dialog to the timeout.
     */
    private void handleAuthentication(final UserAuthentification auth) {
        if (auth != null) {
            if (auth.getUsers().size() == 0) {
                if (auth.unknownUserName != null && auth.unknownUserName.length() > 0) {
                    hideProgress();
                    InAppNotifier.showRed(auth.unknownUserName);
                } else {
                    AppLog.info("Chat send RegisterNick Request");
                    QuatschaApp.getNetworkManager().sendRequest(
                            new TextUploadRequest(registrationData.nickname, credType == 1, connector, Integer.valueOf(connector.nextRequestId())));
                }
            } else if (auth.getUsers().size() == 1) {
                hideProgress();
                SessionManager.getInstance().startHome(getActivity(), ((User) auth.getUsers().get(0)).getNickname(), null);
            }
        }
    }

    /**
     * Shows the progress dialog first so the timeout covers the wait; when not connected, the
     * server is only saved here and the request goes out from onConnectionChanged.
     */
    private void connectToServer() {
        showProgress();
        if (QuatschaApp.getNetworkManager().isConnected()) {
            sendPendingRequest();
        } else {
            if (server == null) {
                server = AppConfig.defaultServer;
            }
            ServerHelper.saveServer(server);
        }
    }

    /**
     * Forgets the server so the next connectToServer falls back to the default one, then reports
     * the connection error.
     */
    private void handleConnectionTimeout() {
        server = null;
        hideProgress();
        try {
            InAppNotifier.showRedRes(R.string.selectchat_conn_err);
        } catch (Exception e) {
        }
    }

    /**
     * Posted by showProgress with a 20000 ms delay; it only reports a timeout while a progress
     * dialog is still held.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (progressDialog != null) {
                handleConnectionTimeout();
            }
        }
    };
}
