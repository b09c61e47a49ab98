/*
 * A simple pager page that stores its page number in its arguments and always shows the no_news
 * text.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.symetix.main.huntandfish2011.R;

public class PageFragment extends Fragment {
       public static final String ARG_PAGE = "ARG_PAGE";
       
       private int mPage;

       // newInstance constructor for creating fragment with arguments
       public static PageFragment newInstance(int page) {
           Bundle args = new Bundle();
           args.putInt(ARG_PAGE, page);
           PageFragment fragmentFirst = new PageFragment();
           fragmentFirst.setArguments(args);
           return fragmentFirst;
       }
       
       // Store instance variables based on arguments passed
       @Override
       public void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           mPage = getArguments().getInt(ARG_PAGE);
       }
       
       // Inflate the view for the fragment based on layout XML
       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, 
    		   Bundle savedInstanceState) {
           View view = inflater.inflate(R.layout.main_tabs_fragment_page, container, false);
           // The cast assumes the root view of main_tabs_fragment_page is itself a TextView.
           TextView tv = (TextView) view;
           tv.setText(getActivity().getResources().getText(R.string.no_news).toString());
           return view;
       }
   }
