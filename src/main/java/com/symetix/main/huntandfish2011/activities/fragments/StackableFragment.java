/*
 * Base class for fragments shown through a Stacker, holding the injected stacker, module settings
 * and an optional title override. getTitle returns the override if one was set, and otherwise the
 * module's name in the selected language. Each resume hides the search menu item, and the drawer
 * and menu helpers act only when the current activity is a MainActivity.
 */
package com.symetix.main.huntandfish2011.activities.fragments;

import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.symetix.main.AppModuleSettigns;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.neoapplib.data.DataSettings;

public abstract class StackableFragment extends Fragment {
    /**
     * Injected through setStacker; subclasses dereference it while creating views.
     */
    protected Stacker stacker;
    protected AppModuleSettigns moduleSettings;
    protected String title;

    public void setStacker(Stacker stacker)
    {
        this.stacker = stacker;
    }

    public void setModuleSettings(AppModuleSettigns moduleSettings) {
        this.moduleSettings = moduleSettings;
        // Clearing the title makes getTitle fall back to the module name until setTitle is called
        // again.
        this.title = null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        if (title != null)
            return title;

        // Needs moduleSettings to be set whenever no explicit title exists, since it is
        // dereferenced here.
        return moduleSettings.getName(DataSettings.getSelectedLanguage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the menu.
        hideMenu();
    }

    protected void hideMenu() {
        // Hide the menu.
        Menu menu = getMenu();
        if (menu != null) {
            // Assumes the menu contains action_search; findItem returning null would make the next
            // line throw.
            MenuItem mi = menu.findItem(R.id.action_search);
            mi.setVisible(false);
        }
    }

    /**
     * Returns null when the current activity is not a MainActivity, so callers treat that case as
     * having no menu.
     */
    private MainActivity theInnerActivity()
    {
        if (MainActivityTemplate.currentActivity instanceof MainActivity) {
            return (MainActivity) MainActivityTemplate.currentActivity;
        }
        else return null;
    }

    protected Menu getMenu()
    {
        MainActivity ca = theInnerActivity();
        if( ca != null ) return ca.getMenu();
        return null;
    }

    protected void refreshDrawer()
    {
        if (MainActivityTemplate.currentActivity instanceof MainActivity) {
            ((MainActivity) MainActivityTemplate.currentActivity).refreshDrawer();
        }
    }

    protected void lockDrawer()
    {
        if (MainActivityTemplate.currentActivity instanceof MainActivity) {
            ((MainActivity) MainActivityTemplate.currentActivity).lockDrawer();
        }
    }

    protected void unlockDrawer()
    {
        if (MainActivityTemplate.currentActivity instanceof MainActivity) {
            ((MainActivity) MainActivityTemplate.currentActivity).unlockDrawer();
        }
    }

    /**
     * Default back handling returns false; subclasses can override it.
     */
    public boolean onBackPressed() {
        return false;
    }
}
