/*
 * Registers a new account by phone. The user requests an SMS code, waits out a countdown, accepts
 * the agreement and then submits phone, code, password and rec. sendSms and register share the
 * inprocess flag, so only one request is pending at a time. A worker thread drives the countdown
 * by posting to the handler built in onCreate, and that handler rewrites the send button. A
 * successful registration caches the returned member data, the phone and the encoded password,
 * sets the logged-in user and closes the screen.
 */
package com.weldedor.app.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.Crypt;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
	@ViewInject(R.id.btn_ok)
	private Button btnOk;
	@ViewInject(R.id.btn_send_sms)
	private Button btnSendSms;
	@ViewInject(R.id.et_phone)
	private EditText etPhone;
	@ViewInject(R.id.et_sms)
	private EditText etSms;
	@ViewInject(R.id.et_passwd)
	private EditText etPassword;
	@ViewInject(R.id.et_rec)
	private EditText etRec;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	@ViewInject(R.id.cb_agreement)
	private CheckBox cbAgreement;
	@ViewInject(R.id.agreement_link)
	private TextView tvAgreementLink;
	private ACache mCache;
	/**
	 * True while a send-code or register request is pending. Both entry points return early while
	 * it is set, and each request's callbacks clear it.
	 */
	private boolean inprocess = false;
	/*
	 * 发送验证码倒计时
	 */
	private int timeLeft = 0;
	/**
	 * Made in onCreate on the UI thread, so its callback may change views. The countdown thread
	 * only posts message 1 to it, and the callback reads timeLeft when it handles the message.
	 */
	private Handler handler;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mCache = AppContext.getInstance().fCache;
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String txt;
				switch (msg.what) {
				case 1:
					// Above zero the label shows the seconds left. At zero the label, enabled
					// state and primary color are restored so a new code can be requested.
					if(timeLeft > 0)
						txt = "等待(" + timeLeft + ")秒";
					else {
						txt = "发送验证码";
						btnSendSms.setEnabled(true);
						btnSendSms.setBackgroundColor(
								getResources().getColor(R.color.button_primary2_bg));
					}
					btnSendSms.setText(txt);
					break;
				}
				return false;
			}
		});
		initView();
	}

	@Override
	public void initView() {

		// Must run first, because the annotated view fields stay null until injection.
		ViewUtils.inject(this);
		etRec.setText(getIntent().getStringExtra("rec"));
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("用户注册");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSms();
			}
		});
		// Registration stays off until the agreement box is checked. The listener below toggles
		// the enabled state together with the gray or primary background.
		btnOk.setEnabled(false);
		cbAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					btnOk.setEnabled(true);
					btnOk.setBackgroundDrawable(getResources().getDrawable(R.drawable.primary_btn_bg));
				} else {
					btnOk.setEnabled(false);
					btnOk.setBackgroundColor(getResources().getColor(R.color.gray));
				}
			}
		});
		tvAgreementLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// API_URL is a format pattern, and the agreement page path is filled into it.
				String url = String.format(ApiHttpClient.API_URL, "agreement/index");
				WebBrowserActivity.openUrl(RegisterActivity.this, url);
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}
	@Override
	public void initData() {

	}

	/**
	 * Worked example: timeLeft starts at 59 and each pass decrements before posting, so the first
	 * label shows 58. The 59th pass, about 59 seconds later, reaches 0 and restores the button.
	 * Disabling the button before the thread starts keeps a second countdown from starting.
	 */
	private void countDown() {
		timeLeft = 60 - 1;
		btnSendSms.setEnabled(false);
		btnSendSms.setBackgroundColor(getResources().getColor(R.color.gray));
		new Thread() {
			@Override
			public void run() {
				while(timeLeft > 0) {
					timeLeft--;
					handler.sendEmptyMessage(1);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void sendSms() {
		if(inprocess)
			return;
		String phone = etPhone.getText().toString();
		// Only the length is checked. Fewer than 11 characters is rejected, and anything else is
		// sent as typed.
		if(phone.length() < 11) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		UIHelper.startProcess(this);
		inprocess = true;
		RequestParams params = new RequestParams();
		params.put("phone", phone);
		params.put("type", "reg");

		ApiHttpClient.post("Public/sendsms", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject object = new JSONObject(json);
					String info = object.getString("info");
					// Status 0 is a refusal. Its info text is shown and no countdown starts, so
					// the button stays usable.
					if(object.getInt("status") == 0) {
						Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();
						return;
					}
					countDown();
					Toast.makeText(RegisterActivity.this, "短信验证码已发送, 请注意查收.", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(RegisterActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								  Throwable error) {
				Toast.makeText(RegisterActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// onFinish follows success and failure alike, so the flag and the progress
				// indicator are cleared on every outcome.
				inprocess = false;
				UIHelper.endProcess();
			}
		});
	}
	private void register() {
		if(inprocess)
			return;
		RequestParams params = new RequestParams();
		String sms = etSms.getText().toString();
		String phone = etPhone.getText().toString();
		String rec = etRec.getText().toString();
		if(phone.length() < 11) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// Requires a code of at least 6 characters. The password and rec are sent without checks.
		if(sms.length() < 6) {
			Toast.makeText(this, "请填写短信验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		String password = etPassword.getText().toString();
		params.put("phone", phone);
		params.put("sms", sms);
		params.put("password", password);
		params.put("rec", rec);

		UIHelper.startProcess(this, "正在注册...");
		inprocess = true;
		ApiHttpClient.post("Public/register", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// This handler has no onFinish, so success and failure each clear the flag and the
				// progress indicator themselves, before any parsing that could throw.
				UIHelper.endProcess();
				inprocess = false;
				String json = new String(responseBody);
				try {
					JSONObject object = new JSONObject(json);
					String info = object.getString("info");
					if(object.getInt("status") == 0) {
						Toast.makeText(RegisterActivity.this, info, Toast.LENGTH_SHORT).show();
						return;
					}
					// A null from User.parse counts as failure, and nothing is cached.
					User user = User.parse(object.getString("data"));
					if(user == null) {
						Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_SHORT).show();
					} else {
						JSONObject data = object.getJSONObject("data");
						mCache.put("member", data);
						AppContext.getInstance().setLoginUser(user);
						mCache.put("phone", data.getString("phone"));
						// The password is read again from the field and passed through
						// Crypt.encode with the app id before it is cached.
						String password = etPassword.getText().toString();
						mCache.put("password",
								Crypt.encode(password, AppContext.getInstance().getAppId()));
						finish();
					}
				} catch (JSONException e) {
					Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								  Throwable error) {
				inprocess = false;
				UIHelper.endProcess();
				Toast.makeText(RegisterActivity.this, "注册失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
