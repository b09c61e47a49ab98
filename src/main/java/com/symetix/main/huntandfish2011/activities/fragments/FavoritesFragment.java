/*
 * Shows the favorites screen as a tab strip over a ViewPager whose pages come from
 * FavoritesFragmentPagerAdapter, and opens it on one chosen tab. While the screen is resumed it
 * flattens the host activity's action bar: onResume saves the elevation and zeroes it, and onPause
 * puts it back, so the two calls work as a pair. The other ModuleFragment callbacks do nothing
 * here.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.tabs.FavoritesFragmentPagerAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFragment extends ModuleFragment {

    private boolean isSchedule = false; // false - cabinet, true - schedule

    /**
     * Action bar elevation saved by onResume so that onPause can restore it; it stays 0 until the
     * first resume.
     */
    private float abElevetion = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        stacker.meCurrent(this);

        View v = inflater.inflate(R.layout.favorites_fragment, container, false);
        JSONObject properties = new JSONObject();
        try {
            properties.put("screen", "Favorites");
        } catch (JSONException jsone) {}

        final ViewPager pager = (ViewPager)v.findViewById(R.id.viewpager);
        pager.setAdapter(new FavoritesFragmentPagerAdapter(getChildFragmentManager(), getActivity()));

        final TabLayout tabs = (TabLayout) v.findViewById(R.id.cabinet_tabs);
        // setupWithViewPager builds one tab per adapter page, so getTabAt can only find tabs after
        // this call.
        tabs.setupWithViewPager(pager);

        // Index 1 is the second page; with isSchedule set, the first page (index 0) is picked
        // instead.
        TabLayout.Tab cabinet_tab = tabs.getTabAt(1);

        if (isSchedule) { //  schedule show
            cabinet_tab = tabs.getTabAt(0);
        }

        cabinet_tab.select();


        return v;
    }

    /**
     * Forwards to the stacker unchanged, so a caller holding this fragment can push a new screen
     * with its type and heading.
     */
    public void addFragmentToStack(StackableFragment newfragment, String fragmentType, String headit) {
        stacker.addFragmentToStack(newfragment, fragmentType, headit);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("CABINET FRAGMENT", "ON RESUME CABINET");

        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // The current value is read before zeroing it; otherwise onPause would restore 0.
            abElevetion = ab.getElevation();
            ab.setElevation(0);
        }

    }
    @Override
    public void onPause() {
        super.onPause();
        Log.d("CABINET FRAGMENT", "ON PAUSE CABINET");
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null)
            ab.setElevation(abElevetion);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void dataRefresh() {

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
}
