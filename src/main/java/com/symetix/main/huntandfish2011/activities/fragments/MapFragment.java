/*
 * Hosts the location map and acts as the IMapIniter that MapManager calls back while loading. A
 * load starts in onCreate or onResume unless initingMap shows one is running. preInitMap shows a
 * progress dialog and initMapUI builds the floor buttons. postInitMap hides the dialog, jumps to a
 * requested point, bolds the current floor and clears the flag. onPause and onDestroy detach the
 * map data, so a later resume loads it again. The database callbacks supply company rows for a map
 * point, and picking one pushes its HTML description through the stacker.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.mapmodel.FloarInfo;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neomapplib.controls.GL2JNIView;
import com.symetix.neomapplib.data.IMapIniter;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MapFragment extends ModuleFragment implements IMapIniter {
	private ProgressDialog initMapDialog;
	private MapManager mapManager;
	/**
	 * The inflated layout, set in onCreateView; postInitMap and initMapUI read the floor strip
	 * from it, so they need onCreateView to have run first.
	 */
	private View v = null;

	/**
	 * Set true when a load starts and cleared only in postInitMap, so onCreate followed by
	 * onResume starts one load, not two.
	 */
	private AtomicBoolean initingMap = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!initingMap.get()) {
			initingMap.set(true);
			mapManager = MapManager.getInstance(MapFragment.this);
			mapManager.addTopParameter();
			String lid = MainActivity.LocationId();

			// The location id with the selected language appended: location "5" with language "en"
			// gives "5en". load_map receives both forms.
			String newLocaledId = getLocaledLocID(lid);


			MapManager.load_map(lid, newLocaledId);
		}
	}

	@Override
	public void onResume() {
		super.onResume();


		if (!initingMap.get()) {
			initingMap.set(true);
			mapManager = MapManager.getInstance(this);
			mapManager.addTopParameter();
			String lid = MainActivity.LocationId();
			String newLocaledId = getLocaledLocID(lid);


			MapManager.load_map(lid, newLocaledId);
		}


	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("MAP", "ON DESTROY");
		MapManager.detachMapData();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("MAP", "ON PAUSE");
		// Detaching on every pause pairs with the reload in onResume, which runs once the previous
		// load has reached postInitMap.
		MapManager.detachMapData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		stacker.meCurrent(this);
		v = inflater.inflate(R.layout.activity_map, container, false);
		JSONObject properties = new JSONObject();
		try {
			properties.put("screen", "Map");
		} catch (JSONException jsone) {
		}



		GL2JNIView mapGLVeiw = ((GL2JNIView) v.findViewById(R.id.loc_map));
		mapGLVeiw.setOnTouchListener(mapGLVeiw.getTouchListender());

		return v;
	}

	@Override
	public void preInitMap(Context ctx) {
		Log.d("MAP", "preInitMap");
		this.initMapDialog = new ProgressDialog(ctx);
		initMapDialog.setMessage(getResources().getText(
				R.string.preparemap));
		initMapDialog.setIndeterminate(true);
		// Cancelable, so Back closes it; cancelling also leaves the map screen, through the
		// stacker when there is one and through onBackPressed otherwise.
		initMapDialog.setCancelable(true);

		// A RuntimeException from show, such as WindowManager.BadTokenException when the window is
		// gone, is swallowed, so the load goes on without a dialog and without the cancel
		// listener.
		try {
			initMapDialog.show();
			initMapDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface arg0) {

							if (stacker != null) {
								stacker.removeLastFragment();
							} else {
								onBackPressed();
							}
						}

					});
		} catch (RuntimeException e) {

		}
	}

	@Override
	public void postInitMap(Context ctx, String locationId) {
		if (initMapDialog != null && initMapDialog.isShowing()) {
			initMapDialog.dismiss();
		}
		// Only an Integer other than -1 triggers goToDest; null, -1 or any other type leaves the
		// view where it is.
		Object value = mapManager.getParameter("showOnMapId");
		if (value != null && value instanceof Integer) {
			int poisId = (int) value;
			if (poisId != -1) {
				MapManager.goToDest(poisId);
			}
		}

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.ln_floors);

		for (int i = 0; i < ll.getChildCount(); i++) {
			// Floor buttons carry id 1000 plus floor number, so when the current floor is 2, the
			// child with id 1002 turns bold and the others turn normal.
			if (((LinearLayout)ll.getChildAt(i)).getId() - 1000 == MapManager.getCurrentFloorNum())
			{
				((TextView)((LinearLayout)ll.getChildAt(i)).getChildAt(0)).setTypeface(null, Typeface.BOLD);
			}
			else
				((TextView)((LinearLayout)ll.getChildAt(i)).getChildAt(0)).setTypeface(null, Typeface.NORMAL);
		}

		Log.d("MAP", "INITING MAP FALSE " + this);
		// Cleared last, after the UI is updated, which lets the next onCreate or onResume start a
		// new load.
		initingMap.set(false);
	}

	@Override
	public void initMapUI(final FloarInfo[] floars) {
		Log.d("MAP", "initMapUI: " + floars.length);



		// Views may only be changed on the UI thread, so the work is posted there; this lets
		// MapManager call in from a loader thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout ll = (LinearLayout) v.findViewById(R.id.ln_floors);
				ll.removeAllViews();

				// One floor or none hides the strip; two or more show one button per floor.
				if (floars.length > 1) {
					ll.setVisibility(View.VISIBLE);

					LayoutInflater mInflater = LayoutInflater.from(v.getContext());

					for (int i = 0; i < floars.length; i++) {
						LinearLayout fl = (LinearLayout) mInflater.inflate(R.layout.activity_map_floor_button, null, false);
						// floor buttons carry ids 1000 + floor number
						fl.setId(1000 + floars[i].num);
						((TextView)fl.getChildAt(0)).setText(floars[i].name);
						ll.addView(fl);
						Log.d("MAP", "initMapUI: " + floars[i].name + " " + floars[i].num);

						fl.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								// Only ids 1000 to 1019, that is floors 0 to 19, switch floors;
								// tapping the button with id 1003 switches to floor 3 and makes
								// its label the only bold one.
								if (arg0.getId() >= 1000 && arg0.getId() < 1020) {
									MapManager.switchFloor(arg0.getId() - 1000);
									LinearLayout ll = (LinearLayout) v.findViewById(R.id.ln_floors);

									for (int i = 0; i < ll.getChildCount(); i++) {
										((TextView)((LinearLayout)ll.getChildAt(i)).getChildAt(0)).setTypeface(null, Typeface.NORMAL);
									}
									((TextView)((LinearLayout)arg0).getChildAt(0)).setTypeface(null, Typeface.BOLD);
								}
							}
						});
					}
				} else
					ll.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public Context getCtx() {
		return getActivity();
	}

	@Override
	public void dialogandexit(String message) {

		// The title and text come from resources, and the dialog cannot be cancelled, so OK is the
		// only way out. OK closes the progress dialog and leaves the screen the same way a cancel
		// does.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity());
		alertDialogBuilder
				.setTitle(R.string.noexpoplan)
				.setMessage(R.string.expoplanlater)
				.setCancelable(false)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                                if (initMapDialog != null && initMapDialog.isShowing()) {
                                    initMapDialog.dismiss();
                                }
                                if (stacker != null) {
                                    stacker.removeLastFragment();
                                } else {
                                    onBackPressed();
                                }
                            }
                        }

				);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();

	}

	@Override
	public SQLiteCursor companyInfoByDest(int dest_id) {
		// The first column is aliased _id because the cursor-backed list in openMapPoisList needs
		// a column of that name. Column 1 is the company name and column 2 the pavilion's main
		// name, for rows whose pavilion has this dest_id.
		String query = "SELECT pc.comp_id as _id, companies.name as c_name, p.main_name as main_name FROM pav_to_comp as pc"
				+ " LEFT JOIN pavilions as p ON p.name_id = pc.pav_name_id AND p.location_id = pc.location_id"
				+ " LEFT JOIN companies ON companies.comp_id = pc.comp_id where p.dest_id = " + String.valueOf(dest_id);


		return Profile.myDbHelper.select(query);
	}

	@Override
	public void openMapPoisList(final SQLiteCursor cursor) {
		Log.d("MY", "TRY OPEN POIS LIST");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Выберите компанию:");

		cursor.moveToFirst();

		// Checked item -1 means no row starts selected; labels come from the c_name column.
		builder.setSingleChoiceItems(cursor, -1, "c_name", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row's position in the list, so the cursor is moved there before
				// column 0 (the company id) and column 1 are read.
				cursor.moveToPosition(which);
				int compId = cursor.getInt(0);
				String c_name = cursor.getString(1);
				Log.d("MAP", which + " " + compId);
				showCompanyDescription(c_name, compId);
				// Cancelling dismisses the dialog, and the dismiss listener closes the cursor, so
				// the row is read before this call.
				dialog.cancel();
			}
		});

		// The list's cursor is closed once the dialog is gone, whether a company was picked or not.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cursor.close();
			}
		});
		builder.show();
	}

	@Override
	public void openPoiInfo(SQLiteCursor cursor) {
		Log.d("MY", "TRY OPEN POI INFO");

		// Reads the current row without moving the cursor, so the caller must position it on a row
		// in companyInfoByDest's column order.
		int comp_id = cursor.getInt(0);
		String c_name = cursor.getString(1);
		showCompanyDescription(c_name, comp_id);
	}

	protected String getLocaledLocID(String locId)
	{
		return locId + DataSettings.getSelectedLanguage();
	}

	private void showCompanyDescription(String c_name, int comp_id) {
		int pos = 0;

		int[] poses = { comp_id };
		StackableFragment newfragment = new WebviewFragment();
		Bundle bundle = new Bundle();
		// The page list holds only this company, at position 0; ARG_PREFIX points at the html
		// folder under the current map directory.
		bundle.putInt(WebviewFragment.ARG_POS, pos);
		bundle.putIntArray(WebviewFragment.ARG_POSITIONS, poses);
		bundle.putString(WebviewFragment.ARG_PREFIX, "file:///"
				+ MainActivity.currentMapDir() + "/data/html/");

		String screen = DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN;
		String name = getActivity().getResources().getText(
				R.string.companyactivity_header_text).toString();
		bundle.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY
				.toString());

		// Without a stacker nothing is pushed, and the pick has no visible effect.
		if (stacker != null) {
			newfragment.setArguments(bundle);
			stacker.addFragmentToStack(newfragment, screen, name);
		}
	}

	@Override
	public void dataRefresh() {

	}

	@Override
	public void finishedSynch() {

	}

	@Override
	public void refresh() {

	}

	@Override
	public void startedSynch() {

	}

	@Override
	public void updateLoginState() {

	}
}
