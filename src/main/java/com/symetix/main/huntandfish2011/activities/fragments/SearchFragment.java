/*
 * Shows a search screen that filters the local database by typed text and shows either a result
 * list, a prompt group or a no-results group. onCreateView wires the text field, then initFilter
 * builds a SearchFilter that queries Profile.myDbHelper and feeds a two-layout ListUniAdapter.
 * Each text change sets the filter string and applies it, and the adapter's refresh listener then
 * picks which of the three views is visible. Tapping a row gathers every id of the same row type
 * from the cursor and opens a WebviewFragment on the stacker, positioned at the tapped id.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.SearchFilter;
import com.symetix.main.huntandfish2011.activities.filters.SearchQueryGenerator;
import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.list.IUniAdapterRefreshListener;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen. It filters the local database by the typed text and switches between the result
 * list, a prompt group and a no-results group.
 */
public class SearchFragment extends ModuleFragment {

    /**
     * Registered as the filter's listener, so each applied filter refreshes its cursor, which the
     * click handler also reads by column.
     */
    private ListUniAdapter search_adapter;
    private ListView listView;
    private EditText searchText;

    /**
     * Stays null if its constructor throws, and the text watcher checks for that before using it.
     */
    private SearchFilter search_filter;

    /**
     * Shown when the trimmed query is empty.
     */
    private View promptGroup;
    /**
     * Shown when a non-empty query yields a cursor of two rows or fewer.
     */
    private View noResultsGroup;

    /**
     * The fragment argument holding the initial search string.
     */
    public static final String ARG_SEARCH = "search";
    /**
     * Null means no initial query was passed, which starts the screen in the prompt state instead
     * of the list state.
     */
    private String searchString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey(ARG_SEARCH)) searchString = args.getString(ARG_SEARCH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needs setStacker to have been called before the view is created, because stacker is
        // dereferenced here.
        stacker.meCurrent(this);

        View rootView = inflater.inflate(R.layout.activity_search, container, false);

        try {
            JSONObject params = new JSONObject();
            params.put("screen", "Search");
        } catch (JSONException e) {
        }

        // When no background path is set, or the file fails to decode, the layout's own background
        // stays in place.
        String bgFile = MainActivity.getBackgroundF();
        if (bgFile != null) {
            ImageView iv_bg = rootView.findViewById(R.id.search_bg);
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFile(bgFile, bmOptions);
            if( bitmap != null ) iv_bg.setImageBitmap(bitmap);
        }

        listView = rootView.findViewById(R.id.list);
        promptGroup = rootView.findViewById(R.id.text_layout1);
        noResultsGroup = rootView.findViewById(R.id.text_layout2);
        searchText = rootView.findViewById(R.id.search_text);
        // Returning false leaves the keyboard action to the field's default handling.
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Guards against text events that fire before initFilter has built the filter.
                if (search_filter == null) return;
                // Reads and trims the whole field text rather than using the Editable, so leading
                // or trailing spaces never reach the filter.
                String searchString = searchText.getText().toString().trim();

                search_filter.setFilter(searchString);
                try {
                    // Applying the filter refreshes the adapter, which in turn runs the refresh
                    // listener that sets view visibility.
                    search_filter.applyFilters();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject params = new JSONObject();
                    params.put("query", s);
                } catch (JSONException e) {
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // The watcher is already attached, so the setText inside initFilter fires
        // afterTextChanged, which returns early while search_filter is still null.
        initFilter();

        // With an initial query the list is shown right away and the filter applied; the refresh
        // listener may then switch to the no-results group.
        if( searchString != null )
        {
            listView.setVisibility(View.VISIBLE);
            promptGroup.setVisibility(View.GONE);
            noResultsGroup.setVisibility(View.GONE);
            search_filter.setFilter(searchString);
            try {
                search_filter.applyFilters();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            listView.setVisibility(View.GONE);
            promptGroup.setVisibility(View.VISIBLE);
            noResultsGroup.setVisibility(View.GONE);
        }

        //set up AdView banner
        ImageView adView = rootView.findViewById(R.id.advertise_img);
        // Points the shared ad spinner at this screen's banner image and refreshes it; a tap on
        // the banner activates the current ad.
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
     * Builds the filter and adapter and links them; it returns early, leaving the adapter unset,
     * if SearchFilter cannot be constructed.
     */
    private void initFilter()
    {
        // Copies the field into a local so a null argument becomes an empty string without
        // changing the stored value.
        String searchString = this.searchString;
        if( searchString == null ) searchString = "";

        searchText.setText(searchString);

        List<Pair<String, List<Object>>> logrecs = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        // The filter gets the query twice, as a single "search" record in logrecs and as a direct
        // argument.
        params.add(new Pair<Object, Object>(searchString, null));
        logrecs.add(new Pair<String, List<Object>>("search", params));
        try {
            search_filter = new SearchFilter(logrecs, searchString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (search_filter == null) return;
        search_filter.setQueryGenerator(new SearchQueryGenerator(getActivity()));
        search_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);

        search_adapter = new ListUniAdapter();
        // Uses two row layouts: item1 binds title and a "search" column rendered as HTML, and
        // item2 binds a separator name and a header count.
        search_adapter.init("_sep", -1, "", "",
                this.getActivity(),
                R.layout.search_list_item,
                new ListUniParams[]{
                        new ListUniParams(R.id.search_list_item1,
                                new String[]{"title", "search"},
                                new int[]{R.id.title, R.id.description},
                                new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_TEXTVIEW_HTML},
                                new ISetterCallback[]{
                                        null,
                                        null
                                }),
                        new ListUniParams(R.id.search_list_item2,
                                new String[]{"title", "sepCounter"},
                                new int[]{R.id.separator_name, R.id.separator_count},
                                new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                        DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT})
                },
                0,
                true,
                null);
        search_adapter.refreshListener = new IUniAdapterRefreshListener() {
            @Override
            public void refreshed(IListCursor cursor) {
                // Judges emptiness from the current field text, not from the cursor, so a blank
                // query always shows the prompt even if rows came back.
                String searchString = searchText.getText().toString().trim();

                if (searchString.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    promptGroup.setVisibility(View.VISIBLE);
                    noResultsGroup.setVisibility(View.GONE);
                } else if (cursor.getCount() <= 2) {
                    listView.setVisibility(View.GONE);
                    promptGroup.setVisibility(View.GONE);
                    noResultsGroup.setVisibility(View.VISIBLE);


                } else {
                    listView.setVisibility(View.VISIBLE);
                    promptGroup.setVisibility(View.GONE);
                    noResultsGroup.setVisibility(View.GONE);
                }
            }
        };

        search_filter.setFilterListener(search_adapter);
        listView.setAdapter(search_adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        // Only stores the string; the query runs when onCreateView or the text watcher calls
        // applyFilters.
        search_filter.setFilter(searchString);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void updateLoginState() {
    }

    @Override
    public boolean onBackPressed() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                0);

        return false;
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

            // The tapped row's id, type and search string are read before the loops below move the
            // cursor back to the first row.
            search_adapter.cursor.moveToPosition(position);

            // Column 4 holds the object id, column 3 the row type (0 opens a company page, 1 an
            // event page), and column 5 a string.
            int companyIdSel = search_adapter.cursor.getInt(4);
            int typeOf = search_adapter.cursor.getInt(3);
            String search_str = search_adapter.cursor.getString(5);

            // Rows of any other type, such as separators, are ignored.
            if (typeOf == 0 || typeOf == 1) {
                StackableFragment fragment;
                int sel = -1;

                if (typeOf == 0) {
                    // Since continue in a do-while still evaluates moveToNext, rows of other types
                    // are skipped without ending the loop.
                    search_adapter.cursor.moveToFirst();
                    ArrayList<Integer> ids = new ArrayList<>();

                    do {
                        int type = search_adapter.cursor.getInt(3);

                        if (type != 0) continue;

                        int companyId = search_adapter.cursor.getInt(4);
                        // An id of -1 is left out, so objIds holds only real ids of this type, in
                        // cursor order.
                        if (companyId != -1)
                            ids.add(companyId);

                    } while (search_adapter.cursor.moveToNext());

                    // sel becomes the index of the tapped id, e.g. type-0 ids 7 and 9 with 9
                    // tapped give objIds [7, 9] and sel 1; it stays -1 if no match.
                    int[] objIds = new int[ids.size()];
                    for (int i = 0; i < ids.size(); ++i) {
                        objIds[i] = ids.get(i);
                        if (objIds[i] == companyIdSel)
                            sel = i;
                    }

                    fragment = new WebviewFragment();

                    Bundle args = new Bundle();
                    args.putInt(WebviewFragment.ARG_POS, sel);
                    args.putIntArray(WebviewFragment.ARG_POSITIONS, objIds);
                    // Company pages are resolved under the current map's data/html folder.
                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");

                    fragment.setArguments(args);

                    stacker.addFragmentToStack(fragment, DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN, getResources().getText(R.string.companyactivity_header_text).toString());

                    // Hides the soft keyboard once the detail page has been pushed.
                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                            0);

                    args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());

                }
                else if (typeOf == 1) {
                    // Same gathering as the company branch, but keeps only type-1 rows.
                    search_adapter.cursor.moveToFirst();
                    ArrayList<Integer> ids = new ArrayList<>();

                    do {
                        int type = search_adapter.cursor.getInt(3);

                        if (type != 1) continue;

                        int companyId = search_adapter.cursor.getInt(4);
                        if (companyId != -1)
                            ids.add(companyId);

                    } while (search_adapter.cursor.moveToNext());

                    int[] objIds = new int[ids.size()];
                    for (int i = 0; i < ids.size(); ++i) {
                        objIds[i] = ids.get(i);
                        if (objIds[i] == companyIdSel)
                            sel = i;
                    }

                    fragment = new WebviewFragment();

                    Bundle args = new Bundle();
                    args.putInt(WebviewFragment.ARG_POS, sel);
                    args.putIntArray(WebviewFragment.ARG_POSITIONS, objIds);
                    // Event pages use the same html folder with an "ev" prefix added.
                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/"+"ev");

                    fragment.setArguments(args);

                    stacker.addFragmentToStack(fragment, DrawerLayoutFragment.EVENT_INFO_SCREEN, getResources().getText(R.string.eventactivity_header_text).toString());

                    InputMethodManager inputManager = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                            0);

                    args.putString(WebviewFragment.ARG_TYPE, FavoriteType.EVENT.toString());

                }

            }


        }

    }
}
