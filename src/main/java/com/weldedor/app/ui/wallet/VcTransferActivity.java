/*
 * Shows how many points the user holds and converts a typed whole number of them through the
 * server. At creation the screen loads the balance from "Vc/index" and shows it in red; the OK
 * button asks for confirmation and then posts the amount to "Vc/transfer", closing the screen when
 * the server reports a nonzero status. A toolbar overflow popup holds one entry that opens the
 * "Vc/log" page in WebBrowserActivity. All view fields are filled by ViewUtils.inject in initView,
 * so they must not be touched before it runs.
 */
package com.weldedor.app.ui.wallet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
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
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.widget.OverflowPopMenu;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VcTransferActivity extends BaseActivity {

	@ViewInject(R.id.et_amount)
	private EditText etAmount;

	@ViewInject(R.id.tv_info)
	private TextView tvInfo;
	
	@ViewInject(R.id.btn_ok)
	private Button btnOk;
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	private OverflowPopMenu overflowPopMenu;

	/**
	 * Only action_overflow opens the popup, anchored under the toolbar; returning true for every
	 * item marks any click as handled.
	 */
	private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_overflow:
				overflowPopMenu.showAsDropDown(mToolbar);
				break;
			}
			return true;
		}
	};

	/**
	 * Items carrying a class open that activity; otherwise the id is dispatched, and id 1 is the
	 * only one built in initOverflowMenu. The popup is dismissed in both cases.
	 */
	private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
		public void onOverflowMenuItemClick(MyMenuItem item) {
			if (item.clz != null) {
				Intent intent = new Intent();
				intent.setClass(VcTransferActivity.this, item.clz);
				startActivity(intent);
			} else {
				switch (item.id) {
				case 1:
					vcLog();
					break;
				}
			}

			overflowPopMenu.dismiss();
		}
	};

	@Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.activity_vc_transfer);
  	// initView must come first because the initData callback writes to the injected tvInfo.
  	initView();
  	initData();
  }
	
	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("兑换魔术币");
		mToolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.inflateMenu(R.menu.vc);
		mToolbar.setOnMenuItemClickListener(onMenuItemClick);
		initOverflowMenu();
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String amount = etAmount.getText().toString();
				// Only empty text is stopped here; non-numeric text still reaches the dialog and
				// is dropped later in transfer.
				if(amount.length()<1){
					return;
				}
				
				String message = "确定要兑换 "+ amount +"点积分吗?";
				DialogHelp.getConfirmDialog(VcTransferActivity.this, message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						transfer();
					}
				}).show();
			}
		});
	}
	
	@Override
	public void initData() {
		// A status of 0 is an error whose "info" text is toasted; any other status reads the
		// "data" object. Missing keys or bad JSON throw JSONException, which is only printed,
		// leaving tvInfo as it was.
		ApiHttpClient.get("Vc/index", new AsyncHttpResponseHandler(){
			@Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String json = new String(bytes);
				try {
					JSONObject rs = new JSONObject(json);
					String info = rs.getString("info");
					int status = rs.getInt("status");
					if(status==0){
						Toast.makeText(VcTransferActivity.this, info, Toast.LENGTH_SHORT).show();
					}else{
						JSONObject data = rs.getJSONObject("data");
						fillData(data);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    }
			@Override
	    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(VcTransferActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
	    }
		});
	}
	
	private void fillData(JSONObject data) throws JSONException{
		double amount = data.getDouble("amount");
		// The double is concatenated as-is, so an amount of 120 shows as "120.0".
		String info = "当前拥有积分 <font color='red'>"+amount +"</font>";
		
		tvInfo.setText(Html.fromHtml(info));
	}
	
	private void initOverflowMenu() {
		ArrayList<MyMenuItem> menuItems = new ArrayList<MyMenuItem>();
		menuItems.add(new MyMenuItem(1, "奖励明细", null, R.drawable.ic_list_white_24dp, false));

		overflowPopMenu = new OverflowPopMenu(this, menuItems);
		overflowPopMenu.setListener(onOverflowMenuItemClick);
	}

	private void vcLog(){
		Intent intent = new Intent();
		// The path is put into ApiHttpClient.API_URL with String.format, and the browser receives
		// the full URL in the "url" extra.
		String url = String.format(ApiHttpClient.API_URL, "Vc/log");
		intent.putExtra("url", url);
		intent.setClass(VcTransferActivity.this, WebBrowserActivity.class);
		startActivity(intent);
	}
	
	private void transfer(){
		int amount;
		try {
			// Text such as "12.5" or "3000000000", which is past the int range, throws
			// NumberFormatException, and the method returns without any request or message.
			amount = Integer.valueOf(etAmount.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("amount", amount);
		ApiHttpClient.post("Vc/transfer", params, new AsyncHttpResponseHandler(){
			@Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				String json = new String(bytes);
				try {
					JSONObject rs = new JSONObject(json);
					int status = rs.getInt("status");
					String info = rs.getString("info");
					// Both branches toast the server's "info"; only a nonzero status finishes. No
					// result code is set before finish, so the caller receives RESULT_CANCELED.
					if(status==0){
						Toast.makeText(VcTransferActivity.this, info, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(VcTransferActivity.this, info, Toast.LENGTH_SHORT).show();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    }
			@Override
	    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				Toast.makeText(VcTransferActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
	    }
		});
	}
}
