/*
 * Turns one JSON object into a row and gives the column names those rows use.
 */
package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONToInMemRaw {
    InMemRaw getInMemRaw(JSONObject json) throws JSONException;
    String[] getColumns();
}
