/*
 * Shows the signed-in user's shopping cart as an expandable list with one group per store and one
 * child row per cart item, and turns the selected items into an order. initView must run before
 * initData, because the reply handler's fillData writes into the adapter and toolbar that initView
 * sets up. fillData refills the same stores list and goods map that were handed to the adapter,
 * then notifies it. The adapter calls back into del, update and calc through
 * ShoppingCartAdapter.Callback. calc rebuilds selectedGoods, which settlement then reads to build
 * the order payload.
 */
package com.weldedor.app.ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ShoppingCartAdapter;
import com.weldedor.app.adapter.WrapperExpandableListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.SwipeActivity;
import com.weldedor.app.model.CartGoods;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.ui.store.OrderConfirmActivity;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.FloatingGroupExpandableListView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's callback so that row actions (delete, quantity or model change,
 * selection) run their network calls and total updates here.
 */
public class ShoppingCartActivity extends SwipeActivity implements ShoppingCartAdapter.Callback {

    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    @ViewInject(R.id.listview)
    FloatingGroupExpandableListView listView;

    @ViewInject(R.id.amount)
    private TextView tvAmount;

    @ViewInject(R.id.tv_mode)
    private TextView tvMode;

    @ViewInject(R.id.settlement)
    private Button btnSettlement;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    private ShoppingCartAdapter mAdapter;

    /**
     * One map per store, holding only the "id" and "name" keys copied from the server reply; the
     * list index is the adapter's group position.
     */
    private List<HashMap<String, String>> stores = new ArrayList<>();
    /**
     * Cart items keyed by store id; fillData puts an entry for every store id, empty when the
     * store has no products, so lookups in calc never return null.
     */
    private HashMap<String, List<CartGoods>> goods = new HashMap<>();
    /**
     * Rebuilt from scratch on every calc call; settlement refuses to proceed while it is empty.
     */
    private ArrayList<CartGoods> selectedGoods = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_cart);
        // Views and data are set up only when checkLogin passes; otherwise the layout is shown but
        // nothing is injected or loaded.
        if (checkLogin()) {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        super.initView();
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("购物车");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ShoppingCartActivity.this.finish();
            }
        });
        // The adapter must already have its callback and data containers when it is wrapped and
        // attached, so these steps stay before setAdapter.
        mErrorLayout.setErrorType(2);
        mAdapter = new ShoppingCartAdapter(this, R.layout.list_cell_cart_store, R.layout.list_cell_cart_goods);
        mAdapter.setCallback(this);
        mAdapter.setStores(stores);
        mAdapter.setGoods(goods);
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
        listView.setAdapter(wrapperAdapter);

        // Returning true consumes every group click, so users cannot collapse a store; fillData
        // expands all groups after each load.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        // Toggle between normal mode (1) and manage mode (2)
        tvMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getMode() == 2) {
                    mAdapter.setMode(1);
                    tvMode.setText("管理");
                } else {
                    mAdapter.setMode(2);
                    tvMode.setText("完成");
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void initData() {
        // Expects a JSON reply whose "status" is 0 when there is nothing to show; any other status
        // passes the "data" string to fillData.
        ApiHttpClient.get("ShoppingCart/index",  new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(ShoppingCartActivity.this, "没有数据!", Toast.LENGTH_SHORT).show();
                    } else {
                        fillData(object.getString("data"));
                    }
                } catch (JSONException e) {
                    Toast.makeText(ShoppingCartActivity.this, "没有数据!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ShoppingCartActivity.this, "加载失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the error layout is hidden whatever the
                // outcome.
                mErrorLayout.setVisibility(View.GONE);
                executeOnLoadFinish();
            }
        });
    }

    /**
     * Sends only the items selected at the last calc call. Each becomes an object with id (the
     * goods id, not the cart row id), num and model, for example [{"id":..,"num":2,"model":..}].
     * The whole array travels as a string extra named "cart", and this screen closes once the
     * order screen starts.
     */
    public void settlement(View view) {
        if (selectedGoods.size() == 0) {
            Toast.makeText(this, "请选择需要结算的商品!", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray cart = new JSONArray();
        for (CartGoods cartGoods : selectedGoods) {
            JSONObject goods = new JSONObject();
            try {
                goods.put("id",cartGoods.goodsId);
                goods.put("num",cartGoods.num);
                goods.put("model",cartGoods.model);
                cart.put(goods);
            } catch (JSONException e) {
                Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("cart", cart.toString());
        intent.putExtras(bundle);
        intent.setClass(ShoppingCartActivity.this, OrderConfirmActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void del(final int groupPosition, final int childPosition) {
        // The row is looked up before the request, and groupPosition and childPosition are
        // captured then; the same positions are used to remove the row when the reply arrives.
        final CartGoods goods = mAdapter.getChild(groupPosition,childPosition);
        if(goods!=null){
            RequestParams params=new RequestParams();
            params.put("id", goods.id);
            UIHelper.startProcess(this, "处理中...");
            ApiHttpClient.get("ShoppingCart/del", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject object = new JSONObject(new String(responseBody));
                        // The row is removed locally only when the server reports a non-zero
                        // status; failures and unreadable replies leave the list unchanged.
                        if (object.getInt("status") == 0) {
                            Toast.makeText(ShoppingCartActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
                        } else {
                            mAdapter.removeChild(groupPosition,childPosition);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ShoppingCartActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(ShoppingCartActivity.this, "删除失败!", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    // Closes the progress dialog opened before the request on every outcome.
                    UIHelper.endProcess();
                }
            });
        }
    }

    @Override
    public void update(CartGoods goods) {
        RequestParams params=new RequestParams();
        params.put("id", goods.id);
        params.put("model",goods.model);
        params.put("num",goods.num);
        ApiHttpClient.post("ShoppingCart/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    int status=object.getInt("status");
                    if (status == 1) {
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Parses an object with a "stores" array, a "products" object keyed by store id and a "count"
     * value that goes into the toolbar title. The old contents are cleared first, so a failed
     * parse partway through leaves only the stores read so far.
     */
    private void fillData(String json) throws JSONException {
        stores.clear(); goods.clear();
        JSONObject object=new JSONObject(json);
        JSONArray storeArr=object.getJSONArray("stores");
        JSONObject goodsByStore=object.getJSONObject("products");
        String count=object.getString("count");
        mToolbar.setTitle("购物车("+count+")");
        String[] storeFields=new String[]{"id","name"};
        for (int i = 0; i < storeArr.length(); i++) {
            JSONObject storeJson=storeArr.getJSONObject(i);
            HashMap<String, String> store = new HashMap<>();
            for (String key:storeFields) {
                store.put(key,storeJson.getString(key));
            }
            String storeId=store.get("id");
            stores.add(store);
            List<CartGoods> subGoods;
            if(goodsByStore.has(storeId)){
                // The products for a store come as a JSON string that CartGoods.parseList turns
                // into items.
                subGoods=CartGoods.parseList(goodsByStore.getString(storeId));
            }else{
                subGoods = new ArrayList<>();
            }
            goods.put(storeId,subGoods);
        }
        // The adapter is notified before the groups are expanded, so getGroupCount already
        // reflects the new stores.
        mAdapter.notifyDataSetChanged();
        for (int i = 0, groupCount = mAdapter.getGroupCount(); i < groupCount; i++) {
            listView.expandGroup(i);
        }
    }

    @Override
    public void calc() {
        selectedGoods.clear();
        int num = 0;
        double amount = 0;
        for (int i = 0; i < stores.size(); i++) {
            HashMap<String, String> store = stores.get(i);
            List<CartGoods> subGoods = goods.get(store.get("id"));
            for (int j = 0; j < subGoods.size(); j++) {
                CartGoods cartGoods = subGoods.get(j);
                if (cartGoods.selected) {
                    num++;
                    amount += cartGoods.price * cartGoods.num;
                    selectedGoods.add(cartGoods);
                }
            }
        }
        btnSettlement.setText("结算(" + num + ")");
        tvAmount.setText(String.valueOf(amount));
    }
}
