/*
 * Lists a fixed set of FormField items given to the constructor, one row per field, showing the
 * field's text next to either its hint or its value. Row views are cached in a Holder kept in the
 * view's tag. The list is held by reference, so changes to the caller's list show after the list
 * view is told to refresh.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.FormField;

import java.util.ArrayList;
import java.util.List;

public class FormFieldAdapter extends BaseAdapter{

	private Context context;
	private int itemViewResource;

	private List<FormField> datas = new ArrayList<FormField>();

	private LayoutInflater listContainer;
	private BitmapUtils bitmapUtils;

	public FormFieldAdapter(Context context,List<FormField> datas,int resource) {
		this.context = context;
		this.datas = datas;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		bitmapUtils = new BitmapUtils(context);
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
		// All rows report id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// A view is reused only when it carries a holder; otherwise a new row is inflated and
		// tagged.
		if (convertView != null && convertView.getTag() != null) {
			holder = (Holder) convertView.getTag();
		} else {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.tvText = (TextView) convertView.findViewById(R.id.tv_text);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
			convertView.setTag(holder);
		}

		FormField formField = datas.get(position);
		holder.tvText.setText(formField.text);
		// A non-empty hint takes priority over the value. For example, a hint "" with a value
		// "abc" shows "abc", while a hint "Pick one" shows "Pick one" even when a value is set.
		if(formField.hint.length() < 1){
			holder.tvValue.setText(formField.value);
		}else{
			holder.tvValue.setText(formField.hint);
		}
		return convertView;
	}

	static class Holder {
		TextView tvText;
		TextView tvValue;
	}
}
