/*
 * The constructor does all the setup. It picks the visible reason group, hides options by language
 * and by the server's age limit, and adds a radio listener that turns the checked option into a
 * numeric reasonCode and shows the free-text field that belongs to it. The send handler reads the
 * checked id of whichever group reasonGroup points to, requires text for options that have a text
 * field, and passes the rest to ServerHelper.sendInquiry along with the constructor's listener and
 * data. The send handler and the dismiss override share dismissAllowed to keep the dialog open
 * after an incomplete send.
 */
package at.meldalin.quatscha.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.ServerHelper;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.util.OptionsBuilder;

/**
 * Report dialog for users or content. options.cancelable selects the user-reason group. Otherwise
 * showButtons selects the content-reason group, and with neither set a "not validated" notice is
 * shown instead. Send passes the name, any reason text and reasonCode to ServerHelper.sendInquiry.
 */
public class ReportDialog extends AlertDialog {

    private View contentView;
    private RadioGroup reasonGroup;
    /**
     * Set to false by the send handler to veto the dismiss that follows its click; dismiss resets
     * it.
     */
    private boolean dismissAllowed = true;
    /**
     * Code sent with the report; stays 0 until an option that sets a code is checked.
     */
    private int reasonCode = 0;

    public ReportDialog(final OptionsBuilder options, final Context context, final ResponseListener listener, final Object data) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);

        contentView = inflater.inflate(R.layout.fragment_report, null);

        reasonGroup = ((RadioGroup) contentView.findViewById(R.id.reportuser_radiogroup));

        // When not cancelable, the user group is hidden. With showButtons the field is repointed
        // to the content group, so the listener and send handler below work on that group instead;
        // with neither, the hidden user group stays in the field and a notice is shown.
        if (!options.cancelable) {
            reasonGroup.setVisibility(View.GONE);
            if (options.showButtons) {
                reasonGroup = ((RadioGroup) contentView.findViewById(R.id.reportcontent_radiogroup));
                reasonGroup.setVisibility(View.VISIBLE);
            } else
                contentView.findViewById(R.id.report_notvalidated).setVisibility(View.VISIBLE);
        }

        // Language "ru" shows an extra warning; the same check further down hides several options.
        if (AppConfig.defaultLanguage.equals("ru"))
            contentView.findViewById(R.id.report_ruwarning).setVisibility(View.VISIBLE);

        // Maps checked ids to reasonCode: reportcontent_underage 1, _stolen 2, _notallowed 3,
        // _picother 0; reportuser_underage 4, _privdisturb 5, _pubdisturb 6, _fake 7, _rright 8,
        // _pedo 9, _other 10, _sexdisturb 11. Each branch that owns a text field also hides that
        // field when another option is checked.
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any selection re-enables send; only reportuser_disturb disables it again below.
                ReportDialog.this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                if (checkedId == R.id.reportuser_privdisturb) {
                    contentView
                            .findViewById(R.id.reportuser_privdisturb_reason)
                            .setVisibility(View.VISIBLE);
                    ReportDialog.this.reasonCode = 5;
                } else {
                    contentView.findViewById(R.id.reportuser_privdisturb_reason)
                            .setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportuser_fake) {
                    contentView.findViewById(R.id.reportuser_fake_reason).setVisibility(View.VISIBLE);
                    ReportDialog.this.reasonCode = 7;
                } else {
                    contentView.findViewById(R.id.reportuser_fake_reason).setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportuser_pedo) {
                    ReportDialog.this.reasonCode = 9;
                    contentView.findViewById(R.id.reportuser_pedo_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_pedo_reason).setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportuser_other) {
                    ReportDialog.this.reasonCode = 10;
                    contentView.findViewById(R.id.reportuser_other_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_other_reason).setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportuser_rright) {
                    ReportDialog.this.reasonCode = 8;
                    contentView.findViewById(R.id.reportuser_rright_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_rright_reason).setVisibility(View.GONE);
                }

                // This option sets no code and disables send while showing a hint, so it cannot be
                // submitted; reasonCode keeps its previous value.
                if (checkedId == R.id.reportuser_disturb) {
                    contentView.findViewById(R.id.reportuser_disturbhint)
                            .setVisibility(View.VISIBLE);
                    ReportDialog.this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    contentView.findViewById(R.id.reportuser_disturbhint).setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportuser_pubdisturb) {
                    ReportDialog.this.reasonCode = 6;
                }

                if (checkedId == R.id.reportuser_sexdisturb) {
                    ReportDialog.this.reasonCode = 11;
                }

                if (checkedId == R.id.reportuser_underage) {
                    ReportDialog.this.reasonCode = 4;
                    contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.GONE);
                }

                if (checkedId == R.id.reportcontent_underage) {
                    ReportDialog.this.reasonCode = 1;
                }

                if (checkedId == R.id.reportcontent_stolen) {
                    ReportDialog.this.reasonCode = 2;
                }

                if (checkedId == R.id.reportcontent_notallowed) {
                    ReportDialog.this.reasonCode = 3;
                }

                // Picks code 0, the same as the initial value, and shows its text field.
                if (checkedId == R.id.reportcontent_picother) {
                    ReportDialog.this.reasonCode = 0;
                    contentView.findViewById(R.id.reportcontent_other_reason).setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.reportcontent_other_reason).setVisibility(View.GONE);
                }
            }
        });
        setView(contentView);

        // Same as cancelable || showButtons: a send button is added only when a reason group is
        // shown, and otherwise the dialog has only cancel.
        if (options.cancelable || (!options.cancelable && options.showButtons))
            setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.ecm_btnsend_txt),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            int id = reasonGroup.getCheckedRadioButtonId();
                            // Nothing checked: the dialog stays open with no error.
                            if (id == -1) {
                                dismissAllowed = false;
                            } else {
                                // Options with a text field map to that EditText; for the rest
                                // reasonEdit stays null and no text is required.
                                EditText reasonEdit = null;

                                if (id == R.id.reportuser_privdisturb) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_privdisturb_reason);
                                }

                                if (id == R.id.reportuser_underage) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_underage_reason);
                                }

                                if (id == R.id.reportuser_rright) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_rright_reason);
                                }

                                if (id == R.id.reportuser_pedo) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_pedo_reason);
                                }

                                if (id == R.id.reportuser_other) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_other_reason);
                                }

                                if (id == R.id.reportcontent_picother) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportcontent_other_reason);
                                }

                                if (id == R.id.reportuser_fake) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_fake_reason);
                                }

                                if (id == R.id.reportuser_rright) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_rright_reason);
                                }

                                if (id == R.id.reportuser_pedo) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_pedo_reason);
                                }

                                if (id == R.id.reportuser_other) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportuser_other_reason);
                                }

                                if (id == R.id.reportcontent_picother) {
                                    reasonEdit = (EditText) contentView
                                            .findViewById(R.id.reportcontent_other_reason);
                                }

                                // Empty text shows an error on the field, focuses it and vetoes
                                // the close.
                                if (reasonEdit != null && reasonEdit.getText().toString().equals("")) {
                                    reasonEdit.setError(getContext().getString(
                                            R.string.report_reasonempty));
                                    reasonEdit.requestFocus();
                                    dismissAllowed = false;
                                } else {
                                    String reason = "";

                                    // With text, reason is a space, the label string, a space,
                                    // then the text. The message is the name, a space, then
                                    // reason: text "spam" gives name + "  " + label + " spam", and
                                    // without text the message is the name plus one trailing
                                    // space.
                                    if (reasonEdit != null)
                                        reason = " " + getContext().getString(R.string.cmd_quiet_popup_reason) + " " + reasonEdit.getText().toString();

                                    // The second argument is always 0 here; reasonCode is whatever
                                    // the radio listener last set.
                                    ServerHelper.sendInquiry(options.name + " " + reason, 0,
                                            options.reportedUserId, options.contentType, options.contentId, reasonCode, options.messageTime, listener, data);
                                }
                            }
                        }
                    });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel forces the flag true so it always closes.
                        dismissAllowed = true;
                    }
                });

        if (AppConfig.defaultLanguage.equals("ru")) {
            // Hidden for "ru": reportuser_disturb, _privdisturb, _pubdisturb and
            // reportcontent_underage.
            contentView.findViewById(R.id.reportuser_disturb).setVisibility(View.GONE);
            contentView.findViewById(R.id.reportuser_privdisturb).setVisibility(View.GONE);
            contentView.findViewById(R.id.reportuser_pubdisturb).setVisibility(View.GONE);
            contentView.findViewById(R.id.reportcontent_underage).setVisibility(View.GONE);
        }

        // getServer() is dereferenced without a null check, so a server must be set. A player
        // limit under 18 hides the underage options; otherwise the sex-disturb option is hidden.
        if (SessionManager.getInstance().getServer().playerLimit < 18) {
            contentView.findViewById(R.id.reportuser_underage).setVisibility(View.GONE);
            contentView.findViewById(R.id.reportuser_underage_reason).setVisibility(View.GONE);
            contentView.findViewById(R.id.reportcontent_underage).setVisibility(View.GONE);
        } else
            contentView.findViewById(R.id.reportuser_sexdisturb).setVisibility(View.GONE);
    }

    // Keeps the dialog open once after a failed input check.
    @Override
    public void dismiss() {
        // The platform calls dismiss after a button listener returns, so a false flag skips just
        // that close; the reset lets the next close go through.
        if (dismissAllowed)
            super.dismiss();
        dismissAllowed = true;
    }

}
