/*
 * Loads a paged list of Dt items from the "Activity/index" endpoint into a DtAdapter, filtered by
 * the "owner" and "owner_type" strings from the fragment arguments. initView copies those filters
 * into the shared request params, runs the base view setup, then calls initData. Each initData
 * call adds the current page and sends the request. The shared response handler replaces the list
 * on page 1 and appends on later pages.
 */
package com.weldedor.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.DtAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Dt;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DtListFragment extends BaseListFragment<Dt> {
    /**
     * Kept for the fragment's lifetime so the owner filters set once in initView go with every
     * page request; only "page" is put again on each call.
     */
    RequestParams params = new RequestParams();
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    public void initView(View view) {
        // The fragment must be created with an arguments Bundle holding both "owner" and
        // "owner_type".
        Bundle bundle = getArguments();
        params.put("owner", bundle.getString("owner"));
        params.put("owner_type", bundle.getString("owner_type"));
        super.initView(view);
        initData();
    }

    @Override
    protected ListBaseAdapter<Dt> getListAdapter() {
        return new DtAdapter(getActivity(), R.layout.list_cell_dt);
    }

    @Override
    public void initData() {
        // The page sent is whatever mCurrentPage holds at call time, and the handler reads
        // mCurrentPage again when the response arrives to choose between replacing and appending.
        params.put("page",mCurrentPage);
        ApiHttpClient.get("Activity/index",params,responseHandler);
        Log.w("param",params.toString());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            String json = new String(bytes);
            try {
                JSONObject object = new JSONObject(json);
                // A "status" of 0 in the body counts as a failure: only a toast is shown and the
                // list is left unchanged.
                if(object.getInt("status")==0){
                    Toast.makeText(context,"获取数据失败!",Toast.LENGTH_SHORT).show();
                }else{
                    String dataJson = object.getString("data");
                    ArrayList<Dt> dts = Dt.parseList(dataJson);
                    // 第一页替换数据，之后追加
                    if (mCurrentPage == 1)
                        mAdapter.setData(dts);
                    else
                        mAdapter.addData(dts);
                    // The adapter is refreshed after either branch, and then the error layout and
                    // load-finish step are updated.
                    mAdapter.notifyDataSetChanged();
                    mErrorLayout.setErrorType(4);
                    executeOnLoadFinish();
                }
            } catch (JSONException e) {
                // A malformed body is only logged, so the list keeps its previous contents.
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            Toast.makeText(context,"获取数据失败!",Toast.LENGTH_SHORT).show();
        }
    };
}
