/*
 * Backs a video grid with a list of MediaVideo entries. Each MediaVideo id serves as the adapter
 * item id and also as the MediaStore media id for the thumbnail query, so the two must refer to
 * the same video. Cells are inflated once and their views cached in a Holder kept as the view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.model.MediaVideo;

import java.util.List;

/**
 * Grid cells for videos on the phone: MediaStore thumbnail, file name and info text. The list is
 * held by reference, so the caller's later changes show after notifyDataSetChanged.
 */
public class MediaVideoAdapter extends BaseAdapter {
    /**
     * Kept for its ContentResolver, which the thumbnail lookup needs on every bind.
     */
    private Context context;
    private LayoutInflater listContainer;
    private int itemViewResource;
    private List<MediaVideo> videos;

    public MediaVideoAdapter(Context context, List<MediaVideo> videos, int resource) {
        this.context = context;
        this.videos = videos;
        this.listContainer = LayoutInflater.from(context);
        this.itemViewResource = resource;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return videos.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.ivCover = (ImageView) convertView.findViewById(R.id.cover);
            holder.tvName = (TextView) convertView.findViewById(R.id.name);
            holder.tvInfo = (TextView) convertView.findViewById(R.id.info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // Each bind queries MediaStore again for the thumbnail; this adapter keeps no thumbnail
        // cache.
        MediaVideo video = videos.get(position);
        holder.tvName.setText(video.name);
        holder.tvInfo.setText(video.info);
        // The thumbnail comes from MediaStore by media id; without one the cell shows no picture.
        Bitmap thumb = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                video.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        // The bitmap is set on every bind, even when it is null, so it replaces the thumbnail a
        // recycled cell showed for an earlier video.
        holder.ivCover.setImageBitmap(thumb);
        return convertView;
    }

    static class Holder {
        public ImageView ivCover;
        public TextView tvName, tvInfo;
    }
}
