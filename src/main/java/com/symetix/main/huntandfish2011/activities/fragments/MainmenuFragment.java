/*
 * Draws the start menu. A background image and per-entry icons are loaded from file paths that
 * MainActivity supplies, and click handlers each build a new screen fragment and push it through
 * the stacker with a screen type and a heading from resources. setIcon is the shared helper for
 * the icons, which sit above each entry's text. An ad banner is bound to AdsSpinner and refreshed
 * each time the view is created.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;

import java.util.Map;

public class MainmenuFragment extends StackableFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Puts the bitmap at ItemFile on top of the TextView with id elementId. A null path, or a file
     * that fails to decode, leaves the view's current drawable untouched.
     */
    private void setIcon(View v, int elementId, String ItemFile)
    {
        if (ItemFile != null) {
            TextView view = (TextView) v.findViewById(elementId);

            Bitmap bm = BitmapFactory.decodeFile(ItemFile, new BitmapFactory.Options());
            if (bm != null) {
                Drawable draw = new BitmapDrawable(bm);
                // setCompoundDrawables draws with the drawable's own bounds, so without this the
                // icon would have no size; the bitmap's pixel size is used, so a 96x96 file gives
                // bounds 0,0,96,96.
                draw.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                view.setCompoundDrawables(null, draw, null, null);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("Mainmenu", "CREATE MAIN MENU!!!!!!!!!!!!!!!!!!!!!!");
        stacker.meCurrent(this);
        // Inflated without attaching, because the fragment framework adds the returned view to
        // container itself.
        View V = inflater.inflate(R.layout.activity_main, container, false);

        String backgroundF = MainActivity.getBackgroundMainF();
        if (backgroundF != null) {
            Log.d("MY", "SET BACOUNDKGR: " + backgroundF);
            ImageView iv = (ImageView) V.findViewById(R.id.background);
            Bitmap bm = BitmapFactory.decodeFile(backgroundF, new BitmapFactory.Options());
            if (bm != null)
                iv.setImageBitmap(bm);
        }

        // A key missing from the map yields null, which setIcon treats as no custom icon.
        Map<String, String> ic = MainActivity.getIconsF();

        setIcon(V, R.id.text_program, ic.get("icon_program"));
        setIcon(V, R.id.text_catalog, ic.get("icon_catalog"));
        setIcon(V, R.id.text_map, ic.get("icon_map"));
        setIcon(V, R.id.text_news, ic.get("icon_news"));
        setIcon(V, R.id.text_cabinet, ic.get("icon_cabinet"));
        setIcon(V, R.id.text_info, ic.get("icon_info"));
        setIcon(V, R.id.text_search, ic.get("icon_search"));

        V.findViewById(R.id.button_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Each tap builds a new fragment instance with its own arguments bundle before
                // handing it to the stacker.
                WebviewFragment fragment = new WebviewFragment();
                Bundle bundle = new Bundle();
                bundle.putString(WebviewFragment.ARG_HREF, "about.html");
                fragment.setArguments(bundle);

                String screen = DrawerLayoutFragment.ABOUT_SCREEN;
                String name = getResources().getText(R.string.info_title).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });

        V.findViewById(R.id.text_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ScheduleFragment fragment = new ScheduleFragment();
                String screen = DrawerLayoutFragment.SCHEDULE_SCREEN;
                // The heading comes from the string resource static_tab_program, while the screen
                // type is the schedule constant.
                String name = getResources().getText(R.string.static_tab_program).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });

        V.findViewById(R.id.text_catalog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CatalogFragment fragment = new CatalogFragment();
                String screen = DrawerLayoutFragment.COMPANIES_SCREEN;
                String name = getResources().getText(R.string.static_tab_catalog).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });

        V.findViewById(R.id.text_cabinet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CabinetFragment fragment = new CabinetFragment();
                String screen = DrawerLayoutFragment.CABINET_SCREEN;
                String name = getResources().getText(R.string.cabinet_title).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });

        V.findViewById(R.id.text_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                NewsFragment fragment = new NewsFragment();
                String screen = DrawerLayoutFragment.NEWS_SCREEN;
                String name = getResources().getText(R.string.news_title).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });

        V.findViewById(R.id.text_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SearchFragment fragment = new SearchFragment();
                String screen = DrawerLayoutFragment.SEARCH_SCREEN;
                String name = getResources().getText(R.string.searchactivity_header_text).toString();
                stacker.addFragmentToStack(fragment, screen, name);
            }
        });


        // Alpha 0 only makes the about button transparent; it keeps its space in the layout and
        // still receives taps, so the listener set above stays active.
        V.findViewById(R.id.button_about).setAlpha(0);

        final ImageView advert_img = (ImageView) V.findViewById(R.id.advertise_img);
        // The ad view is handed over before updateAdView is called, and a tap on the image then
        // goes to activateAd.
        AdsSpinner.setAdView(advert_img, getActivity());
        AdsSpinner.updateAdView();

        advert_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AdsSpinner.activateAd();
            }
        });

        return V;
    }
}
