/*
 * Shows and edits the store's profile. Field rows are built from the bundled
 * json/store_fields.json and filled from the MStore/index response. The base form class saves them
 * to the URL that getActionUrl returns. The row named "area" is not edited in place: it needs a
 * region value first and then opens AreaListActivity with that value. Results from the address
 * screen copy latitude, longitude and the chosen address into the shared datas object and into the
 * matching group.
 */
package com.weldedor.app.ui.store_manage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.FormGroupAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.ui.common.FormBaseActivity;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreInfoActivity extends FormBaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private ListView listView;
    /**
     * Request code that marks results from the address editor; onActivityResult checks for it.
     */
    private final int REQUEST_CODE_EDIT_ADDRESS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        // No intent extras are read, and the load request below carries no parameters.
        this.initView();
        this.initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("商户资料");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void initData() {
        // Ended in responseHandler.onFinish, which runs on both success and failure.
        UIHelper.startProcess(this);

        String json = StringUtils.getFromAssets(this, "json/store_fields.json");
        this.initForm(json);

        mAdapter = new FormGroupAdapter(this, groups, R.layout.list_cell_formgroup);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FormGroup group = (FormGroup) parent.getAdapter().getItem(position);
                // The area row is routed to editArea; every other row goes to the base class's
                // editField with its position.
                if (group.name.equals("area")) {
                    editArea();
                } else {
                    editField(group, position);
                }
            }
        });

        // responseHandler is a field set when the activity is constructed, so it already exists
        // when this request is made.
        ApiHttpClient.get("MStore/index", responseHandler);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected String getActionUrl() {
        return "MStore/save";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class receives every result first. Only the address code is handled here, and
        // only with RESULT_OK and data present.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.REQUEST_CODE_EDIT_ADDRESS && resultCode == RESULT_OK && data != null) {
            try {
                String name = data.getStringExtra("name");
                String value = data.getStringExtra("value");
                String realValue = data.getStringExtra("real_value");
                String latitude = data.getStringExtra("latitude");
                String longitude = data.getStringExtra("longitude");
                // Missing coordinates become empty strings, so datas receives a value for both
                // keys, which editAddress later reads back.
                latitude = latitude == null ? "" : latitude;
                longitude = longitude == null ? "" : longitude;

                datas.put("latitude", latitude);
                datas.put("longitude", longitude);

                // The name extra must match a key in groupHashMap. That row's display value and
                // real value are replaced, and the list is redrawn.
                FormGroup group = groupHashMap.get(name);
                group.value = value;
                group.realValue = realValue;
                mAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String json = new String(responseBody);
            try {
                JSONObject jsonObject = new JSONObject(json);
                int status = jsonObject.getInt("status");
                if (status == 0) {
                    Toast.makeText(StoreInfoActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                } else {
                    fillData(jsonObject.getString("data"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Toast.makeText(StoreInfoActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFinish() {
            UIHelper.endProcess();
        }
    };

    /**
     * Opens the group's editor class for a result, passing the current address and coordinates. If
     * either coordinate cannot be read, both are sent empty.
     */
    private void editAddress(FormGroup group) {
        String lat;
        String lng;
        try {
            lat = datas.getString("latitude");
            lng = datas.getString("longitude");
        } catch (Exception e) {
            e.printStackTrace();
            lat = "";
            lng = "";
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("address", group.realValue);
        bundle.putString("action", this.getActionUrl());
        bundle.putString("lat", lat);
        bundle.putString("lng", lng);
        intent.putExtras(bundle);
        intent.setClass(this, group.clz);
        startActivityForResult(intent, this.REQUEST_CODE_EDIT_ADDRESS);
    }

    private void editArea() {
        FormGroup areaGroup = groupHashMap.get("region");
        String value = areaGroup.realValue;
        // A region shorter than two characters, including null or empty, blocks the area list; a
        // region of "3", for example, shows the select-region toast.
        if (value != null && value.length() >= 2) {
            Intent intent = new Intent();
            intent.putExtra("region", value);
            intent.putExtra("action", this.getActionUrl());
            intent.setClass(this, AreaListActivity.class);
            // The result comes back under the base class's REQUEST_CODE_EDIT_FIELD rather than the
            // address code, so this class's onActivityResult leaves it to super.
            startActivityForResult(intent, this.REQUEST_CODE_EDIT_FIELD);
        } else {
            Toast.makeText(this, "请先选择所属区域!", Toast.LENGTH_SHORT).show();
        }
    }
}
