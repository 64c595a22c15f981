/*
 * Edits or creates a store article made of a title and a content text. The "id" extra selects the
 * mode: "0" skips loading, so the form starts empty, and any other value fetches the title and
 * content from MStoreArticle/edit. In both cases save posts the fields with that id to
 * MStoreArticle/save. Two controls, a toolbar text and a button, trigger the same save, and a
 * successful save closes the screen.
 */
package com.weldedor.app.ui.store_manage;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreArticleEditActivity extends BaseActivity {
    /**
     * Article id from the intent; "0" marks a new article and is still sent as the id when saving.
     */
    private String id;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_save)
    private TextView tvSave;
    @ViewInject(R.id.btn_save)
    private Button btnSave;
    @ViewInject(R.id.et_title)
    private EditText etTitle;
    @ViewInject(R.id.et_content)
    private EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_article_edit);
        this.id = getIntent().getStringExtra("id");
        // Only a missing id is refused, and silently. An empty string passes and is treated like
        // an existing id in initData.
        if (this.id == null) {
            this.finish();
        } else {
            this.initView();
            this.initData();
        }
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("编辑商户动态");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreArticleEditActivity.this.save();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreArticleEditActivity.this.save();
            }
        });
    }

    @Override
    public void initData() {
        // Only equality with the text "0" skips loading, so an id such as "00" or "" is still
        // fetched.
        if (!this.id.equals("0")) {
            UIHelper.startProcess(this);
            RequestParams requestParams = new RequestParams();
            requestParams.put("id", id);
            ApiHttpClient.get("MStoreArticle/edit", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String json = new String(bytes);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int status = jsonObject.getInt("status");

                        // Status 0 shows a generic toast rather than the server's info, and the
                        // fields stay as they are.
                        if (status == 0) {
                            Toast.makeText(StoreArticleEditActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                        } else {
                            // getString throws if title or content is absent. Neither field is
                            // then filled, because both setText calls come after both reads.
                            JSONObject data = jsonObject.getJSONObject("data");
                            String title = data.getString("title");
                            String content = data.getString("content");
                            etTitle.setText(title);
                            etContent.setText(content);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(StoreArticleEditActivity.this, "获取数据失败", Toast.LENGTH_SHORT).show();
                }

                // Ends the indicator after either success or failure.
                @Override
                public void onFinish() {
                    UIHelper.endProcess();
                }
            });
        }
    }

    private void save() {
        String title = etTitle.getText().toString();
        String content = etContent.getText().toString();
        // Content may be empty; only the title is required.
        if (title.equals("")) {
            Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        } else {
            RequestParams requestParams = new RequestParams();
            requestParams.put("title", title);
            requestParams.put("content", content);
            requestParams.put("id", id);
            // Unlike the load path, this request ends the indicator in onSuccess and onFailure
            // rather than in onFinish.
            UIHelper.startProcess(this, "保存中...");
            ApiHttpClient.post("MStoreArticle/save", requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    String json = new String(bytes);
                    // The indicator is ended before parsing, so it closes even when the reply is
                    // not valid JSON.
                    UIHelper.endProcess();
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String info = jsonObject.getString("info");
                        int status = jsonObject.getInt("status");
                        // On refusal the server's info text is shown and the screen stays open for
                        // another attempt; on success the screen closes.
                        if (status == 0) {
                            Toast.makeText(StoreArticleEditActivity.this, info, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(StoreArticleEditActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                            StoreArticleEditActivity.this.finish();
                        }
                    } catch (JSONException e) {
                        // A reply that cannot be parsed counts as a failed save.
                        Toast.makeText(StoreArticleEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    UIHelper.endProcess();
                    Toast.makeText(StoreArticleEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
