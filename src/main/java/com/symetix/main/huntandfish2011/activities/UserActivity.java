/*
 * Shows one scanned barcode's contact card and its comments, opened with a Serializable "barcode"
 * extra. The intent's copy draws the first screen. After that, onResume and sync refreshes reload
 * the barcode from Profile.barcodeDbHelper by its string and the active scan zone. Unsynced
 * barcodes show only the raw code, while synced ones fill the vcard fields. The activity is
 * registered as a SynchListener only while its window has focus. Tapping a comment row opens
 * UserCommentActivity with that comment and the barcode.
 */
package com.symetix.main.huntandfish2011.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.adapters.UserCommentsListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;
import com.symetix.neoapplib.barcode.Comment;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;

public class UserActivity extends Activity implements SynchListener{
	/**
	 * Lookup key for reloading the barcode from the database; the intent's object is used only for
	 * the first render.
	 */
	private String mBarcodeString;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);

		findViewById(R.id.image_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restarts the background sync; new data comes back through refresh() while this
				// window has focus.
				Profile.restartSynch();
			}
		});

		// Requires a "barcode" extra; getExtras returns null when the intent carries none, and
		// this line would then throw.
		Barcode barcode = (Barcode) getIntent().getExtras().getSerializable("barcode");
		mBarcodeString = barcode.getBarcode();
		updateBarcodeData(barcode);
		
		ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);
		// The same static AdsSpinner calls are made by the other screens with their own image, so
		// onWindowFocusChanged binds this view again on every regain of focus.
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
		
		// Sync callbacks are received only while focused, so a screen on top of this one stops the
		// updates until focus returns.
		if (hasFocus) {
			Profile.addSynchListener(this);
			
			ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);
			AdsSpinner.setAdView(advertiseImage, this);
			AdsSpinner.updateAdView();
			advertiseImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AdsSpinner.activateAd();
				}
			});		
			
		} else {
			Profile.removeSynchListener(this);
		}
			
	}	
		
	@Override
	protected void onResume() {
		super.onResume();

		// Reloading by string and scan zone picks up edits saved to the database by the comment
		// editor before returning here.
		Barcode barcode = Profile.barcodeDbHelper.getByBarcode(mBarcodeString, Profile.getActiveScanZone());
		updateBarcodeData(barcode);
	}

	@Override
	public void startedSynch() {
	}

	@Override
	public void finishedSynch() {
	}

	@Override
	public void refresh() {
		Log.d("MY", "Called refresh user info");
		runOnUiThread(new Runnable() {
			public void run() {
				Barcode barcode = Profile.barcodeDbHelper.getByBarcode(mBarcodeString, Profile.getActiveScanZone());
				updateBarcodeData(barcode);								
			}
		});				
	}
	
	private void updateBarcodeData(final Barcode barcode) {
		Log.d("MY", "Called in ui thread");
		// A synched value of 0 shows just the barcode string; any other value fills the full card
		// from getDataInfo.
		if (barcode.getSynched() == 0)
			fillFormWithUnsynchedData(barcode);
		else
			fillFormWithSynchedData(barcode);
		
		// Rows are built by hand into a LinearLayout, cleared first so repeated refreshes don't
		// pile up. Each row is followed by an empty layout with 10 px bottom padding as a spacer,
		// so 3 comments add 6 child views.
		final UserCommentsListAdapter adapter = new UserCommentsListAdapter(this, barcode.getComments());
		LinearLayout commentsList = (LinearLayout) findViewById(R.id.llCommentsList);
		commentsList.removeAllViews();
		for (int i=0; i<adapter.getCount(); i++) {
			LinearLayout listItem = (LinearLayout)adapter.getView(i, null, null);
			commentsList.addView(listItem);
			LinearLayout layout = new LinearLayout(this);
			layout.setPadding(0, 0, 0, 10);
			commentsList.addView( layout );
			
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position comes from a tag the adapter must set under R.id.llComments in
					// getView; it indexes the adapter captured for this refresh.
					int selectedPos = (Integer)view.getTag(R.id.llComments);
					Comment comment = adapter.getItem(selectedPos);
					
					Intent intent = new Intent(UserActivity.this, UserCommentActivity.class);
					intent.putExtra("comment", comment);
					intent.putExtra("barcode", barcode);
					startActivity(intent);
				}
			});			
		}	

		// Requests a redraw of the info section after its texts and rows were replaced.
		findViewById(R.id.user_info).invalidate();
	}
	
	private void fillFormWithSynchedData(Barcode barcode) {
		BarcodeDataInfo vcardInfo = barcode.getDataInfo();

		TextView userNameTextView = (TextView) findViewById(R.id.text_user_name);
		userNameTextView.setText(vcardInfo.getFullName().toUpperCase());

		TextView companyTextView = (TextView) findViewById(R.id.text_company_value);
		companyTextView.setText(vcardInfo.getCompany());

		TextView positionTextView = (TextView) findViewById(R.id.text_position_value);
		positionTextView.setText(vcardInfo.getPosition());

		TextView phoneTextView = (TextView) findViewById(R.id.text_phone_value);
		phoneTextView.setText(vcardInfo.getPhone());

		TextView emailTextView = (TextView) findViewById(R.id.text_email_value);
		emailTextView.setText(vcardInfo.getEmail());

		TextView addressTextView = (TextView) findViewById(R.id.text_address_value);
		addressTextView.setText(vcardInfo.getAddress());
	}
	
	/**
	 * Only the name line is set; the other card fields keep whatever text they already held.
	 */
	private void fillFormWithUnsynchedData(Barcode barcode) {
		
		TextView userNameTextView = (TextView) findViewById(R.id.text_user_name);
		userNameTextView.setText(barcode.getBarcode());

	}	

}
