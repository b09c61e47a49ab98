package com.symetix.neoapplib.utils;

/**
 * Class for work with strings
 *
 */

public class StringUtils {

    /**
     * Make string capitalized
     *
     * @param str string to capitalize
     * @return String String capitalized
     */
    public static String capitalize(String str) {
        // Trims first, so " abc " gives "Abc"; blank input gives "".
        String _str = str.trim();
        return (_str.length() > 0) ? _str.substring(0, 1).toUpperCase() + _str.substring(1) : _str;
    }
}
