/*
 * Backs menu lists and grids built from MyMenuItem entries. The public isGrid flag picks between
 * two row builders that share one layout id and one Holder type. The list path fills name, icon,
 * info, divider and red dot; the grid path fills name, icon, info and background box. Icons come
 * from a drawable resource, a remote URL loaded by xUtils BitmapUtils, or both, and the URL is
 * applied last.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.common.MyMenuItem;

import java.util.ArrayList;
import java.util.List;

public class CommonMenuAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	/**
	 * Read on each getView call, so the layout given to the constructor must carry the ids that
	 * the chosen path looks up.
	 */
	public boolean isGrid = false;
	private List<MyMenuItem> menuItems;
	private BitmapUtils bitmapUtils;

	public CommonMenuAdapter(Context context, List<MyMenuItem> data,
			int resource) {
		this.menuItems = data;
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.bitmapUtils = new BitmapUtils(context);
	}

	public void setMenuItems(ArrayList<MyMenuItem> items) {
		this.menuItems = items;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		final MyMenuItem item = menuItems.get(position);
		// The row id is the item's own id field.
		return item.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return isGrid ? getGridItemView(position, convertView, parent)
				: getListItemView(position, convertView, parent);
	}

	private View getListItemView(int position, View convertView,
			ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.menu_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.divider = (View) convertView.findViewById(R.id.divider);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.redDot = (ImageView) convertView.findViewById(R.id.red_dot);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		MyMenuItem item = menuItems.get(position);
		holder.name.setText(item.name);
		// info and redDot are null-checked because a layout may leave them out. divider is not
		// checked, so list layouts need a divider view.
		if (holder.info != null) {
			holder.info.setText(Html.fromHtml(item.info));
		}
		// An icon of 0 means there is no local drawable, and the icon is hidden.
		if (item.icon == 0) {
			holder.icon.setVisibility(View.GONE);
		} else {
			holder.icon.setVisibility(View.VISIBLE);
			holder.icon.setImageResource(item.icon);
		}
		// An http or https httpIcon overrides the local icon and forces it visible; for example,
		// icon 0 with an https URL ends visible, showing the remote image. Other strings are
		// ignored.
		if (item.httpIcon != null && (item.httpIcon.startsWith("http://") || item.httpIcon.startsWith("https://"))) {
			holder.icon.setVisibility(View.VISIBLE);
			bitmapUtils.display(holder.icon, item.httpIcon);
		}
		if (item.divider) {
			holder.divider.setVisibility(View.VISIBLE);
		} else {
			holder.divider.setVisibility(View.GONE);
		}

		if (holder.redDot != null) {
			if (item.haveNew) {
				holder.redDot.setVisibility(View.VISIBLE);
			} else {
				holder.redDot.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	private View getGridItemView(int position, View convertView,
			ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.menu_name);
			holder.icon = (ImageView) convertView.findViewById(R.id.menu_icon);
			holder.info = (TextView) convertView.findViewById(R.id.info);
			holder.bgBox = convertView.findViewById(R.id.bg_box);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		MyMenuItem item = menuItems.get(position);

		holder.name.setText(item.name);
		// In the grid the icon is never hidden; with no local drawable it is cleared, so a
		// recycled cell drops its old image.
		if (item.icon != 0) {
			holder.icon.setImageResource(item.icon);
		} else {
			holder.icon.setImageDrawable(null);
		}
		if (item.httpIcon != null && (item.httpIcon.startsWith("http://") || item.httpIcon.startsWith("https://"))) {
			holder.icon.setVisibility(View.VISIBLE);
			bitmapUtils.display(holder.icon, item.httpIcon);
		}
		if (holder.info != null) {
			holder.info.setText(Html.fromHtml(item.info));
		}
		// bgBox is optional; when present it takes the item's bg drawable, replacing any earlier
		// background.
		if (holder.bgBox != null) {
			holder.bgBox.setBackgroundDrawable(item.bg);
		}
		return convertView;
	}

	static class Holder {
		public TextView name;
		public ImageView icon;
		public View divider;
		public TextView info;
		public ImageView redDot;
		public View bgBox;
	}

}
