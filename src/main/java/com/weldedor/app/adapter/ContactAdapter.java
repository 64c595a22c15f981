/*
 * Feeds an expandable list of contact groups, looking up each group's children in a map keyed by
 * the group's id. Both setGroups and setContacts must be called before the list asks for counts,
 * since both fields start null. Group rows show a name and a count. Child rows show an avatar, a
 * nickname, an optional checkbox and an optional description. Avatar paths that are not absolute
 * are prefixed with a fixed server origin before BitmapUtils loads them.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.ContactGroup;

import java.util.HashMap;
import java.util.List;

public class ContactAdapter extends BaseExpandableListAdapter{

	private Context context;
	/**
	 * Layout resource ids inflated for group rows and child rows respectively.
	 */
	private int groupRes;
	private int childRes;

	private List<ContactGroup> groups;
	/**
	 * Maps a group's id to that group's contacts; a group with no entry counts as having zero
	 * children.
	 */
	private HashMap<String, List<Contact>> contacts;

	private LayoutInflater layoutInflater;

	/**
	 * Read on every child bind, so a change shows only after rows are rebound, for example after
	 * notifyDataSetChanged.
	 */
	public  boolean isMultiselect = false;//该适配器默认情况下多选控件不显示
	public  boolean showDescription = false;

	private BitmapUtils bitmapUtils;

	public ContactAdapter(Context context,int groupRes,int childRes) {
		this.context = context;
		this.groupRes = groupRes;
		this.childRes = childRes;
		this.layoutInflater = LayoutInflater.from(context);
		bitmapUtils = new BitmapUtils(context);
	}

	public void setGroups(List<ContactGroup> groups) {
		this.groups = groups;
	}

	public void setContacts(HashMap<String,List<Contact>> contacts) {
		this.contacts = contacts;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ContactGroup group = groups.get(groupPosition);
		// A missing map entry gives 0 instead of calling size on null; for example, a group whose
		// id has no key reports no children.
		return contacts.get(group.id) == null ? 0 : contacts.get(group.id).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		ContactGroup group = groups.get(groupPosition);
		return contacts.get(group.id).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0 and hasStableIds is false, so the list cannot track rows
		// by id across data changes.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled view is reused as is; the text views are looked up again on every bind
		// because no holder is stored in the tag.
		if(convertView == null){
			convertView = layoutInflater.inflate(groupRes, null);
		}

		TextView tvName = (TextView) convertView.findViewById(R.id.name);
		TextView tvCount = (TextView) convertView.findViewById(R.id.count);

		ContactGroup group = groups.get(groupPosition);
		tvName.setText(group.name);
		tvCount.setText(String.valueOf(group.count));
		return convertView;
	}
	static class Holder{
		public ImageView avatar;
		public TextView nickname,initial;
		public CheckBox checkBox;
		public TextView tvDescription;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
              if(convertView == null){
				convertView = layoutInflater.inflate(childRes, null);
			}
			ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.avatar);
			TextView tvNickname = (TextView) convertView.findViewById(R.id.nickname);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			TextView tvDescription = (TextView) convertView.findViewById(R.id.description);


			ContactGroup group = groups.get(groupPosition);
			Contact contact = contacts.get(group.id).get(childPosition);

			String avatar = contact.avatar;
			if(!avatar.startsWith("http://") && !avatar.startsWith("https://")){
				avatar = "http://www.shop.example:8000" + avatar;
			}
			bitmapUtils.display(ivAvatar, avatar);
			tvNickname.setText(contact.nickname);

			// The checkbox and description views are null-checked, so the same adapter works with
			// child layouts that lack them.
			if(checkBox != null){
				if(isMultiselect){
					checkBox.setVisibility(View.VISIBLE);
				}else{
					checkBox.setVisibility(View.GONE);
				}
				// The checked state is set on every bind, so a recycled row never keeps the
				// previous contact's tick.
				checkBox.setChecked(contact.selected);
			}

			if(tvDescription != null){
				tvDescription.setText(contact.description);
			}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets child clicks reach the list's child-click listener.
		return true;
	}
}
