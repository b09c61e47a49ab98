/*
 * Three request kinds, DB, REST and CUSTOM, with no fields or methods.
 */
package com.symetix.neoapplib.db;

public enum DBRequestType {

    DB,
    REST,
    CUSTOM

}
