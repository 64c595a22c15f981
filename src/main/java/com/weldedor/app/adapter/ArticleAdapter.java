/*
 * Renders article rows with a title, a summary and an optional picture, taken from the
 * ListBaseAdapter data list. Views are reused through the Holder stored as the tag, and pictures
 * load through xUtils BitmapUtils.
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
import com.weldedor.app.model.Article;

public class ArticleAdapter extends ListBaseAdapter<Article> {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;

	public ArticleAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public View getRealView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Only a view that carries a tag is reused; any other is inflated fresh.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
			holder.tvInfo = (TextView) convertView.findViewById(R.id.tv_info);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(holder);
		}
		Article article = mDatas.get(position);
		holder.tvTitle.setText(article.title);
		// A null or empty pic hides the image. Otherwise the image is made visible again
		// explicitly, since a recycled row may still be GONE.
		if (article.pic != null && !article.pic.equals("")) {
			String pic = article.pic;
			// Relative paths get the fixed server prefix; for example, "/up/a.jpg" becomes the
			// prefix followed by "/up/a.jpg". Absolute http or https URLs pass through unchanged.
			if (!pic.startsWith("http://") && !pic.startsWith("https://")) {
				pic = "http://www.shop-host.example:8000" + pic;
			}
			holder.ivPic.setVisibility(View.VISIBLE);
			bitmapUtils.display(holder.ivPic, pic);
		} else {
			holder.ivPic.setVisibility(View.GONE);
		}
		holder.tvInfo.setText(article.summary);
		return convertView;
	}

	static class Holder {
		public TextView tvTitle;
		public TextView tvInfo;
		public ImageView ivPic;
	}
}
