/*
 * Wraps one SQLite file at a given folder and name, opening it directly through SQLiteDatabase
 * into the public myDataBase field rather than through the helper's version handling, whose
 * onCreate and onUpgrade do nothing. openDataBase or openOrCreateDataBase must run before exec,
 * select, insert or isFieldExist, which all use myDataBase. close shuts both the direct handle and
 * the helper.
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DataBaseSupporter extends SQLiteOpenHelper {

    private final String DB_PATH;

    private final String DB_NAME;

    public SQLiteDatabase myDataBase;


    public DataBaseSupporter(Context context, String path, String name) {

        super(context, path + name, null, 1);

        // DB_PATH gets a trailing slash so DB_PATH + DB_NAME is a file path: "files/data" and
        // "x.sqlite" give "files/data/x.sqlite"; the name passed to super is joined before this
        // step.
        if(!path.endsWith("/")) { path += "/"; }

        DB_PATH = path;

        File file = new File(DB_PATH);
        Log.d("MY", "PATH EXISTS? " + file.exists());
        // Creating the folder up front lets openOrCreateDataBase create the file inside it.
        if (!file.exists()) {
            file.mkdirs();
        }
        Log.d("MY", "PATH EXISTS? " + file.exists() + " : " + file.getAbsolutePath());

        DB_NAME = name;

    }

    @Override
    public void onCreate(SQLiteDatabase database) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

    }

    @Override
    public void close() {

        // myDataBase is closed but not cleared, so afterwards isClosed is true while checkDataBase
        // still returns true.
        if (myDataBase != null) {

            myDataBase.close();

        }

        super.close();

    }

    public boolean isClosed(){
        return (myDataBase == null || !myDataBase.isOpen());
    }


    //open a database.
    public void openDataBase() throws SQLException {

        String myPath = DB_PATH + DB_NAME;
        Log.d("MY", "DB PATH: " + myPath);
        // OPEN_READWRITE requires an existing file; a missing one throws instead of being created.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    /**
     * Once a handle exists this returns true without touching disk; otherwise it tries a read-only
     * open, closes it at once, and reports false if the open threw.
     */
    public boolean checkDataBase(){
        if(myDataBase != null){
            return true;
        }
        SQLiteDatabase checkDB = null;
        try{
            checkDB = SQLiteDatabase.openDatabase(DB_PATH+DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        }catch(SQLiteException e){
            e.printStackTrace();
        }
        if(checkDB != null){
            checkDB.close();
        }

        return checkDB == null ? false : true;
    }

    public void openOrCreateDataBase() {

        String myPath = DB_PATH + DB_NAME;

        // Creates the file when absent, then keeps the handle in myDataBase for the query methods.
        myDataBase = SQLiteDatabase.openOrCreateDatabase(myPath, null);

    }

    public void exec(String statement) {
        android.util.Log.d("SQL", statement);
        myDataBase.execSQL(statement);
    }

    /**
     * Runs the SQL text supplied by the mode object's getSelectRequest.
     */
    public SQLiteCursor select(ISqlSelectMode sqlSelectMode) {
        return select(sqlSelectMode.getSelectRequest());
    }

    public SQLiteCursor select(String statement) {
        android.util.Log.d("SQL", statement);
        return (SQLiteCursor) myDataBase.rawQuery(statement, null);
    }

    /**
     * Same as exec but without logging the statement.
     */
    public void insert(String statement) {
        myDataBase.execSQL(statement);
    }

    public boolean isFieldExist(String tableName, String fieldName) {
        SQLiteCursor c = (SQLiteCursor)myDataBase.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        boolean isExist = false;
        // A missing table gives no rows, so the field does not exist.
        if (c.moveToFirst()) do {
            if(c.getString(1).equals(fieldName)) { isExist = true; }
        } while (c.moveToNext());
        c.close();
        return isExist;
    }
}
