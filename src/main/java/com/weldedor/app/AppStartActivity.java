/*
 * Splash screen that fetches a start image and, at the same time, restores the cached login before
 * moving on. If a "member" JSON is cached, login re-posts the stored phone, decrypted password and
 * token, and that request's onFinish runs cacheData whether it succeeded or not; otherwise
 * cacheData runs at once. cacheData fills the caches through CacheHelper, whose callback opens
 * MainActivity and closes this screen, so the image request may still be pending when the screen
 * leaves.
 */
package com.weldedor.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.util.CacheHelper;
import com.weldedor.app.util.Crypt;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStartActivity extends AppCompatActivity {

    private BitmapUtils bitmapUtils;
    ImageView imageView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_start);
        bitmapUtils = new BitmapUtils(this);
        imageView = (ImageView) findViewById(R.id.image_view);
        ApiHttpClient.get("Index/startimg", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The body is a URL or a server-relative path. Anything under 10 characters, such
                // as an empty body, falls back to the bundled image; a path like "/upload/x.png"
                // gets the fixed server origin prefixed before display.
                String img = new String(bytes);
                if (img.length() < 10) imageView.setImageResource(R.drawable.app_start);
                else {
                    if(!img.startsWith("http://") && !img.startsWith("https://")) img = "http://www.app-server.example:8000" + img;
                    bitmapUtils.display(imageView, img);
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any failure of the image request shows the bundled image.
                imageView.setImageResource(R.drawable.app_start);
            }
        });

        // A cached member marks an earlier login, whose stored credentials are replayed before the
        // data cache is filled.
        JSONObject member = AppContext.getInstance().fCache.getAsJSONObject("member");
        if (member != null) login();
        else cacheData();

    }

    /**
     * Redirection happens only through this callback, so the screen stays until CacheHelper
     * reports completion.
     */
    private void cacheData() {
        CacheHelper cacheHelper = new CacheHelper(this);
        cacheHelper.setCallback(new CacheHelper.Callback() {
            @Override
            public void onCacheFinished() {
                redirectTo();
            }
        });
        cacheHelper.cache();
    }

    /**
     * onCreate calls this only after finding a cached member, so asJSONObject below is non-null on
     * that path.
     */
    private void login() {
        RequestParams requestParams = new RequestParams();
        String phone = AppContext.getInstance().fCache.getAsString("phone");
        requestParams.put("phone", phone);
        byte[] bytePassword = AppContext.getInstance().fCache.getAsBinary("password");
        String password = "";
        try {
            // The password is stored encrypted and decoded with the app id as key; on failure an
            // empty password is sent, as is an empty token below.
            password = Crypt.decode(bytePassword, AppContext.getInstance().getAppId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject asJSONObject = AppContext.getInstance().fCache.getAsJSONObject("member");
        String token = "";
        try {
            token = asJSONObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        requestParams.put("password",password);
        requestParams.put("token", token);

        ApiHttpClient.post("Public/login", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                JSONObject jsonObject = null;
                String s = new String(bytes);
                try {
                    jsonObject = new JSONObject(s);
                    // A nonzero status counts as success: the parsed user becomes the login user,
                    // and the returned data replaces the cached member, refreshing its token for
                    // the next start. A null user or a zero status logs the session out.
                    if (jsonObject.getInt("status") != 0) {
                        User user = User.parse(jsonObject.getString("data"));
                        if(user == null) AppContext.getInstance().logout();
                        else {
                            AppContext.getInstance().setLoginUser(user);
                            AppContext.getInstance().fCache.put("member", jsonObject.getString("data"));
                        }
                    } else {
                        // log as warn
                        AppContext.getInstance().logout();
                        Log.w("login", "fail:" + s);
                    }
                } catch (JSONException e) {
                    Log.w("json", s);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onFinish() {
                cacheData();
            }
        });
    }

    private void redirectTo() {
        Intent intent = new Intent(AppStartActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash, so going back from MainActivity does not return here.
        finish();
    }
}
