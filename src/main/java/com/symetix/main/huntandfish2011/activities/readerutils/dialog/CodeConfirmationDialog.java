/*
 * Shows a scanned code in a dialog with Save and Cancel buttons, plus an optional Code parameters
 * button, and passes the user's choice back to a listener. The constructor inflates the layout,
 * finds the web view and fills the title, buttons and HTML body through setStrings. The dialog
 * registers itself as the listener for every button, so each button dismisses it and then reports
 * the same Code to the matching callback. The Back key goes through the Cancel button too.
 */
package com.symetix.main.huntandfish2011.activities.readerutils.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.readerutils.SoftwareWebView;

import de.neom.neoreadersdk.Code;

public class CodeConfirmationDialog extends TransparentDialog implements
		TransparentDialog.OnButtonClickListener {

	/**
	 * Receives the user's decision about the scanned code.
	 */
	public interface OnCodeConfirmationDialogListener {
		public void onCodeOpen(Code code);
		public void onCodeCancel(Code code);
		public void onCodeParameters(Code code);
	}

	private View v;

	private OnCodeConfirmationDialogListener listener;
	private Code code;

    private SoftwareWebView wvCode;

    /**
     * Decides whether the neutral button exists, so onNeutralButtonClicked can only fire when this
     * was true at construction.
     */
    private boolean showCodeParser;

	public CodeConfirmationDialog(Context context, Code code, OnCodeConfirmationDialogListener listener, boolean showCodeParser) {
		super(context);
		this.code = code;
		this.listener = listener;
		this.showCodeParser = showCodeParser;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.code_confirmation_dialog, null);

        // The layout must declare this view as a SoftwareWebView; any other WebView type makes the
        // cast throw.
        wvCode = (SoftwareWebView) v.findViewById(R.id.code_confirmation_dialog_WebViewCode);

        wvCode.setBackgroundColor(100);

        this.setView(v);

		// Must run after code and showCodeParser are assigned above, because it reads both.
		setStrings();

		setIcon(R.drawable.ic_launcher);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void setStrings() {
		String title = code.getTitle();
		// A title that is missing or just repeats the code text falls back to the word Code.
		if (title == null || title.equals(code.toString()))
			title = "Code";
		setTitle(title);

		setButton(BUTTON_POSITIVE, "Save", this);
        if (showCodeParser == true) {
            setButton(BUTTON_NEUTRAL, "Code parameters", this);
        }
		setButton(BUTTON_NEGATIVE, "Cancel", this);

		// Html.toHtml escapes markup characters, so the code text renders literally inside the
		// black font wrapper. Loaded as plain data, so '%' and '#' in the code stay as they are.
		SpannableString spannedCode = new SpannableString(code.toString());
		CharSequence charSeqCode = Html.toHtml(spannedCode);
		wvCode.loadDataWithBaseURL(null, "<font color=\"black\">" + charSeqCode + "</font>", "text/html", "utf-8", null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Camera and Search presses are consumed so they cannot reach the default dialog handling
		// while it is open.
		if (keyCode == KeyEvent.KEYCODE_CAMERA)
			return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is routed through the Cancel button so the listener gets onCodeCancel instead
			// of a silent dismiss; the negative button always exists because setStrings adds it
			// unconditionally.
			Button cancel = getButton(BUTTON_NEGATIVE);
			cancel.performClick();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPositiveButtonClicked() {
		// Dismisses first, then notifies; a null listener means the dialog just closes.
		dismiss();
		if (listener != null)
			listener.onCodeOpen(code);
	}

	@Override
	public void onNegativeButtonClicked() {
		dismiss();
		if (listener != null)
			listener.onCodeCancel(code);
	}

	@Override
	public void onNeutralButtonClicked() {
		dismiss();
		if (listener != null)
			listener.onCodeParameters(code);
	}

}
