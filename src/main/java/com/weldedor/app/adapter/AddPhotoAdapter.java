/*
 * Backs a photo grid with a list of Photo objects that setPhotos swaps in. getView inflates a cell
 * once and keeps its views in a Holder stored as the view tag. On every call it rebinds the name,
 * the picture and the upload progress, so each recycled cell is fully reset.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.Photo;

import java.util.ArrayList;

/**
 * Grid cells for an album's photos: picture, name, and an upload progress bar while a picked
 * photo is not uploaded yet.
 */
public class AddPhotoAdapter extends BaseAdapter {
    private LayoutInflater listContainer;
    private int itemViewResource;
    /**
     * Starts empty rather than null, so getCount returns 0 before setPhotos is called.
     */
    private ArrayList<Photo> photos = new ArrayList<Photo>();
    private BitmapUtils bitmapUtils;

    public AddPhotoAdapter(Context context, int resource) {
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
        this.bitmapUtils = new BitmapUtils(context);
    }

    /**
     * The list is held by reference; the caller calls notifyDataSetChanged.
     */
    public void setPhotos(ArrayList<Photo> photos) {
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
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            // Progress is read as a percentage: a photo with progress 40 fills 40 of 100.
            holder.progressBar.setMax(100);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Photo photo = photos.get(position);
        holder.tvName.setText(photo.name);
        // A photo not uploaded yet is a local file path; uploaded ones are server paths.
        String src = photo.pic;
        // Only uploaded photos with a relative server path get the server base prepended, so an
        // uploaded "/a.jpg" gets the prefix. An absolute http or https URL, or any photo not yet
        // uploaded, is passed on unchanged.
        if (photo.uploaded && !src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.shop.example:8000" + src;
        }
        bitmapUtils.display(holder.ivPic, src);
        // Both branches set visibility because a recycled cell may still carry the state of the
        // photo it showed before.
        if (photo.uploaded) {
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(photo.progress);
        }
        return convertView;
    }

    static class Holder {
        public ImageView ivPic;
        public TextView tvName;
        public ProgressBar progressBar;
    }
}
