/*
 * Renders the goods categories in the base adapter's mDatas list as single-text rows. Each row is
 * inflated once and its TextView cached in a Holder kept as the view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.GoodsCategory;

/**
 * One row per goods category, showing its name. Categories always arrive in one answer, so
 * there is no load-more footer row.
 */
public class GoodsCategoryAdapter extends ListBaseAdapter<GoodsCategory> {

    private LayoutInflater listContainer;
    private int itemViewResource;

    public GoodsCategoryAdapter(Context context, int resource) {
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
        this.hasLoadMore = false;
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A recycled row already carries its Holder in the tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = listContainer.inflate(this.itemViewResource, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // position is used directly as an index into mDatas, so it must lie within the data list.
        holder.name.setText(mDatas.get(position).name);
        return convertView;
    }

    static class Holder {
        public TextView name;
    }
}
