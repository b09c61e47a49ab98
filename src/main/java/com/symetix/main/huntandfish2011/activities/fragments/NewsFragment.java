/*
 * Shows the news list for one location and opens a detail screen for a tapped item. Each resume
 * and each swipe-to-refresh runs an UpdateTask, which downloads the RSS feed in the background and
 * sorts it newest first. The task then marks items whose titles are in the already-read store as
 * not new, prunes stored titles that are no longer in the feed, and swaps the result into the
 * adapter on the UI thread. The stopAsync flag is cleared in onResume and set in onStop; once set,
 * a running task skips its remaining steps and leaves the shown list untouched.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.main.AdsSpinner;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.adapters.NewsListAdapter;
import com.symetix.main.huntandfish2011.activities.news.AlreadyReadItem;
import com.symetix.main.huntandfish2011.activities.news.RssItem;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment
		extends ModuleFragment
{
    public static RssItem selectedRssItem;

	private static final int PROGRESS_DLG_ID = 1303221221;
	public static String ARG_NEWS_UID = "NEWS_UID";
	
	Context context;
	ImageView ivBack;

	NewsListAdapter news_adapter;
	/**
	 * Defaults to the location id from MainActivity. onCreate replaces it with the ARG_NEWS_UID
	 * argument when one is given, and the value forms part of the feed URL.
	 */
	private String newsUID = MainActivity.LocationId();

	ListView rssListView = null;
	/**
	 * Backing list shared with the adapter. Only onPostExecute changes it, on the UI thread.
	 */
	ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
	/**
	 * Read by the background task between its steps. Once true, no further fetch, store access or
	 * result hand-off takes place.
	 */
	boolean stopAsync = false;


	private SwipeRefreshLayout refreshLayout = null;

    @Override
    public
    void onCreate( final Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );


        Log.d( "FRAGMENT", "NewsFragment create" );
        Bundle args = getArguments();
        if( args != null ){
            if( args.containsKey( ARG_NEWS_UID )){
                newsUID = args.getString( ARG_NEWS_UID );
            }
        }

    }

    @Override
    public
    View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ){
        // The stacker may be null. In that case, item clicks fall back to starting
        // NewsDescriptionActivity.
        if( stacker != null ){
            stacker.meCurrent( this );
        }

        final View myview=inflater.inflate(R.layout.activity_news,container,false);

        JSONObject analyticsProperties = null;
        try {
            analyticsProperties = new JSONObject();
            analyticsProperties.put( "screen", "News" );
        } catch (JSONException e) {
            // Shouldn't happen, ignoring.
        }

        context = getActivity();

        news_adapter = new NewsListAdapter( context, rssItems );

        refreshLayout = (SwipeRefreshLayout)myview.findViewById( R.id.swipe_container );
        refreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public
            void onRefresh(){
                // The spinner is cleared in onPostExecute whether or not new items arrived.
                new UpdateTask().execute("");
            }
        });
        Log.d( "MY", "NEWS REFRESHING? " + refreshLayout.isRefreshing() );

        rssListView = (ListView) myview.findViewById(R.id.rssListView);
        rssListView.setAdapter( news_adapter );

        rssListView.setOnItemClickListener(new ItemClickListener());


        ImageView ads_img = (ImageView) myview.findViewById( R.id.advertise_img );

        AdsSpinner.setAdView( ads_img, getActivity());
        AdsSpinner.updateAdView();

        ads_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdsSpinner.activateAd();
            }
        });

        return myview;
    }

    @Override
    public
    void onResume(){
        super.onResume();

        // Reset before starting the task, because a value of true left over from onStop would make
        // the task skip all its work.
        stopAsync = false;
        AppUtils.execute( new UpdateTask(), "" );
    }

    @Override
    public
    void onStop(){
        super.onStop();

        stopAsync = true;
    }

	private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public
        void onItemClick(final AdapterView<?> parent, final View view,
                         final int position, final long id){

            Log.d("MY", "STACKER: " + stacker);
			// With a stacker, the detail is pushed as a NewsDescriptionFragment; without one, a
			// separate activity is started. Both paths pass the item under the same key, since the
			// two ARG_ITEM constants are equal. The position indexes the adapter's own element
			// list.
			if( stacker != null ) {
                StackableFragment f = new NewsDescriptionFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable(NewsDescriptionFragment.ARG_ITEM, news_adapter.elements.get(position));
                f.setArguments(bundle);
                stacker.addFragmentToStack(f, DrawerLayoutFragment.ABOUT_SCREEN, getResources().getText(R.string.info_title).toString());
            } else {
                Log.d("MY", "START INTENT");
                Intent intent = new Intent( context,NewsDescriptionActivity.class);
                intent.putExtra(NewsDescriptionFragment.ARG_ITEM, news_adapter.elements.get(position));
                context.startActivity(intent);
            }

		}
	}

	class UpdateTask extends AsyncTask<String, Void, String> {
        private ArrayList<RssItem> loaded;

        @Override
        protected
        void onPreExecute( ){
            Log.d( "ASYNCTASK", "News UpdateTask start" );
        }


        @Override
        protected
        String doInBackground( final String... args ){


            JSONArray jsonArray=null;
            JSONObject jsonObject=null;
            AlreadyReadItem newItem = null;


            ArrayList<RssItem> rssItemsNew = null;

            publishProgress();
            // The feed URL combines the location id and the selected language. A null result skips
            // sorting and ends with loaded left null, so the list on screen is kept.
            if( !stopAsync ) rssItemsNew = RssItem.getRssItems("http://events.example/location/" + newsUID + "/feeds/news/rss?language=" + DataSettings.getSelectedLanguage());

            // sort newest first
            if(rssItemsNew != null && !stopAsync) {
                // Bubble sort by descending publication date: each pass moves the oldest remaining
                // item to position i. For example, dates Jan, Mar, Feb become Mar, Jan, Feb and
                // then Mar, Feb, Jan on the first pass. Items with equal dates are never swapped,
                // so they keep their feed order.
                for( int i = rssItemsNew.size() - 1; i > 0; --i ){
                    int j = 0;
                    while( j < i ){
                        if( rssItemsNew.get( j ).getPubDate().before( rssItemsNew.get( j + 1 ).getPubDate())){
                            RssItem tmp_item = rssItemsNew.get( j );
                            rssItemsNew.set( j,rssItemsNew.get( j + 1 ));
                            rssItemsNew.set( j + 1,tmp_item );
                        }
                        ++j;
                    }
                }
            }

            /*
            ADD/DEL NEW ARTICLE
             */
            try{
                if( !stopAsync ){
                    newItem = new AlreadyReadItem(context);
                    jsonArray = newItem.getNews();
                }

                if( !stopAsync && jsonArray != null && newItem != null ) {
                    // Walks the stored entries from the end, so that deleting entry i by index
                    // does not shift the entries still to be visited.
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {

                        jsonObject = jsonArray.getJSONObject(i);

                        String itemTitle = jsonObject.getString("title");

                        // Stays true only when no feed item has this title, compared ignoring
                        // case, and such a stored entry is deleted. A match instead marks that
                        // feed item as not new.
                        boolean found = true;
                        for (int j = 0; j < rssItemsNew.size(); j++) {

                            if (itemTitle.equalsIgnoreCase(rssItemsNew.get(j).getTitle())) {
                                rssItemsNew.get(j).setNew(false);
                                found = false;
                                break;
                            }
                        }

                        if (found) newItem.delNews(i);

                    }
                }
		        
		    } catch (Exception e) {
		        e.printStackTrace();    
		    }


            
            if( !stopAsync ) loaded = rssItemsNew;
            // Callers must pass at least one argument. Both callers pass an empty string, which
            // comes back unchanged.
            return args[ 0 ];
        }

        @Override
        protected
        void onProgressUpdate(Void... values){
            super.onProgressUpdate(values);
        }

        @Override
        protected
        void onPostExecute( final String result ){
            Log.d( "ASYNCTASK", "News UpdateTask stop" );
            // A stopped or failed load leaves loaded null, and the current list is kept. Otherwise
            // the list is replaced in place, so the adapter keeps the same backing list.
            if( loaded != null ){
                rssItems.clear();
                rssItems.addAll(loaded);
                news_adapter.setElements( rssItems );
                news_adapter.notifyDataSetChanged();
            }
            Log.d("NEWS", "NEWS REFRESHED");
            if( refreshLayout != null ){
                refreshLayout.setRefreshing( false );
            }
            super.onPostExecute( result );
        }

    }

	/**
	 * This and the callbacks below are left empty, so sync, login and data update events do not
	 * reload the news list.
	 */
	@Override
	public
	void refresh(){
	}

	@Override
	public
	void startedSynch(){
	}

	@Override
	public
	void finishedSynch(){
	}

	@Override
	public
	void updateLoginState(){
	}

	@Override
	public
	void dataRefresh(){
	}

}
