/*
 * Lists speakers from the local database in a categorized list and opens a speaker's page when a
 * row is tapped. initFilter builds a SpeakersFilter, attaches a ListUniAdapter as its listener and
 * calls refresh to load rows. Each row binds name, regaliums, an icon loaded from the map's icons
 * folder, a favorite checkbox and a note indicator. The checkbox callback adds or removes the
 * speaker from favorites, and a row tap passes every row's id plus the tapped position to a
 * WebviewFragment pushed on the stacker.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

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
import com.symetix.main.huntandfish2011.activities.filters.SpeakersFilter;
import com.symetix.main.huntandfish2011.activities.filters.SpeakersQueryGenerator;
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
import org.json.JSONObject;

public class SpeakersFragment extends ModuleFragment {

    /**
     * Its cursor is read on every tap to collect speaker ids.
     */
    private ListUniAdapter speakers_adapter;
    private ListView listView;

    private SpeakersFilter speakers_filter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("SPEAKER","ON CREATE VIEW SPEAKERS");

        // Needs the stacker to be set before the view is created.
        stacker.meCurrent(this);

        View rootView = inflater.inflate(R.layout.activity_speakers, container, false);

        try {
            JSONObject params = new JSONObject();
            params.put("screen", "Speakers");
        } catch (JSONException e) {
        }

        // Must be assigned before initFilter, which sets the adapter and click listener on it.
        listView = rootView.findViewById(R.id.list);

        initFilter();

        //set up AdView banner
        ImageView adView = rootView.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdsSpinner.activateAd();
            }
        });

        return rootView;
    }

    /**
     * Returns without creating the adapter if the filter constructor throws; otherwise the list is
     * populated by the final refresh call.
     */
    private void initFilter()
    {
        Log.d("SPEAKER","INIT SPEAKER FILTERS: "+listView);

        // Passes no log records, so the filter starts with no restrictions from them.
        List<Pair<String, List<Object>>> logrecs = new ArrayList<>();

        try {
            speakers_filter = new SpeakersFilter(logrecs);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (speakers_filter == null) return;
        speakers_filter.setQueryGenerator(new SpeakersQueryGenerator());
        speakers_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        speakers_adapter = new ListUniAdapter();
        // Uses a full speaker layout for item1 and an empty separator layout for item2; the icon
        // column drives both the image and the wrapper visibility.
        speakers_adapter.init("_sep",
                0,
                "", "",
                this.getActivity(),
                R.layout.speaker_list_category_item,
                new ListUniParams[] {
                        new ListUniParams(R.id.speaker_list_category_item1,
                                new String[]
                                        {
                                                "name",
                                                "regaliums",
                                                "icon",
                                                "icon",
                                                "added",
                                                "note"
                                        },
                                new int[]{
                                        R.id.speaker_name,
                                        R.id.speaker_regaliums,
                                        R.id.speaker_icon,
                                        R.id.speaker_icon_wrapper,
                                        R.id.list_item_speaker_checkbox,
                                        R.id.list_item_speaker_note
                                },
                                new DataSetType[]{
                                        DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_IMAGEVIEW_OR_GONE,
                                        DataSetType.BOOL_TO_VISIBILITY,
                                        DataSetType.BOOL_TO_CHECKBOX_STATE,
                                        DataSetType.BOOL_TO_VISIBILITY
                                },
                                new ISetterCallback[]{
                                        null,
                                        null,
                                        null,
                                        null,
                                        new ISetterCallback() {
                                            // Gets args[0] as the speaker id (a long) and args[1]
                                            // as the new checkbox state; checked adds to
                                            // favorites, unchecked removes.
                                            @Override
                                            public void callback(DataSetType dataType, Object[] args) {
                                                boolean status = (boolean) args[1];

                                                if( status )
                                                    Profile.addToFavorites((long) args[0], FavoriteType.SPEAKER);
                                                else
                                                    Profile.removeFromFavorites((long) args[0], FavoriteType.SPEAKER);

                                                Log.d("SPEAKER","SPEAKER STAR CLICKED");
                                            }
                                        },
                                        null
                                }

                        ),
                        new ListUniParams(R.id.speaker_list_category_item2,
                                new String[]{},
                                new int[]{},
                                new DataSetType[]{}
                                ),
                },
                0, // Just categorized view type
                true, //Hide empty categories
                new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/", MainActivityTemplate.imageLoader,
                        new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .build(), -1));


        // The adapter must be the filter's listener before refresh, or the loaded rows would not
        // reach the list.
        speakers_filter.setFilterListener(speakers_adapter);
        listView.setAdapter(speakers_adapter);

        listView.setOnItemClickListener(new ItemClickListener());

        try {
            Log.d("SPEAKER","APPLY SPEAKER FILTERS");
            // Refresh failures are only logged, leaving the list empty.
            speakers_filter.refresh();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void refresh() {
    }

    @Override
    public void updateLoginState() {
    }

    @Override
    public void startedSynch()
    {

    }

    @Override
    public void finishedSynch()
    {

    }

    @Override
    public void dataRefresh()
    {

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            // Builds one slot per cursor row, filling it from column 0, so objIds stays in cursor
            // order and an empty cursor leaves an empty array.
            int [] objIds = new int[speakers_adapter.cursor.getCount()];
            if(speakers_adapter.cursor.moveToFirst())
            {
                int cursorid = 0;
                do
                {
                    objIds[cursorid] = speakers_adapter.cursor.getInt(0);
                    cursorid++;
                }while (speakers_adapter.cursor.moveToNext());
            }

            int idfix = objIds[position];



            //Pass the speaker ids to a new fragment
            StackableFragment fragment = new WebviewFragment();
            Bundle args = new Bundle();
            // The tapped list position is passed directly as the index into objIds, since that
            // array holds every row in the same order.
            args.putInt(WebviewFragment.ARG_POS, position);
            args.putIntArray(WebviewFragment.ARG_POSITIONS, objIds);
            // Speaker pages live in the current map's html folder with an "sp" prefix.
            args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/"+"sp");
            args.putInt(WebviewFragment.ARG_TYPE, 2);
            args.putString(WebviewFragment.ARG_TYPE, FavoriteType.SPEAKER.toString());



            fragment.setArguments(args);

            // Pushes the speaker page using the event header text as its title.
            stacker.addFragmentToStack(fragment, DrawerLayoutFragment.SPEAKER_INFO_SCREEN, getResources().getText(R.string.eventactivity_header_text).toString());

        }

    }
}
