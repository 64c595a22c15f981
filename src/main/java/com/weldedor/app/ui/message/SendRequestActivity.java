/*
 * Lets a logged-in user send a contact request with a verification message. onCreate finishes at
 * once when checkLogin fails. Otherwise it reads the target id from the mid extra, injects views
 * and prefills the message with the user's nickname. Tapping the send view posts the message and
 * target id to Contact/add, shows the server's info text, and closes the screen on any non-zero
 * status.
 */
package com.weldedor.app.ui.message;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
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
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class SendRequestActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.verify_msg)
    private EditText etVerifyMsg;
    @ViewInject(R.id.tv_send)
    private TextView tvSend;

    private String memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_request);
        // When checkLogin fails, view injection and data loading are skipped entirely and the
        // activity only finishes.
        if(!checkLogin()) {
            finish();
        } else {
            // Null if the caller sent no mid extra; it is posted as contact_id as it stands.
            memberId = getIntent().getStringExtra("mid");
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("验证申请");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    @Override
    public void initData() {
        String nickname = AppContext.getInstance().getLoginUser().nickname;
        // The default text is a fixed prefix followed by the nickname, and the user can edit it
        // before sending.
        etVerifyMsg.setText("我是"+nickname);
    }

    public void send() {

        UIHelper.startProcess(this);
        RequestParams params = new RequestParams();
        params.put("verify_msg", etVerifyMsg.getText().toString());
        params.put("contact_id", memberId);
        ApiHttpClient.post("Contact/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UIHelper.endProcess();
                String json = new String(responseBody);
                Log.w("json", json);
                try {
                    JSONObject obj = new JSONObject(json);
                    // The server's info text is shown whatever the status, so the user sees its
                    // wording for both acceptance and refusal. A missing info or status field
                    // falls through to the generic failure toast.
                    String info = obj.getString("info");
                    Toast.makeText(SendRequestActivity.this, info, Toast.LENGTH_SHORT).show();
                    int status = obj.getInt("status");
                    // A status of 0 keeps the screen open for another attempt.
                    if(status != 0) {
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SendRequestActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(SendRequestActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Repeats the endProcess call from onSuccess; any exception from this second call
                // is ignored.
                try {
                    UIHelper.endProcess();
                } catch(Exception e) {
                }
            }
        });
    }
}
