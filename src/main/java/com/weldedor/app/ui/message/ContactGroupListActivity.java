/*
 * Lists contact groups either for managing them or for picking one, set by the "mode" extra
 * (MODE_MANAGE by default). Groups cached under "contact_groups" in the app cache are shown first,
 * then ContactGroup/index is fetched and both the list and the cache are replaced by its data. The
 * toolbar add action asks for a name and posts it to ContactGroup/save, and a successful save
 * calls initData again to reload. Tapping a group finishes with its id and name as result extras,
 * and a "cur_id" extra marks the matching group with a selected icon.
 */
package com.weldedor.app.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.ContactGroup;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupListActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.listview)
    private ListView listView;

    /**
     * Backs GroupAdapter directly; fillData clears and refills it on each load.
     */
    private ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>();
    private GroupAdapter adapter;
    /**
     * In this class mode only changes the toolbar title.
     */
    private int mode;
    public static final int MODE_MANAGE = 0;
    public static final int MODE_SELECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        mode = getIntent().getIntExtra("mode", MODE_MANAGE);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        String titlle = "选择分组";
        if(mode == MODE_MANAGE)
            titlle = "管理分组";
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle(titlle);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mToolbar.inflateMenu(R.menu.menu_contact_group);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch(menuItem.getItemId()) {
                    case R.id.action_add:
                        DialogHelp.getTextFieldDialog(ContactGroupListActivity.this, "分组名称", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads the text field held statically by DialogHelp; an empty
                                // name sends no request.
                                String name = DialogHelp.etField.getText().toString();
                                if (name.length() < 1)
                                    return;
                                // Groups added from this menu are posted with id "0".
                                save("0", name);
                            }
                        }).show();
                        break;
                }
                return true;
            }
        });
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        // A tap returns the group in either mode.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactGroup group = (ContactGroup) parent.getAdapter().getItem(position);
                returnResult(group);
            }
        });
    }

    @Override
    public void initData() {
        // Cached groups appear before the network reply; a missing cache entry leaves the list
        // empty until then.
        JSONArray groupArr = AppContext.getInstance().mCache.getAsJSONArray("contact_groups");
        if(groupArr != null) {
            try {
                fillData(groupArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ApiHttpClient.get("ContactGroup/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseStr = new String(responseBody);
                try {
                    JSONObject json = new JSONObject(responseStr);
                    if(json.getInt("status") == 0) {
                        Toast.makeText(ContactGroupListActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    fillData(json.getJSONArray("data"));
                    // The cache is written only after fillData parses the array without an
                    // exception.
                    AppContext.getInstance().mCache.put("contact_groups", json.getJSONArray("data"));

                } catch (JSONException e) {
                    Toast.makeText(ContactGroupListActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ContactGroupListActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Also closes the "saving" progress shown by save, because save's success path
                // reloads through this method.
                UIHelper.endProcess();
            }
        });
    }

    private void fillData(JSONArray data) throws JSONException {
        groups.clear();
        // Rows whose id equals "cur_id" get isCurrent, which getView shows as the selected icon.
        String cur = getIntent().getStringExtra("cur_id");
        for(int i = 0; i < data.length(); i ++) {
            ContactGroup group = ContactGroup.parse(data.getString(i));
            // Entries that ContactGroup.parse cannot read (it returns null) are skipped.
            if(group == null) continue;
            if(cur != null && cur.equals(group.id))
                group.isCurrent = true;
            groups.add(group);
        }
        adapter.notifyDataSetChanged();
    }

    private void save(String group_id, String name) {
        RequestParams params = new RequestParams();
        params.put("id", group_id);
        params.put("name", name);
        UIHelper.startProcess(this, "保存中...");
        ApiHttpClient.post("ContactGroup/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    String info = json.getString("info");
                    Toast.makeText(ContactGroupListActivity.this, info, Toast.LENGTH_SHORT).show();
                    // The server's info is toasted either way; a nonzero status reloads the list,
                    // whose onFinish ends the progress, and status 0 ends it here.
                    if (json.getInt("status") != 0) {
                        initData();
                    } else {
                        UIHelper.endProcess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UIHelper.endProcess();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network failure only closes the progress dialog; no message is shown.
                UIHelper.endProcess();
            }
        });
    }

    /**
     * Extras "id" and "name" are what ChatInfoActivity.onActivityResult reads.
     */
    private void returnResult(ContactGroup group) {
        String name = group.name;
        String id = group.id;
        Intent data = new Intent();
        Bundle bun = new Bundle();
        bun.putString("id", id);
        bun.putString("name", name);
        data.putExtras(bun);
        setResult(RESULT_OK, data);
        finish();

    }

    class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Inflates a row and its Holder once, then reuses both for recycled views.
            if (convertView == null) {
                convertView = LayoutInflater.from(ContactGroupListActivity.this).inflate(R.layout.list_cell_contact_group_select, null);
                holder = new Holder();
                holder.ivSelected = (ImageView) convertView.findViewById(R.id.selected);
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            ContactGroup item = groups.get(position);
            holder.name.setText(item.name);
            // Setting GONE in the else branch keeps a recycled row from showing the previous
            // group's selected icon.
            if(item.isCurrent)
                holder.ivSelected.setVisibility(View.VISIBLE);
            else
                holder.ivSelected.setVisibility(View.GONE);

            return convertView;
        }

        class Holder {
            public ImageView ivSelected;
            public TextView name;
        }
    }
}
