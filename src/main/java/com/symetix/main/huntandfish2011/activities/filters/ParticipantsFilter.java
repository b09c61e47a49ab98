/*
 * Holds one "search" pair with the participant search text, which ParticipantsQueryGenerator
 * reads. It draws no controls.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsFilter extends UniFilter {

	public static final String SEARCH_KEY = "search";

	
	/**
	 * Starts with an empty search string, so the search pair exists before any text is entered.
	 */
	public ParticipantsFilter() {
		List<Pair<String, List<Object>>> fvf = new ArrayList<Pair<String, List<Object>>>();
		List<Object> list = new ArrayList<Object>();
		
		list.add("");
		
		Pair<String, List<Object>> filter = new Pair<String, List<Object>>(SEARCH_KEY, list);
		fvf.add(filter);
		
		initFilters(fvf);
	}
	
	/**
	 * Each call wraps the text in a new "search" pair and passes it to addFilters.
	 */
	public void setFilter(String text) {
		List<Pair<String, List<Object>>> fv = new ArrayList<Pair<String, List<Object>>>();
		List<Object> list = new ArrayList<Object>();
		
		list.add(text);
		
		Pair<String, List<Object>> filter = new Pair<String, List<Object>>(SEARCH_KEY, list);
		fv.add(filter);
		
		addFilters(fv);
	}
	
	@Override
	public void generate(LinearLayout root, Context ctx) {
		/* do not draw */
	}
}
