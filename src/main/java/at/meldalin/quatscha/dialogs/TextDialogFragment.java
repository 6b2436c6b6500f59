/*
 * Asks the user for text in a dialog and hands the entered string to a TextCallback when the
 * positive button is pressed. The nested builder holds the title, message, hint, preset text,
 * input type and input limits. Its show method serializes it into the fragment arguments, and
 * onCreateDialog copies it into fields before building an EditText inside the AlertDialog. The
 * confirm listener reads the EditText at click time, so it relies on onCreateDialog having created
 * the field. The callback is transient and is absent after the builder is restored through
 * serialization.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import at.meldalin.flirtchat.tr.R;

import java.io.Serializable;

public class TextDialogFragment extends DialogFragment {

	/**
	 * Resource ids use 0 for unset and are preferred over the matching strings; maxLength and
	 * maxLines limit the input field.
	 */
	private int titleRes, positiveRes, negativeRes, hintRes, messageRes, maxLength, maxLines;
	private int inputType;
	private String title, positiveText, negativeText, hint, text, message;
	private TextCallback callback;
	private EditText input;
	private boolean cancelable = true;

	public interface TextCallback {
		public void onTextEntered(String text);
	}

	public TextDialogFragment() {

	}

	/**
	 * Must run before onCreateDialog reads any field, since every setting comes from the builder.
	 */
	private void applyBuilder(TextDialogFragment.TextDialogBuilder builder) {
		titleRes = builder.titleRes;
		positiveRes = builder.positiveRes;
		negativeRes = builder.negativeRes;
		hintRes = builder.hintRes;
		inputType = builder.inputType;
		maxLength = builder.maxLength;
		maxLines = builder.maxLines;
		title = builder.title;
		positiveText = builder.positiveText;
		negativeText = builder.negativeText;
		hint = builder.hint;
		text = builder.text;
		message = builder.message;
		messageRes = builder.messageRes;
		callback = builder.callback;
		cancelable = builder.cancelable;
	}

	public static class TextDialogBuilder implements Serializable {

		private int titleRes, positiveRes, negativeRes, hintRes, messageRes;
		/**
		 * The defaults give a plain text field that shows one line and accepts up to 256
		 * characters.
		 */
		private int inputType = InputType.TYPE_CLASS_TEXT;
		private int maxLength = 256;
		private int maxLines = 1;
		private boolean cancelable = true;
		private String title, positiveText, negativeText, hint, text, message;
		private transient TextDialogFragment.TextCallback callback;

		public TextDialogBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public TextDialogBuilder setPositiveRes(int positiveRes) {
			this.positiveRes = positiveRes;
			return this;
		}

		public TextDialogBuilder setNegativeRes(int negativeRes) {
			this.negativeRes = negativeRes;
			return this;
		}

		public TextDialogBuilder setHintRes(int hintRes) {
			this.hintRes = hintRes;
			return this;
		}

		public TextDialogBuilder setInputType(int inputType) {
			this.inputType = inputType;
			return this;
		}

		public TextDialogBuilder setMaxLength(int maxLength) {
			this.maxLength = maxLength;
			return this;
		}

		public TextDialogBuilder setMaxLines(int maxLines) {
			this.maxLines = maxLines;
			return this;
		}

		public TextDialogBuilder setMessageRes(int messageRes) {
			this.messageRes = messageRes;
			return this;
		}

		public TextDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public TextDialogBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public TextDialogBuilder setHint(String hint) {
			this.hint = hint;
			return this;
		}

		public TextDialogBuilder setText(String text) {
			this.text = text;
			return this;
		}

		public TextDialogBuilder setCallback(TextDialogFragment.TextCallback callback) {
			this.callback = callback;
			return this;
		}

		public TextDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			TextDialogFragment frag = new TextDialogFragment();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			frag.setArguments(b);
			frag.show(manager, tag);
		}
	}

	/**
	 * The negative button has no listener, so cancelling never reaches the callback; confirming
	 * with an empty field passes an empty string.
	 */
	DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (callback != null)
				callback.onTextEntered(input.getText().toString());
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		applyBuilder((TextDialogFragment.TextDialogBuilder) getArguments().getSerializable(
				"builder"));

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

		input = new EditText(getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Left and right margins use element_margin, the top uses element_margin_half and the
		// bottom is 0.
		lp.setMargins(getResources().getDimensionPixelSize(R.dimen.element_margin), getResources().getDimensionPixelSize(R.dimen.element_margin_half), getResources().getDimensionPixelSize(R.dimen.element_margin), 0);

		input.setLayoutParams(lp);
		if (hintRes != 0) {
			input.setHint(hintRes);
		} else if (!TextUtils.isEmpty(hint)) {
			input.setHint(hint);
		}

		// The preset text is set before the length filter is installed, so it is not cut down to
		// maxLength.
		if (!TextUtils.isEmpty(text)) {
			input.setText(text);
		}

		// The order matters: setInputType can make the field single-line, setSingleLine(false)
		// undoes that and also resets the line limit, and only after that does setMaxLines apply
		// maxLines.
		input.setInputType(inputType);
		input.setSingleLine(false);
		input.setMaxLines(maxLines);
		// Example: with maxLength 256, typing or pasting stops at 256 characters. setFilters
		// replaces any filters the field already had.
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

		LinearLayout layout = new LinearLayout(getActivity());
		layout.addView(input);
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
		// For a DialogFragment, this fragment-level flag is the one that decides whether back
		// press or an outside touch dismisses the dialog.
		setCancelable(cancelable);
		return builder.create();
	}

}
