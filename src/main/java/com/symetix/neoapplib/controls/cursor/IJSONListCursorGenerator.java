package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a REST reply into the row total and a cursor; extra rows may be passed in.
 */
public interface IJSONListCursorGenerator {
    int getTotal(JSONObject answer) throws JSONException;
    InMemListCursor getCursor(JSONObject answer, InMemRaw extra) throws JSONException;
}
