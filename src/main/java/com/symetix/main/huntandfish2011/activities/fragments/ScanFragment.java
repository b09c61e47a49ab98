package com.symetix.main.huntandfish2011.activities.fragments;

public class ScanFragment extends StackableFragment {

    public void init() {
    }
}
