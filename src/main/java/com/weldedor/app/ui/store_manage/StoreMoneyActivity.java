/*
 * Shows the merchant's income: a box with the total amount and a list of figures and links.
 * initView builds four fixed entries whose order matters, because fillData later writes the
 * trading and withdrawn figures into list positions 0 and 1 and tells the adapter to redraw. The
 * data comes from the StoreMoney/index endpoint, wrapped in UIHelper's start and end progress
 * calls. Tapping the amount opens StoreWithdrawActivity for a result, and a RESULT_OK return loads
 * the figures again.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商户收入管理
 */
public class StoreMoneyActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.tv_amount)
    private TextView tvAmount;

    @ViewInject(R.id.opt_list)
    private ListView listView;

    @ViewInject(R.id.amount_box)
    private View amountBox;

    /**
     * Request code for StoreWithdrawActivity, which sets RESULT_OK after a withdrawal request is
     * accepted.
     */
    private final int REQUEST_CODE_WITHDRAW = 1;

    private ArrayList<MyMenuItem> menus = new ArrayList<MyMenuItem>();

    /**
     * Kept as a field so fillData can call notifyDataSetChanged after changing the entries.
     */
    private CommonMenuAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_money);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setTitle("商户收入");

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        amountBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StoreMoneyActivity.this, StoreWithdrawActivity.class);
                startActivityForResult(intent, REQUEST_CODE_WITHDRAW);
            }
        });

        initOpts();
    }

    private void initOpts() {
        // fillData addresses these entries by list position, so reordering them changes which rows
        // receive the trading and withdrawn values.
        menus.add(new MyMenuItem(1, "交易中", null, 0, false, "0.00"));
        menus.add(new MyMenuItem(2, "已提现", null, 0, false, "0.00"));
        menus.add(new MyMenuItem(3, "绑定的银行卡", null, 0, true, ""));
        menus.add(new MyMenuItem(4, "收支明细", null, 0, false, ""));

        adapter = new CommonMenuAdapter(this, menus, R.layout.list_cell_common_menu);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                MyMenuItem item = (MyMenuItem) adapterView.getAdapter().getItem(position);
                Intent intent = new Intent();
                String url;
                // Id 1 has no case, so tapping the trading row does nothing; ids 2 to 4 each open
                // a StoreMoney page in the in-app browser.
                switch (item.id) {
                    case 2:
                        url = String.format(ApiHttpClient.API_URL, "StoreMoney/withdrawlog");
                        WebBrowserActivity.openUrl(StoreMoneyActivity.this, url);
                        break;
                    case 3:
                        url = String.format(ApiHttpClient.API_URL, "StoreMoney/contract");
                        WebBrowserActivity.openUrl(StoreMoneyActivity.this, url);
                        break;
                    case 4:
                        url = String.format(ApiHttpClient.API_URL, "StoreMoney/loglist/type/all");
                        WebBrowserActivity.openUrl(StoreMoneyActivity.this, url);
                        break;
                }
            }
        });
    }

    @Override
    public void initData() {
        // The progress indicator opened here is closed in onFinish, which runs after success or
        // failure.
        UIHelper.startProcess(this);
        ApiHttpClient.get("StoreMoney/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    String info = jsonObject.getString("info");
                    int status = jsonObject.getInt("status");

                    // Status 0 is an error whose info text is shown; any other status carries the
                    // data object.
                    if (status == 0) {
                        Toast.makeText(StoreMoneyActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObject data = jsonObject.getJSONObject("data");
                        fillData(data);
                    }

                } catch (JSONException e) {
                    // A missing key read inside fillData also lands here, and fields set before it
                    // stay set: if trading is absent, the amount box is already updated but the
                    // rows are not.
                    Toast.makeText(StoreMoneyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(StoreMoneyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    /**
     * For example, data with amount "120.00", trading "20.00" and withdrawed "100.00" puts 120.00
     * in the amount box and 20.00 and 100.00 on the first two rows.
     */
    private void fillData(JSONObject data) throws JSONException {
        String amount = data.getString("amount");
        tvAmount.setText(amount);
        menus.get(0).info = data.getString("trading");
        menus.get(1).info = data.getString("withdrawed");
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return reloads, so backing out of the withdraw screen leaves the
        // figures as they were.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_WITHDRAW:
                    initData();
                    break;
            }
        }
    }
}
