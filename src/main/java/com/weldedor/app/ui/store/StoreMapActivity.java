/*
 * Shows the stores returned by the server as markers on a map, with a swipeable pager of store
 * cards below it that stays in step with the highlighted marker. onCreate copies optional request
 * parameters from the intent, registers a location broadcast receiver, then sets up the views, the
 * map and the request, in that order. When the response arrives, the parsed list replaces stores,
 * the pager adapter is refreshed, one small marker is drawn per store and the first one is swapped
 * for a large one. Paging calls changeBigMarker, which depends on overlays and stores sharing the
 * same indices.
 */
package com.weldedor.app.ui.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.MapBottomStoreFragment;
import com.weldedor.app.model.Store;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreMapActivity extends BaseActivity {
    @ViewInject(R.id.bmapView)
    private MapView mMapView;
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;
    private StoreViewPagerAdapter adapter;
    /**
     * Replaced as a whole on each successful response. The pager adapter reads it by index, so
     * notifyDataSetChanged must follow any replacement.
     */
    private ArrayList<Store> stores = new ArrayList<>();
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    /**
     * Taken from the map view in initMap. Every marker and camera method draws through it.
     */
    BaiduMap mBaiduMap;
    /**
     * Holds the first location received. Once it is non-null the receiver ignores later
     * broadcasts, so the own-position marker is drawn at most once.
     */
    private BDLocation location;
    private LocationReceiver locationReceiver;
    /**
     * Built in onCreate from the intent's map, then extended with reqtype in initData. It is kept
     * as a field so initData can add to it.
     */
    private RequestParams params;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_map);
        Bundle bundle = this.getIntent().getExtras();
        params = new RequestParams();
        // Without a "params" key the request carries only reqtype. A null map is treated as empty,
        // so no entries are copied.
        if (bundle.containsKey("params")) {
            @SuppressWarnings("unchecked") HashMap<String, String> map = (HashMap<String, String>) bundle.getSerializable("params");
            if (map == null) {
                map = new HashMap<>();
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                String key = entry.getKey(), val = entry.getValue();
                params.put(key, val);
            }
        }

        IntentFilter filter = new IntentFilter();
        // A high priority places this receiver ahead of lower-priority receivers when this action
        // is sent as an ordered broadcast.
        filter.setPriority(1000);
        filter.addAction("com.soulin123.action.LOCATION_UPDATE");
        locationReceiver = new LocationReceiver();
        // Unregistered in onDestroy. The two calls must stay paired.
        registerReceiver(locationReceiver, filter);

        // The order matters. initView injects mMapView, which initMap reads, and the response
        // handler started by initData uses both the adapter and mBaiduMap.
        initView();
        initMap();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("商家地图");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter reads stores lazily through getCount and getItem, so it shows zero pages
        // until a response fills the list.
        adapter = new StoreViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void initMap() {
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //改变地图状态
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(19).build()));
    }

    /**
     * The marker added here is not kept in overlays, so changeBigMarker never touches it. The
     * clear in addOverlays removes it if the store response arrives later.
     */
    private void showMyLocationOnMap(double latitude, double longitude) {
        // 加入一个标记
        LatLng point = new LatLng(latitude, longitude);
        // 构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.drawable.icon_geo);
        // 构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        // 在地图上添加Marker，并显示
        mBaiduMap.addOverlay(option);
    }

    private void goPoint(LatLng latLng) {
        // 将地图中标记(Marker)的中心点位置,移动到屏幕中间
        MapStatusUpdate msu = MapStatusUpdateFactory.newLatLng(latLng);
        // Only the centre changes, so the zoom set in initMap is kept.
        mBaiduMap.animateMapStatus(msu);
    }

    @Override
    public void initData() {
        params.put("reqtype", "map");
        ApiHttpClient.get("Store/index", params, responseHandler);
    }

    /**
     * Parallel to stores: overlays.get(i) is the marker for stores.get(i). Every index lookup in
     * changeBigMarker relies on this.
     */
    private ArrayList<Overlay> overlays = new ArrayList<>();

    private void addOverlays() {
        // Removes every overlay on the map, including the own-location marker.
        mBaiduMap.clear();
        // An empty list draws nothing and skips changeBigMarker, which would otherwise index into
        // empty lists.
        if (stores.size() >= 1) {
            Store store = stores.get(0);
            LatLng center = new LatLng(store.latitude, store.longitude);
            // Centres on the first store, matching the pager's first card.
            goPoint(center);
            for (Store store1 : stores) {
                LatLng point = new LatLng(store1.latitude, store1.longitude);
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_small);
                OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
                Overlay marker = mBaiduMap.addOverlay(option);
                overlays.add(marker);
            }
            // On the first load prevPosition is still 0, so marker 0 is redrawn small and then
            // immediately redrawn large.
            changeBigMarker(0);
        }
    }

    private AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String jsonStr = new String(responseBody);
            try {
                JSONObject object = new JSONObject(jsonStr);
                // A status of 0 means failure. Any other value is read as success and requires a
                // "data" string, which Store.parseList turns into the list.
                if (object.getInt("status") == 0) {
                    Toast.makeText(StoreMapActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } else {
                    String dataJson = object.getString("data");
                    stores = Store.parseList(dataJson);
                    adapter.notifyDataSetChanged();
                    addOverlays();
                    // Putting the pager back on the first card keeps the page and the large marker
                    // at index 0 in agreement. Selecting the page that is already current fires no
                    // onPageSelected, which is why addOverlays highlights index 0 itself.
                    viewPager.setCurrentItem(0);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(StoreMapActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(StoreMapActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Moves the large marker to the store whose card was swiped to.
            changeBigMarker(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Index of the marker currently drawn large. It starts at 0 to match the highlight applied
     * after the first load.
     */
    private int prevPosition = 0;

    // 将上一个选中的标记还原为小图标，并把当前选中的标记换成大图标
    private void changeBigMarker(int position) {
        // The icon is changed by removing the overlay and adding a new one at the same position.
        // For example, paging from 0 to 2 redraws marker 0 small, redraws marker 2 large and sets
        // prevPosition to 2. Both indices must be valid in stores and in overlays.
        Store store;
        Overlay overlay;
        LatLng point;

        store = stores.get(prevPosition);
        overlay = overlays.get(prevPosition);
        overlay.remove();
        point = new LatLng(store.latitude, store.longitude);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_mark_small);
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        overlay = mBaiduMap.addOverlay(option);
        // The replacement is written back so that the next swap removes the marker now on the map,
        // not the one already removed.
        overlays.set(prevPosition, overlay);

        store = stores.get(position);
        overlay = overlays.get(position);
        overlay.remove();
        point = new LatLng(store.latitude, store.longitude);
        bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_marka);
        option = new MarkerOptions().position(point).icon(bitmap);
        overlay = mBaiduMap.addOverlay(option);
        overlays.set(position, overlay);

        // Remembered so the next call knows which marker to shrink.
        prevPosition = position;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
        unregisterReceiver(locationReceiver);
    }

    public class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Only the first broadcast that carries a location is used.
            if (location == null) {
                // The location is read as a Parcelable under "location". If it is absent, location
                // stays null and the next broadcast is tried.
                location = bundle.getParcelable("location");
                if (location != null) {
                    showMyLocationOnMap(location.getLatitude(), location.getLongitude());
                    //当不需要定位图层时关闭定位图层
                    mBaiduMap.setMyLocationEnabled(false);
                }
            }
        }
    }

    /**
     * Creates one MapBottomStoreFragment per store index, with the count taken from the current
     * list.
     */
    public class StoreViewPagerAdapter extends FragmentStatePagerAdapter {
        public StoreViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Store store = stores.get(position);
            return MapBottomStoreFragment.newInstance(store);
        }

        @Override
        public int getCount() {
            return stores.size();
        }
    }
}
