/*
 * Tops up the wallet balance through weixin or alipay. onCreate builds a two-platform list with
 * the first one preselected and registers a pay-ok receiver. Pressing Next picks the matching
 * Payhelper, calls its check, and then requestOrder posts the platform code and typed amount to
 * Wallet/rechargeorder. The returned data string goes to helper.pay. A verified payment returns
 * RESULT_OK to the caller, while the pay-ok broadcast only closes the screen.
 */
package com.weldedor.app.ui.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.PayPlatformAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.PayPlatform;
import com.weldedor.app.pay.Payhelper;
import com.weldedor.app.pay.alipay.AlipayHelper;
import com.weldedor.app.pay.weixin.WxpayHelper;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements Payhelper.Callback{

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.et_money) private EditText etMoney;
    @ViewInject(R.id.platform_list) private ListView platformList;
    @ViewInject(R.id.btn_next) private Button btnNext;

    private PayPlatformAdapter platformAdapter;
    private ArrayList<PayPlatform> platforms;
    private PayPlatform selectedPlatform;
    private PayOkReceiver payOkReceiver;
    /**
     * Replaced on each Next press by the helper for the currently selected platform.
     */
    private Payhelper helper;

    private static final int SDK_PAY_FLAG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        platformAdapter = new PayPlatformAdapter(this, R.layout.list_cell_pay_platform);
        platforms = PayPlatform.getPlatforms(new String[]{"weixin", "alipay"});
        // Forces the first entry to be selected whatever getPlatforms marked, so with weixin and
        // alipay the start value is weixin.
        for (int i = 0; i < platforms.size(); i++) platforms.get(i).selected = i == 0;
        platformAdapter.setPlatforms(platforms);
        // Finds the platform just flagged, which here is index 0.
        for(PayPlatform platform : platforms){
            if(platform.selected){
                selectedPlatform = platform;
                break;
            }
        }
        payOkReceiver = new PayOkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soulin123.action.INTENT_ACTION_PAY_OK");
        registerReceiver(payOkReceiver, intentFilter);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("充值魔术币");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        platformList.setAdapter(platformAdapter);
        platformList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                for (int i = 0; i < platforms.size(); i++) {
                    platforms.get(i).selected = position == i;
                }
                selectedPlatform = platforms.get(position);
                platformAdapter.notifyDataSetChanged();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default branch returns before check and requestOrder, so no order is
                // requested for codes without a helper.
                switch (selectedPlatform.code){
                    case "weixin":
                        helper = WxpayHelper.getinstance(RechargeActivity.this);
                        break;
                    case "alipay":
                        helper = AlipayHelper.getinstance(RechargeActivity.this);
                        break;
                    default:
                        Toast.makeText(RechargeActivity.this, "该接口暂未开放!", Toast.LENGTH_SHORT).show();
                        return;
                }
                helper.check();
                requestOrder();
            }
        });
    }

    @Override
    public void initData() {

    }

    /**
     * The amount is sent as the raw EditText text, with no parsing or range check here.
     */
    private void requestOrder() {
        String type = selectedPlatform.code;
        String amount = etMoney.getText().toString();
        RequestParams params = new RequestParams();
        params.put("type", type);
        params.put("amount", amount);
        UIHelper.startProcess(this, "订单生成中...");
        ApiHttpClient.post("Wallet/rechargeorder", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Progress is cleared before handing off to helper.pay. onFinish clears it again
                // on the failure path.
                UIHelper.endProcess();
                String body = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(body);
                    String info = json.getString("info");
                    if(json.getInt("status") == 0)
                        Toast.makeText(RechargeActivity.this, info, Toast.LENGTH_SHORT).show();
                    else {
                        // Passed to the helper as an unparsed string.
                        String data = json.getString("data");
                        helper.pay(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(RechargeActivity.this, "网络故障, 操作失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // The async handler calls onFinish after success or failure. Any exception from
                // clearing the progress is ignored.
                try{
                    UIHelper.endProcess();
                }catch (Exception ignored){}
            }
        });
    }

    /**
     * Payhelper.Callback hook. The extras bundle is empty, so the caller learns only RESULT_OK.
     */
    @Override
    public void onVerifySuccess(String request) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Payhelper.Callback hook that shows progress while the platform payment starts.
     */
    @Override
    public void startPay() {
        UIHelper.startProcess(this, "支付发起中...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is always registered in onCreate. The try block ignores any exception from
        // unregistering.
        if(payOkReceiver != null){
            try {
                unregisterReceiver(payOkReceiver);
            }catch (Exception ignored){}
        }
    }

    /**
     * Finishes without calling setResult, so unless it was set earlier the caller receives the
     * default RESULT_CANCELED.
     */
    public class PayOkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

}
