/*
 * Shows saved addresses, one row per Address from the ListBaseAdapter data, with name, phone,
 * address text and a default marker. Row views are recycled through a Holder kept in the view tag,
 * so the four TextViews are looked up once per inflated row.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Address;

public class AddressAdapter extends ListBaseAdapter<Address> {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;

	public AddressAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
	}

	@Override
	public int getCount() {
		return getDataSize();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// A recycled view without a tag was not built here, so it is replaced rather than cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.tvName = (TextView) convertView.findViewById(R.id.name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.phone);
			holder.tvAddress = (TextView) convertView
					.findViewById(R.id.address);
			holder.tvDefault = (TextView) convertView
					.findViewById(R.id.is_default);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Address address = mDatas.get(position);
		holder.tvName.setText(address.name);
		holder.tvPhone.setText(address.phone);
		holder.tvAddress.setText(address.address);
		// Only isDefault 1 shows the marker. Both branches set visibility, so a recycled row
		// cannot keep the previous address's state.
		if (address.isDefault == 1) {
			holder.tvDefault.setVisibility(View.VISIBLE);
		} else {
			holder.tvDefault.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class Holder {
		public TextView tvName;
		public TextView tvPhone;
		public TextView tvAddress;
		public TextView tvDefault;
	}
}
