/*
 * Shows an email and password form that both registers and signs in, switched by the inherited
 * position field. When position is 4, the repeat password field is hidden, the button reads
 * sign-in, the email check accepts any text and the forgotten-password link is active. The next
 * button checks the email and then the password, and only when both pass does it fill a
 * RegistrationData and hand it to submitRegistration. The forgotten-password dialog sends a
 * RegistrationData with only an email and a different phoneType. The email field suggests the
 * addresses of the Google accounts on the device.
 */
package at.meldalin.quatscha.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.entities.RegistrationData;
import at.meldalin.quatscha.fragments.base.RegistrationFragment;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

/**
 * Registration and sign-in with email address and password.
 */
public class CredentialsEmailFragment extends RegistrationFragment {

    private EditText passwordField;
    private EditText passwordRepeatField;
    private AutoCompleteTextView emailField;
    /**
     * Replaced on each submit from the next button or the forgotten-password dialog.
     */
    private RegistrationData registration;

    private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            QuatschaApp.trackEvent("credentials", "forgotPwd", "", 0);
            new TextDialogFragment.TextDialogBuilder()
                    .setTitleRes(R.string.forgottenPassword_btn)
                    .setMessage(getString(R.string.forgottenPassword_desc, AppConfig.supportMail))
                    .setHintRes(R.string.register_emailnickname)
                    .setCallback(new TextDialogFragment.TextCallback() {
                        @Override
                        public void onTextEntered(String value) {
                            // Whitespace-only input is rejected; any other value is sent
                            // untrimmed.
                            if (value.trim().length() == 0) {
                                InAppNotificationView.InAppNotifier.showError(R.string.register_noemail);
                            } else {
                                registration = new RegistrationData();
                                // A different phoneType constant from the one the next button
                                // sends; no password is included.
                                registration.phoneType = 15104;
                                registration.email = value;
                                submitRegistration(registration);
                            }
                        }
                    }).setPositiveRes(R.string.forgottenPassword_btn)
                    .setNegativeRes(R.string.cancel)
                    .show(getFragmentManager(), "forgotten");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cred_email, container, false);

        // look up the input fields
        emailField = (AutoCompleteTextView) view.findViewById(R.id.cred_email);
        TextInputLayout emailLabel = (TextInputLayout) view.findViewById(R.id.cred_emailwrapper);

        passwordField = (EditText) view.findViewById(R.id.cred_password);
        passwordRepeatField = (EditText) view.findViewById(R.id.cred_password2);

        // remove repeat field for signin data
        if (position == 4) {
            passwordRepeatField.setVisibility(View.GONE);
            emailLabel.setHint(getString(R.string.register_emailnickname));
        } else {
            passwordRepeatField.setVisibility(View.VISIBLE);
            emailLabel.setHint(getString(R.string.register_email));
        }

        // initialize email field with addresses
        emailField.setAdapter(buildAccountAdapter(getActivity()));

        Button nextButton = (Button) view.findViewById(R.id.cred_email_action);
        if (position == 4) {
            nextButton.setText(R.string.welcome_signin);
        } else {
            nextButton.setText(R.string.welcome_next);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check user entered data
                String email = getEmail(position != 4);
                // The password is only checked after the email passes, so at most one error is
                // shown per tap.
                String password = (email != null) ? getPassword() : null;

                if ((email != null) && (password != null)) {
                    // we can register user
                    registration = new RegistrationData();
                    registration.phoneType = 15136;
                    registration.email = email;
                    // Newsletter is set only when registering; the password travels in the
                    // lastName field.
                    registration.newsletter = (position == 4) ? false : true;
                    registration.lastName = password;

                    submitRegistration(registration);
                }
            }
        });

        TextView forgotPassword = (TextView) view.findViewById(R.id.cred_passwordforgotten);
        if (position == 4) {
            // Outside sign-in mode the link is hidden and has no listener.
            forgotPassword.setOnClickListener(forgotPasswordListener);
        } else {
            forgotPassword.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Returns the email entered or null
     */
    public String getEmail(boolean requireValid) {
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            // no email address given
            InAppNotificationView.InAppNotifier.showError(R.string.register_noemail);
            return null;
        }

        // Sign-in skips the format check because the field also accepts a nickname.
        if (!requireValid) {
            return email;
        }

        // check valid address
        if (!UIUtils.isValidEmail(email)) {
            // invalid email address
            InAppNotificationView.InAppNotifier.showError(R.string.register_noemail);
            // Only the invalid-format case moves focus to the field; an empty field only shows the
            // error.
            emailField.requestFocus();
            return null;
        }

        return email;
    }

    /**
     * Returns the password entered or null
     */
    public String getPassword() {
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            // no password given
            InAppNotificationView.InAppNotifier.showError(R.string.register_nopassword);
            passwordField.requestFocus();
            return null;
        }

        // check password repeat
        if (passwordRepeatField.getVisibility() == View.VISIBLE) {
            String passwordRep = passwordRepeatField.getText().toString();

            if (TextUtils.isEmpty(passwordRep)) {
                // no password given
                InAppNotificationView.InAppNotifier.showError(R.string.register_nopassword);
                passwordRepeatField.requestFocus();
                return null;
            } else if (!password.equals(passwordRep)) {
                // password mismatch
                InAppNotificationView.InAppNotifier.showError(R.string.register_passwordnotequal);
                passwordRepeatField.requestFocus();
                return null;
            }
        }

        return password;
    }

    /**
     * Construct an array adapter filled with email addresses
     *
     * @param context the context associated with the new adapter.
     */
    private ArrayAdapter<String> buildAccountAdapter(Context context) {
        // Only accounts of type "com.google" are used; with none, the adapter is empty and no
        // suggestions appear.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String[] addresses = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            addresses[i] = accounts[i].name;
        }
        return new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, addresses);
    }

}
