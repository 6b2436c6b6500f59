/*
 * Lets the signed-in user change nickname, password and email, and shows billing and
 * account-deletion entries. onResume fills the fields from SessionManager's user. The save action
 * view added in onPrepareOptionsMenu calls submitChanges, which validates the form, sends one
 * StringsRequest and shows a progress dialog. The reply arrives through onResponse, which on
 * success writes the new values into the session user and the matching local ServerUser record and
 * posts LoginDataChangedEvent. The upgrade entry follows SessionManager's billingInfo and is
 * redrawn on each BillingInfoChangedEvent received while started.
 */
package at.meldalin.quatscha.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.DeleteAccountActivity;
import at.meldalin.quatscha.billing.BillingInfo;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.events.BillingInfoChangedEvent;
import at.meldalin.quatscha.events.LoginDataChangedEvent;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.StringsRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;
import at.meldalin.quatscha.views.MyAccountSaveView;
import at.meldalin.quatscha.views.MyAccountSettingsView;

import java.util.ArrayList;

public class MyAccountFragment extends BaseFragment {

    private EditText nicknameField;
    private EditText passwordField;
    private EditText passwordRepeatField;
    private EditText emailField;

    /**
     * Created by submitChanges and dismissed in onResponse when the save reply arrives.
     */
    private ProgressDialog progressDialog;

    private MyAccountSettingsView upgradeView;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_myaccount, container, false);

        nicknameField = (EditText) root.findViewById(R.id.myaccount_nickname);
        passwordField = (EditText) root.findViewById(R.id.myaccount_password);
        passwordRepeatField = (EditText) root.findViewById(R.id.myaccount_password2);
        emailField = (EditText) root.findViewById(R.id.myaccount_email);

        // The email row is hidden unless AppConfig.hasWearApp is set.
        if (!AppConfig.hasWearApp) {
            root.findViewById(R.id.myaccount_emailcontainer).setVisibility(View.GONE);
        }

        // A non-empty countryCodeOverride locks the nickname field and shows the override in the
        // hint text.
        if (!TextUtils.isEmpty(AppConfig.countryCodeOverride)) {
            nicknameField.setEnabled(false);
            TextView countryText = (TextView) root.findViewById(R.id.myaccount_nickhint);
            countryText.setText(AppConfig.countryCodeOverride);
        }

        upgradeView = (MyAccountSettingsView) root.findViewById(R.id.myaccount_upgrade);
        updateUpgradeView();

        MyAccountSettingsView deleteAccountView = (MyAccountSettingsView) root.findViewById(R.id.myaccount_deleteaccount);
        deleteAccountView.setTitleAndValueRes(R.string.myaccount_deleteaccount_title, R.string.myaccount_deleteaccount_hint);
        deleteAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), DeleteAccountActivity.class));
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fields are refilled on every resume; user.comment fills the email field, matching the
        // comparison in submitChanges. Without a session user the screen logs out and closes.
        User user = SessionManager.getInstance().getUser();
        if (user != null) {
            nicknameField.setText(user.getNickname());
            emailField.setText(user.comment);
        } else {
            UIUtils.logout(getActivity(), true);

            getActivity().finish();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // onPrepareOptionsMenu can run many times, so the save item is added only when missing;
        // the listener sits on the custom action view, which takes the taps.
        if (menu.findItem(R.id.menu_save) == null) {
            MenuItem saveItem = menu.add(0, R.id.menu_save, 0, R.string.save);
            saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            saveItem.setActionView(R.layout.view_myaccountsave);

            MyAccountSaveView actionView =
                    (MyAccountSaveView) android.support.v4.view.MenuItemCompat.getActionView(saveItem);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    submitChanges();
                }
            });
        }
    }

    public void onEventMainThread(BillingInfoChangedEvent event) {
        updateUpgradeView();
    }

    @Override
    public void onResponse(final ResponseEvent response) {
        super.onResponse(response);

        // Server errors are shown for every response, including ones not handled below.
        if (response.isError()) {
            UIUtils.showServerError(response);
        }

        // Only responses whose extra is 15102 run these steps, which dismiss the dialog from
        // submitChanges and read the values back from the sent StringsRequest.
        if (response.getExtra() == 15102) {

            progressDialog.dismiss();

            if (!response.isError()) {

                User user = SessionManager.getInstance().getUser();
                // The local record is looked up by the old nickname, before setNickname below
                // replaces it.
                ServerUser serverDataUser = QuatschaApp.getLocalStore().getServerUser(
                        SessionManager.getInstance().getApplicationId(), user.getNickname());
                user.comment = ((StringsRequest) response.getRequest()).tag;
                user.info = ((StringsRequest) response.getRequest()).body;
                user.setNickname(((StringsRequest) response.getRequest()).title);
                SessionManager.getInstance().setUser(user);
                InAppNotificationView.InAppNotifier.showGreenRes(R.string.changelogindata_success);

                if (serverDataUser != null) {
                    // update user in local database

                    QuatschaApp.getLocalStore().deleteServerUser(serverDataUser);
                    // The stored record has already been deleted; the updated copy is saved again
                    // as a one-element list.
                    serverDataUser.info = user.info;
                    serverDataUser.comment = user.comment;
                    serverDataUser.setNickname(user.getNickname());

                    ArrayList<ServerUser> singleUserList = new ArrayList<ServerUser>();
                    singleUserList.add(serverDataUser);

                    QuatschaApp.getLocalStore().saveServerUsers(singleUserList);
                }

                // Other screens can react to the changed login data through this event.
                de.greenrobot.event.EventBus.getDefault().post(new LoginDataChangedEvent());
            }
        }
    }

    // Form

    public String getValidEmail() {
        // Returns "" for an empty field, the typed text when UIUtils.isValidEmail accepts it, and
        // otherwise null after showing an error and focusing the field; submitChanges treats null
        // as abort.
        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            return "";
        } else if (UIUtils.isValidEmail(email)) {
            return email;
        } else {
            InAppNotificationView.InAppNotifier.showRedRes(R.string.register_noemail);
            emailField.requestFocus();
            return null;
        }
    }

    public String getValidPassword() {
        String password = passwordField.getText().toString();
        String passwordRepeat = passwordRepeatField.getText().toString();
        // An empty pair passes, e.g. "" and "" yield "", meaning no password change; "abc" and
        // "abd" yield null, with focus on the repeat field.
        if (password.equals(passwordRepeat)) {
            return password;
        } else {
            InAppNotificationView.InAppNotifier.showRedRes(R.string.register_passwordnotequal);
            passwordRepeatField.requestFocus();
            return null;
        }
    }

    private void updateUpgradeView() {
        BillingInfo billingInfo = SessionManager.getInstance().billingInfo;
        // Null billingInfo hides the entry; otherwise its message and notice are shown, and a tap
        // opens the upgrade screen.
        if (billingInfo != null) {
            upgradeView.setVisibility(View.VISIBLE);
            upgradeView.setTitleAndValue(billingInfo.message, billingInfo.notice);
            upgradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuatschaApp.trackEvent("billing", "openBillingMyAccount", "", 0);
                    UIUtils.openUpgrade(getActivity());
                }
            });
        } else {
            upgradeView.setVisibility(View.GONE);
        }
    }

    private void submitChanges() {
        String email = getValidEmail();
        if (email == null)
            return;

        String password = getValidPassword();
        if (password == null)
            return;

        String nickname = nicknameField.getText().toString();

        User user = SessionManager.getInstance().getUser();
        // Nothing is sent when the form matches the session user: same email, empty password and
        // same nickname.
        if (email.equals(user.comment) && password.length() <= 0 && nickname.equals(user.getNickname())) {
            return;
        }

        QuatschaApp.getNetworkManager().sendRequest(
                new StringsRequest(
                        nickname,
                        password,
                        email,
                        connector,
                        connector.nextRequestId())
        );

        // Indeterminate and cancelable; onResponse dismisses it when the reply arrives.
        progressDialog = ProgressDialog.show(getActivity(), "", getText(R.string.changelogindata_progress_msg), true, true);
    }
}
