/*
 * Shows picture paths followed, while more may be added, by an extra cell with a plus icon.
 * hasLastAdPic decides whether that cell exists, and both getCount and getView rely on it. With
 * the cell, the last position maps to it and the others map to pics.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;

import java.util.ArrayList;
import java.util.List;

public class PicAddAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	private BitmapUtils bitmapUtils;
	private List<String>pics = new ArrayList<String>();
	/**
	 * Zero means no limit, so the add cell always shows. A positive value hides it once that many
	 * pictures are present.
	 */
	private int max = 0;

	public void setPics(List<String> pics) {
		this.pics = pics;
	}
	public void setMax(int max) {
		this.max = max;
	}
	public PicAddAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
		bitmapUtils = new BitmapUtils(ctx);
	}
	private boolean hasLastAdPic() {
		// With max 3 and 2 pics this is true, giving a count of 3. With 3 pics it is false, still
		// giving 3. With max 0 it is always true.
		return ((max > 0) && pics.size() < max) || max == 0;
	}

	@Override
	public int getCount() {
		return (hasLastAdPic()) ? pics.size() + 1 : pics.size();
	}

	@Override
	public String getItem(int i) {
		return pics.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	static class Holder {
		public ImageView ivPic;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (hasLastAdPic()&&position==(getCount()-1)) {
			return getAddView();
		} else {
			Holder holder;
			// The add cell is a bare ImageView with no tag, so if it returns as convertView this
			// check forces a fresh inflate instead of a failed cast.
			if (convertView==null||convertView.getTag()==null) {
				convertView = listContainer.inflate(this.itemViewResource, null);
				holder = new Holder();
				holder.ivPic = (ImageView)convertView.findViewById(R.id.pic);
				convertView.setTag(holder);
			}else {
				holder = (Holder)convertView.getTag();
			}
			String pic = pics.get(position);
			// Only paths starting with "/Uploads/" get the server prefix; any other string goes to
			// BitmapUtils as it is.
			if (pic.startsWith("/Uploads/")) {
				pic = "http://www.shop.example:8000" + pic;
			}
			bitmapUtils.display(holder.ivPic, pic);
			return convertView;
		}
	}
	
	private View getAddView(){
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.plus_box);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return imageView;
	}

}
