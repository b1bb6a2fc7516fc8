package com.jalnetia.resmd.regulatory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks the user a yes/no question and hands the answer to a {@link PositiveNegativeListener}.
 * The dialog cannot be cancelled, so one of the two buttons always answers.
 */
public class AskUserDialogFragment extends DialogFragment {

	private static final String ICON = "icon";
	private static final String MESSAGE = "message";
	private static final String POSITIVE_TEXT = "positiveText";
	private static final String NEGATIVE_TEXT = "negativeText";

	/**
	 * Not Parcelable, so it is kept here rather than in the arguments, and the fragment is retained
	 * so that a re-created activity still hands the answer to it.
	 */
	private PositiveNegativeListener listener;

	public static AskUserDialogFragment newInstance(int iconResId, int messageResId,
			int positiveTextResId, int negativeTextResId, PositiveNegativeListener listener) {
		AskUserDialogFragment fragment = new AskUserDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ICON, iconResId);
		args.putInt(MESSAGE, messageResId);
		args.putInt(POSITIVE_TEXT, positiveTextResId);
		args.putInt(NEGATIVE_TEXT, negativeTextResId);
		fragment.setArguments(args);
		fragment.listener = listener;
		fragment.setCancelable(false);
		fragment.setRetainInstance(true);
		return fragment;
	}

	/**
	 * The retained dialog is dismissed with the old activity's view. Its dismiss message would
	 * arrive once the re-created activity has shown it again, and remove the fragment.
	 */
	@Override
	public void onDestroyView() {
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setIcon(args.getInt(ICON))
				.setMessage(args.getInt(MESSAGE))
				.setPositiveButton(args.getInt(POSITIVE_TEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.doPositiveClick();
					}
				})
				.setNegativeButton(args.getInt(NEGATIVE_TEXT), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.doNegativeClick();
					}
				})
				.create();
	}
}
