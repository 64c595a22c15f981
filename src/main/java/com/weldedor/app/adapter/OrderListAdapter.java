/*
 * Shows each Order from the inherited mDatas list as a row holding only its nickname, reusing rows
 * through a Holder kept as the view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Order;

public class OrderListAdapter extends ListBaseAdapter<Order> {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	private BitmapUtils bitmapUtils;
	
	public OrderListAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
		bitmapUtils = new BitmapUtils(ctx);
	}
	

	public int getCount() {
		return mDatas.size();
	}

	public Order getItem(int position) {
		return mDatas.get(position);
	}

	public long getItemId(int position) {
		Order order = mDatas.get(position);
		// Long.valueOf turns the order's id into the row id, so rows are told apart by order
		// rather than by position.
		return Long.valueOf(order.id);
	}
	
	static class Holder {
		public TextView nickname;
	}
	
	@Override
	public View getRealView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		Order order = mDatas.get(position);
		holder.nickname.setText(order.nickname);
		return convertView;
	}

}
