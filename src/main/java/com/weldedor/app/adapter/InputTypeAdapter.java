/*
 * Shows a fixed list of ChatEmojiFragment.InputGridItem entries as grid cells of icon and name.
 * The list is supplied once in the constructor and held by reference.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.emoji.ChatEmojiFragment;

import java.util.ArrayList;

/**
 * Cells of the chat "more" grid: an icon and a name per input type.
 */
public class InputTypeAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    private ArrayList<ChatEmojiFragment.InputGridItem> items;

    public InputTypeAdapter(Context context, ArrayList<ChatEmojiFragment.InputGridItem> items,
                            int resource) {
        this.items = items;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the item's own id field, so the id passed to item-click listeners is that value
        // rather than the position.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No holder is kept: a recycled cell is reused as is, and its two views are looked up
        // again on every call.
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
        }
        // item.icon is used as a drawable resource id.
        ChatEmojiFragment.InputGridItem item = items.get(position);
        ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.icon);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.name);
        return convertView;
    }
}
