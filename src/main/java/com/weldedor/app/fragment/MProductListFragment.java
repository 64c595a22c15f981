/*
 * Shows a paged product list fetched from the MProduct/index endpoint, filtered by a status taken
 * from the fragment arguments plus a category id and a search keyword that callers can change.
 * initView triggers the first request. setKeyword and setCid update the filter fields and, when
 * asked, call reload, which resets to page 1 and shows a progress indicator before requesting
 * again. Each response either replaces the adapter data (page 1) or appends to it, and tapping a
 * row opens ProductEditActivity with that product's id.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MGoodsListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.Product;
import com.weldedor.app.ui.store_manage.ProductEditActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MProductListFragment extends BaseListFragment<Product> {

    private final int REQUEST_CODE_GET_CONTACT = 101;

    /**
     * Filter values sent with every request. They default to an empty keyword and category "0",
     * and they persist across reloads until setKeyword or setCid replaces them.
     */
    private String keyword = "";
    private String cid = "0";

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        ((ListView) mListView).setDividerHeight(20);
        // Fetches the first page as soon as the views are set up, so the list fills without any
        // caller action.
        initData();
    }

    @Override
    protected ListBaseAdapter<Product> getListAdapter() {
        MGoodsListAdapter adapter = new MGoodsListAdapter(getActivity(), R.layout.list_cell_mproduct);
        // Paging beyond the first page is handled in initData, which appends later pages to what
        // the adapter already holds.
        adapter.hasLoadMore = true;
        return adapter;
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments Bundle.
        String status = getArguments().getString("status");
        params.put("status", status);
        // mCurrentPage is sent as-is, so page 1 fetches the first batch and higher values fetch
        // later batches.
        params.put("page", mCurrentPage);
        params.put("cid", cid);
        params.put("keyword", keyword);
        ApiHttpClient.get("MProduct/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decoded with the platform default charset.
                String responseString = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(responseString);
                    int status = object.getInt("status");
                    // A status of 0 is treated as failure: a toast appears and the current list is
                    // left unchanged.
                    if (status == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String datasJson = object.getString("data");
                        ArrayList<Product> datas = Product.parseList(datasJson);
                        // A batch smaller than 10 switches the adapter to state 2. For example, a
                        // page returning 7 products does this, while a page of exactly 10 does
                        // not.
                        if (datas.size() < 10) {
                            mAdapter.setState(2);
                        }
                        // Page 1 replaces the list, so a reload or a new filter starts fresh.
                        // Later pages append, so page 3 adds its items after those of pages 1 and
                        // 2.
                        if (mCurrentPage == 1) {
                            mAdapter.setData(datas);
                        } else {
                            mAdapter.addData(datas);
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
                // Runs after success or failure alike. The progress shown by reload is therefore
                // dismissed and the base class is told loading has ended, even when parsing threw
                // a JSONException.
                UIHelper.endProcess();
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
                executeOnLoadFinish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last adapter position is skipped, so tapping it opens no edit screen. Every other
        // row opens ProductEditActivity with its product id.
        if (position != mAdapter.getCount() - 1) {
            Product item = (Product) parent.getAdapter().getItem(position);
            Intent data = new Intent();
            data.putExtra("id", item.id);
            data.setClass(getActivity(), ProductEditActivity.class);
            startActivity(data);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_GET_CONTACT:
                    Contact contact = (Contact) data.getSerializableExtra("contact");
                    Toast.makeText(context, "功能开发中", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    break;

                default:
                    break;
            }
        }
    }

    //设置搜索词
    public void setKeyword(String keyword, boolean isReload) {
        // When isReload is false the keyword is only stored and takes effect on the next request.
        this.keyword = keyword;
        if (isReload) {
            reload();
        }
    }

    //设置商品分类
    public void setCid(String cid, boolean isReload) {
        this.cid = cid;
        if (isReload) {
            reload();
        }
    }

    //从第一页重新加载
    public void reload() {
        // The page reset must come before initData, because initData reads mCurrentPage both for
        // the request and to choose between replacing and appending.
        mCurrentPage = 1;
        UIHelper.startProcess(context);
        mAdapter.setState(1);
        initData();
    }
}
