/*
 * Finishes a third-party sign-in by tying a phone number to the account. The type and profile data
 * from the intent are posted unchanged, together with the phone and the SMS code, to
 * Public/bindphone. The SmsCode helper owns the send-code button with the "bind" code type, and
 * bind() runs from the confirm button. A success answer is handed to User.saveLoginInfo, and the
 * screen finishes with RESULT_OK only when that returns true; onDestroy stops the helper's
 * countdown.
 */
package com.weldedor.app.ui.member;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.SmsCode;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a phone number to a third-party account (extras "type", e.g. "weixin", and "data", the
 * account's profile JSON) after the server answered not_bind_full. Binding signs the user in.
 */
public class BindPhoneActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.et_phone)
    private EditText etPhone;
    @ViewInject(R.id.btn_send_sms)
    private Button btnSendSms;
    @ViewInject(R.id.et_sms)
    private EditText etSms;
    @ViewInject(R.id.btn_ok)
    private Button btnOk;

    private String type;
    private String data;
    private SmsCode smsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        // Both extras are sent back to the server as received; a missing one is read as null.
        type = getIntent().getStringExtra("type");
        data = getIntent().getStringExtra("data");
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("绑定手机号");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Replaces any click listener on btnSendSms with the helper's send logic.
        smsCode = new SmsCode(this, etPhone, btnSendSms, "bind");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bind();
            }
        });
    }

    @Override
    public void initData() {
    }

    private void bind() {
        String phone = etPhone.getText().toString();
        String sms = etSms.getText().toString();
        // Only empty fields are caught here; checking the format of the phone number and the code
        // is left to the server.
        if (phone.equals("")) {
            Toast.makeText(this, "请输入手机号码!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sms.equals("")) {
            Toast.makeText(this, "请输入验证码!", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("data", data);
        params.put("phone", phone);
        params.put("sms_code", sms);
        UIHelper.startProcess(this, "绑定中...");
        ApiHttpClient.post("Public/bindphone", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    // Status 0 is a refusal, with the server's reason in info.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(BindPhoneActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                    } else if (User.saveLoginInfo(object, null)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(BindPhoneActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(BindPhoneActivity.this, "绑定失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(BindPhoneActivity.this, "通信失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the progress indicator closes either
                // way.
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a running countdown so no queued tick updates the button after the screen is gone;
        // smsCode exists because initView ran in onCreate.
        smsCode.stop();
        super.onDestroy();
    }
}
