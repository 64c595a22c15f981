/*
 * Lets the user drill down through a region hierarchy one level per tap and records the chosen
 * path. onCreate closes if the form group is missing or does not parse; otherwise it seeds
 * selectedCodes from the comma-separated real_value so the adapter can mark them. Each tap pushes
 * the region onto selectedRegions. It then loads that region's children through Region.getRegions
 * and raises nowLevel, or, at Region.MAX_LEVEL or when there are no children, calls save. save
 * joins the names with spaces and the codes with commas, then posts them or returns them directly.
 * back pops one level and reloads that level's list, or closes when nothing is selected.
 */
package com.weldedor.app.ui.common;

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
import com.weldedor.app.adapter.RegionAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.model.Region;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionSelecterActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.listview)
    private ListView listView;

    private RegionAdapter mAdapter;

    private FormGroup group;

    private String formAciton;
    private String value = "";
    private String realValue = "";

    /**
     * Depth of the list on screen: 0 for the top level, raised on each drill-down and lowered by
     * back.
     */
    private int nowLevel = 0;//当前选择等级
    /**
     * Regions tapped so far, one per level, from the top down.
     */
    private ArrayList<Region> selectedRegions = new ArrayList<>();
    /**
     * Codes from the incoming real_value, given to the adapter to mark earlier choices.
     */
    private ArrayList<String> selectedCodes = new ArrayList<>();
    private boolean isSave = true;
    /**
     * Parent id whose children initData lists; "0" is the top level.
     */
    private String pid = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region_selecter);
        Bundle bundle = getIntent().getExtras();
        if (!bundle.containsKey("formgroup")) {
            finish();
        } else {
            String json = bundle.getString("formgroup");
            group = FormGroup.parse(json);
            if (group == null) {
                finish();
            } else {
                formAciton = bundle.getString("action");
                value = bundle.getString("value");
                realValue = bundle.getString("real_value");
                if (realValue != null) {
                    // For example "11,1101" yields the codes "11" and "1101".
                    String[] codes = realValue.split(",");
                    Collections.addAll(selectedCodes, codes);
                }
                // Without an earlier code string, both the display and code texts start empty.
                if (realValue == null) {
                    realValue = "";
                    value = "";
                }
                if (bundle.containsKey("save")) {
                    isSave = bundle.getBoolean("save");
                }
                initView();
                initData();
            }
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("选择地区");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        listView.setOnItemClickListener(selectRegion);
        mAdapter = new RegionAdapter(this, R.layout.list_cell_region);
        listView.setAdapter(mAdapter);

    }

    private AdapterView.OnItemClickListener selectRegion = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Region region = (Region) parent.getAdapter().getItem(position);
            selectedRegions.add(region);
            // At the deepest level the tap completes the path.
            if (nowLevel == Region.MAX_LEVEL) {//已经是第三级
                save();
            } else {
                ArrayList<Region> regions = Region.getRegions(RegionSelecterActivity.this, region.id);
                // A region with no children also ends the path, even above the deepest level.
                if (regions.size() == 0) {//没有子分类
                    save();
                } else {
                    mAdapter.setRegions(regions);
                    nowLevel++;
                    mAdapter.setNowLevel(nowLevel);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void initData() {
        // Lists the children of pid. This runs at start and again from back after pid has been
        // reset.
        ArrayList<Region> regions = Region.getRegions(RegionSelecterActivity.this, pid);
        mAdapter.setRegions(regions);
        mAdapter.setNowLevel(nowLevel);
        mAdapter.setSelectedCodes(selectedCodes);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Example: picked regions named A and B with codes 1 and 2 build " A B" and ",1,2";
     * substring(1) drops the leading separator, giving "A B" and "1,2". At least one region must
     * be selected.
     */
    private void save() {
        value = "";
        realValue = "";
        for (Region region : selectedRegions) {
            value += " " + region.name;
            realValue += "," + region.code;
        }
        value = value.substring(1);
        realValue = realValue.substring(1);
        if (isSave) {
            RequestParams params = new RequestParams();
            params.put(group.name, realValue);
            ApiHttpClient.post(formAciton, params, saveHandler);
        } else {
            returnResult();
        }
        // The final pick is popped after saving, so if the screen stays open, for instance after a
        // failed save, the path again ends at the parent of the list on screen.
        selectedRegions.remove(selectedRegions.size() - 1);
    }

    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", group.name);
        bundle.putString("value", value);
        bundle.putString("real_value", realValue);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    private AsyncHttpResponseHandler saveHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            String json = new String(bytes);
            try {
                JSONObject jsonObject = new JSONObject(json);
                int status = jsonObject.getInt("status");
                // A status of 0 means failure; any other value returns the result. A body that
                // does not parse as JSON is only logged.
                if (status == 0) {
                    Toast.makeText(RegionSelecterActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(RegionSelecterActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                    returnResult();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            Toast.makeText(RegionSelecterActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Example: for the path [A, B], back pops B, sets pid to A's id, lowers nowLevel by one, and
     * initData lists A's children again.
     */
    private void back() {
        int size = selectedRegions.size();
        if (size > 0) {
            selectedRegions.remove(size - 1);
            size = selectedRegions.size();
            if (size == 0) {
                pid = "0";
            } else {
                Region region = selectedRegions.get(size - 1);
                pid = region.id;
            }
            nowLevel--;
            initData();
        } else {
            finish();
        }
    }
}
