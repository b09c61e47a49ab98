/*
 * Supplies the row total and the prepared in-memory cursor for custom list queries.
 */
package com.symetix.neoapplib.controls.cursor;

import org.json.JSONException;

public interface ICustomDefinedListCursorGenerator {
    int getTotal() throws JSONException;
    InMemListCursor getCursor() throws JSONException;
}
