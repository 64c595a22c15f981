/*
 * Builds a settings menu from SettingMenuItem entries. Each row shows a name plus either a switch
 * or an info text with a right icon, and an optional divider. The item tagged "logout" gets its
 * name in red. setItems must be called before the list asks for a count. Each getView inflates a
 * new row.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.model.SettingMenuItem;

import java.util.ArrayList;

public class SettingMenuAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SettingMenuItem>items;
	private int itemViewResource;//自定以item资源id
	private LayoutInflater listContainer; //使用layout中的相应资源

	public SettingMenuAdapter(Context context,int ItemViewResource) {
		super();
		this.context = context;
		this.itemViewResource = ItemViewResource;
		listContainer = LayoutInflater.from(context);
	}
	public void setItems(ArrayList<SettingMenuItem> items) {
		this.items = items;
	}
	@Override
	public int getCount() {
		return items.size();
	}
	@Override
	public Object getItem(int position) {
		return items.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	static class ViewHolder {
		public TextView name,info;
		public ImageView rightIcon;
		public View divider;
		public Switch settingSwitch;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = listContainer.inflate(itemViewResource, null);
		ViewHolder holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.name);
		holder.settingSwitch = (Switch) view.findViewById(R.id.setting_switch);
		holder.info = (TextView) view.findViewById(R.id.info);
		holder.divider = view.findViewById(R.id.divider);
		holder.rightIcon = (ImageView) view.findViewById(R.id.right_icon);
		view.setTag(holder);
		SettingMenuItem item = items.get(position);
		holder.name.setText(item.name);
		// Only the views for the item's type are made visible. The rest keep the layout's
		// visibility, which holds because every row is freshly inflated.
		if (item.type == SettingMenuItem.SettingTypes.SWITCH) {
			holder.settingSwitch.setVisibility(View.VISIBLE);
			// item.on sets the switch's state. No change listener is attached here, so toggling it
			// does not write back to the item.
			holder.settingSwitch.setChecked(item.on);
		}else {
			holder.info.setVisibility(View.VISIBLE);
			holder.info.setText(item.info);
			holder.rightIcon.setVisibility(View.VISIBLE);
		}
		// GONE takes the divider out of the layout, so items without one leave no gap.
		if (item.divider) {
			holder.divider.setVisibility(View.VISIBLE);
		}else {
			holder.divider.setVisibility(View.GONE);
		}
		// equals is called on item.tag, so each item needs a non-null tag. Every other item gets
		// the primary text color back.
		if (item.tag.equals("logout")) {
			holder.name.setTextColor(context.getResources().getColor(R.color.red));
		}else {
			holder.name.setTextColor(context.getResources().getColor(R.color.text_color_primary));
		}
		return view;
	}

}
