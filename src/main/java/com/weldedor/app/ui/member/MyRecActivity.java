/*
 * Shows a paged list of the members the current user recommended and lets the user drill into any
 * member's own recommendations, with back navigation climbing one level at a time. A stack of
 * member ids holds the drill-down path, and its top entry is sent as the "rec" parameter on every
 * fetch. Item taps push an id and reload from page 1. The toolbar arrow and the back key pop one
 * level and reload, or close the screen at the root. A long press edits a member's remark, posts
 * it to the server and updates the row held in memory.
 */
package com.weldedor.app.ui.member;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MyRecAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListActivity;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.RecMember;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我推荐的会员列表
 *
 *
 */
public class MyRecActivity extends BaseListActivity {

    @ViewInject(R.id.error_layout)
    private EmptyLayout emptyLayout;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    /**
     * Drill-down path of member ids. initData reads lastElement(), so every pop is guarded to keep
     * at least the root entry pushed in onCreate.
     */
    private Stack<String> recIds = new Stack<>();
    private MyRecAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        // Clearing and then pushing one root entry leaves exactly one element. Both back handlers
        // treat a size of 1 as the top level and close the screen there instead of popping.
        recIds.clear();
        recIds.push("");
        // Created before initView so that listView.setAdapter receives this instance. getAdapter
        // would otherwise create one lazily.
        mAdapter = new MyRecAdapter(this, R.layout.list_cel_recmember);
        initView();
        initData();
    }

    @Override
    public void initView() {
        super.initView();
        ViewUtils.inject(this);
        // initData sends mCurrentPage as "page". A value of 1 makes the response replace the
        // adapter's rows instead of appending.
        mCurrentPage = 1;
        mToolbar.setTitle("我推荐的");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With only the root left, the screen closes. Otherwise one level is popped and
                // page 1 of the parent's list is reloaded. setState(1) resets the adapter state
                // that a short page set to 2.
                if (recIds.size() <= 1) {
                    MyRecActivity.this.finish();
                } else {
                    recIds.pop();
                    mCurrentPage = 1;
                    mAdapter.setState(1);
                    initData();
                }
            }
        });
        listView.setAdapter(mAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last adapter position is excluded, so a tap there pushes nothing and loads
                // nothing.
                if (position != mAdapter.getCount() - 1) {
                    RecMember recMember = (RecMember) parent.getAdapter().getItem(position);
                    mCurrentPage = 1;
                    // Resets paging for the new level: page 1, mState cleared from the 3 set after
                    // a short page, and the adapter state returned to 1.
                    mState = 0;
                    mAdapter.setState(1);
                    recIds.push(recMember.id);
                    UIHelper.startProcess(MyRecActivity.this);
                    initData();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The id and the row are copied into finals so the dialog callback can capture
                // them. The row's remark is changed in memory right after the post is issued,
                // whatever the server answers.
                RecMember recMember = (RecMember) parent.getAdapter().getItem(position);
                final String memberId = recMember.id;
                final RecMember rec = recMember;
                DialogHelp.getTextFieldDialog(MyRecActivity.this, "备注", recMember.remark, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is read from DialogHelp.etField, the field that
                        // getTextFieldDialog exposes.
                        String remark = DialogHelp.etField.getText().toString();
                        remark(memberId, remark);
                        rec.remark = remark;
                    }
                }).show();
                // Returning true consumes the long press, so onItemClick does not also fire and
                // drill down.
                return true;
            }
        });
    }

    @Override
    protected AbsListView getListView() {
        return listView;
    }

    @Override
    protected ListBaseAdapter getAdapter() {
        // Lazy creation covers a call from the base class before onCreate assigns mAdapter.
        if (mAdapter == null) {
            mAdapter = new MyRecAdapter(this, R.layout.list_cel_recmember);
        }
        return mAdapter;
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("page", mCurrentPage);
        // Top of the path: the root entry at the top level, or the member id most recently drilled
        // into.
        params.put("rec", recIds.lastElement());
        UIHelper.startProcess(this, "加载中...");
        ApiHttpClient.get("member/myrec", params, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject datas = new JSONObject(new String(bytes));
                    // A status of 0 only shows a toast and leaves the current rows unchanged.
                    if (datas.getInt("status") == 0) {
                        Toast.makeText(MyRecActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        ArrayList<RecMember> members = RecMember.parseList(datas.getString("data"));
                        // Page 1 (a fresh load, a drill-down or a step back) replaces the rows.
                        // Later pages append to them.
                        if (mCurrentPage == 1) {
                            mAdapter.setData(members);
                        } else {
                            mAdapter.addData(members);
                        }
                        // Fewer than 20 rows marks the last page. For example, 7 rows set adapter
                        // state 2 and mState 3. A full last page of 20 leaves paging open, and the
                        // next request then returns fewer than 20 rows and closes it.
                        if (members.size() < 20) {
                            mAdapter.setState(2);
                            mState = 3;
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(MyRecActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
                // No response body when the connection itself failed
                if (bytes != null) {
                    DialogHelp.getMessageDialog(MyRecActivity.this, new String(bytes)).show();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                executeOnLoadFinish();
                emptyLayout.setErrorType(4);
                UIHelper.endProcess();
            }
        });

    }

    /**
     * Posts the remark for one member. The server's info text is always toasted. On status 1 the
     * list is redrawn to show the remark the long-press callback already stored on the row.
     */
    private void remark(String memberId, String remark) {
        UIHelper.startProcess(this);
        RequestParams params = new RequestParams();
        params.put("member_id", memberId);
        params.put("remark", remark);
        ApiHttpClient.post("Member/remark", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    String info = jsonObject.getString("info");
                    Toast.makeText(MyRecActivity.this, info, Toast.LENGTH_SHORT).show();
                    if(jsonObject.getInt("status") == 1){
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(MyRecActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held key's auto-repeats cannot pop several levels at once.
        // Below the root, true is returned so the default back handling does not close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (recIds.size() > 1) {
                recIds.pop();
                mCurrentPage = 1;
                mAdapter.setState(1);
                initData();
            } else {
                // At the top level the default back handling runs.
                return super.onKeyDown(keyCode, event);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
