/*
 * Lists a store's articles from MStoreArticle/index and lets the user act on one through a bottom
 * action sheet. Tapping a row records its position in selectedPosition and shows the sheet.
 * sheetItemSelected then reads that position to edit the article, view it, or delete it via del
 * after a confirmation dialog. del calls MStoreArticle/del and, on success, removes the row at
 * selectedPosition from the adapter's data. That field is therefore shared state linking the tap,
 * the sheet choice and the delete response.
 */
package com.weldedor.app.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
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
import com.weldedor.app.ui.store.ArticleDetailActivity;
import com.weldedor.app.ui.store_manage.StoreArticleEditActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.ActionSheet;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MStoreArticleListFragment extends BaseListFragment<Article> implements ActionSheet.ActionSheetCallback {

    /**
     * Position of the last tapped row. It stays -1 until a row is tapped, and sheetItemSelected
     * does nothing while it is negative.
     */
    private int selectedPosition = -1;
    private ActionSheet sheet;

    @ViewInject(R.id.layout)
    private View layout;

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);

        // The sheet is built once per view. Its three items are added in the order edit, view,
        // delete, and sheetItemSelected's cases 0, 1 and 2 handle edit, view and delete in that
        // same order.
        sheet = new ActionSheet(getActivity());
        sheet.addItem("0", "编辑");
        sheet.addItem("0", "查看");
        sheet.addItem("0", "删除");
        sheet.setCallback(this);
        // init is called only after all items and the callback are set.
        sheet.init();
        initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    protected ListBaseAdapter<Article> getListAdapter() {
        return new ArticleAdapter(getActivity(), R.layout.list_cell_article);
    }

    @Override
    public void initData() {
        // No page or filter parameters are added, so every request goes out with an empty
        // parameter set.
        RequestParams params = new RequestParams();
        ApiHttpClient.get("MStoreArticle/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = new String(responseBody);
                try {
                    JSONObject data = new JSONObject(responseString);
                    int status = data.getInt("status");
                    if (status == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String datasJson = data.getString("data");
                        ArrayList<Article> articles = Article.parseList(datasJson);
                        // A batch of fewer than 10 articles puts the adapter into state 2; a reply
                        // with 4 articles is one such case.
                        if (articles.size() < 10) {
                            mAdapter.setState(2);
                        }
                        // On page 1 the old rows are cleared first, and the new batch is appended
                        // after that. Page 1 thus shows only the fresh batch, while later pages
                        // extend the list.
                        if (mCurrentPage == 1) {
                            mAdapter.clear();
                        }
                        mAdapter.addData(articles);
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
                // Runs after success or failure. Unlike onSuccess it does not touch the adapter
                // data; it only hides the error layout, resets mState to 0 and notifies the base
                // class that the load is over.
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
                executeOnLoadFinish();
            }
        });
    }

    /**
     * The server deletes by the given id, while the local list drops the row at selectedPosition
     * as read at the moment the reply arrives.
     */
    public void del(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        // Progress is shown before the request and dismissed in onFinish whether the call
        // succeeded or failed.
        UIHelper.startProcess(getActivity());
        ApiHttpClient.get("MStoreArticle/del", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject data = new JSONObject(json);
                    int status = data.getInt("status");
                    if (status == 0) {
                        Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    } else {
                        mAdapter.getData().remove(selectedPosition);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // A malformed reply is reported with the same toast as a server-side failure.
                    Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void sheetItemSelected(int which) {
        // The sheet is dismissed first, for every choice.
        sheet.dismiss();
        if (selectedPosition >= 0) {
            Intent data = new Intent();
            final Bundle bundle = new Bundle();
            // The article is looked up once and captured as final, so the confirmation dialog's
            // listener can still use its id later.
            final Article article = mAdapter.getData().get(selectedPosition);
            switch (which) {
                case 0:
                    bundle.putString("id", article.id);
                    data.putExtras(bundle);
                    data.setClass(getActivity(), StoreArticleEditActivity.class);
                    startActivity(data);
                    break;
                case 1:
                    bundle.putString("id", article.id);
                    data.putExtras(bundle);
                    data.setClass(getActivity(), ArticleDetailActivity.class);
                    startActivity(data);
                    break;
                case 2:
                    // del runs from the listener passed to the confirmation dialog, not directly
                    // from the sheet choice.
                    DialogHelp.getConfirmDialog(getActivity(), "确定要删除此动态吗?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            del(article.id);
                        }
                    }).show();
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is stored before the sheet is shown, because sheetItemSelected reads it
        // when the user picks an action.
        selectedPosition = position;
        // Shown at the bottom center of the injected root layout, with no offset.
        sheet.showAtLocation(layout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
