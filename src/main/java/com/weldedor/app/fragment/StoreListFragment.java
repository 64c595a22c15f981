/*
 * Shows a paged, filterable list of stores fetched from the "store/index" endpoint, with four
 * drop-down popups for area, category, sort order and attributes above the list. The shared
 * RequestParams object holds every active filter. Each popup selection or params broadcast writes
 * into it, resets to page one and calls initData, whose handler fills the adapter. On page one it
 * also inserts a placeholder row for the ad header and caches the returned ads. The filter choices
 * come from lists already stored in fCache. A registered receiver also merges outside parameter
 * updates into the same params and recomputes store distances when a location broadcast arrives.
 */
package com.weldedor.app.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.StoreAttrAdapter;
import com.weldedor.app.adapter.StoreListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.CommonCategory;
import com.weldedor.app.model.Store;
import com.weldedor.app.model.StoreAttr;
import com.weldedor.app.model.VideoCate;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.ui.store.StoreGroupActivity;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListFragment extends BaseListFragment<Store>{
	
	/**
	 * Holds every active query value (keyword, type, cid, area, sort, attrs, page) across reloads,
	 * so each new filter is added to the earlier ones instead of replacing them.
	 */
	private RequestParams params = new RequestParams();
	
	@ViewInject(R.id.option_area) private TextView tvOptionArea;
	@ViewInject(R.id.option_cate) private TextView tvOptionCate;
	@ViewInject(R.id.option_sort) private TextView tvOptionSort;
	@ViewInject(R.id.option_attr) private TextView tvOptionAttr;
	@ViewInject(R.id.filter_box) 	private View filterBox;
	
	private PopupWindow popupAttr;
	private PopupWindow popupCate;
	private PopupWindow popupArea;
	private PopupWindow popupSort;
	
	private StoreAttrAdapter attrAdapter;

	/**
	 * mCache receives the ad array from page-one responses, while fCache is read for the area,
	 * sort, category and attribute lists that build the popups.
	 */
	private ACache mCache;
	private ACache fCache;
	private String oldCid = "0";
	
	/**
	 * Category whose attribute list is shown in the attribute grid; updateAttrs reads it as the
	 * key suffix, so it must be set before that call.
	 */
	private String topCid = "0";
	private ArrayList<CommonCategory> topCates = new ArrayList<CommonCategory>();
	private ArrayList<CommonCategory> subCates = new ArrayList<CommonCategory>();
	private String selectedId = "";
	
	/**
	 * Selected attribute ids keyed by themselves, so picking the same attribute twice leaves one
	 * entry.
	 */
	private HashMap<String,String> attrs = new HashMap<String,String>();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_store_list;
	}

	/**
	 * The receiver is registered on the attaching context here and unregistered through
	 * getActivity in onDestroy, so the two calls must stay paired or the receiver leaks. Priority
	 * 1000 is applied to the filter before registering.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1000);
		filter.addAction("com.soulin123.action.STORE_PARAMS_UPDATE");
		filter.addAction("com.soulin123.action.LOCATION_UPDATE");
		context.registerReceiver(storeUpdateReceiver, filter);
		mCache = AppContext.getInstance().mCache;
		fCache = AppContext.getInstance().fCache;
	}

	@Override
	public void initView(View view) {
		super.initView(view);
		ViewUtils.inject(this, view);

		// Keyword and type from the fragment arguments go into params before the first load.
		Bundle bundle = getArguments();
		if(bundle!=null && bundle.containsKey("keyword")){
			params.put("keyword", bundle.getString("keyword"));
		}
		if(bundle!=null && bundle.containsKey("type")){
			params.put("type", bundle.getString("type"));
		}
		// The category comes from the hosting MainActivity, so this fragment assumes it is hosted
		// by that activity.
		String cid = ((MainActivity) getActivity()).videoCate.id;
		params.put("cid", cid);

		// A category other than oldCid empties the current list and shows the error layout until
		// the new data arrives.
		if(!cid.equals(oldCid)) {
			mAdapter.clear();
			mErrorLayout.setVisibility(View.VISIBLE);
		}
		// All four popups are built before the click listeners below can open them; initPopupAttr
		// also creates attrAdapter, which updateAttrs needs.
		initPopupArea();
		initPopupCate();
		initPopupSort();
		initPopupAttr();
		VideoCate videoCate = ((MainActivity) getActivity()).videoCate;
		String keyword = ((MainActivity)getActivity()).storeKeyword;
		// A store keyword held by MainActivity overrides any keyword taken from the arguments.
		if(keyword!=null){
			params.put("keyword",keyword);
		}
		tvOptionCate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupCate.showAsDropDown(filterBox);
			}
		});
		tvOptionArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupArea.showAsDropDown(filterBox);
			}
		});
		
		tvOptionSort.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupSort.showAsDropDown(filterBox);
			}
		});
		
		tvOptionAttr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupAttr.showAsDropDown(filterBox);
			}
		});
		
		String catename = ((MainActivity)getActivity()).videoCate.name;
		// The category button keeps its default label when the category name is empty.
		if(catename.length()>0){
			tvOptionCate.setText(catename);
		}
		initData();
	}

	@Override
	protected ListBaseAdapter<Store> getListAdapter() {
		StoreListAdapter adapter = new StoreListAdapter(getActivity(),R.layout.list_cell_store);
		adapter.setShowAd(true);
		return adapter;
	}

	/**
	 * Loads the page in mCurrentPage with the current params. Callers that change filters set
	 * mCurrentPage to 1 first, so the response replaces the list instead of appending.
	 */
	@Override
	public void initData() {
		// State 1 is set for the duration of the request; a short page below switches it to 2.
		mAdapter.setState(1);
		params.put("page",mCurrentPage);
		ApiHttpClient.get("store/index",params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String jsonStr = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    int status = jsonObject.getInt("status");
                    // A status of 0 leaves the list unchanged and shows a "failed to load data"
                    // toast.
                    if(status==0){
                        Toast.makeText(context, "加载数据失败!", Toast.LENGTH_SHORT).show();
                    }else{
                        // Ads are cached only from the first page, under "store_list_ad".
                        if(jsonObject.has("ads") && mCurrentPage==1){
                            JSONArray ads = jsonObject.getJSONArray("ads");
                            mCache.put("store_list_ad", ads);
                        }
                        ArrayList<Store> store = Store.parseList(jsonObject.getString("data"));
                        // The size check runs before the placeholder is added, so a first page of
                        // 9 stores sets state 2 and further pages stop.
                        if(store.size()<10){
                            mAdapter.setState(2);
                        }
                        // Page one clears the old rows and puts an empty Store at index 0 to stand
                        // for the ad header; later pages are only appended.
                        if(mCurrentPage == 1){
                            // placeholder item for the ad header
                            store.add(0,new Store());
                            mAdapter.clear();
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

			// Runs after both success and failure, so the error layout is hidden, mState returns
			// to 0 and the progress indicator opened by loadData is closed in either case.
			@Override
			public void onFinish() {
                executeOnLoadFinish();
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
                UIHelper.endProcess();
			}
		});
	}
	
	/**
	 * Shared reload path for filter changes: shows progress, resets to page one, then fetches.
	 */
	private void loadData(){
		UIHelper.startProcess(getActivity());
		mCurrentPage = 1;
		initData();
	}
	
	/**
	 * Recomputes the distance text for every loaded store from the given position and refreshes
	 * the list.
	 */
	private void updateDistance(BDLocation location) {
		LatLng mMyLocation = new LatLng(location.getLatitude(),location.getLongitude());
		for(int i=0;i<mAdapter.getDataSize();i++){
			Store store = mAdapter.getData().get(i);
			// A latitude or longitude of exactly 0.0 is treated as missing, so such stores,
			// including the empty header placeholder, show "unknown".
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
		// Position 0 is the ad placeholder and the last position is also ignored, so only the rows
		// between them open a store.
		if (position == 0 || position == mAdapter.getCount() - 1)
            return;
		
		Store store = (Store) parent.getAdapter().getItem(position);
        Class<?> clz;
        // Group stores open StoreGroupActivity and others open StoreActivity; both receive the
        // store's id and name.
        if(store.isGroup==true){
        	clz = StoreGroupActivity.class;
        }else{
        	clz = StoreActivity.class;
        }
        
        Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("id", store.id);
		bundle.putString("name", store.name);
		intent.putExtras(bundle);
        intent.setClass(getActivity(), clz);
        startActivity(intent);
    }
	
	private OnItemClickListener selectArea = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			@SuppressWarnings("unchecked")
			HashMap<String,String> area = (HashMap<String,String>)parent.getAdapter().getItem(position);
			tvOptionArea.setText(area.get("name"));
			params.put("area", area.get("value"));
			loadData();
			popupArea.dismiss();
		}
	};
	
	private OnItemClickListener selectSort = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			@SuppressWarnings("unchecked")
			HashMap<String,String> sort = (HashMap<String,String>)parent.getAdapter().getItem(position);
			tvOptionSort.setText(sort.get("name"));
			params.put("sort", sort.get("type"));
			loadData();
			popupSort.dismiss();
		}
	};

	private OnItemClickListener selectAttr = new OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			StoreAttr attr = (StoreAttr) parent.getAdapter().getItem(position);
			// The "no limit" entry clears every chosen attribute and resets the label to "filter".
			// Any other entry is added to the selection, and the whole set is passed to
			// StringUtils.implode with a comma. Picking ids 3 and then 5 sends both ids.
			if(attr.name.equals("不限")){
				tvOptionAttr.setText("筛选");
				attrs.clear();
				params.put("attrs","");
			}else{
				tvOptionAttr.setText(attr.name);
				attrs.put(attr.id, attr.id);
				params.put("attrs",StringUtils.implode(",",attrs));
			}
			loadData();
			popupAttr.dismiss();
		}
	};
	
	private void initPopupArea(){
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_store_sort, null);
		popupArea = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupArea.setBackgroundDrawable(new BitmapDrawable());
        popupArea.setFocusable(true);
        popupArea.setOutsideTouchable(true);
        ListView listView = (ListView)contentView.findViewById(R.id.listview);
        // The cached area list is an array of two-element arrays, value first and name second. An
        // entry that fails to parse is skipped rather than stopping the loop.
        JSONArray areaJson = fCache.getAsJSONArray("cache_store_area");
        ArrayList<HashMap<String,String>> sorts = new ArrayList<HashMap<String,String>>();
        for(int i=0;i<areaJson.length();i++){
        	try {
				JSONArray sort = areaJson.getJSONArray(i);
				HashMap<String,String> map = new HashMap<String,String>();
	        	map.put("value", sort.getString(0));
	        	map.put("name", sort.getString(1));
	        	sorts.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), sorts, R.layout.list_popcell_store_sort, new String[]{"name"}, new int[]{R.id.sort_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selectArea);
        View popbg = contentView.findViewById(R.id.popbg);
        popbg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupArea.dismiss();
			}
		});
	}
	
	private void initPopupCate(){
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_store_sort, null);
		popupCate = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
		popupCate.setBackgroundDrawable(new BitmapDrawable());
		popupCate.setOutsideTouchable(true);
		ListView listView = (ListView)contentView.findViewById(R.id.listview);
		// The loop condition stops at once when no category list is cached, leaving the popup
		// empty.
		JSONArray cateJson = fCache.getAsJSONArray("cache_video_category");
		final ArrayList<HashMap<String,String>> cates = new ArrayList<HashMap<String,String>>();
		for(int i=0;cateJson!=null && i<cateJson.length();i++){
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("id", cateJson.optJSONObject(i).optString("id"));
			map.put("name", cateJson.optJSONObject(i).optString("name"));
			cates.add(map);
		}
		listView.setAdapter(new SimpleAdapter(getActivity(), cates, R.layout.list_popcell_store_sort, new String[]{"name"}, new int[]{R.id.sort_name}));
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Changing category drops all chosen attributes, because attribute sets differ per
				// category. It then reloads the attribute grid for the new topCid before fetching
				// page one.
				topCid = cates.get(position).get("id");
				tvOptionCate.setText(cates.get(position).get("name"));
				params.put("cid", topCid);
				attrs.clear();
				params.put("attrs","");
				tvOptionAttr.setText("筛选");
				updateAttrs();
				loadData();
				popupCate.dismiss();
			}
		});
	}

	private void initPopupSort(){
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_store_sort, null);
		popupSort = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupSort.setBackgroundDrawable(new BitmapDrawable());
        popupSort.setFocusable(true);
        popupSort.setOutsideTouchable(true);
        ListView listView = (ListView)contentView.findViewById(R.id.listview);
        // Same layout as the area list: each entry is [type, name], and malformed entries are
        // skipped.
        JSONArray sortjson = fCache.getAsJSONArray("cache_store_sort");
        ArrayList<HashMap<String,String>> sorts = new ArrayList<HashMap<String,String>>();
        for(int i=0;i<sortjson.length();i++){
        	try {
				JSONArray sort = sortjson.getJSONArray(i);
				HashMap<String,String> map = new HashMap<String,String>();
	        	map.put("type", sort.getString(0));
	        	map.put("name", sort.getString(1));
	        	sorts.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), sorts, R.layout.list_popcell_store_sort, new String[]{"name"}, new int[]{R.id.sort_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selectSort);
        View popbg = contentView.findViewById(R.id.popbg);
        popbg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupSort.dismiss();
			}
		});
	}
	
	private void initPopupAttr(){
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_store_attr, null);
		popupAttr = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,true);
        popupAttr.setBackgroundDrawable(new BitmapDrawable());
        popupAttr.setFocusable(true);
        popupAttr.setOutsideTouchable(true);
        GridView gridView = (GridView)contentView.findViewById(R.id.attr_grid);
        // The adapter is created before updateAttrs runs, because updateAttrs writes straight into
        // it.
        attrAdapter = new StoreAttrAdapter(getActivity(), R.layout.grid_cell_store_attr);
        updateAttrs();        
        gridView.setAdapter(attrAdapter);
        gridView.setOnItemClickListener(selectAttr);
        View popbg = contentView.findViewById(R.id.popbg);
        popbg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupAttr.dismiss();
			}
		});
	}
	
	
	/**
	 * Looks up the attribute list for topCid under the key "c" plus the id, so topCid "12" reads
	 * "c12". A missing key throws JSONException, which is caught, so the grid is given an empty
	 * list.
	 */
	private void updateAttrs(){
		JSONObject attrJson = fCache.getAsJSONObject("cache_store_attr");
		ArrayList<StoreAttr> attrs = new ArrayList<StoreAttr>();
		if(attrJson!=null){
			String key = "c" + topCid;
			try {
				String json = attrJson.getString(key);
				attrs = StoreAttr.parseList(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		attrAdapter.setAttrs(attrs);
		attrAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(storeUpdateReceiver); 
	}
	
	private StoreUpdateReceiver storeUpdateReceiver = new StoreUpdateReceiver();

    /**
     * Handles both registered actions. A params update is merged into params, overwriting keys
     * that already exist, and then page one is reloaded. A location update only refreshes
     * distances.
     */
    private class StoreUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if(intent.getAction().equals("com.soulin123.action.STORE_PARAMS_UPDATE")){
				@SuppressWarnings("unchecked")
				HashMap<String, String> map = (HashMap<String, String>) bundle.getSerializable("params");
				// A broadcast without a params map is ignored and causes no reload.
				if(map!=null){
					for (Map.Entry<String, String> entry : map.entrySet()) {
					    String key = entry.getKey();
					    String val = entry.getValue();		    
						params.put(key,val);
					}
					UIHelper.startProcess(getActivity());
					mCurrentPage = 1;
					initData();
				}
			}else if(intent.getAction().equals("com.soulin123.action.LOCATION_UPDATE")){
				updateDistance((BDLocation) bundle.getParcelable("location"));
			}
		}
		
	}
	

}
