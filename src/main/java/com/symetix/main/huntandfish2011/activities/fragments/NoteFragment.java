/*
 * Edits the note attached to one favorite, identified by the id and FavoriteType name passed as
 * arguments. onCreateView fills the text field with any existing note, focuses it and forces the
 * soft keyboard open. onBackPressed saves the current text through Profile.addToNotes and hides
 * the keyboard. Saving happens only on back, so leaving the screen any other way does not store
 * the text.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteFragment extends StackableFragment {

	public static String ARG_NOTE = "note";
	public static String ARG_ID = "id";
	public static String ARG_TYPE = "viewType";

	private String note = null;
	private FavoriteType favoriteType;
	private Long id;
	/**
	 * Kept from onCreateView because onBackPressed needs the same EditText and window token.
	 */
	private View myview = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey(ARG_NOTE)) {
				note = args.getString(ARG_NOTE);
				Log.d("FRAGMENT", "NoteFragment note: " + note);
			}
			if (args.containsKey(ARG_TYPE)) {
				// The type is passed as an enum constant name, and valueOf throws
				// IllegalArgumentException if the string matches no constant.
				favoriteType = FavoriteType.valueOf(args.getString(ARG_TYPE));
			}
			if (args.containsKey(ARG_ID)) {
				// Left null when no id argument is given, and passed to addToNotes unchanged.
				id = args.getLong(ARG_ID);
			}

		}
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		stacker.meCurrent( this );

		myview=inflater.inflate(R.layout.note_fragment,container,false);
		
		JSONObject analyticsProperties = null;
		try {
			analyticsProperties = new JSONObject();
			analyticsProperties.put( "screen", "Note" );
		} catch (JSONException e) {
			// Shouldn't happen, ignoring.
		}

		EditText et = (EditText)myview.findViewById(R.id.note_edit);
		if(note != null){
			et.setText(note);	
		}
				
			et.requestFocus();
				getActivity();
				((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

		return myview;

	}

	@Override
	public boolean onBackPressed() {
		Log.d("MY", "KEYCODE_BACK");
		EditText et = (EditText)myview.findViewById(R.id.note_edit);
		// Stores the edited text, which may be empty, under the id and type read in onCreate.
		Profile.addToNotes(id,favoriteType,et.getText().toString());
		getActivity();
		((InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE)).
				hideSoftInputFromWindow(myview.getWindowToken(), 0);
		return false;
	}

}
