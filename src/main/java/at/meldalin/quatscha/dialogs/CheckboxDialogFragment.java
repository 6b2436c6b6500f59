/*
 * Shows a confirmation dialog with an optional message and one checkbox, and reports the checkbox
 * state to a CheckListener when the positive button is pressed. Callers configure the nested
 * builder and call its show method, which stores the builder itself in the fragment arguments
 * under "builder". onCreateDialog reads it back and copies the settings into the fragment's fields
 * before building the AlertDialog. The listener is transient in the builder, so a builder restored
 * through serialization brings no listener, and confirming then reports nothing.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;

import java.io.Serializable;

public class CheckboxDialogFragment extends DialogFragment {

	/**
	 * A resource id of 0 means unset; a non-zero id is used in preference to the matching string.
	 */
	private int titleRes, positiveRes, negativeRes, checkboxTextRes, messageRes;
	private String title, positiveText, negativeText, checkboxText, message;
	private CheckListener listener;
	private boolean cancelable = true;
	/**
	 * Initial state of the checkbox when the dialog is built.
	 */
	private boolean checked = false;

	/**
	 * Copies the builder's settings into the fragment; it has to run before onCreateDialog reads
	 * any field.
	 */
	private void applyBuilder(CheckboxDialogBuilder builder) {

		titleRes = builder.titleRes;
		positiveRes = builder.positiveRes;
		negativeRes = builder.negativeRes;
		checkboxTextRes = builder.checkboxTextRes;
		title = builder.title;
		positiveText = builder.positiveText;
		negativeText = builder.negativeText;
		checkboxText = builder.checkboxText;
		message = builder.message;
		messageRes = builder.messageRes;
		listener = builder.listener;
		cancelable = builder.cancelable;
		checked = builder.checked;
	}

	private CheckBox checkBox;

	public interface CheckListener {
		public void onChecked(boolean checked);
	}

	/**
	 * Carries the dialog settings into the fragment arguments; fields without a setter here keep
	 * their declared defaults.
	 */
	public static class CheckboxDialogBuilder implements Serializable {

		private int titleRes, positiveRes, negativeRes, checkboxTextRes, messageRes;
		private String title, positiveText, negativeText, checkboxText, message;
		private transient CheckListener listener;
		private boolean cancelable = true;
		private boolean checked = false;

		public CheckboxDialogBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public CheckboxDialogBuilder setPositiveRes(int positiveRes) {
			this.positiveRes = positiveRes;
			return this;
		}

		public CheckboxDialogBuilder setCheckboxTextRes(int textRes) {
			this.checkboxTextRes = textRes;
			return this;
		}

		public CheckboxDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public CheckboxDialogBuilder setListener(CheckListener listener) {
			this.listener = listener;
			return this;
		}

		public CheckboxDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Call this after the setters; the builder is placed into the arguments bundle in the
		 * state it has at this point.
		 */
		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			CheckboxDialogFragment frag = new CheckboxDialogFragment();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			frag.setArguments(b);
			frag.show(manager, tag);
		}
	}

	/**
	 * Reads the checkbox at click time, so the reported value is whatever the user left it at. The
	 * negative button has no listener and never calls onChecked.
	 */
	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (listener != null) {
				listener.onChecked(checkBox.isChecked());
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		applyBuilder((CheckboxDialogBuilder) getArguments().getSerializable("builder"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (titleRes != 0) {
			builder.setTitle(titleRes);
		} else if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		if (messageRes != 0) {
			builder.setMessage(messageRes);
		} else if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}

		checkBox = new CheckBox(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left and right margins use element_margin, the top uses element_margin_half and the
		// bottom is 0.
		lp.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), getResources().getDimensionPixelSize(R.dimen.element_margin_half), getResources().getDimensionPixelSize(R.dimen.element_margin), 0);

		checkBox.setLayoutParams(lp);
		if (checkboxTextRes != 0) {
			checkBox.setText(checkboxTextRes);
		} else if (!TextUtils.isEmpty(checkboxText)) {
			checkBox.setText(checkboxText);
		}
		checkBox.setChecked(checked);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.addView(checkBox);
		// Wrapping the checkbox in a LinearLayout gives its LinearLayout.LayoutParams margins a
		// parent that honours them.
		builder.setView(layout);

		if (positiveRes != 0) {
			builder.setPositiveButton(positiveRes, confirmListener);
		} else if (!TextUtils.isEmpty(positiveText)) {
			builder.setPositiveButton(positiveText, confirmListener);
		} else {
			// With neither a resource nor text, the buttons fall back to the app's ok and cancel
			// strings.
			builder.setPositiveButton(R.string.ok, confirmListener);
		}

		if (negativeRes != 0) {
			builder.setNegativeButton(negativeRes, null);
		} else if (!TextUtils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, null);
		} else {
			builder.setNegativeButton(R.string.cancel, null);
		}

		builder.setCancelable(cancelable);
		// The flag is set on both the AlertDialog and the DialogFragment; for a DialogFragment,
		// the fragment's own setting decides whether back press or an outside touch dismisses it.
		setCancelable(cancelable);
		return builder.create();
	}

}
