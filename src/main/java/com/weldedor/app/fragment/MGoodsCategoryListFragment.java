/*
 * Loads goods categories from the server into a list and lets the user pick, add or rename them.
 * initData fetches GoodsCategory/index and fills the inherited adapter. save posts a name and id
 * to GoodsCategory/save and reloads the list through initData on success. When the host activity
 * implements Callback, a tap hands the item back to it; without one, a tap opens a rename dialog.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.GoodsCategoryAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.GoodsCategory;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MGoodsCategoryListFragment extends BaseListFragment<GoodsCategory> {

    /**
     * Set only when the host activity implements Callback; its presence switches item taps from
     * editing to selection.
     */
    private Callback callback;

    public static int MODE_SELECT = 1;
    public static int MODE_MANAGE = 2;

    private int mode = MODE_SELECT;

    public interface Callback {
        void select(GoodsCategory goodsCategory);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_common_list;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        // Injects the annotated views, then starts the first load right away.
        ViewUtils.inject(this, view);
        initData();
    }

    @Override
    protected ListBaseAdapter<GoodsCategory> getListAdapter() {
        return new GoodsCategoryAdapter(getActivity(), R.layout.list_cell_goods_category);
    }

    @Override
    public void initData() {
        ApiHttpClient.get("GoodsCategory/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    JSONObject object = new JSONObject(json);
                    // Status 0 is a refusal and leaves the adapter untouched.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        String dataJson = object.getString("data");
                        ArrayList<GoodsCategory> list = GoodsCategory.parseList(dataJson);
                        // A short batch, for example 7 rows against the threshold of 10, sets the
                        // adapter to state 2.
                        if (list.size() < 10) {
                            mAdapter.setState(2);
                        }
                        // Page 1 replaces the old rows; any other page appends to them.
                        if (mCurrentPage == 1) {
                            mAdapter.clear();
                        }
                        mAdapter.addData(list);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any exception while showing the toast is ignored.
                try {
                    Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {

                }

            }

            // Runs after success and failure alike. It hides the error layout and resets this
            // fragment's mState to 0.
            @Override
            public void onFinish() {
                mErrorLayout.setVisibility(View.GONE);
                mState = 0;
                executeOnLoadFinish();
            }
        });
    }

    private void edit() {

    }

    public void add() {
        DialogHelp.getTextFieldDialog(getActivity(), "输入分类名称", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // DialogHelp.etField is read as the dialog's text field when the button is
                // pressed.
                String name = DialogHelp.etField.getText().toString();
                // add always sends id "0", while a rename sends the category's own id.
                save(name, "0");
            }
        }).show();
    }

    private void save(String name, String id) {
        // An empty name sends nothing and shows no message.
        if (name.length() < 1) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("id", id);
        UIHelper.startProcess(getActivity(), "保存中...");
        ApiHttpClient.post("GoodsCategory/save", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    if (object.getInt("status") == 0) {
                        Toast.makeText(context, "保存失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // A saved category appears by reloading the whole list through initData.
                        initData();
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, "保存失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "保存失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The item comes from the AdapterView's own adapter at the tapped position.
        final GoodsCategory goodsCategory = (GoodsCategory) adapterView.getAdapter().getItem(i);
        if (callback != null) {
            callback.select(goodsCategory);
        } else {
            DialogHelp.getTextFieldDialog(getActivity(), "编辑分类", goodsCategory.name, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String name = DialogHelp.etField.getText().toString();
                    if (name.length() < 1) {
                        return;
                    }
                    String id = goodsCategory.id;
                    // The local item is renamed before the request, so it keeps the new name in
                    // memory even if the save fails.
                    goodsCategory.name = name;
                    save(name, id);
                }
            }).show();
            mAdapter.notifyDataSetChanged();
        }
    }
}
