/*
 * Tests whether a search string occurs in a lowercased text: the search minus its first character
 * may match the start of the text, or the whole search may match at any later offset. Only the
 * text is lowercased, so the search must already be lowercase to match letters.
 */
package com.symetix.neoapplib.controls.list;

public class Finder {

    public static boolean check( String text, String search ) {
        boolean found;

        // A single character never matches, while an empty search passes the prefix check and
        // returns true.
        if( search.length() == 1 )
            return false;

        char[] text_chars = text.toLowerCase().toCharArray();
        char[] search_chars = search.toCharArray();

        if( search_chars.length - 1 > text_chars.length )
            return false;

        found = true;
        for( int idx_chars = 1; idx_chars < search_chars.length; idx_chars++ ) {
            if( text_chars[idx_chars - 1] != search_chars[idx_chars] )
            {
                found = false;
                break;
            }
        }

        if( found )
            return true;

        // Example: for text "Hello World" and search " wo", "wo" fails against the start, then "
        // wo" matches at offset 5.
        for( int idx_text = 1; idx_text < text_chars.length - search_chars.length + 1; idx_text++ )
        {
            found = true;
            for( int idx_chars = 0; idx_chars < search_chars.length; idx_chars++ )
            {
                if( text_chars[idx_text + idx_chars] != search_chars[idx_chars] )
                {
                    found = false;
                    break;
                }
            }

            if( found )
                return true;
        }

        return false;
    }
}
