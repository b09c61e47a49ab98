/*
 * An abstract filter that keeps named value lists, detects when they have changed since they were
 * last applied, and turns them into a list cursor from SQLite, a REST JSON response or a custom
 * generator. Subclasses build the filter UI in generate and edit the values. applyFilters notifies
 * the listener only on change, while refresh always notifies. Querying goes through the request
 * type and database set by defineQuerying. getCursor dispatches on the type of the query pair,
 * records the total, and writes REST responses to the cache file that getCachedCursor reads back.
 */
package com.symetix.neoapplib.controls.filter;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.symetix.neoapplib.controls.cursor.ICustomDefinedListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IJSONListCursorGenerator;
import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.cursor.SQLiteListCursor;
import com.symetix.neoapplib.db.DBRequestType;
import com.symetix.neoapplib.db.DataBaseSupporter;
import com.symetix.neoapplib.db.ISqlSelectMode;
import com.symetix.neoapplib.utils.HttpReqType;
import com.symetix.neoapplib.utils.JSONGetter;
import com.symetix.neoapplib.utils.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UniFilter {
    private static final String TAG = "FILTER";

    public static final String ID_COLUMN_NAME = "id";
    public static final String SEPARATOR_COUNTER_COLUMN_NAME = "sepCounter";
    public static final String SEP_COLUMN_NAME = "_sep";
    public static final String EVEN_COLUMN_NAME = "even_col";

    protected IUniFilterQueryGenerator query_gen;
    protected IJSONListCursorGenerator json_cursor;
    protected ICustomDefinedListCursorGenerator customdefined_cursor;
    /**
     * Each pair is a filter key with its values; only Integer, Long, Double, Float, Boolean and
     * String values are kept.
     */
    protected List<Pair<String, List<Object>>> filter_vals = new ArrayList<Pair<String, List<Object>>>();
    /**
     * A copy of filter_vals taken on every fillVals call, so the next call compares against the
     * values last checked.
     */
    protected List<Pair<String, List<Object>>> prev_filter_vals = new ArrayList<Pair<String, List<Object>>>();

    protected int total = 0;
    /**
     * A value of -1 is passed unchanged to the query generator as the limit.
     */
    protected int limit = -1;
    protected IUniFilterListener filterListener = null;
    protected DBRequestType defined_req_type = null;
    protected DataBaseSupporter defined_dbHelper = null;

    /**
     * Set by setCache and cleared by disableCache; REST results are cached only while this file
     * exists.
     */
    protected File cacheFile = null;
    private int totalCached = 0;
    private SwipeRefreshLayout refreshLayout = null;

    public UniFilter() {
        initFilters(null);
    }

    public <T> UniFilter(List<Pair<String, List<T>>> filters) {
        initFilters(filters);
    }

    /**
     * Replaces every current filter; a null list leaves the current filters untouched.
     */
    protected <T> void initFilters(List<Pair<String, List<T>>> filters) {
        fillFilters(filters, filter_vals, true);
    }

    /**
     * Replaces filters that have the same key and adds new keys, keeping the others.
     */
    protected <T> void addFilters(List<Pair<String, List<T>>> filters) {
        fillFilters(filters, filter_vals, false);
    }

    private <T> void fillFilters(List<Pair<String, List<T>>> filters, List<Pair<String, List<Object>>> list, boolean fromScratch) {
        if(filters != null) {
            int cnt = filters.size();

            if(fromScratch) {
                list.clear();
            }
            else {
                //remove filter
                for(Pair<String, List<T>> flt : filters) {
                    int oldfilterCnt = list.size();
                    for (int i = 0; i < oldfilterCnt; ++i) {
                        if (list.get(i).key.equals(flt.key)) {
                            list.remove(i);
                            break;
                        }
                    }
                }
            }

            for(int i=0;i<cnt;++i) {
                Pair<String, List<T>> tmppair = filters.get(i);
                List<T> tmplist = tmppair.value;
                int valcnt = tmppair.value.size();

                // only primitive wrappers and strings are copied
                List<Object> outlist = new ArrayList<Object>();
                for(int j=0;j<valcnt;++j) {
                    Object o = tmplist.get(j);
                    // Values of other types and nulls are dropped, so [1, "x", a Date] is stored
                    // as [1, "x"].
                    if ( o instanceof Integer || o instanceof Long || o instanceof Double || o instanceof Float || o instanceof Boolean || o instanceof String )
                        outlist.add(o);
                }

                list.add(new Pair<String, List<Object>>(tmppair.key, outlist));
            }
        }
    }

    // returns true if the filter values differ from the previously applied ones
    protected boolean fillVals()
    {
        int fcnt = filter_vals.size();
        // Keys are matched by name and values as a multiset, so the order of keys and of values
        // does not matter; a different number of keys counts as a change.
        if(fcnt == prev_filter_vals.size())
        {
            for(int i=0;i<fcnt;++i)
            {
                Pair<String, List<Object>> pair_current = filter_vals.get(i);
                int valcnt = pair_current.value.size();

                Pair<String, List<Object>> pair_prev = null;
                for(int j=0;j<fcnt;++j) {
                    if (prev_filter_vals.get(j).key.equals(pair_current.key)) {
                        pair_prev = prev_filter_vals.get(j);
                        break;
                    }
                }
                if(pair_prev == null || valcnt != pair_prev.value.size()) {
                    fillFilters(filter_vals, prev_filter_vals, true);
                    return true;
                }

                // Indexes of previous values already matched, so duplicates must match one to one:
                // a current [1, 1] against a previous [1, 2] is a change.
                List<Integer> added = new ArrayList<Integer>();
                for(int j=0;j<valcnt;++j) {
                    Object curval = pair_current.value.get(j);

                    int k = 0;
                    for(k=0;k<valcnt;++k) {
                        Object prevval = pair_prev.value.get(k);
                        // equals compares by type as well as value, so Integer 1 against Long 1
                        // counts as a change; prevval cannot be null because fillFilters drops
                        // nulls.
                        if(prevval.equals(curval) && !added.contains(k))
                        {
                            added.add(k);
                            break;
                        }
                    }

                    // The inner loop ran out without breaking, so this current value has no unused
                    // match.
                    if(k == valcnt) {
                        fillFilters(filter_vals, prev_filter_vals, true);
                        return true;
                    }

                }
            }
        }
        else {
            fillFilters(filter_vals, prev_filter_vals, true);
            return true;
        }

        // The snapshot is retaken even when nothing changed, keeping both lists in step.
        fillFilters(filter_vals, prev_filter_vals, true);
        return false;
    }



    /**
     * The listener runs only when fillVals reports a change; refresh notifies even when nothing
     * changed.
     */
    public void applyFilters() throws IOException, JSONException, URISyntaxException {
        if(fillVals()) {
            filterApplied();
        }
    }

    public void refresh() throws IOException, JSONException, URISyntaxException {
        filterApplied();
    }

    /**
     * Without a query generator only CUSTOM yields a pair, with a null query string, because the
     * custom generator needs no query.
     */
    public  Pair<String, DBRequestType> getQuery(DBRequestType req_type, int offset) throws URISyntaxException {
        Log.d(TAG, "getQuery");
        if(query_gen != null)
            return query_gen.getQuery(filter_vals, req_type, offset, limit);
        else if(req_type == DBRequestType.CUSTOM)
        {
            return new Pair<String, DBRequestType>(null, req_type);
        }
        return null;
    }

    public void defineQuerying(DBRequestType req_type, DataBaseSupporter dbhp)
    {
        defined_req_type = req_type;
        defined_dbHelper = dbhp;
    }

    public IListCursor queryWithCursor() throws IOException, JSONException, URISyntaxException {
        return queryWithCursor(-1, null);
    }

    /**
     * Returns null unless defineQuerying set REST or CUSTOM, or DB together with a database
     * helper.
     */
    public IListCursor queryWithCursor(int offset, InMemRaw preloaded) throws IOException, JSONException, URISyntaxException {
        Log.d(TAG, "req type: " + defined_req_type + " " + defined_dbHelper);
        if( (defined_req_type == DBRequestType.DB && defined_dbHelper != null) ||
                defined_req_type == DBRequestType.REST ||
                defined_req_type == DBRequestType.CUSTOM) {
            Log.d(TAG, "GET CURSOR");
            return getCursor(defined_req_type, defined_dbHelper, offset, preloaded);
        }
        return null;
    }

    public IListCursor getCursor(DBRequestType req_type, DataBaseSupporter dbhp, int offset, InMemRaw preloaded) throws IOException, JSONException, URISyntaxException {

        Pair<String, DBRequestType> queue = getQuery(req_type, offset);
        return getCursor(queue, dbhp, preloaded);
    }

    /**
     * Every branch updates total, so getTotal reflects the most recent query; preloaded is used
     * only by the REST generator.
     */
    public IListCursor getCursor(Pair<String, DBRequestType> queue, DataBaseSupporter dbhp, InMemRaw preloaded) throws IOException, JSONException {
        IListCursor result = null;
        Log.d("UniFilter", "QUERY WITH CURSOR: " + queue.key);

        switch (queue.value) {
            case DB:
                // DBSelect wraps the query string so that the database helper can run it as a
                // select.
                result = new SQLiteListCursor(dbhp.select(new DBSelect(queue.key)));
                total = result.getCount();
                break;

            case REST:
                Log.d("UniFilter", "REQUEST JSON");
                // key holds the parsed response and value its raw text, which is what gets cached.
                Pair<JSONObject, String> json_result = JSONGetter.getJSON(queue.key, HttpReqType.GET, null, -1, -1, false);
                total = json_cursor.getTotal(json_result.key);
                result = json_cursor.getCursor(json_result.key, preloaded);
                Log.d("UniFilter", "GOT RESPONSE");

                //CacheJSON
                if(cacheFile != null && cacheFile.exists()) {
                    Log.d("UniFilter", "PUT IN CACHE: " + json_result.value);
                    Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8"));
                    try {
                        writer.write(json_result.value);
                    } finally {
                        writer.close();
                    }
                }

                break;
            case CUSTOM:
                Log.d("UniFilter", "CUSTOM CURSOR");
                total = customdefined_cursor.getTotal();
                result = customdefined_cursor.getCursor();
                break;
        }

        return result;
    }

    /**
     * Only a REST filter with an existing cache file, a JSON generator and non-blank content gives
     * a cursor; in every other case totalCached is reset to 0 and null is returned.
     */
    public IListCursor getCachedCursor() throws IOException, JSONException, URISyntaxException {
        if(defined_req_type == DBRequestType.REST) {
            if(cacheFile != null && cacheFile.exists()) {
                if(json_cursor != null) {

                    BufferedReader buff = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF8"));
                    String line = "";
                    String cache = "";
                    try {
                        // readLine strips the line breaks, so the lines are joined into one string
                        // before parsing.
                        while((line = buff.readLine()) != null)
                            cache += line;
                    } finally {
                        buff.close();
                    }

                    Log.d("UniFilter", "Cached cursor: " + cache);

                    if(cache.trim().length() > 0){
                        JSONObject json = new JSONObject(cache);
                        totalCached = json_cursor.getTotal(json);
                        return json_cursor.getCursor(json, null);
                    }
                }
            }
        }
        totalCached = 0;
        return null;
    }

    public int getTotalCached() throws IOException, JSONException, URISyntaxException {
        return totalCached;
    }


    /**
     * Adapts a plain query string to the select interface used by the database helper.
     */
    private class DBSelect implements ISqlSelectMode {
        private String query = "";

        public DBSelect(String query_)
        {
            query = query_;
        }

        public String getSelectRequest(){
            return query;
        }
    }

    public void setJSONCursorGenerator(IJSONListCursorGenerator jsoncursorgenerator)
    {
        json_cursor = jsoncursorgenerator;
    }

    public void setSelfDefinedCursorGenerator(ICustomDefinedListCursorGenerator jsoncursorgenerator)
    {
        customdefined_cursor = jsoncursorgenerator;
    }

    public void setQueryGenerator(IUniFilterQueryGenerator querygenerator)
    {
        query_gen = querygenerator;
    }

    /**
     * The listener is guarded by this object's lock, and filterApplied calls it while holding that
     * lock, so a set or remove from another thread waits until the callback returns.
     */
    public void setFilterListener(IUniFilterListener listener)
    {
        synchronized (this) {
            filterListener = listener;
        }
    }

    public void removeFilterListener()
    {
        synchronized (this) {
            filterListener = null;
        }
    }

    protected void filterApplied() throws IOException, JSONException, URISyntaxException {
        synchronized (this) {
            if (filterListener != null)
                filterListener.filterApplied(this);
        }
    }

    /**
     * Subclasses add their filter controls to panel here.
     */
    public abstract void generate(LinearLayout panel, Context context);

    public int getTotal()
    {
        return total;
    }

    public void setLimit(int lmt)
    {
        limit = lmt;
    }

    /**
     * The file name is the hash code of the class's canonical name, so every instance of a
     * subclass shares one file; initial content is written only when the file is new, and an
     * existing cache is kept.
     */
    public void setCache(File cacheFolder, String cache) throws IOException {
        synchronized (this) {
            if (!cacheFolder.exists())
                cacheFolder.mkdirs();

            cacheFile = new File(cacheFolder.getAbsolutePath() + "/" + this.getClass().getCanonicalName().hashCode() + ".json");
            if (!cacheFile.exists()) {
                cacheFile.createNewFile();

                Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(cacheFile), "UTF-8"));
                try {
                    writer.write(cache);
                } finally {
                    writer.close();
                }
            }
        }

    }

    public void disableCache()
    {
        synchronized (this) {
            cacheFile = null;
        }
    }

    /**
     * Pulling to refresh calls refresh; on an exception the spinner stops there, otherwise it
     * keeps spinning until refreshFinished is called. The retry delay goes only to the listener
     * set at the time of this call.
     */
    public void setRefresher(SwipeRefreshLayout refresher, long stopNetReplyWaitingInMilliseconds)
    {
        refreshLayout = refresher;

        refreshLayout.setOnRefreshListener(new  SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d("MY", "SET REFRESHING");
                try {
                    refresh();
                } catch (IOException e) {
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                } catch (JSONException e) {
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    refreshLayout.setRefreshing(false);
                    e.printStackTrace();
                }
            }
        });

        synchronized (this ) {
            if(filterListener != null)
                filterListener.setAutoretryScheduleMilliseconds(stopNetReplyWaitingInMilliseconds);
        }
    }

    /**
     * Does nothing when no refresher has been set.
     */
    public void refreshFinished()
    {
        if(refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }

}
