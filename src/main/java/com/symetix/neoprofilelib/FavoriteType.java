/*
 * Three fixed constants; ordinal() follows declaration order, so reordering changes ordinals.
 */
package com.symetix.neoprofilelib;

public enum FavoriteType {
    COMPANY,
    EVENT,
    SPEAKER
}
