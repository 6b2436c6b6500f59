/*
 * Asks why the user cancels billing with one radio group of four reasons, and reports the answer
 * only as a "cancelbilling" analytics event; showing, sending and cancelling are each tracked. The
 * radio listener stores a reason key in the reason field and toggles the hint or text field that
 * belongs to the choice, and the send handler reads that key back. The send handler and the
 * dismiss override share the dismissAllowed flag, so a send without a usable answer leaves the
 * dialog open.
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
import at.meldalin.quatscha.QuatschaApp;

public class CancelBillingDialog extends AlertDialog {

    private View contentView;
    private RadioGroup reasonGroup;
    /**
     * Set to false by the send handler to veto the dismiss that follows the button click; dismiss
     * resets it to true.
     */
    private boolean dismissAllowed = true;
    /**
     * Reason key of the last checked option; null until something is checked.
     */
    private String reason;

    public CancelBillingDialog(final Context context) {
        super(context);

        // Tracked as soon as the dialog is constructed, whether or not show is ever called.
        QuatschaApp.trackEvent("cancelbilling", "shown", "", 0);
        LayoutInflater inflater = LayoutInflater.from(context);
        setTitle(R.string.cancelbilling_title);

        contentView = inflater.inflate(R.layout.fragment_cancelbilling, null);

        reasonGroup = ((RadioGroup) contentView.findViewById(R.id.cancelbilling_radiogroup));
        reasonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any selection enables send; each branch below sets the reason and hides the
                // fields of the other choices, so only the field of the current choice stays
                // visible.
                CancelBillingDialog.this.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                if (checkedId == R.id.cancelbilling_reason1)
                    reason = "tooexpensive";

                if (checkedId == R.id.cancelbilling_reason2) {
                    contentView
                            .findViewById(R.id.cancelbilling_reason2_hint)
                            .setVisibility(View.VISIBLE);
                    reason = "nocreditcard";
                } else {
                    contentView
                            .findViewById(R.id.cancelbilling_reason2_hint)
                            .setVisibility(View.GONE);
                }

                if (checkedId == R.id.cancelbilling_reason3) {
                    reason = "othermethode";

                    contentView
                            .findViewById(R.id.cancelbilling_reason3_hint)
                            .setVisibility(View.VISIBLE);
                } else {
                    contentView.findViewById(R.id.cancelbilling_reason3_hint)
                            .setVisibility(View.GONE);
                }

                if (checkedId == R.id.cancelbilling_reason4) {
                    reason = "otherreason";

                    contentView.findViewById(R.id.cancelbilling_reason4_reason)
                            .setVisibility(View.VISIBLE);

                } else {
                    contentView.findViewById(R.id.cancelbilling_reason4_reason)
                            .setVisibility(View.GONE);
                }

            }
        });
        setView(contentView);

        setButton(
                DialogInterface.BUTTON_POSITIVE,
                context.getText(R.string.ecm_btnsend_txt),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int id = reasonGroup.getCheckedRadioButtonId();
                        // No reason checked (-1): the dialog just stays open, with no error shown.
                        if (id == -1) {
                            dismissAllowed = false;
                        } else {
                            EditText reasonEdit = null;

                            // Only reasons 3 and 4 carry free text; for 1 and 2 reasonEdit stays
                            // null and no text is needed.
                            if (id == R.id.cancelbilling_reason3) {
                                reasonEdit = (EditText) contentView
                                        .findViewById(R.id.cancelbilling_reason3_hint);
                            }

                            if (id == R.id.cancelbilling_reason4) {
                                reasonEdit = (EditText) contentView
                                        .findViewById(R.id.cancelbilling_reason4_reason);
                            }

                            if (reasonEdit != null && reasonEdit.getText().toString().equals("")) {
                                reasonEdit.setError(getContext().getString(
                                        R.string.report_reasonempty));
                                reasonEdit.requestFocus();
                                dismissAllowed = false;
                            } else {
                                // With text, the event label joins key and text, for example
                                // "otherreason - too slow"; otherwise it is the key alone.
                                QuatschaApp
                                        .trackEvent("cancelbilling", reasonEdit != null ?
                                                reason + " - " + reasonEdit.getText().toString()
                                                : reason, "", 0);
                            }
                        }
                    }
                });
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel forces the flag true so this button always closes the dialog.
                        dismissAllowed = true;
                        QuatschaApp.trackEvent("cancelbilling", "canceled", "", 0);
                    }
                });
    }

    // Keeps the dialog open once after a failed input check.
    @Override
    public void dismiss() {
        // The platform calls dismiss after a button listener returns, so a false flag here skips
        // exactly that one close; resetting it afterwards lets the next back press or button close
        // normally.
        if (dismissAllowed)
            super.dismiss();
        dismissAllowed = true;
    }

}
