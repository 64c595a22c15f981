/*
 * Binds a list of Contact records to rows of a layout chosen by the caller, showing avatar,
 * nickname, description and a status area. The status area depends on the contact's status code.
 * Rows are reused through a Holder kept as the view tag. setContacts must be called before the
 * list asks for a count. Add-button taps go to the AddContactListener, if one is set.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.Contact;

import java.util.List;

public class NewFriendAdatpter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	private BitmapUtils bitmapUtils;
	private List<Contact>contacts;
	private AddContactListener  listener;

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}
	public void setListener(AddContactListener listener) {
		this.listener = listener;
	}

	public NewFriendAdatpter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
		bitmapUtils = new BitmapUtils(ctx);
	}
	

	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	static class Holder {
		public TextView nickname,tvDescription,tvStatus;
		/**
		 * Text the status view had when the row was inflated, restored for status "1" after a
		 * reused row showed the waiting text.
		 */
		public CharSequence statusText;
		public ImageView avatar;
		public Button btnAdd;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = listContainer.inflate(this.itemViewResource, null);
			holder = new Holder();
			holder.nickname = (TextView)convertView.findViewById(R.id.nickname);
			holder.avatar = (ImageView)convertView.findViewById(R.id.avatar);
			holder.tvDescription = (TextView)convertView.findViewById(R.id.description);
			holder.btnAdd = (Button)convertView.findViewById(R.id.add_btn);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_status);
			holder.statusText = holder.tvStatus.getText();
			convertView.setTag(holder);
		}else {
			holder = (Holder)convertView.getTag();
		}
		final Contact contact = contacts.get(position);
		String src = contact.avatar;
		// The literal string "NULL" counts as no avatar, and the image is cleared so a reused row
		// does not keep the previous contact's picture.
		if (!src.equals("NULL")) {
			// Relative paths get the fixed server prefix; full http or https URLs pass through
			// unchanged.
			if (!src.startsWith("http://") && !src.startsWith("https://")) {
				src = "http://www.shop.example:8000" + src;
			}
			bitmapUtils.display(holder.avatar, src);
		} else {
			holder.avatar.setImageDrawable(null);
		}
		holder.nickname.setText(contact.nickname);
		holder.tvDescription.setText(contact.description);
		// "0" shows the add button, while "1" and "-1" hide it and show status text. Any other
		// value leaves both views as the reused row had them.
		switch (contact.status) {
		case "0":   //未添加
			holder.btnAdd.setVisibility(View.VISIBLE);
			holder.tvStatus.setVisibility(View.GONE);
			break;
		case "1":  //已添加为好友
			holder.btnAdd.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText(holder.statusText);
			break;
		case "-1" : //等待验证
			holder.btnAdd.setVisibility(View.GONE);
			holder.tvStatus.setVisibility(View.VISIBLE);
			holder.tvStatus.setText("等待验证");
			break;
		}
		if (contact.status.equals("1")) {
		}
		// Set on every bind so a reused row reports the contact now at this position.
		holder.btnAdd.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.addContact(contact);
				}
			}
		});
		return convertView;
	}
	
	public interface AddContactListener{
		void addContact(Contact contact);
	}
}
