/*
 * Shows a drill-down catalog in which categories, separators and companies share one ListView.
 * CatalogFilter queries Profile.myDbHelper and pushes its results into a ListUniAdapter.
 * Navigation depth is kept in two stacks. mIdStack starts with the root category id, read from the
 * row with category_type 6. mNameStack holds the names of the categories entered, so it always has
 * one entry fewer. A category tap pushes onto both stacks and refilters, and a company tap opens
 * WebviewFragment positioned among all companies of the current list. onBackPressed pops until
 * only the root remains. The stacks and the adapter are instance fields, so a rebuilt view returns
 * to the same depth.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.CatalogFilter;
import com.symetix.main.huntandfish2011.activities.filters.CatalogQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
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
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс, представляющий собой экран "Каталог" в приложении.
 * Каталог раскрывается с самого верхнего уровня (категории) и постепенно
 *  идёт вглубь - вплоть до уровня компаний. Для этого используется ListUniAdapter
 *  с отображением категорий и компаний в одном списке.
 */

public class CatalogFragment extends ModuleFragment {
    /**
     * Root of the inflated layout. It is stored only after initFilter has run.
     */
    private View fragView;
    private TextView headerText;
    private ListView listView;
    /**************************************************************************
     * data filtering
     **************************************************************************/
    private CatalogFilter catalog_filter;
    /**
     * Created once per fragment instance and reused across view rebuilds. Each rebuild only
     * rebinds it to the new ListView.
     */
    private ListUniAdapter catalog_adapter;
    /**
     * Header row above the list, showing the current category name. It takes list position 0,
     * which ItemClickListener compensates for.
     */
    private View listViewHeader;

    /**
     * The bottom element is the root category id, so size 1 means the root is shown. Pushes and
     * pops happen together with mNameStack.
     */
    private Stack<Integer> mIdStack = new Stack<>();
    private Stack<String> mNameStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);

        View v = inflater.inflate(R.layout.activity_catalog, container, false);

        try {
            JSONObject jo = new JSONObject();
            jo.put("screen", "Catalog");
        } catch (JSONException e) {
        }

        listView = (ListView) v.findViewById(R.id.list);

        Log.d("MY","ON CREATE VIEW");

        // listView must already be set, because initFilter attaches the header and the adapter to
        // it.
        initFilter();

        ImageView adImage = (ImageView) v.findViewById(R.id.advertise_img);

        // The ad image is bound to AdsSpinner and refreshed at once. Tapping it activates the
        // current ad.
        AdsSpinner.setAdView(adImage, this.getActivity());

        AdsSpinner.updateAdView();

        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        this.fragView = v;
        return this.fragView;
    }

    @Override
    public boolean onBackPressed() {
        // At the root, false lets the caller handle Back. Otherwise the top id is popped and the
        // list is refiltered to the new top. Returning to the root passes the root id itself, not
        // the -1 used on first build.
        if (mIdStack.size() == 1)
            return false;
        mIdStack.pop();

        int newId = mIdStack.lastElement();
        this.setCatalogId(newId);
        mNameStack.pop();
        updateCategoryName();

        if (mIdStack.size() > 1)
            showMapButton(true);
        else
            showMapButton(false);

        return true;

    }

    /**
     * Builds the filter values from the filters array. A negative catId keeps all of them, and any
     * other value keeps only equal entries. For example, with filters {5, 7}, -1 gives [5, 7], 7
     * gives [7], and 9 gives an empty list.
     */
    private void setCatalogId(int catId) {
        Log.d("MY","SET FILTER: "+catId);

        List<Long> fields = new ArrayList<Long>();

        for (int i = 0; i < filters.length; i++) {
            if (catId < 0 || filters[i] == catId)
                fields.add(filters[i]);
        }

        catalog_filter.setFilter(fields, isVenued, "");
        // Any exception from refresh is swallowed, so a failed query leaves no trace here.
        try {
            catalog_filter.refresh();
        } catch (Exception e) {
        }

    }

    private void initFilter() {

        Log.d("MY","REINIT FILTER");

        // A new header is inflated on each view build, because the old one belonged to the
        // previous ListView. It stays hidden until a category name exists.
        listViewHeader = getActivity().getLayoutInflater().inflate(R.layout.catalog_list_header, null);
        headerText = (TextView) listViewHeader.findViewById(R.id.catalog_header_categoty_name);
        headerText.setVisibility(View.GONE);

        // A non-empty stack means the view is being rebuilt after navigation, so the header is
        // restored from mNameStack. An empty stack is seeded from the first row of the
        // category_type 6 query, which must return at least one row.
        if (!mIdStack.isEmpty()) {
            int currentId = mIdStack.peek();

            updateCategoryName();
        }
        else {
            // root catalog category
            SQLiteCursor cursor = (SQLiteCursor) Profile.myDbHelper.select("SELECT cat_id FROM categories WHERE category_type = 6");
            cursor.moveToFirst();
            int catId = cursor.getInt(0);
            cursor.close();
            mIdStack.push(catId);
        }

        List<Pair> nesting = new ArrayList<Pair>();

        ArrayList<Pair> childCatFields = new ArrayList<Pair>();

        nesting.add(new Pair("parent", childCatFields));

        // define filter
        List<Long> fields = new ArrayList<Long>();
        // The first filter starts with every value of filters, and setCatalogId below narrows it
        // for the current depth.
        for (int i = 0; i < filters.length; i++)
            fields.add(filters[i]);

        try {
            // If construction throws, the field keeps its earlier value. On the first build that
            // value is null, and the method returns before the list is wired.
            catalog_filter = new CatalogFilter((List) nesting, fields, isVenued, "", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (catalog_filter == null)
            return;

        catalog_filter.setQueryGenerator(new CatalogQueryGenerator(this.getActivity()));
        catalog_filter.defineQuerying(DBRequestType.DB, Profile.myDbHelper);


        if (catalog_adapter == null) {
            String sec_order_f = "_sep";
            int sort_type = 3;
            String sort_lang = "";
            String no_pics_placeholder = "";

            catalog_adapter = new ListUniAdapter();
            // There are two row layouts: item1 for category and company rows and item2 for
            // separators with a counter. In item1 the field names, view ids, set types, callbacks
            // and monades are parallel by index. For example, index 4 binds "added" to the
            // checkbox state and has the favourites callback, and index 0 binds "name" and has the
            // prefix-stripping monade.
            catalog_adapter.init
                    (
                            sec_order_f, sort_type, sort_lang, no_pics_placeholder,
                            getActivity(), R.layout.catalog_list_category_item,
                            (new ListUniParams[]{
                                    new ListUniParams(
                                            R.id.catalog_list_category_item1,
                                            new String[]{"name", "icon", "icon", "is_comp", "added", "bolded", "note"},
                                            new int[]{R.id.category_name, R.id.company_icon, R.id.company_icon_wrapper, R.id.list_item_category_checkbox, R.id.list_item_category_checkbox, R.id.category_name, R.id.list_item_catalog_note},
                                            new DataSetType[]{
                                                    DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                                    DataSetType.STRING_TO_IMAGEVIEW_OR_GONE,
                                                    DataSetType.BOOL_TO_VISIBILITY,
                                                    DataSetType.BOOL_TO_VISIBILITY,
                                                    DataSetType.BOOL_TO_CHECKBOX_STATE,
                                                    DataSetType.BOOL_TO_BOLDED,
                                                    DataSetType.BOOL_TO_VISIBILITY
                                            },
                                            new ISetterCallback[]{null, null, null, null,
                                                    new ISetterCallback() {
                                                        @Override
                                                        public void callback(DataSetType type, Object field[]) {
                                                            // field[0] is the company id and field[1] the new
                                                            // checkbox state. Checking adds the company to
                                                            // favourites, and unchecking removes it.
                                                            if ((Boolean) field[1])
                                                                Profile.addToFavorites((Long) field[0], FavoriteType.COMPANY);
                                                            else
                                                                Profile.removeFromFavorites((Long) field[0], FavoriteType.COMPANY);
                                                        }
                                                    }, null, null
                                            },
                                            new IStringDataMonade[]{
                                                    new IStringDataMonade() {
                                                        @Override
                                                        public String apply(String from){
                                                            // strip numeric ordering prefixes
                                                            String regex = "(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|" +
                                                                    "(^07 -)|(^08 -)|(^09 -)|" +
                                                                    "(^10 -)|(^11 -)|(^12 -)|(^13 -)|(^14 -)|(^14 -)|" +
                                                                    "(^15 -)|(^16 -)|(^17 -)|(^18 -)|" +
                                                                    "(^1 -)|(^2 -)|(^3 -)|" +
                                                                    "(^4 -)|(^5 -)|(^6 -)|" +
                                                                    "(^7 -)|(^8 -)|(^9 -)";
                                                            // Only "1 -" to "18 -" at the very start are
                                                            // removed, and the space after the dash stays. For
                                                            // example, "03 - Boats" becomes " Boats", while "19
                                                            // - Boats" is left unchanged.
                                                            from = from.replaceAll(regex,"");
                                                            return from;
                                                        }
                                                    }, null, null, null, null, null, null
                                            }
                                    ),
                                    new ListUniParams(
                                            R.id.catalog_list_category_item2,
                                            new String[]{"name","sepCounter"},
                                            new int[]{R.id.separator_category_name,R.id.separator_category_count},
                                            new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT}
                                    )
                            }),
                            0, true,
                            new UniImageDisplayer(MainActivity.currentMapDir() + "/data/icons/",
                                                  MainActivityTemplate.imageLoader,
                                                   new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(),
                                                   R.drawable.no_logo_placeholder)
                    );
        }
        // The adapter is bound to the current ListView and registered as the filter's listener, so
        // query results reach it.
        catalog_adapter.setList(listView);
        catalog_filter.setFilterListener(catalog_adapter);

        // The header is added before setAdapter, which older Android versions require.
        listView.addHeaderView(listViewHeader);


        // -1 selects all filter values at the root; a rebuilt view inside a category keeps it.
        setCatalogId(mIdStack.size() > 1 ? mIdStack.peek() : -1);

        listView.setAdapter(catalog_adapter);
        listView.setOnItemClickListener(new ItemClickListener());
    }

    /**
     * Shows the top of mNameStack. The stack is empty at the root, so the header is hidden there.
     */
    private void updateCategoryName() {
        if (mNameStack.size() != 0) {
            Log.d("MY", "UPDATE CATEGORY NAME: " + headerText);
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(mNameStack.get(mNameStack.size() - 1));
        }
        else
        {
            headerText.setVisibility(View.GONE);
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

            long cid = -1;

            // The header occupies list position 0, so positions are shifted down by one to match
            // cursor rows.
            if (listViewHeader != null)
                position--;

            // header click
            if (position <= -1)
                return;

            // Cursor columns read here: 3 is the id, 5 the name and 6 the entry type. Rows with a
            // non-positive id are ignored.
            catalog_adapter.cursor.moveToPosition(position);

            cid = catalog_adapter.cursor.getInt(3);

            if (cid <= 0)
                return;

            String name = catalog_adapter.cursor.getString(5);

            int entryType = catalog_adapter.cursor.getInt(6);

            // Type 0 rows are categories and type 1 rows open a company description. Rows of any
            // other type are ignored.
            switch (entryType) {

                case 0: {
                    // The list is refiltered before the push. The name loses the same numeric
                    // prefixes as the list text, so the header matches the tapped row, and the
                    // list then scrolls back to the top.
                    setCatalogId((int) cid);
                    mIdStack.push((int) cid);
                    mNameStack.push(name.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|" +
                            "(^07 -)|(^08 -)|(^09 -)|" +
                            "(^10 -)|(^11 -)|(^12 -)|(^13 -)|(^14 -)|(^14 -)|" +
                            "(^15 -)|(^16 -)|(^17 -)|(^18 -)|" +
                            "(^1 -)|(^2 -)|(^3 -)|" +
                            "(^4 -)|(^5 -)|(^6 -)|" +
                            "(^7 -)|(^8 -)|(^9 -)", ""));
                    updateCategoryName();
                    showMapButton(true);
                    listView.setSelection(0);

                    break;
                }


                case 1: {
                    // Walks the whole cursor from the first row, collecting ids of type 1 rows
                    // other than -1 in cursor order. The loop leaves the cursor away from the
                    // tapped row.
                    catalog_adapter.cursor.moveToFirst();
                    ArrayList<Integer> cids = new ArrayList<Integer>();
                    do {
                        if (catalog_adapter.cursor.getInt(6) == 1) {
                            int cur_cid = catalog_adapter.cursor.getInt(3);
                            if (cur_cid != -1)
                                cids.add(cur_cid);
                        }
                    } while (catalog_adapter.cursor.moveToNext());

                    // pos is the tapped id's index in the collected list. For example, rows of
                    // type/id 0/4, 1/10 and 1/12 with 12 tapped give [10, 12] and pos 1. pos stays
                    // -1 if the id was not collected.
                    int print_cids[] = new int[cids.size()];
                    int pos = -1;
                    for (int i = 0; i < cids.size(); i++) {
                        print_cids[i] = cids.get(i);
                        if (print_cids[i] == cid)
                            pos = i;
                    }
                    StackableFragment fragment = new WebviewFragment();
                    Bundle args = new Bundle();
                    args.putInt(WebviewFragment.ARG_POS, pos);
                    args.putIntArray(WebviewFragment.ARG_POSITIONS, print_cids);
                    // Pages load from the data/html folder of the current map directory, and the
                    // type marks them as company entries.
                    args.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");
                    args.putString(WebviewFragment.ARG_TYPE, FavoriteType.COMPANY.toString());

                    fragment.setArguments(args);

                    // The description screen is pushed on the stacker with the company description
                    // breadcrumb and header text.
                    stacker.addFragmentToStack(fragment, DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN,
                            getResources().getText(R.string.companyactivity_header_text).toString());

                    break;
                }
            }
        }
    }

    private void showMapButton(boolean show) {
    }

    @Override
    public void updateLoginState() {}
    @Override
    public void refresh() {}
    @Override
    public void dataRefresh() {}
    @Override
    public void startedSynch() {}
    @Override
    public void finishedSynch() {}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // On pause, the list's first visible position is handed to the adapter.
        if (listView != null)
            catalog_adapter.setVisiblePos(listView.getFirstVisiblePosition());
    }
}
