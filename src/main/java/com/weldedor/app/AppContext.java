package com.weldedor.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.loopj.android.http.PersistentCookieStore;
import com.weldedor.app.model.User;
import com.weldedor.app.service.CoreService;
import com.weldedor.app.service.WebSocketClient;

import java.io.File;
import java.util.UUID;

import org.afinal.simplecache.ACache;

/**
 * The application: keeps the login user, the two caches, the cookie store shared with
 * ApiHttpClient and the chat socket client.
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
