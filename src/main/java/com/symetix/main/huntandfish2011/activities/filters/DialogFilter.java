/*
 * Holds one "parent" pair whose single value is the uid of the dialog partner, which
 * DialogQueryGenerator reads.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.content.Context;
import android.widget.LinearLayout;

import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.utils.Pair;

import java.util.ArrayList;
import java.util.List;

public class DialogFilter extends UniFilter {
	
	public static final String TOUID_KEY = "parent";

	
	/**
	 * Seeds the base filter through initFilters with a pair holding the given uid.
	 */
	public DialogFilter(String touid) throws Exception {
		List<Pair<String, List<Object>>> fvf = new ArrayList<Pair<String, List<Object>>>();
		List<Object> list = new ArrayList<Object>();
		
		list.add(touid);
		
		Pair<String, List<Object>> filter = new Pair<String, List<Object>>(TOUID_KEY, list);
		fvf.add(filter);
		
		initFilters(fvf);
	}
	
	/**
	 * Wraps the new uid in a fresh "parent" pair and passes it to the base class's addFilters.
	 */
	public void setFilter(String touid) {
		List<Pair<String, List<Object>>> fv = new ArrayList<Pair<String, List<Object>>>();
		List<Object> list = new ArrayList<Object>();
		
		list.add(touid);
		
		Pair<String, List<Object>> filter = new Pair<String, List<Object>>(TOUID_KEY, list);
		fv.add(filter);
		
		addFilters(fv);
	}
	
	/**
	 * Draws nothing into the layout; this filter has no visible controls.
	 */
	@Override
	public void generate(LinearLayout root, Context ctx) {
		
	}
}
