/*
 * Shows pending friend requests from Contact/newfriend in a list and lets the user accept one.
 * onCreate connects the adapter to the contacts list before initView attaches it to the list view.
 * initData then fills that list from the response and notifies the adapter. When the adapter
 * reports a tap through AddContactListener, addContact posts the member id to Contact/accept and,
 * on a non-zero status, opens ChatActivity for that contact. A status of 0, a JSON parse error or
 * a network failure each end in a short failure toast.
 */
package com.weldedor.app.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.NewFriendAdatpter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListActivity;
import com.weldedor.app.model.Contact;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewContactActivity extends BaseListActivity implements NewFriendAdatpter.AddContactListener {

    private NewFriendAdatpter adatpter;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;
    /**
     * Given to the adapter in onCreate; initData clears and refills this same instance rather than
     * reassigning it, then calls notifyDataSetChanged.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Checked by initData: while it is 1, old entries are cleared before new results are appended,
     * so a reload replaces rows instead of duplicating them.
     */
    private int curPage = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        // The adapter has to exist before initView runs, because initView sets it on the list
        // view.
        adatpter = new NewFriendAdatpter(this, R.layout.list_cell_newfriend);
        adatpter.setContacts(contacts);
        adatpter.setListener(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        super.initView();
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("新的朋友");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.setAdapter(adatpter);
        mErrorLayout.setErrorType(2);
    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    public void initData() {
        ApiHttpClient.get("Contact/newfriend", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(json);
                    int status = obj.getInt("status");
                    // Only a status of 0 counts as failure; any other value is treated as success.
                    // A missing data field throws JSONException and ends in the same toast.
                    if(status == 0) {
                        Toast.makeText(NewContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String dataJson = obj.getString("data");
                        ArrayList<Contact> datas = Contact.parseList(dataJson);
                        // For example, two rows already shown plus three fetched gives three rows,
                        // not five.
                        if(curPage == 1) {
                            contacts.clear();
                        }
                        contacts.addAll(datas);
                        adatpter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    Toast.makeText(NewContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(NewContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // onFinish runs after either onSuccess or onFailure, so load-finished handling and
                // hiding the error layout happen on every outcome, including a failed parse.
                executeOnLoadFinish();
                mErrorLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void addContact(final Contact contact) {
        // The progress indicator opened here is closed in onSuccess and again in onFinish, where
        // the call is wrapped so any exception it throws is ignored.
        UIHelper.startProcess(this);

        RequestParams params = new RequestParams();
        params.put("member_id", contact.memberId);
        ApiHttpClient.post("Contact/accept", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UIHelper.endProcess();
                String json = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(json);
                    int status = obj.getInt("status");
                    if(status == 0) {
                        Toast.makeText(NewContactActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Accepting hands off straight to a chat with the new contact, passing its
                        // member id as uid and its nickname; finish keeps this list from being
                        // returned to.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("uid", contact.memberId);
                        bundle.putString("nickname", contact.nickname);
                        intent.putExtras(bundle);
                        intent.setClass(NewContactActivity.this, ChatActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    Toast.makeText(NewContactActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(NewContactActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                try {
                    UIHelper.endProcess();
                } catch(Exception e) {
                }
            }
        });
    }
}
