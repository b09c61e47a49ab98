package com.symetix.neoapplib.db;

/**
 * Supplies the SELECT statement to run.
 */
public interface ISqlSelectMode {
    String getSelectRequest();
}
