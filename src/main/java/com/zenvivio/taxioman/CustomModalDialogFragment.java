/*
 * Reads its argument bundle only when the dialog is created, so the arguments must be set before
 * show(). The dialog has a single positive button, whose handler first calls back a listening host
 * and then may finish that host.
 */
package com.zenvivio.taxioman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

//-- Shows the "Message" argument; its button tells the host and, with "Close" "true", finishes it
public class CustomModalDialogFragment extends DialogFragment {
	public interface NoticeDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setMessage(args.getString("Message"))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Activity host = getActivity();
						if (host instanceof NoticeDialogListener) {
							((NoticeDialogListener) host).onDialogPositiveClick(CustomModalDialogFragment.this);
						}
						// Only the exact string "true" finishes the host; "false", any other value
						// or a missing key leaves it open.
						if ("true".equals(args.getString("Close"))) {
							host.finish();
						}
					}
				})
				.create();
	}
}
