/*
 * Shows one merchant order as server-rendered HTML in an X5 WebView and lets the page's scripts
 * ask for order actions. The order id must come in the "id" extra. initData fetches the page,
 * loads it into the WebView and keeps the order amount. The "Context" JS bridge turns script calls
 * into confirmation or input dialogs, then into handler messages: what 1 is a status change, 2 is
 * a price change and 3 opens the shipment screen. Each successful change calls initData again, so
 * the page is refetched.
 */
package com.weldedor.app.ui.store_manage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.R;
import com.weldedor.app.adapter.AppWebInterface;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.WebData;
import com.weldedor.app.ui.empty.EmptyLayout;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MOrderDetailActivity extends BaseActivity{

	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	
	@ViewInject(R.id.webview)
	private WebView webView;
	
	@ViewInject(R.id.error_layout)
	private EmptyLayout mErrorLayout;
	
	/**
	 * Order id from the launching intent. It is sent with every request and passed to the shipment
	 * screen.
	 */
	private String id;
	/**
	 * Current order amount as text. fillData sets it, and the change-price dialog shows it as its
	 * starting value.
	 */
	private String amount;
	/**
	 * Created in onCreate without a Looper, so it is bound to the main thread. JS bridge calls
	 * post messages here so that the requests and the activity launch start on that thread.
	 */
	private Handler handler;
	
	/**
	 * Request code used to spot the result coming back from SendExpressActivity in
	 * onActivityResult.
	 */
	private final int REQEST_CODE_SEND_EXPRESS = 1;
	
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_morder_detail);
		
		id = getIntent().getStringExtra("id");
		// A null or empty id ends the screen before any view setup or request. The handler is then
		// never created.
		if(id == null || id.equals("")){
			Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
			finish();
		}else{
			handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					switch(msg.what){
					case 1:
						String status = (String)msg.obj;
						changeStatus(status);
						break;
					case 2:
						String price = (String) msg.obj;
						changePrice(price);
						break;
					case 3:
						express();break;
					}
					return false;
				}
			});
			
			initView();
			initData();
		}
	}

	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setTitle("订单详情");
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		
		AppWebInterface awi = new AppWebInterface(this);
		UIHelper.initX5Webview(webView, this);
		// Two bridges are exposed to page scripts: AppWebInterface under the name "App" and the
		// inner JsBridge under "Context".
		this.webView.addJavascriptInterface(awi, "App");
		this.webView.addJavascriptInterface(new JsBridge(), "Context");
	}

	@Override
	public void initData() {
		RequestParams params = new RequestParams();
		params.put("id", this.id);
		
		ApiHttpClient.get("MOrder/detail", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				WebData webData = WebData.parse(json);
				// A validate status of 0 is treated as a failed fetch, and the WebView keeps
				// whatever it showed before. Otherwise the JSON data is read first, then the HTML
				// is loaded with the app's asset folder as its base, so the page can use relative
				// links to bundled files.
				if(webData.getValidate().getStatus() == 0){
					Toast.makeText(MOrderDetailActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
				}else{
					fillData(webData.data);
					webView.loadDataWithBaseURL("file:///android_asset/",webData.getHtml(), "text/html", "UTF-8", "");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				Toast.makeText(MOrderDetailActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
	        public void onFinish() {
	            // onFinish runs after either success or failure, so the error layout is hidden in
	            // both cases.
	            mErrorLayout.setVisibility(View.GONE);
	        }
		});
	}
	
	/**
	 * Only "amount" is read from the response data. If that key is missing, a toast is shown and
	 * the previous amount is kept.
	 */
	private void fillData(JSONObject data){
		try {
			this.amount = data.getString("amount");
		} catch (JSONException e) {
			Toast.makeText(this, "数据错误!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * The order id goes to SendExpressActivity under "order_id". The result is matched in
	 * onActivityResult by REQEST_CODE_SEND_EXPRESS.
	 */
	private void express(){
		Intent intent = new Intent();
        intent.putExtra("order_id", id);
        intent.setClass(this, SendExpressActivity.class);
        this.startActivityForResult(intent, REQEST_CODE_SEND_EXPRESS);
	}
	
	/*
	 * 订单状态操作
	 */
	public void changeStatus(String status){
		// Reached through handler message 1 after the user confirms in the dialog shown by
		// JsBridge.status. The status string, for example "-1", is posted unchanged along with the
		// order id.
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("status",status);
		UIHelper.startProcess(this);
		ApiHttpClient.post("MOrder/status", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject object = new JSONObject(json);
					int status = object.getInt("status");
					// On status 1 the page is refetched and no toast is shown. Any other status
					// shows the server's "info" text.
					if(status == 1){
						initData();
						return;
					}
					String info = object.getString("info");
					Toast.makeText(MOrderDetailActivity.this, info, Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(MOrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				UIHelper.endProcess();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				UIHelper.endProcess();
				Toast.makeText(MOrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				UIHelper.endProcess();
			}
		});
	}
	
	/**
	 * Reached through handler message 2 with the text typed into the price dialog. The text is
	 * sent as given and is not parsed as a number.
	 */
	public void changePrice(final String price){
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("price",price);
		UIHelper.startProcess(this);
		ApiHttpClient.get("MOrder/price", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String json = new String(responseBody);
				try {
					JSONObject object = new JSONObject(json);
					int status = object.getInt("status");
					// On success the new price is kept locally at once. The refetch then replaces
					// it with the amount the server returns.
					if(status == 1){
						amount = price;
						initData();
					}else{
						// optString falls back to a generic failure message when the response has
						// no "info" key.
						String info = object.optString("info", "操作失败");
						Toast.makeText(MOrderDetailActivity.this, info, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(MOrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				UIHelper.endProcess();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				UIHelper.endProcess();
				Toast.makeText(MOrderDetailActivity.this, "操作失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A registered shipment changes the order, so its page is loaded again.
		if(requestCode == REQEST_CODE_SEND_EXPRESS && resultCode == RESULT_OK){
			initData();
		}
	}
	
	/**
	 * Methods here are called from page scripts through the "Context" name, not on the main
	 * thread. That is why they reach the UI through runOnUiThread and the handler.
	 */
	class JsBridge{
		@JavascriptInterface
		public void status(final String status){
			String notice;
			// Only "-1" and "-3" get a confirmation dialog, each with its own wording. Any other
			// value returns at once and nothing is sent.
			switch(status){
			case "-1":
				notice = "是否确认关闭该订单?";
				break;
			case "-3":
				notice = "是否确定退款?退款将关闭交易订单并将货款返还给买家!";
				break;
			default:return;
			}
			
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogHelp.getConfirmDialog(MOrderDetailActivity.this, notice, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = status;
							handler.sendMessage(msg);
						}
					}).show();
				}
			});
		}
		
		//安排运单
		@JavascriptInterface
		public void express(){
			handler.sendEmptyMessage(3);
		}
		
		//修改价格
		@JavascriptInterface
		public void changePrice(){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog starts with the last known amount. The OK handler reads the typed
					// value from DialogHelp.etField, which is shared, so this dialog must be the
					// one that set that field last.
					DialogHelp.getTextFieldDialog(MOrderDetailActivity.this, "修改当前价格", amount, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String amountNew = DialogHelp.etField.getText().toString();
							Message msg = new Message();
							msg.what = 2;
							msg.obj = amountNew;
							handler.sendMessage(msg);
						}
					}).show();
				}
			});
		}
	}
}
