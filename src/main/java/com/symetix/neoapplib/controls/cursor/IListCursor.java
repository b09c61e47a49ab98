/*
 * Read-and-write contract for list rows: movement follows the usual cursor pattern, and values are
 * read by column index.
 */
package com.symetix.neoapplib.controls.cursor;

/**
 * Cursor over list rows, read by column index.
 */
public interface IListCursor {
    void close();
    int getColumnIndex(String colName);
    int getColumnCount();
    int getCount();
    boolean moveToFirst();
    boolean moveToNext();
    boolean moveToPosition(int position);
    int getPosition();
    String getString(int colNum);
    int getInt(int colNum);
    long getLong(int colNum);
    /**
     * Setters take an explicit row number, unlike the getters, which read the current position.
     */
    void setString(int rowNum, int colNum, String val);
    void setInt(int rowNum, int colNum, int val);
}
