/*
 * Shows StoreGather entries from mDatas as rows with a logo, a name, an address, a number, a time
 * and a status text whose colour depends on the status code. Row views are cached in a Holder
 * stored in the view's tag. The logo path is made absolute with a fixed server origin when needed,
 * then turned into a small-thumbnail URL by ThumbUtil before BitmapUtils loads it.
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
import com.weldedor.app.model.StoreGather;
import com.weldedor.app.util.ThumbUtil;

public class GatherListAdapter extends ListBaseAdapter<StoreGather> {
	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;

	private BitmapUtils bitmapUtils;

	public GatherListAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getRealView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A recycled view with a holder tag is reused; any other view is replaced by a fresh
		// inflation that gets its own holder.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			holder = new Holder();
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.store_name);
			holder.ivLogo =  (ImageView) convertView.findViewById(R.id.logo);
			holder.tvAddress = (TextView) convertView.findViewById(R.id.address);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.tvNumber = (TextView) convertView.findViewById(R.id.number);
			convertView.setTag(holder);
		}
		StoreGather store = mDatas.get(position);
		holder.tvNumber.setText(store.num);
		holder.tvName.setText(store.name);

		String src = store.logo;
		// Relative logo paths such as "/l.png" become the fixed origin plus the path; absolute
		// http or https URLs are left as they are.
		if(!src.startsWith("http://") && !src.startsWith("https://")){
			src = "http://www.shop.example:8000" + src;
		}
		// The thumbnail is derived from the absolute URL, so the origin must be added first.
		bitmapUtils.display(holder.ivLogo, ThumbUtil.getThumb(src, ThumbUtil.TYPE_SMALL));
		holder.tvAddress.setText(store.address);
		// The text comes from statusInfo, while the colour comes from the numeric status below.
		holder.tvStatus.setText(store.statusInfo);
		holder.tvTime.setText(store.time);
		// -1 is red, 0 is gray and 1 is green. Any other code leaves the colour untouched, so a
		// recycled row keeps the colour of the store it showed before.
		switch (store.status) {
		case -1:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.red));
			break;
		case 0:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.gray));
			break;
		case 1:
			holder.tvStatus.setTextColor(context.getResources().getColor(R.color.green));
			break;
		default:
			break;
		}
		return convertView;
	}

	static class Holder {
		public TextView tvName,tvAddress,tvStatus,tvTime,tvNumber;
		public ImageView ivLogo;
	}

}
