/*
 * Lists videos with a title, optional subtitle, cover image and play count, using a Holder stored
 * in the view tag. The optional views are null-checked, so the same adapter can serve item layouts
 * that leave them out.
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
import com.weldedor.app.model.Video;

import java.util.ArrayList;

public class VideoAdapter extends ListBaseAdapter<Video> {
    private Context context;
    private int itemViewResource;
    private LayoutInflater listContainer;
    BitmapUtils bitmapUtils;

    public VideoAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    /**
     * Copies into the existing mDatas rather than swapping the reference, so the base class keeps
     * the same list object. Nothing is redrawn here.
     */
    public void setDatas(ArrayList<Video> mDatas) {
        this.mDatas.clear();
        this.mDatas.addAll(mDatas);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // The tag check also re-inflates any recycled view that carries no holder.
        if (convertView == null || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvSubTitle = (TextView) convertView.findViewById(R.id.tv_sub_title);
            holder.ivCover = (ImageView) convertView.findViewById(R.id.iv_cover);
            holder.tvViewTimes = (TextView) convertView.findViewById(R.id.tv_view_times);
            holder.tvLike = (TextView) convertView.findViewById(R.id.tv_like);
            holder.tvDesp = (TextView) convertView.findViewById(R.id.tv_desp);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Video video = mDatas.get(position);
        holder.tvTitle.setText(video.title);
        // findViewById returns null when the item layout lacks the id, which is why these fields
        // are checked before use.
        if (holder.tvSubTitle != null) {
            holder.tvSubTitle.setText(video.subTitle);
        }

        String cover = video.cover;
        // A relative cover path gets the server base URL prefixed.
        if (!cover.startsWith("http://") && !cover.startsWith("https://")) {
            cover = "http://www.demo-shop.example:8000" + cover;
        }
        bitmapUtils.display(holder.ivCover, cover);
        if (holder.tvViewTimes != null) {
            holder.tvViewTimes.setText(video.playTimes);
        }
        if (holder.tvLike != null) {
        }
        return convertView;
    }

    static class Holder {
        public TextView tvTitle;
        public TextView tvSubTitle;
        public ImageView ivCover;
        public TextView tvViewTimes;
        public TextView tvLike;
        public TextView tvDesp;
    }
}
