/*
 * Shows one HTML page in a WebView inside a module fragment, with an ad image below it. onCreate
 * reads the page source from the fragment arguments into fields. onCreateView and dataRefresh both
 * turn those fields into a URL by the same precedence: first a local file under the current map's
 * html directory, then prefix plus the selected position id when both are present, and finally a
 * full href when one was given. onCreateView also registers the fragment with MainActivity as its
 * data-update listener. dataRefresh uses wvMain, so it needs onCreateView to have run first.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.symetix.main.AdsSpinner;
import com.symetix.main.MyWebViewClient;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoprofilelib.FavoriteType;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewFragment extends ModuleFragment
{
    private static String TAG = "WebviewFragment";
    public static String ARG_FULL_HREF = "fullhref";
    public static String ARG_PREFIX = "prefix";
    public static String ARG_TYPE = "viewType";
    public static String ARG_POS = "pos";
    public static String ARG_POSITIONS = "poslist";

    /**
     * Absolute URL that, when set, wins over every other way of building the page URL.
     */
    private String fullHref = null;
    private String prefix = null;
    /**
     * Index into positions; -1 means no position was passed, which turns off both the prefix URL
     * and the position-aware web client.
     */
    private int position = -1;
    private int[] positions = null;

    private WebView wvMain;
    private FavoriteType ft;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("FRAGMENT", "WebviewFragment create");
        Bundle b = getArguments();
        if(b != null) {
            if(b.containsKey(ARG_FULL_HREF)) { fullHref = b.getString(ARG_FULL_HREF); }
            if(b.containsKey(ModuleFragment.ARG_HREF)) {
                fileName = b.getString(ModuleFragment.ARG_HREF);
                // A href that already carries an http, https or file scheme is used as is, so it
                // is also stored as fullHref; it overwrites any ARG_FULL_HREF value read just
                // above.
                if(fileName.startsWith("http://")
                        || fileName.startsWith("https://")
                        || fileName.startsWith("file:///")
                        ) {
                    fullHref = fileName;
                }
            }
            if(b.containsKey(ARG_POS)) { position = b.getInt(ARG_POS); }
            if(b.containsKey(ARG_POSITIONS)) { positions = b.getIntArray(ARG_POSITIONS); }
            if(b.containsKey(ARG_PREFIX)) { prefix = b.getString(ARG_PREFIX); }
            // Enum valueOf throws IllegalArgumentException if the stored name matches no
            // FavoriteType constant.
            if(b.containsKey(ARG_TYPE)) { ft = FavoriteType.valueOf(b.getString(ARG_TYPE)); }
        }
        // Defaulting here means the local-file URL always has a file name, even when no href was
        // passed.
        if(fileName == null) { fileName = "about.html"; }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("FRAGMENT", "WebviewFragment onCreateView: "+ft);
        // stacker is only called when it has been set.
        if(stacker!=null)
            stacker.meCurrent(this);
        View rootView = inflater.inflate(R.layout.activity_info_about, container, false);
        wvMain = (WebView) rootView.findViewById(R.id.web_view);
        wvMain.getSettings().setLoadWithOverviewMode(true);
        wvMain.getSettings().setDomStorageEnabled(true);
        wvMain.getSettings().setUseWideViewPort(true);
        wvMain.getSettings().setJavaScriptEnabled(true);

        // With a position and a positions array, the client gets the id at that position plus the
        // favorite type; otherwise it gets null for both.
        if(position > -1 && positions!= null)
        {
            wvMain.setWebViewClient(new MyWebViewClient(new Long(positions[position]), ft, getActivity(), stacker));
        }else
        {
            wvMain.setWebViewClient(new MyWebViewClient(null, null, getActivity(), stacker));
        }

        String pageUrl = "file:///" + MainActivity.currentMapDir() + "/data/html/" + fileName;
        if(prefix != null && position > -1 && positions != null) {
            pageUrl = prefix + positions[position] + ".html";
        }
        if(fullHref != null) {
            pageUrl = fullHref;
        }
        Log.d(TAG, "WebviewFragment fullHref: " + fullHref);
        wvMain.loadUrl(pageUrl);
        try {
            JSONObject params = new JSONObject();
            params.put("screen", "Details");
            params.put("html", pageUrl);
        } catch (JSONException e) {

        }

        // Each created view hands its ad image to AdsSpinner, refreshes it and makes a tap
        // activate the current ad.
        ImageView adView = (ImageView)rootView.findViewById(R.id.advertise_img);
        AdsSpinner.setAdView(adView, getActivity());
        AdsSpinner.updateAdView();
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });
        MainActivity.setDataUpdateListener(this);
        return rootView;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void dataRefresh() {
        // Rebuilds the URL with the same three-step precedence as onCreateView, so the two blocks
        // must change together.
        String pageUrl = "file:///" + MainActivity.currentMapDir() + "/data/html/" + fileName;
        if(prefix != null && position > -1 && positions != null) {
            pageUrl = prefix + positions[position] + ".html";
        }
        if(fullHref != null) {
            pageUrl = fullHref;
        }
        Log.d(TAG, "DATA REFRSH IN WEB VIEW");
        // clearCache(true) also drops disk-cached files, so changed content is loaded again rather
        // than served from cache.
        wvMain.clearCache(true);
        wvMain.loadUrl(pageUrl);
    }

    @Override
    public void updateLoginState() {

    }

    @Override
    public void startedSynch() {

    }

    @Override
    public void finishedSynch() {

    }
}
