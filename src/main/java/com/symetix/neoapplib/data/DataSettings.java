/*
 * Holds app-wide configuration in static fields that init fills from string resources, package
 * info and the device's secure settings, and getters expose it to the rest of the app. init should
 * run before the server getters, since they join its host and path strings and produce "null"
 * text, or throw in getServerUserData, if it has not. setupLocale switches the language code used
 * by the database name, the content identifier and the user-data URL. setTestMode redirects
 * getHost and getSecureHost to fixed addresses. Other setters hold runtime values such as brand
 * zone size, push registration id and a local router host override.
 */
package com.symetix.neoapplib.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.symetix.neoapplib.R;
import com.symetix.neoapplib.utils.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DataSettings {
    /**
     * Request code passed to requestPermissions; the permission result callback receives it back
     * to match this request.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Default local router address, returned by getLocalRouterHost whenever no override is set.
     */
    static final String LOCAL_HOST = "http://192.168.100.1:8092/";
    /**
     * When true, getHost and getSecureHost return fixed addresses instead of the resource hosts.
     */
    private static boolean test_mode;
    /**
     * Override stored by setLocalRouterHost; null or blank means the default is used.
     */
    static String LOCAL_HOST_RESET;
    /**
     * Prefix for DB_NAME; setupLocale appends the language code to it.
     */
    private static final String BASE_DB_NAME = "db.";
    /**
     * Fields from here on are static and package-visible; most stay at their defaults (null, 0,
     * false or the literals shown) until init or setupLocale runs.
     */
    static String VERSIONNAME = "";
    static int VERSIONCODE;
    static String SERVERHOST;
    static String SECSERVERHOST;
    static String SERVERUPDATE;
    static String SERVERLOGIN;
    static String SERVERUSERDATA;
    static String SERVERZONES;
    private static String MAPFORMATVERSION;
    public static String MAPMODE = "debug";
    static String MAINDIR;
    static String TEMPDIR;
    static String LOCATIONSDIR;
    /**
     * Replaced by setupLocale with BASE_DB_NAME plus a language code, e.g. "db.ru" for a Russian
     * locale.
     */
    static String DB_NAME = "db.";
    static String DB_LOCALS_NAME = "db_locals.sqlite";
    /**
     * Set by init from the FLAG_DEBUGGABLE bit of the installed package; false when package info
     * cannot be found.
     */
    static boolean DEBUGMODE;
    static String DEBUG_PROFILE_EMAIL = "";
    static String DEBUG_PROFILE_PASSWORD = "";
    /**
     * Reset to false at the start of each init and set true only after both .nomedia files are
     * written.
     */
    private static boolean diskPermissionsAreOk;
    /**
     * Device ANDROID_ID read in init; null before that.
     */
    static String androidid;

    /**
     * Размеры зоны бренда
     */
    static int BRAND_ZONE_WIDTH;
    static int BRAND_ZONE_HEIGHT;

    static boolean HAS_PLAY_SERVICES;
    /**
     * Empty string rather than null until setPushRegId stores an id.
     */
    static String PUSH_REGID = "";

    public static void setTestMode(boolean test_mode) {
        DataSettings.test_mode = test_mode;
    }

    public static String getSelectedLanguage() {
        return language_selected;
    }

    /**
     * Starts as "en" and is changed only by setupLocale; getContentIdentifier and
     * getServerUserData read it.
     */
    static String language_selected = "en";

    public static String getMainDir() {
        return MAINDIR;
    }

    public static String getLocationsDir() { return LOCATIONSDIR; }

    public static String getDbName() {
        return DB_NAME;
    }

    public static String getDbLocalsName() { return DB_LOCALS_NAME ;}

    public static String getTempDir() {
        return TEMPDIR;
    }

    public static void setLocalRouterHost(String host) {
        LOCAL_HOST_RESET = host;
    }

    public static String getLocalRouterHost() {
        // Trimming treats whitespace-only overrides as unset, so "  " falls back to LOCAL_HOST,
        // while a non-blank value is returned untrimmed.
        if (LOCAL_HOST_RESET != null && LOCAL_HOST_RESET.trim().length() != 0) { return LOCAL_HOST_RESET; }
        return LOCAL_HOST;
    }

    /**
     * Logs a stack trace on every call, then returns a fixed plain-http address in test mode or
     * the SERVERHOST read by init.
     */
    public static String getHost() {
        try {
            throw new Exception("http is deprecated");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (test_mode) {
            return "http://10.0.0.115/";
        } else {
            return SERVERHOST;
        }
    }

    /**
     * Same choice as getHost for the secure host, without the logged trace.
     */
    public static String getSecureHost() {
        if (test_mode) {
            return "https://10.0.0.115/";
        } else {
            return SECSERVERHOST;
        }
    }

    /**
     * Goes through getSecureHost, so test mode changes this URL.
     */
    public static String getServerUpdate() {
        return getSecureHost() + SERVERUPDATE;
    }

    /**
     * Uses SECSERVERHOST directly, so test mode does not change this URL, unlike getServerUpdate.
     */
    public static String getServerLogin() {
        return SECSERVERHOST + SERVERLOGIN;
    }

    /**
     * replaceFirst swaps the first "loc_uid" in the path for the uid, then the language is
     * appended: a path "user/loc_uid" with uid "42" and language "en" gives host + "user/42/en".
     * Its arguments follow regex rules, so a "$" or "\" in uid is read specially.
     */
    public static String getServerUserData(String uid) { return SECSERVERHOST + SERVERUSERDATA.replaceFirst("loc_uid", uid) + "/" + getSelectedLanguage(); }

    public static String getServerZones() { return SECSERVERHOST + SERVERZONES; }

    public static String getMapFormatVersion() {
        return MAPFORMATVERSION;
    }

    public static String getContentIdentifier() {
        // Joins a fixed prefix, map format version, language and mode with dashes: version "3",
        // language "ru" and mode "debug" give "android_2-3-ru-debug".
        return "android_2-" + getMapFormatVersion() + "-" + getSelectedLanguage() + "-" + MAPMODE;
    }

    /**
     * Maps a language code to a pair of strings (full name, short label); init clears it and
     * refills it with "ru" and "en".
     */
    public static Map<String, Pair<String,String>> localesMap = new HashMap<>();

    /**
     * инициализация
     */
    public static boolean init(Activity activity) {

        // Reads text resources, version data, the debug flag and ANDROID_ID into the static
        // fields, then creates the main, locations and temp folders under the app's internal files
        // folder and writes .nomedia markers; returns whether those writes succeeded.
        SERVERHOST = (String)activity.getResources().getText(R.string.servhost);
        SECSERVERHOST = (String)activity.getResources().getText(R.string.secservhost);
        SERVERUPDATE = (String)activity.getResources().getText(R.string.update_serv_path);
        SERVERLOGIN = (String)activity.getResources().getText(R.string.login_serv_path);
        SERVERUSERDATA = (String)activity.getResources().getText(R.string.login_user_data);
        SERVERZONES = (String)activity.getResources().getText(R.string.getzones_serv_path);
        MAPFORMATVERSION = (String)activity.getResources().getText(R.string.map_format_version);

        DEBUG_PROFILE_EMAIL = (String)activity.getResources().getText(R.string.debug_email);
        DEBUG_PROFILE_PASSWORD = (String)activity.getResources().getText(R.string.debug_password);

        diskPermissionsAreOk = false;
        localesMap.clear();
        localesMap.put("ru", new Pair<>("Русский","рус"));
        localesMap.put("en", new Pair<>("English","en"));
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            VERSIONNAME = info.versionName;
            VERSIONCODE = info.versionCode;
            if (0 != (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                DEBUGMODE = true;
            } else {
                DEBUGMODE = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            DEBUGMODE = false;
        }

        // MAPMODE keeps its "debug" default only until this line; after init it comes from the
        // content_mode resource.
        MAPMODE = (String)activity.getResources().getText(R.string.content_mode);

        androidid = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        Log.d("MY", "Init data");

        // LOCATIONSDIR stays a name relative to MAINDIR, while TEMPDIR is a full path;
        // getLocationsPath joins MAINDIR and LOCATIONSDIR.
        MAINDIR = activity.getFilesDir() + "/" + (String)activity.getResources().getText(R.string.maindir);
        LOCATIONSDIR = (String)activity.getResources().getText(R.string.locationsdir);
        TEMPDIR = MAINDIR + "/" + (String)activity.getResources().getText(R.string.tempdir);
        /**
         * если нет папки то создаем
         */
        File maindir = new File(MAINDIR);
        // mkdirs results are not checked; a folder that could not be made shows up as an
        // IOException from the .nomedia writes below.
        maindir.mkdirs();
        File locationsdir = new File(MAINDIR + "/" + LOCATIONSDIR);
        locationsdir.mkdirs();
        Log.d("MY", "Check file exists: " +locationsdir.exists() + " : " + locationsdir.getAbsolutePath());
        File tempdir = new File(TEMPDIR);
        tempdir.mkdirs();
        Log.d("MY", "Check file exists: " + tempdir.exists() + " : " + tempdir.getAbsolutePath());

        /**
         * для того чтобы у нас не отображались все файлы
         */
        FileOutputStream fOut = null;
        try {
            // Opening and closing at once leaves an empty file, truncating any existing one; if
            // the first write fails, the second is never tried and init returns false.
            fOut = new FileOutputStream(MAINDIR + "/.nomedia");
            fOut.close();
            fOut = new FileOutputStream(MAINDIR + "/" + LOCATIONSDIR + "/.nomedia");
            fOut.close();

            diskPermissionsAreOk = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return diskPermissionsAreOk;
    }

    /**
     * запрос прав на запись во внешнее хранилище
     *
     * @param context - активность приложения
     */
    public static void requestPermission(Context context) {
        Log.d("MY", "request permissions 1");
        // The context must be an Activity, or the cast throws ClassCastException; the user's
        // answer arrives later with request code 1.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public static void setupLocale(Context context, Locale locale) {
        // DB_NAME and language_selected change before the resource update, so later database opens
        // and URL builders use the new language; Locale "ru" gives DB_NAME "db.ru".
        DB_NAME = BASE_DB_NAME + locale.getLanguage();
        language_selected = locale.getLanguage();
        Locale.setDefault(locale);

        // A fresh Configuration carries only the locale, and updateConfiguration applies it to
        // this context's resources so later getString calls use the new language.
        Configuration config = new Configuration();
        config.locale = locale;

        Log.d("SETTINGS", "NEW LOCALE: " + locale + " : " + Locale.getDefault());

        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

        Log.d("MY", "RESET LOCALE: " + context.getResources().getString(R.string.app_name).toString());
    }

    public static String getLocationsPath() {
        // Ends with a slash so a file name can be appended directly.
        return MAINDIR + "/" + LOCATIONSDIR + "/";
    }

    public static void setBrandZoneWidth(int zone_width) {
        BRAND_ZONE_WIDTH = zone_width;
    }

    public static int getBrandZoneWidth() { return BRAND_ZONE_WIDTH; }

    public static void setBrandZoneHeight(int zone_height) {
        BRAND_ZONE_HEIGHT = zone_height;
    }

    public static int getBrandZoneHeight() { return BRAND_ZONE_HEIGHT; }

    public static void setHasPlayServices(boolean hasPlayServices) {
        HAS_PLAY_SERVICES = hasPlayServices;
    }

    public static boolean getHasPlayServices() {
        return HAS_PLAY_SERVICES;
    }

    public static void setPushRegId(String regId) {
        PUSH_REGID = regId;
    }

    public static String getPushRegId() {
        return PUSH_REGID;
    }

    public static String getAndroidId() { return androidid; }
}
