/*
 * Wraps an Android SQLiteCursor and adds per-row value overrides. One empty InMemRaw per SQLite
 * row is created up front. Each move is passed to SQLite first, and the local index and current
 * override row follow it only on success. The typed getters return an override cell when it is set
 * and non-null, and otherwise read the SQLite column at the current position.
 */
package com.symetix.neoapplib.controls.cursor;

import android.database.sqlite.SQLiteCursor;

import java.util.ArrayList;
import java.util.List;

public class SQLiteListCursor implements IListCursor {
    private SQLiteCursor sqlitecursor = null;
    private int cursor = -1;
    private InMemRaw currentRaw = null;

    // per-row overrides that take precedence over the SQLite values
    private List<InMemRaw> listcursor;

    public SQLiteListCursor(SQLiteCursor cursor)
    {
        sqlitecursor = cursor;

        listcursor = new ArrayList<InMemRaw>();

        // The override list is sized once from the count at construction, so override rows line up
        // with SQLite row numbers.
        int cnt = sqlitecursor.getCount();
        for(int i=0;i<cnt;++i)
            listcursor.add(new InMemRaw(new Object[0]));
    }

    public SQLiteCursor getSQLiteCursor()
    {
        return sqlitecursor;
    }

    public void close()
    {
        sqlitecursor.close();
    }

    public int getColumnIndex(String colName)
    {
        return sqlitecursor.getColumnIndex(colName);
    }

    public int getCount()
    {
        return sqlitecursor.getCount();
    }

    public boolean moveToFirst()
    {
        boolean res = sqlitecursor.moveToFirst();

        if(res) {
            cursor = 0;
            currentRaw = listcursor.get(cursor);
        }

        return res;
    }

    public boolean moveToNext()
    {
        boolean res = sqlitecursor.moveToNext();

        if(res) {
            // Incrementing from -1 keeps the index equal to SQLite's position only while every
            // move goes through this class.
            cursor++;
            currentRaw = listcursor.get(cursor);
        }

        return res;
    }

    public boolean moveToPosition (int position) {
        boolean res = sqlitecursor.moveToPosition(position);

        if(res) {
            cursor = position;
            currentRaw = listcursor.get(cursor);
        } else {
            // A failed move still leaves SQLite before the first or after the last row, e.g. -1
            // resets it; the index follows so that moveToNext stays in step.
            cursor = sqlitecursor.getPosition();
        }

        return res;
    }

    public String getString(int colNum)
    {
        // For example, after setString(2, 1, "x"), reading column 1 at row 2 returns "x", while
        // column 0 of that row still comes from SQLite.
        if (currentRaw.checkColNum(colNum))
            return currentRaw.getString(colNum);

        return sqlitecursor.getString(colNum);
    }

    public int getInt(int colNum)
    {
        if (currentRaw.checkColNum(colNum))
            return currentRaw.getInt(colNum);

        return sqlitecursor.getInt(colNum);
    }

    public long getLong(int colNum)
    {
        if (currentRaw.checkColNum(colNum))
            return currentRaw.getLong(colNum);

        return sqlitecursor.getLong(colNum);
    }

    public int getColumnCount() {
        return sqlitecursor.getColumnCount();
    }

    @Override
    public int getPosition() {
        return cursor;
    }

    /**
     * Only the in-memory override changes; the database and the SQLite cursor data are left as
     * they are.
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
