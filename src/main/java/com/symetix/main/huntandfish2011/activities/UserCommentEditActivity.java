/*
 * Edits the text of a comment on a barcode, both received as Serializable extras. Save copies the
 * typed text onto the barcode and writes it to Profile.barcodeDbHelper. It then passes the barcode
 * string and text to Profile.upsertLead and finishes with RESULT_OK. The returned "comment" extra
 * is a new Comment built from the original commentator and the new text.
 */
package com.symetix.main.huntandfish2011.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.neoprofilelib.Profile;

public class UserCommentEditActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editcomment);

		final Comment comment = (Comment) getIntent().getExtras().getSerializable("comment");
		final Barcode barcode = (Barcode) getIntent().getExtras().getSerializable("barcode");

		EditText editTextView = (EditText) findViewById(R.id.edit_comment);
		editTextView.setText(comment.getComment());
		
		findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The outer EditText variable is not final, so the anonymous listener looks the
				// view up again.
				EditText editTextView = (EditText) findViewById(R.id.edit_comment);
				barcode.setComment(editTextView.getText().toString());
				// Writes the local database copy before Profile.upsertLead receives the same
				// barcode string and comment text.
				Profile.barcodeDbHelper.update(barcode, false);
				Profile.upsertLead(barcode.getBarcode(), null, barcode.getComment());
				
				Intent intent = new Intent();
				// The caller reads only this extra. It holds the new text with the comment's
				// commentator.
				intent.putExtra("comment", new Comment(comment.getCommentator(), barcode.getComment(), true));
				// Only Save sets RESULT_OK; leaving by back gives the caller RESULT_CANCELED and
				// no data.
				setResult(RESULT_OK, intent);
				finish();
			}
		});		
		
	}

}
