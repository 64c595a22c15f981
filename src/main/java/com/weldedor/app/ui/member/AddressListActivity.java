/*
 * Lists the member's delivery addresses from Address/index in an AddressAdapter, with an empty
 * view while the list has no rows. The "mode" extra sets the title and decides whether a tap picks
 * an address; without it mode is 0 and taps do nothing. The list is fetched from onCreate, after
 * initView has set up the adapter that the response fills.
 */
package com.weldedor.app.ui.member;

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
import com.weldedor.app.adapter.AddressAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Address;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's delivery addresses. In mode 2 (MODE_SELECT) a tap returns the chosen address id
 * as the "address_id" extra with RESULT_OK.
 */
public class AddressListActivity extends BaseActivity {
    public static final int MODE_SELECT = 2;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.tv_empty)
    private View tvEmpty;

    private AddressAdapter mAdapter;
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        // Defaults to 0 when the extra is absent, which is the plain viewing mode.
        mode = getIntent().getIntExtra("mode", 0);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle(mode == MODE_SELECT ? "选择收货地址" : "收货地址");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAdapter = new AddressAdapter(this, R.layout.activity_address_list_cell);
        listView.setAdapter(mAdapter);
        // Shown whenever the adapter is empty, including before the first answer arrives.
        listView.setEmptyView(tvEmpty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mode == MODE_SELECT) {
                    // The position indexes the adapter's data directly, since no header rows are
                    // added to this list.
                    Address address = mAdapter.getData().get(position);
                    Intent intent = new Intent();
                    intent.putExtra("address_id", address.id);
                    // The caller reads address_id from the result; leaving by Back or the toolbar
                    // sets no result, so the caller then sees RESULT_CANCELED.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void initData() {
        ApiHttpClient.get("Address/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    // Status 0 carries the server's reason in info; any other status carries the
                    // list as a JSON string under data.
                    if (json.getInt("status") == 0) {
                        Toast.makeText(AddressListActivity.this, json.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        mAdapter.setData(Address.parseList(json.getString("data")));
                        // Needed after setData so the list redraws; an empty list brings the empty
                        // view back.
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // Reached when the body is not JSON or lacks status, info or data.
                    Toast.makeText(AddressListActivity.this, "数据错误", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(AddressListActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
