/*
 * Lists the areas held in the local cache and posts the tapped one to the server. Only once the
 * server accepts it does the screen hand the pick back to the caller and close. Nothing is fetched
 * here, so an empty cache means an empty list.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the store's area from the server's area list (cache "store_area", rows [value, name]).
 * The choice is saved as field "area" to the form's "action" path and returned like a form
 * field: name, value (area name), real_value (area value).
 */
public class AreaListActivity extends BaseActivity {
    /**
     * Serves both as the post's parameter name and as the "name" extra of the result, so the
     * caller can treat the pick like any other form field.
     */
    private static final String FIELD = "area";

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private ListView listView;

    /**
     * This is the server path the choice is posted to, taken from the launching intent; the caller
     * has to supply it.
     */
    private String action;
    /**
     * These are parallel lists filled from the same rows: values.get(i) is the area value and
     * names.get(i) is the label shown at row i.
     */
    private ArrayList<String> values = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_selecter);
        action = getIntent().getStringExtra("action");
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("选择商圈");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from names, so position indexes both lists; a cached row
                // [5, North] posts area=5.
                save(values.get(position), names.get(position));
            }
        });
    }

    @Override
    public void initData() {
        // Each cached element is itself an array holding the value at index 0 and the label at
        // index 1; a missing cache leaves both lists empty.
        JSONArray areas = AppContext.getInstance().fCache.getAsJSONArray("cache_store_area");
        if (areas != null) {
            for (int i = 0; i < areas.length(); i++) {
                try {
                    JSONArray area = areas.getJSONArray(i);
                    values.add(area.getString(0));
                    names.add(area.getString(1));
                } catch (JSONException e) {
                    // A malformed row is only logged, and the loop moves on to the next one.
                    e.printStackTrace();
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void save(final String value, final String name) {
        RequestParams params = new RequestParams();
        params.put(FIELD, value);
        ApiHttpClient.post(action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject json = new JSONObject(new String(bytes));
                    // A status of 0 means the save was refused: only a toast is shown and the
                    // screen stays open for another pick. Any other status counts as saved.
                    if (json.getInt("status") == 0) {
                        Toast.makeText(AreaListActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AreaListActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                        // For the row [5, North] the result is name=area, value=North,
                        // real_value=5.
                        Intent intent = new Intent();
                        intent.putExtra("name", FIELD);
                        intent.putExtra("value", name);
                        intent.putExtra("real_value", value);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // An unreadable reply is only logged, with no toast, and the screen stays
                    // open.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(AreaListActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
