/*
 * Handles a merchant's entry application: bank account fields, a business licence image and an ID
 * card image. Existing values and any reviewer opinion are loaded once at creation. Picked images
 * are kept as local paths in credentials. Tapping next starts a chain: upload() sends the first
 * local image, the handler swaps in the server's path, and onFinish calls upload() again. When no
 * local image remains, save() posts the application. The saving flag and the progress dialog cover
 * the whole chain.
 */
package com.weldedor.app.ui.store_manage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.BitmapHelper;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterApplyActivity extends BaseActivity {
	private BitmapUtils bitmapUtils;
	/**
	 * Keyed "license" and "id_card". Each value is a local file path after picking, replaced by
	 * the server's returned path after a successful upload.
	 */
	private HashMap<String,String> credentials = new HashMap<String,String>();

	@ViewInject(R.id.iv_close)
	private ImageView ivClose;
	@ViewInject(R.id.objection_box)
	private View objectionBox;

	@ViewInject(R.id.iv_license)
	private ImageView ivLicense;
	@ViewInject(R.id.iv_id_card)
	private ImageView ivIdCard;

	@ViewInject(R.id.et_account_name)
	private EditText etAccountName;
	@ViewInject(R.id.et_bank_name)
	private EditText etBankNmae;
	@ViewInject(R.id.et_card_num)
	private EditText etCardNum;

	@ViewInject(R.id.tv_opinion)
	private TextView tvOpinion;

	@ViewInject(R.id.store_info_box)
	private View storeInfoBox;
	@ViewInject(R.id.btn_next)
	private Button btnNext;
	@ViewInject(R.id.agreement_link)
	private TextView tvAgreement;
	@ViewInject(R.id.cb_agreement)
	private CheckBox cbAgreement;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

	/**
	 * The request code tells onActivityResult which credential the picked image belongs to.
	 */
	private final int REQUEST_CODE_UPLOAD_LICENSE = 1;
	private final int REQUEST_CODE_UPDATE_IDCARD = 2;
	/**
	 * The credential whose upload is in progress. It is cleared on failure so that
	 * uploadHandler.onFinish does not restart the chain.
	 */
	private String currentUploadType = null;
	private boolean saving = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_enter_apply);
		bitmapUtils = new BitmapUtils(this);
		initView();
		initData();
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("商户入驻申请");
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

        storeInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(EnterApplyActivity.this, StoreInfoActivity.class);
				startActivity(intent);
            }
        });

		ivLicense.setOnClickListener(selectPhoto);
		ivIdCard.setOnClickListener(selectPhoto);

		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!saving) {
					// The progress started here is closed by the save response or by an upload
					// failure.
					UIHelper.startProcess(EnterApplyActivity.this, "保存中...");
					upload();
				}
			}
		});

		tvAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = String.format(ApiHttpClient.MOBILE_URL, "agreement/store");
				WebBrowserActivity.openUrl(EnterApplyActivity.this, url);
			}
		});

		cbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				btnNext.setEnabled(isChecked);
			}
		});
	}

	@Override
	public void initData() {
		RequestParams params = new RequestParams();
		ApiHttpClient.get("StoreEnterApply/index", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				Log.w("json", json);
				try {
					JSONObject jsonObject = new JSONObject(json);
					int status = jsonObject.getInt("status");
					if (status == 0) {
						Toast.makeText(EnterApplyActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
					} else {
						fillData(jsonObject.getJSONObject("data"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(EnterApplyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
			}

			public void onFinish() {
				UIHelper.endProcess();
			}
		});
	}

	protected void fillData(JSONObject data) throws JSONException {
		String licence = data.getString("license");
		data.getString("id_card");
		String opinion = data.getString("opinion");

		String accountName = data.getString("account_name");
		String cardNum = data.getString("card_num");
		String bankName = data.getString("bank_name");

		etAccountName.setText(accountName);
		etBankNmae.setText(bankName);
		etCardNum.setText(cardNum);

		if(licence.length() > 5){
			if(!licence.startsWith("http://") && !licence.startsWith("https://")){
				licence = "http://www.mall.example:8000" + licence;
			}
			bitmapUtils.display(ivLicense, licence);
		}

		tvOpinion.setText(opinion);

		if(opinion.length() > 1){
			this.objectionBox.setVisibility(View.VISIBLE);
		}
	}

	private String[] credTypes = new String[]{"license","id_card"};

	private void upload() {
		this.saving = true;
		for(String type : credTypes){
			String pic = credentials.get(type);
			currentUploadType = type;
			if (pic != null && !pic.startsWith("http://") && !pic.startsWith("/Uploads/")) {
				RequestParams params = new RequestParams();
				File f = new File(pic);
				if (f.exists()) {
					String newPath = BitmapHelper.compressBitmap(this, pic, 720, 720, null);
					File newFile = new File(newPath);
					try {
						params.put("file", newFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						continue;
					}
					ApiHttpClient.post("Public/upload", params, uploadHandler);
					// Only one upload is in flight at a time; the loop resumes from
					// uploadHandler.onFinish.
					return;
				}
			}
		}
		save();
	}

	private AsyncHttpResponseHandler uploadHandler = new AsyncHttpResponseHandler() {
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			// The whole response body is stored as the credential's server path.
			String path = new String(responseBody);
			if(currentUploadType != null){
				credentials.put(currentUploadType, path);
			}
		}

		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// The round stops here; otherwise the same local file would be posted again and again.
			currentUploadType = null;
			saving = false;
			UIHelper.endProcess();
			Toast.makeText(EnterApplyActivity.this, "上传失败!", Toast.LENGTH_SHORT).show();
		}

		// onFinish follows both success and failure. Failure has already nulled currentUploadType,
		// so the chain continues only after a success.
		public void onFinish() {
			if (currentUploadType != null) {
				upload();
			}
		}
	};

	private View.OnClickListener selectPhoto = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
				case R.id.iv_license:
				case R.id.iv_id_card:
					// The licence and ID card views open the picker, for a single image with the
					// camera offered.
					int requestCode = v.getId() == R.id.iv_id_card ? REQUEST_CODE_UPDATE_IDCARD : REQUEST_CODE_UPLOAD_LICENSE;
					MultiImageSelector.create()
							.showCamera(true) // 是否显示相机
							.count(1) // 最大选择图片数量
							.single() // 单选模式
							.start(EnterApplyActivity.this, requestCode);
					break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Each request code stores into its own entry and shows the image in its own view.
			String type = requestCode == REQUEST_CODE_UPDATE_IDCARD ? "id_card" : "license";
			ImageView iv = requestCode == REQUEST_CODE_UPDATE_IDCARD ? ivIdCard : ivLicense;
			switch (requestCode)
			{
				case REQUEST_CODE_UPLOAD_LICENSE:
				case REQUEST_CODE_UPDATE_IDCARD:
					// The picker returns its choices under "select_result"; with count(1), only
					// the first entry is used.
					ArrayList<String> pics = data.getStringArrayListExtra("select_result");
					if(pics.size() > 0){
						String selectedPath = pics.get(0);
						credentials.put(type, selectedPath);
						bitmapUtils.display(iv, pics.get(0));
					}
					break;
			}
		}
	}

	/**
	 * Sends whatever credentials holds, which after upload() are server paths, or null for an
	 * image never picked. Status 0 shows the server's message; any other status shows a
	 * confirmation dialog that closes the screen when dismissed.
	 */
	private void save() {
		RequestParams params = new RequestParams();
		params.put("license", credentials.get("license"));
		params.put("id_card", credentials.get("id_card"));
		params.put("bank_name", etBankNmae.getText().toString());
		params.put("account_name", etAccountName.getText().toString());
		params.put("card_num", etCardNum.getText().toString());

		ApiHttpClient.post("StoreEnterApply/save", params, new AsyncHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				UIHelper.endProcess();
				try {
					JSONObject object = new JSONObject(json);
					String info = object.getString("info");
					if (object.getInt("status") == 0) {
						Toast.makeText(EnterApplyActivity.this, info, Toast.LENGTH_SHORT).show();
					} else {
						String msg = "入驻申请已经提交, 我们将会尽快审核.";
						DialogHelp.getMessageDialog(EnterApplyActivity.this, msg, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).show();
					}
				} catch (JSONException e) {
					Toast.makeText(EnterApplyActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				UIHelper.endProcess();
				Toast.makeText(EnterApplyActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
			}

			public void onFinish() {
				// Clears the flag after both success and failure so next can start a new upload
				// chain.
				saving = false;
			}
		});
	}
}
