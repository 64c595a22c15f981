/*
 * Shows a paged list of magicians from Magician/index in its own layout, sets its toolbar title
 * itself, and opens a tapped magician's detail page in the in-app browser. The adapter is created
 * lazily in getListAdapter and kept in a field, so initView, initData and getListAdapter's callers
 * work on the same instance. setShowToolbar has to be called before the view is created, since the
 * flag is read only in initView. A progress indicator started on a row tap is ended in onResume
 * when the user comes back, and the load's onFinish also ends progress.
 */
package com.weldedor.app.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MagicianAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Magician;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicianFragment extends BaseListFragment<Magician> {

    private MagicianAdapter adapter;

    @ViewInject(R.id.layout)
    private View layout;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    @ViewInject(R.id.listview)
    private ListView listView;

    /**
     * Injected from this fragment's layout; the load callbacks below use this field.
     */
    @ViewInject(R.id.error_layout)
    private EmptyLayout mErrorLayout;

    /**
     * Defaults to shown. It is checked only in initView, so changing it after the view exists has
     * no effect.
     */
    private boolean showToolbar = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_magician;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        tvTitle.setText("名师荟萃");
        // Uses the adapter field, which getListAdapter fills the first time it runs.
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.parseColor("#ffdedede")));
        if (!showToolbar) {
            mToolbar.setVisibility(View.GONE);
        }
        initData();
    }

    @Override
    protected ListBaseAdapter<Magician> getListAdapter() {
        // Created on the first call and then reused, so repeated calls return the same adapter
        // instead of a fresh empty one.
        if (adapter == null) {
            adapter = new MagicianAdapter(context, R.layout.list_cell_magician);
        }
        return adapter;
    }

    //是否显示toolbar
    public void setShowToolbar(boolean show) {
        showToolbar = show;
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        // mCurrentPage selects the batch. Page 1 replaces the list below, and later pages append
        // to it.
        params.put("page", mCurrentPage);
        ApiHttpClient.get("Magician/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    // "info" is read before "status"; a response without "info" gives an empty
                    // string, so its data is still shown.
                    String info = object.optString("info");
                    int status = object.getInt("status");
                    if (status == 0) {
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    } else {
                        String datasJson = object.getString("data");
                        ArrayList<Magician> datas = Magician.parseList(datasJson);
                        // A batch of fewer than 10 items, for example 6, sets the adapter to state
                        // 2.
                        if (datas.size() < 10) {
                            adapter.setState(2);
                        }
                        if (mCurrentPage == 1) {
                            adapter.setData(datas);
                        } else {
                            adapter.addData(datas);
                        }
                        adapter.notifyDataSetChanged();
                        mErrorLayout.setErrorType(4);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors get their own toast, separate from the status-0 toast that
                    // shows the server's info text.
                    Toast.makeText(context, "数据解析失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the error layout type, the base-class load
                // notification and the progress dismissal happen on every load.
                mErrorLayout.setErrorType(4);
                executeOnLoadFinish();
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Progress is shown before the browser opens and is dismissed in onResume when this
        // fragment returns to the foreground.
        UIHelper.startProcess(context, "加载中...");
        Magician magician = (Magician) parent.getAdapter().getItem(position);
        // API_URL is used as a format pattern with the detail path substituted in. For example, id
        // 12 gives the path /Magician/detail/id/12.
        String url = String.format(ApiHttpClient.API_URL, "/Magician/detail/id/" + magician.id);
        WebBrowserActivity.openUrl(context, url);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Ends any progress started in onItemClick once the user returns from the browser. This
        // call runs on every resume, including the first.
        UIHelper.endProcess();
    }
}
