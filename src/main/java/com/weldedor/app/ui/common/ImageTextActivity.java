/*
 * Edits a list of image-and-caption pairs. It reads a title ("text"), the current list as a JSON
 * array ("value") and the field name from the intent, and closes with a message if the title or
 * name is missing. The list is parsed into items for ImageTextAdapter. Adapter callbacks delete an
 * entry or edit its caption in a dialog. The add button opens a multi-image picker whose chosen
 * paths are appended with empty captions. The toolbar back button and OK both return the list
 * serialized with fastjson as "value", along with the name.
 */
package com.weldedor.app.ui.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ImageTextAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.ImageText;
import com.weldedor.app.util.DialogHelp;

import java.util.ArrayList;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageTextActivity extends BaseActivity{
	
	/**
	 * Request code for the image picker, checked in onActivityResult.
	 */
	private final int REQUEST_CODE_UPLOAD_PHOTO = 0x01;
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.listview) private ListView listView;
	@ViewInject(R.id.btn_ok) private Button btnOk;
	@ViewInject(R.id.btn_add) private RelativeLayout btnAdd;
	
	private ImageTextAdapter adapter;
	private ArrayList<ImageText> items;
	
	private String name;
	private String title;
	private String content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_text);
		title = getIntent().getStringExtra("text");
		content = getIntent().getStringExtra("value");
		name = getIntent().getStringExtra("name");
		if(title==null || name==null){
			Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			// With an empty value, new JSONArray throws in initData, which is caught, so the list
			// simply starts empty.
			if(content==null)content="";
			initView();
			initData();
		}
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setTitle(title);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back also returns RESULT_OK with the current list, so leaving this way keeps the
				// edits.
				returnResult();
			}
		});
		adapter = new ImageTextAdapter(this, R.layout.list_cell_imagetext);
		listView.setAdapter(adapter);
		adapter.setCallback(new ImageTextAdapter.Callback() {
			@Override
			public void del(int position) {
				items.remove(position);
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void edit(final int position) {
				ImageText item = items.get(position);
				DialogHelp.getTextFieldDialog(ImageTextActivity.this, "文字说明", item.text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ImageText item = items.get(position);
						item.text = DialogHelp.etField.getText().toString();
						adapter.notifyDataSetChanged();
					}
				}).show();
			}
		});
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MultiImageSelector.create()
						.showCamera(true).multi().count(6)
						.start(ImageTextActivity.this, REQUEST_CODE_UPLOAD_PHOTO);
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnResult();
			}
		});
	}

	@Override
	public void initData() {
		// Each element must have "image" and "text" keys; one missing either stops parsing,
		// keeping the elements before it.
		items = new ArrayList<>();
		try {
			JSONArray ja = new JSONArray(content);
			for(int i=0;i<ja.length();i++){
				JSONObject jo = ja.getJSONObject(i);
				ImageText item = new ImageText();
				item.image = jo.getString("image");
				item.text = jo.getString("text");
				items.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.setDatas(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker returns the chosen file paths in "select_result". Up to 6 can be picked at
		// once, and each becomes a new item with an empty caption, appended after the existing
		// ones.
		if(requestCode == REQUEST_CODE_UPLOAD_PHOTO && resultCode == Activity.RESULT_OK){
			ArrayList<String> pics = data.getStringArrayListExtra("select_result");
			for(int i=0;i<pics.size();i++){
				ImageText item = new ImageText();
				item.text = "";
				item.image = pics.get(i);
				items.add(item);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Returns only name and value; value is the whole list serialized with fastjson.
	 */
	private void returnResult(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String text = JSON.toJSONString(items);
		bundle.putString("name", name);
		bundle.putString("value", text);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
