/*
 * Binds Dt items from ListBaseAdapter's mDatas into rows that show an avatar, a name and an info
 * line. Each row's views are found once, kept in a Holder stored as the view's tag, and reused
 * when the row is recycled. Avatar paths that are not absolute get a fixed server origin in front
 * before BitmapUtils loads them.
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
import com.weldedor.app.model.Dt;

public class DtAdapter extends ListBaseAdapter<Dt> {

    private Context context;
    private LayoutInflater listContainer;
    private int itemViewResource;

    private BitmapUtils bitmapUtils;

    public DtAdapter(Context context, int resource) {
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
    public Dt getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        Dt dt = mDatas.get(position);
        // The row id is parsed from the item's string id; a non-numeric id makes Integer.valueOf
        // throw NumberFormatException.
        return Integer.valueOf(dt.id);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row is inflated and its holder cached in the tag; a recycled row takes its holder
        // from the tag, so the findViewById lookups run once per view.
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();

            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.info = (TextView) convertView.findViewById(R.id.info);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Dt dt = mDatas.get(position);
        String src = dt.avatar;
        // Relative paths such as "/img/1.png" become the fixed origin plus that path; http and
        // https URLs are left alone.
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.shop.example:8000" + src;
        }
        bitmapUtils.display(holder.avatar, src);
        holder.name.setText(dt.name);
        holder.info.setText(dt.info);
        return convertView;
    }

    /**
     * Caches a row's avatar, name and info views.
     */
    static class Holder {
        public ImageView avatar;
        public TextView name, info;
    }
}
