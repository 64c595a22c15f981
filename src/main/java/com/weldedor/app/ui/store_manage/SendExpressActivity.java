/*
 * Records shipment for one order. The tracking number is typed or scanned into a text field and
 * posted with the order id to MOrder/fh. Without an order_id extra the screen shows a toast and
 * finishes. A reply with status 1 returns RESULT_OK to the caller and closes; any other status
 * shows the server's info text and stays open.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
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

public class SendExpressActivity extends BaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.btn_scan)
    private Button btnScan;
    @ViewInject(R.id.btn_save)
    private Button btnSave;
    @ViewInject(R.id.et_express_no)
    private EditText etExpressNo;
    private String orderId;
    private String expressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_express);

        this.orderId = getIntent().getStringExtra("order_id");
        // An empty or missing order id closes the screen before initView runs, so no views are
        // injected and no listeners are set.
        if (this.orderId == null || this.orderId.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            this.finish();
        }else {
            this.initView();
            this.initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("订单物流登记");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendExpressActivity.this.finish();
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the scanner for a result; the scanned text comes back in
                // onActivityResult under this same request code.
                UIHelper.callCapture(SendExpressActivity.this, "UTF-8", UIHelper.REQUEST_CODE_QRCODE_SCAN);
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

    private void save(){
        String expressNo = etExpressNo.getText().toString();
        // Only an exactly empty field is rejected. Scanned text always ends with a newline, so it
        // passes this check.
        if(expressNo.equals("")){
            Toast.makeText(this, "请填写物流单号", Toast.LENGTH_SHORT).show();
        }else{
            RequestParams requestParams = new RequestParams();
            requestParams.put("order_id", this.orderId);
            requestParams.put("express_id", this.expressId);
            requestParams.put("express_no", expressNo);
            // This indicator is ended in onSuccess and onFailure rather than in onFinish.
            UIHelper.startProcess(this);
            ApiHttpClient.post("MOrder/fh", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    UIHelper.endProcess();
                    try {
                        JSONObject jsonObject = new JSONObject(new String(bytes));
                        // getString throws if info is missing, which skips the status check below
                        // and leaves the screen open.
                        String info = jsonObject.getString("info");
                        Toast.makeText(SendExpressActivity.this, info, Toast.LENGTH_SHORT).show();
                        if (jsonObject.getInt("status") == 1) {
                            returnResult();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    UIHelper.endProcess();
                    Toast.makeText(SendExpressActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans and results without data leave the field untouched.
        if (data == null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case UIHelper.REQUEST_CODE_QRCODE_SCAN:
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String oldEtCode = etExpressNo.getText().toString();
                // Each scan is appended with a trailing newline, so repeated scans stack: an empty
                // field scanned with ABC and then DEF ends as ABC\nDEF\n, and that whole text is
                // posted as express_no.
                String newEtCode = oldEtCode + scanResult + "\n";
                etExpressNo.setText(newEtCode);
                break;
        }
    }

    /**
     * Hands back an empty result intent so the starting activity sees RESULT_OK, then closes.
     */
    private void returnResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
