/*
 * Sets or changes the wallet payment password. The "mode" extra (default MODE_CHANGE) decides
 * whether the old-password field is shown. save checks that the two new entries match, then posts
 * the old, new and repeated passwords to Wallet/password. A nonzero status counts as success and
 * closes the screen, while status 0 shows the server's message.
 */
package com.weldedor.app.ui.wallet;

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
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPasswordActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.btn_save)
    private Button btnSave;
    @ViewInject(R.id.old_pwd)
    private EditText etOldPwd;
    @ViewInject(R.id.new_pwd)
    private EditText etNewPwd;
    @ViewInject(R.id.re_new_pwd)
    private EditText etReNewPwd;

    /**
     * Values expected in the "mode" intent extra.
     */
    public static final int MODE_NEW = 1;
    public static final int MODE_CHANGE = 2;

    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_password);
        // When the extra is absent, the screen behaves as a password change.
        mode = getIntent().getIntExtra("mode", MODE_CHANGE);
        initView();
        initData();
    }


    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("支付密码");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Only hides the field. save still sends whatever text it holds as "password".
        if(mode == MODE_NEW)
            etOldPwd.setVisibility(View.GONE);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    public void initData() {

    }

    /**
     * Compares the two new entries exactly, with no trimming, so "1234 " and "1234" count as
     * different. Both are still sent so the server gets both values.
     */
    public void save() {
        String newPwd = etNewPwd.getText().toString();
        String reNewPwd = etReNewPwd.getText().toString();
        if(!newPwd.equals(reNewPwd)){
            Toast.makeText(this, "新密码不一致!", Toast.LENGTH_SHORT).show();
        }else{
            // The async handler calls onFinish after success or failure, so this progress dialog
            // is always cleared.
            UIHelper.startProcess(this);
            RequestParams params = new RequestParams();
            params.put("password", etOldPwd.getText().toString());
            params.put("new_password", newPwd);
            params.put("re_new_password", reNewPwd);
            ApiHttpClient.post("Wallet/password", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String body = new String(responseBody);
                    try {
                        JSONObject json = new JSONObject(body);
                        String info = json.getString("info");
                        // Status 0 is a server rejection carrying a message. Any other status is
                        // treated as success.
                        if (json.getInt("status") == 0) {
                            Toast.makeText(PayPasswordActivity.this, info, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PayPasswordActivity.this, "修改成功!", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(PayPasswordActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(PayPasswordActivity.this, "修改失败!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    UIHelper.endProcess();
                }
            });
        }
    }

}
