package com.symetix.neoapplib.controls.filter;

import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.utils.Pair;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Builds the SQL query or REST URL for the filter values.
 */
public interface IUniFilterQueryGenerator {
    Pair<String, DBRequestType> getQuery(List<Pair<String, List<Object>>> filters, DBRequestType requestType, int offset, int limit) throws URISyntaxException;
    String getTotalQuery(List<Pair<String, List<Object>>> filters, DBRequestType requestType);
}
