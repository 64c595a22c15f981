/*
 * Backs the attribute filter grid with StoreAttr entries swapped in by setAttrs, one text cell
 * each.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.model.StoreAttr;

import java.util.ArrayList;

/**
 * Grid cells for the store attribute filter, one name per cell.
 */
public class StoreAttrAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    /**
     * Starts empty, so getCount is 0 until setAttrs runs.
     */
    private ArrayList<StoreAttr> attrs = new ArrayList<StoreAttr>();

    public StoreAttrAdapter(Context context, int resource) {
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
    }

    /**
     * Does not notify; the caller calls notifyDataSetChanged.
     */
    public void setAttrs(ArrayList<StoreAttr> attrs) {
        this.attrs = attrs;
    }

    @Override
    public int getCount() {
        return attrs.size();
    }

    @Override
    public Object getItem(int position) {
        return attrs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, not attribute ids, so once the list changes they no longer tell which
        // attribute a cell holds.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No holder is kept; the name view is looked up again on each bind, whether the cell
            // is new or recycled.
            convertView = listContainer.inflate(itemViewResource, null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.name);
        tvName.setText(attrs.get(position).name);
        return convertView;
    }
}
