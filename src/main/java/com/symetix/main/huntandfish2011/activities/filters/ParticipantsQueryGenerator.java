/*
 * Builds the SQL that lists every participant except the current user, and accepts only DB
 * requests. getQuery takes the search text from the ParticipantsFilter pair and cleans it with
 * sqlLikeEscape. It turns each word into a prefix term for the participants full-text MATCH and
 * joins a count of messages per recipient. Rows are ordered by surname, ignoring case.
 */
package com.symetix.main.huntandfish2011.activities.filters;

import android.util.Log;

import com.symetix.neoapplib.controls.filter.IUniFilterQueryGenerator;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoprofilelib.Profile;

import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParticipantsQueryGenerator implements IUniFilterQueryGenerator {
	        
        private final String TAG = "ParticipantsQG";
        
		@Override
		public Pair<String, DBRequestType> getQuery(List<Pair<String,List<Object>>> filters, DBRequestType requestType, int from_number, int limit_number) 
				throws URISyntaxException {
			
			if(requestType != DBRequestType.DB)
				throw new URISyntaxException("cannot process rest requests", "incorrect request type");
			
			String search = getSearch(filters);
			Log.d(TAG, "Search: "+search);
		    	        
	        // Trims and lowercases the text, doubles single quotes so it fits inside the quoted
	        // MATCH literal, and drops *, _, %, = and double quotes.
	        String escapedSearch = sqlLikeEscape(search.trim().toLowerCase()).replaceAll("\"", "");
	        Log.d(TAG, "escaped: "+escapedSearch);
	        
	        // build an FTS MATCH expression: every word must prefix-match name, surname or company
	        String[] words = escapedSearch.split(" ");
	        String match="";
	        for(String word : words) {
	        	// Runs of spaces produce empty tokens, which are skipped.
	        	if (word.isEmpty()) continue;
	        	// Strips a trailing run of ';', '\' or '.', or one '?', then appends * for prefix
	        	// matching.
	        	word = String.format("%s%s", word.replaceAll(";*$|\\\\*$|\\.*$|\\?$",""),"*");
	        	word = String.format("name:%s OR surname:%s OR c_name:%s", word, word, word.toUpperCase());
	        	if (match.isEmpty()) {
	        		match = word;
	        	} else {
	        		// Each new word is ANDed in front, so "ivan pet" gives "(name:pet* OR
	        		// surname:pet* OR c_name:PET*) AND (name:ivan* OR surname:ivan* OR
	        		// c_name:IVAN*)".
	        		match = String.format("(%s) AND (%s)",word,match);
	        	}
	        }
	        
			// The current user is always excluded. With no words there is no MATCH, and all other
			// participants are listed.
			String where = " WHERE participants.uid <> '"+Profile.getUserUID()+"'";
			if (!match.isEmpty()) {
				where += " AND participants MATCH '"+match+"'";
			}
			
	        // fullname capitalizes the first letter of surname, name and patronymic and joins them
	        // with spaces. cmsg counts the messages whose toU is the participant, and is 0 when
	        // there are none.
	        String query = "SELECT uid as id,"
	        		+ "UPPER(SUBSTR(surname, 1, 1)) || SUBSTR(surname, 2) || ' ' "
	        		+ "||UPPER(SUBSTR(name, 1, 1)) || SUBSTR(name, 2) || ' ' "
	        		+ "||UPPER(SUBSTR(patronymic, 1, 1)) || SUBSTR(patronymic, 2)"
	        		+ " as fullname,"
	        		+ "c_name, position, ifnull(cmsg, 0) as cmsg FROM participants"
	        		+" LEFT JOIN "
	        		+"(SELECT toU as msguid, COUNT(toU) as cmsg FROM messages"
	        		+" GROUP BY toU) as temp"
	        		+" ON temp.msguid = participants.uid"
	        		+ where
	        		+ " ORDER BY surname COLLATE NOCASE";

	        Log.d(TAG, query);
	        
			return new Pair<String, DBRequestType>(query, requestType);
		}

	@Override
	public String getTotalQuery(List<Pair<String, List<Object>>> filters,
			DBRequestType requestType) {
		return null;
	}
	
	/**
	 * Returns the first value of the pair whose key is the SEARCH_KEY instance, or null.
	 */
	private String getSearch(List<Pair<String,List<Object>>> filtersFormatted) {
		
		for(Pair<String,List<Object>> p : filtersFormatted)
			if(p.key == ParticipantsFilter.SEARCH_KEY)
				return p.value.get(0).toString();
		
		return null;
	}
	
	/**
	 * Scans one character at a time: a single quote becomes two, and the other matched characters
	 * are removed. "o'n_e%" becomes "o''ne", and null becomes "".
	 */
	private String sqlLikeEscape(String st) {
		
		if (st == null) {
			return "";
		}

		Log.d(TAG,"'|\\*|_|%|=");
        Pattern p = Pattern.compile("'|\\*|_|%|=");
        Matcher m = p.matcher(st);
        StringBuffer sb = new StringBuffer();
        while(m.find()){
        	String s = m.group();
        	Log.d(TAG, "GROUP: "+s);
        	if (s.equals("'")){
        		m.appendReplacement(sb, "''" );
        	}else{
        		m.appendReplacement(sb, "" );
        	}
        }
        
        m.appendTail(sb);
		
		return sb.toString();
	}
}
