/*
 * Lists recommended members as plain text rows, copying phone, number, registration time, info and
 * remark from each RecMember into TextViews. Views are cached in a Holder on the row tag, so
 * recycled rows skip the id lookups.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.RecMember;

public class MyRecAdapter extends ListBaseAdapter<RecMember> {

    private Context context;

    private int itemViewResource;

    private LayoutInflater listContainer;

    /**
     * No bitmap loader is created because these rows hold text only. The layout resource must
     * contain all five text views used below.
     */
    public MyRecAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // A recycled view is reused only if it carries a tag; otherwise the row is inflated and
        // tagged again.
        if (convertView == null
                || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.tvPhone = (TextView) convertView
                    .findViewById(R.id.tv_phone);
            holder.tvNumber = (TextView) convertView
                    .findViewById(R.id.tv_num);
            holder.tvRegTime = (TextView) convertView
                    .findViewById(R.id.tv_regtime);
            holder.tvInfo = (TextView) convertView
                    .findViewById(R.id.tv_info);
            holder.tvRemark = (TextView) convertView
                    .findViewById(R.id.tv_remark);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // Every field is set on every bind, so a recycled row never shows a previous member's
        // text.
        RecMember member = mDatas.get(position);
        holder.tvPhone.setText(member.phone);
        holder.tvNumber.setText(member.number);
        holder.tvRegTime.setText(member.regTime);
        holder.tvInfo.setText(member.info);
        holder.tvRemark.setText(member.remark);
        return convertView;
    }

    static class Holder {
        public TextView tvInfo;
        public TextView tvNumber;
        public TextView tvPhone;
        public TextView tvRegTime;
        public TextView tvRemark;
    }
}
