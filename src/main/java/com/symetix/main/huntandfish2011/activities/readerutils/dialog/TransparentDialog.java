/*
 * Alert dialog helper that routes any of its three buttons to a single listener interface instead
 * of one click listener per button.
 */
package com.symetix.main.huntandfish2011.activities.readerutils.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Alert dialog whose buttons report to one OnButtonClickListener.
 */
public class TransparentDialog extends AlertDialog {

	public interface OnButtonClickListener {
		void onPositiveButtonClicked();
		void onNegativeButtonClicked();
		void onNeutralButtonClicked();
	}

	public TransparentDialog(Context context) {
		super(context);
	}

	public void setButton(int whichButton, CharSequence text, final OnButtonClickListener listener) {
		// One wrapper is made per call and dispatches on the which value, so the same listener can
		// be set on several buttons and gets the method matching the pressed one; any other which
		// value is ignored.
		setButton(whichButton, text, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == BUTTON_POSITIVE) {
					listener.onPositiveButtonClicked();
				} else if (which == BUTTON_NEGATIVE) {
					listener.onNegativeButtonClicked();
				} else if (which == BUTTON_NEUTRAL) {
					listener.onNeutralButtonClicked();
				}
			}
		});
	}
}
