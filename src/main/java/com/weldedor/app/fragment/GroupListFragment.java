/*
 * Shows the logged-in user's contact groups in an ExpandableListView whose groups stay expanded,
 * and opens a chat when a contact is tapped. initData first draws any JSON cached under "groups_"
 * plus the user id. It then requests "Group/index" and, on success, redraws from the fresh "data"
 * and writes that data back to the cache. fillData rebuilds, in place, the cates list and groups
 * map that initView handed to the ContactAdapter. For that reason onAttach (cache) and initView
 * (adapter and list view) must run before any data is loaded. onActivityResult handles the
 * add-group request by asking for a name and passing it to ContactHelper with the returned
 * contacts JSON.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ContactAdapter;
import com.weldedor.app.adapter.WrapperExpandableListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.ContactGroup;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ContactHelper;
import com.weldedor.app.util.DialogHelp;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组列表页
 * 
 */
public class GroupListFragment extends BaseFragment {
    /**
     * Bound by ViewUtils.inject in initView and null before that call.
     */
    @ViewInject(R.id.listview)
    private ExpandableListView listView;
    private AlertDialog editDialog;

    private ACache mCache;
    /**
     * Maps each group id to its contacts. The same map and list objects are given to mAdapter, so
     * fillData must clear and refill them rather than assign new ones.
     */
    private HashMap<String, List<Contact>> groups = new HashMap<>();
    private List<ContactGroup> cates = new ArrayList<>();
    private ContactAdapter mAdapter;
    /**
     * Matched in onActivityResult, where the result Intent is expected to carry a "contacts"
     * extra.
     */
    private static final int REQUEST_CODE_ADD_GROUP = 1;

    private ExpandableListView.OnChildClickListener chat = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // The child is read from mAdapter, not the wrapper set on the list view, using the
            // positions passed in. Returning true marks the click as handled.
            Contact contact = (Contact) mAdapter.getChild(groupPosition, childPosition);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("uid", contact.contactId);
            bundle.putString("nickname", contact.nickname);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ChatActivity.class);
            startActivity(intent);
            return true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cache is fetched here because onAttach runs before onCreateView, where initData
        // reads it.
        this.mCache = ACache.get(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout is inflated here, then initView and initData are called in that order.
        // initData can call fillData, which needs the mAdapter and listView set up by initView.
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_group_list;
    }

    @Override
    public void initView(View view) {
        ViewUtils.inject(this, view);
        mAdapter = new ContactAdapter(getActivity(), R.layout.list_cell_contact_group_small,
                R.layout.list_cell_group_contact);
        mAdapter.setGroups(cates);
        mAdapter.setContacts(groups);
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(
                mAdapter);
        listView.setAdapter(wrapperAdapter);
        listView.setOnChildClickListener(chat);

        // 分组始终展开，屏蔽点击收起
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                return true;
            }
        });
    }

    @Override
    public void initData() {
        // A logged-in user is required. The key includes the user id, so each account gets its own
        // cached groups.
        User user = AppContext.getInstance().getLoginUser();
        String key = "groups_" + user.id;
        String cacheJson = mCache.getAsString(key);
        // Cached groups render at once while the network request is pending. On a cache miss this
        // step is skipped, and a cache entry that fails to parse is logged and ignored.
        if (cacheJson != null) {
            try {
                fillData(cacheJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiHttpClient.get("Group/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("status") == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        String dataJson = object.getString("data");
                        fillData(dataJson);
                        // The raw "data" string is cached only after fillData succeeds, because a
                        // JSONException from fillData skips this put and shows the failure toast.
                        mCache.put("groups_" + AppContext.getInstance().getLoginUser().id, dataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes,
                    Throwable throwable) {
                Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Expects "cates" as an array of group JSON strings and "groups" as an object keyed by group
     * id. Example: cates holding groups with ids "1" and "2", with groups {"1": [...], "2":
     * [...]}, yields two entries in cates and two keys in groups. Clearing first means the network
     * call after the cache replaces the groups instead of duplicating them.
     */
    private void fillData(String json) throws JSONException {
        groups.clear();
        cates.clear();
        JSONObject object = new JSONObject(json);
        JSONArray cateArr = object.getJSONArray("cates");
        JSONObject groupByCate = object.getJSONObject("groups");
        for (int i = 0; i < cateArr.length(); i++) {
            ContactGroup group = ContactGroup.parse(cateArr.getString(i));
            // Entries for which ContactGroup.parse returns null are skipped and their contacts are
            // not looked up. A kept group whose id is absent from "groups" throws JSONException at
            // the next line and stops the rebuild there.
            if (group != null) {
                cates.add(group);
                ArrayList<Contact> subContacts = Contact.parseList(groupByCate.getString(group.id));
                groups.put(group.id, subContacts);
            }
        }
        mAdapter.notifyDataSetChanged();
        // Expanding after notifyDataSetChanged opens every group in the new data; the group-click
        // listener then keeps them open.
        for (int i = 0; i < mAdapter.getGroupCount(); i++)
            listView.expandGroup(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without an Intent, or with a result code other than RESULT_OK, are ignored.
        if (data == null || resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
        case REQUEST_CODE_ADD_GROUP:
            final String json = data.getStringExtra("contacts");
            DialogHelp.getTextFieldDialog(getActivity(),
                    "输入新群组名称", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is read from DialogHelp.etField when the dialog button is
                            // pressed. An empty name shows a toast and returns before
                            // ContactHelper.addGroup, so no group is created.
                            String name = DialogHelp.etField.getText()
                                    .toString();
                            if (name.length() < 1) {
                                Toast.makeText(context, "名称不能为空!", Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            ContactHelper.addGroup(getActivity(), json, name);
                            dialog.dismiss();
                        }
                    }).show();
            break;
        }
    }
}
