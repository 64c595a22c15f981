/*
 * Base for screens that show a list of FormGroup fields. initForm turns a JSON array of field
 * definitions into a name-keyed map and an ordered list for the adapter. fillData copies server
 * values into those groups. editField opens an editor activity for one field, and onActivityResult
 * writes the edited values back. Subclasses must set mAdapter before fillData or an edit result
 * arrives, and supply getActivity and getActionUrl.
 */
package com.weldedor.app.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldedor.app.adapter.FormGroupAdapter;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FormBaseActivity extends BaseActivity{
	
	protected FormGroupAdapter mAdapter;
	protected JSONArray fieldArray;
	/**
	 * Keeps definition order; a repeated name replaces the earlier group but keeps its first
	 * position, so groups holds one entry per distinct name.
	 */
	protected LinkedHashMap<String,FormGroup> groupHashMap = new LinkedHashMap<>();
	protected JSONObject datas;
	protected ArrayList<FormGroup> groups = new ArrayList<>();
	
	protected final int REQUEST_CODE_EDIT_FIELD = 0x01;
	
	protected void initForm(String html){
		groups.clear();
		try {
			fieldArray = new JSONArray(html);
			// A parse error stops the loop but keeps the groups read before it.
			for(int i=0;i<fieldArray.length();i++){
				FormGroup item = FormGroup.parse(fieldArray.getString(i));
				groupHashMap.put(item.name, item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for(Map.Entry<String,FormGroup> entry : groupHashMap.entrySet()){
			groups.add(entry.getValue());
		}
	}
	
	/**
	 * For a field x, key x holds the real value and "_x" the display value. For example,
	 * {"city":"12","_city":"Paris"} gives value "Paris" and realValue "12"; without "_city", both
	 * are "12". Keys with no matching group, including the "_" keys themselves, are skipped.
	 * Throws if result is not a JSON object.
	 */
	protected void fillData(String result) throws JSONException{
		datas = new JSONObject(result);
		Iterator<String> keys = datas.keys();
		while (keys.hasNext()){
			String key = keys.next();
			String key2 = "_"+key;
			String value = datas.getString(key);
			String realValue = value;
			if(datas.has(key2)){
				value = datas.getString(key2);
			}
			if(groupHashMap.containsKey(key)){
				FormGroup item = groupHashMap.get(key);
				item.value = value;
				item.realValue = realValue;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * position indexes fieldArray, so it must match the field's place in the definition array.
	 * Fields not marked editable are ignored. The group's own class is launched when set, and
	 * FormActivity otherwise.
	 */
	protected void editField(FormGroup group, int position){
		if(!group.editable) return;
		Class gClass = null;
		if(group.clz != null){
			gClass = group.clz;
		}else{
			gClass = FormActivity.class;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		try {
			bundle.putString("formgroup", fieldArray.getString(position));
			bundle.putString("action", getActionUrl());
			bundle.putString("value",group.value);
			bundle.putString("real_value",group.realValue);
			// PhotoFormActivity edits this list; its paths are kept ";"-joined as the real value.
			bundle.putStringArrayList("photos", new ArrayList<String>(Arrays.asList(TextUtils.split(group.realValue, ";"))));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		intent.putExtras(bundle);
		intent.setClass(getActivity(), gClass);
		startActivityForResult(intent, REQUEST_CODE_EDIT_FIELD);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a "photos" list comes back, it replaces real_value as its ";"-joined form; for
		// example, ["a.jpg","b.jpg"] becomes "a.jpg;b.jpg". The group is looked up by the returned
		// name, so editors must echo it back.
		if(requestCode == REQUEST_CODE_EDIT_FIELD && resultCode == Activity.RESULT_OK){
			String name = data.getStringExtra("name");
			String value = data.getStringExtra("value");
			String realValue = data.getStringExtra("real_value");
			if(data.hasExtra("photos")) realValue = TextUtils.join(";", data.getStringArrayListExtra("photos"));
			if(name!=null){
				FormGroup group = groupHashMap.get(name);
				group.value = value;
				group.realValue = realValue;
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Context used as the source when launching an editor activity.
	 */
	protected abstract Activity getActivity();
	/**
	 * URL passed to editors as "action", where they post their save.
	 */
	protected abstract String getActionUrl();
}
