/*
 * Three fixed constants; ordinal() follows declaration order, so reordering changes ordinals.
 */
package com.symetix.neoprofilelib;

public enum LoggedInState {
    NOT_LOGGED_IN,
    LOGGED_IN,
    LOGGING_IN
}
