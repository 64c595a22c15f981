/*
 * Shows each Product from the inherited list as a row with cover image, name, info and price,
 * loading covers through BitmapUtils. setDatas swaps the list contents in place and leaves
 * refreshing the view to the caller. A Callback can be stored with setCallback.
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

import java.util.ArrayList;

public class ProductAdapter extends ListBaseAdapter<Product> {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	BitmapUtils bitmapUtils;
	public ViewGroup layout;
	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public ProductAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
		bitmapUtils = new BitmapUtils(ctx);
	}
	
	/**
	 * Clears and refills the inherited list instead of replacing it, so anything holding mDatas
	 * sees the new products.
	 */
	public void setDatas(ArrayList<Product> datas) {
		mDatas.clear();
		mDatas.addAll(datas);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	static class Holder {
		public ImageView ivCover;
		public TextView tvName,tvInfo,tvPrice;
	}
	@Override
	public View getRealView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// convertView is reused only when it carries a Holder tag.
		if (convertView==null||convertView.getTag()==null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);
			holder.ivCover = (ImageView)convertView.findViewById(R.id.iv_cover);
			holder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
			holder.tvInfo = (TextView)convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		Product product = mDatas.get(position);
		holder.tvName.setText(product.name);
		holder.tvInfo.setText(product.info);
		String src = product.cover;
		// Cover paths that do not start with http or https count as server-relative and get the
		// fixed server prefix.
		if (!src.startsWith("http://") && !src.startsWith("https://")) {
			src = "http://www.shop.example:8000" + src;
		}
		bitmapUtils.display(holder.ivCover, src);
		holder.tvPrice.setText(product.price);
		return convertView;
	}
	
	/**
	 * Takes an option name and the row position.
	 */
	public interface Callback {
		public void onOptClick(String name, int position);
	}
	
}
