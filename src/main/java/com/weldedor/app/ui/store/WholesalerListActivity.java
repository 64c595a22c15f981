/*
 * Lists wholesalers for one product in a web page fetched from "Wholesaler/index", and shows a
 * store's price in a dialog when the page calls JsBridge.buy. The HTML in the response fills the
 * web view, and its "prices" array fills storePrices keyed by store id. JavaScript interface calls
 * arrive off the main thread, so buy only posts a message. The handler, built on the main looper
 * in onCreate, then looks up the price and shows the dialog.
 */
package com.weldedor.app.ui.store;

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
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WholesalerListActivity extends BaseActivity {

    private String productId;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.webview)
    private WebView webView;
    /**
     * Filled by fillData. A buy for an id not in the map looks up null.
     */
    private HashMap<Integer, String> storePrices = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wholesaler_list);
        this.productId = this.getIntent().getStringExtra("product_id");
        // A missing or empty product id closes the activity before the handler is built or any
        // request is sent.
        if (productId == null || productId.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built before initView registers the bridge, and created on the main thread, so dialogs
        // are shown from there.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Code 1 is the only code sent by JsBridge, and any other code is ignored.
                    case 1: {
                        int storeId = msg.arg1;
                        String price = storePrices.get(storeId);
                        DialogHelp.getMessageDialog(
                                WholesalerListActivity.this, price).show();
                        break;
                    }
                }
                return false;
            }
        });
        initView();
        UIHelper.startProcess(this);
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.setTitle("选择批发商");
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        webView.addJavascriptInterface(awi, "App");
        // "App" exposes the shared interface; "JsBridge" exposes this page's buy callback.
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        ApiHttpClient.get("Wholesaler/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(WholesalerListActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    // The HTML is loaded before the prices are parsed, so the page shows even if
                    // parsing fails partway.
                    webView.loadDataWithBaseURL("file:///android_asset/",
                            webData.getHtml(), "text/html", "UTF-8", "");
                    try {
                        fillData(webData.data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(WholesalerListActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    private void fillData(JSONObject data) throws JSONException {
        // Each entry needs an integer store_id and a price string. Entries read before a failing
        // one stay in the map. A repeated id keeps the last price, so ids 7 then 7 with prices "5"
        // and "6" leave 7 mapped to "6".
        JSONArray priceArr = data.getJSONArray("prices");
        for (int i = 0; i < priceArr.length(); i++) {
            JSONObject storePrice = priceArr.getJSONObject(i);
            int storeId = storePrice.getInt("store_id");
            String jsonPrice = storePrice.getString("price");
            storePrices.put(storeId, jsonPrice);
        }
    }

    private Handler handler;

    class JsBridge {

        @JavascriptInterface
        public void buy(int storeId) {

            // Runs on the bridge's thread. The message moves the lookup and the dialog onto the
            // handler's thread.
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = storeId;
            handler.sendMessage(msg);
        }
    }
}
