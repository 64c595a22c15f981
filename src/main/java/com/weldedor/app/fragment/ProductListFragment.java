/*
 * Shows a paged grid of products. setArgs supplies optional "keyword" and "cid" filters, which
 * must be set before initView runs, because initView resets mCurrentPage to 1 and calls initData
 * at once. initData requests "Product/index" for the current page. Page 1 replaces the adapter's
 * data and later pages append; a short page marks the adapter state, and the footer layout is
 * chosen by item count. Tapping any cell but the last opens ProductActivity for that product.
 */
package com.weldedor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ProductAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Product;
import com.weldedor.app.ui.store.ProductActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends BaseListFragment<Product> {
    private int storeAuth;
    /**
     * Empty by default, so without setArgs the request carries only the page number.
     */
    private Bundle args = new Bundle();
    private Handler handler;

    public ProductListFragment() {
        // isGridView is an inherited flag, set here in the constructor before any view setup.
        isGridView = true;
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                }
                return false;
            }
        });
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_product_list;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        // Starting at page 1 makes the first response replace, not append to, the adapter data.
        mCurrentPage = 1;
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        initData();
    }

    @Override
    protected ListBaseAdapter<Product> getListAdapter() {
        ProductAdapter adapter = new ProductAdapter(context, R.layout.grid_cell_product);
        adapter.layout = mListView;
        return adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last adapter position is excluded, so tapping it never starts ProductActivity.
        if (position != parent.getAdapter().getCount() - 1) {
            Product product = (Product) parent.getAdapter().getItem(position);
            Intent intent = new Intent();
            intent.putExtra("id", product.id);
            intent.setClass(context, ProductActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        if (args.containsKey("keyword")) {
            params.put("keyword", args.getString("keyword"));
        }
        if (args.containsKey("cid")) {
            params.put("cid", args.getString("cid"));
        }
        params.put("page", mCurrentPage);
        ApiHttpClient.get("Product/index", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JSONObject jresult;
                ArrayList<Product> products;
                try {
                    jresult = new JSONObject(new String(responseBody));
                    String info = jresult.getString("info");
                    int status = jresult.getInt("status");
                    // On status 0 the server's info text is shown as a toast and the list is left
                    // unchanged.
                    if (status == 0) {
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    } else {
                        storeAuth = jresult.getInt("store_auth");
                        String datas = jresult.getString("data");
                        products = Product.parseList(datas);
                        // A page of fewer than 10 products, for example 7, sets adapter state 2; a
                        // full page of 10 leaves the state as it was.
                        if (products.size() < 10) {
                            mAdapter.setState(2);
                        }
                        if (mCurrentPage == 1) {
                            mAdapter.setData(products);
                        } else {
                            mAdapter.addData(products);
                        }
                        // The footer follows the parity of the total count after merging: 9 items
                        // use list_cell_footer and 10 use grid_cell_footer.
                        if (mAdapter.getCount() % 2 == 1) {
                            mAdapter.setFootViewRes(R.layout.list_cell_footer);
                        } else {
                            mAdapter.setFootViewRes(R.layout.grid_cell_footer);
                        }
                        mAdapter.notifyDataSetChanged();
                        mErrorLayout.setErrorType(4);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the error layout gets type 4 and
                // executeOnLoadFinish is called either way.
                mErrorLayout.setErrorType(4);
                executeOnLoadFinish();
                UIHelper.endProcess();
            }
        });
    }
}
