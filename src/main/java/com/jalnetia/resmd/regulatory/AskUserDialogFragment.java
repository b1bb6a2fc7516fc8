package com.jalnetia.resmd.regulatory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A yes/no question with an icon; the answer goes to the listener. It cannot be cancelled.
 */
public class AskUserDialogFragment extends DialogFragment {
	private static final String ICON = "icon";
	private static final String MESSAGE = "message";
	private static final String POSITIVE = "positive";
	private static final String NEGATIVE = "negative";

	/** Not parcelable, so kept in the instance rather than in the arguments. */
	private PositiveNegativeListener listener;

	public static AskUserDialogFragment newInstance(int iconResId, int messageResId, int positiveTextResId,
			int negativeTextResId, PositiveNegativeListener listener) {
		AskUserDialogFragment fragment = new AskUserDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ICON, iconResId);
		args.putInt(MESSAGE, messageResId);
		args.putInt(POSITIVE, positiveTextResId);
		args.putInt(NEGATIVE, negativeTextResId);
		fragment.setArguments(args);
		fragment.listener = listener;
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setIcon(args.getInt(ICON))
				.setMessage(args.getInt(MESSAGE))
				.setPositiveButton(args.getInt(POSITIVE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.doPositiveClick();
					}
				})
				.setNegativeButton(args.getInt(NEGATIVE), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.doNegativeClick();
					}
				})
				.create();
	}
}
