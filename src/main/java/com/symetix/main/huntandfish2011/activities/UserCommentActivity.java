/*
 * Shows a single comment and its commentator for a barcode, both passed as Serializable extras. An
 * owner can open UserCommentEditActivity with request code 1. When that returns RESULT_OK,
 * onActivityResult swaps in the returned comment, copies its text onto the held barcode and
 * redraws both text views. The ad image is bound at creation and again on each regain of focus.
 */
package com.symetix.main.huntandfish2011.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.Comment;

public class UserCommentActivity extends Activity {

	// Kept in fields so that an edit returned in onActivityResult reaches the next edit.
	private Comment comment;
	private Barcode barcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usercomment);
		
		// Both "comment" and "barcode" extras are required; a missing one would fail on first use
		// below.
		comment = (Comment) getIntent().getExtras().getSerializable("comment");
		barcode = (Barcode) getIntent().getExtras().getSerializable("barcode");
		
		TextView commentatorTextView = (TextView) findViewById(R.id.text_user_name);
		commentatorTextView.setText(comment.getCommentator());

		TextView commentTextView = (TextView) findViewById(R.id.text_comment);
		commentTextView.setText(comment.getComment());

		// Only author can edit comment
		if (!comment.getIsOwner())
			findViewById(R.id.llEditComment).setVisibility(View.GONE);
			
		// The listener is attached even for non-owners; a GONE view receives no clicks, so only
		// owners reach the editor.
		findViewById(R.id.llEditComment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
		          Intent intent = new Intent(UserCommentActivity.this, UserCommentEditActivity.class);
		          intent.putExtra("comment", comment);
		          intent.putExtra("barcode", barcode);
		          // Request code 1 is not checked in onActivityResult; only the result code
		          // decides.
		          startActivityForResult(intent, 1);
			}
		});		

		ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);
		AdsSpinner.setAdView(advertiseImage, this);
		AdsSpinner.updateAdView();
		advertiseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AdsSpinner.activateAd();
			}
		});		

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Rebinds the shared ad view, since other screens point AdsSpinner at their own image
		// while they have focus.
		if (hasFocus) {
			ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(advertiseImage, this);
			AdsSpinner.updateAdView();
			advertiseImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AdsSpinner.activateAd();
				}
			});		
		}
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Backing out of the editor yields RESULT_CANCELED, leaving the shown comment and the held
		// barcode unchanged.
		if (resultCode == RESULT_OK) {
			comment = (Comment) data.getExtras().getSerializable("comment");
			// The database was already updated by the editor; this keeps the in-memory barcode in
			// step so a later edit starts from the new text.
			barcode.setComment(comment.getComment());
			
			TextView commentatorTextView = (TextView) findViewById(R.id.text_user_name);
			commentatorTextView.setText(comment.getCommentator());

			TextView commentTextView = (TextView) findViewById(R.id.text_comment);
			commentTextView.setText(comment.getComment());

		}
	}		

}
