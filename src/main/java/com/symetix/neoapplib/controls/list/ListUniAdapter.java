/*
 * Adapts a cursor of mixed separator and item rows to a ListView, with a substring filter,
 * page-by-page loading and timed reloads. The constructor or init() stores the layout and the one
 * or two view bindings. refresh() then installs a cursor, and mycount() rebuilds the shared arrays
 * is_sep and match, the per-separator item counts in sep_cnt and the listed count cnt. getCount(),
 * getView() and isEnabled() read that state, mapping list positions to cursor rows through
 * myposition(). A UniFilter handed to filterApplied() is queried by InitTask off the UI thread,
 * which posts refresh() back to the UI thread and arms retry or auto-refresh timers, while
 * LoadMoreTask appends further rows for in-memory cursors when expand() is called. The
 * AtomicBoolean loading keeps the two tasks from overlapping, and getCount(), getView(),
 * isEnabled() and refresh() take the adapter's own lock.
 */
package com.symetix.neoapplib.controls.list;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.cursor.InMemListCursor;
import com.symetix.neoapplib.controls.cursor.InMemRaw;
import com.symetix.neoapplib.controls.filter.IUniFilterListener;
import com.symetix.neoapplib.controls.filter.UniFilter;
import com.symetix.neoapplib.controls.viewdata.IImageDisplayer;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.controls.viewdata.Setter;
import com.symetix.neoapplib.db.DataSetType;
import com.symetix.neoapplib.utils.AppUtils;
import com.symetix.neoapplib.utils.Pair;
import com.symetix.neoapplib.utils.PairSearch;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class ListUniAdapter extends BaseAdapter implements IUniFilterListener {

    public static final String SEPARATOR_COUNTER_COLUMN_NAME = "sepCounter";
    public Activity context;
    public int layout;
    /**
     * Current rows; refresh() replaces and closes it, and myposition() and getView() move its
     * position, so no caller may rely on where it points.
     */
    public IListCursor cursor = null;
    /**
     * Set by setList(); when present, refresh() scrolls it back to visiblePos after each new
     * cursor.
     */
    private ListView parentListView = null;
    /**
     * List position to select after the next refresh(); reset to 0 once applied.
     */
    private int visiblePos = 0;
    /**
     * Per cursor row: true when the row's sep_col value is 0, i.e. the row is a separator.
     */
    boolean[] is_sep;
    /**
     * Per cursor row: whether the row is listed under the current filter; after mycount(), for a
     * separator it means a matching item follows before the next separator.
     */
    boolean[] match;
    /**
     * Cursor column searched by the filter, or -1 when the cursor lacks it, in which case an
     * active filter matches nothing.
     */
    int str_filter_col;
    /**
     * Cursor column whose value 0 marks a separator row; -1 when sep_col_str is null, and then no
     * row is a separator.
     */
    int sep_col;
    /**
     * Listed rows, items plus counted separators, not including the expander row that getCount()
     * may add.
     */
    private int cnt;
    /**
     * Raw row count of the cursor at the last mycount(); sizes is_sep and match.
     */
    int allcnt;
    /**
     * Filter text; it is active only when longer than one character.
     */
    String str_filter;
    /**
     * Bindings with resolved column indices, built from uni_params_str by the first refresh();
     * index 0 binds item rows, index 1 separator rows.
     */
    private ListUniIdParams[] uni_params = null;
    private ListUniParams[] uni_params_str = null;
    private boolean separated = false;
    String sep_col_str;
    String str_filter_col_str;
    /**
     * Pairs of (separator cursor row, number of item rows after it up to the next separator), in
     * row order.
     */
    private ArrayList<Pair<Integer,Integer>> sep_cnt;
    private IImageDisplayer displayer;
    private boolean hide_separators = false;
    /**
     * View id of the expander shown in the extra last row; 0 means there is no expander view.
     */
    int expanderid = 0;
    /**
     * Cursor column index read with getLong() as the item id passed to checkbox callbacks; -1
     * disables those callbacks.
     */
    int itemId = -1;
    /**
     * Whether getCount() adds one expander row after the cnt listed rows.
     */
    boolean to_expand = false;
    /**
     * Number of items the filter reports in all; shouldExpand() compares it with the items loaded.
     */
    private int total;
    private long retry_schedule_milliseconds = 10000L;
    private long autoretry_schedule_milliseconds = 0L;
    private UniFilter filter;
    /**
     * Pending retry or auto-refresh timer; while it is non-null, retryquery() and autorequery()
     * schedule nothing.
     */
    private Timer retryTimer;
    public IUniAdapterRefreshListener refreshListener;
    /**
     * True while InitTask or LoadMoreTask is fetching; InitTask waits on it and expand() will not
     * start while it is set.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    public ListUniAdapter() {
    }

    /**
     * init() has to run before refresh(), since refresh() resolves the bindings that init()
     * stores.
     */
    public ListUniAdapter(String sep_col_str, int itemId, String str_filter,
                          String str_filter_col_str, Activity context,
                          int layout, IListCursor cursor, ListUniParams[] uni_params,
                          int expanderid, boolean hide_separators,
                          IImageDisplayer image_displayer)  {
        init(sep_col_str,itemId,str_filter,str_filter_col_str,
                context,layout,uni_params,expanderid, hide_separators,
                image_displayer);
        refresh(cursor);
    }

    /**
     * Looks up position in sep_cnt through PairSearch and returns the value found, the item count
     * recorded for that separator, or -1 when nothing is found.
     */
    private int getFromSepPair(int position) {
        Integer val = (Integer) PairSearch.search(sep_cnt, position);
        if (val != null) {
            return val.intValue();
        }else{
            return -1;
        }
    }


    /**
     * Delay before a retry after a connection failure, and also the longest time InitTask waits
     * for a running load; values below 100 ms become 100 ms.
     */
    public void setRetryScheduleMilliseconds(long milliseconds) {
        if (milliseconds < 100) milliseconds = 100L;
        this.retry_schedule_milliseconds = milliseconds;
    }

    public void setAutoretryScheduleMilliseconds(long milliseconds) {
        // Values under one second turn auto-refresh off, because autorequery() schedules only when
        // the delay is above 0; e.g. 500 becomes 0.
        if (milliseconds < 1000L) milliseconds = 0L;
        this.autoretry_schedule_milliseconds = milliseconds;
    }

    public void setList(ListView list) {
        this.parentListView = list;
        Log.d("ADAPTER", "adapter setList" + list);
    }

    /**
     * Accepts one or two bindings: one means plain item rows, two means item rows (index 0) plus
     * separator rows (index 1). str_filter must be non-null as it is trimmed here; unlike
     * resetStringFilter(), it is not lower-cased.
     */
    public void init(String sep_col_str, int itemId, String str_filter,
                     String str_filter_col_str, Activity context,
                     int layout, ListUniParams[] uni_params_str,
                     int expanderid, boolean hide_separators,
                     IImageDisplayer image_displayer)  {
        int count = uni_params_str.length;
        this.uni_params_str = uni_params_str;
        if (count > 2) throw new UnsupportedOperationException("Can not have more then two different listview types");
        if (count == 0) throw new UnsupportedOperationException("Can not have zero listview types");
		separated = !(count == 1);
		// Calls the context-taking Setter.getInstance() before getView() uses the no-argument
		// form.
		Setter.getInstance(context);
        this.itemId = itemId;
        this.expanderid = expanderid;
        this.context = context;
        this.layout = layout;
        this.sep_col_str = sep_col_str;
        this.str_filter = str_filter.trim();
        this.str_filter_col_str = str_filter_col_str;
        this.displayer = image_displayer;
        this.hide_separators = hide_separators;
    }

    /**
     * Runs on the UI thread in InitTask, since it swaps cursor and posts a selection to
     * parentListView; its callers call notifyDataSetChanged() right after it.
     */
    private void refresh(IListCursor newcursor) {
        synchronized (this) {
            Log.d("ADAPTER","TRY REFRESH");
            // Column indices are resolved against the first cursor only and reused for every later
            // cursor, so later cursors need the same column layout.
            if (uni_params == null){
                int count = uni_params_str.length;
                uni_params = new ListUniIdParams[count];
                for (int i = 0; i < count;i++ ) {
                    uni_params[i] = uni_params_str[i].toIdParams(newcursor);
                    // Logs the resolved columns and the configured column names of each binding.
                    String v = "";
                    for (int j = 0; j < uni_params[i].column.length;j++ ) {
                        v += uni_params[i].column[j]+", ";
                    }
                    Log.d("ADAPTER",v);
                    String u = "";
                    for (int j = 0; j < uni_params_str[i].columnName.length;j++ ) {
                        u += uni_params_str[i].columnName[j]+", ";
                    }
                    Log.d("ADAPTER",u);
                }
            }

            Log.d("MY",  "Separator column: "+sep_col_str);
            if(sep_col_str != null) {
                sep_col = newcursor.getColumnIndex(sep_col_str);
            }else{
                sep_col = -1;
            }
            // Resolved anew for each cursor; -1 when the column is absent, which makes an active
            // filter hide every row.
            str_filter_col = newcursor.getColumnIndex(str_filter_col_str);
            // The previous cursor is closed before the new one is taken, so nothing may keep using
            // it.
            if(cursor != null) cursor.close();
            cursor = newcursor;
            // Counts are rebuilt before to_expand, because shouldExpand() reads cnt and sep_cnt.
            cnt = mycount();
            to_expand = shouldExpand();
            Log.d("ADAPTER","END REFRESH: "+parentListView);

            if (refreshListener != null) refreshListener.refreshed(cursor);
            if (parentListView != null) {
                Log.d("ADAPTER","PARENT LIST VIEW SCHEDULE AFTER");
                // Posted with zero delay, so the selection runs after the current UI task,
                // including the caller's notifyDataSetChanged(); visiblePos then drops back to 0
                // so the next refresh starts at the top unless setVisiblePos() is called again.
                parentListView.postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        Log.d("ADAPTER","PARENT LIST VIEW SET SELECTION: "+visiblePos);
                        parentListView.setSelection(visiblePos);
                        Log.d("ADAPTER","setVisiblePos to 0: "+visiblePos);
                        visiblePos = 0;
                    }
                },0);
            }

            // Tells the filter that the new cursor is installed.
            if (filter != null) filter.refreshFinished();
        }
    }

    public void setVisiblePos(int visiblePos) {
        this.visiblePos = visiblePos;
        Log.d("ADAPTER","setVisiblePos: "+visiblePos);
    }

    /**
     * Lower-cases and trims the text and recounts; nothing is redrawn here, so the caller has to
     * call notifyDataSetChanged().
     */
    public void resetStringFilter(String string_filter) {
        str_filter = string_filter.toLowerCase().trim();
        cnt = mycount();
        to_expand = shouldExpand();
    }

    /**
     * Makes two passes over the cursor. The forward pass fills is_sep, match and sep_cnt; the
     * backward pass counts listed rows and rewrites each separator's match to say whether a
     * matching item follows it. Example with rows S,a,b,S,c and a filter matching only c: sep_cnt
     * becomes (0,2),(3,1), match becomes F,F,F,T,T and the result is 2.
     */
    private int mycount() {
        Log.d("MYCOUNT", "" + cursor);
        if (cursor == null){
            allcnt = 0;
            return 0;
        }
        allcnt = cursor.getCount();
        Log.d("MYCOUNT", "" + allcnt);
        match = new boolean[allcnt];
        is_sep = new boolean[allcnt];
        // Leaves the cursor past the last row; later reads reposition it through myposition().
        cursor.moveToFirst();
        // counter is the row of the current separator (-1 before the first), counter_sep the items
        // seen since it; items before the first separator are counted but never recorded.
        int counter = -1;
        int counter_sep = 0;
        sep_cnt = new ArrayList<Pair<Integer,Integer>>();
        for (int i = 0; i < allcnt; i++) {
            is_sep[i] = false;
            if (sep_col > -1) {
                if (cursor.getInt(sep_col) == 0) {
                    is_sep[i] = true;
                    if (counter != -1)
                        sep_cnt.add(new Pair<Integer, Integer>(counter, counter_sep));
                    counter = i;
                    counter_sep = 0;
                }else
                    counter_sep++;
            }else{
                counter_sep++;
            }
            match[i] = true;
            // A one-character filter is ignored, so every row matches.
            if (str_filter.length() > 1) {
                if (str_filter_col == -1) {
                    match[i] = false;
                } else {
                    String str = cursor.getString(str_filter_col);
                    match[i] = Finder.check(str, str_filter);
                }
            }
            cursor.moveToNext();
        }
        // Records the count for the last separator, which no following separator closes.
        if (counter != -1)
            sep_cnt.add(new Pair<Integer,Integer>(counter, counter_sep));
        // a separator counts only if at least one matching item follows it
        int r = 0;
        boolean has_next_items = false;
        for (int i = allcnt - 1; i >= 0; i--) {
            if (!is_sep[i]) {
                if (match[i]) {
                    r++;
                    has_next_items = true;
                }
            }else{
                // While filtering, a separator is listed only with matching items after it;
                // without a filter every row is listed.
                if (has_next_items || str_filter.length() <= 1) r++;
                // From here on a separator's match means it has matching items below it, which
                // lets myposition() skip empty sections.
                match[i] = has_next_items;
                has_next_items = false;
            }

        }
        return r;
    }

    /**
     * Incremental form of mycount() for rows appended after allcnt: it copies the old arrays,
     * reopens the last sep_cnt pair so counting continues into the new rows, and scans only the
     * new rows. Returns the old cnt unchanged when the row count has not grown. Unlike mycount(),
     * a new separator is counted only when matching items follow it, even without a filter.
     */
    private int expandMycount() {
        IListCursor cr = cursor;
        if (cr == null) {
            return 0;
        }
        int newcnt = cr.getCount();
        if (allcnt == newcnt) {
            return cnt;
        }
        boolean[] newmatch = new boolean[newcnt];
        boolean[] newis_sep = new boolean[newcnt];
        System.arraycopy(match, 0, newmatch, 0, allcnt);
        System.arraycopy(is_sep, 0, newis_sep, 0, allcnt);
        cr.moveToPosition(allcnt);
        int counter = -1;
        int counter_sep = 0;
        // The last separator may gain items from the appended rows, so its pair is removed and
        // rebuilt with the running count.
        if (sep_cnt.size() > 0) {
            Pair<Integer, Integer> last = sep_cnt.get(sep_cnt.size() - 1);
            counter = last.key.intValue();
            counter_sep = last.value.intValue();
            sep_cnt.remove(sep_cnt.size() - 1);
        }
        for (int i = allcnt; i < newcnt; i++) {
            newis_sep[i] = false;
            if (sep_col > -1) {
                if (cursor.getInt(sep_col) == 0) {
                    newis_sep[i] = true;
                    if (counter != -1)
                        sep_cnt.add(new Pair<Integer, Integer>(counter, counter_sep));
                    counter = i;
                    counter_sep = 0;
                }else
                    counter_sep++;
            }else{
                counter_sep++;
            }
            newmatch[i] = true;
            if (str_filter.length() > 1) {
                if (str_filter_col == -1) {
                    newmatch[i] = false;
                } else {
                    String str = cr.getString(str_filter_col);
                    newmatch[i] = Finder.check(str, str_filter);
                }
            }
            cr.moveToNext();
        }
        if (counter != -1)
            sep_cnt.add(new Pair<Integer,Integer>(counter, counter_sep));
        for (int i = 0; i < sep_cnt.size(); i++) {
            Log.d("ADAPTER", "SEP_CNT: "+sep_cnt.get(i).key+" "+sep_cnt.get(i).value);
        }
        int r = 0;
        boolean has_next_items = false;
        // The backward pass stops at allcnt, so separators among the old rows keep their earlier
        // match values.
        for (int i = newcnt - 1; i >= allcnt; i--) {
            if (!newis_sep[i]) {
                if (newmatch[i]) {
                    has_next_items = true;
                    r++;
                }
            }else{
                if (has_next_items) {
                    r++;
                }
                newmatch[i] = has_next_items;
                has_next_items = false;
            }
        }

        is_sep = newis_sep;
        match = newmatch;
        return r + cnt;
    }

    /**
     * Maps a list position to a cursor row and moves the cursor there. Without an active filter
     * the mapping is the identity; otherwise it returns the row of the (i+1)-th true entry in
     * match. With match F,F,F,T,T, position 0 gives row 3 and position 1 gives row 4. i must be
     * below cnt, as the scan has no end bound.
     */
    public int myposition(int i) {
        if (str_filter.length() <= 1) {
            cursor.moveToPosition(i);
            return i;
        }
        int n = 0;
        int j = 0;
        while (true) {
            if (match[j++]) n++;
            if (n == i + 1) {
                cursor.moveToPosition(j - 1);
                return j - 1;
            }
        }
    }

    /**
     * Reports one row more than cnt while to_expand is set, for the expander row.
     */
    public int getCount() {
        int r;
        synchronized (this) {
            if (to_expand){
                r = cnt+1;
            }else{
                r = cnt;
            }
        }
        return r;
    }

    private View newView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    /**
     * Child views found once per inflated row, in this order: every field view of binding 0, every
     * field view of binding 1, the part view of each binding, then the expander view if any;
     * getView() reads them by these offsets.
     */
    static class ViewHolder {
        ArrayList<View> views = new ArrayList<View>();
    }
    
    /**
     * Binds one of three kinds of row: the expander row at position cnt, a separator row (sep_col
     * value 0) using binding 1, or an item row using binding 0. Each kind shows its own part view
     * and hides the others, since a recycled view may come from a row of another kind.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        int r;
        synchronized (this) {
            int cpos = position;
            View view;
            ViewHolder holder;
            // A recycled view keeps its ViewHolder in the tag, so child lookups happen once per
            // inflated view.
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }else {
                view = newView(context, parent);
                holder = new ViewHolder();
                for (ListUniIdParams par : uni_params) {
                    if (par.id != null){
                        for (int id : par.id) {
                            View v = view.findViewById(id);
                            holder.views.add(v);
                        }
                    }
                }
                for (ListUniIdParams par : uni_params) {
                    View v = view.findViewById(par.part_id);
                    holder.views.add(v);
                }
                if (expanderid != 0) {
                    View v = view.findViewById(expanderid);
                    holder.views.add(v);
                }
                view.setTag(holder);
            }

            // The expander row past cnt has no cursor row.
            int rawPosition = position < cnt ? myposition(position) : position;
            Log.d("MY","CNT: "+this.cnt+" "+position);
            // Expander row: offs skips the field views to reach the part views, the item part is
            // hidden, then the separator part when there are two bindings, and the expander is
            // shown. With 3 item fields and 2 separator fields, indices 5 and 6 are hidden and 7
            // is shown.
            if (cpos >= cnt) {
                int offs = 0;
                if (this.uni_params[0].id != null) {
                    offs = this.uni_params[0].id.length;
                }
                if (this.uni_params.length > 1 && this.uni_params[1].id != null) {
                    offs += this.uni_params[1].id.length;
                }
                r = 0;
                r += offs;
                if (holder.views.size() > r) holder.views.get(r) .setVisibility(View.GONE);
                r += 1;
                // Only a separated adapter has a second part before the expander.
                if (this.uni_params.length > 1) {
                    if (holder.views.size() > r) holder.views.get(r) .setVisibility(View.GONE); r += 1;
                }
                if (expanderid != 0) {
                    if (holder.views.size() > r) holder.views.get(r).setVisibility(View.VISIBLE);
                }
            }else {
                // Without a separator column every row is an item.
                int t = 1;
                if (sep_col > -1) {
                    t = cursor.getInt(sep_col);
                }
                if (t == 0) {
                    // Separator row: its field views start after binding 0's field views.
                    final int part_size = this.uni_params[0].id.length;
                    ListUniIdParams par = this.uni_params[1];
                    int ln = par.id.length;
                    for (int i = 0; i < ln; i++) {
                        IStringDataMonade monade = par.monades[i];
                        // FAKE fields are skipped but still hold their slot in the holder.
                        if (par.setType[i] != DataSetType.FAKE) {
                        View v = holder.views.get(part_size + i);
                        try {
                            String s = null;
                            int ir = par.column[i];
                            // Column -2 shows the separator's item count from sep_cnt instead of a
                            // cursor value, passed through the monade when one is set; e.g. a
                            // separator at row 3 followed by 4 items shows 4.
                            if (ir == -2) {
                                int pos = getFromSepPair(rawPosition);
                                if (monade != null) {
                                    s = monade.apply(""+pos);
                                }else {
                                    s = ""+pos;
                                }
                                Setter.getInstance().set(s, v, par.setType[i],
                                        this.displayer, null);
                                continue;
                            }
                            // A failed read leaves s null, and the view is then set with null.
                            try {
                               s = cursor.getString(ir);
                            }catch (Exception e) {}
                            if (monade != null &&
                                    s != null) {
                                s = monade.apply(s);
                            }
                            Setter.getInstance().set(s, v, par.setType[i],
                                    this.displayer, null);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        }
                    }
                    // Hides binding 0's part view at index part_size + ln, then takes binding 1's
                    // part view just after it.
                    holder.views.get(part_size + ln).setVisibility(View.GONE);



                    View v = holder.views.get(part_size + ln + 1);
                    // With hide_separators, a separator whose recorded item count is 0 is hidden;
                    // a separator with no recorded pair gets -1 and stays visible.
                    if (hide_separators) {
                        if  (getFromSepPair(rawPosition) == 0 ) {
                            v.setVisibility(View.GONE);
                        }else{
                            v.setVisibility(View.VISIBLE);
                        }
                    }else{
                        v.setVisibility(View.VISIBLE);
                    }
                    if (par.backgroundResourceSetter != null) {
                        // Separators get all-false position and neighbour flags.
                        par.backgroundResourceSetter.
                                setBackground(v, false, false,
                                        false, false);
                    }

                    if (expanderid != 0) {
                        holder.views.get(part_size + ln + 2).setVisibility(View.GONE);
                    }
                }else {
                    // Item row: binding 0's field views sit at the start of the holder.
                    ListUniIdParams par = this.uni_params[0];
                    int ln = par.id.length;
                    for (int i = 0; i < ln; i++) {
                        if (par.setType[i] != DataSetType.FAKE) {
                        View v = holder.views.get(i);
                        final int col_i = par.column[i];
                        // Row and id are captured now because the cursor will have moved by the
                        // time a checkbox callback fires.
                        final int raw_i = cursor.getPosition();
                        long id = -1;
                        if(itemId>-1){id = cursor.getLong(itemId);}
                        final long theId = id;
                        final ISetterCallback theCallBack = par.callbacks[i];
                        IStringDataMonade monade = par.monades[i];
                        String s = cursor.getString(col_i);
                        if (monade != null) {
                            s = monade.apply(s);
                        }
                        try {
                            // The callback handles checkbox changes under the adapter's lock. It
                            // writes "1" or "0" into the cursor row only when the stored value
                            // differs, forwards the new state with the item id to the field's own
                            // callback when both exist, and moves the cursor back to where it was.
                            Setter.getInstance().set(s, v, par.setType[i],
                                    this.displayer,  new ISetterCallback(){
                                @Override
                                public void callback(DataSetType type, Object[] params) {
                                    synchronized (ListUniAdapter.this) {
                                        switch (type) {
                                            case BOOL_TO_CHECKBOX_STATE:
                                                int cpos = cursor.getPosition();
                                                cursor.moveToPosition(raw_i);
                                                if ((Boolean)params[0]) {
                                                    if (!cursor.getString(col_i).equals("1")) {
                                                        cursor.setString(raw_i, col_i, "1");
                                                        if (theCallBack != null
                                                                && theId != -1) {
                                                            theCallBack.callback(DataSetType.BOOL_TO_CHECKBOX_STATE,
                                                                    new Object[]{theId, true});
                                                        }
                                                    }
                                                }else{
                                                    if (!cursor.getString(col_i).equals("0")) {
                                                        cursor.setString(raw_i, col_i,
                                                                "0");
                                                        if (theCallBack != null
                                                                && theId != -1) {
                                                            theCallBack.callback(DataSetType.BOOL_TO_CHECKBOX_STATE,
                                                                    new Object[]{theId, false});
                                                        }
                                                    }
                                                }
                                                cursor.moveToPosition(cpos);
                                            break;
                                            default:
                                            break;
                                        }
                                    }
                                }
                            });
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                        }
                    }

                    // offs counts binding 1's field views, which sit between binding 0's fields
                    // and the part views; the item part view comes next and the separator part
                    // view follows it.
                    int offs = 0;
                    if (separated) {
                        if (this.uni_params[1].id != null) {
                            offs = this.uni_params[1].id.length;
                        }
                        holder.views.get(ln+offs+1).setVisibility(View.GONE);
                    }
                    View v = holder.views.get(ln + offs);
                    v.setVisibility(View.VISIBLE);
                    if (par.backgroundResourceSetter != null) {
                        // With a separator column, the first row counts as having a separator
                        // above, and the last listed row as having one below. myposition() moves
                        // the cursor to each neighbour, so it is moved back to this row before
                        // setBackground().
                        boolean above_is_sep = false;
                        boolean below_is_sep = false;
                        if (sep_col > -1) {
                            if (position != 0) {
                                myposition(position - 1);
                                if (cursor.getInt(sep_col) == 0) {
                                    above_is_sep = true;
                                }
                                // Compares list positions, so neighbours are the rows as filtered.
                                if (position + 1 < cnt) {
                                    myposition(position + 1);
                                    if (cursor.getInt(sep_col) == 0) {
                                        below_is_sep = true;
                                    } else {
                                        below_is_sep = false;
                                    }
                                } else {
                                    below_is_sep = true;
                                }
                                myposition(position);
                            } else {
                                above_is_sep = true;
                                below_is_sep = false;
                            }
                        }

                        myposition(position);
                        par.backgroundResourceSetter.
                                setBackground(v, position == 0,
                                        position + 1 >= cnt, above_is_sep, below_is_sep);
                    }
                    if (expanderid != 0) {
                        // The expander follows the item part, and the separator part when there is one.
                        holder.views.get(ln + offs + (separated ? 2 : 1)).setVisibility(View.GONE);
                    }
                }
            }
            return view;
        }
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * The expander row and separator rows are reported as not enabled.
     */
    public boolean isEnabled(int i) {
        synchronized (this) {
            // i is a list position; while filtering it maps to another cursor row.
            if (to_expand && i >= cnt) return false;
            return !is_sep[myposition(i)];
        }
    }

    public Object getItem(int i) {
        return null;
    }

    /**
     * Ids are list positions, so the same id can mean another row after the filter changes.
     */
    public long getItemId(int i) {
        return i;
    }

    /**
     * Stores the filter and starts a full reload; a pending retry or auto-refresh timer is
     * cancelled first so it does not run a second reload.
     */
    public synchronized void filterApplied(UniFilter union) throws IOException, JSONException, URISyntaxException {
        filter = union;
        Log.d("ADAPTER","filterApplied");
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        AppUtils.execute(new InitTask(), "");
    }

    /**
     * Reloads with the current filter, which filterApplied() must have set already, since InitTask
     * queries it.
     */
    public synchronized void requery() {
        Log.d("ADAPTER","Requery");
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        AppUtils.execute(new InitTask(), "");
    }

    /**
     * Schedules one InitTask after retry_schedule_milliseconds, unless a timer is already pending.
     */
    private void retryquery() {
        synchronized (this) {
            Log.d("ADAPTER","TRY REQUERY");
            if (retryTimer == null) {
                Log.d("ADAPTER","REALLY REQUERY");
                retryTimer = new Timer();
                retryTimer.schedule(new ScheduledRetryTask(), retry_schedule_milliseconds);
            }
        }
    }

    /**
     * Schedules a reload only when auto-refresh is on and no timer is pending; InitTask calls
     * retryquery() before this, so a pending retry wins.
     */
    private void autorequery() {
        synchronized (this) {
            Log.d("ADAPTER","TRY AUTOREQUERY");
            if (retryTimer == null && autoretry_schedule_milliseconds > 0)  {
                Log.d("ADAPTER","REALLY AUTOREQUERY");
                retryTimer = new Timer();
                retryTimer.schedule(new ScheduledRetryTask(), autoretry_schedule_milliseconds);
            }
        }
    }

    /**
     * Cancels the timer but leaves retryTimer set, so retryquery() and autorequery() schedule
     * nothing more until filterApplied() or requery() clears it.
     */
    public void cancel() {
        synchronized (this) {
            if (retryTimer != null) retryTimer.cancel();
        }
    }

    /**
     * True before the first count or without a cursor. Otherwise it is true when the filter's
     * total exceeds the loaded items, taken as cnt minus the separator pairs, and the cursor is in
     * memory; && binds before ||. Example: total 50, cnt 22 and 2 pairs give 20 loaded items, so
     * it expands.
     */
    public boolean shouldExpand() {
        return sep_cnt == null
                || cursor == null
                || total - (cnt - sep_cnt.size()) > 0 && cursor instanceof InMemListCursor;
    }

    /**
     * Runs on the Timer thread: it starts a reload and clears retryTimer so later failures or
     * auto-refreshes can schedule again.
     */
    private class ScheduledRetryTask extends TimerTask {
        public void run() {
            synchronized (this){
            	Log.d("ADAPTER","SCHEDULED REFRESH");
            	AppUtils.execute(new InitTask(), "");
                ListUniAdapter.this.retryTimer = null;
            }
        }
    }

    /**
     * Starts loading the next page only when no load runs, a filter is set, the cursor is in
     * memory and more items remain.
     */
    public void expand() throws IOException, JSONException, URISyntaxException {
        if (!loading.get() && filter != null && cursor instanceof InMemListCursor && shouldExpand()) {
            AppUtils.execute(new LoadMoreTask(), "");
        }
    }

    public  boolean isLoading() {
        return loading.get();
    }

    /**
     * Fetches the next page from the filter and appends it to the current in-memory cursor.
     */
    private class LoadMoreTask extends AsyncTask<String, Integer, Integer> {


        /**
         * Sets loading on the UI thread before the background work begins, so a second expand() is
         * turned away at once.
         */
        protected void onPreExecute() {
            loading.set(true);
            Log.d("ASYNCTASK","ListUni LoadMoreTask start");
            Log.d("ASYNC","LoadMoreTask onprexec");
        }

        /**
         * Redraws with the appended rows and clears loading even when the fetch failed, as
         * doInBackground() catches its errors and returns 0.
         */
        protected void onPostExecute( Integer result ) {
            Log.d("ASYNCTASK","ListUni LoadMoreTask stop");
            context.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
            loading.set(false);
        }

        protected void onCancelled() {
            Log.d("ASYNC","LoadMoreTask onpcancelled");
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            try {
                List<InMemRaw> list = ((InMemListCursor) cursor).getInMemList();
                InMemRaw last = null;
                if (list.size() > 0) last = list.get(list.size() - 1);
                // The query starts after the loaded item count and is given the last loaded row; a
                // result that is not an in-memory cursor is dropped.
                IListCursor tempcursor = filter.queryWithCursor(cnt -  sep_cnt.size(), last);
                tempcursor.moveToFirst();
                if (tempcursor instanceof InMemListCursor) {
                    // Under the adapter's lock, as getView and getCount read these.
                    synchronized (ListUniAdapter.this) {
                        ((InMemListCursor) cursor).appendList(((InMemListCursor) tempcursor).getInMemList());
                        total = filter.getTotal();
                        cnt = mycount();
                        to_expand = shouldExpand();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    /**
     * Full reload: waits for a running load to end, shows the filter's cached cursor if it has
     * one, then the fresh query result, and arms a retry or auto-refresh timer.
     */
    private class InitTask extends AsyncTask<String, Integer, Integer> {

        protected void onPreExecute() {
            Log.d("ASYNCTASK","ListUni InitTask start");
        }

        /**
         * Clears loading whether the reload succeeded, failed or gave up waiting.
         */
        protected void onPostExecute( Integer result ) {
            Log.d("ASYNCTASK","ListUni InitTask stop");
            Log.d("ADAPTER","LOADING SET FALSE");
            loading.set(false);
        }

        protected void onCancelled() {
            Log.d("ASYNC","LoadMoreTask onpcancelled");
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // Polls every 100 ms until no load runs, for at most retry_schedule_milliseconds; e.g.
            // with 10000 ms it checks up to 100 times, then returns -1 without reloading.
            long timerpass = 0;
            Log.d("ADAPTER","INIT TASK: "+loading.get());
            while (loading.get() && timerpass < retry_schedule_milliseconds) {
                try {
                    Thread.sleep(100);
                    timerpass += 100;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (loading.get()) {
                return -1;
            }
            loading.set(true);
            try {
                synchronized (this) {
                    try {
                        // The cached cursor is shown first so the list fills before the network
                        // query returns; errors here are only logged and the fresh query still
                        // runs.
                        final IListCursor cCached = filter.getCachedCursor();
                        if (cCached != null) {
                            cCached.moveToFirst();
                            total = filter.getTotalCached();
                            // refresh() runs on the UI thread because it touches cursor and the
                            // ListView; total is set before it so shouldExpand() sees the matching
                            // total.
                            context.runOnUiThread(new Runnable() {
                                public void run() {
                                    refresh(cCached);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    }catch (Exception e ) {
                        e.printStackTrace();
                    }
                    final IListCursor c = filter.queryWithCursor();
                    c.moveToFirst();
                    total = filter.getTotal();
                    if (c != null) {
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                refresh(c);
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A FileNotFoundException whose message starts with "http" is taken as a lost
                // connection and retried; any other is only logged.
                if (e.getMessage().startsWith("http")) {
                    Log.d("UniAdapter","NO CONNECTION");
                    retryquery();
                }
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                // A connection timeout is retried after retry_schedule_milliseconds; IO, JSON and
                // URI errors below are only logged.
                Log.d("UniAdapter","GOT CONNECTION TIMEOUT");
                retryquery();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("UniAdapter","GOT JSON EXCEPTION");
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            // Runs after every outcome, including a scheduled retry; it schedules only when no
            // retry timer is pending.
            autorequery();
            return 0;
        }
    }
}
