/*
 * Lets the merchant request a withdrawal. onCreate opens a progress indicator and loads the store
 * account from StoreMoney/storeaccount. fillData then shows the store, bank and description text
 * and derives the cap maxWithdraw, which appears as the input hint. withdraw checks the typed
 * amount against that cap and posts it to StoreMoney/withdraw; on a non-zero status the screen
 * returns RESULT_OK to its caller and closes.
 */
package com.weldedor.app.ui.store_manage;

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
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户提现
 */
public class StoreWithdrawActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.tv_store_name)
    private TextView tvStoreName;

    @ViewInject(R.id.tv_bank_card)
    private TextView tvBankCard;

    @ViewInject(R.id.tv_desp)
    private TextView tvDesp;

    @ViewInject(R.id.btn_ok)
    private Button btnOk;

    @ViewInject(R.id.et_money)
    private EditText etMoney;

    /**
     * Stays 0 until the account data loads, so any positive amount is refused before then.
     */
    private int maxWithdraw = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_withdraw);
        initView();
        // Opened before initData so the loading request is covered; that request's onFinish closes
        // it.
        UIHelper.startProcess(this);
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setTitle("商户提现");

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                withdraw();
            }
        });
    }

    @Override
    public void initData() {
        ApiHttpClient.get("StoreMoney/storeaccount", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String info = jsonObject.getString("info");
                    int status = jsonObject.getInt("status");
                    // Status 0 carries an error message in info; otherwise data holds the account
                    // fields.
                    if (status == 0) {
                        Toast.makeText(StoreWithdrawActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = jsonObject.getJSONObject("data");
                        fillData(data);
                    }
                } catch (JSONException e) {
                    Toast.makeText(StoreWithdrawActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(StoreWithdrawActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void fillData(JSONObject object) throws JSONException {
        String storeName = object.getString("store_name");
        // Throws JSONException if money is missing or not a number, and the caller reports this
        // with a toast.
        double money = object.getDouble("money");
        String bankName = object.getString("bank_name");
        String desp = object.getString("desp");
        tvStoreName.setText(storeName);
        tvBankCard.setText(bankName);
        tvDesp.setText(desp);

        // The cast applies before the multiplication, so the balance is rounded down to a whole
        // hundred: 1234.5 gives 12.345, then 12, then 1200.
        maxWithdraw = (int) (money / 100) * 100;
        etMoney.setHint("可提金额 " + maxWithdraw + " 元");
    }

    private void withdraw() {
        String moneyStr = etMoney.getText().toString();

        // Empty input returns quietly, with no toast.
        if (moneyStr.length() < 1) return;

        double money;
        try {
            // Accepts any text that Double parses, including decimals such as 150.5 and exponent
            // forms such as 1e2.
            money = Double.valueOf(moneyStr);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入正确的金额!", Toast.LENGTH_SHORT).show();
            return;
        }

        // With maxWithdraw at 1200, an amount of 1200 passes and 1200.01 is refused.
        if (money > maxWithdraw) {
            Toast.makeText(this, "金额不能大于可提现金额!", Toast.LENGTH_SHORT).show();
            return;
        }

        // This handler has no onFinish, so onSuccess and onFailure each close this indicator
        // themselves.
        UIHelper.startProcess(this, "处理中...");

        RequestParams params = new RequestParams();
        params.put("money", money);

        ApiHttpClient.post("StoreMoney/withdraw", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                UIHelper.endProcess();

                String json = new String(bytes);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String info = jsonObject.getString("info");
                    int status = jsonObject.getInt("status");
                    // Status 0 shows the server's reason and keeps the screen open for another
                    // try.
                    if (status == 0) {
                        Toast.makeText(StoreWithdrawActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(StoreWithdrawActivity.this, "提现申请已成功提交!", Toast.LENGTH_SHORT).show();
                        returnResult();
                    }

                } catch (JSONException e) {
                    Toast.makeText(StoreWithdrawActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                UIHelper.endProcess();
                Toast.makeText(StoreWithdrawActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

        });

    }

    /**
     * RESULT_OK makes StoreMoneyActivity reload its figures after the request is accepted.
     */
    private void returnResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
