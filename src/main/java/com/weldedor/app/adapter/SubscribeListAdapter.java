/*
 * Shows subscriptions as rows of avatar and name, reusing inflated rows through a Holder kept in
 * the view tag. Item ids come from each subscription's id field.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Subscribe;

public class SubscribeListAdapter extends ListBaseAdapter<Subscribe> {
    private Context context;
    private int itemViewResource;
    private LayoutInflater listContainer;
    private BitmapUtils bitmapUtils;


    public SubscribeListAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Subscribe getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        Subscribe subscribe = mDatas.get(position);
        // Converted with Integer.valueOf and widened to long for the list.
        return Integer.valueOf(subscribe.id);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A holder is attached only on inflate, and a recycled view is expected to carry one.
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Subscribe subscribe = mDatas.get(position);
        String src = subscribe.avatar;
        // A relative avatar path gets the server base URL prefixed, and an absolute URL is kept.
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.demo-shop.example:8000" + src;
        }
        bitmapUtils.display(holder.avatar, src);
        holder.name.setText(subscribe.name);
        return convertView;
    }

    static class Holder {
        public ImageView avatar;
        public TextView name;
    }
}
