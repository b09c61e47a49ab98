/*
 * Stores scanned barcode records, each tied to a zone and a sync flag, in a local SQLite file, and
 * keeps them in an in-memory list instead when that file cannot be set up. The constructor
 * replaces the static dbHelper shared by every instance, creates the leads table with barcode and
 * zone indexes plus note and favourite tables, and sets dbHelper to null on any failure. Each
 * method then branches on dbHelper: SQL against leads, or a scan of this instance's mBarcodes.
 * Records enter unsynched through add, and update later stores the sync state that the synched,
 * unsynched and latest-time queries filter on.
 */
package com.symetix.neoapplib.db;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.util.Log;

import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.data.DataSettings;

import java.util.ArrayList;

public class BarcodeDatabaseHelper {
    /**
     * Static and public, so one connection serves all instances; a new instance closes the
     * previous one, and a failed constructor leaves it null for everyone.
     */
    public static DataBaseSupporter dbHelper;
    /**
     * Fallback storage used only while dbHelper is null; it belongs to this instance alone and is
     * lost with it.
     */
    ArrayList<Barcode> mBarcodes;

    public BarcodeDatabaseHelper(Context context, String mDir){
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            // The file goes in a data folder under mDir, named by DataSettings.getDbLocalsName();
            // DataBaseSupporter creates the folder if missing.
            dbHelper = new DataBaseSupporter(context, mDir + "/data/", DataSettings.getDbLocalsName());
            dbHelper.openOrCreateDataBase();
            // Every statement uses if not exists, so running the constructor again on an existing
            // file keeps its rows.
            dbHelper.exec("create table if not exists leads (id INTEGER PRIMARY KEY AUTOINCREMENT,synched INTEGER,barcode TEXT,zone INTEGER,time INTEGER,data TEXT,comment TEXT)");
            dbHelper.exec("create index if not exists lead_barcode_index ON leads (barcode)");
            dbHelper.exec("create index if not exists lead_zone_index ON leads (zone)");
            // notes and favourites
            dbHelper.exec("create table if not exists comp_notes (comp_id INTEGER PRIMARY KEY,note TEXT)");
            dbHelper.exec("create table if not exists ev_notes (ev_id INTEGER PRIMARY KEY,note TEXT)");
            dbHelper.exec("create table if not exists sp_notes (sp_id INTEGER PRIMARY KEY,note TEXT)");
            dbHelper.exec("create table if not exists comp_fav (comp_id INTEGER PRIMARY KEY)");
            dbHelper.exec("create table if not exists ev_fav (ev_id INTEGER PRIMARY KEY)");
            dbHelper.exec("create table if not exists sp_fav (sp_id INTEGER PRIMARY KEY)");
        } catch (Exception e) {
            dbHelper = null;
            e.printStackTrace();
        }
        // Created even when the database opened, so the fallback branches never see a null list.
        mBarcodes = new ArrayList<Barcode>();
    }

    /**
     * Reopens the shared file; does nothing when construction failed.
     */
    public void open(){
        if (dbHelper != null) {
            dbHelper.openOrCreateDataBase();
        }
    }

    /**
     * Closes the shared connection, which also affects every other instance.
     */
    public void close(){
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * New rows always start with synched 0, so they appear in getAllUnsynched until update marks
     * them; time and zone are joined in as numbers. In memory the barcode is appended as given,
     * with no duplicate check.
     */
    public void add(Barcode barcode){
        if (dbHelper != null) {
            // text values are passed as bind arguments
            dbHelper.myDataBase.execSQL("INSERT INTO leads (barcode, comment, data, time, zone, synched) VALUES (?, ?, ?," +
                    barcode.getTime() + ", " + barcode.getZone() + ", 0)",
                    new Object[]{barcode.getBarcode(), barcode.getComment(), barcode.getData()});
        } else {
            this.mBarcodes.add(barcode);
        }
    }

    /**
     * In the database, every row with this barcode text and zone gets the sync flag from the
     * synched argument (1 or 0) plus the new data, time and comment. In memory, the first record
     * with equal barcode text in any zone gets all fields copied from the argument, its own sync
     * value included; nothing changes when no row or record matches.
     */
    public void update(Barcode barcode, boolean synched){
        if (dbHelper != null) {
            String sync = synched ? "1" : "0";
            dbHelper.myDataBase.execSQL("UPDATE leads SET synched=" + sync + ", data=?, time=" + barcode.getTime() + ", comment = ? WHERE barcode = ? AND zone = " + barcode.getZone(),
                    new Object[]{barcode.getData(), barcode.getComment(), barcode.getBarcode()});
        } else {
            for (Barcode bcode : this.mBarcodes){
                if (bcode.getBarcode().equals(barcode.getBarcode())){
                    bcode.setSynched(barcode.getSynched());
                    bcode.setData(barcode.getData());
                    bcode.setTime(barcode.getTime());
                    bcode.setZone(barcode.getZone());
                    bcode.setComment(barcode.getComment());
                    Log.d("MY", "BARCODE " + barcode.getBarcode() + " was updated");
                    break;
                }
            }
        }
    }

    /**
     * Counts rows of the zone in either sync state; with no database the result is 0.
     */
    public int getAllCount(long zone) {
        int barcodes = 0;
        if (dbHelper != null) {
            Log.d("MY", "FROM DB SYNCHED");
            SQLiteCursor cursor = dbHelper.select("SELECT COUNT(*) FROM leads WHERE zone = " + zone);
            if (cursor.moveToFirst()) {
                barcodes = cursor.getInt(0);
            }
            cursor.close();
        }
        return barcodes;
    }

    /**
     * Any nonzero synched value counts as synched in SQL; rows come newest time first, with equal
     * times in ascending id order. The memory branch keeps list order and takes synched values
     * above 0.
     */
    public ArrayList<Barcode> getAllSynched(long zone){
        ArrayList<Barcode> barcodes = new ArrayList<Barcode>();
        if (dbHelper != null) {
            Log.d("MY", "FROM DB SYNCHED");
            SQLiteCursor cursor = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched <> 0 AND zone = " + zone + " ORDER BY time DESC, id");
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    int synched = cursor.getInt(1);
                    String barcodeString = cursor.getString(2);
                    long bzone = cursor.getLong(3);
                    Long time = cursor.getLong(4);
                    String data = cursor.getString(5);
                    String comment = cursor.getString(6);
                    Barcode barcode = new Barcode(id, synched, barcodeString, bzone, time, data, comment);
                    barcodes.add(barcode);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            for (Barcode barcode : mBarcodes) {
                if (barcode.getSynched() > 0 && barcode.getZone() == zone) {
                    barcodes.add(barcode);
                }
            }
        }
        return barcodes;
    }

    /**
     * Same row mapping and ordering as getAllSynched, limited to synched = 0.
     */
    public ArrayList<Barcode> getAllUnsynched(long zone){
        ArrayList<Barcode> barcodes = new ArrayList<Barcode>();
        if (dbHelper != null) {
            Log.d("MY", "FROM DB UNSYNCHED");
            SQLiteCursor cursor = dbHelper.select("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE synched = 0 AND zone = " + zone + " ORDER BY time DESC, id");
            if (cursor.moveToFirst()){
                do {
                    int id = cursor.getInt(0);
                    int synched = cursor.getInt(1);
                    String barcodeString = cursor.getString(2);
                    long bzone = cursor.getLong(3);
                    Long time = cursor.getLong(4);
                    String data = cursor.getString(5);
                    String comment = cursor.getString(6);
                    Barcode barcode = new Barcode(id, synched, barcodeString, bzone, time, data, comment);
                    barcodes.add(barcode);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            for (Barcode barcode : mBarcodes){
                if (barcode.getSynched() == 0 && barcode.getZone() == zone){
                    barcodes.add(barcode);
                }
            }
        }
        return barcodes;
    }

    /**
     * Returns the largest time among synched records of the zone, or 0 when there are none:
     * synched times 5, 9 and 7 give 9. The SQL reads the first row of the time-descending order;
     * the memory branch scans getAllSynched starting from 0, so only positive times can win.
     */
    public long getLatestSynchTime(long zone) {
        if (dbHelper != null) {
            Log.d("MY", "Latest synch");
            SQLiteCursor cursor = dbHelper.select("SELECT time FROM leads WHERE synched <> 0 AND zone = " + zone + " ORDER BY time DESC, id LIMIT 1");
            long latest = cursor.moveToFirst() ? cursor.getLong(0) : 0;
            cursor.close();
            Log.d("MY", "GOT: " + latest);
            return latest;
        } else {
            long time = 0;
            for (Barcode barcode : getAllSynched(zone)) {
                if (barcode.getTime() > time) {
                    time = barcode.getTime();
                }
            }
            return time;
        }
    }

    /**
     * Returns null when nothing matches. In SQL the barcode is bound as an argument, and
     * String.valueOf turns a null barcodeString into the text "null". The memory branch ignores
     * zone and returns the stored object itself, so changes to it alter the list.
     */
    public Barcode getByBarcode(String barcodeString, long zone){
        Barcode barcode = null;
        if (dbHelper != null) {
            SQLiteCursor cursor = (SQLiteCursor) dbHelper.myDataBase.rawQuery("SELECT id, synched, barcode, zone, time, data, comment FROM leads WHERE barcode = ? AND zone = " + zone,
                    new String[]{String.valueOf(barcodeString)});
            if (cursor.moveToFirst()) {
                int id = cursor.getInt(0);
                int synched = cursor.getInt(1);
                String bcode = cursor.getString(2);
                long bzone = cursor.getLong(3);
                Long time = cursor.getLong(4);
                String data = cursor.getString(5);
                String comment = cursor.getString(6);
                barcode = new Barcode(id, synched, bcode, bzone, time, data, comment);
            }
            cursor.close();
        } else {
            for (Barcode bcode : this.mBarcodes){
                if (bcode.getBarcode().equals(barcodeString)){
                    barcode = bcode;
                    break;
                }
            }
        }
        return barcode;
    }

}
