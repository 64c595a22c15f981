/*
 * Fills list rows for Magician items with name, title, summary and a photo loaded by BitmapUtils.
 * Each row's views are reused through a Holder kept in the view tag. The photo view is shown or
 * hidden per row, and relative photo paths are joined to the fixed server base before loading.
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
import com.weldedor.app.model.Magician;

public class MagicianAdapter extends ListBaseAdapter<Magician> {

    private BitmapUtils bitmapUtils;

    private Context context;

    private int itemViewResource;

    private LayoutInflater listContainer;

    public MagicianAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Views without a tag are inflated again, so only Holder-tagged views reach the cast in
        // the else branch.
        if (convertView == null
                || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.ivPhoto = (ImageView) convertView
                    .findViewById(R.id.photo);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.title);
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.name);
            holder.tvSummary = (TextView) convertView
                    .findViewById(R.id.summary);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Magician magician = mDatas.get(position);
        holder.tvName.setText(magician.name);
        holder.tvTitle.setText(magician.title);
        holder.tvSummary.setText(magician.summary);
        // Both branches set visibility because a recycled row keeps whatever the previous item
        // left. A photo string of ten characters or fewer, including an empty one, hides the
        // image.
        if (magician.photo.length()>10){
            holder.ivPhoto.setVisibility(View.VISIBLE);
        }else{
            holder.ivPhoto.setVisibility(View.GONE);
        }

        // The load runs even when the photo view is hidden. A path without an http or https scheme
        // gets the server base prepended.
        String pic = magician.photo;
        if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
            pic = "http://app.example:8000" + pic;
        }
        bitmapUtils.display(holder.ivPhoto, pic);
        return convertView;
    }

    static class Holder {
        public TextView tvName;
        public TextView tvSummary;
        public TextView tvTitle;
        public ImageView ivPhoto;
    }
}
