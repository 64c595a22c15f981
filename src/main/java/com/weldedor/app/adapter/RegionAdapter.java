/*
 * Shows one level of a region hierarchy. Each row gives the region name, a marker when its code is
 * among the selected codes, and a next arrow while nowLevel is below Region.MAX_LEVEL. The setters
 * only store references and do not refresh the view. Rows are reused through a Holder kept as the
 * view tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.model.Region;

import java.util.ArrayList;
import java.util.List;

public class RegionAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Starts empty, so getCount returns 0 before setRegions is called.
	 */
	private List<Region>regions  = new ArrayList<Region>();
	/**
	 * Checked with List.contains against each region's code, so every row walks the whole list.
	 */
	private List<String>selectedCodes = new ArrayList<String>();
	private int nowLevel = 0;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	
	public RegionAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
	}

	public void setRegions(List<Region> regions) {
		this.regions = regions;
	}
	public void setSelectedCodes(List<String> selectedCodes) {
		this.selectedCodes = selectedCodes;
	}
	public void setNowLevel(int nowLevel) {
		this.nowLevel = nowLevel;
	}
	@Override
	public int getCount() {
		return regions.size();
	}
	@Override
	public Object getItem(int position) {
		return regions.get(position);
	}
	@Override
	public long getItemId(int position) {
		Region region = regions.get(position);
		// Integer.valueOf turns the region id into an int, which widens to the long row id.
		return Integer.valueOf(region.id);
	}
	
	static class Holder {
		public TextView name,selected;
		public ImageView next;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.name = (TextView)convertView.findViewById(R.id.region_name);
			holder.next = (ImageView)convertView.findViewById(R.id.iv_next);
			holder.selected = (TextView)convertView.findViewById(R.id.selected);
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		Region region = regions.get(position);
		holder.name.setText(region.name);
		// If selectedCodes holds this region's code, the row shows the selected marker. Other rows
		// get empty text so a reused row does not keep an old marker.
		if (selectedCodes.contains(region.code)) {
			holder.selected.setText("已选择地区");
		}else {
			holder.selected.setText("");
		}
		// only levels below 2 can be drilled into further
		if (nowLevel<Region.MAX_LEVEL) {
			holder.next.setVisibility(View.VISIBLE);
		}else {
			// INVISIBLE rather than GONE keeps the arrow's space, so rows keep the same layout at
			// the last level.
			holder.next.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
