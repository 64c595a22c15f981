/*
 * Loads the orders named by the "ids" intent extra, lists them, and pays for them by wallet
 * password or through a weixin or alipay Payhelper. onCreate reads ids, builds the platform list
 * and registers a pay-ok receiver, then initView wires the views and initData fetches Order/info,
 * whose data fillData copies into the orders list that PayOrderAdapter draws. The pay button stays
 * disabled until that fetch succeeds. A wallet payment posts Order/pay and closes after the user
 * dismisses the result dialog. A third-party payment ends in onVerifySuccess, which opens the
 * trade detail screen, or in the pay-ok broadcast.
 */
package com.weldedor.app.ui.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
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
import com.weldedor.app.pay.wallet.PayPasswordDialog;
import com.weldedor.app.pay.weixin.WxpayHelper;
import com.weldedor.app.ui.member.TradeDetailActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderPayActivity extends BaseActivity implements Payhelper.Callback{

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.order_list)
    private ListView orderList;
    @ViewInject(R.id.btn_pay)
    private Button btnPay;
    @ViewInject(R.id.platform_list)
    private ListView platformList;
    /**
     * One map per order with the keys id, store_name and amount. fillData fills it and
     * PayOrderAdapter reads it directly, so the adapter must be notified after every change.
     */
    private ArrayList<HashMap<String, String>> orders = new ArrayList<>();
    /**
     * Set only when weixin or alipay is chosen. It is taken from that helper's getinstance with
     * this activity passed in.
     */
    private Payhelper helper;
    private PayOrderAdapter payOrderAdapter;
    private PayPasswordDialog pwDialog;
    private PayPlatformAdapter platformAdapter;
    private ArrayList<PayPlatform> platforms;
    /**
     * Stays null when getPlatforms marks no platform as selected, until the user taps one. The pay
     * button checks for null.
     */
    private PayPlatform selectedPlatform;
    /**
     * Sent unchanged to Order/info, Order/pay and requestPayInfo.
     */
    private String ids;
    private PayOkReceiver payOkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_pay);
        ids = getIntent().getStringExtra("ids");
        // Returning here skips registering the receiver, which leaves payOkReceiver null for
        // onDestroy.
        if(ids == null){
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        payOrderAdapter = new PayOrderAdapter();
        platformAdapter = new PayPlatformAdapter(this, R.layout.list_cell_pay_platform);
        platforms = PayPlatform.getPlatforms(new String[]{"wallet", "weixin", "alipay"});
        // Takes the first platform that getPlatforms flagged as selected. If none is flagged,
        // selectedPlatform remains null.
        for (PayPlatform platform : platforms) {
            if (platform.selected) {
                selectedPlatform = platform;
                break;
            }
        }
        platformAdapter.setPlatforms(platforms);
        payOkReceiver = new PayOkReceiver();
        // Unregistered in onDestroy. Both finishing paths depend on this receiver staying
        // registered while the activity lives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.soulin123.action.INTENT_ACTION_PAY_OK");
        registerReceiver(payOkReceiver, intentFilter);
        // initView must run first, because ViewUtils.inject assigns btnPay and orderList, and
        // initData's callback uses them.
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("订单支付");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        orderList.setAdapter(payOrderAdapter);
        // Enabled only by a successful Order/info response, so there is nothing to pay before
        // orders have loaded.
        btnPay.setEnabled(false);

        platformList.setAdapter(platformAdapter);
        platformList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Radio-style selection that leaves exactly one flag set. Tapping position 2 of
                // three clears positions 0 and 1 and sets 2.
                for (int i = 0; i < platforms.size(); i++)
                    platforms.get(i).selected = position == i;
                selectedPlatform = platforms.get(position);
                platformAdapter.notifyDataSetChanged();
            }
        });

        // Created once and reused on every wallet attempt. Finishing the password entry calls pay
        // with the typed password.
        pwDialog = new PayPasswordDialog(this);
        pwDialog.setListener(new PayPasswordDialog.PayPasswordListener() {
            @Override
            public void payPwdInputFinish(String password) {
                pay(password);
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedPlatform == null){
                    Toast.makeText(OrderPayActivity.this, "请选择支付方式!", Toast.LENGTH_SHORT).show();
                }else{
                    // The wallet path asks for a password first. The weixin and alipay paths ask
                    // the helper for payment info for the same ids. Any other code only shows a
                    // toast.
                    switch (selectedPlatform.code){
                        case "wallet":
                            pwDialog.show();
                            break;
                        case "weixin":
                            helper = WxpayHelper.getinstance(OrderPayActivity.this);
                            helper.requestPayInfo(ids);
                            break;
                        case "alipay":
                            helper = AlipayHelper.getinstance(OrderPayActivity.this);
                            helper.requestPayInfo(ids);
                            break;
                        default:
                            Toast.makeText(OrderPayActivity.this, "该支付接口暂未开放, 敬请期待!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        // A status of 0 means the server rejected the request, and its info text is shown. Any
        // other status carries data and enables the pay button. Malformed JSON shows a failure
        // toast.
        ApiHttpClient.get("Order/info", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String body = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(body);
                    String info = json.getString("info");
                    if (json.getInt("status") == 0) {
                        Toast.makeText(OrderPayActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        fillData(json.getJSONObject("data"));
                        btnPay.setEnabled(true);
                    }
                } catch (JSONException e) {
                    Toast.makeText(OrderPayActivity.this, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
                    payOrderAdapter.notifyDataSetChanged();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(OrderPayActivity.this, "获取订单信息失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds orders from scratch. Each order must have all three keys. The first order that
     * lacks one stops the loop, keeping only the orders read before it. For example, if the second
     * of three orders has no amount, only the first is listed.
     */
    private void fillData(JSONObject data) throws JSONException {
        orders.clear();
        String[] keys = new String[]{"id", "store_name", "amount"};
        JSONArray tempOrders = data.getJSONArray("orders");
        for(int i=0;i<tempOrders.length();i++){
            JSONObject o = tempOrders.getJSONObject(i);
            HashMap<String, String> order = new HashMap<>();
            for(String key : keys){
                if(o.has(key)){
                    order.put(key, o.getString(key));
                }else{
                    Toast.makeText(this, "数据错误!", Toast.LENGTH_SHORT).show();
                    payOrderAdapter.notifyDataSetChanged();
                    return;
                }
            }
            orders.add(order);
        }
        payOrderAdapter.notifyDataSetChanged();
    }


    /**
     * Posts ids, the password and the platform code, with a progress dialog shown. Status 0 shows
     * the server's info. Any other status shows a message dialog whose button dismisses the
     * progress and closes the screen.
     */
    private void pay(String payPassword){
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        params.put("pay_password", payPassword);
        params.put("type", selectedPlatform.code);
        UIHelper.startProcess(this, "处理中...");
        ApiHttpClient.post("Order/pay", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String body = new String(responseBody);
                    JSONObject json = new JSONObject(body);
                    String info = json.getString("info");
                    if (json.getInt("status") == 0) {
                        Toast.makeText(OrderPayActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelp.getMessageDialog(OrderPayActivity.this, info, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UIHelper.endProcess();
                                finish();
                            }
                        }).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(OrderPayActivity.this, "支付结果获取失败, 请查看订单状态!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(OrderPayActivity.this, "支付失败!", Toast.LENGTH_SHORT).show();
            }

            // The async handler calls onFinish after onSuccess or onFailure, so the progress
            // dialog is cleared on every outcome. Any exception from that is ignored.
            @Override
            public void onFinish() {
                try {
                    UIHelper.endProcess();
                }catch (Exception ignored){}
            }
        });
    }


    /**
     * Payhelper.Callback hook for a confirmed payment. It opens TradeDetailActivity with
     * outTradeNo as "id" and finishes, so going back skips this screen.
     */
    @Override
    public void onVerifySuccess(String outTradeNo) {
        UIHelper.endProcess();

        Intent intent = new Intent();
        intent.putExtra("id", outTradeNo);
        intent.setClass(this, TradeDetailActivity.class);
        startActivity(intent);

        finish();
    }


    /**
     * Payhelper.Callback hook. The progress it shows is cleared by onVerifySuccess, onResume or
     * the pay-ok receiver.
     */
    @Override
    public void startPay() {
        UIHelper.startProcess(this, "支付发起中...");
    }

    /**
     * Clears any progress left while another app handled payment, then reloads the orders. Because
     * onResume also follows onCreate, Order/info is requested on the first display as well as on
     * each return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UIHelper.endProcess();
        initData();
    }

    @Override
    public void onDestroy() {
        // Unregistering is wrapped so that an exception from it is ignored.
        super.onDestroy();
        // payOkReceiver is null when onCreate returned early for missing ids, so there is
        // nothing to unregister.
        if(payOkReceiver != null){
            try {
                unregisterReceiver(payOkReceiver);
            }catch (Exception ignored){}
        }
    }


    /**
     * Draws orders as order number, payee and amount rows. getItemId is always 0.
     */
    private class PayOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return orders.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call instead of reusing the passed-in view.
            view = LayoutInflater.from(OrderPayActivity.this).inflate(R.layout.list_cell_pay_order, null);
            ((TextView) view.findViewById(R.id.tv_order_id)).setText("订单号：" + orders.get(i).get("id"));
            ((TextView) view.findViewById(R.id.tv_store_name)).setText("收款方：" + orders.get(i).get("store_name"));
            ((TextView) view.findViewById(R.id.tv_amount)).setText("¥" + orders.get(i).get("amount"));
            return view;
        }
    }

    /**
     * On the pay-ok broadcast, clears the progress dialog and closes the screen without opening
     * the trade details.
     */
    public class PayOkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIHelper.endProcess();
            finish();
        }
    }

}
