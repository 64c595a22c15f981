/*
 * Backs the payment method list with PayPlatform entries swapped in by setPlatforms. The selection
 * lives in each entry's selected flag, and getView only mirrors that flag into the check box. To
 * change the choice, the caller updates the flags and then calls notifyDataSetChanged. Rows are
 * inflated once and their views cached in a Holder kept as the view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.model.PayPlatform;

import java.util.ArrayList;

/**
 * Rows for the payment methods: icon, name, info and a check mark on the selected one.
 */
public class PayPlatformAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    /**
     * Starts empty, so the list shows no rows until setPlatforms is called.
     */
    private ArrayList<PayPlatform> platforms = new ArrayList<PayPlatform>();

    public PayPlatformAdapter(Context context, int resource) {
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
    }

    /**
     * Does not notify; the caller calls notifyDataSetChanged.
     */
    public void setPlatforms(ArrayList<PayPlatform> platforms) {
        this.platforms = platforms;
    }

    @Override
    public int getCount() {
        return platforms.size();
    }

    @Override
    public Object getItem(int position) {
        return platforms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.info);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            // The row click selects a platform, so the check box only displays the state.
            holder.checkBox.setClickable(false);
            // A focusable child in a list row keeps the ListView's row clicks from firing, so the
            // box is also made unfocusable.
            holder.checkBox.setFocusable(false);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        PayPlatform platform = platforms.get(position);
        // platform.icon is a drawable resource id.
        holder.ivIcon.setImageResource(platform.icon);
        holder.tvName.setText(platform.name);
        holder.tvInfo.setText(platform.info);
        // Set on every bind, so a recycled row never keeps the check of the platform it showed
        // before.
        holder.checkBox.setChecked(platform.selected);
        return convertView;
    }

    static class Holder {
        public ImageView ivIcon;
        public TextView tvName, tvInfo;
        public CheckBox checkBox;
    }
}
