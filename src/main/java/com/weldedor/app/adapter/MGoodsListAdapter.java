/*
 * Binds a list of Product items to rows inflated from a caller-supplied layout, showing each
 * product's name, price and cover image. Row views are reused through a Holder stored in the view
 * tag. Cover paths without an http or https scheme get the fixed server base prepended before
 * BitmapUtils loads them.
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
import com.weldedor.app.model.Product;

public class MGoodsListAdapter extends ListBaseAdapter<Product> {

    private BitmapUtils bitmapUtils;

    private Context context;

    private int itemViewResource;

    private LayoutInflater listContainer;

    /**
     * The resource id must be a layout that has the name, price, cover and info views, because the
     * row binding looks them up by id.
     */
    public MGoodsListAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A recycled view without a tag is inflated again, so the cast in the else branch only
        // runs on views this adapter has tagged.
        if (convertView == null
                || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.tvName = (TextView) convertView
                    .findViewById(R.id.name);
            holder.tvPrice = (TextView) convertView
                    .findViewById(R.id.price);
            holder.ivCover = (ImageView) convertView
                    .findViewById(R.id.cover);
            holder.tvInfo = (TextView) convertView
                    .findViewById(R.id.info);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        Product product = mDatas.get(position);
        holder.tvName.setText(product.name);
        holder.tvPrice.setText(product.price);

        String pic = product.cover;
        if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
            pic = "http://app.example:8000" + pic;
        }
        bitmapUtils.display(holder.ivCover, pic);
        return convertView;
    }

    static class Holder {
        public ImageView ivCover;
        public TextView tvName;
        public TextView tvPrice;
        public TextView tvInfo;
    }
}
