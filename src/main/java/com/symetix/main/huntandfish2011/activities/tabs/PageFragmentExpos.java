/*
 * Builds a pull-to-refresh list of expos and opens the tapped expo in MainActivity. onCreateView
 * sets up an ExposFilter for REST querying, with a cursor generator that turns each answer's
 * "expos" array into rows of name, dates, icon URL and uniqueId. A ListUniAdapter binds the first
 * three columns to the item layout and is registered as the filter's listener. A built-in two-expo
 * answer is then given to the filter as its cache before applyFilters runs. A tap reads the row's
 * uniqueId from the adapter's cursor, and onPause cancels the adapter.
 */
package com.symetix.main.huntandfish2011.activities.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.filters.ExposFilter;
import com.symetix.main.huntandfish2011.activities.filters.ExposQueryGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONToInMemRaw;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.list.ListUniAdapter;
import com.symetix.neoapplib.controls.list.ListUniParams;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.UniImageDisplayer;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataSetType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Tab showing the list of expos; tapping one opens it in MainActivity.
public class PageFragmentExpos extends Fragment {

	/**
	 * Shared by onCreateView, the click listener and onPause; it stays null when the filter cannot
	 * be built, because onCreateView returns before creating it.
	 */
	ListUniAdapter expos_adapter;
	ExposFilter expos_filter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.expos_list_fragment, container, false);		
				
		final SwipeRefreshLayout swipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		ListView expos_list = (ListView)swipeRefreshLayout.findViewById(R.id.expos_list);

		// If the ExposFilter constructor throws, the trace is printed and the bare inflated layout
		// is returned with no adapter, no refresher and no click listener.
		this.expos_filter = null;
		try {
			this.expos_filter = new ExposFilter(MainActivityTemplate.ORGANIZER_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(this.expos_filter == null)
			return rootView;
		this.expos_filter.setQueryGenerator(new ExposQueryGenerator(this.getActivity()));
		this.expos_filter.defineQuerying(DBRequestType.REST, null);
		this.expos_filter.setJSONCursorGenerator(new IJSONListCursorGenerator() {
			
			@Override
			public int getTotal(JSONObject answer) throws JSONException {
				// getInt throws JSONException when the answer has no "total" key.
				return answer.getInt("total");
			}
			@Override
			public InMemListCursor getCursor(JSONObject answer, InMemRaw extra) throws JSONException {
                Log.d("CURSOR", "GENERATING CURSOR: " + answer.getJSONArray("expos"));
				return new InMemListCursor(answer.getJSONArray("expos"), new IJSONToInMemRaw() {
					
					@Override
					public InMemRaw getInMemRaw(JSONObject obj) throws JSONException {
						// getString throws JSONException when an entry has no uniqueId, so such an
						// entry is never turned into a row here.
						String uniqueId = obj.getString("uniqueId");

						// The title falls back to an empty string unless name, its entry for the
						// selected language and that entry's "str" all exist; with language "ru"
						// it reads name.ru.str.
						String name = "";
						if(!obj.isNull("name"))
						{
							JSONObject names = obj.getJSONObject("name");
							if(!names.isNull(DataSettings.getSelectedLanguage()))
							{
								JSONObject localNames = names.getJSONObject(DataSettings.getSelectedLanguage());
								if(!localNames.isNull("str"))
									name = localNames.getString("str");
							}
						}

						// The icon stays null unless the whole path
						// ver_locs.v1_1_0.icon.f.thumb[0].src is present.
						String ico = null;
						if(!obj.isNull("ver_locs"))
						{
							JSONObject vers = obj.getJSONObject("ver_locs");
							if(!vers.isNull("v1_1_0"))
							{
								JSONObject vers2 = vers.getJSONObject("v1_1_0");
								if(!vers2.isNull("icon"))
								{
									JSONObject vers3 = vers2.getJSONObject("icon");
									if(!vers3.isNull("f"))
									{
										JSONObject vers4 = vers3.getJSONObject("f");
										if(!vers4.isNull("thumb"))
										{
											JSONArray thumb = vers4.getJSONArray("thumb");
											// Only the first thumbnail is used; getJSONObject(0)
											// throws JSONException on an empty thumb array.
											JSONObject bestThumb = thumb.getJSONObject(0);
											if(!bestThumb.isNull("src"))
											{
												ico = bestThumb.getString("src");
												// substring(1) drops the first character of src, so
												// "/a/b.png" becomes "a/b.png" appended to the
												// secure host.
												ico = DataSettings.getSecureHost() + ico.substring(1);
											}										 
										}
									}
								}
							}
						}

						// Stays empty unless both "from" and "to" exist; equal values show once,
						// otherwise from "1" and to "3" give "1 - 3".
						String dates = "";
						if(!obj.isNull("time"))
						{
							JSONObject time = obj.getJSONObject("time");
							if(!time.isNull("from") && !time.isNull("to"))
							{
								String from = time.getString("from");
								String to = time.getString("to");
								dates = from;
								if(!from.equals(to))
									dates = dates + " - " + to;							
							}
						}

						// The value order must match getColumns, and the click handler relies on
						// uniqueId being at index 3.
						return new InMemRaw(new Object[]{
								name,           //title
								dates,          //expo date
								ico,            //expo icon
                                uniqueId        //uid
						});
					}
					
					@Override
					public String[] getColumns() {
						return new String[]{
								"name", 
								"dates",
								"icon",
                                "uniqueId",
						};
					}
				});				
			}
		});

		expos_adapter = new ListUniAdapter();
		// Only name, dates and icon are bound to views; uniqueId stays in the cursor for the click
		// handler. Icons load through the shared image loader with exact scaling and memory and
		// disk caching.
		expos_adapter.init(null, -1, "", "", this.getActivity(), R.layout.expos_list_category_item, 
				new ListUniParams[]{new ListUniParams(R.id.expos_list_category_item1, new String[]{"name","dates","icon"}, 
						new int[]{R.id.expo_name,R.id.expo_dates,R.id.expo_icon}, 
						new DataSetType[]{DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.STRING_TO_TEXTVIEW_SIMPLE,DataSetType.STRING_TO_IMAGEVIEW_OR_GONE}, 
						new ISetterCallback[]{null,null,null,null,null,null},
						new IStringDataMonade[]{null, null, null, null, null, null})}, 
				0, true, new UniImageDisplayer(null, MainActivityTemplate.imageLoader, 
						new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).cacheInMemory().cacheOnDisc().build(), -1));

		this.expos_filter.setFilterListener(expos_adapter);
		this.expos_filter.setRefresher(swipeRefreshLayout, 60000);
		expos_list.setAdapter(expos_adapter);

		try {
			// The cached answer has the same shape the cursor generator reads: an "expos" array
			// plus "total". Any IO, JSON or URI failure here is only printed, and applyFilters is
			// skipped.
			this.expos_filter.setCache(this.getActivity().getCacheDir(), 
					"{\"expos\":[" +
							"{\"uniqueId\":\"JBM2K244PJ\",\"name\":{\"ru\":{\"str\":\"Атомэкспо 2015\"}},\"ver_locs\":{\"v1_1_0\":{\"icon\":{\"f\":{\"jvfile_field\":true,\"fname\":\"Atomexpo-2016_logo_(1024x1024).png\",\"src\":\"/pubfiles/56c452fae4b0c7edcfec1758.png\",\"thumb\":[{\"synonim\":\"Atomexpo-2016_logo_(1024x1024)_thumb.png\",\"src\":\"/pubfiles/56c4535be4b0c7edcfec175b.png\",\"dim\":{\"w\":256,\"h\":256,\"mark\":\"1\"}}],\"is_image\":true}}}}}," +     
							"{\"uniqueId\":\"LIZXMB3HC3\",\"name\":{\"ru\":{\"str\":\"Атомекс 2015\"}},\"ver_locs\":{\"v1_1_0\":{\"icon\":{\"f\":{\"jvfile_field\":true,\"fname\":\"Atomex_logo_(1024x1024).png\",\"src\":\"/pubfiles/56c4530ee4b0c7edcfec1759.png\",\"thumb\":[{\"synonim\":\"Atomex_logo_(1024x1024)_thumb.png\",\"src\":\"/pubfiles/56c4535be4b0c7edcfec175c.png\",\"dim\":{\"w\":256,\"h\":256,\"mark\":\"1\"}}],\"is_image\":true}}}}}" +
							"],\"total\":2}");
			this.expos_filter.applyFilters();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		expos_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
                    AdapterView<?> parent, View itemView, int posit, long id) {
                // The cursor is moved to the tapped row before column 3, the uniqueId, is read
                // from it.
                if(posit > -1)
				{
					expos_adapter.cursor.moveToPosition(posit);
					String exId = expos_adapter.cursor.getString(3);
					Log.d("MY", ""+exId);
					if(exId != null)
					{
						Intent mainActIntent = new Intent(getActivity(), MainActivity.class);
						// MainActivity receives the expo's uniqueId under the extra key "expo_id".
						mainActIntent.putExtra("expo_id", exId);
						try {
							JSONObject desiredPlace = new JSONObject();
							desiredPlace.put("uid", exId);
						} catch (JSONException e) {
						}
						startActivity(mainActIntent);
					}
				}
			}
		});

		return rootView;
	}
	
	@Override
	public void onPause() {
		Log.d("DEBUG", "OnPause of expo fragment");
		super.onPause();
		// The adapter is missing when onCreateView returned early.
		if (this.expos_adapter != null)
			this.expos_adapter.cancel();
	}
}
