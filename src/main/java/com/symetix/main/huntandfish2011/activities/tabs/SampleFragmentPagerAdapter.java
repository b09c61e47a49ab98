/*
 * Supplies three tab pages in the order news, expos, about. The constructor loads the tab titles
 * from string resources into tabTitles, indexed by page number. getItem creates a new fragment for
 * each request. The news tab gets a fixed news uid argument, and the about tab gets a local HTML
 * path built from the locations path and the selected language. Any other page index falls back to
 * a new expo list.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.fragments.NewsFragment;
import com.symetix.main.huntandfish2011.activities.fragments.StackableFragment;
import com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment;
import com.symetix.neoapplib.data.DataSettings;

/**
* Pager adapter for the news, expos and about tabs
*/
public class SampleFragmentPagerAdapter extends FragmentPagerAdapter {
    /**
     * PAGE_COUNT sizes tabTitles and is returned by getCount. Field initialisers run before the
     * constructor body, so tabTitles already exists when the constructor fills it.
     */
    final int PAGE_COUNT = 3;

    /** UI context */
    private Context context;

    /**
     * Constructor of the class
     * @param fm fragment manager
     * @param context UI context
     */
    public SampleFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        context.getResources().getText(R.string.cabinet_shedule).toString();
        tabTitles[0] = context.getResources().getText(R.string.news_tab).toString();
        tabTitles[1] = context.getResources().getText(R.string.expos_tab).toString();
        tabTitles[2] = context.getResources().getText(R.string.about_tab).toString();
    }
    /**
     * Returns the number of pages
     */
    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * Returns the fragment to display for that page
     */
    @Override
    public Fragment getItem(int page) {
         if (page == 0) {
        	 StackableFragment expoFrag = new NewsFragment();
        	 Bundle data = new Bundle();
        	 data.putString(NewsFragment.ARG_NEWS_UID, "XZOM32INTN");
        	 expoFrag.setArguments(data);
     		 return expoFrag;
        }
        else if (page == 1) {
        	return new PageFragmentExpos();
        }
        else if (page == 2) {
        	StackableFragment expoFrag = new WebviewFragment();
       	 	Bundle data = new Bundle();
       	 	data.putString(WebviewFragment.ARG_FULL_HREF, "file:///" + DataSettings.getLocationsPath() + "about/company/" + DataSettings.getSelectedLanguage() + "/company.html");
       	 	expoFrag.setArguments(data);
    		return expoFrag;
        }
        // Any index other than 0, 1 or 2 gets an expo list.
        return new PageFragmentExpos();
    }

    /**
    * Returns the page title for the top indicator
    */
    @Override
    public CharSequence getPageTitle(int page) {
        // Only pages 0 to 2 have titles; any other index throws ArrayIndexOutOfBoundsException.
        return tabTitles[page];
    }
    private String tabTitles[] = new String[PAGE_COUNT];

}
