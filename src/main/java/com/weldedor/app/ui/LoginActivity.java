/*
 * Injects the form from the fragment_login layout and fills in the last phone number from fCache.
 * Sending the code is left to SmsCode, whose answer decides whether the rec field shows. login
 * checks the inputs and posts phone, code and rec to Auth/login. When the status is not 0, the
 * answer goes to User.saveLoginInfo, and if that accepts it the screen returns RESULT_OK and
 * closes. loginProcess blocks repeat submits until the request finishes, and smsCode is stopped in
 * onDestroy.
 */
package com.weldedor.app.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen for guarded actions: phone plus SMS code, the same calls as the sign-in tab
 * (LoginFragment). It closes once the user is signed in.
 */
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.et_phone)
    private EditText etPhone;
    @ViewInject(R.id.btn_send_sms)
    private Button btnSendSms;
    @ViewInject(R.id.et_sms)
    private EditText etSms;
    @ViewInject(R.id.et_rec)
    private EditText etRec;
    @ViewInject(R.id.iv_login_wx)
    private ImageView ivLoginWx;
    @ViewInject(R.id.btn_login)
    private Button btnLogin;
    @ViewInject(R.id.xy_link)
    private TextView tvXyLink;
    @ViewInject(R.id.ys_link)
    private TextView tvYsLink;

    /**
     * True from a submit until the request's onFinish, so taps during a request are ignored.
     */
    private boolean loginProcess = false;
    private SmsCode smsCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the sign-in tab's layout; the parts not used here are hidden in initView.
        setContentView(R.layout.fragment_login);
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Must run before any field is used: it fills the @ViewInject fields from the content view
        // set in onCreate.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("登录");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // WeChat sign-in is offered on the sign-in tab only.
        ivLoginWx.setVisibility(View.GONE);
        // Shown when the server says the phone is new.
        etRec.setVisibility(View.GONE);
        // SmsCode works on the phone field and the send button. In its onSent answer, is_new 1
        // shows the rec field, and any other or missing value hides it, because optInt defaults to
        // 0.
        smsCode = new SmsCode(this, etPhone, btnSendSms, "login");
        smsCode.setListener(new SmsCode.Listener() {
            @Override
            public void onSent(JSONObject answer) {
                etRec.setVisibility(answer.optInt("is_new") == 1 ? View.VISIBLE : View.GONE);
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        tvXyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // API_URL is used as a format string, with the page path as its argument.
                WebBrowserActivity.openUrl(LoginActivity.this, String.format(ApiHttpClient.API_URL, "agreement/index"));
            }
        });
        tvYsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebBrowserActivity.openUrl(LoginActivity.this, String.format(ApiHttpClient.API_URL, "agreement/index/type/ysxy"));
            }
        });
    }

    @Override
    public void initData() {
        // Only fills the field in; with no cached phone the field keeps what the layout gave it.
        String phone = AppContext.getInstance().fCache.getAsString("phone");
        if (phone != null) {
            etPhone.setText(phone);
        }
    }

    private void login() {
        if (loginProcess) {
            return;
        }
        String phone = etPhone.getText().toString();
        String sms = etSms.getText().toString();
        // The phone is checked first, then the code; rec is optional and is sent even when empty.
        if (phone.equals("")) {
            Toast.makeText(this, "请输入手机号码!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (sms.equals("")) {
            Toast.makeText(this, "请输入验证码!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after the checks pass, so a rejected form can be submitted again at once.
        loginProcess = true;
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("sms_code", sms);
        params.put("rec", etRec.getText().toString());
        UIHelper.startProcess(this, "登录中...");
        // The handler's onFinish follows both success and failure, so the guard and the progress
        // dialog are always reset.
        ApiHttpClient.post("Auth/login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    // Status 0 means the server refused, and info carries its message; any other
                    // status counts as signed in only if saveLoginInfo accepts the answer.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(LoginActivity.this, object.getString("info"), Toast.LENGTH_SHORT).show();
                    } else if (User.saveLoginInfo(object, null)) {
                        // Tells the starting activity that sign-in succeeded.
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks the status or info key.
                    Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(LoginActivity.this, "登录失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                loginProcess = false;
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // smsCode holds this screen's views, so it is stopped before the activity is destroyed.
        smsCode.stop();
        super.onDestroy();
    }
}
