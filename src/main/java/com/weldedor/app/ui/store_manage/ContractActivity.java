/*
 * Runs the application form for opening online trading. The form layout comes from a bundled JSON
 * asset, and the current application is fetched from the server on every resume. The first load
 * fills the form, the objection notice and the commission rate; every load refreshes whether the
 * fee has been paid (isLmsj). Values the user edits, through a text dialog or a sub-screen,
 * collect in data. Saving posts them with rate, but only once the fee is paid; until then the
 * goods page for the chosen rate opens instead.
 */
package com.weldedor.app.ui.store_manage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.FormGroupAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.common.FormBaseActivity;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractActivity extends FormBaseActivity {
	@ViewInject(R.id.iv_close)
	private ImageView ivClose;
	@ViewInject(R.id.objection_info)
	private TextView tvObjectionInfo;
	@ViewInject(R.id.objection_box)
	private View objectionBox;

	@ViewInject(R.id.listview)
	private ListView listView;

	@ViewInject(R.id.btn_next)
	private Button btnNext;
	@ViewInject(R.id.agreement_link)
	private TextView tvAgreement;
	@ViewInject(R.id.cb_agreement)
	private CheckBox cbAgreement;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;

	@ViewInject(R.id.tv_fwf_status)
	private TextView tvFwfStatus;

	@ViewInject(R.id.tv_yj_15)
	private TextView tvRate15;
	@ViewInject(R.id.tv_yj_10)
	private TextView tvRate10;
	@ViewInject(R.id.tv_yj_5)
	private TextView tvRate5;

	@ViewInject(R.id.fwf_tip)
	private TextView tvFwfTip;

	/**
	 * Holds only the fields edited in this session, keyed by form field name, so save sends these
	 * and nothing the server already holds.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();

	private ArrayList<View> rates;
	/**
	 * Set just before the save post and cleared in its onFinish, so repeated taps on next cannot
	 * start parallel posts.
	 */
	private boolean saving = false;

	@ViewInject(R.id.fwf_box)
	private View fwfBox;


	/**
	 * Commission percentage; only 15, 10 and 5 are handled anywhere. The default of 15 matches
	 * tvRate15 being preselected in initView.
	 */
	private int rate = 15;
	/**
	 * True only when the server's lmsj field is 1; it decides whether save posts or redirects to
	 * payment.
	 */
	boolean isLmsj = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume refreshes isLmsj after the user comes back from paying in
		// GoodsActivity; the progress started here is closed in initData's onFinish.
		UIHelper.startProcess(this);
		initData();
	}

	@Override
	public void initView() {
		// Must run before any injected view field is touched, or those fields are still null.
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("在线交易开通申请");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ivClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				objectionBox.setVisibility(View.GONE);
			}
		});

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!saving) {
					save();
				}
			}
		});

		tvAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format(ApiHttpClient.MOBILE_URL, "agreement/contract");
				WebBrowserActivity.openUrl(getActivity(), url);
			}
		});

		cbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnNext.setEnabled(isChecked);
			}
		});

		// The list lets selectRate clear all three options before marking the clicked one.
		rates = new ArrayList<View>();
		rates.add(tvRate15);
		rates.add(tvRate10);
		rates.add(tvRate5);
		tvRate15.setOnClickListener(selectRate);
		tvRate10.setOnClickListener(selectRate);
		tvRate5.setOnClickListener(selectRate);

		fwfBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGoodsPage();
			}
		});
		
		tvRate15.setSelected(true);

		// initForm builds groups from this asset, so it must run before the adapter is created
		// over groups.
		String json = StringUtils.getFromAssets(this, "json/store_account_apply.json");
		initForm(json);
		mAdapter = new FormGroupAdapter(this, groups, R.layout.list_cell_formgroup);

		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FormGroup group = (FormGroup) parent.getAdapter().getItem(position);
				editField(group, position);
			}
		});
	}

	/**
	 * Deselects all three options, then maps the clicked view to its rate and reselects it, e.g.
	 * tapping tv_yj_10 sets rate to 10 and the tip to class B. An unknown view returns early,
	 * leaving every option deselected and rate unchanged.
	 */
	View.OnClickListener selectRate = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			for (View view : rates) {
				view.setSelected(false);
			}
			switch (v.getId()) {
				case R.id.tv_yj_15:
					rate = 15;
					tvRate15.setSelected(true);
					break;
				case R.id.tv_yj_10:
					rate = 10;
					tvRate10.setSelected(true);
					break;
				case R.id.tv_yj_5:
					rate = 5;
					tvRate5.setSelected(true);
					break;
				default:
					return;
			}
			updateFwfTip();
		}
	};

    /**
     * Does nothing once the fee is paid. Otherwise the goods id follows rate: 15 gives "2", 10
     * gives "101" and 5 gives "102"; any other rate returns without opening a page.
     */
    private void openGoodsPage(){
		if(!isLmsj) {
			Intent intent = new Intent();

			switch (rate) {
				case 15:
					intent.putExtra("id", "2");
					break;
				case 10:
					intent.putExtra("id", "101");
					break;
				case 5:
					intent.putExtra("id", "102");
					break;
				default:
					return;
			}
			intent.setClass(this, GoodsActivity.class);
			startActivity(intent);
		}
    }

	/**
	 * Appends the class letter for the rate: 15 gives A, 10 gives B and 5 gives C. Any other rate
	 * leaves the current tip text untouched.
	 */
	private void updateFwfTip(){
		String tip = "联盟商家开通费用";
		switch (rate) {
			case 15:
				tip += "(A类)";
				break;
			case 10:
				tip += "(B类)";
				break;
			case 5:
				tip += "(C类)";
				break;
			default:
				return;
		}
		tvFwfTip.setText(tip);
	}

	@Override
	public void initData() {
		RequestParams params = new RequestParams();
		// Status 0 shows the server's info message; any other status passes the "data" string to
		// fillData. Malformed JSON is only printed.
		ApiHttpClient.get("StoreAccountApply/index", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				Log.w("json", json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						Toast.makeText(ContractActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
					} else {
						fillData(jsonObject.getString("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(ContractActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
			}

			public void onFinish() {
				UIHelper.endProcess();
			}
		});
	}

	private boolean isFilled = false;

	@Override
	protected void fillData(String json) throws JSONException {
		datas = new JSONObject(json);
		isLmsj = datas.getInt("lmsj") == 1 ? true:false;
		if(isLmsj){
			tvFwfStatus.setText("已交");
			tvFwfStatus.setTextColor(getResources().getColor(R.color.green));
		}
		if (!isFilled) {
			super.fillData(json);
			String opinion = datas.getString("opinion");
			// An opinion longer than one character is shown in the objection box.
			if (opinion.length() > 1) {
				this.objectionBox.setVisibility(View.VISIBLE);
				String objection = datas.getString("opinion");
				tvObjectionInfo.setText(objection);
			}
			if(datas.has("qf")){
				datas.getInt("qf");
			}
			// The server sends the rate as a fraction, e.g. 0.10 times 100 gives 10. A value
			// matching no case leaves the current selection and rate in place.
			int rate = (int) (datas.getDouble("rate") * 100);
			switch (rate){
				case 15:
					// Calling the shared listener updates both the highlighted option and the tip.
					selectRate.onClick(tvRate15);
					this.rate = 15;
					break;
				case 10:
					selectRate.onClick(tvRate10);
					this.rate = 10;
					break;
				case 5:
					selectRate.onClick(tvRate5);
					this.rate = 5;
					break;
			}
			updateFwfTip();
			isFilled = true;
		}
	}

	@Override
	protected void editField(final FormGroup group, final int position) {
		// Groups that are not editable ignore clicks. A group with a class opens that screen and
		// passes it the field's JSON definition (fieldArray at the same position), the current
		// values and realValue split on ";" as a photo list, e.g. "a;b" becomes ["a","b"]. The
		// screen's answer arrives in onActivityResult. Groups without a class get a text dialog
		// whose confirmed value goes straight into data and the group.
		if (group.editable) {
			Class clz = group.clz;
			if (clz != null) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				try {
					bundle.putString("formgroup", fieldArray.getString(position));
					bundle.putString("action", getActionUrl());
					bundle.putString("value", group.value);
					bundle.putString("real_value", group.realValue);
					bundle.putBoolean("save", false);
					bundle.putStringArrayList("photos", new ArrayList<String>(Arrays.asList(TextUtils.split(group.realValue, ";"))));
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				intent.setClass(getActivity(), clz);
				intent.putExtras(bundle);
				startActivityForResult(intent, REQUEST_CODE_EDIT_FIELD);
			} else {
				DialogHelp.getTextFieldDialog(this, group.label, group.realValue, group.hint, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = DialogHelp.etField.getText().toString();
						data.put(group.name, value);
						group.value = value;
						group.realValue = value;
						mAdapter.notifyDataSetChanged();
					}
				}).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only OK results are used. A "photos" list replaces real_value, joined with ";", e.g.
		// ["a","b"] becomes "a;b". data stores the real value, not the display value, under the
		// returned field name.
		if (resultCode == RESULT_OK) {
			String name = data.getStringExtra("name");
			String value = data.getStringExtra("value");
			String real_value = data.getStringExtra("real_value");
			if (data.hasExtra("photos")) real_value = TextUtils.join(";", data.getStringArrayListExtra("photos"));

			if (name != null) {
				FormGroup group = groupHashMap.get(name);
				group.value = value;
				group.realValue = real_value;

				this.data.put(name, real_value);
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected String getActionUrl() {
		return "";
	}

	/**
	 * Without the paid fee, shows a notice and opens the goods page instead of posting. Otherwise
	 * it posts every edited field plus rate. Status 0 shows the server's message and stays on the
	 * form; any other status reports success and closes the screen.
	 */
	private void save() {
		if(!isLmsj) {
			Toast.makeText(this, "需先支付联盟商家开通服务费!", Toast.LENGTH_SHORT).show();
			openGoodsPage();
		} else {
			RequestParams params = new RequestParams();
			for (Map.Entry<String, String> entry : data.entrySet()) {
				String key = entry.getKey();
				String val = entry.getValue();
				params.put(key, val);
			}

			params.put("rate", String.valueOf(rate));

			UIHelper.startProcess(this, "保存中...");

			saving = true;
			ApiHttpClient.post("StoreAccountApply/save", params, new AsyncHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					UIHelper.endProcess();
					String json = new String(responseBody);
					try {
						JSONObject object = new JSONObject(json);
						String info = object.getString("info");
						if (object.getInt("status") == 0) {
							Toast.makeText(ContractActivity.this, info, Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContractActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
							UIHelper.endProcess();
							finish();
						}
					} catch (JSONException e) {
						Toast.makeText(ContractActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
						UIHelper.endProcess();
					}
				}

				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Toast.makeText(ContractActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					UIHelper.endProcess();
				}

				public void onFinish() {
					// Runs after both success and failure, so next can be used again either way.
					saving = false;
				}
			});
		}
	}
}
