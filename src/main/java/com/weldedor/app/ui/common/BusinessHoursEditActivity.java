/*
 * Edits one form field that holds an opening time, a closing time and a remark. It reads the field
 * definition, action URL, optional save flag and current values from the intent, then pre-fills
 * the screen from the stored real value. Times come from a 24-hour picker. On OK, save builds a
 * JSON real value and a readable display value. It then either returns them at once or posts them
 * to the action URL first, returning only when the server reports a nonzero status. The result
 * extras name, value and real_value are the ones FormBaseActivity.onActivityResult reads back.
 */
package com.weldedor.app.ui.common;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessHoursEditActivity extends BaseActivity{
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	@ViewInject(R.id.start_time) private TextView tvStartTime;
	@ViewInject(R.id.end_time) private TextView tvEndTime;
	@ViewInject(R.id.remark) private EditText etRemark;
	@ViewInject(R.id.btn_ok) private Button btnOk;
	
	/**
	 * Raw JSON of the field definition; only the parsed group is used after onCreate.
	 */
	private String groupJson;
	private FormGroup group;
	private String formAciton;
	/**
	 * Defaults to true, so a caller that passes no "save" extra gets a server post on OK.
	 */
	private boolean isSave = true;
	private String value = "";
	/**
	 * realValue is the stored form (JSON here) and value is the text shown in the form list; both
	 * are rebuilt by save before returning.
	 */
	private String realValue ="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_hours_edit);
		Bundle bundle = getIntent().getExtras();
		groupJson = bundle.getString("formgroup");
		group = FormGroup.parse(groupJson);
		formAciton = bundle.getString("action");
		// Only overwrite when present, because getBoolean on a missing key would give false and
		// silently disable saving.
		if(bundle.containsKey("save")){
			isSave = bundle.getBoolean("save");
		}
		// initData calls startsWith on this, so the caller must supply a non-null real_value.
		realValue = bundle.getString("real_value");
		value = bundle.getString("value");
		initView();
		initData();
	}
	
	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("营业时间");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					save();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	public void initData() {
		// A stored JSON object such as {"start_time":"08:00","end_time":"18:00","remark":""} fills
		// all three views. Any other string goes whole into the remark. If a key is missing,
		// getString throws, and the views set before it keep their text.
		if(realValue.startsWith("{")){
			try {
				JSONObject data = new JSONObject(realValue);
				tvStartTime.setText(data.getString("start_time"));
				tvEndTime.setText(data.getString("end_time"));
				etRemark.setText(data.getString("remark"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			etRemark.setText(realValue);
		}
	}
	
	/**
	 * Takes the tapped view and uses its id to choose which TextView gets the chosen time; ids
	 * other than start_time and end_time are ignored. The dialog opens at the current time in
	 * 24-hour mode.
	 */
	public void showTimePickerDialog(View v){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker arg0, int hour, int minute) {
				// Zero-pads both parts, so hour 9 and minute 5 become "09:05".
				String hStr = hour<10?"0"+hour:String.valueOf(hour);
				String mStr = minute<10?"0"+minute:String.valueOf(minute);
				String time = hStr+":"+mStr;
				switch(v.getId()){
				case R.id.start_time:
					tvStartTime.setText(time);
					break;
				case R.id.end_time:
					tvEndTime.setText(time);
					break;
				}
			}
		}, hour, minute, true);
		dialog.show();
	}
	
	/**
	 * Example: 08:00, 18:00 and remark "closed Sunday" give a real value of the three-key JSON
	 * object. The display value is the two times joined by a fixed separator, then ",closed
	 * Sunday". With an empty remark, the comma part is left off.
	 */
	private void save() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("start_time", tvStartTime.getText().toString());
		data.put("end_time", tvEndTime.getText().toString());
		data.put("remark", etRemark.getText().toString());
		realValue = data.toString();
		value = tvStartTime.getText().toString()+"到"+tvEndTime.getText().toString();
		String remark = etRemark.getText().toString();
		if(remark.length()>0) value += ","+remark;
		if(!isSave){
			returnResult();
		}else{
			RequestParams params = new RequestParams();
			// The whole JSON object is sent as one parameter named after the field.
			params.put(group.name, realValue);
			ApiHttpClient.post(formAciton, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(int i, Header[] headers, byte[] bytes) {
					String json = new String(bytes);
					try {
						JSONObject res = new JSONObject(json);
						// Status 0 means the server rejected the save; the screen stays open so
						// the user can retry.
						if(res.getInt("status") == 0){
							Toast.makeText(BusinessHoursEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(BusinessHoursEditActivity.this,"保存成功!", Toast.LENGTH_SHORT).show();
							returnResult();
						}
					} catch (JSONException e) {
						Toast.makeText(BusinessHoursEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
					Toast.makeText(BusinessHoursEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Hands the field name and both values back to the opener with RESULT_OK and closes; this runs
	 * without any network call when isSave is false.
	 */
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
	
}
