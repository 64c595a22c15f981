/*
 * Shows each Price from the inherited list as a row of its attribute text and its price. Rows are
 * reused through a Holder kept in the view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Price;

public class PriceAdapter extends ListBaseAdapter<Price> {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	
	public PriceAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
	}

	@Override
	public int getCount() {
		return getDataSize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A view without a tag is treated like no view, so only rows built here are reused.
		if (convertView==null||convertView.getTag()==null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.tvAttrs = (TextView)convertView.findViewById(R.id.tv_attrs);
			holder.tvPrice = (TextView)convertView.findViewById(R.id.tv_price);
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		Price price = mDatas.get(position);
		holder.tvAttrs.setText(price.attrs);
		// String.valueOf makes sure the price reaches setText as text, whatever the field's type.
		holder.tvPrice.setText(String.valueOf(price.price));
		return convertView;
	}
	
	static class Holder{
		public TextView tvAttrs,tvPrice;
	}

}
