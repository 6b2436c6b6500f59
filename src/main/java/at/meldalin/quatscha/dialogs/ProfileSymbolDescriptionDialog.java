/*
 * Shows a title-less explanation of profile symbols, choosing the layout variant by server type.
 * It also sets up the optional description text and container, which only some variants contain.
 */
package at.meldalin.quatscha.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.util.UIUtils;

public class ProfileSymbolDescriptionDialog extends android.support.v4.app.DialogFragment {
    public ProfileSymbolDescriptionDialog() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {

        int layout = R.layout.fragmentdialog_profilesymboldescription;

        // Without a server the default layout is used.
        if (SessionManager.getInstance().getServer() != null) {
            // server types 3 and 4 use the "_sex" variant of the layout
            switch (SessionManager.getInstance().getServerType()) {
                case 3:
                case 4:
                    layout = R.layout.fragmentdialog_profilesymboldescription_sex;
                    break;
            }
        }

        final View root = inflater.inflate(layout, container);


        // Both optional views are null-checked, so a layout variant without them still works.
        TextView desc = (TextView) root.findViewById(R.id.sexass_desc);
        if (desc != null) {
            // The string resource holds HTML and is converted to styled text.
            desc.setText(UIUtils.fromHtmlCompat(getString(R.string.sexass_desc)));
            desc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connection type 0 opens the profile editor and any other value opens the
                    // fake check; both paths are tracked under the same event name.
                    if (AppConfig.connectionType == 0)
                        UIUtils.openEditProfile(getContext());
                    else
                        UIUtils.openFakeCheck(getContext());
                    QuatschaApp.trackEvent("profile", "infodialog_dofakecheck", "", 0);
                }
            });
        }

        View container2 = root.findViewById(R.id.sexass_container);
        if (container2 != null) {
            // The container is shown only while tracking is enabled.
            container2.setVisibility(AppConfig.isTrackingEnabled ? View.VISIBLE : View.GONE);
        }

        root.findViewById(R.id.home_status_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any exception from dismiss is swallowed.
                try {
                    dismiss();
                } catch (Exception e) {

                }
            }
        });

        return root;
    }

}
