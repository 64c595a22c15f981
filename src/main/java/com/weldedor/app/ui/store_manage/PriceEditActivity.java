/*
 * Lists a product's prices per model, lets a price be edited through a text dialog and saved to
 * the server, and opens an add dialog from the toolbar. initData fetches MProductPrice/index, and
 * fillData turns the returned array into Price objects for the adapter while collecting the
 * distinct attrs into models. PriceEditDialog receives productId and that models list. An edit
 * changes the tapped Price in place, refreshes the list and posts the new value through savePrice.
 */
package com.weldedor.app.ui.store_manage;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.ui.dialog.PriceEditDialog;
import com.weldedor.app.adapter.PriceAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Price;
import com.weldedor.app.util.DialogHelp;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceEditActivity extends BaseActivity {

    @ViewInject(R.id.price_list)
    private ListView priceList;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    private PriceAdapter mAdapter;
    private String productId;
    /**
     * Distinct attrs values from the loaded prices, handed to the add dialog. Nothing in this
     * class clears the list.
     */
    private ArrayList<String> models = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_price_edit);

        productId = getIntent().getStringExtra("product_id");
        // A missing or empty product_id ends the screen with a toast before any view is built or
        // request made.
        if (productId == null || productId.equals("")) {
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
            this.finish();
        } else {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("价格管理");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PriceEditActivity.this.finish();
            }
        });
        mToolbar.inflateMenu(R.menu.mstore_article);
        // Every menu item opens the add dialog, because no item id is checked.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                new PriceEditDialog(PriceEditActivity.this, productId, models).show();
                return true;
            }
        });
        mAdapter = new PriceAdapter(this, R.layout.list_cell_price);
        priceList.setAdapter(mAdapter);
        priceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the adapter's own item, so the edit below changes the object the list
                // shows.
                final Price price = (Price) parent.getAdapter().getItem(position);
                // 0x2002 is InputType.TYPE_CLASS_NUMBER combined with TYPE_NUMBER_FLAG_DECIMAL.
                // DialogHelp applies it to this dialog's field only.
                DialogHelp.inputType = 0x2002;
                DialogHelp.getTextFieldDialog(PriceEditActivity.this, "输入价格", String.valueOf(price.price),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // etField is the dialog's input field, read through DialogHelp's
                                // static field when the button is tapped.
                                String priceStr = DialogHelp.etField.getText().toString();
                                try {
                                    // Bad input such as "12.a" makes valueOf throw. The toast is
                                    // shown, and the price stays unchanged and unsaved.
                                    price.price = Double.valueOf(priceStr);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(PriceEditActivity.this, "价格格式错误!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                savePrice(price);
                                // The list shows the new price right away, before the save request
                                // answers.
                                mAdapter.notifyDataSetChanged();
                            }
                        }).show();
            }
        });
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        ApiHttpClient.get("MProductPrice/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject jo;
                try {
                    jo = new JSONObject(new String(bytes));
                    int status = jo.getInt("status");
                    // Status 0 counts as failure. Any other value is expected to come with a data
                    // array.
                    if (status == 0) {
                        Toast.makeText(PriceEditActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray data = jo.getJSONArray("data");
                        fillData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(PriceEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Entries for which json2Price returns null are skipped. The adapter's data is replaced, not
     * appended to; each new model (attrs) joins the models the add dialog offers.
     */
    private void fillData(JSONArray arr) throws JSONException {
        ArrayList<Price> prices = new ArrayList<Price>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject priceData = arr.getJSONObject(i);
            Price price = Price.json2Price(priceData);
            if (price != null) {
                prices.add(price);
                if (!models.contains(price.attrs)) {
                    models.add(price.attrs);
                }
            }
        }
        mAdapter.setData(prices);
        mAdapter.notifyDataSetChanged();
    }

    private void savePrice(final Price price) {
        RequestParams params = new RequestParams();
        params.put("product_id", productId);
        params.put("attrs", price.attrs);
        // The price is sent as its Double string form. For example, 12.5 is sent as "12.5".
        params.put("price", String.valueOf(price.price));
        ApiHttpClient.post("MProductPrice/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                JSONObject jo;
                try {
                    jo = new JSONObject(json);
                    // The server's info message is shown whatever the status, so both success and
                    // refusal reach the user through it.
                    String info = jo.getString("info");
                    Toast.makeText(PriceEditActivity.this, info, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(PriceEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
