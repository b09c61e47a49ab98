/*
 * Fragment form of the news detail screen, pushed onto the stack by NewsFragment. onCreate takes
 * the RssItem from the arguments. onCreateView marks this fragment current with the stacker,
 * inflates the same layout as the activity version, captures the host activity as context and
 * calls setNews. setNews fills the web view, date and time and records a new item in the
 * already-read store.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.news.AlreadyReadItem;
import com.symetix.main.huntandfish2011.activities.news.RssItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * News details
 */
public class NewsDescriptionFragment extends StackableFragment {


	public static final String ARG_ITEM = "item";

	ImageView ivNew;
	WebView wvNewsDesc;
	TextView tvDate;
	TextView tvTime;
	
	
	RssItem currentItem;
	
	int index = -1;

	Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
        // The item is read only when the arguments carry ARG_ITEM. setNews uses it without further
        // checks, so callers must always supply it.
        if(args != null && args.containsKey(ARG_ITEM)) {
			currentItem = args.getParcelable(ARG_ITEM);
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		stacker.meCurrent( this );
		View myview=inflater.inflate(R.layout.activity_news_description,container,false);
		
		JSONObject analyticsProperties = null;
		try {
			analyticsProperties = new JSONObject();
			analyticsProperties.put( "screen", "News Descr" );
		} catch (JSONException e) {
			// Shouldn't happen, ignoring.
		}

		// Captured before setNews runs, because the already-read store is built from this context.
		context = getActivity();
		
		ivNew = (ImageView) myview.findViewById( R.id.ivNew );		
		wvNewsDesc = (WebView) myview.findViewById(R.id.wvNewsDesc);	
		tvDate = (TextView) myview.findViewById(R.id.tvDate);
		tvTime = (TextView) myview.findViewById(R.id.tvTime);	
		
		setNews();
		return myview;
	}
	
		
	    			
	private void setNews() {
		
		ivNew.setVisibility(View.VISIBLE);
    	


    	wvNewsDesc.loadData(currentItem.getContent(), "text/html; charset=UTF-8", null);    	

        JSONObject props = null;
		
		try {
			props = new JSONObject();			
			props.put( "screen", "NewsDetails" );
			props.put( "link", currentItem.getLink() );
			
		} catch( JSONException je ) {
			
		}

        String sDate = RssItem.dateFormat.format( currentItem.getPubDate());
        tvDate.setText(sDate);   
        
        String sTime = RssItem.timeFormat.format( currentItem.getPubDate());
        tvTime.setText(sTime);
        
        try {

        	// On the first viewing of a new item, its title is stored so a later NewsFragment load
        	// marks it read, its flag is cleared and the marker stays shown. Otherwise the marker
        	// is hidden.
        	if(currentItem.isNew()){
	    		AlreadyReadItem newItem = new AlreadyReadItem(context);
				newItem.addNews(currentItem.getTitle());	
				currentItem.setNew(false);

        	}else{
        		ivNew.setVisibility(View.GONE);
        	}
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	        		
	}
}
