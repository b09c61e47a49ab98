/*
 * Builds the SQL that lists the messages the current user sent to one recipient, oldest first, and
 * accepts only DB requests. The recipient comes from the DialogFilter pair and the sender from
 * Profile.getUserUID().
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.database.DatabaseUtils;
import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.Profile;

import java.net.URISyntaxException;
import java.util.List;

public class DialogQueryGenerator implements IUniFilterQueryGenerator {

	private final String TAG = "ParticipantsQG";
	
	@Override
	public Pair<String, DBRequestType> getQuery(List<Pair<String,List<Object>>> filters, DBRequestType requestType, int from_number, int limit_number) 
			throws URISyntaxException {
		
		if(requestType != DBRequestType.DB)
			throw new URISyntaxException("cannot process rest requests", "incorrect request type");
		
		String toUid = getToUid(filters);
		Log.d(TAG, "toUid: "+toUid);
		
		// sqlEscapeString quotes both uids. String.valueOf turns a missing uid into the text
		// "null", which is then compared as 'null'.
		String where = " WHERE messages.toU = " + DatabaseUtils.sqlEscapeString(String.valueOf(toUid))
				+ " AND messages.fromU = " + DatabaseUtils.sqlEscapeString(String.valueOf(Profile.getUserUID()));

		// dirright is 1 when dir is 0 and 0 otherwise.
		String query = "SELECT msg, dir, case when dir = 0 then 1 else 0 end as dirright " +
				"FROM messages " + where + " ORDER BY time ASC";

		Log.d(TAG, query);
        
		return new Pair<String, DBRequestType>(query, requestType);
	}

	@Override
	public String getTotalQuery(List<Pair<String, List<Object>>> filters,
			DBRequestType requestType) {
		return null;
	}
	
	/**
	 * Returns the first value of the pair whose key is the same String instance as TOUID_KEY, or
	 * null if no pair has that key. An empty value list for that key throws
	 * IndexOutOfBoundsException.
	 */
	private String getToUid(List<Pair<String,List<Object>>> filtersFormatted) {
		
		for(Pair<String,List<Object>> p : filtersFormatted)
			if(p.key == DialogFilter.TOUID_KEY)
				return p.value.get(0).toString();
		
		return null;
	}
}
