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
import com.weldedor.app.model.Favorite;

public class FavoriteAdapter extends ListBaseAdapter<Favorite> {
	private Context context;
	
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;

	public FavoriteAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getRealView(int position, View convertView,ViewGroup parent) {
		Holder holder = null;
		// A view is reused only if it already carries a holder tag; a view with no tag is replaced
		// by a fresh inflation, so the cast never sees a missing holder.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.pic);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvDescription = (TextView) convertView.findViewById(R.id.description);
			convertView.setTag(holder);
		}

		Favorite favorite = mDatas.get(position);
		holder.tvTitle.setText(favorite.title);
		holder.tvDescription.setText(favorite.description);
		String src = favorite.pic;
		// For example, "/p.jpg" is loaded from the fixed origin plus "/p.jpg", while a full https
		// URL is used unchanged.
		if(!src.startsWith("http://") && !src.startsWith("https://")){
			src = "http://www.shop.example:8000" +src;
		}
		bitmapUtils.display(holder.ivPic, src);
		return convertView;
	}

	/**
	 * Holds the picture, title and description views of one row.
	 */
	class Holder {
		public ImageView ivPic;
		public TextView tvTitle,tvDescription;
	}

}
