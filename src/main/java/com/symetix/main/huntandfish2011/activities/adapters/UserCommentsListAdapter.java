/*
 * Shows Comment objects as rounded rows, each with the commentator's name and the comment text. A
 * row is inflated from list_item_comment and filled when it is first created. Its holder and
 * position are stored under keyed tags, and the holder is read back from the same key when the
 * view is reused.
 */
package com.symetix.main.huntandfish2011.activities.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetix.main.huntandfish2011.R;
import com.symetix.neoapplib.barcode.Comment;

import java.util.ArrayList;

public class UserCommentsListAdapter extends BaseAdapter {
    LayoutInflater mInflater;
    ArrayList<Comment> mData;

    public UserCommentsListAdapter (Context context, ArrayList<Comment> data) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = data;
    }

    @Override
    public int getCount() { return mData.size(); }

    @Override
    public Comment getItem(int position) { return mData.get(position); }

    @Override
    public long getItemId(int position) { return position; }

    /**
     * A single row layout, so all rows share one recycling pool.
     */
    @Override
    public int getViewTypeCount() { return 1; }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.list_item_comment, null);

            // Every row gets the fully rounded background, whatever its position.
            view.setBackgroundResource(R.drawable.selector_rounded_corner);

            holder.userTextView = (TextView) view.findViewById(R.id.text_user_name);
            holder.commentTextView = (TextView) view.findViewById(R.id.text_comment);

            Comment comment = mData.get(position);
            holder.userTextView.setText(comment.getCommentator());
            holder.commentTextView.setText(comment.getComment());

            // Keyed tags keep the holder and the position apart. The reuse branch reads the holder
            // back under this same llList_item_barcode key, so the two places must stay in step.
            view.setTag(R.id.llList_item_barcode, holder);
            view.setTag(R.id.llComments, new Integer(position));
        }
        else
            holder = (ViewHolder)view.getTag(R.id.llList_item_barcode);

        return view;
    }

    public static class ViewHolder {
        public TextView userTextView;
        public TextView commentTextView;
    }
}
