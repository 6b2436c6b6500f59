/*
 * Shows the user's primary notification email address and an optional alternative one. The user
 * can pick which address gets mail, add or remove the alternative, and ask for a validation mail
 * to be sent again. Every constructor calls initViews, which wires the click handlers and then
 * calls refreshEmailSettings. The handlers save flags through AppConfig and mark settings for
 * server sync through SettingsManager. refreshEmailSettings reads the keys back from the default
 * SharedPreferences and sets each row's visibility, text, colour and enabled state.
 */
package at.meldalin.quatscha.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.dialogs.TextDialogFragment;
import at.meldalin.quatscha.util.UIUtils;

public class EmailPreferenceView extends LinearLayout {
    private TextView primaryText;
    private RadioButton primaryRadioButton;
    private TextView alternativeText;
    private RadioButton alternativeRadioButton;
    private TextView addAlternativeButton;
    private TextView primarySendAgain;
    private TextView alternativeSendAgain;
    private TextView removeAlternativeButton;
    /**
     * Hidden and shown together with the primary row, so no divider is left when there is no
     * primary address.
     */
    private View primaryDivider;

    public EmailPreferenceView(final Context context) {
        super(context);
        initViews(context);
    }

    public EmailPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * The three-argument LinearLayout constructor exists only from Honeycomb on; the annotation
     * tells lint this constructor targets that level.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public EmailPreferenceView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmailPreferenceView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    /**
     * Shared setup for all four constructors; it must run once per instance, because each run
     * inflates the layout again.
     */
    private void initViews(final Context context) {
        setOrientation(VERTICAL);

        // Because this view is passed as the root, the inflated children are attached to it and v
        // is this view itself, so the lookups below search those children.
        View v = LayoutInflater.from(context).inflate(R.layout.view_emailpreference, this);

        primaryText = (TextView) v.findViewById(R.id.emailsetting_primary);
        primaryRadioButton = (RadioButton) v.findViewById(R.id.emailsetting_primaryselect);
        primarySendAgain = (TextView) v.findViewById(R.id.emailsetting_primarysendagain);
        primaryDivider = v.findViewById(R.id.emailsetting_primarydivider);

        alternativeText = (TextView) v.findViewById(R.id.emailsetting_alternative);
        alternativeRadioButton = (RadioButton) v.findViewById(R.id.emailsetting_alternativeselect);
        alternativeSendAgain = (TextView) v.findViewById(R.id.emailsetting_alternativesendagain);

        addAlternativeButton = (TextView) v.findViewById(R.id.emailsetting_add);
        removeAlternativeButton = (TextView) v.findViewById(R.id.emailsetting_remove);

        addAlternativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cast needs the view to be hosted directly in an AppCompatActivity; any other
                // context throws ClassCastException on click. Input is capped at 64 characters
                // before validation.
                new TextDialogFragment.TextDialogBuilder()
                        .setCancelable(true)
                        .setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                        .setHintRes(R.string.settings_notifications_email)
                        .setMessageRes(R.string.settings_notifications_email_dialog)
                        .setTitleRes(R.string.settings_notifications_email_bartitle)
                        .setMaxLength(64)
                        .setCallback(new TextDialogFragment.TextCallback() {
                            @Override
                            public void onTextEntered(String text) {
                                // A valid address is stored as not yet validated and not selected.
                                // The refresh then shows it greyed out with its send-again link
                                // until pref_altvalid becomes true. An invalid address saves
                                // nothing and only shows an error.
                                if (UIUtils.isValidEmail(text)) {
                                    AppConfig.saveString("pref_altemail", text);
                                    AppConfig.saveBoolean("pref_altvalid", false);
                                    AppConfig.saveBoolean("pref_altselected", false);
                                    SettingsManager.setServerSyncDirty(getContext(), true);
                                    refreshEmailSettings();
                                } else {
                                    InAppNotificationView.InAppNotifier.showError(R.string.register_noemail);
                                }
                            }
                        })
                        .show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "");
            }
        });
        removeAlternativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Saving an empty string is what makes refreshEmailSettings hide the alternative
                // row and bring back the add button.
                AppConfig.saveString("pref_altemail", "");
                AppConfig.saveBoolean("pref_altvalid", false);
                AppConfig.saveBoolean("pref_altselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
                refreshEmailSettings();
            }
        });

        // Clicking the address text acts like clicking its radio button. The guard skips the
        // writes and the sync mark when primary is already selected. No refresh is needed, because
        // only checked states change.
        primaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!primaryRadioButton.isChecked()) {
                    primaryRadioButton.setChecked(true);
                    AppConfig.saveBoolean("pref_primaryselected", true);

                    alternativeRadioButton.setChecked(false);
                    AppConfig.saveBoolean("pref_altselected", false);

                    SettingsManager.setServerSyncDirty(getContext(), true);
                }
            }
        });

        // The button has already checked itself when this runs, so the handler only saves the
        // choice and unchecks the other button by hand. There is no guard here, so each click
        // writes again and marks the settings dirty again.
        primaryRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppConfig.saveBoolean("pref_primaryselected", true);
                alternativeRadioButton.setChecked(false);
                AppConfig.saveBoolean("pref_altselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });

        // Mirror of the primary text handler for the alternative address.
        alternativeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!alternativeRadioButton.isChecked()) {
                    alternativeRadioButton.setChecked(true);
                    AppConfig.saveBoolean("pref_altselected", true);

                    primaryRadioButton.setChecked(false);
                    AppConfig.saveBoolean("pref_primaryselected", false);

                    SettingsManager.setServerSyncDirty(getContext(), true);
                }
            }
        });

        // Mirror of the primary radio handler for the alternative address.
        alternativeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppConfig.saveBoolean("pref_altselected", true);
                primaryRadioButton.setChecked(false);
                AppConfig.saveBoolean("pref_primaryselected", false);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });

        // Only records a resend request and marks settings for sync; this view sends no mail and
        // never clears the flag.
        primarySendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppConfig.saveBoolean("pref_primarysendagain", true);
                InAppNotificationView.InAppNotifier.showHint(R.string.emailvalidation_hint);
                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });

        alternativeSendAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AppConfig.saveBoolean("pref_altsendagain", true);
                InAppNotificationView.InAppNotifier.showHint(R.string.emailvalidation_hint);

                SettingsManager.setServerSyncDirty(getContext(), true);
            }
        });

        // Brings the widgets in line with the stored values at creation; without this call every
        // row would keep its layout defaults.
        refreshEmailSettings();
    }

    /**
     * Rebuilds both rows from stored preferences; called at creation and after the alternative
     * address is added or removed. Missing keys count as an empty address and false flags.
     */
    private void refreshEmailSettings() {
        // Uses the application context, not the view's context, to open the default preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(QuatschaApp.getAppContext());
        String primaryEmail = sp.getString("pref_primaryemail", "");
        // An empty or missing primary address hides the whole primary row, including its divider
        // and send-again link.
        if (TextUtils.isEmpty(primaryEmail)) {
            primaryText.setVisibility(GONE);
            primaryRadioButton.setVisibility(GONE);
            primarySendAgain.setVisibility(GONE);
            primaryDivider.setVisibility(GONE);
        } else {
            primaryText.setVisibility(VISIBLE);
            primaryRadioButton.setVisibility(VISIBLE);
            primaryDivider.setVisibility(VISIBLE);
            if (sp.getBoolean("pref_primaryvalid", false)) {
                primarySendAgain.setVisibility(GONE);
                primaryText.setText(primaryEmail);
                primaryText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                primaryText.setEnabled(true);
                // The stored selection is restored only for a validated address.
                boolean selected = sp.getBoolean("pref_primaryselected", false);
                primaryRadioButton.setChecked(selected);
                primaryRadioButton.setEnabled(true);
            } else {
                primarySendAgain.setVisibility(VISIBLE);

                primaryText.setText(primaryEmail + " " + getResources().getString(R.string.settings_notifications_email_inprogress));
                primaryText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
                primaryText.setEnabled(false);
                // This unchecks the button on screen only; the stored pref_primaryselected value
                // is left as it is.
                primaryRadioButton.setChecked(false);
                primaryRadioButton.setEnabled(false);
            }
        }

        // The add and remove buttons are never visible at the same time: add shows only while
        // there is no alternative address, remove only while there is one.
        String alternativeEmail = sp.getString("pref_altemail", "");
        if (TextUtils.isEmpty(alternativeEmail)) {
            alternativeText.setVisibility(GONE);
            alternativeRadioButton.setVisibility(GONE);

            alternativeSendAgain.setVisibility(GONE);

            removeAlternativeButton.setVisibility(GONE);
            addAlternativeButton.setVisibility(VISIBLE);
        } else {
            alternativeText.setVisibility(VISIBLE);
            alternativeRadioButton.setVisibility(VISIBLE);
            removeAlternativeButton.setVisibility(VISIBLE);
            addAlternativeButton.setVisibility(GONE);
            // Same validated and unvalidated split as for the primary address, reading
            // pref_altvalid and pref_altselected.
            if (sp.getBoolean("pref_altvalid", false)) {
                alternativeSendAgain.setVisibility(GONE);
                alternativeText.setText(alternativeEmail);
                alternativeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_black));
                alternativeText.setEnabled(true);
                boolean selected = sp.getBoolean("pref_altselected", false);
                alternativeRadioButton.setChecked(selected);
                alternativeRadioButton.setEnabled(true);
            } else {
                alternativeSendAgain.setVisibility(VISIBLE);
                alternativeText.setText(alternativeEmail + " " + getResources().getString(R.string.settings_notifications_email_inprogress));
                alternativeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey));
                alternativeText.setEnabled(false);
                // As with the primary row, this clears the check on screen without touching the
                // stored pref_altselected.
                alternativeRadioButton.setChecked(false);
                alternativeRadioButton.setEnabled(false);
            }
        }
    }
}
