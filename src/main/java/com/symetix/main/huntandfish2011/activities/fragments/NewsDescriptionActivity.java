/*
 * Standalone activity that shows one news item. onCreate takes the RssItem from the intent extra,
 * inflates the shared news description layout and looks up its views. It then calls setNews, which
 * fills the web view, date and time and updates the already-read store. setNews reads the item
 * directly, so the intent must carry it under ARG_ITEM.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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
public class NewsDescriptionActivity extends Activity {


	/**
	 * Extra key for the parcelable RssItem. It has the same value as
	 * NewsDescriptionFragment.ARG_ITEM, which is the key NewsFragment uses when it starts this
	 * activity.
	 */
	public static final String ARG_ITEM = "item";

	ImageView ivNew;
	WebView wvNewsDesc;
	TextView tvDate;
	TextView tvTime;
	
	
	RssItem currentItem;
	
	int index = -1;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Intent i = getIntent();
		
        if(i.hasExtra(ARG_ITEM)) {
			currentItem = i.getParcelableExtra(ARG_ITEM);            		   	
        }        	    	
        
		setContentView(R.layout.activity_news_description);	

		
		JSONObject analyticsProperties = null;
		try {
			analyticsProperties = new JSONObject();
			analyticsProperties.put( "screen", "News Descr" );
		} catch (JSONException e) {
			// Shouldn't happen, ignoring.
		}

		ivNew = (ImageView) findViewById( R.id.ivNew );		
		wvNewsDesc = (WebView) findViewById(R.id.wvNewsDesc);	
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvTime = (TextView) findViewById(R.id.tvTime);	
		
		// Runs only after the views are looked up, since setNews writes into all of them.
		setNews();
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

        String sDate = RssItem.dateFormat().format( currentItem.getPubDate());
        tvDate.setText(sDate);   
        
        String sTime = RssItem.timeFormat.format( currentItem.getPubDate());
        tvTime.setText(sTime);
        
        try {

        	// A new item has its title added to the already-read store and its flag cleared, and
        	// keeps the new marker visible for this viewing. An already-read item has the marker
        	// hidden. Any failure here is printed, and the content, date and time already set stay
        	// shown.
        	if(currentItem.isNew()){
	    		AlreadyReadItem newItem = new AlreadyReadItem(this);		        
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
