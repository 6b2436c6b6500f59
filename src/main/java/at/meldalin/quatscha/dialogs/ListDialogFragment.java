/*
 * Shows a list dialog in one of three modes: a multi-choice list with checkboxes, a single-choice
 * list with one item preselected, or a plain list of items. The nested builder is serialized into
 * the fragment arguments by show, and onCreateDialog copies it into the fragment's fields before
 * building the AlertDialog. In multi-choice mode the final checked states go to a ListCallback
 * when the neutral button is pressed. In the other modes taps go to the builder's item listener.
 * The listeners and the callback are transient, so they are absent whenever the builder comes back
 * from serialization.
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

public class ListDialogFragment extends DialogFragment {

	private int titleRes, negativeRes;
	/**
	 * -1 selects plain-list mode; an index of 0 or more selects single-choice mode with that item
	 * preselected.
	 */
	private int selectedIndex = -1;
	private String title, negativeText;
	private String[] items;
	private boolean cancelable = true;
	private boolean multiChoice;
	private boolean[] checkedStates;
	private DialogInterface.OnClickListener confirmListener;
	private DialogInterface.OnClickListener itemListener;
	private ListDialogFragment.ListCallback callback;

	public interface ListCallback {
		public void onSelected(boolean[] checkedStates);
	}

	public ListDialogFragment() {

	}

	private void applyBuilder(
			ListDialogFragment.ListDialogBuilder builder) {
		// If the builder is missing, every field keeps its default, which gives a plain list with
		// no items.
		if (builder != null) {
			titleRes = builder.titleRes;
			negativeRes= builder.negativeRes;;
			title = builder.title;
			items = builder.items;
			negativeText= builder.negativeText;;
			cancelable = builder.cancelable;
			multiChoice = builder.multiChoice;
			checkedStates = builder.checkedStates;
			selectedIndex =builder.selectedIndex;;
			confirmListener =builder.confirmListener;
			itemListener = builder.itemListener;
			callback = builder.callback;
		}
	}

	@Override
	public void onDestroyView() {
		AppLog.info("destroyView");
		// For a retained instance, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	public static class ListDialogBuilder implements Serializable {

		public ListDialogBuilder() {

		}

		private static final long serialVersionUID = -6594471546136781731L;
		private int titleRes, negativeRes;
		private int selectedIndex = -1;
		private String title, negativeText;
		private String[] items;
		/**
		 * This defaults to false, and applyBuilder overwrites the fragment's default of true, so
		 * the dialog is not cancelable unless setCancelable(true) is called.
		 */
		private boolean cancelable;
		private boolean multiChoice;
		private boolean[] checkedStates;
		private transient DialogInterface.OnClickListener confirmListener;
		private transient DialogInterface.OnClickListener itemListener;
		private transient ListCallback callback;

		public ListDialogBuilder setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		public ListDialogBuilder setNegativeRes(int negativeRes) {
			this.negativeRes = negativeRes;
			return this;
		}

		public ListDialogBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public ListDialogBuilder setItems(String[] items) {
			this.items = items;
			return this;
		}

		public ListDialogBuilder setItemListener(DialogInterface.OnClickListener itemListener) {
			this.itemListener = itemListener;
			return this;
		}

		public ListDialogBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		/**
		 * Switches to multi-choice mode, which takes precedence over any selected index;
		 * checkedStates needs one entry per item.
		 */
		public ListDialogBuilder setMultiChoice(boolean[] checkedStates, ListCallback callback) {
			this.multiChoice = true;
			this.checkedStates = checkedStates;
			this.callback = callback;
			return this;
		}

		public ListDialogBuilder setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
			return this;
		}

		public void show(android.support.v4.app.FragmentManager manager, String tag) {
			ListDialogFragment frag = new ListDialogFragment();
			Bundle b = new Bundle();
			b.putSerializable("builder", this);
			frag.setArguments(b);
			frag.show(manager, tag);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		applyBuilder((ListDialogFragment.ListDialogBuilder) getArguments().getSerializable(
				"builder"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (titleRes != 0) {
			builder.setTitle(titleRes);
		} else if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}

		if (multiChoice) {
			builder.setMultiChoiceItems(items, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// Toggles are written straight into checkedStates, the same array the callback
					// receives, so it holds the latest state when the button is pressed.
					checkedStates[which] = isChecked;
				}
			});

			// Replaces any confirm listener carried by the builder, which makes the neutral button
			// the confirm action in this mode.
			confirmListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (callback != null)
						callback.onSelected(checkedStates);
				}
			};

		} else {
			if (selectedIndex >= 0) {
				// Example: items {a, b, c} with selectedIndex 1 shows three radio rows with b
				// checked. Tapping any row calls the item listener with that row's index and then
				// closes the dialog.
				builder.setSingleChoiceItems(items, selectedIndex, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// itemListener is null once the dialog is restored from saved state. Tapping
						// an item does not close a single-choice list on its own, hence the explicit dismiss.
						if (itemListener != null)
							itemListener.onClick(dialog, which);
						dismiss();
					}
				});
			} else {
				// A plain list closes on a tap by itself; with a null itemListener the tap just
				// closes the dialog without reporting anything.
				builder.setItems(items, itemListener);
			}
		}

		if (negativeRes != 0) {
			// The only button is neutral. Outside multi-choice mode, confirmListener is whatever
			// the builder carried, and the button closes the dialog either way.
			builder.setNeutralButton(negativeRes, confirmListener);
		} else if (!TextUtils.isEmpty(negativeText)) {
			builder.setNeutralButton(negativeText, confirmListener);
		} else {
			builder.setNeutralButton(R.string.cancel, confirmListener);
		}

		builder.setCancelable(cancelable);
		setCancelable(cancelable);

		return builder.create();
	}
}
