/*
 * Shows the purchase options page for one product, either to buy now or to add to the cart as
 * chosen by the "mode" extra. It requires a "product_id" extra, fetches Product/buy with the id
 * and mode, and loads the returned HTML into a WebView. The page calls JsBridge.buy or
 * JsBridge.add_to_cart with a JSON string; each call posts a Message, and the Handler built on the
 * main thread then either posts the JSON to the cart or opens OrderConfirmActivity with it.
 * Tapping the blank area closes the screen.
 */
package com.weldedor.app.ui.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodsBuyActivity extends Activity {
    @ViewInject(R.id.webview)
    private WebView webView;
    @ViewInject(R.id.blank_view)
    private View blankView;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;
    private Handler handler;
    private String id;
    /**
     * Used when the intent carries no "mode" extra.
     */
    private int mode = MODE_ADD_TO_CART;
    /**
     * Both values are also sent to the server as the "type" parameter.
     */
    public static final int MODE_BUY = 2;
    public static final int MODE_ADD_TO_CART = 1;
    /**
     * Message codes are separate from the MODE constants: msg_buy is 1 while MODE_BUY is 2.
     */
    private final int msg_buy = 1;
    private final int msg_add_to_cart = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_buy);
        mode = getIntent().getIntExtra("mode", MODE_ADD_TO_CART);
        id = getIntent().getStringExtra("product_id");
        // Without a product id the screen closes and no handler or views are set up.
        if (id == null || id.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // Built on the main thread, so buy and addToCart run there even though bridge calls
            // arrive on another thread.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        case msg_buy: {
                            // msg.obj carries the JSON string exactly as the page passed it.
                            String json = (String) msg.obj;
                            buy(json);
                        }
                        break;
                        case msg_add_to_cart: {
                            String json = (String) msg.obj;
                            addToCart(json);
                        }
                        break;
                    }
                    return false;
                }
            });
            initView();
            initData();
        }
    }

    public void initView() {
        ViewUtils.inject(this);
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        webView.addJavascriptInterface(awi, "App");
        // The page reaches buy and add_to_cart through the name "JsBridge".
        webView.addJavascriptInterface(new JsBridge(), "JsBridge");

        blankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsBuyActivity.this.finish();
            }
        });
    }

    public void initData() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        // The mode goes out as "type", so the server can return the page for buying or for the
        // cart.
        params.put("type", mode);
        // The error layout changes to type 2 before the request and back to type 4 in onFinish,
        // after both success and failure.
        mErrorLayout.setErrorType(2);
        ApiHttpClient.get("Product/buy", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                WebData webData = WebData.parse(json);
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(GoodsBuyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(GoodsBuyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                mErrorLayout.setErrorType(4);
            }
        });
    }

    private void fillData(String json) throws JSONException {
    }

    private void addToCart(String json) {
        RequestParams params = new RequestParams();
        // The page's JSON is sent unchanged as a single "data" field.
        params.put("data", json);
        UIHelper.startProcess(this);
        ApiHttpClient.post("ShoppingCart/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The progress is ended here and again in onFinish, where exceptions are ignored.
                UIHelper.endProcess();
                try {
                    JSONObject result = new JSONObject(new String(bytes));
                    // The server's info text is shown for any status; a non-zero status closes
                    // this screen. A reply without "info" goes to the failure toast.
                    String info = result.getString("info");
                    Toast.makeText(GoodsBuyActivity.this, info, Toast.LENGTH_SHORT).show();
                    if (result.getInt("status") != 0) {
                        GoodsBuyActivity.this.finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(GoodsBuyActivity.this, "添加失败!", Toast.LENGTH_SHORT).show();
                    Log.w("json", new String(bytes));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (bytes != null) {
                    Log.w("error", new String(bytes));
                }
                Toast.makeText(GoodsBuyActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                try {
                    UIHelper.endProcess();
                } catch (Exception e) {

                }
            }
        });
    }

    private void buy(String json) {
        // The item is wrapped in a one-element array; if the JSON fails to parse, the array stays
        // empty and the order screen opens with "[]".
        JSONArray cartArr = new JSONArray();
        try {
            JSONObject object = new JSONObject(json);
            cartArr.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.putExtra("cart", cartArr.toString());
        intent.setClass(this, OrderConfirmActivity.class);
        startActivity(intent);
        // Closes this screen so going back from the order confirmation skips it.
        finish();
    }

    /* Js Bridge */
    class JsBridge {
        @JavascriptInterface
        public void buy (String json) {
            Message msg = new Message();
            msg.what = msg_buy;
            msg.obj  = json;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void add_to_cart (String json) {
            Message msg = new Message();
            msg.what = msg_add_to_cart;
            msg.obj  = json;
            handler.sendMessage(msg);
        }
    }
}
