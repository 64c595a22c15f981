/*
 * Lists chat rooms with an avatar and a name, reading ChatRoom objects from the ListBaseAdapter
 * data list and recycling rows through a Holder tag.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.ChatRoom;

public class ChatRoomAdapter extends ListBaseAdapter<ChatRoom> {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;

	public ChatRoomAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.bitmapUtils = new BitmapUtils(context);
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public ChatRoom getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		final ChatRoom chatRoom = mDatas.get(position);
		// chatRoom.id must be a decimal integer string, or Integer.valueOf throws
		// NumberFormatException; the result widens to the long id.
		return Integer.valueOf(chatRoom.id);
	}

	@Override
	public View getRealView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Any non-null convertView is assumed to carry a Holder tag set by this method.
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		final ChatRoom chatRoom = mDatas.get(position);
		String src = chatRoom.avatar;
		// Relative avatar paths get the fixed server prefix; for example, "/a/1.png" becomes the
		// prefix plus "/a/1.png". avatar must not be null. The image is requested for every row,
		// so a recycled row's old picture is replaced.
		if (!src.startsWith("http://") && !src.startsWith("https://")) {
			src = "http://www.shop-host.example:8000" + src;
		}
		bitmapUtils.display(holder.avatar, src);
		holder.name.setText(chatRoom.name);
		return convertView;
	}

	static class Holder {
		public ImageView avatar;
		public TextView name;
	}

}
