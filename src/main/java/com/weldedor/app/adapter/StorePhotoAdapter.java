/*
 * Backs a store photo grid with StorePhoto entries swapped in by setPhotos; one list may mix
 * albums and single photos. getView caches cell views in a Holder kept as the view tag and builds
 * the label from the isAlbum flag. It also turns relative picture paths into server URLs before
 * handing them to BitmapUtils.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.StorePhoto;

import java.util.ArrayList;

/**
 * Grid cells for a store's albums and photos: the picture and its name. An album also shows how
 * many photos it holds.
 */
public class StorePhotoAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    private ArrayList<StorePhoto> photos = new ArrayList<StorePhoto>();
    private BitmapUtils bitmapUtils;

    public StorePhotoAdapter(Context context, int resource) {
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
        // One BitmapUtils per adapter loads the pictures shown in its cells.
        this.bitmapUtils = new BitmapUtils(context);
    }

    /**
     * Does not notify; the caller calls notifyDataSetChanged.
     */
    public void setPhotos(ArrayList<StorePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.ivPic = (ImageView) convertView.findViewById(R.id.pic);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        StorePhoto photo = photos.get(position);
        // An album's label appends its count in parentheses, so name "Shop" with number 12 shows
        // as "Shop(12)".
        if (photo.isAlbum) {
            holder.tvName.setText(photo.name + "(" + photo.number + ")");
        } else {
            holder.tvName.setText(photo.name);
        }
        String src = photo.pic;
        // Unlike AddPhotoAdapter, every picture here is taken to be a server path. A relative
        // "/b.jpg" gets the server base prepended, while an absolute http or https URL is used
        // unchanged.
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.shop.example:8000" + src;
        }
        bitmapUtils.display(holder.ivPic, src);
        return convertView;
    }

    static class Holder {
        public ImageView ivPic;
        public TextView tvName;
    }
}
