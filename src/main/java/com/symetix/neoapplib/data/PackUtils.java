/*
 * Manages content packs under DataSettings.getLocationsPath(): it copies bundled assets
 * (optionally versioned and unzipped), works out how current a local pack is, asks an update
 * server whether newer data exists, and streams downloads while updating a progress notification.
 * A pack's timestamp is the larger of the number in its bin/TIMER file and the modification time
 * of its archive <locations>/<UID>.mp3. trydownload runs TryDownloadTask, which answers through
 * IDownloadPackDialog (ask_download_pack, ask_download_all_data or skip_download_pack).
 * downloadpack runs DownloadMapTask, which reports through post_download_pack and takes a
 * key/number list of the same form that ask_download_all_data receives. Two static AtomicBoolean
 * flags allow one check and one download at a time.
 */
package com.symetix.neoapplib.data;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.HttpGetter;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jnitest.symetix.com.jniziplib.ZipJNILib;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class PackUtils {
    /**
     * Lazily created instance; the static methods use it only as the outer object that the inner,
     * non-static task classes need in order to be constructed.
     */
    private static PackUtils instance = null;
    /**
     * Set by trydownload before it starts a TryDownloadTask and cleared at the end of that task's
     * onPostExecute; while it is true, further trydownload calls return false without contacting
     * the server.
     */
    private static AtomicBoolean isChecking = new AtomicBoolean(false);
    /**
     * Set by downloadpack and cleared only when a DownloadMapTask finishes without recaching; a
     * recaching restart leaves it set, so the flag covers the whole chain of tasks.
     */
    private static AtomicBoolean isDownloading = new AtomicBoolean(false);

    /**
     * The caller argument is ignored; the first call creates the instance and every later call
     * returns that same object.
     */
    public static PackUtils getInstance(IDownloadPackDialog caller) {
        if (instance != null) return instance;

        instance = new PackUtils();
        return instance;
    }

    /**
     * Returns the larger of the first line of <locations>/<UID>/bin/TIMER, read as a long, and
     * getZipTimestamp(UID). For example, TIMER "1500" with no archive gives max(1500, -1) = 1500;
     * a missing or non-numeric TIMER counts as 0, so an archive present on disk wins with its
     * modification time.
     */
    public static long getcurrenttimestamp(String UID) {
        String timerata = "";
        BufferedReader br2 = null;
        try {
            FileInputStream fis2 = new FileInputStream(DataSettings.getLocationsPath() + UID + "/bin/TIMER");

            br2 = new BufferedReader(new InputStreamReader(fis2));
            try {
                // Only the first line is read; readLine returns null on an empty file, and the
                // parse below then fails and leaves 0.
                timerata = br2.readLine();
            } catch (FileNotFoundException E) {
            }
        } catch (FileNotFoundException E) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The reader is closed outside the try, so it is also closed after a failed read; br2
        // stays null when the file could not be opened.
        if (br2 != null) try {
            br2.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        long t = 0;
        try {
            // Any parse failure, including a null or empty timerata, is swallowed and t stays 0.
            t = Long.parseLong(timerata);
        } catch (Exception E) {
        }

        long timZip = getZipTimestamp(UID);
        Log.d("MY", "GET ZIP TIMESTAMP: " + t + " " + timZip);

        return (timZip>t)?timZip:t;
    }

    /**
     * Overwrites bin/TIMER with "0", so afterwards getcurrenttimestamp returns the archive's
     * modification time if an archive exists, otherwise 0. If the bin directory does not exist,
     * the FileNotFoundException is swallowed and nothing is written.
     */
    public static void resettimestamp(String UID) {
        BufferedWriter bw2 = null;
        try {
            FileOutputStream fos2 = new FileOutputStream(DataSettings.getLocationsPath() + UID + "/bin/TIMER");
            bw2 = new BufferedWriter(new OutputStreamWriter(fos2));
            bw2.write("0");
        } catch (FileNotFoundException E) {
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw2 != null) try {
                bw2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares a timestamp given as text with getcurrenttimestamp(UID): 0 when equal, 1 when the
     * given value is newer, -1 when the local one is newer, and 2 when the text is not a number
     * (including null). Example: lastchangets "2000" against a local 1500 returns 1.
     */
    public static int checktimestamp(String UID, String lastchangets) {
        int res = 2;
        try {
            long t = getcurrenttimestamp(UID);
            long lct = Long.valueOf(lastchangets);
            if (lct == t) res = 0;
            else if (lct > t) res = 1;
            else res = -1;
        } catch (Exception e) {
            res = 2;
        }

        return res;
    }

    /**
     * Copies the asset named <UID>-android-<map format version>-<MAPMODE>.mp3 to
     * <locations>/<UID>.mp3, which is the path that checkZipExists, unzippackByUID and
     * getZipTimestamp look at. Any IOException, including a missing asset, is printed and
     * otherwise ignored.
     */
    public static void copyFromAssets(AssetManager am, String UID) {
        try {
            Log.d("MY","COPY FROM ASSETS");
            String f_name = UID + "-android-"+DataSettings.getMapFormatVersion() + "-" + DataSettings.MAPMODE + ".mp3";
            Log.d("MY",f_name);
            InputStream is = am.open(f_name);
            File path = new File(DataSettings.getLocationsPath());
            // Creates the locations directory first so that the FileOutputStream below can create
            // the target file.
            path.mkdirs();
            File f = new File(DataSettings.getLocationsPath() + UID + ".mp3");
            Log.d("MY",f.getAbsolutePath());
            if (!f.exists()) {
                f.createNewFile();
            }
            OutputStream os = new FileOutputStream(f);
            IOUtils.copy(is, os);
            is.close();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the asset data_name into directory/data_name and returns true once the copy is done,
     * or false when the asset is absent or an IOException occurs. With unzip set and a ".zip"
     * name, the archive is extracted into directory and then deleted, so only the extracted
     * contents remain.
     */
    public static boolean copyFromAssets(AssetManager am, String data_name, String directory, boolean unzip) {
        try {
            boolean exist = false;

            // list("") lists only the asset root, so assets in subfolders are never found.
            // Checking the listing first turns a missing asset into a false result rather than an
            // exception from open.
            String[] files_list = am.list("");
            for (int i = 0; i < files_list.length; i++) {
                if (files_list[i].equals(data_name)) exist = true;
            }

            if (!exist) return false;

            InputStream is = am.open(data_name);
            File path = new File(DataSettings.getLocationsPath());
            path.mkdirs();
            File dirf = new File(directory);

            if (!dirf.exists()) {
                dirf.mkdirs();
            }

            File f = new File(directory + "/" + data_name);
            if (!f.exists()) {
                f.createNewFile();
            }
            OutputStream os = new FileOutputStream(f);
            IOUtils.copy(is, os);
            is.close();
            os.close();

            Log.d("PACK","UNPACK TO: "+f.getAbsolutePath());

            if (unzip && data_name.endsWith(".zip")) {
                ZipJNILib.unzip(directory + "/" + data_name, directory + "/");
                f.delete();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns a reader over a root-level asset, using the platform's default charset, or null when
     * the asset is not listed or listing fails. The caller owns the returned reader and must close
     * it.
     */
    public static InputStreamReader readFromAssets(AssetManager am, String data_name) {
        try {
            boolean exist = false;

            String[] files_list = am.list("");

            for (int i = 0; i < files_list.length; i++) {
                if (files_list[i].equals(data_name)) exist = true;
            }

            if (!exist) return null;

            InputStream is = am.open(data_name);
            InputStreamReader isr = new InputStreamReader(is);
            return isr;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Compares the version number held in the asset version_name (actualv) with the current
     * version, which is either current_version or, when that is -1, the number stored in
     * directory/version_name. Example: current_version 5 and an asset version of 7 copy the data
     * and return (5, 7). With -1 and no stored version file, currentv becomes 0, both the data and
     * the version file are copied, and the call returns (0, actualv).
     */
    public static Pair<Long, Long> copyVersionedFromAssets(AssetManager am, String data_name, String version_name, String directory, boolean unzip, long current_version) {
        Log.d("PACK", "COPY VERSIONED FROM ASSETS");
        long currentv = current_version;
        long actualv = 0;

        // With no version name, actualv stays 0, so the currentv < actualv test below can never
        // trigger a copy.
        if (version_name != null) {
            InputStreamReader isr = readFromAssets(am, version_name);
            if (isr != null) {
                try {
                    Log.d("PACK", "VERSION ASSET EXISTS");
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first line of the version asset is used, parsed as a long.
                    actualv = Long.valueOf(br.readLine()).longValue();
                } catch (IOException e) {
                } finally {
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (currentv == -1) {
            // no version given: use the stored version file, 0 if it can't be read
            currentv = 0;
            File f = new File(directory, version_name);
            if (f.exists()) {
                Log.d("PACK", "VERSION FILE EXISTS: " + f.getAbsolutePath());
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new FileReader(f));
                    currentv = Long.valueOf(br.readLine()).longValue();
                } catch (IOException | NumberFormatException e) {
                } finally {
                    IOUtils.closeQuietly(br);
                }
            }
        }

        Log.d("PACK", "VERSIONS: " + currentv + " : " + actualv);

        // Copies the data when it is missing in stored-version mode (no version file on disk) or
        // when the bundled version is newer than the current one. Equal versions leave the files
        // untouched.
        if ((current_version == -1 && !(new File(directory, version_name).exists())) || currentv < actualv) { //copy data
            copyFromAssets(am, data_name, directory, unzip);
            // Applies only when the file stays zipped and an explicit version was passed. Asset
            // versions above 1000000000000 are also written as the copied file's modification
            // time, the value that lastModified-based checks such as getZipTimestamp read.
            if (!unzip && current_version != -1 && actualv>1000000000000L) {
                new File(directory+"/"+data_name).setLastModified(actualv);
                Log.d("PACK","MARK LAST MODIFIED"+actualv);
            }
            // In stored-version mode the version file is copied after the data, so the next call
            // reads the new number from disk and skips the copy.
            if (current_version == -1) {
                copyFromAssets(am, version_name, directory, false);
            }
        }

        return new Pair<Long, Long>(currentv, actualv);
    }

    /**
     * Reports whether the archive <locations>/<UID>.mp3 is present.
     */
    public static boolean checkZipExists(String UID) {
        Log.d("MY", "CHECK ZIP FILE EXIST");
        String UIDLocations = DataSettings.getLocationsPath() + UID + ".mp3";
        File f = new File(UIDLocations);

        Log.d("MY", "CHECK ZIP FILE EXIST: " + UIDLocations + " : " + (f.exists() ? true : false));

        return (f.exists() ? true : false);
    }

    /**
     * Extracts <locations>/<UID>.mp3 into <locations>/<UID>/ and deletes the archive, returning
     * false when no archive exists. After the delete, getZipTimestamp returns -1, so
     * getcurrenttimestamp falls back to the TIMER file.
     */
    public static boolean unzippackByUID(String UID) {
        String UIDLocations = DataSettings.getLocationsPath() + UID + ".mp3";
        File f = new File(UIDLocations);

        if (f.exists()) {
            Log.d("MY", "Really unzip: " + (DataSettings.getLocationsPath() + UID + "/   " + UID));
            ZipJNILib.unzip(UIDLocations, DataSettings.getLocationsPath() + UID + "/");
            f.delete();
            return true;
        } else return false;
    }

    /**
     * Returns the archive's modification time in milliseconds, or -1 when there is no archive.
     */
    public static long getZipTimestamp(String UID) {
        String UIDLocations = DataSettings.getLocationsPath() + UID + ".mp3";
        File f = new File(UIDLocations);

        long lm = -1;

        if (f.exists()) {
            return f.lastModified();
        }

        return lm;
    }

    /**
     * Background update check. args[0] is the uid and args[1] is either null, for a plain
     * timestamp check, or a query string of key=value pairs that is sent to the alldatacheck
     * endpoint and parsed again locally.
     */
    private class TryDownloadTask extends AsyncTask<String, Integer, Integer> {
        boolean isDownload = false;
        String uid = "";
        String ps = "";
        long total = 0;
        /**
         * Collects (key, number sent for that key) pairs that the server reported as needing data;
         * total sums the "l" sizes of the entries that were added.
         */
        List<Pair<String, Long>> download_list = new ArrayList<Pair<String, Long>>();
        IDownloadPackDialog caller;

        protected void onPreExecute() {
            Log.d("ASYNCTASK", "TryDownloadTask start");
        }

        protected void onProgressUpdate(Integer... cLevel) {
        }

        /**
         * Runs on the UI thread once doInBackground returns. Exactly one caller callback is made,
         * and isChecking is cleared only after it, so a new check cannot start from inside the
         * callback.
         */
        protected void onPostExecute(Integer cont) {
            Log.d("ASYNCTASK", "TryDownloadTask stop");

            if (isDownload) {
                if (ps == null)
                    caller.ask_download_pack(uid);
                else {
                    caller.ask_download_all_data(uid, total, download_list);
                }
            } else {
                caller.skip_download_pack(uid, 0);
            }

            super.onPostExecute(cont);
            isChecking.set(false);
        }

        @Override
        protected Integer doInBackground(String... args) {
            uid = args[0];
            ps = args[1];

            try {
                if (ps == null) {
                    // The URL is <server>/<uid>/<content id>/<timestamp>/check, where the
                    // timestamp is read for uid plus the selected language, the same name under
                    // which DownloadMapTask stores its archive. An update is requested only when
                    // the "update" field equals "true", ignoring case.
                    Pair<JSONObject, HttpURLConnection> jso = JSONGetter.getJSON(DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/" + getcurrenttimestamp(uid + DataSettings.getSelectedLanguage()) + "/check", HttpReqType.GET, null, -1, -1, true);
                    String ud = "";
                    if (!jso.key.isNull("update")) {
                        ud = jso.key.getString("update");
                    }
                    if (ud.equalsIgnoreCase("true")) {
                        isDownload = true;
                    }
                } else {
                    Log.d("PACK UTILS", "CHECK WITH PARAMS: " + ps);
                    Pair<JSONObject, HttpURLConnection> jso = JSONGetter.getJSON(DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/alldatacheck?" + ps, HttpReqType.GET, null, -1, -1, true);
                    Log.d("PACK UTILS", "RETURN CONN");
                    isDownload = true;

                    // Example: ps "map=123&icons=0" with response {"map":{"l":500}}. "map" is
                    // present with l = 500 > 0, so total becomes 500 and ("map", 123) is added.
                    // "icons" is absent and its value is "0", which sets isDownload to false for
                    // the whole check. A pair without "=" makes spl2[1] throw, and the catch below
                    // then skips the download.
                    String[] spl = ps.split("\\&");
                    for (String s : spl) {
                        String[] spl2 = s.split("\\=");

                        boolean isNull = jso.key.isNull(spl2[0]);

                        Log.d("PACK UTILS", "CHECK FOR SPLIT: " + spl2[0] + " " + spl2[1] + " " + isNull);
                        if (spl2[1].equals("0") && isNull && !spl2[0].equals("res")) isDownload = false;

                        if (!isNull) {
                            // app_data is answered with a boolean rather than a size object; it is
                            // added with no size, so it does not change total.
                            if (spl2[0].equals("app_data")) {
                                if (jso.key.getBoolean(spl2[0])) {
                                    download_list.add(new Pair<String, Long>(spl2[0], Long.parseLong(spl2[1])));
                                }
                                continue;
                            }

                            JSONObject size = jso.key.getJSONObject(spl2[0]);
                            long content_size = size.getLong("l");

                            if (content_size > 0) {
                                total += content_size;
                                download_list.add(new Pair<String, Long>(spl2[0], Long.parseLong(spl2[1])));
                            }
                        }
                    }
                }
            } catch (Exception E) {
                // Any network, JSON or parse failure leads to skip_download_pack in onPostExecute.
                isDownload = false;
                E.printStackTrace();
            }

            return 0;
        }
    }

    /**
     * Returns false when a check is already running; otherwise it marks checking and starts the
     * task, returning true before any result is known.
     */
    public static boolean trydownload(String uid, String ps, IDownloadPackDialog caller) {
        Log.d("PACKUTILS", "TRY CHECK");
        if (!PackUtils.isChecking.get()) {
            Log.d("PACKUTILS", "TRY CHECK IS ON: " + uid + "  " + ps);
            PackUtils.isChecking.set(true);
            // TryDownloadTask is an inner class, so an enclosing PackUtils instance is needed to
            // construct it.
            TryDownloadTask DT = PackUtils.getInstance(null).new TryDownloadTask();
            DT.caller = caller;
            AppUtils.execute(DT, new String[]{uid, ps});
            return true;
        }

        return false;
    }

    /**
     * Background download. It fetches an optional splash item first, then the main archive into
     * <locations>/<uid><language>.mp3, then each remaining listed item into customsDir. All of
     * these advance one shared byte counter that drives the progress notification. A recaching
     * answer from the server restarts the work in a fresh task that carries over the same state.
     */
    private class DownloadMapTask extends AsyncTask<String, Integer, Integer> {
        String uid = "";
        String mapname;

        Context ctx;
        NotificationProgress notify_progress;
        NotificationManager notificationManager;
        /**
         * Never used inside the task; it is passed through unchanged to post_download_pack.
         */
        int rv;

        /**
         * Expected byte size of the extra items. It is added to the archive length to form the
         * progress denominator and is copied to a task restarted by recaching.
         */
        int total = 0;
        String zipname;
        String density = null;
        String customsDir;
        List<Pair<String, Long>> download_list = null;
        /**
         * One (key, false) entry per requested key, seeded by downloadpack; an entry turns true
         * when loadData receives a positive content length for that key.
         */
        List<Pair<String, Boolean>> downloaded_list = null;

        IDownloadPackDialog caller;

        boolean recaching = false;
        boolean canceled = false;
        boolean package_loaded=false;

        protected void onPreExecute() {
            Log.d("ASYNCTASK", "DownloadMapTask start");
            Log.d("ASYNC", "DownloadMapTask onprexec");
        }

        protected void onPostExecute(Integer cont) {
            Log.d("ASYNCTASK", "DownloadMapTask stop");

            // canceled and package_loaded start fresh in the new task, while the lists, whose
            // completed entries were already removed, are shared. isDownloading stays set until a
            // task finishes without recaching.
            if (recaching) {
                DownloadMapTask DMT = PackUtils.getInstance(null).new DownloadMapTask();
                DMT.mapname = mapname;
                DMT.ctx = ctx;
                DMT.customsDir = customsDir;
                DMT.total = total;
                DMT.density = density;
                DMT.download_list = download_list;
                DMT.downloaded_list = downloaded_list;
                DMT.notify_progress = notify_progress;
                DMT.notificationManager = notificationManager;
                DMT.rv = rv;
                DMT.caller = caller;
                DMT.execute(uid);
            } else {
                caller.post_download_pack(uid, package_loaded, downloaded_list, rv);
                isDownloading.set(false);
            }
        }

        protected void onCancelled() {
            Log.d("ASYNC", "DownloadMapTask onpcancelled");
        }

        /**
         * Accepts only a non-empty name without '/' or '\\', so the extension taken from the
         * response header adds no directory component to the output path.
         */
        private boolean isPlainName(String name) {
            return name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                    && new File(name).getName().equals(name);
        }

        /**
         * Saves a response to customsDir + data_name + "." + ext, but only when the content type
         * is exactly application/zip and Content-Disposition yields an extension; otherwise it
         * returns (false, 0). It returns (downloaded, content length), and the caller advances its
         * byte counter by that length. When both add and max are at least 0, progress is shown for
         * the whole job; otherwise it is shown for this file alone.
         */
        private Pair<Boolean, Integer> loadData(String urlstring, String data_name, int add, int max) throws IOException {
            int content_size = 0;
            boolean downloaded = false;

            Pair<InputStream, HttpURLConnection> pict = HttpGetter.getStream(urlstring, HttpReqType.GET, null, -1, -1, true);
            if (pict.value.getContentType().equals("application/zip")) {
                String filename = null;
                String ext = null;
                String s = pict.value.getHeaderField("Content-Disposition");
                if (s != null) {
                    int i = s.lastIndexOf("filename=\"");
                    if (i > -1) {
                        // The offset 10 is the length of filename=" and the final character is
                        // dropped as the closing quote. For example, attachment;
                        // filename="splash.zip" gives filename "splash" and ext "zip".
                        s = s.substring(i + 10, s.length() - 1);
                        i = s.lastIndexOf(".");
                        if (i > -1) {
                            ext = s.substring(i + 1);
                            filename = s.substring(0, i);
                        }
                    }
                }

                Log.d("HEADER", "HEADER " + (filename != null ? filename : s) + " : " + ext);

                if (data_name != null && ext != null && isPlainName(ext)) {
                    InputStream is = pict.key;
                    int totalcontent = pict.value.getContentLength();
                    content_size = totalcontent;
                    BufferedInputStream bfis = new BufferedInputStream(is);
                    FileOutputStream fios = new FileOutputStream(customsDir + data_name + "." + ext);
                    int curTick = 0;

                    // A negative add means this is a standalone file, so its own notification is
                    // reset to zero of its length before reading.
                    if (add < 0) notify_progress.updateProgress(ctx, totalcontent, 0, 0, notificationManager);

                    int buf_size = 1024;
                    byte[] buf = new byte[buf_size];
                    int readed = 0;
                    int read_size = 0;

                    try {
                        while (-1 != (readed = bfis.read(buf))) {
                            fios.write(buf, 0, readed);
                            curTick += readed;

                            // add is a local copy; the caller's counter is advanced separately by
                            // the returned length.
                            if (add > -1) add+=readed;

                            // Counted in long, as byte counts past about 21 MB overflow int when
                            // multiplied by 100.
                            int curT = (int) ((curTick * 100L) / totalcontent);
                            // Example: add 2000 of max 4000 gives curT 50, which overrides the
                            // per-file percentage.
                            if (add>-1 && max>-1) curT = (int) ((100L * add) / max);

                            // The notification is updated only when the percentage passes the last
                            // reported value by more than 2 points, for example 0 to 3 and then 3
                            // to 6.
                            if (read_size + 2 < curT) {
                                read_size = curT;

                                if (add>-1 && max>-1)
                                    notify_progress.updateProgress(ctx, max, add, curT, notificationManager);
                                else
                                    notify_progress.updateProgress(ctx, totalcontent, curTick, curT, notificationManager);
                            }
                        }
                    } finally {
                        bfis.close();
                        fios.close();
                    }

                    downloaded = true;
                }
            }

            return new Pair<Boolean, Integer>(downloaded, content_size);
        }

        @Override
        protected Integer doInBackground(String... args) {
            uid = args[0].toString();
            String language = DataSettings.getSelectedLanguage();
            // Storing the archive as uid plus language plus ".mp3" under the locations path puts
            // it where getZipTimestamp(uid + language) looks, which is the name TryDownloadTask
            // uses for its timestamp.
            zipname = uid + language + ".mp3";

            canceled = false;

            Log.d("ASYNC", "DownloadMapTask doninback");
            try {
                notify_progress.initProgress(ctx, notificationManager);

                boolean canceled_splash = false;
                boolean need_download = false;

                // The main archive is fetched when there is no list at all or when the list
                // contains app_data. A splash entry whose value is below 1 sets canceled_splash,
                // which makes the splash load first.
                if (download_list != null) {
                    for (Pair<String, Long> pair : download_list) {
                        if (pair.key.equals("app_data")) need_download = true;
                        if (pair.key.equals("splash")) {
                            if (pair.value < 1) canceled_splash = true;
                        }
                    }
                } else {
                    need_download = true;
                }

                Pair<Boolean, Integer> res;
                // cticks counts the bytes received so far. ttotal begins as total and is widened
                // by the archive length once that is known.
                int cticks = 0, ttotal = total;
                if (canceled_splash) {
                    // the splash data is loaded first
                    res = loadData(DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/getdata?density=" + density + "&data=splash", "splash", cticks, ttotal);
                    // Splash bytes count toward overall progress. A failed splash clears
                    // notifications and sets canceled, which skips the main archive but not the
                    // loop over extra items further down.
                    cticks += res.value;

                    boolean dtsplash = res.key;
                    if (!dtsplash) {
                        notificationManager.cancelAll();
                        canceled = true;
                    } else {
                        caller.splashLoaded();
                    }

                    // Removes the first splash entry so that the extra-items loop does not request
                    // it again, and so that a recaching restart does not reload it.
                    int pos = 0;
                    if (download_list != null) {
                        for (Pair<String, Long> pair : download_list) {
                            if ("splash".equals(pair.key)) break;
                            pos++;
                        }
                        if (pos != download_list.size()) download_list.remove(pos);
                    }
                }

                Log.d("ASYNC", "DownloadMapTask doninback: " + canceled + " " + need_download);

                if (!canceled) {
                    if (need_download) {
                        String urlstring = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier();
                        Log.d("REQ", urlstring);
                        Pair<InputStream, HttpURLConnection> pict = HttpGetter.getStream(urlstring, HttpReqType.GET, null, -1, -1, true);
                        Log.d("MY", "CONTENT_T: " + pict.value.getContentType());
                        // A text/plain response carries a JSON status instead of the archive.
                        if (!pict.value.getContentType().startsWith("text/plain")) {
                            InputStream inputStream = pict.key;
                            File path = new File(DataSettings.getLocationsPath() + mapname + "/");
                            path.mkdirs();

                            ttotal = pict.value.getContentLength() + total;
                            Log.d("PACKUTILS", "START DOWNLOADING CONTENT: " + ttotal + " " + pict.value.getContentLength() + " " + this.total);
                            BufferedInputStream fin = new BufferedInputStream(inputStream);

                            Log.d("MY", DataSettings.getLocationsPath() + zipname);

                            FileOutputStream fout = new FileOutputStream(DataSettings.getLocationsPath() + zipname);

                            notify_progress.updateProgress(ctx, ttotal, 0, 0, notificationManager);

                            int size = 1024;
                            byte[] buf = new byte[size];
                            int readed = 0;
                            int read_size = 0;
                            try {
                                while (-1 != (readed = fin.read(buf))) {
                                    fout.write(buf, 0, readed);
                                    cticks += readed;

                                    // Example: 2,000,000 of 8,000,000 bytes gives 25; the long
                                    // multiply keeps cticks * 100 from overflowing int on large
                                    // archives.
                                    int curT = (int) ((cticks * 100L) / ttotal);

                                    if (read_size + 2 < curT) {
                                        read_size = curT;
                                        notify_progress.updateProgress(ctx, ttotal, cticks, curT, notificationManager);
                                    }
                                }
                            } finally {
                                fin.close();
                                fout.close();
                            }

                            File fdc = new File(DataSettings.getLocationsPath() + zipname);
                            Log.d("DOWNLOAD", "MY " + fdc.getAbsolutePath());

                            // Writes an empty .nomedia marker into <locations>/<mapname>/.
                            FileOutputStream outn = new FileOutputStream(DataSettings.getLocationsPath() + mapname + "/.nomedia");
                            outn.close();

                            if (DataSettings.DEBUGMODE) {
                                File path2 = new File(DataSettings.getLocationsPath() + mapname + "/changes/");
                                path2.mkdirs();
                            }

                            package_loaded=true;

                            // The app_data entry is removed after a successful archive download;
                            // its entry in downloaded_list stays false, and package_loaded reports
                            // the archive result instead.
                            int pos = 0;

                            if (download_list != null) {
                                for (Pair<String, Long> pair : download_list) {
                                    if ("app_data".equals(pair.key)) break;
                                    pos++;
                                }
                                if (pos != download_list.size()) download_list.remove(pos);
                            }
                        } else {
                            JSONObject j = JSONGetter.getJSON(pict.key);
                            Log.d("MY", j.toString());
                            // A status with res.recaching true counts down 10 seconds on the
                            // notification, one update per second, then sets recaching so that
                            // onPostExecute starts a fresh task.
                            if (!j.isNull("res") && j.getJSONObject("res").getBoolean("recaching")) {
                                int rtime = 10;

                                while (rtime > 0) {
                                    notify_progress.updateRecaching(ctx, rtime, notificationManager);
                                    Thread.sleep(1000);
                                    rtime--;
                                }

                                recaching = true;
                            } else {
                                // cancel when app_data is listed with a zero value
                                if (download_list != null) {
                                    for (Pair<String, Long> pair : download_list) {
                                        if ("app_data".equals(pair.key) && pair.value==0) {
                                            canceled = true;
                                            notificationManager.cancelAll();
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Each remaining key except app_data is fetched from
                // getdata?density=<density>&data=<key> into customsDir, continuing the shared
                // progress from cticks against ttotal.
                if (download_list != null) for (Pair<String, Long> pair : download_list) {
                    if (pair.key.equals("app_data") || (pair.key.equals("splash") && canceled_splash)) continue;
                    Log.d("DOWNLOAD", "NEED LOAD: " + pair.key + " : " + pair.value);
                    String urlstring = DataSettings.getServerUpdate() + "/" + uid + "/" + DataSettings.getContentIdentifier() + "/getdata?density=" + density + "&data=" + pair.key;
                    Log.d("DOWNLOAD", urlstring);
                    Pair<Boolean, Integer> pict = loadData(urlstring, pair.key, cticks, ttotal);
                    cticks += pict.value;
                    if (pict.value>0) {
                        for (int i=0; i<downloaded_list.size(); i++) {
                            if (downloaded_list.get(i).key.equals(pair.key)) downloaded_list.set(i, new Pair<String, Boolean>(pair.key, true));
                        }
                    }
                }

                // Clears the progress notification once all steps are done.
                notificationManager.cancelAll();
            } catch (Exception e) {
                // Any failure ends the work, including an interrupted sleep during recaching;
                // onPostExecute still reports package_loaded and downloaded_list as far as they
                // got.
                e.printStackTrace();
                if (notificationManager!=null) notificationManager.cancelAll();
            }

            return 0;
        }
    }

    /**
     * Returns false when a download is already running; otherwise it configures and starts a
     * DownloadMapTask and returns true before any data arrives. download_list must be non-null
     * here because it is iterated before the task starts.
     */
    public static boolean downloadpack(String uid, String mapname, NotificationProgress np, long total, List<Pair<String, Long>> download_list, String density, String customsDir, int rv, IDownloadPackDialog caller) {
        Log.d("PACKUTILS", "TRY START DOWNLOAD");
        if (!PackUtils.isDownloading.get()) {
            Log.d("PACKUTILS", "START DOWNLOADING: " + total);
            PackUtils.isDownloading.set(true);

            DownloadMapTask DMT = PackUtils.getInstance(null).new DownloadMapTask();
            DMT.mapname = mapname;
            DMT.ctx = caller.getCtx();
            DMT.notify_progress = np;
            DMT.notificationManager = caller.getNotificationManager();
            // The narrowing cast keeps only the low 32 bits, so a total above Integer.MAX_VALUE
            // does not keep its value.
            DMT.total = (int) total;
            DMT.density = density;
            DMT.customsDir = customsDir;
            DMT.download_list = download_list;
            DMT.downloaded_list = new ArrayList<Pair<String,Boolean>>();

            // Each requested key starts as not downloaded; the task marks entries true as their
            // data arrives.
            for (Pair<String, Long> pair : DMT.download_list) {
                DMT.downloaded_list.add(new Pair<String, Boolean>(pair.key, false));
            }

            DMT.rv = rv;
            DMT.caller = caller;
            AppUtils.execute(DMT, new String[]{uid});
            return true;
        }

        return false;
    }
}
