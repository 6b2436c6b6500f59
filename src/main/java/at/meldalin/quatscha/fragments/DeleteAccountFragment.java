/*
 * Shows the account deletion screen, listing every chat from the chats resource as a checked row
 * and asking for confirmation in a yes/no dialog. Confirming sends an EmptyRequest behind a
 * progress dialog that cannot be cancelled; a successful answer logs out through AppConfig and
 * UIUtils, a failure shows the server error. Each onResume sends a GetVersionRequest, and its
 * build string becomes the message of any confirmation dialog opened afterwards.
 */
package at.meldalin.quatscha.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.entities.Server;
import at.meldalin.quatscha.fragments.base.BaseFragment;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.requests.EmptyRequest;
import at.meldalin.quatscha.requests.GetVersionRequest;
import at.meldalin.quatscha.util.UIUtils;
import at.meldalin.quatscha.views.UpgradePaymentOptionView;

public class DeleteAccountFragment extends BaseFragment {

    private ProgressDialog progressDialog;
    /**
     * Empty until a version response carries both a non-empty version and build; the dialog reads
     * it at the moment the delete button is pressed.
     */
    private String message = "";

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_deleteaccount, container, false);

        v.findViewById(R.id.deleteaccount_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Cancel only finishes the host activity, sending nothing.
                getActivity().finish();
            }
        });

        v.findViewById(R.id.deleteaccount_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new YesNoDialogFragment.YesNoDialogBuilder()
                        .setTitleRes(R.string.myaccount_deleteaccount_title)
                        .setMessage(message)
                        .setPositiveRes(R.string.myaccount_deleteaccount_title)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QuatschaApp.getNetworkManager().sendRequest(new EmptyRequest(connector, Integer.valueOf(connector.nextRequestId())));
                                // Both false flags make the dialog non-cancelable, so only
                                // onResponse dismisses it.
                                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.popup_startup_title), getString(R.string.profile_checkingout), false, false);
                            }
                        }).setNegativeRes(R.string.cancel).show(getFragmentManager(), "");
            }
        });

        LinearLayout deleteaccountChats = (LinearLayout) v.findViewById(R.id.deleteaccount_chats);
        // Each server loaded from R.xml.chats becomes a row shown checked with enforceChecked
        // applied, with no price and no icon.
        for (Server s : ServerHelper.loadServers("", R.xml.chats, false)) {
            UpgradePaymentOptionView pov = new UpgradePaymentOptionView(getActivity(), s.getDisplayName(), 0, null);
            pov.setChecked(true);
            pov.enforceChecked();
            deleteaccountChats.addView(pov);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, so the message is refreshed each time the screen returns.
        QuatschaApp.getNetworkManager().sendRequest(new GetVersionRequest(connector, Integer.valueOf(connector.nextRequestId())));
    }

    @Override
    public void onResponse(ResponseEvent event) {
        super.onResponse(event);
        // The delete answer dismisses the progress dialog first, then logs out on success or shows
        // the checkout failure text.
        if (event.getRequest() instanceof EmptyRequest) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (!event.isError()) {
                QuatschaApp.trackEvent("deleteaccount", "checkout_complete", "", 0L);
                AppConfig.logout();
                UIUtils.logout(getActivity(), true);
            } else {
                QuatschaApp.trackEvent("deleteaccount", "checkout_failed", "", 0L);
                UIUtils.showServerError(event, getString(R.string.profile_checkout_failed));
            }
        }

        if (event.getRequest() instanceof GetVersionRequest) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            GetVersionRequest pr = (GetVersionRequest) event.getRequest();
            if (!event.isError()) {
                // Both strings must be non-empty; otherwise message keeps its previous value.
                if (pr.version.length() > 0 && pr.build.length() > 0) {
                    message = pr.build;
                }
            }
        }
    }
}
