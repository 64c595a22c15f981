/*
 * Shows a paged list of articles fetched from the server and opens a tapped article's detail page
 * in the in-app browser. initView binds the annotated views and then calls initData. initData
 * requests the page held in mCurrentPage, and its handler parses the data array, clears the
 * adapter on page 1, appends the rows and redraws. onFinish resets the shared load state after
 * success or failure, so the base class's loading flag is released either way.
 */
package com.weldedor.app.fragment;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ArticleAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Article;
import com.weldedor.app.ui.browser.WebBrowserActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleListFragment extends BaseListFragment<Article> {

    @ViewInject(R.id.layout)
    private View layout;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    private String storeId = "0";

    @Override
    public void initView(View view) {
        super.initView(view);
        // Binds the @ViewInject fields from the inflated view; it runs after the base class has
        // set up its own views.
        ViewUtils.inject(this, view);
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_article_list;
    }

    @Override
    protected ListBaseAdapter<Article> getListAdapter() {
        return new ArticleAdapter(getActivity(), R.layout.list_cell_article);
    }

    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        // mCurrentPage comes from BaseListFragment, so the same request serves both the first load
        // and later pages.
        params.put("page", mCurrentPage);
        ApiHttpClient.get("Article/index", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                JSONObject object = null;
                try {
                    object = new JSONObject(json);
                    int status = object.getInt("status");
                    // A status of 0 is the server's failure signal. Any other value is treated as
                    // success and must carry a data field, or getString throws and nothing is
                    // added.
                    if (status == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String dataJson = object.getString("data");
                        ArrayList<Article> datas = Article.parseList(dataJson);
                        // A page shorter than 20 rows is taken as the last one. For example, 12
                        // rows puts the adapter in state 2, while a full page of 20 leaves the
                        // state unchanged.
                        if (datas.size() < 20) {
                            mAdapter.setState(2);
                        }
                        // Page 1 means a fresh load or refresh, so old rows are dropped before the
                        // new ones are added; later pages append.
                        if(mCurrentPage == 1) {
                            mAdapter.clear();
                        }
                        mAdapter.addData(datas);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the error layout is hidden and mState is
                // reset to 0 before the base class finishes the load.
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
                executeOnLoadFinish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article article = (Article) parent.getAdapter().getItem(position);
        // API_URL is a format string, and the detail path with the article id is substituted into
        // it; id 42 yields the URL for Article/detail/id/42.
        String url = String.format(ApiHttpClient.API_URL, "Article/detail/id/"+article.id);
        WebBrowserActivity.openUrl(this.context, url);
    }


}
