/*
 * Abstract base for module screens: onCreate copies an optional file name, filter id array and
 * venued flag from the fragment arguments into protected fields for subclasses. While resumed, the
 * fragment is registered with Profile as a sync and login listener and with MainActivity as the
 * data update listener. onPause removes all three registrations, so these callbacks are only set
 * up between onResume and onPause.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.os.Bundle;
import android.util.Log;

import com.symetix.main.huntandfish2011.activities.DataUpdateListener;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoprofilelib.LoginListener;
import com.symetix.neoprofilelib.Profile;
import com.symetix.neoprofilelib.SynchListener;

public abstract
class ModuleFragment
        extends StackableFragment
    implements  SynchListener, LoginListener, DataUpdateListener
{

    public static String ARG_HREF = "href";
    public static String ARG_FILTERS = "filters";
    public static String ARG_IS_VENUED = "venued";

    protected String fileName = null;
    /**
     * Starts as an empty array rather than null, so subclasses can loop over it when no filters
     * argument was given.
     */
    protected long[] filters = new long[0];

    protected boolean isVenued = false;

    @Override
    public
    void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.d("FRAGMENT", "WebviewFragment create");
        Bundle args = getArguments();
        // Each key is read only when present, so a missing argument leaves the field's default in
        // place.
        if (args != null) {
            if (args.containsKey(ARG_HREF)) {
                fileName = args.getString( ARG_HREF );
            }
            if( args.containsKey( ARG_FILTERS )) {
                Log.d("FRAGMENT", "FRAGMENT MODULE has filters");
                filters = args.getLongArray( ARG_FILTERS );
            }
            if( args.containsKey( ARG_IS_VENUED ) ) {
                isVenued = args.getBoolean( ARG_IS_VENUED );
            }
        }
    }

    @Override
    public
    void onResume() {
        super.onResume();
        Profile.addSynchListener( this );
        Profile.addLoginListener( this );
        MainActivity.setDataUpdateListener( this );
    }

    @Override
    public
    void onPause() {
        super.onPause();
        Profile.removeSynchListener( this );
        Profile.removeLoginListener( this );
        MainActivity.setDataUpdateListener( null );
    }

}
