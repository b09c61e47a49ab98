/*
 * Shows the speakers list inside a parent FavoritesFragment, with the same ad image handling as
 * the schedule tab. initFilter builds a SpeakersFilter with no filter groups and gives it the
 * speakers query generator and the database. It binds that filter to a ListUniAdapter whose rows
 * show name, regaliums text, icon, a favorite checkbox and a note marker. Unchecking a row's
 * checkbox removes that speaker from the profile's favorites. Tapping a row collects speaker ids
 * from column 0 of the adapter's cursor and pushes a speaker WebviewFragment onto the parent's
 * stack.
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

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.CabinetSpeakersQueryGenerator;
import com.symetix.main.huntandfish2011.activities.filters.SpeakersFilter;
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

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CabinetSpeakersFragment extends StackableFragment {
	
	private ListView listView;
    /**
     * Stays null if the SpeakersFilter constructor throws, and initFilter then stops before any
     * adapter is created.
     */
    private SpeakersFilter speakers_filter;

    private ListUniAdapter speakers_adapter; // created in initFilter and used as the list adapter


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.activity_speakers, container, false);
		// Must be set before initFilter, which logs it and attaches the adapter and click listener
		// to it.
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

    /**
     * Runs in a fixed order: filter, query setup, adapter, listener and list binding, then refresh
     * to load the rows.
     */
    private void initFilter()
    {
        Log.d("SPEAKER", "INIT SPEAKER FILTERS: "+listView);
        // initialization of speakers filter (and adapter)
        List<Pair<String,List<Object>>> sch_filters = new ArrayList<Pair<String,List<Object>>>();

        try{
            speakers_filter = new SpeakersFilter(sch_filters);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Returning here leaves the list without an adapter or click listener, so the tab shows no
        // rows and taps do nothing.
        if (speakers_filter == null) return;

        // The generator and database source are set before refresh, which runs the query through
        // them.
        speakers_filter.setQueryGenerator(new CabinetSpeakersQueryGenerator());
        speakers_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        // create adapter, filter will use it
        speakers_adapter = new ListUniAdapter();
        // Column names, view ids and DataSetType values are index-aligned. icon appears twice, so
        // one value both sets the image and toggles the wrapper's visibility. Only the checkbox
        // slot has a setter callback. The second layout part has empty arrays and binds no data.
        // The image displayer is given the map's data/icons folder, the shared image loader and
        // EXACTLY scaling.
        speakers_adapter.init("_sep",
                                        0,
                                        "",
                                        "",
                                        getActivity(),
                                        R.layout.speaker_list_category_item,
                                        new ListUniParams[] {
                                            new ListUniParams(R.id.speaker_list_category_item1,
                                                    new String[] { "name",
                                                                   "regaliums",
                                                                   "icon",
                                                                   "icon",
                                                                   "added",
                                                                   "note" },
                                                    new int[] { R.id.speaker_name,
                                                                R.id.speaker_regaliums,
                                                                R.id.speaker_icon,
                                                                R.id.speaker_icon_wrapper,
                                                                R.id.list_item_speaker_checkbox,
                                                                R.id.list_item_speaker_note },
                                                    new DataSetType[] { DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                                        DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                                        DataSetType.STRING_TO_IMAGEVIEW_OR_GONE,
                                                                        DataSetType.BOOL_TO_VISIBILITY,
                                                                        DataSetType.BOOL_TO_CHECKBOX_STATE,
                                                                        DataSetType.BOOL_TO_VISIBILITY },
                                                    new ISetterCallback[] { null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new ISetterCallback() {
                                                                                @Override
                                                                                public void callback(DataSetType siutation,
                                                                                                     Object[] args) {
                                                                                    // args[0] is read as the speaker id (Long) and
                                                                                    // args[1] as the new checked state; only unchecking
                                                                                    // acts, and checking a box does nothing in this
                                                                                    // callback.
                                                                                    if (!((Boolean)args[1])) // if checkbox is unchecked, remove speaker from favorites
                                                                                    {
                                                                                        Profile.removeFromFavorites(((Long) args[0]),
                                                                                                FavoriteType.SPEAKER);
                                                                                    }
                                                                                    return;
                                                                                }
                                                                            },
                                                                            null }
                                            ),
                                            new ListUniParams(R.id.speaker_list_category_item2,
                                                    new String[] { },
                                                    new int[] { },
                                                    new DataSetType[] { }
                                            )
                                        },
                                        0,
                                        true,
                                        new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/",
                                                MainActivityTemplate.imageLoader,
                                                new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(),
                                                -1
                                        )
                    );

        // The listener, adapter and click handler are all attached before refresh, so the rows it
        // produces land in an adapter that the list already shows.
        speakers_filter.setFilterListener(speakers_adapter);
        listView.setAdapter(speakers_adapter);
		listView.setOnItemClickListener(new ItemClickListener() );
        try{
            Log.d("SPEAKER", "APPLY SPEAKER FILTERS");
            // Only IOException, JSONException and URISyntaxException are caught and logged; any
            // unchecked exception from refresh propagates out of onCreateView.
            speakers_filter.refresh(); // init table = apply filters
        } catch (IOException e){
            e.printStackTrace();
        } catch (JSONException e){
            e.printStackTrace();
        } catch (URISyntaxException e){
            e.printStackTrace();
        }
    }
	
	/**
	 * Follows the same flow as the schedule tab, but takes ids from column 0 and passes the
	 * speaker page prefix and the SPEAKER favorite type.
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // collect ids of all listed speakers
            int favorites[] = new int[speakers_adapter.cursor.getCount()];
            if (speakers_adapter.cursor.moveToFirst()) {
                int i = 0;
                do {
                    favorites[i] = speakers_adapter.cursor.getInt(0);
                    i++;
                } while (speakers_adapter.cursor.moveToNext());
            }

            int speakerId = favorites[pos];

            // The parent cast requires a FavoritesFragment host, and the new fragment is pushed
            // with SPEAKER_INFO_SCREEN and the speaker header title.
            StackableFragment f = new WebviewFragment();
            Bundle args = new Bundle();
            args.putInt(WebviewFragment.ARG_POS, pos);
            args.putIntArray(WebviewFragment.ARG_POSITIONS, favorites);
            args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/sp");
            args.putString(WebviewFragment.ARG_TYPE, FavoriteType.SPEAKER.toString());
            f.setArguments(args);

            ((FavoritesFragment)getParentFragment()).addFragmentToStack(f, DrawerLayoutFragment.SPEAKER_INFO_SCREEN,
                    getResources().getText(R.string.speakeractivity_header_text).toString());
        }
	}
}
