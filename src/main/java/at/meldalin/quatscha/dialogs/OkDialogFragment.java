/*
 * Shows a message dialog with a single neutral button and passes clicks to an optional
 * DialogInterface.OnClickListener. The nested builder is serialized into the fragment arguments by
 * show. onCreateDialog copies it back into fields before building the AlertDialog, preferring
 * resource ids over strings and using the app's ok string as the last resort for the button.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;

import java.io.Serializable;

public class OkDialogFragment extends DialogFragment {

	/**
	 * A resource id of 0 means unset; a non-zero id is preferred over the matching text.
	 */
	private int titleRes, messageRes, positiveRes;
	private String title, positiveText;
	/**
	 * Being a CharSequence, the message can carry styled text as well as a plain String.
	 */
	private CharSequence message;
	private DialogInterface.OnClickListener listener;
	private boolean cancelable = true;

	private void applyBuilder(OkDialogBuilder builder) {

		titleRes = builder.titleRes;
		messageRes = builder.messageRes;
		positiveRes = builder.positiveRes;
		title = builder.title;
		message = builder.message;
		positiveText = builder.positiveText;
		listener = builder.listener;
		cancelable = builder.cancelable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		applyBuilder((OkDialogBuilder) getArguments().getSerializable("builder"));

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

		if (positiveRes != 0) {
			// With a null listener the button still works and simply closes the dialog.
			builder.setNeutralButton(positiveRes, listener);
		} else if (!TextUtils.isEmpty(positiveText)) {
			builder.setNeutralButton(positiveText, listener);
		} else {
			builder.setNeutralButton(R.string.ok, listener);
		}

		builder.setCancelable(cancelable);
		setCancelable(cancelable);
		return builder.create();
	}

	public static class OkDialogBuilder implements Serializable {

		private int titleRes, messageRes, positiveRes;
		private String title, positiveText;
		private CharSequence message;
		/**
		 * The listener is transient, so a builder rebuilt from serialization has no listener.
		 */
		private transient DialogInterface.OnClickListener listener;
		/**
		 * This defaults to false, and applyBuilder overwrites the fragment's default of true, so
		 * the dialog is cancelable only after setCancelable(true) is called.
		 */
		private boolean cancelable;

		public OkDialogBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public OkDialogBuilder setMessageRes(int messageRes) {
			this.messageRes = messageRes;
			return this;
		}

		public OkDialogBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public OkDialogBuilder setListener(DialogInterface.OnClickListener listener) {
			this.listener = listener;
			return this;
		}

		public OkDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			OkDialogFragment frag = new OkDialogFragment();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			frag.setArguments(b);
			frag.show(manager, tag);
		}
	}

}
