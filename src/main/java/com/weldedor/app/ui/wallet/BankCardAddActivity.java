/*
 * Collects a card number and branch name, asks for the pay password through PayPasswordDialog,
 * then posts all of them to the server. If the server reports a nonzero status, the activity
 * returns RESULT_OK to its caller. onCreate reads an optional "id" extra before initView wires the
 * views, so save() sends either that id or the default "0". A processing flag is set before the
 * request and cleared in onFinish. While it is set, the OK button shows a toast instead of opening
 * the password dialog again.
 */
package com.weldedor.app.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.pay.wallet.PayPasswordDialog;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加银行卡
 */
public class BankCardAddActivity extends BaseActivity{
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.et_card_num)
    private EditText etCardNum;

    @ViewInject(R.id.et_subbranch)
    private EditText etSubbranch;

    @ViewInject(R.id.tv_real_name)
    private TextView tvRealName;

    @ViewInject(R.id.btn_ok)
    private Button btnOk;

    private PayPasswordDialog pwDialog;

    /**
     * Sent as the "id" parameter on save; it stays "0" unless the launching intent carries an "id"
     * extra.
     */
    private String id = "0";

    /**
     * True from just before the save request is sent until its onFinish callback runs; while true,
     * the OK button only shows a "processing" toast.
     */
    private boolean processing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_card);
        Bundle bundle = getIntent().getExtras();
        if( bundle != null && bundle.containsKey("id")){
            id = bundle.getString("id");
        }
        // initView must run before any click can reach save, since it injects the views and
        // creates pwDialog.
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Fills the @ViewInject fields from the layout set in onCreate; every field use below
        // depends on this call.
        ViewUtils.inject(this);
        mToolbar.setTitle("添加银行卡");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BankCardAddActivity.this.finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( processing ){
                    Toast.makeText(BankCardAddActivity.this,"处理中...",Toast.LENGTH_SHORT).show();
                }else {
                    // pwDialog is assigned further down in initView, but this listener only runs
                    // on a click, after initView has finished.
                    pwDialog.show();
                }
            }
        });
        pwDialog = new PayPasswordDialog(this);
        pwDialog.setListener(new PayPasswordDialog.PayPasswordListener() {
            @Override
            public void payPwdInputFinish(String password) {
                save(password);
            }
        });
    }

    @Override
    public void initData() {
    }

    private void save(String payPwd){
        final String cardNum = etCardNum.getText().toString();
        final String subbranch = etSubbranch.getText().toString();
        // An empty card number returns here with no progress indicator, no request and no message,
        // so the entered password is not used.
        if(cardNum.length()<1){
            return;
        }
        UIHelper.startProcess(this, "保存中...");
        RequestParams params = new RequestParams();
        params.put("card_num",cardNum);
        params.put("subbranch",subbranch);
        params.put("id",id);
        params.put("pay_pwd",payPwd);
        // Set only once the request is about to go out, so an early return above leaves the button
        // usable.
        processing = true;
        ApiHttpClient.post("BankCard/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    String info = json.getString("info");
                    Toast.makeText(BankCardAddActivity.this,info,Toast.LENGTH_SHORT).show();
                    int status = json.getInt("status");
                    // A nonzero status closes the screen with RESULT_OK. With status 0 the
                    // activity stays open and only the server's info text is shown.
                    if( status != 0 ){
                        returnResult();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(BankCardAddActivity.this,"通信失败!",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // onFinish follows both onSuccess and onFailure, so the flag and the progress
                // indicator are reset on either path.
                processing = false;
                UIHelper.endProcess();
            }
        });
    }

    /**
     * The result intent carries no extras; the caller learns only that the save succeeded.
     */
    private void returnResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
