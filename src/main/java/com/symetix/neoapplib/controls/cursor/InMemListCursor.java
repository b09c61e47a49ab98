/*
 * An IListCursor over a list of InMemRaw rows, built either from a JSON array through a converter
 * or from rows already made. A position index starting at -1 picks the current row, which the
 * typed getters read from. Rows can be appended later, and single cells can be written by row
 * number regardless of the current position.
 */
package com.symetix.neoapplib.controls.cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class InMemListCursor implements IListCursor {
    private List<InMemRaw> listcursor;
    private String[] columnNames;
    private int cnt = 0;
    private int colSize = 0;
    private int cursor = -1;
    private InMemRaw currentRaw = null;

    /**
     * An element whose conversion throws JSONException is logged and skipped, so the count covers
     * only rows that converted and can be smaller than the array length.
     */
    public InMemListCursor(JSONArray jsonArray, IJSONToInMemRaw json2inmem) {
        listcursor = new ArrayList<InMemRaw>();
        for (int i = 0; i < jsonArray.length(); ++i) {
            try {
                listcursor.add(json2inmem.getInMemRaw(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        columnNames = json2inmem.getColumns();
        cnt = listcursor.size();
        colSize = columnNames.length;
    }

    public InMemListCursor(String[] _colnames, List<InMemRaw> _listcursor) {
        listcursor = _listcursor;
        columnNames = _colnames;
        cnt = listcursor.size();
        colSize = columnNames.length;
    }

    public List<InMemRaw> getInMemList() {
        return listcursor;
    }

    public void close()
    {
        listcursor = null;
    }

    public int getColumnIndex(String colName)
    {
        for(int i=0;i<colSize;++i)
        {
            // The == test lets a null name match a null column entry; any other name matches by
            // equals, and the first match wins.
            if( colName == columnNames[i] || (colName != null && colName.equals(columnNames[i])) )
                return i;
        }
        return -1;
    }

    public int getCount()
    {
        return cnt;
    }

    public boolean moveToFirst()
    {
        if(cnt > 0) {
            cursor = 0;
            currentRaw = listcursor.get(cursor);

            return true;
        }

        return false;
    }

    public boolean moveToNext()
    {
        // Because the index starts at -1, the first call lands on row 0 when the list is
        // non-empty, so a plain moveToNext loop visits every row.
        if(cursor < cnt - 1) {
            cursor++;
            currentRaw = listcursor.get(cursor);

            return true;
        }

        return false;
    }

    public boolean moveToPosition(int position) {
        if(position > -1 && position < cnt) {
            cursor = position;
            currentRaw = listcursor.get(cursor);

            return true;
        }

        return false;
    }

    /**
     * The getters read the current row, which stays null until a move succeeds, so calling one
     * before moving throws NullPointerException.
     */
    public String getString(int colNum)
    {
        return currentRaw.getString(colNum);
    }

    public int getInt(int colNum)
    {
        return currentRaw.getInt(colNum);
    }

    public long getLong(int colNum) {
        return currentRaw.getLong(colNum);
    }

    public int getColumnCount()
    {
        return colSize;
    }

    /**
     * The count is recomputed so that moves can reach the appended rows; the current position and
     * the column names stay as they were.
     */
    public void appendList(List<InMemRaw> raw) {
        listcursor.addAll(raw);
        cnt = listcursor.size();
    }

    public InMemRaw getRaw(){
        return currentRaw;
    }

    @Override
    public int getPosition() {
        return cursor;
    }

    /**
     * rowNum indexes the list directly and does not depend on the current position; the row grows
     * to fit colNum as InMemRaw.setString does.
     */
    @Override
    public void setString(int rowNum, int colNum, String val) {
        (listcursor.get(rowNum)).setString(colNum, val);

        if(cursor == rowNum)
            currentRaw = listcursor.get(cursor);
    }

    @Override
    public void setInt(int rowNum, int colNum, int val) {
        (listcursor.get(rowNum)).setInt(colNum, val);

        if(cursor == rowNum)
            currentRaw = listcursor.get(cursor);
    }
}
