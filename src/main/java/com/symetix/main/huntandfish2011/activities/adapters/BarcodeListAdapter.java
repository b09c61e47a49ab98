/*
 * Supplies one row per Barcode to a list view, reading the caller's list on every call rather than
 * a copy. getView picks the row layout by the item's synched flag and a rounded background by the
 * row's place in the list. The plain layout shows the raw barcode; the synched layout shows the
 * full name and company from the item's data info. The found text views go into a ViewHolder,
 * which is stored as the row's tag.
 */
package com.symetix.main.huntandfish2011.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.barcode.Barcode;
import com.symetix.neoapplib.barcode.BarcodeDataInfo;

import java.util.ArrayList;

public class BarcodeListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    /**
     * The caller's own list, not a copy, so getCount and getItem see any changes the caller makes
     * to it.
     */
    ArrayList<Barcode> mData;

    public BarcodeListAdapter (Context context, ArrayList<Barcode> data) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
    }

    @Override
    public int getCount() { return mData.size(); }

    @Override
    public Barcode getItem(int position) { return mData.get(position); }

    /**
     * The id is just the position, so an id belongs to a place in the list, not to a barcode.
     */
    @Override
    public long getItemId(int position) { return position; }

    @Override
    public int getViewTypeCount() { return 2; }


    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            // A synched value of 0 selects the plain barcode row; any other value, negatives
            // included, selects the synched row.
            if (mData.get(position).getSynched() == 0)
                view = mInflater.inflate(R.layout.list_item_barcode, null);
            else
                view = mInflater.inflate(R.layout.list_item_barcode_synched, null);

            // With one row, all four corners are rounded. With three rows, position 0 gets the top
            // shape, 1 the middle and 2 the bottom. The single-row test must come first, or
            // position 0 of a one-row list would get only the top shape.
            if (position == 0 && mData.size() == 1)
                view.setBackgroundResource(R.drawable.selector_rounded_corner);
            else if (position == 0)
                view.setBackgroundResource(R.drawable.selector_rounded_corner_top);
            else if (position == mData.size() - 1)
                view.setBackgroundResource(R.drawable.selector_rounded_corner_bottom);
            else
                view.setBackgroundResource(R.drawable.selector_rounded_corner_middle);

            if (mData.get(position).getSynched() == 0) {
                holder.textView = (TextView)view.findViewById(R.id.text_barcode);
                holder.textView.setText(mData.get(position).getBarcode());
            }
            else {
                holder.textView = (TextView) view.findViewById(R.id.text_user_name);
                holder.companyTitleView = (TextView)view.findViewById(R.id.text_company_title);

                BarcodeDataInfo dataInfo = mData.get(position).getDataInfo();
                holder.textView.setText(dataInfo.getFullName());
                holder.companyTitleView.setText(dataInfo.getCompany());
            }

            // The holder goes in the plain tag, where the reuse branch reads it back; the position
            // is kept apart under the text_barcode id key.
            view.setTag(holder);
            view.setTag(R.id.text_barcode, new Integer(position));
        }
        else
            holder = (ViewHolder)view.getTag();

        return view;
    }

    public static class ViewHolder {
        public TextView textView;
        public TextView companyTitleView;
    }
}
