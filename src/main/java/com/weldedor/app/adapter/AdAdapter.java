/*
 * Feeds a list or gallery with ad rows, each a map read by the "src" and "name" keys. setAds swaps
 * in the caller's list by reference, so later changes to that list appear once the view refreshes.
 * getView builds each row from that list and loads its image through xUtils BitmapUtils.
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

import java.util.ArrayList;
import java.util.HashMap;

public class AdAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;
	private ArrayList<HashMap<String, String>> ads = new ArrayList<HashMap<String, String>>();

	public AdAdapter(Context context, int resource) {
		this.context = context;
		this.itemViewResource = resource;
		this.listContainer = LayoutInflater.from(context);
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return ads.size();
	}

	@Override
	public Object getItem(int position) {
		return ads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell ads apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call, so a caption set to GONE below never carries over to
		// another position.
		convertView = listContainer.inflate(itemViewResource, null);
		ImageView ivPic = (ImageView) convertView.findViewById(R.id.pic);
		TextView tvText = (TextView) convertView.findViewById(R.id.text);
		HashMap<String, String> ad = ads.get(position);
		String src = ad.get("src");
		String name = ad.get("name");
		bitmapUtils.display(ivPic, src);
		// A null or empty name hides the caption and leaves only the picture.
		if (name != null && !name.equals("")) {
			tvText.setText(name);
		} else {
			tvText.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void setAds(ArrayList<HashMap<String, String>> ads) {
		this.ads = ads;
	}
}
