/*
 * Four fixed constants; ordinal() follows declaration order, so reordering changes ordinals.
 */
package com.symetix.neoprofilelib;

public enum LoginErrors {
    INVALID_CREDENTIALS,
    INVALID_RESPONSE,
    NO_CONNECTION,
    RETRY
}
