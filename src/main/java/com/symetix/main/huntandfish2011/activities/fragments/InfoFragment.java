/*
 * Builds the info screen: a background and a header image loaded from files, a list of top-level
 * info categories read from the database, an about entry and an ad banner. A tap on a category row
 * opens its link in a WebviewFragment pushed through the stacker, but only for categories with a
 * zero count and a non-empty link. All the work happens in onCreateView; the other ModuleFragment
 * callbacks are empty.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.database.sqlite.SQLiteCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoprofilelib.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends ModuleFragment {

    private boolean isSchedule = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        stacker.meCurrent(this);

        View v = inflater.inflate(R.layout.fragment_info, container, false);
        JSONObject properties = new JSONObject();
        try {
            properties.put("screen", "Info");

        } catch (JSONException jsone) {}


        // decodeFile returns null for a missing or unreadable file, and then the layout's own
        // image is kept; the header below is handled the same way.
        String backgroundF = MainActivity.getBackgroundF();
        if (backgroundF != null) {
            ImageView iv = (ImageView) v.findViewById(R.id.info_bg);
            Bitmap bm = BitmapFactory.decodeFile(backgroundF, new BitmapFactory.Options());
            if (bm != null)
                iv.setImageBitmap(bm);
        }

        String headerF = MainActivity.getIconsF().get("info_header");

        if (headerF != null) {
            ImageView header = (ImageView) v.findViewById(R.id.info_header);
            Bitmap bm = BitmapFactory.decodeFile(headerF, new BitmapFactory.Options());
            if (bm != null)
                header.setImageBitmap(bm);
        }

        LinearLayout ll = (LinearLayout) v.findViewById(R.id.wvMain);

        // Columns are read by position: 0 count, 1 link, 2 name, 3 cat_id. The filter parent = 0
        // keeps only top-level categories, ordered by their sort column.
        SQLiteCursor categories = Profile.myDbHelper.select("SELECT count, link, name, cat_id FROM info_categories WHERE parent = 0 ORDER BY sort");
        boolean fcat = categories.moveToFirst();
        // With no rows, the divider above the list is hidden and the loop below never runs.
        if (!fcat)
            v.findViewById(R.id.top_divider).setVisibility(View.GONE);

        while (fcat) {
            View ll_item = inflater.inflate(R.layout.list_item_info, null, false);

            // Values are copied into finals because the listener runs later, after the cursor has
            // moved on and been closed.
            final int count = categories.getInt(0);
            final String link = categories.getString(1);
            final String catName = categories.getString(2);
            categories.getLong(3);
            ll_item.findViewById(R.id.empty_about_line_click).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    Log.d("count: ", count + " " + link);

                    // Only a row with count 0 and a non-empty link opens a page; a row with count
                    // 3, for example, only logs on tap.
                    if (count == 0 && !link.isEmpty()) {
                        WebviewFragment fragment = new WebviewFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString(WebviewFragment.ARG_HREF, link);
                        fragment.setArguments(bundle);

                        String screen = DrawerLayoutFragment.HTML_SCREEN;
                        String name = getResources().getText(R.string.info_title).toString();
                        stacker.addFragmentToStack(fragment, screen, name);
                    }

                }

            });


            TextView tv = (TextView) ll_item.findViewById(R.id.category_name);
            tv.setText(catName);

            ll.addView(ll_item);
            fcat = categories.moveToNext();
        }
        // Closed once every row is consumed; the click listeners use only the copied values, not
        // the cursor.
        categories.close();

        v.findViewById(R.id.about_forum_expo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebviewFragment fragment = new WebviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString(WebviewFragment.ARG_HREF, "about.html");
                fragment.setArguments(bundle);

                String screen = DrawerLayoutFragment.NEWS_SCREEN;
                String name = getResources().getText(R.string.info_title).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });


        ImageView advert_img = (ImageView) v.findViewById(R.id.advertise_img);
        // The image is handed to AdsSpinner before updateAdView is called; a tap on it then goes
        // to activateAd.
        AdsSpinner.setAdView(advert_img, getActivity());
        AdsSpinner.updateAdView();

        advert_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });

        return v;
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
