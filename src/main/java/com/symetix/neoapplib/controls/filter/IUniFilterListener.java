/*
 * Gets the filter each time its values are applied or it is refreshed, and receives the retry
 * delay passed in through UniFilter.setRefresher.
 */
package com.symetix.neoapplib.controls.filter;

import java.io.IOException;
import java.net.URISyntaxException;

import org.json.JSONException;

public interface IUniFilterListener {
    void filterApplied(UniFilter filter) throws IOException, JSONException, URISyntaxException;
    void setAutoretryScheduleMilliseconds(long milliseconds);
}
