/*
 * Shows a paged list of videos loaded from the "Video/index" endpoint, filtered by category id,
 * qs_cid, keyword and an optional magician argument. initView reads the fragment arguments through
 * updateArgs, which resets to page 1 and starts a load; other code can call updateArgs later to
 * refilter. A successful response replaces the list on page 1 or appends to it on later pages. A
 * page shorter than 10 items sets adapter state 2. Tapping any row except the trailing one opens
 * the video screen with that video's id.
 */
package com.weldedor.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.VideoAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Video;
import com.weldedor.app.ui.store.ProductVideoActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoListFragment extends BaseListFragment<Video> {
    /**
     * Shown only when the adapter holds no items after a successful load.
     */
    @ViewInject(R.id.tv_empty)
    private TextView tvEmpty;
    private BitmapUtils bitmapUtils;
    /**
     * Kept for the optional magician filter read in initData; it is not null after initView.
     */
    private Bundle args;
    /**
     * These defaults ("0", "0", "") are sent until an argument bundle supplies the matching key.
     */
    private String categoryId = "0";
    private String qsCid = "0";
    private String keyword = "";

    @Override
    public int getLayoutId() {
        return R.layout.fragment_video_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        bitmapUtils = new BitmapUtils(context);

        // Without arguments nothing is loaded here; an empty bundle is stored so the containsKey
        // check in initData never runs on null.
        args = getArguments();
        if(args != null) {
            updateArgs(args);
        } else {
            args = new Bundle();
        }
    }

    /**
     * Keys missing from a new bundle keep their earlier values: after a cid of "5", a later bundle
     * with only a keyword still sends category_id "5".
     */
    public void updateArgs(Bundle args) {
        this.args = args;
        if(args.containsKey("cid"))
            this.categoryId = args.getString("cid");
        if(args.containsKey("qs_cid"))
            this.qsCid = args.getString("qs_cid");
        if(args.containsKey("keyword"))
            this.keyword = args.getString("keyword");
        // Resetting to page 1 makes the response replace the list instead of appending to it.
        mCurrentPage = 1;
        initData();
    }

    private int mListViewFirstItem = 0;
    private int mScreenY = 0;
    private boolean mIsScrollToUp = false;

    @Override
    protected ListBaseAdapter<Video> getListAdapter() {
        return new VideoAdapter(context, R.layout.list_cell_video);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position != parent.getCount() - 1) {// 点击不是加载栏
            // The adapter item at that position is cast to Video, so getListAdapter must keep
            // supplying Video rows.
            Video video = (Video) parent.getAdapter().getItem(position);

            Intent intent = new Intent();
            intent.putExtra("id",video.id);
            intent.setClass(getActivity(), ProductVideoActivity.class);
            startActivity(intent);

        }
    }
    @Override
    public void initData() {
        RequestParams params = new RequestParams();
        params.put("category_id",categoryId);
        params.put("qs_cid",qsCid);
        params.put("keyword",keyword);
        // Page numbers come from mCurrentPage, which updateArgs sets to 1.
        params.put("page", mCurrentPage);
        // The magician filter is added only when the current bundle has that key.
        if(args.containsKey("magician"))
            params.put("magician",args.getString("magician"));
        Log.w("params", params.toString());
        ApiHttpClient.get("Video/index", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject results = new JSONObject(new String(responseBody));
                    String datas = null;
                    String info = results.getString("info");
                    // Status 0 is treated as an error: the server's info text is shown in a toast
                    // and the list is left unchanged.
                    if (results.getInt("status") == 0) {
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    } else {
                        datas = results.getString("data");
                        ArrayList<Video> videos = Video.parseList(datas);
                        if (mCurrentPage == 1)
                            mAdapter.setData(videos);
                        else
                            mAdapter.addData(videos);
                        mAdapter.notifyDataSetChanged();
                        mErrorLayout.setErrorType(4);
                        // A short page, such as 7 items, switches the adapter to state 2; a full
                        // page of 10 leaves the state as it was.
                        if (videos.size() < 10) {
                            mAdapter.setState(2);
                        }
                        // The empty view uses the adapter's total count, not the size of this
                        // page, so an empty later page keeps the earlier rows visible.
                        if(mAdapter.getCount() < 1) {
                            tvEmpty.setVisibility(View.VISIBLE);
                        } else {
                            tvEmpty.setVisibility(View.GONE);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only logged; onFinish still runs afterwards.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(context, "通信失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success and failure alike, so the error layout gets type 4 and the
                // base load-finish step happens on both outcomes.
                mErrorLayout.setErrorType(4);
                executeOnLoadFinish();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // Runs the base handling, then returns false whatever the base returned.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
