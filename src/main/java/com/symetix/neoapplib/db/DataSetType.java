/*
 * Declares fourteen constants and nothing else; each name pairs a source type (string, bool, int)
 * with a display target.
 */
package com.symetix.neoapplib.db;

public enum DataSetType {

    STRING_TO_TEXTVIEW_SIMPLE,
    STRING_TO_TEXTVIEW_HTML,
    STRING_TO_TEXTVIEW_MEDIUM,
    STRING_TO_TEXTVIEW_CNT,
    STRING_TO_HEADER_TEXTVIEW_CNT,
    STRING_TO_IMAGE_BLINK,
    STRING_TO_CUTE_DATE,
    STRING_TO_IMAGEVIEW,
    STRING_TO_IMAGEVIEW_OR_GONE,
    BOOL_TO_CHECKBOX_STATE,
    BOOL_TO_VISIBILITY,
    BOOL_TO_BOLDED,
    FAKE,
    INT_TO_BGCOLOR
}
