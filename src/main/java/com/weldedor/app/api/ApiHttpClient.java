/*
 * Routes every request through one shared AsyncHttpClient, built lazily with the application's
 * cookie store and user agent. get and post resolve a relative path against API_URL, while
 * getDirect sends an absolute URL as given.
 */
package com.weldedor.app.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;

/**
 * Static facade over the async-http client. Paths are relative to API_URL; the session cookie
 * lives in AppContext's cookie store.
 */
public class ApiHttpClient {

    public static final String API_URL = "http://www.shop.example:8000/index.php/Api/%s";
    public static final String MOBILE_URL = "http://www.shop.example:8000/index.php/Mobile/%s";

    private static AsyncHttpClient client;
    private static AppContext clientApp;

    private static AsyncHttpClient getClient() {
        AppContext app = AppContext.getInstance();
        // The client is rebuilt whenever AppContext.getInstance() returns a different application
        // object than the one it was built with, so its cookie store belongs to the current
        // application.
        if (client == null || clientApp != app) {
            client = new AsyncHttpClient();
            client.setCookieStore(app.getCookieStore());
            client.setUserAgent(ApiClientHelper.getUserAgent(app));
            clientApp = app;
        }
        return client;
    }

    public static String getAbsoluteApiUrl(String path) {
        // A leading slash is dropped before the path fills the %s of API_URL, so "/goods/list" and
        // "goods/list" give the same URL.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        return String.format(API_URL, path);
    }

    public static void get(String path, AsyncHttpResponseHandler handler) {
        getClient().get(getAbsoluteApiUrl(path), handler);
    }

    public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().get(getAbsoluteApiUrl(path), params, handler);
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler) {
        getClient().post(getAbsoluteApiUrl(path), params, handler);
    }

    public static void getDirect(String url, AsyncHttpResponseHandler handler) {
        getClient().get(url, handler);
    }
}
