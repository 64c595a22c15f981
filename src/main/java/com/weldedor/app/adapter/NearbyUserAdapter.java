/*
 * Shows nearby users with avatar, nickname, distance and a gender icon, using a Holder on each
 * row's tag to reuse view lookups. Relative avatar paths get the fixed server base before
 * BitmapUtils loads them. The gender icon is chosen from the user's gender string.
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
import com.weldedor.app.model.NearbyUser;

public class NearbyUserAdapter extends ListBaseAdapter<NearbyUser> {

    private BitmapUtils bitmapUtils;

    private Context context;

    private int itemViewResource;

    private LayoutInflater listContainer;

    public NearbyUserAdapter(Context context, int resource) {
        this.context = context;
        listContainer = LayoutInflater.from(context);
        itemViewResource = resource;
        bitmapUtils = new BitmapUtils(context);
    }

    @Override
    public View getRealView(int position, View convertView, ViewGroup parent) {
        Holder holder = null;
        // Missing or untagged views are inflated fresh, so the Holder cast only runs on views set
        // up here.
        if (convertView == null || convertView.getTag() == null) {
            convertView = listContainer.inflate(itemViewResource, null);
            holder = new Holder();
            holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
            holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
            holder.distance = (TextView) convertView.findViewById(R.id.distance);
            holder.ivGender = (ImageView)convertView.findViewById(R.id.iv_gender);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        NearbyUser user = mDatas.get(position);
        String src = user.avatar;
        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://app.example:8000" + src;
        }
        bitmapUtils.display(holder.avatar, src);

        holder.nickname.setText(user.nickname);
        holder.distance.setText(user.distance);
        // The gender string is matched against the Chinese words for male and female, and any
        // other value, including an empty one, hides the icon. Each branch sets visibility so a
        // recycled row does not keep the previous user's icon.
        if (user.gender.equals("男")){
            holder.ivGender.setImageResource(R.drawable.ic_male);
            holder.ivGender.setVisibility(View.VISIBLE);
        }else if (user.gender.equals("女")){
            holder.ivGender.setImageResource(R.drawable.ic_female);
            holder.ivGender.setVisibility(View.VISIBLE);
        }else{
            holder.ivGender.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class Holder {
        public ImageView avatar;
        public TextView nickname;
        public TextView distance;
        public ImageView ivGender;
    }
}
