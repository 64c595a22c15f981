/*
 * Shows Goods items from mDatas as product rows with a picture, a name, a price and an info line.
 * The info line is parsed as HTML. Row views are cached in a Holder stored in each view's tag. A
 * relative picture path is given a fixed server origin, then mapped to a large-thumbnail URL by
 * ThumbUtil before BitmapUtils loads it.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Goods;
import com.weldedor.app.util.ThumbUtil;

public class GoodsListAdapter extends ListBaseAdapter<Goods> {
	private Context context;
	
	private LayoutInflater listContainer;
	private int itemViewResource;

	private BitmapUtils bitmapUtils;

	public GoodsListAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getRealView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A view is reused only when it carries a holder; otherwise a new row is inflated and
		// tagged.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.pic);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.price);
			holder.tvOldPrice = (TextView) convertView.findViewById(R.id.old_price);
			// setFlags replaces the paint flags with strike-through alone. It runs once when the
			// holder is built, so recycled rows keep the struck-through style.
			holder.tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_info);
			convertView.setTag(holder);
		}
		
		Goods goods = mDatas.get(position);
		holder.name.setText(goods.name);

		String src = goods.pic;
		if(!src.startsWith("http://") && !src.startsWith("https://")){
			src = "http://www.shop.example:8000" + src;
		}
		// The origin is prefixed first because the thumbnail URL is derived from the absolute
		// address.
		bitmapUtils.display(holder.ivPic,ThumbUtil.getThumb(src,ThumbUtil.TYPE_LARGE));
		
		// For example, a price "12.50" is shown as "¥12.50" (U+00A5 followed by the price string).
		holder.tvPrice.setText("\u00a5"+goods.price);
		
		// Html.fromHtml turns markup in info, such as <b> tags, into styled text instead of
		// showing the tags.
		holder.tvInfo.setText(Html.fromHtml(goods.info));
		
		return convertView;
	}

	static class Holder {
		public TextView name,tvPrice,tvOldPrice,tvInfo;
		public ImageView ivPic;
	}
}
