/*
 * Drives a conversation list whose rows hold a content part and a side panel of three option
 * buttons. setChats supplies the list by reference, setmRightWidth sets the panel width for every
 * row, and removeItem edits that same list and refreshes. A tap on any option goes, with the row's
 * uid, to the one listener set through setmListener. The rest of each row comes from its Chat:
 * avatar, name colour, emoji message, friendly time, unread badge, and a background chosen by
 * weight.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.emoji.InputHelper;
import com.weldedor.app.model.Chat;
import com.weldedor.app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer;
	private int itemViewResource;
	private BitmapUtils bitmapUtils;
	private IOnItemRightClickListener mListener;
	private List<Chat> chats = new ArrayList<Chat>();
	private int mRightWidth = 0;

	public void setmListener(IOnItemRightClickListener mListener) {
		this.mListener = mListener;
	}

	/**
	 * Gets the tapped option view, so top, unread and delete can be told apart by its id, along
	 * with the uid of that row's chat.
	 */
	public interface IOnItemRightClickListener {
		void onRightClick(View v, String uid);
	}

	public ChatAdapter(Context context, int resource) {
		this.context = context;
		this.listContainer = LayoutInflater.from(context);
		this.itemViewResource = resource;
		this.bitmapUtils = new BitmapUtils(context);
	}

	public void setChats(List<Chat> chats) {
		this.chats = chats;
	}

	public void setmRightWidth(int mRightWidth) {
		this.mRightWidth = mRightWidth;
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Object getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Removes from the list passed to setChats, so the caller's list shrinks too, then refreshes
	 * the views.
	 */
	public void removeItem(int postion) {
		chats.remove(postion);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(itemViewResource, null);
			holder = new Holder();
			holder.leftView = convertView.findViewById(R.id.left_view);
			holder.rightOpts = convertView.findViewById(R.id.right_opts);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
			holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.tvLastMsg = (TextView) convertView
					.findViewById(R.id.last_msg);
			holder.tvTime = (TextView) convertView.findViewById(R.id.time);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			holder.optTop = convertView.findViewById(R.id.opt_top);
			holder.optUnread = convertView
					.findViewById(R.id.opt_unread);
			holder.optDel = convertView.findViewById(R.id.opt_del);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Params are rebuilt on every call so recycled rows take the current mRightWidth. With the
		// default of 0, the panel has no width.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.leftView.setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.rightOpts.setLayoutParams(lp2);

		final Chat chat = chats.get(position);

		// A new listener on each call captures this position's chat, so a recycled row never
		// reports the uid it showed before.
		View.OnClickListener clickOpt = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightClick(v, chat.uid);
				}
			}
		};

		holder.optTop.setOnClickListener(clickOpt);
		holder.optUnread.setOnClickListener(clickOpt);
		holder.optDel.setOnClickListener(clickOpt);

		String src = chat.avatar;
		// The string "NULL" marks a missing avatar, and clearing the drawable stops a recycled row
		// from showing someone else's picture. Relative paths get the server prefix.
		if (!src.equals("NULL")) {
			if (!src.startsWith("http://") && !src.startsWith("https://")) {
				src = "http://www.shop-host.example:8000" + src;
			}
			bitmapUtils.display(holder.avatar, src);
		} else {
			holder.avatar.setImageDrawable(null);
		}

		holder.nickname.setText(chat.name);
		// A uid starting with "s_" gets the purple name colour; any other uid gets the light black
		// one.
		if (chat.uid.startsWith("s_")) {
			holder.nickname.setTextColor(context.getResources().getColor(
					R.color.main_purple));
		} else {
			holder.nickname.setTextColor(context.getResources().getColor(
					R.color.lightblack));
		}
		String msg = chat.lastMsg;
		Spannable ss = InputHelper.displayEmoji(
				holder.tvLastMsg.getResources(), msg, R.dimen.space_16);
		holder.tvLastMsg.setText(ss);
		String dateTime = StringUtils.date(chat.time, "yyyy-MM-dd HH:mm:ss");
		holder.tvTime.setText(StringUtils.friendly_time(dateTime));

		// Only the exact string "0" hides the badge; any other value, even an empty one, is shown
		// as the count.
		if (chat.unread.equals("0")) {
			holder.unread.setVisibility(View.GONE);
		} else {
			holder.unread.setVisibility(View.VISIBLE);
			holder.unread.setText(chat.unread);
		}

		// A weight above 1, such as 2, gives a gray row; 1 or below stays white.
		if (chat.weight > 1) {
			holder.leftView.setBackgroundColor(context.getResources().getColor(
					R.color.lightest_gray));
		} else {
			holder.leftView.setBackgroundColor(context.getResources().getColor(
					R.color.white));
		}
		return convertView;
	}

	static class Holder {
		public View leftView;
		public View rightOpts;
		public ImageView avatar;
		public TextView nickname;
		public TextView tvLastMsg;
		public TextView tvTime;
		public TextView unread;
		public View optTop;
		public View optUnread;
		public View optDel;
	}
}
