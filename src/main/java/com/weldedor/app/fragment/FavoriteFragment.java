/*
 * Shows the user's favorites of one type, loaded page by page from "Favorite/index", and opens the
 * matching store, goods or product screen when an item is tapped. initView builds the base list,
 * injects annotated views and calls initData. Each initData call reads the "type" argument, adds
 * the current page to the shared params and sends the request. On success the adapter is cleared
 * for page 1 and the new items are appended. onFinish then hides the error layout, resets mState
 * and reports that loading has finished.
 */
package com.weldedor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.FavoriteAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Favorite;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.ui.store.ProductActivity;
import com.weldedor.app.ui.store.StoreActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏，按收藏类型加载
 * 
 */
public class FavoriteFragment extends BaseListFragment<Favorite> {
    /**
     * Reused for every request; "type" and "page" are put again on each initData call.
     */
    private RequestParams params = new RequestParams();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        initData();
    }

    @Override
    protected ListBaseAdapter<Favorite> getListAdapter() {
        return new FavoriteAdapter(getActivity(), R.layout.list_cell_favorite);
    }

    @Override
    public void initData() {
        Bundle bundle = getArguments();
        // The arguments Bundle must hold "type"; it is read again on every page load, not only the
        // first.
        params.put("type", bundle.getString("type"));
        params.put("page", mCurrentPage);
        ApiHttpClient.get("Favorite/index", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String json = new String(bytes);

                        try {
                            JSONObject object = new JSONObject(json);
                            // A "status" of 0 is treated as a failure: a toast is shown and the
                            // adapter is left untouched.
                            if (object.getInt("status") == 0) {
                                Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                String dataJson = object.getString("data");
                                ArrayList<Favorite> datas = Favorite
                                        .parseList(dataJson);

                                // 不足一页，不再加载更多
                                if (datas.size() < 10)
                                    mAdapter.setState(2);
                                // Page 1 clears old items first, so a refresh replaces the list;
                                // later pages are appended. Example: page 1 returns 10 items, the
                                // list shows 10 and the state is not changed; page 2 returns 4,
                                // the list shows 14 and the state is set to 2.
                                if (mCurrentPage == 1) {
                                    mAdapter.clear();
                                }
                                mAdapter.addData(datas);
                                mAdapter.notifyDataSetChanged();

                            }
                        } catch (JSONException e) {
                            // Bad JSON is only logged; the catch keeps the exception inside
                            // onSuccess, so onFinish still runs afterwards.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers,
                            byte[] bytes, Throwable throwable) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                                .show();
                    }

                    // The HTTP client calls onFinish after both success and failure, so the error
                    // layout is hidden and the load-finish step runs in either case.
                    @Override
                    public void onFinish() {
                        mErrorLayout.setVisibility(View.GONE);
                        mState = 0;
                        executeOnLoadFinish();
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Favorite favorite = (Favorite) parent.getAdapter().getItem(position);
        Intent intent = new Intent();
        // Every target activity receives the favorite's dataId under the "id" extra.
        intent.putExtra("id", favorite.dataId);
        switch (favorite.type) {
        case "store":
            intent.setClass(getActivity(), StoreActivity.class);
            break;
        case "goods":
            intent.setClass(getActivity(), GoodsActivity.class);
            break;
        case "product":
            intent.setClass(getActivity(), ProductActivity.class);
            break;
        // A type other than store, goods or product returns without starting any activity.
        default:
            return;
        }
        startActivity(intent);
    }
}
