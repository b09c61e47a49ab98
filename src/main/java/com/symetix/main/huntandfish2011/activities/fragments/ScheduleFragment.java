/*
 * Shows a day-by-day event schedule. onCreateView reads the distinct day_filter values from
 * ev_dates, narrowed by the inherited theme ids in filters, turns them into a row of equally wide
 * day buttons, and feeds a ScheduleFilter-backed ListUniAdapter that lists the events of the
 * selected day. The steps run in the order initFilter, initViews, fillData, updateUI, because the
 * header, the buttons and the filter read days, daysFormated and sch_filters, and fillData needs
 * listView. currentDayIndex is the shared selection: a day-button click changes it and calls
 * applyDayFilter, which re-queries the days and narrows the filter to that day. Tapping an event
 * row opens a WebviewFragment with the column-2 values of all cursor rows.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.ScheduleFilter;
import com.symetix.main.huntandfish2011.activities.filters.ScheduleQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleFragment extends ModuleFragment {

    /**
     * Raw day_filter strings in query order; rebuilt by initFilter and again by every
     * applyDayFilter call.
     */
    private List<String> days = new ArrayList<String>();
    /**
     * One display pair per entry of days at the same index: day of month and full month name. A
     * day that fails to parse gets an empty pair, so the indices stay aligned with days and the
     * buttons.
     */
    private List<Pair<String, String>> daysFormated = new ArrayList<Pair<String, String>>();
    /**
     * Column-to-values pairs handed to the ScheduleFilter constructor in fillData; initFilter
     * fills it, and each applyDayFilter call appends one more day_filter pair with the days it
     * found.
     */
    private List<Pair<String, List<Object>>> sch_filters;
    private ListUniAdapter schedule_adapter;

    private List<View> dayButtons = new ArrayList<View>();

    private ListView listView;

    /**
     * Static, so the filter is reachable without this instance; fillData replaces it each time the
     * view is created.
     */
    public static ScheduleFilter schedule_filter;

    /**
     * Active filter passed to schedule_filter: the selected day under day_filter and the theme ids
     * under ev_themes.th_id.
     */
    private List<Pair<String, List<String>>> dayFilter;

    /**
     * Selected index into days, daysFormated and dayButtons; as an instance field it survives a
     * recreated view, so the same day stays selected.
     */
    private int currentDayIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        stacker.meCurrent(this);
        View rootView = inflater.inflate(R.layout.activity_schedule, container, false);


        JSONObject loc = new JSONObject();
        try {
            loc.put("screen", "Schedule");

        } catch (JSONException e) {

        }

        Log.d("SCHEDULE", "Schedule");

        // initViews needs days for the header and daysFormated for the buttons, fillData needs
        // listView from initViews, and updateUI checks currentDayIndex against the days just
        // loaded.
        initFilter();
        initViews(rootView, inflater);
        fillData();
        updateUI();

        // The ad image is handed to AdsSpinner, and a tap activates the current ad.
        ImageView adView = (ImageView) rootView.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        return rootView;
    }



    /**
     * A selected button shows its background view and white text; an unselected one hides it as
     * GONE, so it takes no space, and uses checked_color for day and month.
     */
    private void highlightDayButton(View button, boolean highlight)
    {
        View bgView = button.findViewById(R.id.date_button_bg);

        if(highlight)
        {
            bgView.setVisibility(View.VISIBLE);
        }
        else
        {
            bgView.setVisibility(View.GONE);
        }


        int color = ContextCompat.getColor(getActivity(), R.color.whitecolor);

        if(!highlight)
        {
            color = ContextCompat.getColor(getActivity(), R.color.checked_color);
        }

        TextView tv = (TextView)button.findViewById(R.id.date);
        tv.setTextColor(color);

        tv = (TextView)button.findViewById(R.id.month);
        tv.setTextColor(color);
    }


    private void initViews(View view, LayoutInflater inflater)
    {


        listView = (ListView)view.findViewById(R.id.list);
        Log.d("SCHEDULE", "listView " + listView);
        // The header is added only when there are days; ItemClickListener uses the same
        // days.size() test to shift the tapped position by one, so the two checks must stay in
        // step.
        if(days.size() > 0)
        {

            listView.addHeaderView(inflater.inflate(R.layout.schedule_header, null, false));
        }

        for(String day: days)
        {
            Log.d("SCHEDULE", "GOT DAY: " + day);
        }



        Log.d("SCHEDULE", "dayButtons: " + dayButtons.size());
        // dayButtons outlives the view, so buttons from an earlier onCreateView are detached from
        // their old parent before the list is cleared.
        if(dayButtons.size() > 0) {

            Log.d("SCHEDULE", "parent: " + (LinearLayout) dayButtons.get(0).getParent());
            LinearLayout ll = (LinearLayout) dayButtons.get(0).getParent();
            if(ll != null) {
                ll.removeAllViews();
            }
        }
        dayButtons.clear();




        final LinearLayout holder = (LinearLayout)view.findViewById(R.id.day_buttons);


        // The holder's width is zero until layout, so the buttons are built in a one-shot global
        // layout listener instead of here.
        holder.forceLayout();

        final LayoutInflater finalInflater = inflater;
        holder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int globalWidth = holder.getWidth();
                // Removed at once so the buttons are added on the first layout pass only; adding
                // them lays the holder out again, which would otherwise fire this listener again.
                holder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // one equally wide button per day, once the holder's width is known
                if(daysFormated.size() > 0)
                {
                    // Integer split: a 1080-pixel holder with 4 days gives 270-pixel buttons; 1000
                    // pixels with 3 days gives 333 each, leaving 1 pixel unused.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(globalWidth / daysFormated.size(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    int id = 0;
                    for(Pair<String, String> day: daysFormated)
                    {
                        Log.d("SCHEDULE", "GOT FORMATTED DAY: " + day.key + " : " + day.value + " : " + globalWidth + " : " + globalWidth / daysFormated.size());

                        View v = finalInflater.inflate(R.layout.schedule_button, null, false);
                        TextView tv = (TextView)v.findViewById(R.id.date);
                        tv.setText(day.key);

                        tv = (TextView)v.findViewById(R.id.month);
                        tv.setText(day.value);

                        holder.addView(v, lp);
                        // The tag is the button's index, which matches its position in days and
                        // dayButtons, and the click handler reads it back.
                        v.setTag(Integer.valueOf(id));

                        if(id == currentDayIndex)
                        {
                            highlightDayButton(v, true);
                        }

                        id++;


                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("MY", "DAY BUTTON CLICKED: " + v.getTag());

                                // Walks every button so that only the one whose index equals the
                                // tag is highlighted; currentDayIndex is set before applyDayFilter
                                // because that method reads it to pick the day.
                                int id = ((Integer)v.getTag()).intValue();
                                int n = 0;
                                boolean highlight;

                                for(View b: dayButtons)
                                {
                                    highlight = false;

                                    if(n == id)
                                    {
                                        highlight = true;
                                    }

                                    Log.d("MY", "DAY BUTTON CLICKED: " + v.getTag() + " " + highlight);
                                    highlightDayButton(b, highlight);

                                    if(highlight)
                                    {
                                        currentDayIndex = n;
                                        applyDayFilter();
                                    }


                                    n++;
                                }


                            }
                        });
                        dayButtons.add(v);

                    }
                }
                else
                {
                    // With no days there are no buttons, so the strip is hidden; updateUI shows
                    // the no-schedule dialog in that case.
                    holder.setVisibility(View.GONE);
                }


            }
        });



    }



    private void initFilter()
    {


        // A fresh list on each call, so pairs from an earlier view are not carried into the new
        // ScheduleFilter.
        sch_filters = new ArrayList<Pair<String, List<Object>>>();

        days.clear();

        String where_opt = "";

        // Each inherited theme id becomes an OR term, e.g. ids 3 and 7 give WHERE
        // theme_to_ev.th_id = 3 OR theme_to_ev.th_id = 7; with none, no WHERE is added and all
        // date rows count. The same ids, as Long, form the ev_themes.th_id filter.
        if(filters != null && filters.length > 0) {
            List<Object> num_list = new ArrayList<Object>();

            for (int i = 0; i < filters.length; i++) {
                num_list.add(Long.valueOf(filters[i]));
                String opt = "theme_to_ev.th_id = " + filters[i];

                if (where_opt.isEmpty()) {
                    where_opt = "WHERE " + opt;
                } else {
                    where_opt += " OR " + opt;
                }

            }

            sch_filters.add(new Pair<String, List<Object>>("ev_themes.th_id", num_list));
        }

        // The LEFT JOIN keeps dates whose event has no theme row when no WHERE is added; the
        // distinct values, sorted, set the order of the days and the buttons.
        SQLiteCursor c = Profile.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " + where_opt + " ORDER BY sort");
        // No rows leaves days empty and adds no day_filter pair.
        if (c.moveToFirst()) {
            days.add(c.getString(0));
            List<Object> num_list = new ArrayList<Object>();
            num_list.add(c.getString(0));
            while(c.moveToNext())
            {
                days.add(c.getString(0));
                num_list.add(c.getString(0));
            }
            sch_filters.add(new Pair<String, List<Object>>("day_filter", num_list));

        }
        c.close();



        // Day strings are read as month.day.year and written out as the two-digit day and the full
        // month name in the default locale.
        SimpleDateFormat inFormat = new SimpleDateFormat("MM.dd.yyyy");
        SimpleDateFormat outFormat1 = new SimpleDateFormat("dd");
        SimpleDateFormat outFormat2 = new SimpleDateFormat("MMMM");

        Date d;
        daysFormated.clear();
        for(String day: days)
        {
            try {
                d = inFormat.parse(day);
                daysFormated.add(new Pair<String, String>(outFormat1.format(d), outFormat2.format(d)));
            } catch (ParseException e) {
                daysFormated.add(new Pair<String, String>("", ""));
                e.printStackTrace();
            }

        }

    }


    private void fillData()
    {
        // The filter must exist before applyDayFilter, which calls setFilter on it; the query
        // generator and the database source are attached after that call.
        schedule_filter = new ScheduleFilter(sch_filters);
        applyDayFilter();
        schedule_filter.setQueryGenerator(new ScheduleQueryGenerator());
        schedule_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);
        schedule_adapter = new ListUniAdapter();


        // Two row kinds: event rows bound from the named cursor columns to their views, and
        // separator rows showing a title and a count.
        ListUniParams[] uniParams = new ListUniParams[]{
                new ListUniParams(R.id.list_item_schedule_part2,
                        new String[]{"time", "now_text", "title", "added", "note", "color", "pav_id"},
                        new int[]{R.id.list_item_schedule_part2_tv_time, R.id.list_item_schedule_part2_tv_now, R.id.list_item_schedule_part2_tv_title, R.id.list_item_schedule_checkbox, R.id.list_item_event_note, R.id.list_item_event_color, R.id.list_item_schedule_part2_pav_id},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.BOOL_TO_CHECKBOX_STATE, DataSetType.BOOL_TO_VISIBILITY, DataSetType.INT_TO_BGCOLOR, DataSetType.STRING_TO_TEXTVIEW_SIMPLE},
                        new ISetterCallback[]{null, null, null, new ISetterCallback() {
                            // Checkbox callback: objs[0] is read as the event id and objs[1] as
                            // the new checked state, which adds the event to, or removes it from,
                            // the EVENT favorites.
                            @Override
                            public void callback(DataSetType type, Object[] objs) {
                                if ((Boolean) objs[1]){
                                    Profile.addToFavorites((Long) objs[0], FavoriteType.EVENT);
                                } else {
                                    Profile.removeFromFavorites((Long) objs[0], FavoriteType.EVENT);
                                }
                            }
                        }, null, null, null}),
                new ListUniParams(R.id.list_item_schedule_part1,
                        new String[]{"title", "sepCounter"},
                        new int[]{R.id.separator_schedule_name, R.id.separator_schedule_count},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT},
                        new ISetterCallback[]{null, null},
                        new IStringDataMonade[]{null, null},
                        new IBackgroundResourceCallback() {
                            @Override
                            public void setBackground(View view, boolean isEmptyBackground, boolean isDefaultBackground, boolean isFullWidthBG, boolean isColored) {
                            }
                        })};

        schedule_adapter.init("_sep", 2, "", "", getActivity(), R.layout.list_item_schedule, uniParams, 0, true, null);
        // The adapter is registered as the filter's listener before refresh, so it receives the
        // first result.
        schedule_filter.setFilterListener(schedule_adapter);

        // Refresh errors are only printed, and the adapter is attached to the list regardless.
        try {
            schedule_filter.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listView.setAdapter(schedule_adapter);
        listView.setOnItemClickListener(new ItemClickListener());

    }


    private void applyDayFilter()
    {

        // Re-queries the days with the same theme WHERE clause as initFilter, so days reflects the
        // database at the time of the click.
        days.clear();

        Log.d("MY", "SCHEDULE MODULE FILTER: " + filters);
        String where_opt = "";

        List<String> ds = new ArrayList<String>();
        // A raw list, so the Long theme ids can sit in a pair typed List<String> below.
        List num_list = new ArrayList<Object>();
        if(filters != null && filters.length > 0) {


            for (int i = 0; i < filters.length; i++) {
                num_list.add(Long.valueOf(filters[i]));
                String opt = "theme_to_ev.th_id = " + filters[i];

                if (where_opt.isEmpty()) {
                    where_opt = "WHERE " + opt;
                } else {
                    where_opt += " OR " + opt;
                }

            }
        }

        SQLiteCursor c = Profile.myDbHelper.select("SELECT distinct(day_filter) as sort FROM ev_dates LEFT JOIN theme_to_ev ON theme_to_ev.ev_id = ev_dates.ev_id " + where_opt + " ORDER BY sort");
        if (c.moveToFirst()) {
            days.add(c.getString(0));
            List<Object> num_list2 = new ArrayList<Object>();
            num_list2.add(c.getString(0));
            while(c.moveToNext())
            {
                days.add(c.getString(0));
                num_list2.add(c.getString(0));
            }
            sch_filters.add(new Pair<String, List<Object>>("day_filter", num_list2));

        }
        c.close();


        // only the currently selected day goes into the filter
        int i = 0;
        // With days [a, b, c] and index 1, ds becomes [b]; if currentDayIndex is past the end of
        // days, ds stays empty.
        for(String day: days)
        {
            if(i == currentDayIndex)
            {
                ds.add(days.get(i));
            }
            i++;
        }


        dayFilter = new ArrayList<Pair<String, List<String>>>();
        dayFilter.add(new Pair<String, List<String>>("day_filter", ds));
        dayFilter.add(new Pair<String, List<String>>("ev_themes.th_id", num_list));


        // Replaces the active filter and applies it; failures are only printed to the stack trace.
        schedule_filter.setFilter(dayFilter);
        try {
            schedule_filter.applyFilters();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void updateUI()
    {
        // currentDayIndex starts at 0, so this normally means no days were found. The dialog
        // cannot be cancelled with back and closes through OK.
        if(currentDayIndex >= daysFormated.size())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.noschedule)
                    .setMessage(R.string.schedulelater)
                    .setCancelable(false)
                    .setNegativeButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }






    /**
     * Does nothing here, and neither do the sync, login and data callbacks below.
     */
    @Override
    public void refresh() {

    }


    @Override
    public void startedSynch() {

    }


    @Override
    public void finishedSynch() {

    }


    @Override
    public void updateLoginState() {

    }


    @Override
    public void dataRefresh() {
    }




    private void showSchedule() {

    }
    /**
     * Opens the tapped event in a WebviewFragment pushed onto the stacker.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
            StackableFragment d = new WebviewFragment();
            // Collects column 2 of every adapter cursor row; this array and the tapped index let
            // the WebviewFragment locate the event among the others.
            int positions[] = new int [schedule_adapter.cursor.getCount()];

            if (schedule_adapter.cursor.moveToFirst()){
                int i = 0;
                do{
                    positions[i++] = schedule_adapter.cursor.getInt(2);
                } while(schedule_adapter.cursor.moveToNext());
            }


            if(days.size() > 0)
            {
                // Removes the header offset: with a header, list position 1 is cursor row 0.
                pos--;
            }

            // the list header has no entry of its own
            if(pos < 0)
            {
                return;
            }

            int _id = positions[pos];


            Bundle b = new Bundle();
            b.putInt(WebviewFragment.ARG_POS, pos);
            b.putIntArray(WebviewFragment.ARG_POSITIONS, positions);
            // Pages load from files under data/html/ev in the current map directory.
            b.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/ev");
            b.putString(WebviewFragment.ARG_TYPE, FavoriteType.EVENT.toString());
            d.setArguments(b);
            stacker.addFragmentToStack(d, DrawerLayoutFragment.EVENT_INFO_SCREEN, getResources().getText(R.string.eventactivity_header_text).toString());
        }
    }
}
