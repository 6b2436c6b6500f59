/*
 * Shows a confirmation dialog with positive and negative buttons and an optional neutral one, each
 * passing clicks to its own listener. The nested builder is serialized into the fragment arguments
 * by show, and onCreateDialog copies it back into the fragment's fields before building the
 * AlertDialog. A label comes from a resource id when it is non-zero, otherwise from text, and
 * otherwise from the app's Yes and No strings. The neutral button appears only when it has a
 * label. The message text and the listeners are transient in the builder, so a builder read back
 * from serialization brings only the resource-based message and the other non-transient settings.
 */
package at.meldalin.quatscha.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.common.AppLog;

import java.io.Serializable;

public class YesNoDialogFragment extends DialogFragment {

	private int titleRes, messageRes, positiveRes, negativeRes, neutralRes;
	private String title, positiveText, negativeText, neutralText;
	private CharSequence message;
	private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
	private boolean cancelable = true;

	private void applyBuilder(YesNoDialogBuilder builder) {
		AppLog.info("YND SETDATA " + builder);
		titleRes = builder.titleRes;
		messageRes = builder.messageRes;
		positiveRes = builder.positiveRes;
		negativeRes = builder.negativeRes;
		neutralRes = builder.neutralRes;
		title = builder.title;
		message = builder.message;
		positiveText = builder.positiveText;
		negativeText = builder.negativeText;
		neutralText = builder.neutralText;
		positiveListener = builder.positiveListener;
		negativeListener = builder.negativeListener;
		neutralListener = builder.neutralListener;
		cancelable = builder.cancelable;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AppLog.info("YND ONCREATEDIALOG");
		// The settings are reapplied from the builder in the arguments each time the dialog is
		// created.
		applyBuilder((YesNoDialogBuilder) getArguments().getSerializable("builder"));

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

		// A null listener still closes the dialog on click; the fallback chain only chooses the
		// label.
		if (positiveRes != 0) {
			builder.setPositiveButton(positiveRes, positiveListener);
		} else if (!TextUtils.isEmpty(positiveText)) {
			builder.setPositiveButton(positiveText, positiveListener);
		} else {
			builder.setPositiveButton(R.string.Yes, positiveListener);
		}

		if (negativeRes != 0) {
			builder.setNegativeButton(negativeRes, negativeListener);
		} else if (!TextUtils.isEmpty(negativeText)) {
			builder.setNegativeButton(negativeText, negativeListener);
		} else {
			builder.setNegativeButton(R.string.No, negativeListener);
		}

		// There is no default label here: without neutralRes or neutralText no neutral button is
		// added, even if a neutral listener is set.
		if (neutralRes != 0) {
			builder.setNeutralButton(neutralRes, neutralListener);
		} else if (!TextUtils.isEmpty(neutralText)) {
			builder.setNeutralButton(neutralText, neutralListener);
		}

		builder.setCancelable(cancelable);
		setCancelable(cancelable);
		return builder.create();
	}

	public static class YesNoDialogBuilder implements Serializable {

		private int titleRes, messageRes, positiveRes, negativeRes, neutralRes;
		private String title, positiveText, negativeText, neutralText;
		/**
		 * Transient: a message given as text is lost when the builder is serialized and read back,
		 * while a message set with setMessageRes is kept.
		 */
		private transient CharSequence message;
		private transient DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;
		/**
		 * Unless changed, the dialog can be dismissed by back press or an outside touch.
		 */
		private boolean cancelable = true;

		public YesNoDialogBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public YesNoDialogBuilder setMessageRes(int messageRes) {
			this.messageRes = messageRes;
			return this;
		}

		public YesNoDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public YesNoDialogBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public YesNoDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public YesNoDialogBuilder setPositiveRes(int positiveRes) {
			this.positiveRes = positiveRes;
			return this;
		}

		public YesNoDialogBuilder setNegativeRes(int negativeRes) {
			this.negativeRes = negativeRes;
			return this;
		}

		public YesNoDialogBuilder setPositiveText(String positiveText) {
			this.positiveText = positiveText;
			return this;
		}

		public YesNoDialogBuilder setNegativeText(String negativeText) {
			this.negativeText = negativeText;
			return this;
		}

		public YesNoDialogBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
			this.positiveListener = positiveListener;
			return this;
		}

		public YesNoDialogBuilder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
			this.negativeListener = negativeListener;
			return this;
		}

		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			YesNoDialogFragment frag = new YesNoDialogFragment();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			frag.setArguments(b);
			frag.show(manager, tag);
		}
	}

}
