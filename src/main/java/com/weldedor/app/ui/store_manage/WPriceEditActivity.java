/*
 * Edits the wholesale price of one product. The product id must arrive as the product_id intent
 * extra; without it the screen closes at once. initData fetches the current price from
 * MProductWprice/index into the text field. save posts the edited text with the same id to
 * MProductWprice/save and closes the screen when the server answers status 1. Both requests open
 * the UIHelper progress indicator and close it in onFinish.
 */
package com.weldedor.app.ui.store_manage;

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

public class WPriceEditActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.et_wprice)
    private EditText etWprice;

    @ViewInject(R.id.btn_save)
    private Button btnSave;

    /**
     * Set once in onCreate and sent with both the load request and the save request.
     */
    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wprice_edit);

        productId = getIntent().getStringExtra("product_id");

        // Null and empty ids are both refused; finish() does not stop onCreate, so the else branch
        // is what keeps initView and initData from running.
        if (productId == null || productId.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setTitle("批发价管理");

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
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
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        UIHelper.startProcess(this);
        ApiHttpClient.get("MProductWprice/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String info = jsonObject.getString("info");
                    int status = jsonObject.getInt("status");

                    // Status 0 is an error whose info text is shown, and the price field keeps
                    // whatever it held.
                    if (status == 0) {
                        Toast.makeText(WPriceEditActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = jsonObject.getJSONObject("data");
                        fillData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WPriceEditActivity.this, "数据解析失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(WPriceEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * The price goes into the field as text, so the user edits the server's string form directly.
     */
    private void fillData(JSONObject data) throws JSONException {
        String price = data.getString("price");
        etWprice.setText(price);
    }

    private void save() {
        RequestParams params = new RequestParams();
        // The field text is sent as typed; the client does no parsing, so the server decides
        // whether the value is accepted.
        params.put("price", etWprice.getText().toString());
        params.put("product_id", productId);
        UIHelper.startProcess(this, "保存中....");
        ApiHttpClient.post("MProductWprice/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);

                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String info = jsonObject.getString("info");
                    // The server's info message is shown for every reply that parses, whatever its
                    // status.
                    Toast.makeText(WPriceEditActivity.this, info, Toast.LENGTH_SHORT).show();
                    int status = jsonObject.getInt("status");
                    // Only status 1 closes the screen; any other value, such as 0 or 2, keeps the
                    // editor open.
                    if (status == 1) {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WPriceEditActivity.this, "数据解析失败!", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(WPriceEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, closing the indicator that save opened.
                UIHelper.endProcess();
            }
        });
    }
}
