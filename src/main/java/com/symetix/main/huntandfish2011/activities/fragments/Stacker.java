/*
 * Navigation contract that pushes, marks current, and removes stacked fragments.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

public interface Stacker {
    void addFragmentToStack(StackableFragment f, String tag, String title);
    void meCurrent(StackableFragment f);
    void removeLastFragment();
}
