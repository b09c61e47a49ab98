/*
 * Lists the stored contact records of the active scan zone in two sections, synched and unsynched,
 * under a header showing the total count. refresh rebuilds both sections from the database on the
 * UI thread, and tapping a row pushes UserFragment for that record's code. A new synch starts on
 * resume, from the refresh icon and from swipe-to-refresh, and finishedSynch only stops the swipe
 * spinner. While visible, the fragment is a registered synch listener and keeps the action bar
 * flat, restoring the saved elevation on pause.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.adapters.BarcodeListAdapter;
import com.symetix.main.huntandfish2011.activities.filters.UsersFilter;
import com.symetix.main.huntandfish2011.activities.filters.UsersQueryGenerator;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersFragment extends StackableFragment implements SynchListener {

    private View myview;

    /**
     * Used by refresh only when it is not null.
     */
    private UsersFilter users_filter;

    private ListUniAdapter users_adapter;

    private ListView listView;

    /**
     * Action bar elevation saved in onResume and restored in onPause. It is zero until the first
     * resume.
     */
    private float abElevetion = 0;
    /**
     * Null when the layout has no swipe_container, and every use checks for that.
     */
    private SwipeRefreshLayout refreshLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);

        View v = inflater.inflate(R.layout.users_fragment, container, false);
        // myview must be set before refresh runs below, because refresh finds all its views
        // through it.
        this.myview = v;

        refreshLayout = (SwipeRefreshLayout) this.myview.findViewById(R.id.swipe_container);
        // Setup refresh listener which triggers new data loading
        if (refreshLayout != null) {
            // The four colours are the spinner's progress colours, shown in this order.
            refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull only restarts the synch. The spinner is stopped later by
                    // finishedSynch or by refresh.
                    Profile.restartSynch();
                }
            });
        }



        listView = null;

        if (listView != null) {
            try {
                users_filter = new UsersFilter(Profile.getActiveScanZone());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (users_filter == null) {
                return null;
            }

            users_filter.setQueryGenerator(new UsersQueryGenerator(getActivity()));
            users_filter.defineQuerying(DBRequestType.DB, BarcodeDatabaseHelper.dbHelper);

            users_adapter = new ListUniAdapter();
            users_adapter.init("_sep", 2, "", "", getActivity(), R.layout.catalog_list_category_item,
                new ListUniParams[]{
                new ListUniParams(R.id.catalog_list_category_item1,
                    new String[]{"name", "icon", "icon", "is_comp", "added", "bolded"},
                    new int[]{R.id.category_name, R.id.company_icon, R.id.company_icon_wrapper, R.id.list_item_category_checkbox, R.id.list_item_category_checkbox, R.id.category_name},
                    new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_IMAGEVIEW_OR_GONE, DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_VISIBILITY, DataSetType.BOOL_TO_CHECKBOX_STATE, DataSetType.BOOL_TO_BOLDED},
                    new ISetterCallback[] {
                        null, 
                        null, 
                        null,
                        null,
                        new ISetterCallback() {
                            @Override
                            public void callback(DataSetType dstype, Object[] data) {
                                if ((Boolean)data[1]) {

                                    SQLiteCursor cursor = (SQLiteCursor) Profile.myDbHelper.select("SELECT comp_id FROM comp_fav WHERE comp_id="+data[0]);
                                    if (cursor != null &&
                                        cursor.getCount() == 0) {
                                        Profile.myDbHelper.exec("INSERT INTO comp_fav (comp_id) VALUES ("+data[0]+")");
                                    }
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("type", "company");
                                        jsonObject.put("action", "add");
                                        jsonObject.put("id", "" + data[0]);
                                    } catch (JSONException e) {
                                    }
                                } else {
                                    Profile.myDbHelper.exec("DELETE FROM comp_fav WHERE comp_id="+data[0]);
                                    JSONObject jsonObject;
                                    try {
                                        jsonObject = new JSONObject();
                                        jsonObject.put("type", "company");
                                        jsonObject.put("action", "delete");
                                        jsonObject.put("id", "" + data[0]);
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        },
                        null
                    }, 
                    new IStringDataMonade[]{
                        new IStringDataMonade() {
                            @Override
                            public String apply(String value) {
                                return value.replaceAll("(^01 -)|(^02 -)|(^03 -)|(^04 -)|(^05 -)|(^06 -)|(^07 -)|(^08 -)|(^09 -)|(^10 -)|(^11 -)|(^12 -)|(^13 -)|(^14 -)|(^14 -)|(^15 -)|(^16 -)|(^17 -)|(^18 -)|(^1 -)|(^2 -)|(^3 -)|(^4 -)|(^5 -)|(^6 -)|(^7 -)|(^8 -)|(^9 -)", "");
                            }
                        },
                        null,
                        null,
                        null,
                        null,
                        null
                    }                                
                ),
                new ListUniParams(R.id.catalog_list_category_item2,
                    new String[]{"name", "sepCounter"},
                    new int[]{R.id.separator_category_name, R.id.separator_category_count},
                    new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.STRING_TO_HEADER_TEXTVIEW_CNT}
                )},
                0,
                true,
                new UniImageDisplayer(
                    MainActivity.currentMapDir() + "/data/icons/",
                    MainActivityTemplate.imageLoader,
                    new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(),
                    R.drawable.no_logo_placeholder
                )
            );

            users_filter.setFilterListener(users_adapter);

            listView.setAdapter(users_adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("UsersFragment", "Item clicked");
                }
            });
        }


        // Fills the count and both sections from the database straight away, so they show before
        // any synch finishes.
        refresh();

        myview.findViewById(R.id.image_scanner).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScanFragment fragment = new ScanFragment();
                // Pushes the scanner screen onto the stack under the scan drawer entry.
                stacker.addFragmentToStack(fragment, DrawerLayoutFragment.SCAN_SCREEN, getResources().getText(R.string.scanning_title).toString());
            }
        });


        myview.findViewById(R.id.image_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh icon does the same as a swipe: it restarts the synch.
                Profile.restartSynch();
            }
        });

        return this.myview;
    }


    @Override
    public void refresh() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UsersFragment", "refresh");
                // The header count comes from its own count query for the active zone, separate
                // from the two lists below.
                int userCount = Profile.barcodeDbHelper.getAllCount(Profile.getActiveScanZone());
                TextView headerUsersCountText = (TextView) myview.findViewById(R.id.text_header_users_count);
                headerUsersCountText.setText("" + userCount);

                if (users_filter != null) {
                    // The filter's checked exceptions are only logged, so the section rebuild and
                    // the spinner stop below still run.
                    try {
                        users_filter.refresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }

                LinearLayout ll = (LinearLayout) myview.findViewById(R.id.synched_users_list);
                // The sections are rebuilt only if the layout has synched_users_list. The
                // unsynched list and both section wrappers are then used without a null check.
                if (ll != null) {
                    ll.removeAllViews();
                    LinearLayout nll = (LinearLayout) myview.findViewById(R.id.non_synched_users_list);
                    nll.removeAllViews();
                    // Two separate queries split the zone's records by synch state. Their sizes
                    // drive the visibility of each section.
                    ArrayList<Barcode> synched_barcodes = Profile.barcodeDbHelper.getAllSynched(Profile.getActiveScanZone());
                    ArrayList<Barcode> non_synched_barcodes = Profile.barcodeDbHelper.getAllUnsynched(Profile.getActiveScanZone());

                    LinearLayout llSyncUsers = (LinearLayout) myview.findViewById(R.id.llSyncUsers);
                    // An empty list hides its whole wrapping section instead of showing an empty
                    // block. The same rule applies to the unsynched section below.
                    if (synched_barcodes.size() > 0) {
                        BarcodeListAdapter ad = new BarcodeListAdapter(getActivity(), synched_barcodes);
                        fillList(ll, ad);
                        llSyncUsers.setVisibility(View.VISIBLE);
                    } else {
                        llSyncUsers.setVisibility(View.GONE);
                    }

                    LinearLayout llNonSyncUsers = (LinearLayout) myview.findViewById(R.id.llUnSyncUsers);
                    if (non_synched_barcodes.size() > 0) {
                        BarcodeListAdapter ad = new BarcodeListAdapter(getActivity(), non_synched_barcodes);
                        fillList(nll, ad);
                        llNonSyncUsers.setVisibility(View.VISIBLE);
                    } else {
                        llNonSyncUsers.setVisibility(View.GONE);
                    }
                }
                // Stop refresh animation
                if (refreshLayout != null) {
                    // Stops the spinner on every refresh, including ones not started by a swipe.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

    }

    /**
     * Clears the target layout and adds one adapter view per record, each with its own click
     * listener. getView gets no recycled view and no parent.
     */
    private void fillList(LinearLayout ll, final BarcodeListAdapter adapter) {
        Log.d("MY", "fillList");
        // Clearing here as well makes the method safe to call on a layout that was not emptied
        // first.
        ll.removeAllViews();

        for (int i = 0; i < adapter.getCount(); i++) {
            Log.d("MY", "SHOW USERS");
            LinearLayout childView = (LinearLayout)adapter.getView(i, null, null);
            ll.addView(childView);
            childView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     // The row position comes from a tag the adapter stores under
                     // R.id.text_barcode. It indexes the same adapter's list, which the listener
                     // captures through the final parameter.
                     int position = (Integer) view.getTag(R.id.text_barcode);

                     Barcode barcode = adapter.getItem(position);
                     Log.d("MY", "Clicked on user");
                     StackableFragment fragment = new UserFragment();
                     Bundle args = new Bundle();

                     // Only the code is passed. UserFragment reloads the record from the database
                     // for the active zone.
                     args.putString(UserFragment.ARG_BARCODE, barcode.getBarcode());

                     fragment.setArguments(args);
                     stacker.addFragmentToStack(fragment, DrawerLayoutFragment.USER_SCREEN, getResources().getText(R.string.user).toString());
                 }
             }
            );
        }
    }

    @Override
    public void startedSynch() {

    }

    @Override
    public void finishedSynch() {
        // Only the spinner is stopped here. The lists are not rebuilt when a synch finishes.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("UsersFragment", "finishedSynch");
                // Stop refresh animation
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("USERS FRAGMENT", "ON RESUME CABINET");
        // The host activity must be an AppCompatActivity, or this cast throws.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // Saved before zeroing so that onPause can put the same value back.
            abElevetion = ab.getElevation();
            ab.setElevation(0);
        }
        // Registering before restarting the synch makes sure this listener is in place when that
        // synch finishes.
        Profile.addSynchListener(this);
        Profile.restartSynch();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("USERS FRAGMENT", "ON PAUSE CABINET");
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // Restores the elevation saved in onResume, which is zero if no action bar was found
            // then.
            ab.setElevation(abElevetion);
        }
        // Pairs with onResume, so a paused fragment gets no synch callbacks.
        Profile.removeSynchListener(this);
    }
}
