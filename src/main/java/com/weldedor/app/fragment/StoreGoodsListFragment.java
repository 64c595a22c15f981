/*
 * Lists a store's goods page by page from the Goods/storegoods endpoint, with a pop-up category
 * filter and a keyword search. One RequestParams object lives as long as the fragment, so cid,
 * keyword, store, mode and page build up across requests. Category clicks and searches change
 * their own keys, reset the page to 1 and call initData, which fills in the other keys and sends
 * the request. Responses for page 1 replace the list and later pages are appended. In selector
 * mode a tapped item goes to the host's Callback; otherwise it opens GoodsActivity.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.GoodsCategoryAdapter;
import com.weldedor.app.adapter.GoodsListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.base.ListBaseAdapter;
import com.weldedor.app.model.Goods;
import com.weldedor.app.model.GoodsCategory;
import com.weldedor.app.ui.store.GoodsActivity;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreGoodsListFragment extends BaseListFragment<Goods> {

	/**
	 * MODE_SHOW opens a tapped item, while MODE_SELECTER hands it to the Callback. The mode is
	 * also sent to the server as the "mode" parameter.
	 */
	public static final int MODE_SHOW = 1;
	public static final int MODE_SELECTER = 2;

	public interface Callback {
		public void select(Goods item);
	}

	@ViewInject(R.id.blank_view)
	private View blankView;

	@ViewInject(R.id.filter_box)
	private View filterBox;

	@ViewInject(R.id.cate_list)
	private ListView cateList;

	private GoodsCategoryAdapter categoryAdapter;

	/**
	 * Shared by all requests. Keys are overwritten or removed one at a time and never reset as a
	 * whole, so a keyword stays in effect through later category clicks.
	 */
	RequestParams params = new RequestParams();

	private int mode;
	private Callback callback;
	private ArrayList<HashMap<String, String>> cates = new ArrayList<HashMap<String, String>>();

	@ViewInject(R.id.et_keyword)
	private EditText etKeyword;

	@ViewInject(R.id.search_btn)
	private Button searchBtn;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// callback stays null when the host does not implement Callback, and in that case taps
		// open GoodsActivity even in selector mode.
		if (activity instanceof Callback) {
			callback = (Callback) activity;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_store_goods_list;
	}

	@Override
	public void initView(View view) {
		ViewUtils.inject(this, view);

		super.initView(view);

		Bundle bundle = getArguments();
		// Arguments must be present here; mode falls back to MODE_SHOW when they lack it.
		mode = bundle.getInt("mode", MODE_SHOW);
		blankView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterBox.setVisibility(View.GONE);
			}
		});

		categoryAdapter = new GoodsCategoryAdapter(getActivity(),
				R.layout.list_cell_goods_category);

		cateList.setAdapter(categoryAdapter);
		cateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {

				final GoodsCategory category = (GoodsCategory) parent
						.getAdapter().getItem(position);
				mCurrentPage = 1;
				params.put("cid", category.id);
				params.put("page", mCurrentPage);
				// Choosing category id "0" also removes the keyword from both the params and the
				// search box, so that choice lists goods with no keyword filter.
				if (category.id.equals("0")) {
					params.remove("keyword");
					etKeyword.setText("");
				}
				UIHelper.startProcess(getActivity());
				initData();
			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String keyword = etKeyword.getText().toString();

				// An empty box does nothing, and any earlier keyword stays in params.
				if (keyword.length() >= 1) {
					params.put("keyword", keyword);
					mCurrentPage = 1;
					UIHelper.startProcess(getActivity());
					initData();
				}
			}
		});
		initData();
	}

	@Override
	protected ListBaseAdapter<Goods> getListAdapter() {
		return new GoodsListAdapter(getActivity(), R.layout.list_cell_goods);
	}

	@Override
	public void initData() {
		// The filter panel is closed before every load, including loads started from inside the
		// panel.
		filterBox.setVisibility(View.GONE);
		String storeId = getArguments().getString("store");
		params.put("mode", String.valueOf(mode));
		if (storeId != null) {
			params.put("store", storeId);
		}

		params.put("page", mCurrentPage);
		ApiHttpClient.get("Goods/storegoods", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String json = new String(responseBody);
						Log.w("json", json);
						try {
							JSONObject object = new JSONObject(json);
							int status = object.getInt("status");
							if (status == 0) {
								Toast.makeText(context, "获取数据失败!",
										Toast.LENGTH_SHORT).show();
							} else {
								String dataJson = object.getString("data");
								ArrayList<Goods> datas = Goods
										.parseList(dataJson);
								// The threshold is 15 items per page. Example: a response with 15
								// items leaves the adapter state unchanged, while one with 9 items
								// sets state 2.
								if (datas.size() < 15) { // 无下一页
									mAdapter.setState(2);
								}
								// Clearing only on page 1 lets a new filter or search replace the
								// list, while later pages are appended after the rows already
								// shown.
								if (mCurrentPage == 1) {
									mAdapter.clear();
								}

								mAdapter.addData(datas);

								mAdapter.notifyDataSetChanged();

								// Categories are refreshed only when the response has a cates
								// field; otherwise the filter list keeps its earlier entries.
								if (object.has("cates")) {
									String cateJson = object.getString("cates");
									ArrayList<GoodsCategory> cates = GoodsCategory
											.parseList(cateJson);
									categoryAdapter.setData(cates);
									categoryAdapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Toast.makeText(context, "获取数据失败!", Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish() {
						executeOnLoadFinish();
						mErrorLayout.setVisibility(View.GONE);
						UIHelper.endProcess();
					}
				});

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Goods goods = (Goods) parent.getAdapter().getItem(position);
		if (mode == MODE_SELECTER && callback != null) {
			callback.select(goods);
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", goods.id);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), GoodsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Switches the filter panel between shown and hidden; tapping blankView also hides it.
	 */
	public void toggleFilter() { // 点击筛选
		if (filterBox.getVisibility() == View.GONE) {
			filterBox.setVisibility(View.VISIBLE);
		} else {
			filterBox.setVisibility(View.GONE);
		}
	}
}
