/*
 * Shows a product's buy panel as HTML fetched from Product/buy for the "product_id" extra, inside
 * a WebView whose JavaScript can call AppWebInterface as App. A tap on the blank view around the
 * panel closes the activity. Because it extends plain Activity, onCreate calls its own initView
 * and initData, and initView injects the views itself.
 */
package com.weldedor.app.ui.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.model.WebData;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

public class BulkBuyActivity extends Activity {
	public static final int MODE_ADD_TO_CART = 1;
	public static final int MODE_BUY = 2;
	private int mode = MODE_ADD_TO_CART;
	@ViewInject(R.id.webview)
	private WebView webView;
	@ViewInject(R.id.blank_view)
	private View blankView;

	private String id;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bulk_buy);
		// Falls back to MODE_ADD_TO_CART when the intent has no mode extra.
		mode = getIntent().getIntExtra("mode", MODE_ADD_TO_CART);
		id = getIntent().getStringExtra("product_id");
		// A null or empty id ends the activity with an error toast before any view work.
		if(id == null || id.equals("")){
			Toast.makeText(BulkBuyActivity.this, "参数错误!", Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			initView();
			initData();
		}
	}
	
	public void initView(){
		ViewUtils.inject(this);
		AppWebInterface awi = new AppWebInterface(this);
		UIHelper.initX5Webview(webView, this);
	    webView.addJavascriptInterface(awi, "App");
	    blankView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				BulkBuyActivity.this.finish();
			}
		});
	}

	private void initData() {
		RequestParams params = new RequestParams();
		params.put("id", id);
		ApiHttpClient.get("Product/buy",params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers,byte[] bytes) {
				String json = new String(bytes);
				WebData data = WebData.parse(json);
				int status = data.getValidate().getStatus();
				// Status 0 in the parsed reply is a failure; otherwise the HTML loads with the
				// asset folder as base, so relative references resolve to bundled assets.
				if(status == 0) {
					Toast.makeText(BulkBuyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
				} else {
					webView.loadDataWithBaseURL("file:///android_asset/", data.getHtml(), "text/html", "UTF-8", "");
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,Throwable throwable) {
				Toast.makeText(BulkBuyActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
