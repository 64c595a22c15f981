/*
 * Lists stores from the "store/index" endpoint so that a hosting activity can pick one. The
 * activity receives the chosen store through the Callback interface when it implements it. Each
 * load sends only the page number, and page one starts with an empty placeholder Store. A location
 * broadcast registered in onAttach recomputes distances for the loaded stores.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.StoreListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Store;
import com.weldedor.app.util.StringUtils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectFragment extends BaseListFragment<Store>{
	
	private Callback callback;
	
	/**
	 * The callback is kept only when the activity implements Callback; otherwise taps do nothing.
	 * The receiver registered here is removed in onDestroy.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof Callback){
			callback = (Callback)activity;
		}
		activity.registerReceiver(locationReceiver, new IntentFilter("com.soulin123.action.LOCATION_UPDATE"));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(locationReceiver);
	}

	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateDistance((BDLocation) intent.getParcelableExtra("location"));
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_common_list;
	}

	@Override
	public void initView(View view) {
		super.initView(view);
		initData();
	}

	@Override
	protected ListBaseAdapter<Store> getListAdapter() {
		StoreListAdapter adapter = new StoreListAdapter(getActivity(),R.layout.list_cell_store);
		adapter.setShowAd(false);
		return adapter;
	}

	@Override
	public void initData() {
		// A fresh params object is built each call, so only the page number is sent and no filters
		// carry over.
		RequestParams params = new RequestParams();
		mAdapter.setState(1);
		params.put("page",mCurrentPage);
		ApiHttpClient.get("store/index",params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String jsonStr = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int status = jsonObject.getInt("status");
                    if(status==0){
                        Toast.makeText(context, "加载数据失败!", Toast.LENGTH_SHORT).show();
                    }else{
                        ArrayList<Store> store = Store.parseList(jsonObject.getString("data"));
                        // The placeholder is added before the size check, so on page one 9 fetched
                        // stores count as 10 and do not set state 2.
                        if(mCurrentPage == 1){
                            store.add(0,new Store());
                            mAdapter.clear();
                        }
                        if(store.size()<10){
                            mAdapter.setState(2);
                        }
                        mAdapter.addData(store);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "加载数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(context, "加载数据失败!", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
                executeOnLoadFinish();
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
			}
		});
	}
		
	/**
	 * A coordinate of exactly 0.0 marks an unknown location and yields "unknown" instead of a
	 * computed distance.
	 */
	private void updateDistance(BDLocation location) {
		LatLng mMyLocation = new LatLng(location.getLatitude(),location.getLongitude());
		for(int i=0;i<mAdapter.getDataSize();i++){
			Store store = mAdapter.getData().get(i);
			if(store.latitude!=0.0 && store.longitude!=0.0){
				LatLng toLatLng = new LatLng(store.latitude,store.longitude);
				double dis = DistanceUtil.getDistance(mMyLocation, toLatLng);
				store.distance = StringUtils.convertDistance(dis);
			}else{
				store.distance = "未知";
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// No position is skipped, so tapping position 0 on page one passes the empty placeholder
		// Store to the callback.
		if(callback!=null){
			Store selectStore = (Store)parent.getAdapter().getItem(position);
			callback.selectStore(selectStore);
		}
    }
		
	public interface Callback{
		public void selectStore(Store store);
	}
}
