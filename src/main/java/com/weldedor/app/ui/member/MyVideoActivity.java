/*
 * Lists the videos the current user uploaded and opens VideoUploadActivity either empty, from the
 * add button, or with a video's id, from a list tap. onCreate only builds the views. The list is
 * fetched from MemberVideo/index in onResume, which runs on first show and again after returning
 * from the upload screen. Whether fetched rows replace or append depends on mCurrentPage, which
 * this class never changes.
 */
package com.weldedor.app.ui.member;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MemberVideoAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.MemberVideo;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的视频管理
 *
 *
 */
public class MyVideoActivity extends BaseActivity {

    @ViewInject(R.id.btn_add)
    private Button btnAdd;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    private MemberVideoAdapter adapter;
    private ArrayList<MemberVideo> datas = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_video);
        adapter = new MemberVideoAdapter(this, R.layout.list_cell_myvideo);
        adapter.setLoadFinishText(R.string.loading_no_more2);
        // No fetch happens here because onResume follows onCreate and performs the first load.
        initView();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("我上传的视频");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVideoActivity.this.finish();
            }
        });
        // Starts the upload screen without an "id" extra, unlike a list tap.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(MyVideoActivity.this, VideoUploadActivity.class);
                startActivity(i);
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last adapter position is excluded and opens nothing.
                if (position != parent.getAdapter().getCount() - 1) {
                    MemberVideo memberVideo = (MemberVideo) parent.getAdapter().getItem(position);
                    Intent i = new Intent();
                    // The tapped video's id goes under the key "id".
                    i.putExtra("id", memberVideo.id);
                    i.setClass(MyVideoActivity.this, VideoUploadActivity.class);
                    startActivity(i);
                }
            }
        });

    }

    @Override
    public void initData() {
        UIHelper.startProcess(this, "加载中...");
        // The request carries no parameters, so each call asks for the same list.
        ApiHttpClient.get("MemberVideo/index", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject jsonObject = new JSONObject(new String(bytes));
                    String info = jsonObject.getString("info");
                    int status = jsonObject.getInt("status");
                    // A status of 0 shows the server's info text and leaves the list as it is.
                    if (status == 0) {
                        Toast.makeText(MyVideoActivity.this, info, Toast.LENGTH_SHORT).show();
                    } else {
                        String data = jsonObject.getString("data");
                        // This local list shadows the datas field, which is not filled here.
                        ArrayList<MemberVideo> datas = MemberVideo.parseList(data);
                        // Fewer than 10 videos sets adapter state 2. For example, 4 videos set it,
                        // while 10 do not. This class never sets the state back.
                        if(datas.size() < 10){
                            adapter.setState(2);
                        }
                        if (mCurrentPage == 1) {
                            adapter.setData(datas);
                        } else {
                            adapter.addData(datas);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(MyVideoActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(MyVideoActivity.this, "加载数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Ends the progress indicator started in initData, after either success or
                // failure.
                UIHelper.endProcess();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }
}
