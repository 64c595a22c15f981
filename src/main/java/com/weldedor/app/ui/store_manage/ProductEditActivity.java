/*
 * Edits one product chosen by the "id" intent extra. Form rows are built from the bundled
 * json/product_fields.json and filled from the MProduct/edit response. The form base class saves
 * them to the id-specific URL that getActionUrl returns. The two switch rows, tagged "rec" and
 * "status", are kept in the items map; their on flags are set from the loaded weight and status
 * fields, and each tap posts only that one field through save. Two menu rows open the price
 * screens and pass the product id as "product_id".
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
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.FormGroupAdapter;
import com.weldedor.app.adapter.SettingMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.model.SettingMenuItem;
import com.weldedor.app.ui.common.FormBaseActivity;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductEditActivity extends FormBaseActivity {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.setting_list)
    private ListView settingListView;
    @ViewInject(R.id.menu_list)
    private ListView menuListView;
    private SettingMenuAdapter settingMenuAdapter;
    /**
     * Switch rows keyed by tag. Insertion order fixes their order in the settings list. The same
     * objects go into the adapter's list, so setting on here shows up after notifyDataSetChanged.
     */
    private LinkedHashMap<String, SettingMenuItem> items;

    /**
     * Product id from the intent. It is reused as the GET parameter, inside the save URL and as
     * the extra for the price screens.
     */
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_edit);

        this.id = getIntent().getExtras().getString("id");
        // getString gives null when the key is absent, and an empty id is refused as well; either
        // case shows a toast and finishes without loading anything.
        if (id != null && !id.equals("")) {
            this.initView();
            this.initData();
        } else {
            Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
            this.finish();
        }

    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("编辑产品");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void initData() {
        // The progress indicator started here is ended in the request's onFinish, which runs after
        // both success and failure.
        UIHelper.startProcess(this);

        String json = StringUtils.getFromAssets(this, "json/product_fields.json");
        // initForm is given the asset JSON before groups is handed to the adapter below.
        this.initForm(json);

        mAdapter = new FormGroupAdapter(this, groups, R.layout.list_cell_formgroup);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a form row passes that row's group and position to the base class's
                // editField.
                FormGroup group = (FormGroup) parent.getAdapter().getItem(position);
                editField(group, position);
            }
        });

        items = new LinkedHashMap<String, SettingMenuItem>();
        items.put("rec", new SettingMenuItem("rec", "推荐", SettingMenuItem.SettingTypes.SWITCH));
        items.put("status", new SettingMenuItem("status", "下架", SettingMenuItem.SettingTypes.SWITCH));

        settingMenuAdapter = new SettingMenuAdapter(this, R.layout.list_cell_setting);
        ArrayList<SettingMenuItem> menuItems = new ArrayList<SettingMenuItem>();
        // Copies the map values, in insertion order, into the list the adapter shows.
        for (Iterator<Map.Entry<String, SettingMenuItem>> iter = items.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry<String, SettingMenuItem> entry = iter.next();
            menuItems.add(entry.getValue());
        }
        settingMenuAdapter.setItems(menuItems);
        settingListView.setAdapter(settingMenuAdapter);
        settingListView.setOnItemClickListener(settingClick);

        ArrayList<MyMenuItem> menus = new ArrayList<MyMenuItem>();
        // Each row carries the activity class that clickMenu opens.
        menus.add(new MyMenuItem(1, "型号价格", PriceEditActivity.class, 0, false));
        menus.add(new MyMenuItem(2, "批发价格", WPriceEditActivity.class, 0, false));
        menuListView.setAdapter(new CommonMenuAdapter(this, menus, R.layout.list_cell_common_menu));
        menuListView.setOnItemClickListener(clickMenu);

        RequestParams params = new RequestParams();
        params.put("id", this.id);

        ApiHttpClient.get("MProduct/edit", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.getInt("status");
                    // A status of 0 means the server refused; its info text is shown and no fields
                    // are filled.
                    if (status == 0) {
                        Toast.makeText(ProductEditActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        // fillData receives the data object as a string, and the same object is
                        // then parsed again to read the switch fields. If data is not a JSON
                        // object, getJSONObject throws, the catch below handles it and the
                        // switches are not updated.
                        fillData(jsonObject.getString("data"));
                        JSONObject datas = jsonObject.getJSONObject("data");

                        if (datas.has("weight")) {
                            int weight = datas.getInt("weight");
                            // Any nonzero weight turns the rec switch on: 100 or 5 gives on, 0
                            // gives off.
                            items.get("rec").on = (weight != 0);
                        }
                        if (datas.has("status")) {
                            int status_code = datas.getInt("status");
                            // The "off shelf" switch is on when the product status is 0
                            items.get("status").on = (status_code == 0);
                        }
                        settingMenuAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected String getActionUrl() {
        // The save target includes the product id, so id 42 gives MProduct/save/id/42. save below
        // posts single switch changes to this same URL.
        return "MProduct/save/id/" + id;
    }

    private AdapterView.OnItemClickListener clickMenu = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyMenuItem item = (MyMenuItem) parent.getAdapter().getItem(position);
            Class clz = item.clz;
            // Rows without a target class do nothing.
            if (clz != null) {
                Intent intent = new Intent();
                intent.putExtra("product_id", ProductEditActivity.this.id);
                intent.setClass(ProductEditActivity.this, clz);
                ProductEditActivity.this.startActivity(intent);
            }
        }
    };

    private AdapterView.OnItemClickListener settingClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingMenuItem item = (SettingMenuItem) parent.getAdapter().getItem(position);
            RequestParams requestParams = new RequestParams();
            // The local switch is flipped and redrawn before the request is sent. save's callbacks
            // only show toasts, so the switch keeps its new state whatever the response.
            switch (item.tag) {
                case "rec":
                    item.on = !item.on;
                    settingMenuAdapter.notifyDataSetChanged();
                    // weight is sent as 100 when rec turns on and 0 when it turns off. This
                    // matches onSuccess, where any nonzero weight means on.
                    requestParams.put("weight", 0);
                    if (item.on) {
                        requestParams.remove("weight");
                        requestParams.put("weight", 100);
                    }
                    save(requestParams);
                    break;
                case "status":
                    item.on = !item.on;
                    settingMenuAdapter.notifyDataSetChanged();
                    // Inverse mapping: turning the switch on sends status 0 and turning it off
                    // sends 1, matching how the loaded status sets the switch.
                    requestParams.put("status", 1);
                    if (item.on) {
                        requestParams.remove("status");
                        requestParams.put("status", 0);
                    }
                    save(requestParams);
                    break;
            }
        }
    };

    /**
     * Posts only the given fields to getActionUrl and reports the outcome with a toast, treating a
     * reply status of 0 as failure. It shows no progress indicator and changes nothing on screen.
     */
    private void save(RequestParams params) {
        ApiHttpClient.post(this.getActionUrl(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject object = new JSONObject(json);
                    int status = object.getInt("status");
                    if (status == 0) {
                        Toast.makeText(ProductEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ProductEditActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ProductEditActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
