/*
 * Lists the paragraphs of a piece of content, each shown either as editable text or as an image
 * loaded by BitmapUtils. setDatas copies the new entries into the adapter's own list and refreshes
 * the view. Each getView inflates a fresh row instead of using convertView.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.model.Paragraph;

import java.util.ArrayList;

public class ParagraphAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater listContainer; //使用layout中的相应资源
	private int itemViewResource;//自定以item资源id
	private BitmapUtils bitmapUtils;
	/**
	 * setDatas replaces the contents, not the reference, so later changes to the caller's list do
	 * not reach the rows.
	 */
	private ArrayList<Paragraph>datas = new ArrayList<Paragraph>();
	
	public ParagraphAdapter(Context ctx, int ItemViewResource) {
		context = ctx;
		listContainer=LayoutInflater.from(ctx);
		itemViewResource = ItemViewResource;
		bitmapUtils = new BitmapUtils(ctx);
	}
	public void setDatas(ArrayList<Paragraph> datas) {
		this.datas.clear();
		this.datas.addAll(datas);
		this.notifyDataSetChanged();
	}
	

	public int getCount() {
		return datas.size();
	}

	public Object getItem(int position) {
		return datas.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = listContainer.inflate(this.itemViewResource, null);
		ImageView ivPic = (ImageView) view.findViewById(R.id.iv_pic);
		EditText etContent = (EditText) view
				.findViewById(R.id.et_content);
		Paragraph entry = datas.get(position);
		// TXT rows hide the image and show content as text. IMAGE rows hide the text and load
		// content as an image path, with relative paths given the fixed server prefix. Other types
		// leave both views as inflated.
		switch (entry.type) {
		case TXT:
			ivPic.setVisibility(View.GONE);
			etContent.setText(entry.content);
			break;
		case IMAGE:
			etContent.setVisibility(View.GONE);
			String src = entry.content;
			if (!src.startsWith("http://") && !src.startsWith("https://")) {
				src = "http://www.shop.example:8000" + src;
			}
			bitmapUtils.display(ivPic, src);
			break;
		default:
			break;
		}
		return view;
	}

}
