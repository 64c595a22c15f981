/*
 * Renders FormGroup entries as form rows with a label and a value, a divider line shown or hidden
 * per item, and an icon that changes for non-editable items. Items whose type is "image" show
 * their value as a loaded picture in place of the text. Relative image paths are prefixed with a
 * fixed server origin. Every call inflates a new row, so no visibility state carries from one item
 * to another.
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
import com.weldedor.app.model.FormGroup;

import java.util.List;

public class FormGroupAdapter extends BaseAdapter {

	private List<FormGroup> groups;
	private Context context;
	
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;

	public FormGroupAdapter(Context context,List<FormGroup> data,int resource) {
		this.groups = data;
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; because the value view is hidden for image rows and the image
		// shown, reusing a view would carry those visibility changes into text rows.
		View view = listContainer.inflate(this.itemViewResource, null);
		Holder holder = new Holder();
		holder.label = (TextView) view.findViewById(R.id.label);
		holder.value = (TextView) view.findViewById(R.id.value);
		holder.divider = (View)view.findViewById(R.id.divider);
		holder.image =(ImageView) view.findViewById(R.id.image);
		holder.editableIcon = (ImageView) view.findViewById(R.id.editable_icon);
		
		
		FormGroup item = groups.get(position);
		holder.label.setText(item.label);
		holder.value.setText(item.value);
		// The image starts hidden and is shown only for the "image" type, whose value is treated
		// as a picture path rather than text.
		holder.image.setVisibility(View.GONE);
		if(item.type.equals("image")){
			String src = item.value;
			if(!src.startsWith("http://") && !src.startsWith("https://")){
				src = "http://www.shop.example:8000" + src;
			}
			bitmapUtils.display(holder.image,src);
			holder.image.setVisibility(View.VISIBLE);
			holder.value.setVisibility(View.GONE);
		}
		// Editable rows keep whatever icon the layout declares; only non-editable rows get the
		// expand-more drawable.
		if(!item.editable){
			holder.editableIcon.setImageResource(R.drawable.ic_expand_more_white_24dp);
		}
		// Each item decides for itself whether a divider appears under it.
		if(item.divider){
			holder.divider.setVisibility(View.VISIBLE);
		}else{
			holder.divider.setVisibility(View.GONE);
		}
		return view;
	}

	/**
	 * Groups one row's views; it is filled on each call and is not stored in a tag.
	 */
	static class Holder {
		public TextView label,value;
		public View divider;
		public ImageView image,editableIcon;
	}

}
