/*
 * Shows a catalog of companies grouped under separator rows, with an ad banner above, and opens a
 * company's detail page when a row is tapped. onCreateView inflates the layout and calls
 * initFilter, which builds a CabinetCatalogFilter with no common filters, gives it a query
 * generator and the profile database helper, and sets up a ListUniAdapter with one row layout for
 * companies and one for separators. The adapter is registered as the filter listener before the
 * filters run, then bound to the list. A tap walks the adapter's cursor to collect every company
 * id and passes them, with the tapped company's index, to a WebviewFragment pushed onto the parent
 * FavoritesFragment's stack.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.CabinetCatalogFilter;
import com.symetix.main.huntandfish2011.activities.filters.CabinetCatalogQueryGenerator;
import com.symetix.main.huntandfish2011.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.huntandfish2011.activities.fragments.FavoritesFragment;
import com.symetix.main.huntandfish2011.activities.fragments.StackableFragment;
import com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class CabinetCatalogFragment extends Fragment {

	private ListView listView;

    /**
     * Static, so every instance of this fragment shares one filter, and each call to initFilter
     * replaces the one the last instance built.
     */
    public static CabinetCatalogFilter task_filter;

	private ListUniAdapter catalog_adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_catalog, container, false);

		// Must be assigned before initFilter, which sets the adapter and click listener on this
		// list.
		listView = (ListView) view.findViewById(R.id.list);

		initFilter();

        {
            ImageView advertiseImg = (ImageView) view.findViewById(R.id.advertise_img);

            // Binds the banner image to the shared ad rotator, refreshes it at once, and sends
            // taps on the image to the current ad.
            AdsSpinner.setAdView(advertiseImg, getActivity());

            AdsSpinner.updateAdView();

            advertiseImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdsSpinner.activateAd();
                }
            });
        }

		return view;
	}

    private void initFilter() {

        ArrayList<Pair<String, List<Object>>> commonFilters = new ArrayList<>();

		try {
			// If construction throws, the stack trace is printed and the next lines use whatever
			// task_filter already held.
			task_filter = new CabinetCatalogFilter(commonFilters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		task_filter.setQueryGenerator(new CabinetCatalogQueryGenerator(
				getActivity()));
		task_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);
		catalog_adapter = new ListUniAdapter();

		// Row layout item1 maps name, icon, added and note to a text view, an image loaded from
		// the current map directory's data/icons folder (with a placeholder), a checkbox state and
		// a visibility flag. Row layout item2 shows a separator's name and its sepCounter count.
		catalog_adapter.init(
				"_sep",
				3,
				"",
				"",
				getActivity(),
				R.layout.catalog_list_category_item,

				new ListUniParams[] {
						new ListUniParams(R.id.catalog_list_category_item1,
								new String[] { "name", "icon", "added", "note" }, new int[] {
										R.id.category_name, R.id.company_icon, R.id.list_item_category_checkbox, R.id.list_item_catalog_note },
								new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
										DataSetType.STRING_TO_IMAGEVIEW,
                                        DataSetType.BOOL_TO_CHECKBOX_STATE,
                                        DataSetType.BOOL_TO_VISIBILITY},
								new ISetterCallback[] { null, null, null, null }),
						new ListUniParams(R.id.catalog_list_category_item2,
								new String[] { "name", "sepCounter" }, new int[] {
										R.id.separator_category_name, R.id.separator_category_count },
								new DataSetType[] {
								DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
										DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT }) }, 0,
				true,
                new UniImageDisplayer(
                        MainActivity.currentMapDir() + "/data/icons/",
                        MainActivityTemplate.imageLoader,
                        new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .build(),
                        R.drawable.no_logo_placeholder));
		// Registered before applyFilters so the query results are delivered to the adapter.
		task_filter.setFilterListener(catalog_adapter);

		try {
			// A failure here is only logged, and the list then shows whatever rows the adapter
			// already holds.
			task_filter.applyFilters();
		} catch (Exception e) {
			e.printStackTrace();
		}

		listView.setAdapter(catalog_adapter);
		listView.setOnItemClickListener(new ItemClickListener());
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		public ItemClickListener() {}

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			
			// Starts at -1 so the first increment in the loop makes idR 0, matching list position
			// 0.
			int idR = -1;
			int newArg2 = -1;

			// Collect company ids, skipping separator rows (id == -1), and map the
			// clicked list position to its index among the companies
			catalog_adapter.cursor.moveToFirst();
			ArrayList<Integer> idlist = new ArrayList<Integer>();
			// do-while reads the first row before testing, which relies on the cursor having at
			// least one row, true whenever a row was tapped. Example: ids [-1, 5, 7, -1, 9] and
			// tapped position 4 give idlist [5, 7, 9] and newArg2 2. Tapping a separator leaves
			// newArg2 at -1.
			do {
				idR++;
				int id = catalog_adapter.cursor.getInt(3);
				if (id != -1) {
					idlist.add(id);
					if (arg2 == idR)
						newArg2 = idlist.size() - 1;
					Log.d("MY", "idlist: " + id);
				}
			} while (catalog_adapter.cursor.moveToNext());
			
			// Bundle stores ids only as a primitive int array, so the Integer list is unboxed one
			// by one.
			int[] arr = new int[idlist.size()];
			for (int i = 0; i < idlist.size(); i++)
				arr[i] = (int) idlist.get(i);
			Log.d("MY", "SELECTED: -1 : " + idlist.size() + " : " + newArg2);
			StackableFragment details = new WebviewFragment();
			Bundle args = new Bundle();
			// The detail screen receives every company id in list order, so it can move between
			// companies starting from the tapped one.
			args.putInt(WebviewFragment.ARG_POS, newArg2);
			args.putIntArray(WebviewFragment.ARG_POSITIONS, arr);
			// Detail pages are read as local HTML files under the current map directory's
			// data/html folder.
			args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");
            args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());
			details.setArguments(args);

			((FavoritesFragment) getParentFragment())
					.addFragmentToStack(details,
							 DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN,
                            getResources().getText(R.string.companyactivity_header_text).toString()
					);
		}
	}
}
