/*
 * Binds RSS items to a news list, one elem_news row each, showing the title, the publication date
 * formatted by RssItem.newsFormat, and a marker for new items. The elements list is public and can
 * be swapped with setElements. setIsNew changes an item's flag in place, and the row shows the
 * change the next time getView runs for that position. getView refills every field on each call,
 * including when it reuses a row.
 */
package com.symetix.main.huntandfish2011.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.main.huntandfish2011.activities.news.RssItem;

import java.util.ArrayList;

public class NewsListAdapter extends BaseAdapter {

    private Context context;

    /**
     * Static, so each new adapter replaces the inflater that every instance uses.
     */
    private static LayoutInflater inflater=null;
    public ArrayList<RssItem> elements;

    public NewsListAdapter(Context context, ArrayList<RssItem> elements) {

        this.context = context;
        this.elements = elements;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setElements(ArrayList<RssItem> elements)
    {
        this.elements = elements;
    }
    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position);
    }

    public String getNewsTitle(int position) {
        RssItem e = elements.get(position);
        return e.getTitle();
    }

    public void setIsNew(int position,boolean isNew){
        elements.get(position).setNew(isNew);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;

        // Only a null convertView inflates a new row; a reused row is kept and rebound below.
        if (vi == null)
            vi = inflater.inflate(R.layout.elem_news, null);

        RssItem item = elements.get(position);

        TextView tvTitle = (TextView)vi.findViewById(R.id.tvNews);
        TextView tvDate = (TextView)vi.findViewById(R.id.tvDate);

        tvTitle.setText(item.getTitle());
        // The date text comes from the shared format that RssItem supplies, so every row uses the
        // same pattern.
        tvDate.setText(RssItem.newsFormat().format(item.getPubDate()));

        ImageView newImage = (ImageView) vi.findViewById(R.id.ivNew);
        // GONE rather than INVISIBLE, so the marker takes no space on rows that are not new.
        if(item.isNew())
            newImage.setVisibility(View.VISIBLE);
        else
            newImage.setVisibility(View.GONE);

        return vi;
    }
}
