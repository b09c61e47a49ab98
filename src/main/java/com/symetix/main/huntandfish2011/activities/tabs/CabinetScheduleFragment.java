/*
 * Shows the user's event schedule as a list inside a parent FavoritesFragment, with an ad image in
 * the same layout. When the view is created, initFilter reads the distinct day and theme values
 * from the ev_dates table into filter groups and builds a CabinetScheduleFilter over them. It then
 * wires that filter to a ListUniAdapter and fills the adapter through applyFilters. Tapping a row
 * collects the event ids from the adapter's cursor and pushes a WebviewFragment onto the parent's
 * stack. The filter sits in a static field, so the most recently built one replaces it for every
 * reader.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.CabinetScheduleFilter;
import com.symetix.main.huntandfish2011.activities.filters.CabinetScheduleQueryGenerator;
import com.symetix.main.huntandfish2011.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.huntandfish2011.activities.fragments.FavoritesFragment;
import com.symetix.main.huntandfish2011.activities.fragments.StackableFragment;
import com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class CabinetScheduleFragment extends Fragment {
	/**
	 * Static and public, so it is shared by all instances; each successful initFilter call
	 * overwrites it with a filter bound to that instance's adapter.
	 */
	public static CabinetScheduleFilter schedule_filter;

	private ListView listView;
    /**
     * Raw day_filter values in query order; daysFormated holds their display form at the same
     * index, with an empty string where a value could not be parsed.
     */
    private List<String> days = new ArrayList<>();
    private List<String> daysFormated = new ArrayList<>();
	private ListUniAdapter schedule_adapter;
    /**
     * Filter groups as (column name, options) pairs, where each option is a Pair of a value and 0;
     * a group is added only when its query returns at least one row.
     */
    private List<Pair<String,List<Object>>> sch_filters;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The list is filled during view creation, because initFilter runs before the ad image is set
	 * up and before the view is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.activity_catalog, container, false);
		
		// The list view must be found before initFilter, which attaches the adapter and the click
		// listener to it.
		listView = (ListView)v.findViewById(R.id.list);
		
		initFilter();

        // The ad image is registered with AdsSpinner and refreshed, and a tap on it calls
        // activateAd.
        ImageView im = (ImageView)v.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(im, getActivity());
        AdsSpinner.updateAdView();
        im.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });
		return v;
	}
	
	private void initFilter() {
        // initialization of schedule filter (and adapter)
        sch_filters = new ArrayList<Pair<String,List<Object>>>();

        // day filter init
        SQLiteCursor c = Profile.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates ORDER BY sort");
        // The first row is read outside the loop because moveToFirst has already positioned the
        // cursor there; an empty table leaves days empty and adds no day group.
        if (c.moveToFirst()) // add days into filter list
        {
            days.add(c.getString(0));

            List<Object> dates = new ArrayList<>();
            dates.add(new Pair<String, Integer>(c.getString(0),0));
            while(c.moveToNext())
            {
                days.add(c.getString(0));
                dates.add(new Pair<String,Integer>(c.getString(0),0));
            }
            sch_filters.add(new Pair<String,List<Object>>("day_filter",dates));
        }
        c.close();

        // theme filter init
        SQLiteCursor cc = Profile.myDbHelper.select("SELECT distinct(theme_filter) as sort FROM ev_dates WHERE sort != '' ORDER BY sort");
        // Rows with an empty theme are excluded by the query, and the theme group is added only
        // when at least one theme remains.
        if(cc.moveToFirst())
        {
            List<Object> themes = new ArrayList<>();
            themes.add(new Pair<String,Integer>(cc.getString(0), 0));
            while(cc.moveToNext())
                themes.add(new Pair<String,Integer>(cc.getString(0), 0));
            sch_filters.add(new Pair<String,List<Object>>("theme_filter", themes));
        }
        cc.close();

        // Each day string is expected in MM.dd.yyyy form and is rewritten as weekday, day and
        // month name in the default locale; for example 05.14.2011 becomes Saturday, 14 May in an
        // English locale.
        DateFormat df_in = new SimpleDateFormat("MM.dd.yyyy");
        DateFormat df_out = new SimpleDateFormat("EEEE, dd MMMM");
        for (String sd : days)
        {
            try {
                String full_date = df_out.format(df_in.parse(sd));
                daysFormated.add(full_date);
            } catch (ParseException e) {
                // Adding an empty entry keeps daysFormated aligned index for index with days.
                daysFormated.add("");
                e.printStackTrace();
            }
        }

        // A constructor failure is only logged, and the static field then keeps whatever value it
        // held before.
        try{
            schedule_filter = new CabinetScheduleFilter(sch_filters);
        }catch(Exception e){
            e.printStackTrace();
        }
        // The query generator and database source are set before applyFilters, which needs them to
        // build and run the query.
        schedule_filter.setQueryGenerator(new CabinetScheduleQueryGenerator());
        schedule_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        // create adapter, filter will use it
        schedule_adapter = new ListUniAdapter();
        // The column, view id and DataSetType arrays in each ListUniParams are index-aligned. For
        // event rows, time and title go to text views, added sets the checkbox, note toggles
        // visibility and color sets the background. The second entry fills the day separator with
        // the day and its sepCounter.
        schedule_adapter.init("_sep",
                2,
                "",
                "",
                getActivity(),
                R.layout.list_item_schedule,
                new ListUniParams[] {
                        new ListUniParams(R.id.list_item_schedule_part2,
                                new String[] { "time", "title", "added", "note", "color" },
                                new int[] { R.id.list_item_schedule_part2_tv_time,
                                                R.id.list_item_schedule_part2_tv_title,
                                                R.id.list_item_schedule_checkbox,
                                                R.id.list_item_event_note,
                                                R.id.list_item_event_color },
                                new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                DataSetType.BOOL_TO_CHECKBOX_STATE,
                                                DataSetType.BOOL_TO_VISIBILITY,
                                                DataSetType.INT_TO_BGCOLOR },
                                new ISetterCallback[] { null, null, null, null, null }
                        ),
                        new ListUniParams(R.id.list_item_schedule_part1,
                                new String[] { "day", "sepCounter" },
                                new int[] { R.id.separator_schedule_name,
                                                R.id.separator_schedule_count },
                                new DataSetType[] { DataSetType.STRING_TO_CUTE_DATE,
                                                DataSetType.STRING_TO_TEXTVIEW_CNT }
                         )
                                 },
                0,
                true,
                null
        );

        // The adapter is registered as the listener before applyFilters, so the refreshed data
        // reaches it.
        schedule_filter.setFilterListener(schedule_adapter);
        try{
            schedule_filter.applyFilters(); // refresh adapter (update data)
        }catch(Exception e){
            e.printStackTrace();
        }
		listView.setAdapter(schedule_adapter);
		listView.setOnItemClickListener(new ItemClickListener());	
	}
	
	/**
	 * Opens the tapped event in a WebviewFragment, passing the tapped position together with the
	 * ids of every row in the adapter's current cursor.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
            // collect ids of all listed events
            int favorites[] = new int[schedule_adapter.cursor.getCount()];
            if (schedule_adapter.cursor.moveToFirst()) {
                int i = 0;
                do {
                    favorites[i] = schedule_adapter.cursor.getInt(2);
                    i++;
                } while (schedule_adapter.cursor.moveToNext());
            }

            // The getParentFragment cast below requires this fragment to be hosted inside a
            // FavoritesFragment; otherwise a tap throws ClassCastException.
            StackableFragment f = new WebviewFragment();
            Bundle args = new Bundle();
            args.putInt(WebviewFragment.ARG_POS, pos);
            args.putIntArray(WebviewFragment.ARG_POSITIONS, favorites);
            // Event pages are addressed under the current map directory's data/html folder with an
            // ev prefix.
            args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/ev");
            args.putString(WebviewFragment.ARG_TYPE, FavoriteType.EVENT.toString());
            f.setArguments(args);

            ((FavoritesFragment)getParentFragment()).addFragmentToStack(f, DrawerLayoutFragment.EVENT_INFO_SCREEN,
                    getResources().getText(R.string.eventactivity_header_text).toString());
		}
	}
}
