/*
 * Lets the user request a confirmation email without saving the profile. The view shows a hint
 * with the support address linkified and an email field prefilled from the "a.c.email" argument.
 * The button validates the field and sends a StringRequest2 through the network manager.
 * onResponse reacts only to StringRequest2 replies and reports either success or the server error.
 * Each step is tracked under the "emailval" category.
 */
package at.meldalin.quatscha.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.StringRequest2;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.InAppNotificationView;

/*
bestaetigung email an server senden ohne profil speichern ...
 */
public class EmailValidationFragment extends BaseFragment {

    private EditText emailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_emailvalidation, container, false);

        TextView textView = (TextView) view.findViewById(R.id.emailval_text);
        textView.setAutoLinkMask(Linkify.ALL);
        // Linkify.ALL makes the inserted support address, and any other link in the text,
        // clickable.
        textView.setText(getString(R.string.emailvalidation_notset, AppConfig.supportMail));

        emailField = (EditText) view.findViewById(R.id.emailval_email);
        // Requires arguments; a missing or empty value leaves the field blank.
        String welcomeArgument = getArguments().getString("a.c.email");
        if(!TextUtils.isEmpty(welcomeArgument)) {
            emailField.setText(welcomeArgument);
            // Puts the cursor after the prefilled text.
            emailField.setSelection(welcomeArgument.length());
        }

        view.findViewById(R.id.emailval_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendValidationEmail();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // Replies to other request types are left to the base class.
        if(event.getRequest() instanceof StringRequest2) {
            if(!event.isError()) {
                // mail versendet
                QuatschaApp.trackEvent("emailval", "okay", "", 0L);
                InAppNotificationView.InAppNotifier.showGreenRes(R.string.emailvalidation_hint);
            } else {
                UIUtils.showServerError(event);
                QuatschaApp.trackEvent("emailval", "error", "", 0L);
            }
        }
    }

    private void sendValidationEmail() {
        // Tracked before validation, so invalid input also counts as a send attempt.
        QuatschaApp.trackEvent("emailval", "send", "", 0L);

        // email abholen
        String email = emailField.getText().toString();

        // email pruefen
        if(!UIUtils.isValidEmail(email)) {
            // Invalid input stops here with a red notice and focus back on the field; no request
            // is sent.
            InAppNotificationView.InAppNotifier.showRedRes(R.string.register_noemail);
            emailField.requestFocus();
            return;
        }

        // mail versenden
        QuatschaApp.getNetworkManager().sendRequest(new StringRequest2(email, connector, connector.nextRequestId()));
    }
}
