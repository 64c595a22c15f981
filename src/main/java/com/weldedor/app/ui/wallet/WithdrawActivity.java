/*
 * Lets the user request a withdrawal of the reward balance to a bank account. onCreate binds the
 * views, shows a progress indicator and asks the server for the current balance, which initData
 * places in the amount field's hint before the indicator is closed. While the amount is typed, a
 * watcher shows the tax withheld at 8% and the 92% that would be credited. The next button opens a
 * pay-password dialog. Once the password is entered, withdraw posts the amount, bank details and
 * password, and a successful reply lets the user close the screen with RESULT_OK.
 */
package com.weldedor.app.ui.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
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
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.SimpleTextWatcher;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提现
 */
public class WithdrawActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.et_bank_name)
    private EditText etBankName;
    @ViewInject(R.id.et_account_name)
    private EditText etAccountName;
    @ViewInject(R.id.et_card_num)
    private EditText etCardNum;
    @ViewInject(R.id.et_money)
    private EditText etMoney;

    @ViewInject(R.id.tv_tip)
    private TextView tvTip;

    @ViewInject(R.id.btn_next)
    private Button btnNext;

    /**
     * Created in initView after the button listener is attached; the listener reads this field
     * only when clicked, so it is set by then.
     */
    private PayPasswordDialog pwDialog;
    private EditText etPayPwd;

    private JSONArray cardArr;
    private String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // Must run before initData, because the response handlers write to views that only exist
        // after injection in initView.
        initView();
        // The indicator shown here is closed in initData's onFinish, which runs after either
        // success or failure.
        UIHelper.startProcess(this);
        initData();
    }

    @Override
    public void initView() {
        // Fills every @ViewInject field above; any access to those views before this call would
        // hit null.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("奖励提现");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwDialog.show();
            }
        });

        pwDialog = new PayPasswordDialog(this);
        pwDialog.setListener(new PayPasswordDialog.PayPasswordListener() {
            @Override
            public void payPwdInputFinish(String pwd) {
                withdraw(pwd);
            }
        });

        etMoney.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String moneyStr = s.toString().trim();
                if (moneyStr.equals("")) {
                    tvTip.setVisibility(View.INVISIBLE);
                    return;
                }
                double money;
                try {
                    money = Double.valueOf(moneyStr);
                } catch (NumberFormatException e) {
                    tvTip.setVisibility(View.INVISIBLE);
                    return;
                }
                // Example: typing 12.5 gives tax 1.00 and credited 11.50, and 0.5 gives 0.04 and
                // 0.46. The pattern always prints two decimals and at least one integer digit. The
                // tip is display only, and nothing computed here is sent to the server.
                double tax = money * 0.08;
                double dz = money * 0.92;
                DecimalFormat df = new DecimalFormat("######0.00");
                String tip = "代扣税费 " + df.format(tax) + " 元, 实际到账 " + df.format(dz) + " 元";
                tvTip.setVisibility(View.VISIBLE);
                tvTip.setText(tip);
            }
        });

    }

    @Override
    public void initData() {
        ApiHttpClient.get("Withdraw/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The balance is read as a string from the "money" key; a non-JSON body or a
                // missing key lands in the catch and shows the failure toast.
                String str = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String money = jsonObject.getString("money");
                    etMoney.setHint("当前奖励余额: " + money + "元");
                } catch (JSONException e) {
                    Toast.makeText(WithdrawActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(WithdrawActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Called from the password dialog with the entered pay password; the amount and the three bank
     * fields are sent exactly as typed, with no parsing or trimming.
     */
    public void withdraw(String pwd) {
        String moneyStr = etMoney.getText().toString();
        // Only an empty amount is rejected here; bank name, account name and card number may be
        // empty and are still posted.
        if (moneyStr.length() < 1) {
            Toast.makeText(WithdrawActivity.this, "请输入提现金额!", Toast.LENGTH_SHORT).show();
            return;
        }
        String cardNum = etCardNum.getText().toString();
        String bankName = etBankName.getText().toString();
        String accountName = etAccountName.getText().toString();

        RequestParams params = new RequestParams();
        params.put("money", etMoney.getText().toString());
        params.put("bank_card", cardNum);
        params.put("bank_name", bankName);
        params.put("account_name", accountName);

        params.put("pay_password", pwd);
        ApiHttpClient.post("Withdraw/withdraw", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String info = jsonObject.getString("info");
                    // Status 0 is treated as a rejection and the server's info text is shown; any
                    // other status counts as accepted. A reply without info or status is only
                    // logged, with no message to the user.
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        Toast.makeText(WithdrawActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelp.getMessageDialog(WithdrawActivity.this, "您的申请已经成功提交", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming the success dialog ends the screen; until then the
                                // activity stays open.
                                returnResult();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(WithdrawActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The result intent carries no extras, so the caller learns only that a request was submitted.
     */
    private void returnResult() {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }
}
