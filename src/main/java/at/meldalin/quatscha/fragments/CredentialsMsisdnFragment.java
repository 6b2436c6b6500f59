/*
 * Shows one action button whose text and tint depend on the SIM operator code in
 * AppConfig.simOperator. A tap finishes the host activity with result code 1234 when position is 4
 * and 1235 otherwise. If the active network is Wi-Fi, a yes/no prompt appears first, and its
 * positive choice opens the Wi-Fi picker and then finishes the activity the same way. Showing the
 * prompt and choosing its positive answer are both tracked.
 */
package at.meldalin.quatscha.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.dialogs.YesNoDialogFragment;
import at.meldalin.quatscha.fragments.base.RegistrationFragment;

public class CredentialsMsisdnFragment extends RegistrationFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cred_msisdn, container, false);

        Button btn = (Button)view.findViewById(R.id.cred_msisdn_action);

        String operator = AppConfig.simOperator;

        // map the SIM operator code to the button style
        int pos =-1;
        // An operator code outside these five leaves pos at -1, so no case below matches and the
        // button keeps its layout text and default tint.
        switch (operator) {
            case "23201": pos =0; break;
            case "23205": pos =1; break;
            case "23210": pos =2; break;
            case "23207": pos =3; break;
            case "23203": pos =4; break;
        }

        switch(pos){
            case 0:
                btn.setText(R.string.cred_msisdn_a1);
                break;
            case 1:
            // Positions 1 and 2 share one label, and positions 0 to 2 keep the default tint.
            case 2:
                btn.setText(R.string.cred_msisdn_3);
                break;
            case 3:
                btn.setText(R.string.cred_msisdn_telering);
                // Only positions 3 and 4 change the tint, to red and pink.
                android.support.v4.view.ViewCompat.setBackgroundTintList(btn, android.support.v4.content.ContextCompat.getColorStateList(getContext(), R.color.redbutton));
                break;
            case 4:
                btn.setText(R.string.cred_msisdn_tmobile);
                android.support.v4.view.ViewCompat.setBackgroundTintList(btn, android.support.v4.content.ContextCompat.getColorStateList(getContext(), R.color.pinkbutton));
                break;
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // On Wi-Fi the activity is finished only from the prompt's positive choice;
                // otherwise it is finished right away.
                if(isOnWifi()){
                    showWifiPrompt();
                }
                else {


                    // The result code depends on position, not on the pos chosen above.
                    if (position==4)
                        getActivity().setResult(1234, null);
                    else
                        getActivity().setResult(1235, null);

                    getActivity().finish();


                }
            }
        });

        return view;

    }

    private boolean isOnWifi(){

        ConnectivityManager cm =
                (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the method returns false, so the button finishes the activity
        // directly.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork!=null) {

            return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }


        return false;
    }

    private void showWifiPrompt(){

        YesNoDialogFragment.YesNoDialogBuilder yesno =
                new YesNoDialogFragment.YesNoDialogBuilder()
                        .setTitleRes(R.string.welcome_wlantitle)
                        .setMessageRes(R.string.welcome_wlanmessage)
                        .setPositiveRes(R.string.welcome_wlandeactivate)
                        .setPositiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // open the wifi network picker, finish activity

                                Intent intentWifi = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                                // The picker is started before finish, so it opens while this
                                // activity closes.
                                startActivity(intentWifi);

                                if (position==4)
                                    getActivity().setResult(1234, null);
                                else
                                    getActivity().setResult(1235, null);

                                getActivity().finish();

                                QuatschaApp.trackEvent("welcome", "msisdn_posWLAN", "", 0);

                            }
                        })
                        .setNegativeRes(R.string.welcome_wlannotnow);
        yesno.show(getFragmentManager(), "wlan");

        QuatschaApp.trackEvent("welcome", "msisdn_showWLAN", "", 0);
    }
}
