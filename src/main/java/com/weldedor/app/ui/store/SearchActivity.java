/*
 * Search screen that suggests keywords while the user types and then either shows matching results
 * or hands the keyword back to the caller. Each edit of two or more characters asks the server for
 * suggestions and fills the list through KeywordAdapter. suggestSeq numbers these requests so that
 * only the newest reply is applied. The Enter key, the search button and a tapped suggestion all
 * end in returnResult. When the is_return extra is set, that sends the keyword back as the
 * activity result; otherwise showResult puts a video or product list fragment for the keyword into
 * con_box.
 */
package com.weldedor.app.ui.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.ProductListFragment;
import com.weldedor.app.fragment.VideoListFragment;
import com.weldedor.app.util.SimpleTextWatcher;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.SuggestList;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements SuggestList.Callback {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.btn_search)
    private Button btnSearch;
    @ViewInject(R.id.et_keyword)
    private EditText etKeyword;
    @ViewInject(R.id.suggest_list)
    private ListView suggestList;
    @ViewInject(R.id.con_box)
    private View conBox;

    /**
     * Suggestion rows with keys name and info, read by KeywordAdapter; replaced only when a reply
     * contains at least one keyword.
     */
    private ArrayList<HashMap<String,String>> datas = new ArrayList<>();
    private KeywordAdapter adapter;
    private String keyword;
    /**
     * Chooses which list fragment showResult builds and is sent with each suggestion request;
     * "video" or "product".
     */
    private String type = "video";
    /**
     * When true, a chosen keyword ends the activity with a result instead of showing results here.
     */
    private boolean isReturn = false;
    /**
     * Raised on every edit and on each search; a reply whose captured number no longer matches is
     * dropped.
     */
    private int suggestSeq = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        keyword = getIntent().getStringExtra("keyword");
        type = getIntent().getStringExtra("type");

        // Defaulting to "" lets initView call setSelection with length 0 when no keyword is
        // passed.
        if (keyword == null) {
            keyword = "";
        }
        if (type == null || type.equals("")) {
            type = "video";
        }
        isReturn = getIntent().getBooleanExtra("is_return", false);

        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.collapseSoftInputMethod(SearchActivity.this, etKeyword);
                finish();
            }
        });
        etKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = false;
                // Both the down and up events of Enter are consumed, but only the down event
                // searches, so one press runs one search.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        keyword = etKeyword.getText().toString();
                        returnResult();
                    }
                    flag = true;
                }
                return flag;
            }
        });
        // The text is set before the watcher is attached, so the initial keyword does not start a
        // suggestion request; the cursor then goes to its end.
        etKeyword.setText(keyword);
        etKeyword.addTextChangedListener(keywordWatcher);
        etKeyword.setSelection(keyword.length());
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyword = etKeyword.getText().toString();
                returnResult();
            }
        });

        suggestList = (ListView) findViewById(R.id.suggest_list);
        adapter = new KeywordAdapter();
        suggestList.setAdapter(adapter);
        // A tapped row submits its name field through selectItem, the same path the SuggestList
        // callback uses.
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                @SuppressWarnings("unchecked")
                String value = ((HashMap<String,String>) parent.getAdapter().getItem(position)).get("name");
                selectItem(value);
            }
        });
    }

    @Override
    public void initData() {

    }

    private void returnResult() {
        if (!isReturn) {
            showResult();
        } else {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("keyword", keyword);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Renders datas. An info value of zero or one character hides the info line; longer values
     * show it.
     */
    private class KeywordAdapter extends BaseAdapter {
        public int getCount() {
            return datas.size();
        }

        public Object getItem(int position) {
            return datas.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(SearchActivity.this).inflate(
                    R.layout.list_cell_search, null);
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_icon);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvInfo = (TextView) view.findViewById(R.id.tv_info);
            HashMap<String, String> data = datas.get(position);
            String name = data.get("name");
            String info = data.get("info");
            tvName.setText(name);
            if (info.length() > 1) {
                tvInfo.setText(info);
                tvInfo.setVisibility(View.VISIBLE);
            } else {
                tvInfo.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * The request number is taken on every edit, even below two characters. For example, typing
     * "ab" sends request 1, and then typing "abc" sends request 2, so a late reply to request 1 is
     * ignored. Deleting back to "a" raises the number to 3 without sending anything, so the reply
     * for "abc" is also dropped. A JSON error keeps the rows parsed before it. An empty result
     * shows con_box and hides the list but leaves datas unchanged.
     */
    private TextWatcher keywordWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            keyword = etKeyword.getText().toString();
            final int seq = ++suggestSeq;
            if (keyword.length() >= 2) {
                RequestParams params = new RequestParams();
                params.put("keyword", keyword);
                params.put("type", type);
                ApiHttpClient.get("Keyword/index", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                        if (seq != suggestSeq) {
                            return;
                        }
                        String json = new String(bytes);
                        ArrayList<HashMap<String, String>> keywords = new ArrayList<HashMap<String, String>>();
                        try {
                            JSONArray arr = new JSONArray(json);
                            for (int i = 0; i < arr.length(); i++) {
                                HashMap<String, String> data = new HashMap<String, String>();
                                JSONObject kwObj = arr.getJSONObject(i);
                                data.put("name", kwObj.getString("name"));
                                data.put("info", kwObj.getString("info"));

                                keywords.add(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (keywords.size() > 0) {
                            conBox.setVisibility(View.GONE);
                            suggestList.setVisibility(View.VISIBLE);
                            datas.clear();
                            datas.addAll(keywords);
                            adapter.notifyDataSetChanged();
                        } else {
                            conBox.setVisibility(View.VISIBLE);
                            suggestList.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                });
            }
        }
    };

    /**
     * The number is raised first so a suggestion reply still in flight cannot hide the results
     * again. An unknown type returns without changing the screen. The keyword bundle is set as the
     * fragment's arguments and, for the product list, also passed through setArgs. The fragment
     * replaces whatever con_box held before.
     */
    private void showResult() {
        suggestSeq++;
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        switch (type) {
            case "video":
                fragment = Fragment.instantiate(this, VideoListFragment.class.getCanonicalName());
                break;
            case "product":
                fragment = Fragment.instantiate(this, ProductListFragment.class.getCanonicalName());
                break;
            default:
                return;
        }

        bundle.putString("keyword", keyword);
        fragment.setArguments(bundle);
        if (fragment instanceof ProductListFragment) ((ProductListFragment) fragment).setArgs(bundle);
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.con_box, fragment);
        ft.commit();
        conBox.setVisibility(View.VISIBLE);
        suggestList.setVisibility(View.GONE);
    }

    /**
     * Called by the suggestion list; the tapped name becomes the keyword and is submitted the same
     * way as typed text.
     */
    @Override
    public void selectItem(String name) {
        keyword = name;
        returnResult();
    }
}
