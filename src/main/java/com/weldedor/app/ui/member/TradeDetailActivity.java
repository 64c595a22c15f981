/*
 * Shows one order's details as HTML that the server renders, inside an X5 WebView, and carries out
 * the order actions that the page requests. The page calls methods on the "Context" JavaScript
 * object. These arrive off the UI thread, so they either open dialogs through runOnUiThread or
 * post messages 1 to 4 to the main-thread handler. The handler then calls cancel, refund, the
 * password prompt for receive, or yf. Each successful action, and any pay-ok broadcast, reloads
 * the page through initData using the same id parameter.
 */
package com.weldedor.app.ui.member;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.pay.wallet.PayPasswordDialog;
import com.weldedor.app.ui.dialog.YfDialog;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order id comes from the "id" intent extra. Without it, the screen closes before any
 * receiver, handler or view is set up.
 */
public class TradeDetailActivity extends BaseActivity {

    @ViewInject(R.id.webview)
    private WebView webView;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    /**
     * Holds only the order id and is reused by every initData call. The action methods each build
     * their own parameters.
     */
    private RequestParams params=new RequestParams();

    private String id;
    private Handler handler;
    private PayPasswordDialog pwDialog;
    /**
     * Stays null when the id is missing, which is why onDestroy checks it before unregistering.
     */
    private PayOkReceiver payOkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trade_detail);
        id=getIntent().getStringExtra("id");
        if(id==null){
            finish();
        }else{
            params.put("id", id);
            payOkReceiver= new PayOkReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PayOkReceiver.INTENT_ACTION_PAY_OK);
            registerReceiver(payOkReceiver, intentFilter);
            // Created on the main thread without an explicit Looper, so messages posted from
            // JavaScript threads are handled on the UI thread. Returning false lets Handler fall
            // through to its own handleMessage, which is not overridden here.
            handler=new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case 1:
                            cancel();
                            break;
                        case 2:
                            String reason=(String)msg.obj;
                            refund(reason);
                            break;
                        case 3: //确认收货
                            // The listener is set again on each request before the dialog is
                            // shown, so the entered password always goes to receive for this
                            // order.
                            pwDialog.setListener(new PayPasswordDialog.PayPasswordListener() {
                                @Override
                                public void payPwdInputFinish(String pwd) {
                                    receive(pwd);
                                }
                            });
                            pwDialog.show();
                            break;
                        case 4:
                            yf();
                            break;
                    }
                    return false;
                }
            });
            // Created after the handler but before the page loads, and only page actions post
            // message 3, so pwDialog is set before case 3 can run.
            pwDialog = new PayPasswordDialog(this);
            initView();
            // The progress dialog opened here is closed in initData's onFinish.
            UIHelper.startProcess(this);
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("订单详情");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // The page can reach two objects, "App" for shared helpers and "Context" for this order's
        // actions.
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new TradeWebInterface(), "Context");
    }

    @Override
    public void initData() {
        // Serves both the first load and every reload after an action. WebData.parse splits the
        // reply into a validation status and HTML. A status of 0 keeps whatever page is already
        // shown.
        ApiHttpClient.get("Trade/detail", params,  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(TradeDetailActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // The asset base URL lets the page's relative paths resolve to files bundled
                    // in the app's assets.
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(TradeDetailActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private class TradeWebInterface {

        @JavascriptInterface
        public void pay() { //支付
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("ids", id);
            intent.putExtras(bundle);
            intent.setClass(TradeDetailActivity.this, OrderPayActivity.class);
            startActivity(intent);
        }

        @JavascriptInterface
        public void cancel() {//取消订单
            // Dialogs must be built on the UI thread, so the confirmation is posted there.
            // Confirming sends message 1, which leads to cancel.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelp.getConfirmDialog(TradeDetailActivity.this, "确定要取消该订单吗?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.sendEmptyMessage(1);
                        }
                    }).show();
                }
            });
        }

        @JavascriptInterface
        public void refundApply() { //申请退款
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogHelp.getTextFieldDialog(TradeDetailActivity.this, "申请退款原因", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads the text from the static field that DialogHelp's text dialog
                            // fills in. An empty reason is still sent.
                            String reason = DialogHelp.etField.getText().toString();
                            Message msg=new Message();
                            msg.what=2;
                            msg.obj=reason;
                            handler.sendMessage(msg);
                        }
                    }).show();
                }
            });
        }

        @JavascriptInterface
        public void receive() {
            handler.sendEmptyMessage(3);
        }

        @JavascriptInterface
        public void yf() {
            handler.sendEmptyMessage(4);
        }

    }

    /**
     * On a non-zero status, control passes to initData, which reloads the page and ends the
     * progress dialog. A zero status, an unreadable reply or a network failure ends the progress
     * dialog here instead.
     */
    private void cancel(){
        RequestParams params=new RequestParams();
        params.put("id", id);
        UIHelper.startProcess(this, "处理中...");
        ApiHttpClient.get("Order/cancel", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(TradeDetailActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                        UIHelper.endProcess();
                    } else {
                        initData();
                    }
                } catch (JSONException e) {
                    Toast.makeText(TradeDetailActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    UIHelper.endProcess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Posts the refund reason together with the order id. Its progress and reload handling matches
     * cancel.
     */
    private void refund(String reason){
        RequestParams params=new RequestParams();
        params.put("id", id);
        params.put("reason", reason);
        UIHelper.startProcess(this, "处理中...");
        ApiHttpClient.post("Order/refundapply", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(TradeDetailActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                        UIHelper.endProcess();
                    } else {
                        initData();
                    }
                } catch (JSONException e) {
                    Toast.makeText(TradeDetailActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    UIHelper.endProcess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Sends the entered payment password with the order id. When the status is 0, the server's
     * "info" text is shown. Because "info" is read before the status, a reply without it falls to
     * the generic failure toast, even when the status is non-zero.
     */
    public void receive(String pwd) {
        RequestParams params=new RequestParams();
        params.put("id", id);
        params.put("pay_password", pwd);
        UIHelper.startProcess(this, "处理中...");
        ApiHttpClient.post("Order/receive", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    String info = object.getString("info");
                    if (object.getInt("status") == 0) {
                        Toast.makeText(TradeDetailActivity.this, info, Toast.LENGTH_SHORT).show();
                        UIHelper.endProcess();
                    } else {
                        initData();
                    }
                } catch (JSONException e) {
                    Toast.makeText(TradeDetailActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    UIHelper.endProcess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                UIHelper.endProcess();
            }
        });
    }

    private void yf(){
        // The dialog gets the order id, and its ok callback reloads the page.
        YfDialog dialog=new YfDialog(this,id);
        dialog.setCallback(new YfDialog.Callback() {
            @Override
            public void ok() {
                initData();
            }
        });
        dialog.show();
    }

    public class PayOkReceiver extends BroadcastReceiver {
        /**
         * Any broadcast with this action reloads the order while the screen is registered,
         * whatever its extras.
         */
        public static final String INTENT_ACTION_PAY_OK = "com.soulin123.action.INTENT_ACTION_PAY_OK";
        @Override
        public void onReceive(Context context, Intent intent) {
            initData();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Exceptions from unregistering are swallowed, so closing the screen is not interrupted
        // when the receiver is no longer registered.
        if (payOkReceiver!=null) {
            try {
                unregisterReceiver(payOkReceiver);
            }catch(Exception e){

            }
        }
    }
}
