/*
 * Shows a member's uploaded videos in a list. Each row gets the title, info text, a cover image
 * and a review-status label whose text and colour come from the item's numeric status. Row views
 * are cached in a Holder on the view tag, and relative cover paths are completed with the fixed
 * server base.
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
import com.weldedor.app.model.MemberVideo;

public class MemberVideoAdapter extends ListBaseAdapter<MemberVideo> {

    private BitmapUtils bitmapUtils;

    private Context context;

    private int itemViewResource;

    private LayoutInflater listContainer;

    public MemberVideoAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Only views that already carry a Holder tag are reused; any other view is inflated fresh.
        if (convertView == null
                || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.ivCover = (ImageView) convertView
                    .findViewById(R.id.cover);
            holder.tvTitle = (TextView) convertView
                    .findViewById(R.id.title);
            holder.tvInfo = (TextView) convertView
                    .findViewById(R.id.info);
            holder.tvStatus = (TextView) convertView
                    .findViewById(R.id.status);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        MemberVideo data = mDatas.get(position);
        holder.tvTitle.setText(data.title);

        String pic = data.cover;
        if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
            pic = "http://app.example:8000" + pic;
        }
        bitmapUtils.display(holder.ivCover, pic);
        holder.tvInfo.setText(data.info);
        // The defaults mean awaiting review, shown in gray. Any status other than -1 or 1, for
        // example 0, keeps them.
        String status = "等待审核";
        int color = R.color.gray;
        switch (data.status) {
        // A status of -1 means rejected and is shown in red; 1 means approved and is shown in
        // green.
        case -1:
            status = "未通过审核";
            color = R.color.red;
            break;
        case 1:
            status = "已经通过";
            color = R.color.green;
            break;
        default:
            break;
        }
        holder.tvStatus.setText(status);
        // The colour ids are resource references, so they are resolved through the context's
        // resources before being applied.
        holder.tvStatus.setTextColor(context.getResources().getColor(color));
        return convertView;
    }

    static class Holder {
        public TextView tvTitle;
        public TextView tvInfo;
        public TextView tvStatus;
        public ImageView ivCover;
    }
}
