/*
 * Builds the personal cabinet menu as an in-memory list whose rows depend on whether the profile
 * is logged in, and turns taps on those rows into a logout or into navigation to other stacked
 * fragments. onCreateView gives a CabinetCustomFilter a self-defined cursor generator, registers a
 * ListUniAdapter as the filter's listener and applies the filter once. refresh reruns the same
 * filter, so the row set is recomputed from the current login state. The fragment listens to
 * profile synchronisation only between onResume and onPause. The inner logout task calls refresh
 * when it finishes, so the list drops the rows that need a login.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.CabinetCustomFilter;
import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OldCabinetFragment extends StackableFragment implements SynchListener {
    /**
     * Stays null if the filter constructor throws, which makes onCreateView return no view and
     * refresh do nothing.
     */
    private CabinetCustomFilter cabinet_filter = null;
    private ListUniAdapter cabinet_adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks this fragment as current in the shared stacker each time its view is created.
        stacker.meCurrent(this);

        View view = inflater.inflate(R.layout.old_cabinet_fragment, container, false);

        JSONObject props = new JSONObject();

        try {
            props.put("screen", "Cabinet");
        } catch (JSONException e) {
        }

        MainActivity ma = (MainActivity) getActivity();

        // The background is optional: with no path the layout's own info_bg image stays, and a
        // file that BitmapFactory cannot decode (decodeFile returns null) is ignored the same way.
        String bkgrF = ma.getBackgroundF();
        if (bkgrF != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.info_bg);

            Bitmap bit = BitmapFactory.decodeFile(bkgrF, new BitmapFactory.Options());
            if (bit != null)
                iv.setImageBitmap(bit);
        }

        listView = (ListView) view.findViewById(R.id.list);

        try {
            cabinet_filter = new CabinetCustomFilter();

            cabinet_filter.setSelfDefinedCursorGenerator(new ICustomDefinedListCursorGenerator() {

                @Override
                public InMemListCursor getCursor() throws JSONException {

                    // Every row is a four-value array in the column order of cols below: _sep,
                    // title, id, showsepline. Rows with _sep 0 and id -1 act as separators or
                    // headers, while rows with _sep -1 carry the id that the click handler
                    // dispatches on.
                    List<InMemRaw> list = new ArrayList<InMemRaw>();

                    Object[] objListLauncher = new Object[4];
                    objListLauncher[0] = 0;
                    objListLauncher[1] = "";
                    objListLauncher[2] = -1;
                    objListLauncher[3] = true; // separate line
                    list.add(new InMemRaw(objListLauncher));


                    // Row id 0 is the login/logout entry; only its label follows the login state
                    // here, and what id 0 does is decided in the click handler.
                    if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                        Object[] objListLoginout = new Object[4];
                        objListLoginout[0] = -1;
                        objListLoginout[1] = "Выход";
                        objListLoginout[2] = 0; // id
                        objListLoginout[3] = false; // separate line
                        list.add(new InMemRaw(objListLoginout));
                    } else {
                        Object[] objListLoginout = new Object[4];
                        objListLoginout[0] = -1;
                        objListLoginout[1] = "Вход";
                        objListLoginout[2] = 0; // id
                        objListLoginout[3] = false; // separate line
                        list.add(new InMemRaw(objListLoginout));
                    }

                    Object[] objListFavorites = new Object[4];
                    objListFavorites[0] = 0;
                    objListFavorites[1] = "";
                    objListFavorites[2] = -1;
                    objListFavorites[3] = true; // separate line
                    list.add(new InMemRaw(objListFavorites));

                    Object[] objListSFav = new Object[4];
                    objListSFav[0] = -1;
                    objListSFav[1] = "Избранные";
                    objListSFav[2] = 1; // id
                    objListSFav[3] = false; // separate line
                    list.add(new InMemRaw(objListSFav));


                    // The leads header and the scanned-visitors entry (id 2) exist only for a
                    // logged-in user, so a logged-out list has four rows and a logged-in one has
                    // six.
                    if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {

                        Object[] objListLeads = new Object[4];
                        objListLeads[0] = 0;
                        objListLeads[1] = "Лиды";
                        objListLeads[2] = -1;
                        objListLeads[3] = true; // separate line
                        list.add(new InMemRaw(objListLeads));

                        Object[] objListScannedUsers = new Object[4];
                        objListScannedUsers[0] = -1;
                        objListScannedUsers[1] = "Сканирование посетителей";
                        objListScannedUsers[2] = 2; // id
                        objListScannedUsers[3] = false; // separate line
                        list.add(new InMemRaw(objListScannedUsers));
                    }

                    // Column positions matter: the click handler reads the id by index 2, so
                    // reordering this array or the row arrays would send taps to the wrong branch.
                    String[] cols = new String[]{"_sep","title", "id", "showsepline"};
                    return new InMemListCursor(cols, list);
                }

                @Override
                public int getTotal() throws JSONException {
                    if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                        return 3;
                    }
                    return 2;
                }
            });

        } catch (Exception e) {

            // A failure while setting the generator still leaves a non-null filter, so setup
            // continues; only a failing constructor reaches the null check below.
            e.printStackTrace();
        }

        if (cabinet_filter == null) {
            return null;
        }
        // Uses CUSTOM querying with a null helper; the rows here come only from the in-memory
        // generator above.
        cabinet_filter.defineQuerying(DBRequestType.CUSTOM, null);

        cabinet_adapter = new ListUniAdapter();
        // _sep names the column that picks between the two row layouts (the 2), matching the
        // ListUniParams array. The first layout binds only title; the second binds title to the
        // header text and showsepline to the separator's visibility.
        cabinet_adapter.init(
                "_sep",
                2,
                "",
                "",
                getActivity(),
                R.layout.cabinet_customlist_item,
                new ListUniParams[]{new ListUniParams(R.id.cabinet_customlist_item1,
                        new String[]{"title"},
                        new int[]{R.id.title_name},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE},
                        new ISetterCallback[]{null},
                        new IStringDataMonade[]{null}
                ),
                new ListUniParams(R.id.cabinet_customlist_item2,
                        new String[]{"title", "showsepline"},
                        new int[]{R.id.header_title_name, R.id.separator},
                        new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE, DataSetType.BOOL_TO_VISIBILITY}
                )
                },
                0,
                true,
                new UniImageDisplayer(MainActivity.currentMapDir()+"/data/icons/", MainActivityTemplate.imageLoader, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build(), R.drawable.no_logo_placeholder)
        );

        // The adapter becomes the filter's listener and is attached to the list before
        // applyFilters runs, so the first result already has somewhere to go.
        cabinet_filter.setFilterListener(cabinet_adapter);

        listView.setAdapter(cabinet_adapter);

        // Failures while applying are only printed, and the view is still returned.
        try {
            cabinet_filter.applyFilters();
            Log.d("MY", "CABINET FILTER APPLIED");
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (URISyntaxException ex) {
            ex.printStackTrace();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()

                                        {
                                            @Override
                                            public void onItemClick (AdapterView < ? > parent, View view,int position, long id)
                                            {
                                                // The cursor is shared with the adapter, so it is
                                                // moved to the tapped row before any column is read.
                                                // getInt(2) is the id column, and header rows with
                                                // id -1 match no branch.
                                                if (position > -1) {
                                                    cabinet_adapter.cursor.moveToPosition(position);
                                                    Log.d("CABINET", "CLICKED: " + position + " : " + cabinet_adapter.cursor.getInt(2));

                                                    int choice = cabinet_adapter.cursor.getInt(2);

                                                    // Id 0 acts only when logged in, by logging out in
                                                    // the background; a tap on it while logged out is
                                                    // only logged.
                                                    if (choice == 0) {
                                                        Log.d("CABINET", "LOGIN");

                                                        if (Profile.getLoggedInState() == LoggedInState.LOGGED_IN) {
                                                            new UserLogoutTask().execute((Void) null);
                                                        }
                                                    } else if (choice == 1) {
                                                        FavoritesFragment fragment = new FavoritesFragment();

                                                        OldCabinetFragment.this.addFragmentToStack(
                                                                fragment,
                                                                DrawerLayoutFragment.FAVORITES_SCREEN,
                                                                getResources().getText(R.string.favorites_title).toString()
                                                        );
                                                    } else if (choice == 2) {
                                                        UsersFragment fragment = new UsersFragment();
                                                        OldCabinetFragment.this.addFragmentToStack(fragment,
                                                                DrawerLayoutFragment.USERS_SCREEN,
                                                                getResources().getText(R.string.scanned_users_title).toString());
                                                    } else if (choice == 3) {
                                                        ScanFragment fragment = new ScanFragment();
                                                        OldCabinetFragment.this.addFragmentToStack(fragment,
                                                                DrawerLayoutFragment.SCAN_SCREEN,
                                                                getResources().getText(R.string.scanning_title).toString());
                                                    }
                                                }
                                            }
                                        }

        );

        return view;
    }

    /**
     * Delegates to the shared stacker and is reached from the click listener through
     * OldCabinetFragment.this.
     */
    public void addFragmentToStack(StackableFragment fragment, String screen, String title) {
        stacker.addFragmentToStack(fragment, screen, title);
    }

    @Override
    public void refresh() {
        Log.d("CabinetFragment", "refreshed");

        if (cabinet_filter != null) {
            try {
                cabinet_filter.refresh();
            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (JSONException ex) {
                ex.printStackTrace();
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void finishedSynch() {
        Log.d("CabinetFragment", "finished synch");
    }

    @Override
    public void startedSynch() {
        Log.d("CabinetFragment", "started synch");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainActivity ma = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Synch callbacks are received only while resumed; onPause removes the same listener, so
        // each add is balanced by a remove.
        Profile.addSynchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Profile.removeSynchListener(this);
    }

    /**
     * Runs Profile.logout(false) off the UI thread and then, back on the UI thread, refreshes the
     * outer fragment. It always reports true, and onPostExecute does not read success.
     */
    public class UserLogoutTask extends AsyncTask<Void, Void, Boolean> {
        private int result;

        UserLogoutTask() {
        }

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "UserLogoutTask start");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Profile.logout(false);

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.d("ASYNCTASK", "UserLogoutTask stop");
            // The rows follow the login state, so the list is rebuilt for the logged-out user.
            refresh();
        }

        @Override
        protected void onCancelled() {
        }
    }
}
