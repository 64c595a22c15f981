/*
 * Runs phone-plus-SMS-code login and a third-party OAuth login for the host screen. Tapping send
 * posts the phone number, and a background thread then counts down 59 seconds, posting messages to
 * a main-thread Handler that updates the send button. The OAuth path runs from wxLoginListener to
 * getWxUserInfo to checkUser, which either opens phone binding or saves the session. Both paths
 * end in loginOk, which notifies a parent MeFragment or the Callback. The flags inprocess and
 * loginProcess block duplicate requests until the onFinish of each request clears them.
 */
package com.weldedor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.dialog.AgreementDialog;
import com.weldedor.app.ui.member.BindPhoneActivity;
import com.weldedor.app.util.Crypt;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import me.shaohui.shareutil.LoginUtil;
import me.shaohui.shareutil.login.LoginListener;
import me.shaohui.shareutil.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {

    private MainActivity activity;
    @ViewInject(R.id.root_view)
    public View rootView;
    @ViewInject(R.id.view_content)
    private View viewContent;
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
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.xy_link)
    private TextView tvXyLink;
    @ViewInject(R.id.ys_link)
    private TextView tvYsLink;
    private float cursorW;
    private boolean loginProcess = false;
    /**
     * Host to notify on success. It is taken from the context in onAttach when that context
     * implements Callback, or replaced through setLoginCallback.
     */
    private Callback loginCallback;
    private LoginListener wxLoginListener;
    /**
     * True while the SMS request is in flight; sendSms ignores taps until the onFinish of that
     * request resets it.
     */
    private boolean inprocess = false;
    /**
     * Seconds left on the resend countdown, written by the countdown thread and read by the
     * handler to build the button label.
     */
    private int timeLeft = 0;
    private Handler handler;
    AgreementDialog syDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            this.loginCallback = (Callback) context;
        }
        if(context instanceof MainActivity){
            activity = (MainActivity)context;
        }
        final Context c = context;
        // The Handler is created in onAttach on the main thread, so it binds to the main looper
        // and handleMessage may touch views, while the countdown thread only posts messages.
        // Returning false also lets the Handler's own handleMessage run.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String txt;
                        // While time remains, the label shows the seconds left. At zero the button
                        // is re-enabled and its normal colour restored, and any exception there is
                        // ignored so the label is still reset below.
                        if (timeLeft > 0) {
                            txt = "等待(" + timeLeft + ")秒";
                        } else {
                            txt = "发送验证码";
                            try {
                                btnSendSms.setEnabled(true);
                                btnSendSms.setBackgroundColor(c.getResources().getColor(R.color.button_primary2_bg));
                            } catch (Exception e) {

                            }
                        }
                        btnSendSms.setText(txt);
                        break;
                }

                return false;
            }
        });
        // Receives the OAuth result started by loginWithWeixin. On success the progress dialog
        // stays up until the request in checkUser ends; on failure a dialog is shown; a cancel
        // does nothing.
        wxLoginListener = new LoginListener() {
            @Override
            public void loginSuccess(LoginResult loginResult) {
                String token = loginResult.getToken().getAccessToken();
                UIHelper.startProcess(c, "登录中...");
                getWxUserInfo(token, loginResult.getToken().getOpenid());
            }

            @Override
            public void loginFailure(Exception e) {
                DialogHelp.getMessageDialog(c, "登录失败!").show();
            }

            @Override
            public void loginCancel() {

            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        // Fills the @ViewInject fields from this view, so it must come before any of them is used
        // below.
        ViewUtils.inject(this, view);
        mToolbar.setNavigationIcon(R.drawable.ic_home_primary);
        mToolbar.setTitle("登录");
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
        byte[] bytePassword = AppContext.getInstance().fCache.getAsBinary("password");
        String phone = AppContext.getInstance().fCache.getAsString("phone");
        String password = null;
        try {
            password = Crypt.decode(bytePassword, AppContext.getInstance().getAppId());
        } catch (Exception e) {

        }
        // A phone number cached earlier is prefilled; with no cached value the field keeps its
        // layout default.
        if (phone != null) {
            this.etPhone.setText(phone);
        }
        tvXyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links format the same API_URL template with a different path and open the
                // result in the in-app browser.
                String url = String.format(ApiHttpClient.API_URL, "agreement/index");
                WebBrowserActivity.openUrl(context, url);
            }
        });
        tvYsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format(ApiHttpClient.API_URL, "agreement/index/type/ysxy");
                WebBrowserActivity.openUrl(context, url);
            }
        });
        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
        ivLoginWx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithWeixin();
            }
        });
    }

    /**
     * Requests a login SMS code for the entered number. Only the length is checked: a 10-character
     * entry is refused, while 11 or more characters are sent.
     */
    private void sendSms() {
        if (inprocess) {
            return;
        }
        String phone = etPhone.getText().toString();
        if (phone.length() < 11) {
            Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
        } else {
            UIHelper.startProcess(context);
            // Set only after validation, so a refused number never blocks later taps; onFinish
            // clears it after success and failure alike.
            inprocess = true;
            RequestParams params = new RequestParams();
            params.put("phone", phone);
            params.put("type", "login");
            ApiHttpClient.post("Public/sendsms", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String json = new String(responseBody);
                    try {
                        JSONObject object = new JSONObject(json);
                        String info = object.getString("info");
                        // Status 0 means the server refused; its info text is shown and no
                        // countdown starts.
                        if (object.getInt("status") == 0) {
                            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                        } else {
                            // is_new is read only when status is not 0. A success response without
                            // it lands in the JSONException branch.
                            int isNew = object.getInt("is_new");
                            countDown();
                            Toast.makeText(context, "短信验证码已发送, 请注意查收.", Toast.LENGTH_SHORT).show();
                            // The extra etRec field is shown only for a number the server marks as
                            // new, and its content is later sent as rec by login.
                            if (isNew == 1) {
                                etRec.setVisibility(View.VISIBLE);
                            } else {
                                etRec.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(context, "通信失败", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(context, "通信失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    inprocess = false;
                    UIHelper.endProcess();
                }
            });
        }
    }

    /**
     * Locks the send button for the countdown. Starting at 59, each loop decrements first and then
     * posts message 1, so labels run from 58 down to 0 about a second apart, and the message sent
     * at 0 re-enables the button.
     */
    private void countDown() {
        timeLeft = 59;
        btnSendSms.setEnabled(false);
        btnSendSms.setBackgroundColor(getResources().getColor(R.color.gray));
        Thread thread = new Thread() {
            @Override
            public void run() {
                while (timeLeft > 0) {
                    timeLeft--;
                    handler.sendEmptyMessage(1);
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Starts the OAuth flow; the result arrives at wxLoginListener, so onAttach must have run
     * first.
     */
    public void loginWithWeixin() {
        LoginUtil.login(context, 3, wxLoginListener, false);
    }

    /**
     * Fetches the user profile with the access token and openid from the OAuth result and hands
     * the raw JSON body to checkUser. On success the progress dialog stays up for that next
     * request.
     */
    private void getWxUserInfo(String token, String openid) {
        String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openid;
        ApiHttpClient.getDirect(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                checkUser(json);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                UIHelper.endProcess();
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks the server whether the profile maps to an account. An info of not_bind_full opens
     * BindPhoneActivity with the raw profile, the server's optional data (an empty string when
     * absent) and the type. Otherwise status 0 shows info, and any other status saves the session
     * and reports success.
     */
    private void checkUser(final String json) {
        RequestParams params = new RequestParams();
        params.put("type", "weixin");
        params.put("data", json);
        ApiHttpClient.post("Public/checkuser", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                UIHelper.endProcess();
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String info = object.getString("info");
                    String userdata = "";
                    if (object.has("data")) {
                        userdata = object.getString("data");
                    }
                    if (info.equals("not_bind_full")) {
                        Intent intent = new Intent();
                        intent.putExtra("data", json);
                        intent.putExtra("userdata", userdata);
                        intent.putExtra("type", "weixin");
                        intent.setClass(context, BindPhoneActivity.class);
                        context.startActivity(intent);
                    } else {
                        if (object.getInt("status") == 0) {
                            Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                        } else {
                            // loginOk runs only when saveLoginInfo returns true; a false result
                            // leaves the screen as it is, with no message.
                            boolean rs = User.saveLoginInfo(object, null);
                            if (rs) {
                                loginOk();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Success is reported to a parent MeFragment, otherwise to the login callback.
     */
    public void loginOk() {
        // With neither a MeFragment parent nor a callback, success is reported nowhere.
        Fragment fragment = getParentFragment();
        if (fragment instanceof MeFragment) {
            ((MeFragment) fragment).loginSuccess();
        } else if (loginCallback != null) {
            loginCallback.loginSuccess();
        }
    }

    /**
     * loginProcess is set before validation, so every early return must clear it; once a request
     * is sent, the onFinish of loginHandler clears it.
     */
    private void login() {
        if (loginProcess) {
            return;
        } else {
            loginProcess = true;
        }
        RequestParams params = new RequestParams();
        String phone = this.etPhone.getText().toString();
        String sms = this.etSms.getText().toString();
        if (phone.equals("")) {
            Toast.makeText(context, "请输入手机号码!", Toast.LENGTH_SHORT).show();
            loginProcess = false;
            return;
        }
        if (sms.equals("")) {
            Toast.makeText(context, "请输入验证码!", Toast.LENGTH_SHORT).show();
            loginProcess = false;
            return;
        }
        // rec is sent even when it is empty or its field is hidden.
        String rec = this.etRec.getText().toString();
        params.put("phone", phone);
        params.put("sms_code", sms);
        params.put("rec", rec);

        UIHelper.startProcess(getActivity(), "登录中...");
        ApiHttpClient.post("Auth/login", params, loginHandler);
    }

    /**
     * Replaces any callback picked up in onAttach.
     */
    public void setLoginCallback(Callback loginCallback) {
        this.loginCallback = loginCallback;
    }

    public Callback getLoginCallback() {
        return this.loginCallback;
    }

    /**
     * Implemented by a host activity, which onAttach picks up, or passed in through
     * setLoginCallback.
     */
    public interface Callback {
        public void loginSuccess();
    }

    /**
     * Shared handler for every phone login request. Status 0 shows the server's info. Otherwise
     * data must parse into a User before the whole response is saved and loginOk runs; a JSON
     * error or a null User shows a login failure toast.
     */
    private AsyncHttpResponseHandler loginHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers,
                              byte[] responseBody) {
            String json = new String(responseBody);
            try {
                JSONObject object = new JSONObject(json);
                if (object.getInt("status") == 0) {
                    Toast.makeText(context, object.getString("info"), Toast.LENGTH_SHORT).show();
                } else {
                    User user = User.parse(object.getString("data"));
                    if (user == null) {
                        Toast.makeText(context, "登录失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        boolean rs = User.saveLoginInfo(object, null);
                        if (rs) {
                            loginOk();
                        }
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(context, "登录失败!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            Toast.makeText(context, "登录失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            UIHelper.endProcess();
            loginProcess = false;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Needs the host to be a MainActivity, since onAttach assigns activity only then.
        activity.yszc(false);
    }
}
