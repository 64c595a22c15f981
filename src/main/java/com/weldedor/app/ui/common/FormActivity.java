/*
 * Generic editor for a single form field, opened by FormBaseActivity.editField when the field
 * names no editor class of its own. The field's "type" picks the UI. A "text" field gets an
 * EditText pre-filled with the real value and an optional hint. A "select" field gets one radio
 * button per option, built from the raw definition JSON. save posts the current real value to the
 * action URL under the field name, with a progress indicator that saveHandler.onFinish ends. A
 * nonzero response status returns name, value and real_value to the opener.
 */
package com.weldedor.app.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends BaseActivity{
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.tv_save) private TextView tvSave;
	@ViewInject(R.id.text_form) private View textForm;
	@ViewInject(R.id.et_text) private EditText etTextField;
	@ViewInject(R.id.select_form) private RadioGroup selectForm;
	
	private String groupJson;
	private FormGroup group;
	private String formAciton;
	private String value ;
	private String realValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form);
		Bundle bundle = getIntent().getExtras();
		// finish() does not end onCreate, so the else branches are what keep initView from running
		// without a parsed group.
		if(!bundle.containsKey("formgroup")) {
			finish();
		}else{
			groupJson = bundle.getString("formgroup");
			group = FormGroup.parse(groupJson);
			if(group == null){
				finish();
			}else{
				formAciton = bundle.getString("action");
				realValue = bundle.getString("real_value");
				value = bundle.getString("value");
				initView();
				initData();
			}
		}
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		// Types other than "text" and "select", including "checkbox", leave the layout's default
		// visibility. Only "select" hides the text area explicitly.
		switch (group.type){
		case "text":
			textForm.setVisibility(View.VISIBLE);
			etTextField.setText(realValue);
			initText();
			break;
		case "select":
			selectForm.setVisibility(View.VISIBLE);
			textForm.setVisibility(View.GONE);
			initSelect();
			break;
		case "checkbox":
		}
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle(group.label);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FormActivity.this.finish();
			}
		});
		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public void initData() {
	}
	
	/**
	 * Reads the optional "hint" key straight from the raw definition JSON; a bad or hint-less
	 * definition leaves the EditText without a hint.
	 */
	private void initText(){
		try {
			JSONObject jo = new JSONObject(groupJson);
			if(jo.has("hint")){
				etTextField.setHint(jo.getString("hint"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A RadioGroup also fires this with isChecked false on the button it unchecks, so only the
	 * newly checked button counts. Both values become its label; picking an option labelled "B"
	 * sets value and realValue to "B".
	 */
	private CompoundButton.OnCheckedChangeListener optionSelect = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				value = buttonView.getText().toString();
				realValue = value;
			}
		}
	};
	
	/**
	 * Each option is a JSON array whose first element is the label. No button starts checked, so
	 * realValue keeps the value passed in until the user picks one. All buttons share one
	 * 45dp-high layout with a 1px bottom gap.
	 */
	private void initSelect(){
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,(int) TDevice.dpToPixel(45));
		lp.setMargins(0,0,0,1);
		lp.gravity = Gravity.CENTER_VERTICAL;
		try {
			JSONObject jo = new JSONObject(groupJson);
			JSONArray ja = jo.getJSONArray("options");
			for(int i=0;i<ja.length();i++){
				RadioButton radioButton = new RadioButton(this);
				radioButton.setLayoutParams(lp);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				radioButton.setText(ja.getJSONArray(i).getString(0));
				radioButton.setOnCheckedChangeListener(optionSelect);
				selectForm.addView(radioButton);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For "select" the values were already set by optionSelect; for "text" they are read now. Any
	 * other type sends the real value received from the intent unchanged.
	 */
	private void save(){
		UIHelper.startProcess(this);
		RequestParams params = new RequestParams();
		switch(group.type){
		case "select":
			break;
		case "text":
			value = etTextField.getText().toString();
			realValue = value;
			break;
		}
		params.put(group.name, realValue);
		ApiHttpClient.post(formAciton, params, saveHandler);
	}
	
	private void returnResult(){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("name", group.name);
		bundle.putString("value", value);
		bundle.putString("real_value", realValue);
		intent.putExtras(bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	/**
	 * Status 0 shows the server's "info" message and keeps the screen open; any other status
	 * confirms and returns the result. A response that is not JSON is only logged.
	 */
	private AsyncHttpResponseHandler saveHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String json = new String(responseBody);
			Log.w("json",json);
			try {
				JSONObject resp = new JSONObject(json);
				if(resp.getInt("status") == 0){
					String info = resp.getString("info");
					Toast.makeText(FormActivity.this, info, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(FormActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
					returnResult();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			Toast.makeText(FormActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onFinish() {
			UIHelper.endProcess();
		}
	};
	
}
