/*
 * Hosts one location's content: it checks the location's custom resources and data pack on disk,
 * downloads or unpacks what is missing, opens the location databases, and swaps a splash screen
 * for the drawer UI. onCreate builds the update map and either asks PackUtils to download or
 * starts InitLocAsyncTask; the pack library then calls back through the IDownloadPackDialog
 * methods, which reinitialise or reschedule checks. runChecks and ScheduledCheckTask form a
 * one-shot timer loop that re-queries PackUtils.trydownload. Static fields (location_id, settings,
 * updates_map, dUpdlistener) hold state shared with fragments. A local NanoHTTPD server serves
 * registration template files.
 */
package com.symetix.main.huntandfish2011.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.FragmentTransaction;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.symetix.main.AdsSpinner;
import com.symetix.main.AppModuleSettigns;
import com.symetix.main.LocationSettings;
import com.symetix.main.MainActivityTemplate;
import com.symetix.main.PushNotificationHandler;
import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.huntandfish2011.activities.fragments.FavoritesFragment;
import com.symetix.main.huntandfish2011.activities.fragments.ScanFragment;
import com.symetix.main.huntandfish2011.activities.fragments.SplashFragment;
import com.symetix.main.huntandfish2011.notifications.DownloadNotifications;
import com.symetix.neoapplib.data.DataSettings;
import com.symetix.neoapplib.data.IDownloadPackDialog;
import com.symetix.neoapplib.data.PackUtils;
import com.symetix.neoapplib.db.BarcodeDatabaseHelper;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.Profile;
import com.symetix.texturetext.TextureTextLib;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import jnitest.symetix.com.jniziplib.ZipJNILib;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the download dialog callbacks for PackUtils and receives push messages once onResume
 * registers it on MainActivityTemplate.
 */
public class MainActivity extends AppCompatActivity implements IDownloadPackDialog, PushNotificationHandler {
    public final static String TAG = MainActivity.class.getSimpleName();

    /**
     * Empty, so the per-file check in checkResourcesAreOk never matches and res_found_cnt stays 0,
     * which equals the required count of zero.
     */
    private static final String[] REQUIRED_RESOURCES = {};

    private final static String SPLASH_NAME = "splash";
    private final static String BACKGROUND_MAIN_NAME = "bg_main";
    private final static String BACKGROUND_NAME = "bg_other";
    private final static String APP_SETTINGS_NAME = "settings";
    private final static String APP_DATA_KEY = "app_data";
    private final static String APP_RESOURCES = "res";
    private final static String APP_CUSTOMS_DIR = "appcustoms";
    private final static long SPLASH_SCREEN_DURATION = 2000;
    /**
     * Prefixes looked for in the customs directory; checkUpdateList and checkResourcesAreOk match
     * file names with startsWith, so "splash.png" counts for "splash" whatever its extension.
     */
    private final static String[] RESOURCES_TO_CHECK = {SPLASH_NAME, BACKGROUND_MAIN_NAME, BACKGROUND_NAME, APP_SETTINGS_NAME, APP_RESOURCES};

    /**
     * No-op default so dataRefresh can be called without a null check; setDataUpdateListener puts
     * a fresh no-op back whenever it is given null.
     */
    private static DataUpdateListener dUpdlistener = new DataUpdateListener() {
        @Override
        public void dataRefresh() {
        }
    };
    private static boolean show_ads = false;
    private static String location_id = "";
    private static LocationSettings settings = null;
    private ProgressDialog initDialog;
    /**
     * Maps each resource prefix, plus APP_DATA_KEY, to the matching file name and its
     * last-modified time (or the pack timestamp); every access goes through synchronized
     * (updates_map) because the timer thread and the UI thread both touch it.
     */
    private static Map<String, Pair<String, Long>> updates_map = new HashMap<String, Pair<String, Long>>();
    private Menu menu;
    private RelativeLayout rlLogin;
    private RelativeLayout rlLogout;
    private RelativeLayout rlUsers;
    private Timer checkUpdateTimer;
    private DrawerLayoutFragment drawerLayout = null;
    private int state = 0;
    private long onResumeTime = 0;
    /**
     * Token for the current resumed session: -1 before the first resume and after dofinish,
     * otherwise a random 0..999 set on each onResume. Callbacks compare it to a value captured
     * earlier to ignore work started in an older session.
     */
    private AtomicInteger randomV = new AtomicInteger(-1);
    /**
     * True while a check is scheduled on checkUpdateTimer; runChecks refuses to schedule another
     * until ScheduledCheckTask or onPause clears it.
     */
    private Boolean checksRunned = false;
    // checksRunned is reassigned, so the check scheduling locks on this object instead.
    private final Object checksLock = new Object();
    ScanFragment scFrag = null;

    /**
     * Unpacks the location's data pack off the UI thread while keeping the user's local database
     * across the unpack, then opens the databases and loads a font. ctx and location_id must be
     * set before execute, as doInitLocAtAsyncTask does.
     */
    private class InitLocAsyncTask extends AsyncTask<String, Integer, Integer> {
        String location_id;
        Context ctx;
        String inner_timestamp;
        /**
         * Set only when the font load at the end of doInBackground succeeds; onPostExecute treats
         * false as a failed initialisation.
         */
        private boolean prepared = false;

        @Override
        protected void onPreExecute() {
            // Shows the non-cancelable progress dialog on the UI thread; onResume skips runChecks
            // while initDialog is non-null, so no update check runs during unpacking.
            preInitLoc(ctx);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            Log.d("ASYNCTASK", "InitLocAsyncTask stop");

            // Failure path: shows an error dialog whose OK finishes the activity, and skips
            // postInitLoc so the drawer is never shown.
            if (!prepared) {
                dialogandexit("Some error");
                return;
            }
            Log.d("SUB APP", "ON POST EXECUTE");

            postInitLoc(ctx);

            // The update map is rebuilt after unpacking because the pack timestamp and custom
            // files may have changed, and the resulting query is sent straight to trydownload to
            // check for newer data.
            String run_params = checkUpdateList();

            PackUtils.trydownload(location_id, run_params, MainActivity.this);
        }


        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Path of the user's local database inside the current localized pack; it is
                // copied aside before the unzip can overwrite the data folder.
                File old_data_path = new File(DataSettings.getLocationsPath() + MainActivity.getLocaledLocID(location_id) + "/data/", DataSettings.getDbLocalsName());
                Log.d("INIT", "COPY OLD DATA: " + old_data_path.getAbsolutePath());
                if (old_data_path.exists()) {
                    Log.d("INIT", "OLD DATA EXIST");

                    // The backup goes to a shared "tmp" folder under the locations path, so it
                    // lives outside the folder the unzip rewrites.
                    File copied_path = new File(DataSettings.getLocationsPath() + "tmp");
                    copied_path.mkdirs();
                    File copied_file = new File(DataSettings.getLocationsPath() + "tmp/", DataSettings.getDbLocalsName());
                    FileUtils.copyFile(old_data_path, copied_file);
                    Log.d("INIT", "COPY BACKUP: " + old_data_path.getAbsolutePath() + "    :    " + copied_file.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            long startTime1 = System.currentTimeMillis();
            // copied ends up true only if the unzip succeeded, a backup file existed and it was
            // copied back; opendb(copied) relies on this to decide the favorites sync direction.
            boolean copied = PackUtils.unzippackByUID(getLocaledLocID(location_id));
            long endTime1 = System.currentTimeMillis();
            if (copied) {
                try {
                    Log.d("INIT", "COPY SAVED DATA");
                    File copied_path = new File(DataSettings.getLocationsPath() + "tmp/", DataSettings.getDbLocalsName());
                    File new_path = new File(DataSettings.getLocationsPath() + MainActivity.getLocaledLocID(location_id) + "/data/", DataSettings.getDbLocalsName());

                    // No backup means there was no previous local database, so copied is cleared
                    // and opendb compares tables instead of cloning from the backup.
                    if (copied_path.exists()) {
                        FileUtils.copyFile(copied_path, new_path);
                    } else {
                        copied = false;
                    }
                } catch (Exception e) {
                    copied = false;
                    e.printStackTrace();
                }
            }
            Log.d("INIT", "UNZIP TIME: " + (endTime1 - startTime1));


            Log.d("INIT", "INIT ASYNC: LOAD DB");
            // Runs on the background thread; it reopens both database helpers stored statically on
            // Profile.
            opendb(copied);
            Log.d("INIT", "DB LOADED: " + Profile.myDbHelper);

            // The backup is removed only after a successful restore; otherwise it stays in tmp.
            if (copied) {
                new File(DataSettings.getLocationsPath() + "tmp/", DataSettings.getDbLocalsName()).delete();
            }

            // The listener is invoked on the UI thread because listeners such as FavoritesFragment
            // refresh views.
            synchronized (dUpdlistener) {
                if (dUpdlistener != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dUpdlistener.dataRefresh();
                        }
                    });


                }
            }

            // Map data from a previous load is dropped so the map is rebuilt from the newly
            // unpacked pack.
            MapManager.cleanAndDetachMapData();

            try {
                // The font is loaded last, and its success is what marks the whole task as
                // prepared.
                TextureTextLib.addFont(MainActivityTemplate.currentActivity, MainActivity.this.getAssets(), "arialuni.ttf", "arial");
                prepared = true;
            } catch (IOException e) {
                prepared = false;
                e.printStackTrace();
            }

            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... steps) {
        }
    }

    /**
     * Sets settings to null first, so a missing file leaves it null and ShowAds and modules then
     * fall back to false and an empty list. Lines are joined with no separator, which JSON parsing
     * tolerates as long as no token is split across lines.
     */
    private static void reloadSettings() throws IOException, JSONException {
        File settings_file = new File(currentCustomsDir() + APP_SETTINGS_NAME + ".json");
        settings = null;
        if (settings_file.exists()) {
            // Read as UTF-8, and br is closed in the finally block even if a read fails.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(settings_file), "UTF8"));
            String data = "";
            String line;

            try {
                while ((line = br.readLine()) != null) {
                    data += line;
                }
            } finally {
                br.close();
            }
            settings = new LocationSettings(data);
            Log.d("MY", "SETTINGS RELOADED");
        }
    }

    //DATA REFRESHING
    public static void setDataUpdateListener(DataUpdateListener upd_list) {

        // Locks the current listener object before replacing it; the field is reassigned inside
        // the block, so later callers lock the new object.
        Log.d(TAG, "DataUpdateListener: " + upd_list);
        synchronized (dUpdlistener) {
            if (upd_list != null)
                dUpdlistener = upd_list;
            else
                dUpdlistener = new DataUpdateListener() {
                    @Override
                    public void dataRefresh() {
                    }
                };
        }
    }

    /**
     * Loads settings lazily on first use; any read or parse error is swallowed and counts as no
     * ads.
     */
    public static boolean ShowAds() {
        try {
            if (settings == null)
                reloadSettings();

            if (settings != null) {
                return settings.showAds;
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Returns a copy of the module list, so callers can change the result without touching
     * settings; an empty list is returned on error or when no settings file exists.
     */
    public static List<AppModuleSettigns> modules() {
        try {
            Log.d("MY", "GET MODULES: " + settings);
            if (settings == null)
                reloadSettings();

            if (settings != null) {
                List<AppModuleSettigns> result = new ArrayList<AppModuleSettigns>();

                for (AppModuleSettigns modulesettigns : settings.modules) {
                    result.add(modulesettigns);
                }
                return result;
            }
        } catch (IOException e) {
        } catch (JSONException e) {
        }
        return new ArrayList<AppModuleSettigns>();
    }

    public static String LocationId() {
        return location_id;
    }

    /**
     * Maps densityDpi to a density bucket sent to the server. For example 120 gives ldpi and 160
     * mdpi; 213, 240, 280 or any other value below 320 that is not 120 or 160 gives hdpi; 320, 480
     * and 640 all give xhdpi.
     */
    private String getDensity() {
        int dm = getResources().getDisplayMetrics().densityDpi;
        if (dm == DisplayMetrics.DENSITY_LOW)
            return "ldpi";

        if (dm == DisplayMetrics.DENSITY_MEDIUM)
            return "mdpi";

        if (dm < DisplayMetrics.DENSITY_XHIGH)
            return "hdpi";

        return "xhdpi";
    }

    /**
     * Returns (key, value): key is true when enough custom resources are present, value is true
     * when the pack timestamp check gives below 1 and the main database could be opened. Callers
     * combine them, for example onCreate starts initialisation only when key is true and value or
     * a pack zip is present. Requires the customs directory to exist, since listFiles returns null
     * for a missing directory.
     */
    private Pair<Boolean, Boolean> checkResourcesAreOk() {

        //custom resources
        File root = new File(currentCustomsDir());

        //check if use zipped resources
        for (File file : root.listFiles()) {
            Log.d("MY", "checking resources " + file.getName());
            // Any zip whose name starts with "res" triggers unpacking, but only the fixed file
            // res.zip is extracted, so the old res folder is deleted, replaced by the archive
            // contents, and the zip is removed so it is unpacked once.
            if (file.getName().startsWith(APP_RESOURCES) && file.getName().endsWith(".zip")) {
                Log.d("MY", "HAS ZIPPED RESOURCES");
                String zip_path = currentCustomsDir() + APP_RESOURCES + ".zip";
                File zipped = new File(zip_path);
                if (zipped.exists()) {
                    File resf = new File(currentCustomsDir() + APP_RESOURCES);
                    if (resf.exists()) {
                        try {
                            Log.d("MY", "DELETE RES FOLDER");
                            FileUtils.deleteDirectory(new File(currentCustomsDir() + APP_RESOURCES));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    ZipJNILib.unzip(zip_path, currentCustomsDir() + APP_RESOURCES + "/");
                    Log.d("MY", "last modified res folder: " + new File(currentCustomsDir() + APP_RESOURCES).lastModified());
                    zipped.delete();
                }
            }
        }
        // Second pass over the directory after unpacking, so a freshly extracted res folder is
        // counted.
        File checked_root = new File(currentCustomsDir());
        int found_cnt = 0;
        int res_found_cnt = 0;
        for (File file : checked_root.listFiles()) {
            for (String check_name : RESOURCES_TO_CHECK) {
                // Counts one hit per file and prefix pair, so two files starting with "splash"
                // count twice toward found_cnt.
                if (file.getName().startsWith(check_name)) {
                    // Only a res directory has its contents checked against REQUIRED_RESOURCES by
                    // base name without extension.
                    if (check_name.equals(APP_RESOURCES) && file.isDirectory()) {
                        for (File resfile : file.listFiles()) {
                            Log.d("MY", "CHECK RESOURCE: " + resfile);
                            String name = resfile.getName();
                            int index = name.lastIndexOf(".");
                            if (index > -1) {
                                name = name.substring(0, index);
                            }
                            for (int i = 0; i < REQUIRED_RESOURCES.length; i++) {
                                if (REQUIRED_RESOURCES[i].equals(name)) {
                                    res_found_cnt++;
                                    break;
                                }

                            }
                        }
                    }
                    found_cnt++;
                }
            }

        }


        String current_mapuid = getLocaledLocID(location_id);

        // The meaning of the returned number comes from PackUtils; below 1 leads to opening the
        // databases here to make sure they can be used.
        int timestamp = PackUtils.checktimestamp(current_mapuid, "1");
        if (timestamp < 1) {
            opendb(false);
            // If no main helper could be created, the databases are closed and the timestamp
            // forced to 1, which makes value false and so triggers a download.
            if (Profile.myDbHelper == null) {
                Log.d("MY", "BIG WTF");
                closeDb();
                timestamp = 1;
            }
        }


        Log.d("MY", "hasInnerRes: " + res_found_cnt + " " + found_cnt + " " + timestamp);

        // With REQUIRED_RESOURCES empty, key is true once found_cnt is at least 4. For example
        // splash.png, bg_main.jpg, bg_other.jpg and settings.json with no res folder give 4 and
        // pass.
        return new Pair<Boolean, Boolean>(((found_cnt == RESOURCES_TO_CHECK.length) || (found_cnt >= RESOURCES_TO_CHECK.length - 1 && REQUIRED_RESOURCES.length == 0)) && res_found_cnt == REQUIRED_RESOURCES.length, timestamp < 1);
    }

    /**
     * Builds the query string sent to trydownload from the modification times of the custom files
     * and the pack timestamp. For example, with splash.png modified at 123 and nothing else
     * present it yields splash=123&bg_main=0&bg_other=0&settings=0&res=0&app_data=T&density=hdpi,
     * in HashMap iteration order.
     */
    private String checkUpdateList() {
        synchronized (updates_map) {
            updates_map.clear();
            File root = new File(currentCustomsDir());

            // If several files share a prefix, the last one listed overwrites the earlier ones in
            // the map.
            for (String to_check : RESOURCES_TO_CHECK) {
                for (File file : root.listFiles()) {
                    if (file.getName().startsWith(to_check)) {
                        Log.d("SUB APP", "GETTING LAST MODIFIED: " + file.getName() + " " + file.getAbsolutePath() + " " + file.lastModified());
                        updates_map.put(to_check, new Pair<String, Long>(file.getName(), file.lastModified()));
                    }
                }
                // Missing resources get ("", 0) so that every prefix is always present; showSplash
                // and the background getters rely on this to avoid null lookups.
                if (updates_map.get(to_check) == null) {
                    updates_map.put(to_check, new Pair<String, Long>("", 0L));
                }
            }
            Log.d("SUB APP", "CHECKING TIMESTAMPS");
            // The data pack timestamp is stored with an empty name under APP_DATA_KEY and goes
            // into the query like the file times.
            long timestamp = PackUtils.getcurrenttimestamp(getLocaledLocID(location_id));
            updates_map.put(APP_DATA_KEY, new Pair<String, Long>("", timestamp));

            String params = "";
            for (Map.Entry<String, Pair<String, Long>> pair : updates_map.entrySet()) {
                if (!params.isEmpty())
                    params += "&";

                params += pair.getKey() + "=" + pair.getValue().value;
            }
            // Only the times (pair.value) go into the query, not the file names; density is always
            // appended last.
            return params + "&density=" + getDensity();
        }
    }

    /**
     * Replaces whatever sits in the main container with a splash fragment pointing at the current
     * splash file; with an empty name the argument is just the customs directory path.
     */
    private void showSplash(boolean animation) {
        SplashFragment splashFrag = new SplashFragment();

        Bundle params = new Bundle();
        synchronized (updates_map) {
            // Needs checkUpdateList or splashLoaded to have filled the splash entry first; a
            // missing entry would fail on .key.
            params.putString(SplashFragment.ARG_SPLASH, currentCustomsDir() + updates_map.get(SPLASH_NAME).key);
        }
        splashFrag.setArguments(params);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (animation)
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.replace(R.id.main_fragment_container, splashFrag, "splash");

        // commitAllowingStateLoss lets this run after onSaveInstanceState, since splashLoaded can
        // be called late through runOnUiThread.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Builds the main background path from the file name recorded in updates_map; the map must
     * already hold the entry from checkUpdateList.
     */
    public static String getBackgroundMainF() {
        synchronized (updates_map) {
            return currentCustomsDir() + updates_map.get(BACKGROUND_MAIN_NAME).key;
        }
    }

    public static String getBackgroundF() {
        synchronized (updates_map) {
            return currentCustomsDir() + updates_map.get(BACKGROUND_NAME).key;
        }
    }

    /**
     * Maps each file in the res folder by its base name to its absolute path. For example icon.png
     * and icon.jpg both map to "icon", and the one listed last wins.
     */
    public static Map<String, String> getIconsF() {
        Log.d("GET ICON", "Get icons: " + currentCustomsDir() + APP_RESOURCES);
        File res_dir = new File(currentCustomsDir() + APP_RESOURCES);
        Map<String, String> ics = new HashMap<>();
        if (res_dir.exists() && res_dir.isDirectory()) {
            for (File icon : res_dir.listFiles()) {
                String n = icon.getName();
                int index = n.lastIndexOf(".");
                if (index > -1) {
                    n = n.substring(0, index);
                }
                Log.d("GET ICON", "Get icon: " + n + " : " + icon.getAbsolutePath());
                ics.put(n, icon.getAbsolutePath());

            }
        }
        return ics;
    }

    /**
     * Called when a new splash file is available: the map entry is refreshed from disk before the
     * splash fragment is rebuilt with a fade.
     */
    @Override
    public void splashLoaded() {
        Log.d("SUB APP", "SPLASH LOADED");
        File root = new File(currentCustomsDir());

        // This loop may run off the UI thread, so only the map update happens here and the
        // fragment swap is posted to the UI thread.
        for (File file : root.listFiles()) {
            if (file.getName().startsWith(SPLASH_NAME)) {
                synchronized (updates_map) {
                    updates_map.put(SPLASH_NAME, new Pair<String, Long>(file.getName(), file.lastModified()));
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("SUB APP", "RUN ON UI THREAD");
                MainActivity.this.showSplash(true);
            }
        });
    }

    /**
     * True when PackUtils reports a zip pack for the localized location id, which lets
     * initialisation go ahead without downloading.
     */
    private boolean hasZIP() {
        return PackUtils.checkZipExists(getLocaledLocID(location_id));
    }

    private WebServer server;

    /**
     * Order matters: location_id must be set before any directory path is built, and the customs
     * folder must exist before checkUpdateList and checkResourcesAreOk list it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A failed start is only logged; the activity keeps running without the local template
        // server.
        server = new WebServer();
        try {

            server.start();
        } catch (IOException ioe) {
            Log.w("Httpd", "The server could not start.");
        }
        Log.w("Httpd", "Web server initialized.");

        // state 0 means first initialisation is still pending; postInitLoc sets it to 1, and
        // post_download_pack behaves differently in each state.
        state = 0;

        Log.d("CACHE DIR", getCacheDir().getParentFile().getAbsolutePath());

        for (File f : getCacheDir().listFiles()) {
            Log.d("CACHE DIR", f.getAbsolutePath() + " " + f.isDirectory());
            if (f.isDirectory()) {
                for (File d : f.listFiles()) {
                    Log.d("CACHE DIR", d.getAbsolutePath());
                }
            }
        }

        // The location id arrives in the intent extra "expo_id" and is stored statically, so every
        // static path helper uses it.
        location_id = getIntent().getStringExtra("expo_id");

        File customs = new File(currentCustomsDir());
        if (!customs.exists())
            customs.mkdirs();

        // Profile is pointed at this location before the databases are opened later.
        Profile.setCurrentExpoId(location_id);
        Profile.loginToServer();
        Profile.restartSynch();

        setContentView(R.layout.activity_main_new);


        // Fills updates_map, which the later showSplash call and the download request both need.
        String run_params = checkUpdateList();
        Log.d("SUB APP", "PARAMS: " + run_params);
        Log.d("SUB APP", "HAS ZIP: " + hasZIP());
        // Called before checkResourcesAreOk and trydownload, which rely on PackUtils.
        PackUtils.getInstance(this);

        Pair<Boolean, Boolean> resources_result = checkResourcesAreOk();

        SplashFragment splashFrag = new SplashFragment();

        // A placeholder splash fragment is added first so the container is never empty; showSplash
        // then replaces it with one that carries the splash path.
        getSupportFragmentManager().beginTransaction().add(R.id.main_fragment_container, splashFrag, "splash").commit();

        // Always true after checkUpdateList, since that method stores a splash entry even when no
        // file exists.
        if (updates_map.get(SPLASH_NAME) != null) {
            showSplash(false);
        }
        // Downloads unless resources are complete and either the database check passed or a zip is
        // present to unpack; otherwise it unpacks straight away.
        if (!(resources_result.key && (resources_result.value || hasZIP()))) {
            PackUtils.trydownload(location_id, run_params, MainActivity.this);
            Log.d("SUB APP", "WILL DOWNLOAD");
        } else {
            Log.d("SUB APP", "doInitLocAtAsyncTask START1");
            doInitLocAtAsyncTask();
        }

        Log.d("SUB APP", "SUB APP STARTED");
    }

    /**
     * Registers this activity as the current activity and push handler, then starts a new session
     * token and records the time the splash wait is measured from.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Profile.setCurrentExpoId(location_id);
        MainActivityTemplate.currentActivity = this;
        MainActivityTemplate.currentPushHandler = this;
        randomV.set(new Random().nextInt(1000));
        onResumeTime = System.currentTimeMillis();
        // No check is scheduled while initialisation is showing its dialog; postInitLoc schedules
        // one when it finishes.
        if (initDialog == null) {
            runChecks(location_id, 1);
        }

        Log.d("EARLY", "RESUME SUB APP: " + MainActivityTemplate.currentActivity.isFinishing());
        MainActivityTemplate.activityResumed();

        try {
            reloadSettings();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting randomV to -1 makes pending callbacks, delayed runnables and ask_download_pack see
     * the session as over.
     */
    private void dofinish() {
        randomV.set(-1);
        Profile.setCurrentExpoId(null);

        Log.d("MY", "FINISH SUB APP");

        closeDb();

        drawerLayout = null;
    }

    /**
     * Each helper's static reference is cleared even if closing it throws, so the next opendb
     * starts from null.
     */
    private void closeDb() {
        Log.d("MY", "CLOSE DB");
        try {
            if (Profile.myDbHelper != null) {
                Profile.myDbHelper.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        Profile.myDbHelper = null;

        try {
            if (Profile.barcodeDbHelper != null) {
                Profile.barcodeDbHelper.close();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        Profile.barcodeDbHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d("MY", "PAUSE SUB APP");
        // Cancelling drops the pending check, and clearing checksRunned lets onResume schedule a
        // new one.
        if (checkUpdateTimer != null) {
            checkUpdateTimer.cancel();

            checksRunned = false;
        }
        MainActivityTemplate.activityPaused();
    }

    /**
     * dofinish runs before super.onDestroy so the databases are closed and the session token is
     * reset first.
     */
    @Override
    protected void onDestroy() {
        dofinish();

        super.onDestroy();
        Log.d("MY", "DESTROY SUB APP: " + getClass());

        if (server != null)
            server.stop();
        Log.w("Httpd", "Web server stopped.");
    }

    public Menu getMenu() {
        return menu;
    }

    //ACTION_BAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search item gets a Font Awesome icon tinted with the nav bar text colour and starts
        // hidden.
        getMenuInflater().inflate(R.menu.menu_inner_activity, menu);
        this.menu = menu;

        IconDrawable dic = new IconDrawable(this, FontAwesomeIcons.fa_search)
                .sizeDp(22)
                .color(getResources().getColor(R.color.nav_bar_txt));


        MenuItem search = menu.findItem(R.id.action_search);
        search.setIcon(dic);
        search.setVisible(false);


        return true;
    }

    /**
     * Appends the selected language to a location id, so each language has its own pack folder; if
     * the language were "en", "42" would become "42en".
     */
    protected static String getLocaledLocID(String locID) {
        return locID + DataSettings.getSelectedLanguage();
    }

    @Override
    public Context getCtx() {
        return MainActivityTemplate.currentActivity;
    }

    //DOWNLOAD PACK
    @Override
    public NotificationManager getNotificationManager() {
        return MainActivityTemplate.getNotificationManager();
    }

    @Override
    public void ask_download_pack(final String uid) {
        // The prompt is shown only in a live session; after dofinish the token is -1 and the offer
        // is ignored.
        if (randomV.get() > -1) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Log.d("MY", "DOWNLOAD UID: " + uid);


                            // The current session token goes along with the request and comes back
                            // as rv in post_download_pack, where a stale value stops
                            // reinitialisation.
                            PackUtils.downloadpack(uid, getLocaledLocID(uid), new DownloadNotifications(), 0, null, getDensity(), null, randomV.get(), MainActivity.this);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:

                            //No button clicked
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.InnerDialog));
            builder.setMessage((String) getResources().getText(R.string.newmapawailable)).setCancelable(false).setPositiveButton((String) getResources().getText(R.string.download), dialogClickListener).setNegativeButton((String) getResources().getText(R.string.nodownload), dialogClickListener).show();
        }
    }

    @Override
    public void ask_download_all_data(final String uid, long time, List<Pair<String, Long>> resources) {
        Log.d("SUB APP", "ASK DOWNLOAD ALL DATA " + randomV.get() + " " + resources.size());
        // Nothing to download, or no live session: a check is rescheduled in two minutes if
        // resources and database are usable, otherwise the user is told and the activity exits.
        if (resources.isEmpty() || randomV.get() <= -1) {
            Pair<Boolean, Boolean> resources_result = checkResourcesAreOk();
            if (resources_result.key && resources_result.value) {
                runChecks(location_id, 0);
            } else
                dialogandexit("No required data");

        } else {
            Log.d("SUB APP", "downloadpack");
            // Downloads the listed resources into the customs directory along with the pack,
            // tagged with the current session token.
            PackUtils.downloadpack(uid, getLocaledLocID(uid), new DownloadNotifications(), time, resources, getDensity(), currentCustomsDir(), randomV.get(), MainActivity.this);
        }
    }

    /**
     * Schedules one check on a new timer after next_time ms, with 0 meaning two minutes (2 * 60 *
     * 1000 = 120000); onResume and postInitLoc pass 1 for an almost immediate check. A second call
     * while a check is pending does nothing.
     */
    private void runChecks(String locid, long next_time) {
        Log.d("MY", "runChecks: " + checksRunned);
        synchronized (checksLock) {
            if (checksRunned)
                return;

            checksRunned = true;
            // The previous timer's one check has run; it is cancelled so its thread ends.
            if (checkUpdateTimer != null)
                checkUpdateTimer.cancel();
            checkUpdateTimer = new Timer();
            Log.d("MY", "runChecks next: " + next_time);
            if (next_time == 0)
                next_time = 2 * 60 * 1000;
            // One-shot schedule: ScheduledCheckTask clears checksRunned, and the next runChecks
            // comes from the download callbacks, which forms the repeating check loop.
            checkUpdateTimer.schedule(new ScheduledCheckTask(locid), next_time);
        }
    }

    private void doInitLocAtAsyncTask() {
        // A new task is made each time, because an AsyncTask can be executed only once.
        InitLocAsyncTask task = new InitLocAsyncTask();

        // Set members values
        task.ctx = this;
        task.location_id = location_id;
        task.inner_timestamp = "1";

        Log.d("EARLY", "ASYNC SETUP");
        task.execute(new String[]{});
    }

    /**
     * Reopens the main and barcode databases for the current localized map folder, closing earlier
     * helpers first; errors are printed and leave the previous or null helper in place.
     * from_backup picks which way favorites are copied.
     */
    protected void opendb(boolean from_backup) {
        // The data folder is created so the database helper has a directory to open in even before
        // a pack is unpacked.
        new File(currentMapDir() + "/" + "data" + "/").mkdirs();

        try {
            if (Profile.myDbHelper != null) {
                Profile.myDbHelper.close();
            }
            Profile.myDbHelper = new DataBaseSupporter(this, currentMapDir() + "/" + "data" + "/", DataSettings.getDbName());

            Profile.myDbHelper.openDataBase();

            dbFix();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        try {
            if (Profile.barcodeDbHelper != null) {
                Profile.barcodeDbHelper.close();
            }
            Profile.barcodeDbHelper = new BarcodeDatabaseHelper(this, currentMapDir());
            Profile.barcodeDbHelper.open();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        Log.d("MY", "OPENED DBS");

        try {
            // Throws and immediately catches an exception only to print a stack trace showing
            // which path opened the databases.
            throw new Exception("ON OPEN DB");
        } catch (Exception exc) {
            exc.printStackTrace();
        }


        // After restoring the user's backup, favorites are cloned from
        // BarcodeDatabaseHelper.dbHelper into the main database.
        if (from_backup) {
            Log.d("MY", "COPIED OK");
            Profile.cloneFavorites(BarcodeDatabaseHelper.dbHelper, Profile.myDbHelper);
        } else {

            try {
                // Without a backup, favorites go the other way, from the main database into the
                // barcode helper, and only when Profile reports their tables differ; errors are
                // ignored.
                if (!Profile.isSameTables(Profile.myDbHelper, BarcodeDatabaseHelper.dbHelper)) {
                    Log.d("MY", "DIFFERENT FAVORITES SIZES");
                    Profile.cloneFavorites(Profile.myDbHelper, BarcodeDatabaseHelper.dbHelper);
                }
            } catch (Exception e2) {

            }
        }
    }

    /**
     * Uses the location id without language, so custom resources are shared by all languages, for
     * example <locations>/42/appcustoms/.
     */
    public static String currentCustomsDir() {
        return DataSettings.getLocationsPath() + location_id + "/" + APP_CUSTOMS_DIR + "/";
    }

    /**
     * Uses the localized id, so each language has its own folder, such as <locations>/42en.
     */
    public static String currentMapDir() {
        return DataSettings.getLocationsPath() + getLocaledLocID(location_id);
    }

    @Override
    public void skip_download_pack(String uid, long time) {
        Log.d("MY", "skip_download_pack");

        // Skipping is allowed only when local resources and database are usable; then the check is
        // rescheduled with time as the delay (0 meaning two minutes), otherwise the activity
        // exits.
        Pair<Boolean, Boolean> resources_result = checkResourcesAreOk();
        if (resources_result.key && resources_result.value) {
            runChecks(uid, time);
            return;
        }

        dialogandexit((String) getResources().getText(R.string.no_required_data));
    }

    private void dialogandexit(String message) {
        // No dialog is shown once the current activity is finishing; otherwise OK finishes it, and
        // the dialog cannot be cancelled.
        if (MainActivityTemplate.currentActivity.isFinishing()) {
            return;
        }
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //finish the main activity
                MainActivityTemplate.currentActivity.finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.InnerDialog));
        builder.setMessage(message).setCancelable(false).setPositiveButton((String) getResources().getText(R.string.ok), dialogClickListener).show();
    }

    /**
     * Posts the refresh to the UI thread so it can be called from background callbacks.
     */
    public void refreshDrawer() {
        if (drawerLayout != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("ASYNC", "CALL REFRESH DRAWER");
                    drawerLayout.refreshDrawer();
                }
            });
        }
    }

    public void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.lockDrawer();
        }
    }

    public void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.unlockDrawer();
        }
    }

    @Override
    public void post_download_pack(String packUID, boolean finished, List<Pair<String, Boolean>> donwloaded, int rv) {
        // Called when a download completes; resources are rechecked first because the download may
        // have written new files.
        Log.d("SUB APP", "new map downloaded");
        Pair<Boolean, Boolean> resources_result = checkResourcesAreOk();
        // state 0 is the first start: if the downloaded data is usable and the token still matches
        // the current session, initialisation runs; if not usable, the activity exits.
        if (state == 0) {
            Log.d("SUB APP", "AFTER CHECK: " + resources_result.key + " : " + resources_result.value + " : " + hasZIP());
            if (!(resources_result.key && (resources_result.value || hasZIP()))) {
                dialogandexit("No required data");
            } else {
                if (rv == randomV.get()) {
                    Log.d("SUB APP", "doInitLocAtAsyncTask POST DOWNLOAD 1");
                    doInitLocAtAsyncTask();
                }
            }
        } else {
            // state 1, app already running: changed settings or res files are reloaded and the
            // drawer refreshed, and if the whole pack finished the user may reopen it.
            Log.d("SUB APP", "package_loaded: " + finished + " " + state + " " + drawerLayout);

            Log.d("ASYNC", "DownloadMapTask onpostxec refresh sidebar");

            for (Pair<String, Boolean> resource : donwloaded) {
                // Each downloaded entry is a (name, success) pair; only successful settings or res
                // downloads need the drawer rebuilt.
                if (resource.value && (resource.key.equals(APP_SETTINGS_NAME) || resource.key.equals(APP_RESOURCES))) {
                    Log.d("ASYNC", "DownloadMapTask onpostxec update drawer");
                    try {
                        reloadSettings();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (drawerLayout != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("ASYNC", "CALL REFRESH DRAWER");
                                drawerLayout.refreshDrawer();
                                if (dUpdlistener != null && dUpdlistener instanceof FavoritesFragment) {
                                    dUpdlistener.dataRefresh();
                                }
                            }
                        });
                    }
                }
            }

            // Reinitialising only on confirmation keeps the user's screen from being replaced
            // while they work.
            if (finished && !MainActivityTemplate.currentActivity.isFinishing() && state == 1) {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Log.d("SUB APP", "doInitLocAtAsyncTask POST DOWNLOAD 2");
                                doInitLocAtAsyncTask();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                //No button clicked
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.InnerDialog));
                builder.setMessage((String) getResources().getText(R.string.mapdled)).setCancelable(false).setPositiveButton((String) getResources().getText(R.string.open), dialogClickListener).setNegativeButton((String) getResources().getText(R.string.notnow), dialogClickListener).show();
            }

            Log.d("ASYNC", "DownloadMapTask onpostxec");
        }
    }

    protected void preInitLoc(Context c) {

        // Called from onPreExecute on the UI thread; the dialog is not cancelable, so the cancel
        // listener does not fire from a back press.
        Log.d("MY", "NEW MAIN SCREEN");

        initDialog = new ProgressDialog(c);
        initDialog.setMessage((String) this.getResources().getText(R.string.unpackres));
        initDialog.setIndeterminate(true);
        initDialog.setCancelable(false);
        initDialog.show();
        initDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                MainActivityTemplate.currentActivity.finish();
            }
        });
    }

    protected void postInitLoc(Context c) {

        // Clearing initDialog lets onResume schedule update checks again.
        if (initDialog != null)
            initDialog.dismiss();
        initDialog = null;
        Log.d("SUB APP", "DIALOG DISMISSED");
        try {
            reloadSettings();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The token is captured now so the delayed runnable can tell whether the session changed
        // during the wait.
        final int rv = randomV.get();
        if (state == 0) {
            // Only the first initialisation of a live session swaps in the drawer;
            // reinitialisation after a later download keeps the current UI.
            if (rv > -1) {
                long spent = System.currentTimeMillis() - onResumeTime;
                // Keeps the splash visible for at least SPLASH_SCREEN_DURATION since the last
                // resume. For example 500 ms spent gives a 1500 ms delay, while 3000 ms spent
                // gives -1000, which is clamped to 0.
                long delay = SPLASH_SCREEN_DURATION - spent;
                Log.d("SUB APP", "SPLASH_SCREEN_DURATION delay: " + SPLASH_SCREEN_DURATION + " : " + spent);
                if (delay < 0)
                    delay = 0;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The drawer replaces the splash only if the activity is still active and
                        // no pause or resume changed the token; the update check is scheduled
                        // either way.
                        if (!MainActivityTemplate.currentActivity.isFinishing() && randomV.get() == rv) {
                            AdsSpinner.init();
                            drawerLayout = new DrawerLayoutFragment();
                            Bundle params = new Bundle();
                            params.putString(DrawerLayoutFragment.ARG_START_SCREEN, DrawerLayoutFragment.ABOUT_SCREEN);
                            drawerLayout.setArguments(params);

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.fade_in_zoom, R.anim.fade_out_zoom);
                            transaction.replace(R.id.main_fragment_container, drawerLayout, "drawer");
                            transaction.commitAllowingStateLoss();
                        }
                        runChecks(location_id, 1);
                    }
                }, delay);
            }
        }

        // Set after the delayed swap is posted, so later downloads go through the running-app
        // branch of post_download_pack.
        state = 1;
    }

    private void goBack() {

        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The drawer fragment gets the back press first; only when it declines does its back stack
        // size choose between normal back and the exit prompt.
        int fsize = 0;
        boolean handle_back_btn = false;
        if (drawerLayout != null) {
            fsize = drawerLayout.backStackSize();
            handle_back_btn = drawerLayout.backPressed();

        }

        Log.d("MY", "BACK PRESSED: " + handle_back_btn + " : " + fsize);

        if (!handle_back_btn) {
            if (fsize > 0)
                super.onBackPressed();
            else {

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Log.d("MY", "TRY GO BACK: " + MainActivityTemplate.isMultiApp);
                                // Multi-app mode returns to the previous screen through the
                                // default back handling; single-app mode finishes the activity.
                                // The user is logged out in both cases.
                                if (MainActivityTemplate.isMultiApp) {
                                    goBack();
                                } else {
                                    if (!MainActivityTemplate.currentActivity.isFinishing()) {
                                        MainActivityTemplate.currentActivity.finish();
                                    }
                                }
                                Profile.logout(false);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };

                String dialog_text = (String) getResources().getText(R.string.go_to_expos_list);
                // The prompt text says the app will exit when only one location is hosted, and
                // that the locations list comes next otherwise.
                if (!MainActivityTemplate.isMultiApp.booleanValue()) {
                    dialog_text = (String) getResources().getText(R.string.exit_application);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.InnerDialog));
                builder.setMessage(dialog_text).setCancelable(false).setPositiveButton((String) getResources().getText(R.string.yes), dialogClickListener).setNegativeButton((String) getResources().getText(R.string.no), dialogClickListener).show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        String WORKAROUND_FOR_BUG_19917_KEY = "WORKAROUND_FOR_BUG_19917_KEY";
        String WORKAROUND_FOR_BUG_19917_VALUE = "WORKAROUND_FOR_BUG_19917_VALUE";
        // Puts a fixed entry in outState before the superclass saves, so the saved bundle is never
        // empty.
        outState.putString(WORKAROUND_FOR_BUG_19917_KEY, WORKAROUND_FOR_BUG_19917_VALUE);
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void handlePushNotification(final String title, final int msg_type, int id) {
        // Shown on the UI thread because push handlers may be called from other threads; the
        // message title becomes the only button's text.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.InnerDialog));
                builder.setMessage((String) getResources().getText(R.string.pushmessage)).setCancelable(false).setPositiveButton(title, null).show();
                try {
                    JSONObject push_data = new JSONObject();
                    // Push types map as: below 1 News, 1 Event_Mentioned, 2 Company_Mentioned; any
                    // other value sets no type.
                    if (msg_type < 1) {
                        push_data.put("type", "News");
                    } else if (msg_type == 1) {
                        push_data.put("type", "Event_Mentioned");
                    } else if (msg_type == 2) {
                        push_data.put("type", "Company_Mentioned");
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Stores the scan fragment so its init can run once request 0 grants both permissions.
     */
    public void setScanningFragment(ScanFragment scFrag) {
        this.scFrag = scFrag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // If request is cancelled, the result arrays are empty.
                Log.d("MY", "ON REQUEST PERMISSIONS RESULT: " + scFrag);
                // Needs at least two results; the toast depends on which of index 0 and index 1
                // was denied, and fewer than two results go to the final branch.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (scFrag != null) {
                        scFrag.init();
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.permissionsgranted), Toast.LENGTH_LONG).show();
                } else if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_DENIED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                    Toast.makeText(getApplicationContext(), getString(R.string.cameradenied), Toast.LENGTH_LONG).show();
                } else if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission denied
                    Toast.makeText(getApplicationContext(), getString(R.string.storagedenied), Toast.LENGTH_LONG).show();
                } else {
                    // permission denied
                    Toast.makeText(getApplicationContext(), getString(R.string.camerastoragedenied), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void dbFix() {
    }

    /**
     * One-shot check fired by runChecks' timer on a timer thread; it holds checksLock, so a
     * runChecks call from the same thread can re-enter while other threads wait.
     */
    private class ScheduledCheckTask extends TimerTask {
        private String location_id;

        public ScheduledCheckTask(String locationId) {
            location_id = locationId;
        }

        public void run() {
            Log.d("MY", "RECHECK");
            synchronized (checksLock) {
                // Cleared before trydownload so the callbacks it triggers can schedule the next
                // check.
                checksRunned = false;
                String run_params = checkUpdateList();
                Log.d("MY", "RECHECK WITH PARAMS");
                PackUtils.trydownload(location_id, run_params, MainActivity.this);
            }
        }
    }

    /**
     * Minimal HTTP server bound to the loopback address on port 8080, so only processes on the
     * device can reach it; it serves text files from the registration folder.
     */
    private class WebServer extends NanoHTTPD {

        public WebServer() {
            super("127.0.0.1", 8080);
        }

        @Override
        public Response serve(String uri, Method method,
                              Map<String, String> header,
                              Map<String, String> parameters,
                              Map<String, String> files) {
            // An empty body with status OK is returned for any path not starting with regtempl.
            String answer = "";
            Response.Status status = Response.Status.OK;

            Log.d(TAG, "server request " + uri + " : " + method);

            List<String> path_parts = new ArrayList<String>();
            String[] path = uri.split("/");

            for (String part : path) {
                // parent directory parts are skipped so requests stay inside the registration folder
                if (!part.trim().isEmpty() && !part.trim().equals(".."))
                    path_parts.add(part);
            }

            try {
                if (path_parts.size() > 0) {
                    // For example "/regtempl/a/form.html" becomes parts [regtempl, a, form.html],
                    // so file is "/a/form.html" and the read path is /<main
                    // dir>/registration//a/form.html.
                    if (path_parts.get(0).equals("regtempl")) {
                        StringBuilder file = new StringBuilder();
                        for (int i = 1; i < path_parts.size(); i++) {
                            file.append("/").append(path_parts.get(i));
                        }
                        // The file is read line by line with each line ending in "\n"; a missing
                        // file throws FileNotFoundException, which is an IOException and gives
                        // NOT_FOUND.
                        FileReader fileReader = new FileReader(String.format("/%s/%s/%s", DataSettings.getMainDir(), "registration", file.toString()));
                        Log.w("Httpd", "file: " + String.format("/%s%s", DataSettings.getMainDir(), file.toString()));
                        BufferedReader reader = new BufferedReader(fileReader);
                        String line;
                        while ((line = reader.readLine()) != null) {
                            answer += line + "\n";
                        }
                        reader.close();
                        fileReader.close();
                        Log.w("Httpd", "Answer: " + answer);
                    }
                }
            } catch (IOException e) {
                Log.w("Httpd", e.toString());
                status = Response.Status.NOT_FOUND;
            }
            // Always served as text/html with a fixed length, whatever the file type.
            Response response = newFixedLengthResponse(status, "text/html", answer);
            // The wildcard CORS header lets scripts from any origin read the response.
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }



    }

}
