/*
 * Shows a searchable list of participants loaded from the profile's leads database and opens a
 * messaging dialog for the tapped participant. onCreateView connects a ParticipantsFilter and its
 * query generator to a ListUniAdapter, and both the search box and refresh feed back into that
 * filter. Filter refreshes are always posted to the UI thread. Pull-to-refresh and onResume
 * restart profile synchronisation, while finishedSynch and refresh stop the spinner. While resumed
 * the fragment shows the search action, flattens the action bar and listens for synch events;
 * onPause collapses the search, restores the elevation and stops listening.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.ParticipantsFilter;
import com.symetix.main.huntandfish2011.activities.filters.ParticipantsQueryGenerator;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.Profile;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public class ParticipantsFragment extends ModuleFragment {
    private final String TAG = "ParticipantsFragment";

    private ParticipantsFilter participants_filter = null;
    private ListUniAdapter participants_adapter;
    private ListView listView;

    private View myview;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Action bar elevation saved in onResume so onPause can restore it; it stays 0 if there was
     * never an action bar.
     */
    private float abElevetion = 0;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        stacker.meCurrent(this);

        myview = inflater.inflate(R.layout.participants_fragment, container, false);

        MenuItem searchMenuItem = getMenu().findItem(R.id.action_search);

        // Expanding the search action locks the drawer and collapsing it unlocks the drawer;
        // onPause collapses the action, so the lock is released when the user leaves.
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                lockDrawer();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                unlockDrawer();
                return true;
            }
        });

        refreshLayout = (SwipeRefreshLayout) myview.findViewById(R.id.swipe_container);

        if (refreshLayout != null) {
            refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);

            // A pull only restarts synchronisation; the spinner is turned off later by
            // finishedSynch or refresh, not here.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Profile.restartSynch();
                }
            });
        }

        listView = (ListView) myview.findViewById(R.id.usersListView);

        try {
            participants_filter = new ParticipantsFilter();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // A failing filter constructor leaves the fragment without a view.
        if (participants_filter == null) {
            return null;
        }

        participants_filter.setQueryGenerator(new ParticipantsQueryGenerator());
        // Rows are queried through the generated query against the profile's leads database
        // helper.
        participants_filter.defineQuerying(DBRequestType.DB, Profile.leadsDbHelper);

        // from and to are parallel: each named column is written as plain text into the view at
        // the same index, and the callback and monade arrays below must have the same length of
        // four.
        String[] from = {"fullname", "c_name", "position", "cmsg"};
        int[] to = {R.id.full_name, R.id.c_name, R.id.position, R.id.msg_count};

        participants_adapter = new ListUniAdapter();
        participants_adapter.init(null,
                2,
                "",
                "",
                getActivity(),
                R.layout.participants_list_item,
                new ListUniParams[]{new ListUniParams(R.id.list_item,
                        from,
                        to,
                        new DataSetType[]{
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE,
                                DataSetType.STRING_TO_TEXTVIEW_SIMPLE
                        },
                        new ISetterCallback[]{null, null, null, null},
                        new IStringDataMonade[]{null, null, null, null}
                )
                },
                0,
                true,
                new UniImageDisplayer(MainActivity.currentMapDir()+"/data/icons/", MainActivityTemplate.imageLoader, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(), R.drawable.no_logo_placeholder)
        );

        participants_filter.setFilterListener(participants_adapter);

        listView.setAdapter(participants_adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's cursor is moved to the tapped row. Column 0 is read as the uid
                // passed to the dialog and column 1 as the name used as its title, so these two
                // columns must stay first in the query.
                participants_adapter.cursor.moveToPosition(position);

                String uid = participants_adapter.cursor.getString(0);
                String participantName = participants_adapter.cursor.getString(1);

                Log.d(TAG, "Item clicked: " + participants_adapter.cursor.getString(0));

                StackableFragment fragment = new DialogMessagingFragment();

                Bundle bundle = new Bundle();
                bundle.putString(DialogMessagingFragment.ARG_UID, uid);
                fragment.setArguments(bundle);

                stacker.addFragmentToStack(fragment, DrawerLayoutFragment.DIALOG_SCREEN, participantName);
            }
        });

        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke sets the filter text and refreshes at once; returning false
                // leaves default handling to the SearchView.
                Log.d(TAG, "Query text: " + newText);

                participants_filter.setFilter(newText);

                refresh();

                return false;
            }
        });

        // Runs the first load before the view is returned.
        refresh();

        return myview;
    }

    @Override
    public void refresh() {

        // Posting to the UI thread lets refresh be called from any thread. It reruns the filter if
        // one exists and then always hides the swipe spinner, even when the filter refresh threw.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "refresh");

                if (participants_filter != null) {
                    try {
                        participants_filter.refresh();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    } catch (URISyntaxException ex) {
                        ex.printStackTrace();
                    }
                }

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void dataRefresh(){
    }

    @Override
    public void finishedSynch() {
        // Only stops the spinner; the list itself is reloaded by refresh, not by the end of a
        // synch.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "finishedSynch");
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void startedSynch() {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The search action is shown on resume. The current elevation is saved before being set to
        // 0, and synchronisation restarts after the listener is added, so its finish callback
        // reaches this fragment.
        getMenu().findItem(R.id.action_search).setVisible(true);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            abElevetion = actionBar.getElevation();
            actionBar.setElevation(0);
        }

        Profile.addSynchListener(this);

        Profile.restartSynch();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Collapsing here also fires onMenuItemActionCollapse, which unlocks the drawer before the
        // screen is left.
        getMenu().findItem(R.id.action_search).collapseActionView();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setElevation(abElevetion);
        }

        Profile.removeSynchListener(this);
    }

    @Override
    public void updateLoginState() {
    }
}
