package com.symetix.main.huntandfish2011;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.symetix.main.huntandfish2011.activities.fragments.DrawerLayoutFragment;

import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoprofilelib.LoggedInState;
import com.symetix.neoprofilelib.Profile;

import host.Phone;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Base of the app's tests: reaches its screens on the phone stand-in as a user does, and closes them after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    public static final String LOCATION = "PS2RAL3N1R";
    protected final List<ActivityController<?>> opened = new ArrayList<>();
    protected ActivityController<MainActivity> launcher;

    protected <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /** Starts the app from its launcher icon and waits past the splash. */
    protected MainActivity launch() {
        Phone.boot();
        launcher = start(MainActivity.class, null);
        Phone.pass(3000);
        return launcher.get();
    }

    /** Starts the location screen as a tap on the expo's row does, and waits for its drawer. */
    protected com.symetix.main.huntandfish2011.activities.MainActivity openLocation() {
        MainActivity from = launcher == null ? launch() : launcher.get();
        Intent tap = new Intent(from, com.symetix.main.huntandfish2011.activities.MainActivity.class).putExtra("expo_id", LOCATION);
        com.symetix.main.huntandfish2011.activities.MainActivity loc = start(com.symetix.main.huntandfish2011.activities.MainActivity.class, tap).get();
        if (!Phone.waitFor(() -> drawer(loc) != null && drawer(loc).isResumed(), 60000)) {
            throw new AssertionError("the location did not open");
        }
        return loc;
    }

    protected static DrawerLayoutFragment drawer(FragmentActivity activity) {
        return (DrawerLayoutFragment) activity.getSupportFragmentManager().findFragmentByTag("drawer");
    }

    /** The fragment now shown in the drawer's content frame. */
    protected static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected static <T extends View> T view(View root, int id) {
        T v = root.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id);
        return v;
    }

    /** The text a TextView below root shows. */
    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for an alert dialog with this message and returns it. */
    protected static AlertDialog dialog(String message) {
        assertTrue("dialog: " + message, Phone.waitFor(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        }, 30000));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Whether PackUtils has a check or a download under way (its one-at-a-time flags). */
    private static boolean packWorkRunning() {
        try {
            for (String flag : new String[]{"isChecking", "isDownloading"}) {
                Field f = PackUtils.class.getDeclaredField(flag);
                f.setAccessible(true);
                if (((AtomicBoolean) f.get(null)).get()) return true;
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeScreens() {
        // lets a check or download that the screens started finish, as it would on the phone
        Phone.waitFor(() -> !packWorkRunning(), 30000);
        // the user logs out before the next test begins
        if (Profile.getLoggedInState() != LoggedInState.NOT_LOGGED_IN) {
            Profile.logout(true);
            Phone.waitFor(() -> Profile.getLoggedInState() == LoggedInState.NOT_LOGGED_IN, 15000);
        }
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        Phone.pass(100);
        // a check that a closing screen had scheduled may still start; it ends before the next test
        Phone.waitFor(() -> !packWorkRunning(), 30000);
    }
}
