/*
 * Posts the old password and the new one, typed twice, to Member/changepwd. Before sending, it
 * checks locally that the new password is not empty and that both copies match. A success answer
 * also rewrites the password kept in fCache and then closes the screen. A refusal shows the
 * server's info text and keeps the form open.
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
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.Crypt;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the login password: the old one and the new one twice.
 */
public class ChangePwdActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.old_pwd)
    private EditText etOldPwd;
    @ViewInject(R.id.new_pwd)
    private EditText etNewPwd;
    @ViewInject(R.id.re_new_pwd)
    private EditText etReNewPwd;
    @ViewInject(R.id.btn_save)
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("修改登录密码");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public void initData() {
    }

    private void save() {
        // Final because the response handler reads it later to update the stored password.
        final String newPwd = etNewPwd.getText().toString();
        String reNewPwd = etReNewPwd.getText().toString();
        if (newPwd.equals("")) {
            Toast.makeText(this, "请输入新密码!", Toast.LENGTH_SHORT).show();
            return;
        }
        // For example, 'abc123' and 'abc124' stop here with a mismatch toast, and no request is
        // made.
        if (!newPwd.equals(reNewPwd)) {
            Toast.makeText(this, "新密码不一致!", Toast.LENGTH_SHORT).show();
            return;
        }
        RequestParams params = new RequestParams();
        // The old password is sent as typed; checking it is the server's job.
        params.put("password", etOldPwd.getText().toString());
        params.put("new_password", newPwd);
        // Both copies go to the server even though they were just found equal.
        params.put("re_new_password", reNewPwd);
        UIHelper.startProcess(this);
        ApiHttpClient.post("Member/changepwd", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // Status 0 means the server refused, with the reason in info; the form stays
                    // open for another try.
                    if (json.getInt("status") == 0) {
                        Toast.makeText(ChangePwdActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The stored password signs the user in again at the next start, so it
                        // follows the change.
                        AppContext.getInstance().fCache.put("password",
                                Crypt.encode(newPwd, AppContext.getInstance().getAppId()));
                        Toast.makeText(ChangePwdActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks status or info, lands here, and the
                    // stored password is not touched.
                    Toast.makeText(ChangePwdActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ChangePwdActivity.this, "修改失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Closes the progress indicator whatever the outcome.
                UIHelper.endProcess();
            }
        });
    }
}
