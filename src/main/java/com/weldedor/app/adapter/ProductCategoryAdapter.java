/*
 * Lists CommonCategory entries by name and logo. The list comes from the constructor or from
 * setCates, and setCates only swaps the reference. Each getView builds a new row and ViewHolder
 * and stores the holder in the tag, which is not read back here.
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
import com.weldedor.app.model.CommonCategory;

import java.util.ArrayList;

public class ProductCategoryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<CommonCategory>cates;
	private int itemViewResource;//自定以item资源id
	private LayoutInflater listContainer; //使用layout中的相应资源
	private BitmapUtils bitmapUtils;

	public ProductCategoryAdapter(Context context,ArrayList<CommonCategory> cates,int ItemViewResource) {
		super();
		this.context = context;
		this.cates = cates;
		this.itemViewResource = ItemViewResource;
		listContainer = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
	}
	public void setCates(ArrayList<CommonCategory> cates) {
		this.cates = cates;
	}
	@Override
	public int getCount() {
		return cates.size();
	}
	@Override
	public Object getItem(int position) {
		return cates.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	static class ViewHolder {
		private TextView name;
		private ImageView ivLogo;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is not used, so every call inflates and looks up the views again.
		View view = listContainer.inflate(itemViewResource, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.ivLogo = (ImageView) view.findViewById(R.id.logo);
		view.setTag(holder);
		
		CommonCategory item = cates.get(position);
		holder.name.setText(item.name);
		
		String logo = item.logo;
		// Relative logo paths get the fixed server prefix; full http or https URLs are used
		// unchanged.
		if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
			logo = "http://www.shop.example:8000" + logo;
		}
		// Loads the logo only when the layout has a view with the logo id, so a layout without one
		// still shows names.
		if (holder.ivLogo != null) {
			bitmapUtils.display(holder.ivLogo, logo);
		}
		return view ;
	}
}
