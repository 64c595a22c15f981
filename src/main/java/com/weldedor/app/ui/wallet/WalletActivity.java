/*
 * Wallet home screen that shows the cash balance and the points count, and lets the user open
 * detail pages, recharge, withdraw and point conversion. If a "pattern_lock" entry is cached,
 * onCreate first starts LockPatternActivity, and any non-OK result from it closes the wallet.
 * Every onResume reloads "Wallet/index"; fillData then shows the payment agreement dialog when
 * agr_pay is 0, or forwards to PayPasswordActivity in MODE_NEW and finishes when the agreement is
 * accepted but no pay password exists. Child screens are started for a result, and OK results from
 * recharge, transfer or withdraw reload the data.
 */
package com.weldedor.app.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.Agreement;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.dialog.AgreementDialog;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.OverflowPopMenu;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends BaseActivity {

	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	
	@ViewInject(R.id.tv_vc)
	private TextView tvVc;
	
	@ViewInject(R.id.amount)
	private TextView tvAmount;
	
	@ViewInject(R.id.vc_box)
	private View vcBox;
	
	@ViewInject(R.id.money_box)
	private View moneyBox;
	
	@ViewInject(R.id.recharge_box)
	private View rechargeBox;
	
	@ViewInject(R.id.withdraw_box)
	private View withdrawBox;

	@ViewInject(R.id.trans_box)
	private View transBox;
	
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	private OverflowPopMenu overflowPopMenu;
	
	/**
	 * These codes share one switch in onActivityResult with UIHelper.REQUEST_CODE_QRCODE_SCAN, so
	 * their values must stay distinct from it or the switch will not compile.
	 */
	private final int REQUEST_CODE_TRANSFER = 1;
	private final int REQUEST_CODE_RECHARGE = 2;
	private final int REQUEST_CODE_UNLOCK = 3;
	private final int REQUEST_CODE_WITHDRAW = 4;
	/**
	 * Built once in initView and shown by fillData whenever agr_pay is 0; agreeing calls agree(),
	 * and cancelling closes the wallet.
	 */
	private AgreementDialog agreementDialog;
	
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
	 * Items with a class, here WalletSettingActivity, open that screen; otherwise id 1 opens the
	 * transaction detail page. The popup is dismissed after every tap.
	 */
	private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
		public void onOverflowMenuItemClick(MyMenuItem item) {
			if (item.clz != null) {
				Intent intent = new Intent();
				intent.setClass(WalletActivity.this, item.clz);
				startActivity(intent);
			} else {
				switch (item.id) {
				case 1:
					showDetail();
					break;
				}
			}

			overflowPopMenu.dismiss();
		}
	};

	@Override
  protected void onCreate(Bundle savedInstanceState) {
  	super.onCreate(savedInstanceState);
  	setContentView(R.layout.activity_wallet);
  	initView();
  	
  	// The lock screen goes on top of the wallet; its result is handled by the REQUEST_CODE_UNLOCK
  	// branch in onActivityResult.
  	if (AppContext.getInstance().fCache.getAsString("pattern_lock") != null) {
  		startActivityForResult(new Intent(this, LockPatternActivity.class), REQUEST_CODE_UNLOCK);
  	}
  	
  }
	
	@Override
	public void initView() {
		ViewUtils.inject(this);
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("我的钱包");
		mToolbar.setNavigationOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mToolbar.inflateMenu(R.menu.wallet);
		mToolbar.setOnMenuItemClickListener(onMenuItemClick);
		initOverflowMenu();
		
		// Cancelling the agreement closes the wallet, so the balance screen cannot be used without
		// accepting.
		agreementDialog = new AgreementDialog(this, Agreement.PAY);
		agreementDialog.setCallback(new AgreementDialog.Callback() {
			@Override
			public void onAgree() {
				agree();
			}
			@Override
			public void onCancel() {
				finish();
			}
		});
		moneyBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showDetail();
			}
		});
		
		vcBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showVc();
			}
		});

		rechargeBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(WalletActivity.this, RechargeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_RECHARGE);
			}
		});
		
		withdrawBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivityForResult(new Intent(WalletActivity.this, WithdrawActivity.class), REQUEST_CODE_WITHDRAW);
			}
		});
		
		transBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(WalletActivity.this, VcTransferActivity.class);
				startActivityForResult(intent, REQUEST_CODE_TRANSFER);
			}
		});
	}
	
	@Override
	public void initData() {
		// The spinner is shown and the old balance cleared before the request, and both callbacks
		// hide the spinner again.
		progressBar.setVisibility(View.VISIBLE);
		tvAmount.setText("");
		ApiHttpClient.get("Wallet/index", new AsyncHttpResponseHandler(){
			@Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				progressBar.setVisibility(View.GONE);
				String json = new String(bytes);
				Log.w("json", json);
				try {
					JSONObject rs = new JSONObject(json);
					int status = rs.getInt("status");
					// A status of 0, bad JSON or a missing key all end in the same failure toast,
					// leaving the amount blank.
					if(status==0){
						Toast.makeText(WalletActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
					}else{
						JSONObject data = rs.getJSONObject("data");
						fillData(data);
					}
					
				} catch (JSONException e) {
					Toast.makeText(WalletActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	    }
			@Override
	    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(WalletActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
	    }
		});
	}
	
	private void fillData(JSONObject data) throws JSONException{
		// getString passes through whatever text the server sent, so a numeric amount is shown
		// unformatted.
		tvAmount.setText(data.getString("amount"));
		tvVc.setText(data.getString("vc"));
		int havePayPwd = data.getInt("have_pay_pwd");
		int agrPay = data.getInt("agr_pay");
		// The agreement is checked before the pay password, so a user who has neither sees only
		// the dialog. After agreeing, the reload reaches the password branch on the next fillData.
		if(agrPay==0){
			showAgrDialog();
		}else{
			if(havePayPwd==0){
				Intent intent = new Intent();
				intent.putExtra("mode", PayPasswordActivity.MODE_NEW);
				intent.setClass(this, PayPasswordActivity.class);
				startActivity(intent);
				// Finishing means that leaving PayPasswordActivity returns to the screen beneath
				// the wallet, not to a wallet without a password.
				this.finish();
			}
		}
		
	}
	
	private void showAgrDialog(){
		Log.w("dialog", "show");
		agreementDialog.show();
	}
	
	private void agree(){
		// The progress indicator stays up until one of the two callbacks calls endProcess.
		UIHelper.startProcess(this, "正在处理...");
		RequestParams params = new RequestParams();
		params.put("type", Agreement.PAY.getType());
		ApiHttpClient.get("Agreement/agree", params, new AsyncHttpResponseHandler(){
			@Override
	    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				UIHelper.endProcess();
				String json = new String(bytes);
				try {
					JSONObject rs = new JSONObject(json);
					String info = rs.getString("info");
					// The server's "info" is toasted whatever the status. Only a nonzero status
					// closes the dialog and reloads, so fillData checks agr_pay and have_pay_pwd
					// again.
					Toast.makeText(WalletActivity.this, info, Toast.LENGTH_SHORT).show();
					int status = rs.getInt("status");
					if(status!=0){
						agreementDialog.dismiss();
						initData();
					}
				} catch (JSONException e) {
					Toast.makeText(WalletActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
	    }
			@Override
	    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				UIHelper.endProcess();
				Toast.makeText(WalletActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
	    }
		});
	}
	
	private void showDetail(){
		Intent intent = new Intent();
		String url = String.format(ApiHttpClient.API_URL, "Money/detail");
		intent.putExtra("url", url);
		intent.setClass(WalletActivity.this, WebBrowserActivity.class);
		startActivity(intent);
	}
	
	private void showVc(){
		Intent intent = new Intent();
		String url = String.format(ApiHttpClient.API_URL, "Vc/log");
		intent.putExtra("url", url);
		intent.setClass(WalletActivity.this, WebBrowserActivity.class);
		startActivity(intent);
	}
	
	private void initOverflowMenu() {
		ArrayList<MyMenuItem> menuItems = new ArrayList<MyMenuItem>();
		menuItems.add(new MyMenuItem(1, "交易记录", null, R.drawable.ic_list_white_24dp, false));
		menuItems.add(new MyMenuItem(2, "支付管理", WalletSettingActivity.class, R.drawable.ic_settings_white_24dp, false));
		menuItems.add(new MyMenuItem(3, "常见问题", null, R.drawable.ic_help_white_24dp, false));

		overflowPopMenu = new OverflowPopMenu(this, menuItems);
		overflowPopMenu.setListener(onOverflowMenuItemClick);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any non-OK result from the lock screen, including backing out of it, closes the wallet;
		// non-OK results from other children are ignored.
		if (resultCode != RESULT_OK) {
			switch (requestCode) {
			
			case REQUEST_CODE_UNLOCK:
				finish();
				break;
			default: break;
		}
		}else{
			switch (requestCode) {
			case UIHelper.REQUEST_CODE_QRCODE_SCAN:
				//扫描二维码
				String resultString = data.getStringExtra("SCAN_RESULT");
				QrcodeHandler handler = new QrcodeHandler(this);
				handler.parse(resultString);
				break;
			// The three cases fall through, so an OK from recharge, transfer or withdraw triggers
			// the same reload.
			case REQUEST_CODE_RECHARGE:
			case REQUEST_CODE_TRANSFER:
			case REQUEST_CODE_WITHDRAW:
				initData();
				break;
			}
		}
	}

	@Override
  protected void onResume() {
  	super.onResume();
  	// Reloading here refreshes the balances each time the screen returns to the foreground,
  	// including after child screens that close without RESULT_OK.
  	initData();
  }
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
}
