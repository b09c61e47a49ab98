package com.symetix.neoapplib.controls.viewdata;

/**
 * Transforms a column value before it is bound to a view.
 */
public interface IStringDataMonade {
    String apply(String value);
}
