/*
 * Shows one store's logo, name, address, distance and zyyw text, and a tap opens the store's
 * detail screen. The store travels as its source JSON in the fragment arguments and is rebuilt in
 * onCreate. A broadcast receiver registered in onAttach listens for location updates, recomputes
 * the distance from the current position to the store with DistanceUtil and refreshes the distance
 * text. It is unregistered in onDestroy.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.model.Store;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.util.StringUtils;

public class MapBottomStoreFragment extends Fragment {

    /**
     * Only srcJson is stored, so the store must already hold its source JSON; onCreate parses it
     * into a new Store.
     */
    public static MapBottomStoreFragment newInstance(Store store) {
        MapBottomStoreFragment fragment = new MapBottomStoreFragment();
        Bundle bundle = new Bundle();
        bundle.putString("store",store.srcJson);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Store store;

    private BitmapUtils bitmapUtils;
    @ViewInject(R.id.logo)
    private ImageView ivLogo;
    @ViewInject(R.id.store_name)
    private TextView tvStoreName;
    @ViewInject(R.id.address)
    private TextView tvAddress;
    @ViewInject(R.id.distance)
    private TextView tvDistance;
    @ViewInject(R.id.zyyw)
    private TextView tvZyyw;
    @ViewInject(R.id.store_info_box)
    private View storeInfoBox;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // onAttach runs before onCreate, so the receiver must exist before it is registered
        locationReceiver = new LocationReceiver();
        IntentFilter intf=new IntentFilter();
        intf.setPriority(1000);
        // Both actions are registered, but onReceive only acts on the location update.
        intf.addAction("com.soulin123.action.LOCATION_UPDATE");
        intf.addAction("com.soulin123.action.STORE_PARAMS_UPDATE");
        // Registered on the activity, so onDestroy unregisters it from that same activity.
        activity.registerReceiver(locationReceiver,intf);
        bitmapUtils = new BitmapUtils(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are only present when the fragment was built through newInstance.
        String s = getArguments().getString("store");
        store = new Store();
        store.setDatas(s);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_bottom_store, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        ViewUtils.inject(this, view);
        String logo = store.logo;
        // Relative logo paths get the shop host prepended, while absolute http or https URLs are
        // used as is; e.g. "/img/a.png" becomes the host followed by "/img/a.png".
        if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
            logo = "http://www.shop.example:8000" + logo;
        }
        bitmapUtils.display(ivLogo, logo);
        tvStoreName.setText(store.name);
        tvAddress.setText(store.address);
        // Shows the distance stored in the JSON until the first location broadcast replaces it.
        tvDistance.setText(store.distance);
        tvZyyw.setText(store.zyyw);

        storeInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("id", store.id);
                intent.putExtras(bundle);
                intent.setClass(getActivity(), StoreActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Latest position received from the location broadcast.
     */
    private BDLocation location;
    private LocationReceiver locationReceiver;
    public class LocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle=intent.getExtras();
            if (intent.getAction().equals("com.soulin123.action.LOCATION_UPDATE")) {
                // The extras must hold a BDLocation parcelable under "location".
                location = bundle.getParcelable("location");
                LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                LatLng storeLatLng = new LatLng(store.latitude, store.longitude);
                double dis = DistanceUtil.getDistance(myLatLng, storeLatLng);
                // The computed distance is turned into display text, stored back on the store and
                // shown.
                store.distance = StringUtils.convertDistance(dis);
                tvDistance.setText(store.distance);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is ignored so teardown continues.
        try {
            getActivity().unregisterReceiver(locationReceiver);
        } catch (Exception e){}

    }
}
