/*
 * Lists ImageText items as rows with an image, a text and a delete icon. A tap on the delete icon
 * or on the text reports the row's position through an optional Callback. Only image paths
 * beginning with "/Uploads" are prefixed with a fixed server origin; any other string goes to
 * BitmapUtils unchanged. Row views are cached in a Holder stored in the view's tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.ImageText;

import java.util.ArrayList;

public class ImageTextAdapter extends BaseAdapter{

	/**
	 * Starts empty, so the count is 0 until setDatas supplies a list, which is then held by
	 * reference.
	 */
	private ArrayList<ImageText> datas = new ArrayList<ImageText>();

	private LayoutInflater listContainer;
	private int itemViewResource;

	private Context context;
	private BitmapUtils bitmapUtils;
	

	static class Holder {
		ImageView ivImage;
		TextView tvText;
		ImageView ivDel;
	}
	public ImageTextAdapter(Context context,int resource){
		this.context = context;
		listContainer = LayoutInflater.from(context);
		itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
	}
	public void setDatas(ArrayList<ImageText> datas) {
		this.datas = datas;
	}
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;  
		// A view with no tag is inflated afresh, so the Holder cast runs only on views this
		// adapter tagged.
		if (convertView == null||convertView.getTag() == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.ivImage = (ImageView) convertView.findViewById(R.id.image);
			holder.tvText = (TextView) convertView.findViewById(R.id.text);
			holder.ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
			convertView.setTag(holder);  
		}else{
			holder = (Holder) convertView.getTag();  
		}
		ImageText data = datas.get(position);
		holder.tvText.setText(data.text);
		String src = data.image;
		if(src.startsWith("/Uploads")){
			src = "http://www.shop.example:8000" + src;
		}
		bitmapUtils.display(holder.ivImage, src);
		// Listeners are replaced on every bind so that the captured position matches the item now
		// shown; a recycled row would otherwise report the position it had before.
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no callback set, the tap is ignored.
				if(callback != null){
					callback.del(position);
				}
			}
		});
		holder.tvText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.edit(position);
				}
			}
		});
		return convertView;
	}

	private Callback callback;

	/**
	 * Receives the tapped position only; the adapter changes no data itself, so any removal or
	 * edit and the following refresh are up to the implementer.
	 */
	public static interface Callback {
		void del(int pos);
		void edit(int pos);
	}
}
