package com.symetix.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.sqlite.SQLiteCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.symetix.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.MainActivity;
import com.symetix.main.huntandfish2011.activities.fragments.DrawerLayoutFragment;
import com.symetix.main.huntandfish2011.activities.fragments.MapFragment;
import com.symetix.main.huntandfish2011.activities.fragments.NoteFragment;
import com.symetix.main.huntandfish2011.activities.fragments.StackableFragment;
import com.symetix.main.huntandfish2011.activities.fragments.Stacker;
import com.symetix.main.huntandfish2011.activities.fragments.WebviewFragment;
import com.symetix.neomapplib.data.MapManager;
import com.symetix.neoprofilelib.FavoriteType;
import com.symetix.neoprofilelib.Profile;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one item. Its fields are set once in the constructor and read by both
 * callbacks.
 */
public class MyWebViewClient extends WebViewClient {
    /**
     * Item id for the favorite, note and initData features. Null turns all three off, as does a
     * null ft.
     */
    private Long id;
    private FavoriteType ft;
    /**
     * Supplies resources and startActivity, and is the UI thread target that InitJSTask posts back
     * to.
     */
    private Activity startFrom;
    /**
     * May be null. In that case no fragment is pushed, but favorite changes still happen.
     */
    private Stacker stacker;

    public MyWebViewClient(Long id, FavoriteType ft, Activity startFrom, Stacker stacker) {
        this.id = id;
        this.ft = ft;
        this.startFrom = startFrom;
        this.stacker = stacker;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("MY", "OVERRIDE URL LOADING: " + url);
        if (url.startsWith("file:///")) {
            String actUrl = url.substring("file:///".length());
            String[] actions = actUrl.split("/");
            // split drops trailing empty strings, so an actUrl made only of slashes gives an empty
            // array and no action runs.
            if (actions.length > 0) {
                Log.d("MY", "OVERRIDE URL LOADING: " + actions[0] + " " + id + " " + ft);
                if (actions[0].startsWith("add_to_fav")) {
                    if (id != null && ft != null) {
                        Profile.addToFavorites(id, ft);
                    }
                } else if (actions[0].startsWith("remove_from_fav")) {
                    if (id != null && ft != null) {
                        Profile.removeFromFavorites(id, ft);
                    }
                } else if (actions[0].startsWith("add_to_notes")) {
                    if (id != null && ft != null && stacker != null) {
                        NoteFragment notesFragment = new NoteFragment();
                        Bundle args = new Bundle();
                        args.putLong(NoteFragment.ARG_ID, id);
                        args.putString(NoteFragment.ARG_TYPE, ft.toString());
                        // The editor starts with the stored note, which may be null when none
                        // exists.
                        args.putString(NoteFragment.ARG_NOTE, Profile.getNote(id, ft));
                        notesFragment.setArguments(args);
                        stacker.addFragmentToStack(notesFragment, DrawerLayoutFragment.NOTE_SCREEN, startFrom.getResources().getText(R.string.comment).toString());
                    }
                } else if (actions[0].startsWith("go_to_details")) {
                    // The whole command is parsed, not just the first segment. For example,
                    // "go_to_details?id=42&type=event" gives id "42" and type "event".
                    String args = actUrl;
                    Map<String, String> argsMap = getQueryParams(args);
                    String argId = argsMap.get("id");
                    String argType = argsMap.get("type");
                    if (argId != null && argType != null) {
                        Log.d("MY", "GO TO DETAILS: " + argId + " : " + argType);
                        try {
                            // A non-numeric id throws here. The catch below takes it, so nothing
                            // is opened.
                            long objId = Long.parseLong(argId);
                            FavoriteType type = null;
                            String tabName = null;
                            String header = null;
                            StackableFragment frag = new WebviewFragment();
                            Bundle webViewArg = new Bundle();
                            webViewArg.putInt(WebviewFragment.ARG_POS, 0);
                            // A single-element positions array with ARG_POS 0 makes the fragment
                            // show just this one id.
                            webViewArg.putIntArray(WebviewFragment.ARG_POSITIONS, new int[]{(int) objId});
                            switch (argType) {
                                case "company":
                                    type = FavoriteType.COMPANY;
                                    // Each type gets its own page prefix under the current map's
                                    // data/html directory. Company uses no extra prefix, event
                                    // uses "ev" and speaker uses "sp".
                                    webViewArg.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/");
                                    tabName = DrawerLayoutFragment.COMPANY_DESCRIPTION_SCREEN;
                                    header = startFrom.getResources().getText(R.string.companyactivity_header_text).toString();
                                    break;
                                case "event":
                                    type = FavoriteType.EVENT;
                                    webViewArg.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/ev");
                                    tabName = DrawerLayoutFragment.EVENT_INFO_SCREEN;
                                    header = startFrom.getResources().getText(R.string.eventactivity_header_text).toString();
                                    break;
                                case "speaker":
                                    type = FavoriteType.SPEAKER;
                                    webViewArg.putString(WebviewFragment.ARG_PREFIX, "file:///" + MainActivity.currentMapDir() + "/data/html/sp");
                                    tabName = DrawerLayoutFragment.SPEAKER_INFO_SCREEN;
                                    header = startFrom.getResources().getText(R.string.speakeractivity_header_text).toString();
                                    break;
                            }
                            // A type other than the three cases leaves type null, so no fragment
                            // is pushed.
                            if (type != null) {
                                webViewArg.putString(WebviewFragment.ARG_TYPE, type.toString());
                                if (stacker != null) {
                                    frag.setArguments(webViewArg);
                                    stacker.addFragmentToStack(frag, tabName, header);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                } else if (actions[0].equals("local_pavilion") && actions.length > 1) {
                    String s = actions[1];
                    // quotes are doubled so the name stays inside the SQL literal
                    SQLiteCursor cursor = Profile.myDbHelper.select("SELECT dest_id FROM pavilions WHERE name_id = '" + s.replace("'", "''") + "'");
                    if (cursor != null) {
                        if (cursor.getCount() != 0) {
                            // Only the first matching row's dest_id is used.
                            cursor.moveToFirst();
                            int destid = cursor.getInt(0);
                            // Hands the destination to the shared MapManager under showOnMapId
                            // before the map fragment is created and pushed.
                            MapManager.getInstance(null).pretopParameter("showOnMapId", destid);
                            MapFragment fragment = new MapFragment();
                            if (stacker != null) {
                                stacker.addFragmentToStack(fragment, DrawerLayoutFragment.MAP_SCREEN, startFrom.getResources().getText(R.string.mapactivity_header_text).toString());
                            }
                            try {
                                JSONObject tagData = new JSONObject();
                                tagData.put("from_card", "true");
                                tagData.put("dest_id", "" + destid);
                            } catch (JSONException e) {
                            }
                        }
                        // Closed whether or not a row was found.
                        cursor.close();
                    }
                }
            }
            // A command URL is consumed even when no action matched it or a guard skipped it.
            return true;
        } else if (url.startsWith("tel:")) {
            String phone = url.substring(4);
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The full tel: URL, not just the number, is the call intent's data. A missing
                // handler is only logged.
                callIntent.setData(Uri.parse(url));
                startFrom.startActivity(callIntent);
            } catch (ActivityNotFoundException activityException) {
                Log.e("Calling a Phone Number", "Call failed", activityException);
            }
            try {
                JSONObject tagData = new JSONObject();
                tagData.put("phone", url);
            } catch (JSONException e) {
            }
            return true;
        }
        // Every other scheme goes to the system viewer. A scheme no app handles is only logged.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startFrom.startActivity(intent);
        } catch (ActivityNotFoundException activityException) {
            Log.e("Opening a link", "No app for " + url, activityException);
        }
        try {
            JSONObject tagData = new JSONObject();
            tagData.put("url", url);
        } catch (JSONException e) {
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // All three conditions must hold: the page lies under the current map's data/html
        // directory, it ends in .html, and the item is known. Pages from other directories get no
        // initData call.
        if (url.startsWith("file:///" + MainActivity.currentMapDir() + "/data/html/") && url.endsWith(".html") && id != null && ft != null) {
            Log.d("MY:", "RESOURCE LOADED: " + url);
            InitJSTask task = new InitJSTask();
            boolean isFav = Profile.isFavorite(id, ft);
            String note = Profile.getNote(id, ft);
            Log.d("MY:", "LOADED NOTE: "+note);
            // Builds a JavaScript object literal. For example, a favorite with note Bring boots
            // gives {fav:true,note:"Bring boots"}. A null or blank note becomes undefined, and
            // JSONObject.quote escapes quotes and backslashes. Both Profile reads run here on the
            // calling thread, before the task starts.
            task.execute(view, "{fav:" + isFav + ",note:" + ((note != null && !note.trim().isEmpty()) ? JSONObject.quote(note) : "undefined") + "}", startFrom);
        }
    }

    /**
     * Expects its three arguments in this order: the WebView, the data string and the Activity.
     * doInBackground casts each one by position.
     */
    private class InitJSTask extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            Log.d("ASYNCTASK", "InitJSTask start");
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.d("ASYNCTASK", "InitJSTask stop");
        }

        @Override
        protected Integer doInBackground(Object... objects) { // background thread

            final WebView webView = (WebView) objects[0];
            final String data = (String) objects[1];
            Activity activity = (Activity) objects[2];
            Log.d("MY", "RUN JS: javascript:initData(" + data + ")");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs initData in the loaded page, so the page itself must define that
                    // function.
                    webView.loadUrl("javascript:initData(" + data + ")");
                    Log.d("MY", "INIT SCRIPT RUNNED");
                }
            });
            return 0;
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Reads the text after the last '?' and splits it on '&'. Only pairs with exactly one '=' on
     * both sides of a non-empty split are kept. For example, "x?a=1&b&c=2=3&d=" gives {a=1}. Later
     * duplicates overwrite earlier ones, values are not URL-decoded, and the map is empty when
     * there is no '?'.
     */
    public static Map<String, String> getQueryParams(String url) {
        int argsIndex = url.lastIndexOf("?");
        Map<String, String> mapRequest = new HashMap<String, String>();
        if (argsIndex > -1) {
            String args = url.substring(argsIndex + 1);
            String[] args1 = args.split("\\&");
            for (String arg : args1) {
                String[] kv = arg.split("=");
                if (kv.length == 2) {
                    mapRequest.put(kv[0], kv[1]);
                }
            }
        }
        return mapRequest;
    }
}
