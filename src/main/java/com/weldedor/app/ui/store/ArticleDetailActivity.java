/*
 * Opens a swipeable WebView page for one article given by the "id" extra, loading the server's
 * Article/detail page and exposing an AppWebInterface to its JavaScript under the name App.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.base.SwipeActivity;
import com.weldedor.app.util.UIHelper;

public class ArticleDetailActivity extends SwipeActivity {

	private String id;
	@ViewInject(R.id.webview)
	private WebView webView;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_swipe_webview);

		id = getIntent().getStringExtra("id");
		if(id == null){
			finish();
		}else {
			initView();
			UIHelper.startProcess(this);
			initData();
		}
	}
	
	@Override
	public void initView(){
		ViewUtils.inject(this);
		super.initView();
		
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("详细内容");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		AppWebInterface awi = new AppWebInterface(this);
		UIHelper.initX5Webview(webView, this);
	    webView.addJavascriptInterface(awi, "App");
	}

	@Override
	public void initData() {
		// API_URL is a format string whose placeholder takes the route; loadUrl returns before the
		// page loads, so the progress dialog closes while loading is still under way.
		webView.loadUrl(String.format(ApiHttpClient.API_URL, "Article/detail/id/" + id));
		UIHelper.endProcess();
	}
}
