/*
 * Lists all scanned barcodes for the active scan zone in two sections, synced and unsynced, with a
 * total count in the header. Both lists are rebuilt from Profile.barcodeDbHelper on every resume
 * and on each sync refresh, which is posted to the UI thread. The activity is registered as a
 * SynchListener only while its window has focus. Tapping a row opens UserActivity with that
 * barcode.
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
import com.symetix.main.huntandfish2011.activities.adapters.BarcodeListAdapter;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;

import java.util.ArrayList;

public class UsersActivity extends Activity implements SynchListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users);

		findViewById(R.id.image_scanner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});		

		findViewById(R.id.image_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Restarts the background sync; updated rows arrive through refresh() while this
				// window has focus.
				Profile.restartSynch();
			}
		});		

		ImageView advertiseImage = (ImageView) findViewById(R.id.advertise_img);
		// Binds the ad image here and again on each regain of focus, since other screens bind
		// their own image through the same static calls.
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
		
		// Sync callbacks are received only while focused, so screens opened from this one don't
		// trigger rebuilds of this hidden list.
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

		// Rebuilding on each resume shows changes made on other screens, such as comment edits or
		// new sync results.
		localRefresh();
	}		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}	
	
	@Override
	public void startedSynch() {
	}

	
	@Override
	public void finishedSynch() {
	}
	

	@Override
	public void refresh() {
		// Posts the rebuild to the UI thread, because views may only be changed there.
		runOnUiThread(new Runnable() {
			public void run() {			
				localRefresh();
			}
		});		
	}
	
	/**
	 * Queries both lists for the active scan zone, fills each non-empty section and hides each
	 * empty one, then sets the header to the sum; 2 synced and 3 unsynced show both sections and
	 * "5".
	 */
	private void localRefresh() {
		Log.d("MY", "Called refresh user list");
		LinearLayout synchedUsersList = (LinearLayout) findViewById(R.id.synched_users_list);
		// Cleared here as well as in fillList because fillList runs only for non-empty lists;
		// otherwise old rows would remain inside a hidden section.
		synchedUsersList.removeAllViews();
		LinearLayout nonSynchedUsersList = (LinearLayout) findViewById(R.id.non_synched_users_list);
		nonSynchedUsersList.removeAllViews();
		
		ArrayList<Barcode> synchedBarcodeList = Profile.barcodeDbHelper.getAllSynched(Profile.getActiveScanZone());
		ArrayList<Barcode> nonSynchedBarcodeList = Profile.barcodeDbHelper.getAllUnsynched(Profile.getActiveScanZone());
		
		LinearLayout synchedLayout = (LinearLayout) findViewById(R.id.llSyncUsers);		
		if (synchedBarcodeList.size() > 0){
			final BarcodeListAdapter synchedAdapter = new BarcodeListAdapter(this, synchedBarcodeList);
			fillList(synchedUsersList, synchedAdapter);
			synchedLayout.setVisibility(LinearLayout.VISIBLE);
		}
		else	
			synchedLayout.setVisibility(LinearLayout.GONE);
		
		LinearLayout nonSynchedLayout = (LinearLayout) findViewById(R.id.llUnSyncUsers);
		if (nonSynchedBarcodeList.size() > 0) {
			final BarcodeListAdapter nonSynchedAdapter = new BarcodeListAdapter(this, nonSynchedBarcodeList);
			fillList(nonSynchedUsersList, nonSynchedAdapter);
			nonSynchedLayout.setVisibility(LinearLayout.VISIBLE);
		}	
		else
			nonSynchedLayout.setVisibility(LinearLayout.GONE);
		
		TextView users_count = (TextView)findViewById(R.id.text_header_users_count);
		users_count.setText(Integer.toString(synchedBarcodeList.size() + nonSynchedBarcodeList.size()));
	}	
	
	/**
	 * Adds one row per adapter item, without spacer views, after clearing the layout so a repeated
	 * call does not duplicate rows.
	 */
	private void fillList(LinearLayout layout, final BarcodeListAdapter adapter) {
		layout.removeAllViews();
		for (int i=0; i<adapter.getCount(); i++) {
			LinearLayout listItem = (LinearLayout)adapter.getView(i, null, null);
			layout.addView(listItem);
			
			listItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The adapter must tag each row with its position under R.id.text_barcode; the
					// position indexes the adapter captured for this list, so the synced and
					// unsynced sections each resolve their own items.
					int selectedPos = (Integer)view.getTag(R.id.text_barcode);
					Barcode barcode = adapter.getItem(selectedPos);
					
					Intent intent = new Intent(UsersActivity.this, UserActivity.class);
					intent.putExtra("barcode", barcode);
					startActivity(intent);
				}
			});			
		}
	}

}
