/*
 * Keeps a list of read news titles in a JSON file in the app's external files directory. The file
 * holds an object whose "read" key holds an array of {"title": ...} objects. Each public operation
 * first makes sure the file exists, creating it with an empty array if needed. It then reads the
 * whole file, changes the array in memory and writes the whole object back. Failures are printed
 * and swallowed, so callers get no error signal; getNews falls back to an empty array.
 */
package com.symetix.main.huntandfish2011.activities.news;

import android.content.Context;

import com.symetix.main.huntandfish2011.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlreadyReadItem {

    /**
     * Supplies both the external files directory and the file name string resource; every path is
     * built from the two.
     */
    Context context;

    public AlreadyReadItem(Context context) {
        this.context = context;
    }

    /**
     * Check file, was it created already or not?
     */
    private void isExist() {
        File f = new File(context.getExternalFilesDir(null) + "/" + context.getResources().getString(R.string.already_read_filename));
        if (!f.exists()) {
            createFile();
        }
    }

    /**
     * Add news entry to file
     *
     * @param entry news entry, stored as its title
     */
    public void addNews(String entry) {
        try {
            isExist();
            JSONObject obj = readJSON(context.getResources().getString(R.string.already_read_filename));//read back from a file
            // An unreadable file starts again from the empty structure.
            if (obj == null) obj = new JSONObject().put("read", new JSONArray());
            JSONArray news = obj.getJSONArray("read");
            JSONObject entryObj = new JSONObject();
            entryObj.put("title", entry);
            // Titles are not checked for duplicates, so adding the same title twice stores two
            // entries.
            news.put(entryObj);
            obj.put("read", news);
            writeJSON(obj, context.getResources().getString(R.string.already_read_filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get news from the file
     *
     * @return JSONArray of stored objects
     */
    public JSONArray getNews() {
        // If readJSON returns null, getJSONArray throws a NullPointerException, which the catch
        // turns into returning the empty array created below.
        isExist();
        JSONObject obj = null;//read back from a file
        JSONArray news = new JSONArray();
        try {
            obj = readJSON(context.getResources().getString(R.string.already_read_filename));
            news = obj.getJSONArray("read");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return news;
    }

    /**
     * Remove news item from file
     *
     * @param index position of news item to remove
     */
    public void delNews(int index) {
        try {
            isExist();
            JSONObject obj = readJSON(context.getResources().getString(R.string.already_read_filename));//read back from a file
            JSONArray news = obj.getJSONArray("read");
            //remove specific item from array
            JSONArray newNews = new JSONArray();
            for (int i = 0; i < news.length(); i++) {
                if (i != index) {
                    newNews.put(news.get(i));
                }
            }
            // putOpt replaces the old array under the same key.
            obj.putOpt("read", newNews);
            writeJSON(obj, context.getResources().getString(R.string.already_read_filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * create empty file with initial structure
     */
    private void createFile() {
        try {
            JSONObject obj = new JSONObject();
            JSONArray news = new JSONArray();
            obj.put("read", news);
            writeJSON(obj, context.getResources().getString(R.string.already_read_filename));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites the whole file with the compact JSON text; the finally closes the writer even
     * when the write fails.
     */
    public void writeJSON(JSONObject obj, String filename) {
        try {
            String filePath = context.getExternalFilesDir(null) + "/" + filename;
            FileWriter file = new FileWriter(filePath);
            try {
                file.write(obj.toString());
                file.flush();
            } finally {
                file.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the whole file into memory and decodes it with the platform default charset, the same
     * charset FileWriter uses when writing. Returns null on a missing file, a read error or
     * invalid JSON.
     */
    public JSONObject readJSON(String filename) {
        try {
            String filePath = context.getExternalFilesDir(null) + "/" + filename;
            File yourFile = new File(filePath);
            FileInputStream stream = new FileInputStream(yourFile);
            String jsonStr = null;
            try {
                FileChannel fc = stream.getChannel();
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jsonStr = Charset.defaultCharset().decode(bb).toString();
            } finally {
                stream.close();
            }
            JSONObject jsonObj = new JSONObject(jsonStr);
            return jsonObj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
