/*
 * Supplies the three tabs of the favorites pager: position 0 builds a CabinetScheduleFragment, 1 a
 * CabinetSpeakersFragment, and any other position a CabinetCatalogFragment. Tab titles are read
 * from string resources once in the constructor and later joined with an icon in getPageTitle.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.symetix.main.huntandfish2011.R;

// адаптер для "вкладок" с расписанием, спикерами и заданиями
public class FavoritesFragmentPagerAdapter extends FragmentPagerAdapter {
       final int PAGE_COUNT = 3;
	
       // Tab Titles
       private String tabTitles[] = new String[PAGE_COUNT];
       private Context context;
       
       public FavoritesFragmentPagerAdapter(FragmentManager fragmentManager,Context c) {
           super(fragmentManager);
		   context = c;
		   
		   // Titles are stored by position, so getPageTitle works only for positions 0 to 2.
		   tabTitles[0] = c.getResources().getText(R.string.cabinet_shedule).toString();
		   tabTitles[1] = c.getResources().getText(R.string.cabinet_speakers).toString();
		   tabTitles[2] = c.getResources().getText(R.string.cabinet_task).toString();
       }
       
       @Override
       public int getCount() {
           return PAGE_COUNT;
       }
       
       @Override
       public Fragment getItem(int position) {
    	   if (position == 0)
               return new CabinetScheduleFragment();
           else if (position == 1)
               return new CabinetSpeakersFragment();
           else
               return new CabinetCatalogFragment();
       }
       
       @Override
       public CharSequence getPageTitle(int position) {
    	   Drawable image;
    	   // Only position 0 gets the schedule icon; positions 1 and 2 both use ic_task.
    	   if (position == 0)
    		   image = context.getResources().getDrawable(R.drawable.ic_shedule);
    	   else 
    		   image = context.getResources().getDrawable(R.drawable.ic_task);
    	   
    	   // Bounds must be set before the drawable is put into an ImageSpan, otherwise the span
    	   // has no size to draw.
    	   image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
    	   Log.d("CABINET TABS", tabTitles[position]+" "+image.getIntrinsicWidth()+" x "+image.getIntrinsicHeight());
    	   // The span covers only the first of the three leading spaces, which the icon replaces;
    	   // the remaining two spaces separate the icon from the title.
    	   SpannableString sb = new SpannableString("   "+tabTitles[position]);
    	   ImageSpan ims = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
    	   sb.setSpan(ims, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
           return sb;
       }
   }
