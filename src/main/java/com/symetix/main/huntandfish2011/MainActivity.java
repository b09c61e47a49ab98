/*
 * Entry activity built on MainActivityTemplate. initContentView unpacks bundled asset archives
 * before inflating the layout and toolbar. The language buttons set a locale and then call
 * startApp. startApp either replaces the splash with a tabbed pager or hands off to
 * activities.MainActivity in a fresh task. On each resume the template's currentPushHandler and
 * currentActivity are pointed at this instance, and push notifications are shown as a dialog that
 * cannot be cancelled.
 */
package com.symetix.main.huntandfish2011;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.huntandfish2011.activities.tabs.SampleFragmentPagerAdapter;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.PackUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import jnitest.symetix.com.jniziplib.ZipJNILib;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MainActivityTemplate {

    public static final String TAG = MainActivity.class.getSimpleName();

    private RelativeLayout rlLogin;
    private RelativeLayout rlLogout;
    private RelativeLayout rlUsers;

    /**
     * Alias of this activity, used to reach the assets for the registration archive.
     */
    Context context = this;

    /**
     * Only the English and Russian buttons react. In both cases setupLocale runs before startApp,
     * and any other view id is ignored.
     */
    public void onButtonClick(View v) {
        Log.d("BUTTON CLICK", "CLICKED");
        int id = v.getId();
        if (id == R.id.button_english) {
            setupLocale(new Locale("en"));
            startApp();
        } else if (id == R.id.button_russian) {
            setupLocale(new Locale("ru"));
            startApp();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("PAUSE", "MAINACTIVITY PAUSED");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume, so pushes and currentActivity refer to whichever instance was
        // resumed last.
        currentPushHandler = this;
        currentActivity = this;
        Log.d("EARLY", "RESUME");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void initContentView() {
        try {
            Log.d("MY", "COPY FROM ASSETS");
            // An existing about directory marks a finished unpack. The zip is copied out of assets
            // only when it is missing, extracted, then deleted. A failed unpack removes the about
            // directory again, so the next start retries it.
            if (!(new File(DataSettings.getLocationsPath() + "/about")).exists()) {
                InputStream mInputStream = getAssets().open("company.zip");
                (new File(DataSettings.getLocationsPath())).mkdirs();
                File mFile = new File(DataSettings.getLocationsPath() + "company.zip");
                if (!mFile.exists())
                    mFile.createNewFile();
                // Both streams are closed in the finally block even when the copy throws, and the
                // exception then reaches the IOException catch below.
                OutputStream os = new FileOutputStream(mFile);
                try {
                    IOUtils.copy(mInputStream, os);
                } finally {
                    mInputStream.close();
                    os.close();
                }
                // The temporary zip is deleted after extraction whether or not it succeeded. unzip
                // reports success as a boolean, not as an exception.
                boolean unpacked = ZipJNILib.unzip(mFile.getAbsolutePath(), DataSettings.getLocationsPath() + "/about");
                mFile.delete();
                if (!unpacked)
                    FileUtils.deleteDirectory(new File(DataSettings.getLocationsPath() + "/about"));
            }
        } catch (IOException e) {
            // An IOException here is only printed, and startup goes on with the registration
            // archive and the layout.
            e.printStackTrace();
        }
        // Runs on every call, after the about step and whatever its outcome, and unpacks into the
        // registration directory under the main data directory.
        PackUtils.copyVersionedFromAssets(context.getAssets(),"registration.zip",
                "registration.version", DataSettings.getMainDir() + "/registration", true, -1L);

        // The layout must be inflated first, because my_toolbar is looked up in it before it
        // becomes the action bar.
        setContentView(R.layout.activity_main_multi);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {
        // While the splash is showing, back closes the activity if the language picker is visible.
        // Otherwise it falls through to the default handling, as it does once the main tabs are
        // shown.
        if (findViewById(R.id.splash_layout).getVisibility() == View.VISIBLE) {
            if (findViewById(R.id.select_language).getVisibility() == View.VISIBLE) {
                finish();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void languageSelect() {
        Handler handler = new Handler();
        // The language picker appears SPLASH_SCREEN_DURATION after this call, leaving the splash
        // visible first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.select_language).setVisibility(View.VISIBLE);
            }
        }, SPLASH_SCREEN_DURATION);
    }

    @Override
    protected void startApp() {
        // Multi-app mode keeps this activity and shows the pager. Otherwise control moves to the
        // single-location activity.
        if (isMultiApp) {
            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            viewPager.setAdapter(new SampleFragmentPagerAdapter(getSupportFragmentManager(),
                    this));
            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Opens on the second tab, so the adapter must supply at least two pages.
            tabLayout.getTabAt(1).select();
            View splashLayout = findViewById(R.id.splash_layout);
            View mainLayout = findViewById(R.id.main_tabs_layout);
            // Hides the splash and shows the main tab layout, so onBackPressed then takes its
            // default branch.
            splashLayout.setVisibility(View.GONE);
            mainLayout.setVisibility(View.VISIBLE);
        } else {
            Intent i = new Intent(MainActivity.this, com.symetix.main.huntandfish2011.activities.MainActivity.class);
            i.putExtra("expo_id", LOCATION_ID);
            // Together the two flags clear the existing task, so back does not return to this
            // activity. LOCATION_ID travels as the expo_id extra.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            // Passing 0 for both animations makes the switch to the new activity appear instantly.
            overridePendingTransition(0,0);
        }
    }

    @Override
    public void handlePushNotification(final String title, int category, int duration) {
        // The dialog is always built on the UI thread, whichever thread delivers the push.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows a fixed message with the push title as the only button. Because it is not
                // cancelable and the button's listener is null, tapping that button is the only
                // way to dismiss it.
                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                        .setMessage((String) getResources().getText(R.string.pushmessage))
                        .setCancelable(false)
                        .setPositiveButton(title, null)
                        .show();
                try {
                    JSONObject tagData = new JSONObject();
                    tagData.put("title", title);
                } catch (JSONException e) {
                }
            }
        });
    }
}
