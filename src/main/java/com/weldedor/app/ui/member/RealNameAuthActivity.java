/*
 * Shows the real-name authentication form and fills it from the server. Fields can be edited only
 * while the returned status is below 1. The field layout is read from a bundled JSON asset and
 * built into groups by FormBaseActivity's initForm. initData then fetches Member/auth, and
 * fillData fills in values and reads the status that gates editing. When the edited id_card field
 * returns, it is shown as pending and the data is reloaded.
 */
package com.weldedor.app.ui.member;

import android.app.Activity;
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
import com.weldedor.app.adapter.FormGroupAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.ui.common.FormBaseActivity;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 *
 *
 */
public class RealNameAuthActivity extends FormBaseActivity {

    @ViewInject(R.id.listview)
    private ListView listView;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_tip)
    private TextView tvTip;
    /**
     * Starting at 1 keeps the form read-only until fillData has read the server's status.
     */
    private int status = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_real_name_auth);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("实名认证");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RealNameAuthActivity.this.finish();
            }
        });
        // The field definitions must be loaded before the adapter is built, because the adapter is
        // given groups.
        String data = StringUtils.getFromAssets(this, "json/realname_auth_fields.json");
        initForm(data);
        mAdapter = new FormGroupAdapter(this, groups, R.layout.list_cell_formgroup);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FormGroup group = (FormGroup) parent.getAdapter().getItem(position);
                // Editing is allowed only while status is 0 or below. Any other value makes taps
                // do nothing.
                if (status <= 0) {
                    editField(group, position);
                }
            }
        });
        // Starts progress before initData runs in onCreate. initData's onFinish ends it.
        UIHelper.startProcess(this);
    }

    @Override
    public void initData() {
        ApiHttpClient.get("Member/auth", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String data = new String(responseBody);
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // This local value is the response envelope's status. It shadows the field,
                    // which fillData sets from the nested data.
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        Toast.makeText(RealNameAuthActivity.this, jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only the "data" member is passed on to fillData.
                        data = jsonObject.getString("data");
                        fillData(data);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RealNameAuthActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(RealNameAuthActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFinish() {
                // Ends the progress indicator started in initView, after either success or
                // failure.
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void fillData(String data) throws JSONException {
        super.fillData(data);
        String info = datas.getString("info");
        status = datas.getInt("status");
        if (status < 1) {
            tvTip.setText(info);
            tvTip.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected String getActionUrl() {
        return "Member/auth";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is handled only for this request code and an OK result. Among the edited
        // fields, only id_card triggers a reload.
        if (requestCode == REQUEST_CODE_EDIT_FIELD && resultCode == Activity.RESULT_OK) {
            String field = data.getStringExtra("name");
            if (field.equals("id_card")) {
                FormGroup group = groupHashMap.get(field);
                // The row shows the pending text immediately. initData then refetches the values
                // and status from the server.
                group.value = "审核中";
                mAdapter.notifyDataSetChanged();
                initData();
            }
        }
    }
}
