/*
 * One row of values kept in an Object array and read by column index with casts. Reads past the
 * end return a sentinel, and writes past the end grow the array, with the new slots left null.
 */
package com.symetix.neoapplib.controls.cursor;

public class InMemRaw {
    private Object[] raw = new Object[0];

    public InMemRaw(Object[] rawval) {
        raw = rawval;
    }
    public String getString(int num) {
        // Out-of-range reads return null here and -1 in the numeric getters; a negative index is
        // not checked and throws ArrayIndexOutOfBoundsException.
        if(num >= raw.length) return null;
        return (String)raw[num];
    }
    public int getInt(int num) {
        if(num >= raw.length) return -1;
        // The cast unboxes the stored object, so a value of another type throws
        // ClassCastException, and a null slot throws NullPointerException.
        return (int)raw[num];
    }
    public long getLong(int num) {
        if(num >= raw.length) return -1;
        return (long)raw[num];
    }
    /**
     * False for a missing or null slot; SQLiteListCursor relies on this to decide whether an
     * override exists.
     */
    public boolean checkColNum(int num) {
        if(num >= raw.length) return false;
        else if(raw[num] == null) return false;
        return true;
    }
    public void setString(int ind, String val) {
        // For example, with a length of 2 and ind 4, a new array of length 5 is made, slots 0 and
        // 1 are copied, slots 2 to 4 are null, and then slot 4 is set.
        if(ind + 1 > raw.length) {
            Object[] newraw = new Object[ind + 1];
            for(int i = 0; i < raw.length; ++i)
                newraw[i] = raw[i];
            for(int i = raw.length; i < newraw.length; ++i)
                newraw[i] = null;
            raw = newraw;
        }
        raw[ind] = val;
    }
    public void setInt(int ind, int val) {
        if(ind + 1 > raw.length) {
            Object[] newraw = new Object[ind + 1];
            for(int i = 0; i < raw.length; ++i)
                newraw[i] = raw[i];
            for(int i = raw.length; i < newraw.length; ++i)
                newraw[i] = null;
            raw = newraw;
        }
        raw[ind] = val;
    }
}
