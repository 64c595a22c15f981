// Stand-in for the Baidu location SDK (com.baidu.location): LocationClient, reporting only the device's last known Android location.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * start() looks the location up on a background thread and reports one result to the listeners
 * on the main thread: the newest last known location of Android's GPS or network provider
 * (locType TypeGpsLocation / TypeNetWorkLocation, with the Geocoder's address when asked for),
 * or, when the device has none or may not be asked, a result with locType TypeCriteriaException
 * (no fix). With a scan span of 1000 ms or more it locates again that long after each result,
 * until stop().
 */
public class LocationClient {

    private final Context context;
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    private final Runnable again = new Runnable() {
        @Override
        public void run() {
            locateAndReport();
        }
    };

    public void start() {
        started = true;
        locateAndReport();
    }

    private void locateAndReport() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation result = locate();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!started) {
                            return;
                        }
                        for (BDLocationListener listener : new ArrayList<>(listeners)) {
                            listener.onReceiveLocation(result);
                        }
                        if (option.scanSpan >= 1000) {
                            main.postDelayed(again, option.scanSpan);
                        }
                    }
                });
            }
        }, "LocationClient").start();
    }

    public void stop() {
        started = false;
        main.removeCallbacks(again);
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location best = null;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission or no such provider: no fix from it
                }
            }
        }
        if (best == null) {
            return result;
        }
        result.setLatitude(best.getLatitude());
        result.setLongitude(best.getLongitude());
        result.setLocType(LocationManager.GPS_PROVIDER.equals(best.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
        if (option.needAddress && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
                    result.setAddrStr(addresses.get(0).getAddressLine(0));
                }
            } catch (Exception e) {
                // no address for this fix
            }
        }
        return result;
    }
}
