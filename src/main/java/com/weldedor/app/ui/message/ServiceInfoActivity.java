/*
 * Shows details of a service chat partner whose uid arrives as an s_-prefixed extra. Only for such
 * ids does onCreate strip the prefix, inject views and request Im/chatinfo with type service; a
 * missing or other uid finishes the activity at once. On a non-zero status, fillData sets the
 * avatar, name, owner and description and records the store id. Tapping the owner then opens
 * StoreActivity for that store.
 */
package com.weldedor.app.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceInfoActivity extends BaseActivity {

    private String id;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.avatar)
    private ImageView ivAvatar;
    @ViewInject(R.id.name)
    private TextView tvName;
    @ViewInject(R.id.description)
    private TextView tvDescription;
    @ViewInject(R.id.owner)
    private TextView tvOwner;
    private String storeId;
    private BitmapUtils bitmapUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info);
        String uid = getIntent().getStringExtra("uid");
        if(uid != null && uid.startsWith("s_")) {
            // For example, uid s_42 gives id 42.
            this.id = uid.substring(2);
            // BitmapUtils is created before initData because fillData uses it to load the avatar.
            bitmapUtils = new BitmapUtils(this);
            initView();
            initData();
        } else {
            finish();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("详细信息");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvOwner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // storeId stays null until fillData reaches store_id, so taps before the response
                // or after a failed load do nothing.
                if(storeId != null) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", storeId);
                    intent.putExtras(bundle);
                    intent.setClass(ServiceInfoActivity.this, StoreActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void initData() {
        UIHelper.startProcess(ServiceInfoActivity.this);
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("type", "service");
        ApiHttpClient.get("Im/chatinfo", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                // A parse error, including one thrown inside fillData, is only printed; unlike the
                // status 0 and network-failure cases, no toast is shown.
                try {
                    JSONObject obj = new JSONObject(json);
                    int status = obj.getInt("status");
                    if(status == 0) {
                        Toast.makeText(ServiceInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String dataJson = obj.getString("data");
                        fillData(dataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ServiceInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Closes the progress indicator opened at the start of initData on every outcome.
                UIHelper.endProcess();
            }
        });
    }

    private void fillData(String dataJson) throws JSONException {
        JSONObject obj = new JSONObject(dataJson);
        String src = obj.getString("avatar");
        // Relative avatar paths are prefixed with a fixed media host; absolute http or https URLs
        // are used as they are.
        if(!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://media.example:8000" + src;
        }
        bitmapUtils.display(ivAvatar, src);
        // Keys are read in order, so a missing key stops the method with the earlier views already
        // filled. If store_id is missing, storeId stays null and the owner tap does nothing.
        tvName.setText(obj.getString("name"));
        tvOwner.setText(obj.getString("owner_name"));
        storeId = obj.getString("store_id");
        tvDescription.setText(obj.getString("description"));
    }
}
