/*
 * Confirms an order for the cart string passed in the intent. initData posts the cart to
 * Order/confirm, shows the returned total, keeps the returned address id, and renders the returned
 * HTML in a web view. Page scripts call back through the Context bridge to edit per-item notes or
 * to pick an address. submit posts the cart and the current address id to Order/add, and on
 * success hands the returned order ids to the payment screen. Note edits go through a Handler, so
 * the dialog is built on the main thread.
 */
package com.weldedor.app.ui.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.member.AddressListActivity;
import com.weldedor.app.ui.wallet.OrderPayActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.MyWebView;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderConfirmActivity extends BaseActivity {
    /**
     * Identifies the address picker's answer in onActivityResult.
     */
    private final int REQUEST_CODE_GET_ADDRESS = 1;
    private Handler handler;
    /**
     * Notes keyed by the id the page sends. Values are kept URL-encoded, just as they are pushed
     * to the page, and writeMsg decodes them again to prefill the dialog.
     */
    private HashMap<String, String> msgs = new HashMap<>();

    /**
     * Stays "0" until the confirm response supplies address_id or an address is chosen in the
     * address list. submit sends whatever value this holds.
     */
    private String selectedAddrId = "0";
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.webview)
    private MyWebView webView;
    @ViewInject(R.id.price_count)
    private TextView tvPriceCount;
    /**
     * The raw cart string from the intent, sent unchanged by both the confirm and the add
     * requests.
     */
    private String cart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);
        // The Handler is created in onCreate and so runs on the main thread. Message what 1
        // carries an id string from JsBridge.writeMsg and opens the note dialog for that id.
        // Returning true marks the message as handled.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String id = (String) msg.obj;
                        writeMsg(id);
                        break;
                }
                return true;
            }
        });
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("订单确认");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        AppWebInterface awi = new AppWebInterface(this);
        UIHelper.initX5Webview(webView, this);
        // Page scripts reach these two objects under the names App and Context.
        webView.addJavascriptInterface(awi, "App");
        webView.addJavascriptInterface(new JsBridge(), "Context");

    }

    @Override
    public void initData() {
        UIHelper.startProcess(this);
        RequestParams params = new RequestParams();
        // getExtras() is dereferenced directly, so the intent must carry extras. A missing "cart"
        // value is null, which shows a toast and closes the screen before any request is made.
        cart = this.getIntent().getExtras().getString("cart");
        if (cart == null) {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        params.put("cart", cart);

        ApiHttpClient.post("Order/confirm", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                WebData webData = WebData.parse(json);
                // Status 0 means the server refused the confirm, so its message is shown and the
                // screen closes. Otherwise the data fields fill the header and the HTML becomes
                // the page.
                if (webData.getValidate().getStatus() == 0) {
                    Toast.makeText(OrderConfirmActivity.this, webData.getValidate().getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    fillData(webData.data);
                    webView.loadDataWithBaseURL("file:///android_asset/", webData.getHtml(), "text/html", "UTF-8", "");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The server body is shown in a dialog only when there is one; the toast appears
                // in either case.
                if (responseBody != null) {
                    DialogHelp.getMessageDialog(OrderConfirmActivity.this, new String(responseBody)).show();
                }
                Toast.makeText(OrderConfirmActivity.this, "获取数据失败!002", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // onFinish follows both success and failure, so the progress indicator started at
                // the top is dismissed on both paths.
                UIHelper.endProcess();
            }
        });
    }

    /**
     * price_count is read before address_id. If price_count is missing, getString throws first,
     * and selectedAddrId keeps its previous value.
     */
    private void fillData(JSONObject data) {
        try {
            tvPriceCount.setText(data.getString("price_count"));
            selectedAddrId = data.getString("address_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same cart with whatever selectedAddrId holds now. Status 0 shows the server's info
     * text and keeps the screen open. Any other status reads data as the order id string, passes
     * it to OrderPayActivity under "ids" and closes this screen.
     */
    public void submit(View view) {
        RequestParams params = new RequestParams();
        params.put("cart", cart);
        params.put("address_id", selectedAddrId);

        UIHelper.startProcess(this);
        ApiHttpClient.post("Order/add", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                Log.w("json", json);
                try {
                    JSONObject object = new JSONObject(json);
                    String info = object.getString("info");
                    int status = object.getInt("status");
                    if (status == 0) {
                        Toast.makeText(OrderConfirmActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        String orderIds = object.getString("data");
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("ids", orderIds);
                        intent.putExtras(bundle);
                        intent.setClass(OrderConfirmActivity.this, OrderPayActivity.class);
                        startActivity(intent);
                        finish();
                    }

                } catch (JSONException e) {
                    // This path is reached when the body is not JSON or lacks info, status or
                    // data. Only the generic failure toast is shown.
                    Toast.makeText(OrderConfirmActivity.this, "订单提交失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.w("reslt", responseBody != null ? new String(responseBody) : String.valueOf(error));
                Toast.makeText(OrderConfirmActivity.this, "提交失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the picker replaces the id; backing out keeps the previous one.
        if (requestCode == REQUEST_CODE_GET_ADDRESS && resultCode == RESULT_OK) {
            selectedAddrId = data.getStringExtra("address_id");
        }
    }

    /**
     * Re-runs the whole confirm request. This also resets selectedAddrId from the response and
     * replaces the page.
     */
    public void reload(View view) {
        initData();
    }

    /**
     * Any exception while decoding the stored note is swallowed and leaves the field empty. This
     * covers an id that has no entry yet, since decode is then given null.
     */
    private void writeMsg(final String id) {
        String msg = "";
        try {

            msg = URLDecoder.decode(msgs.get(id), "UTF-8");
        } catch (Exception e) {
        }

        if (msg == null) {
            msg = "";
        }

        // On confirm, the text is read from DialogHelp's shared etField, URL-encoded, stored under
        // the id and pushed to the page. If encoding fails, nothing is stored or sent.
        DialogHelp.getTextFieldDialog(OrderConfirmActivity.this, "输入留言", msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newmsg;
                try {
                    newmsg = URLEncoder.encode(DialogHelp.etField.getText().toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
                msgs.put(id, newmsg);
                // The id is escaped by toJsString. newmsg is already URL-encoded, so it holds only
                // letters, digits and . - * _ + %, and none of these can end the single-quoted
                // literal.
                String js = "javascript:setMsg(" + toJsString(id) + ", '" + newmsg + "')";
                webView.loadUrl(js);
            }
        }).show();
    }

    private static String toJsString(String value) {
        StringBuilder sb = new StringBuilder("'");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c < 128 && Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append("'").toString();
    }

    /**
     * Exposed to the page as Context. writeMsg only posts the id to the handler. selectAddress
     * opens the address list in select mode, and the chosen id comes back through
     * onActivityResult.
     */
    private class JsBridge {
        @JavascriptInterface
        public void writeMsg(String id) {
            Message msg = new Message();
            msg.what = 1;
            msg.obj = id;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void selectAddress() {
            Intent intent = new Intent();
            intent.setClass(OrderConfirmActivity.this, AddressListActivity.class);
            intent.putExtra("mode", AddressListActivity.MODE_SELECT);
            startActivityForResult(intent, REQUEST_CODE_GET_ADDRESS);
        }
    }
}
