/*
 * Feeds a grid with one cell per category in the list given at construction. The caller's item
 * layout is inflated only when no cell is recycled, and its name and logo views are cached in a
 * Holder tag. Each bind sets the name and hands the logo to BitmapUtils, which loads it into the
 * ImageView.
 */
package com.weldedor.app.widget.slider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.CommonCategory;

import java.util.ArrayList;

/**
 * Grid cells for one page of categories: logo and name.
 */
public class IndexStoreCateAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    /**
     * The caller's list is stored as given, not copied, so changes to it show after
     * notifyDataSetChanged.
     */
    private ArrayList<CommonCategory> cates;
    private BitmapUtils bitmapUtils;

    public IndexStoreCateAdapter(Context context, ArrayList<CommonCategory> cates, int resource) {
        this.cates = cates;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
        this.bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public int getCount() {
        return cates.size();
    }

    @Override
    public Object getItem(int position) {
        return cates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root layout params of the item layout are not
            // applied.
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.logo = (ImageView) convertView.findViewById(R.id.logo);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        CommonCategory cate = cates.get(position);
        holder.name.setText(cate.name);
        String logo = cate.logo;
        if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
            logo = "http://www.shop.example:8000" + logo;
        }
        bitmapUtils.display(holder.logo, logo);
        return convertView;
    }

    static class Holder {
        public TextView name;
        public ImageView logo;
    }
}
