/*
 * Synchronises server-provided cache entries into AppContext's fCache. cache sends the locally
 * stored version. On success it stores the returned version, then base64-decodes each entry under
 * the key "cache_" plus its name, and finally notifies the callback. On network failure it shows a
 * toast and still notifies the callback, so a caller waiting on onCacheFinished hears back in both
 * outcomes. setCallback has to be called before the response arrives for the notification to be
 * seen.
 */
package com.weldedor.app.util;

import android.content.Context;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.api.ApiHttpClient;

import cz.msebera.android.httpclient.Header;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CacheHelper {
    private Context context;
    private Callback callback;

    public CacheHelper(Context context) {
        this.context = context;
    }

    public void cache() {
        // A missing stored version, or any error reading it, is sent as an empty string.
        String version = "";
        try {
            version = AppContext.getInstance().fCache.getAsString("cache_version");
            if (version == null)
                version = "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams();
        params.put("version", version);
        ApiHttpClient.get("Cache/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String str = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    AppContext.getInstance().fCache.put("cache_version", jsonObject.getString("versions"));
                    JSONObject caches = jsonObject.getJSONObject("caches");
                    Iterator<String> keys = caches.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String cacheStr = caches.getString(key);
                        // Entries of zero or one character are skipped, so the previously cached
                        // value under that key stays as it was; for example, a "city" entry is
                        // stored, decoded, as "cache_city".
                        if (cacheStr.length() > 1) {
                            AppContext.getInstance().fCache.put("cache_" + key, StringUtils.base64Decode(cacheStr));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so a malformed reply still ends the caller's
                // wait.
                if (callback != null)
                    callback.onCacheFinished();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "网络连接失败, 请检查网络!", Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onCacheFinished();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onCacheFinished();
    }
}
