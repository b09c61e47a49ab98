/*
 * Declares an empty class with no fields or methods.
 */
package com.symetix.main.huntandfish2011.activities.filters;

public class NewsFilter {

}
