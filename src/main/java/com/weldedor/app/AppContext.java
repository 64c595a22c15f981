package com.weldedor.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.loopj.android.http.PersistentCookieStore;
import com.weldedor.app.model.User;
import com.weldedor.app.service.CoreService;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.service.WebSocketClient;

import java.io.File;
import java.util.UUID;

import org.afinal.simplecache.ACache;

/**
 * The application: keeps the login user, the two caches, the cookie store shared with
 * ApiHttpClient and the chat socket client, and broadcasts each location fix
 * (ServiceConstants.BDMAP_ACTION_LOCATION_UPDATE, extra "location") for the store screens.
 */
public class AppContext extends Application {

    private static AppContext instance;

    /** Kept in filesDir: survives cache cleaning. */
    public ACache fCache;
    /** Kept in cacheDir. */
    public ACache mCache;
    /** Set by CoreService. */
    public WebSocketClient webSocketClient;

    private User loginUser;
    private PersistentCookieStore cookieStore;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        fCache = ACache.get(new File(getFilesDir(), "fcache"));
        mCache = ACache.get(new File(getCacheDir(), "mcache"));
        startLocation();
    }

    /** Locates every 5 s, so a screen opened later still gets a fix. */
    private void startLocation() {
        LocationClient locationClient = new LocationClient(this);
        LocationClientOption option = new LocationClientOption();
        option.setScanSpan(5000);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                int type = location.getLocType();
                if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation
                        || type == BDLocation.TypeOffLineLocation) {
                    Intent intent = new Intent(ServiceConstants.BDMAP_ACTION_LOCATION_UPDATE);
                    intent.putExtra("location", location);
                    sendBroadcast(intent);
                }
            }
        });
        locationClient.start();
    }

    public static AppContext getInstance() {
        return instance;
    }

    public User getLoginUser() {
        return loginUser;
    }

    /** Every sign-in passes here, so the chat connection (CoreService) starts with it. */
    public void setLoginUser(User user) {
        this.loginUser = user;
        startService(new Intent(this, CoreService.class));
    }

    public boolean isLogin() {
        return loginUser != null;
    }

    public void logout() {
        loginUser = null;
        for (String key : new String[]{"member", "password"}) {
            File file = fCache.file(key);
            if (file != null) {
                file.delete();
            }
        }
        getCookieStore().clear();
        if (webSocketClient != null) {
            webSocketClient.close();
        }
    }

    /**
     * Generated once and kept in fCache, so it stays the same across restarts (it is the key of
     * the stored password).
     */
    public String getAppId() {
        String appId = fCache.getAsString("app_id");
        if (appId == null) {
            appId = UUID.randomUUID().toString();
            fCache.put("app_id", appId);
        }
        return appId;
    }

    public PersistentCookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore(this);
        }
        return cookieStore;
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }
}
