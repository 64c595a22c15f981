/*
 * Shows a contact's profile for the "id" extra, filling the view first from a disk cache of the
 * last server reply and then from a Contact/info request, whose fresh JSON is stored back under
 * the same id. fillData copies that JSON into widgets and into fields (avatarSrc, name, isFriend,
 * isSubscribed, setting) that the click handlers read later, so each button acts on whichever data
 * arrived last. The toolbar star toggles following through subscribe. The remark link posts
 * through updateContact and then reloads through initData. The send-message button opens the chat
 * only for a friend or a contact who accepts stranger messages.
 */
package com.weldedor.app.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.ThumbUtil;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.afinal.simplecache.ACache;
import org.json.JSONException;

public class UserInfoActivity extends BaseActivity {

	private BitmapUtils bitmapUtils;
	/**
	 * Disk cache in the Users folder of the app cache dir, keyed by contact id, holding the data
	 * JSON of the last successful Contact/info reply.
	 */
	private ACache userCache;
	private String id;
	/**
	 * Set from the subscribe flag in fillData and updated from subscribe's reply; decides whether
	 * a star tap asks for confirmation first.
	 */
	private boolean isSubscribed = false;
	/**
	 * Full-size avatar URL; it stays null until fillData runs, so avatar taps do nothing before
	 * data arrives.
	 */
	private String avatarSrc = null;
	
	@ViewInject(R.id.avatar)
	private ImageView ivAvatar; 
	@ViewInject(R.id.nickname)
	private TextView tvNickname;
	@ViewInject(R.id.remark)
	private TextView tvRemark;
	@ViewInject(R.id.tv_number)
	private TextView tvNumber;
	@ViewInject(R.id.region)
	private TextView tvRegion;
	@ViewInject(R.id.set_remark)
	private TextView tvSetRemark;
	@ViewInject(R.id.toolbar)
	private Toolbar mToolbar;
	@ViewInject(R.id.btn_add_friend)
	private Button btnAddFriend;
	@ViewInject(R.id.btn_send_msg)
	private Button btnSendMsg;
	/**
	 * Only ever turned true, from is_friend == 1 in fillData; combined with the stranger_msg
	 * setting to decide whether a message may be sent.
	 */
	private boolean isFriend = false;
	/**
	 * Remark from the last fillData, passed to the chat as its nickname extra.
	 */
	private String name = "";
	/**
	 * The setting object from the profile JSON; it stays null until fillData reaches its last
	 * step.
	 */
	private org.json.JSONObject setting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		bitmapUtils = new BitmapUtils(this);
		userCache = ACache.get(new File(getCacheDir(), "Users"));
		
		// Without an id there is nothing to load, so the activity closes before any view is
		// injected.
		id = getIntent().getStringExtra("id");
		if(id == null){
			finish();
		}else {
			initView();
			initData();
		}
	}
	
	@Override
	public void initView(){
		// Must run before any widget field below is used, since it binds the @ViewInject fields.
		ViewUtils.inject(this);
		
		mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
		mToolbar.setTitle("会员信息");
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		//菜单事件
		mToolbar.inflateMenu(R.menu.menu_user_info);
		mToolbar.setOnMenuItemClickListener(menuItemClick);
		
		//添加好友事件
		btnAddFriend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("mid", id);
				intent.putExtras(bundle);
				intent.setClass(UserInfoActivity.this, SendRequestActivity.class);
				startActivity(intent);
				
			}
		});
		//设置备注名称
		tvSetRemark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelp.getTextFieldDialog(UserInfoActivity.this, "设置备注名称",new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read from DialogHelp's static etField when OK is pressed; an
						// empty entry still makes a one-entry map and is sent as the remark.
						String name = DialogHelp.etField.getText().toString();
						HashMap<String, String> data = new HashMap<String, String>();
						data.put("remark", name);
						updateContact(data);
						dialog.dismiss();
					}
				}).show();
			}
		});
		//图片放大
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(avatarSrc != null){
					String[] picsArr = new String[]{avatarSrc};
					UIHelper.browserPhoto(UserInfoActivity.this,picsArr,0);
				}
			}
		});
		//发送消息
		btnSendMsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// allow starts false, so a null setting, a missing stranger_msg key or a parse
				// error all count as refusing strangers; e.g. stranger_msg 0 with isFriend false
				// shows the toast, while stranger_msg 1 opens the chat even for a non-friend.
				boolean allow = false;
				try {
					if(setting != null && setting.has("stranger_msg")){
						if(setting.getInt("stranger_msg") == 1) {
							allow = true;
						}else {
							allow = false;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(allow == false && isFriend == false){
					Toast.makeText(UserInfoActivity.this, "对方设置了不接收陌生人消息, 请先添加好友!", Toast.LENGTH_SHORT).show();
				}else {
					Intent intent = new Intent();
					intent.putExtra("uid",id);
					intent.putExtra("nickname",name);
					intent.setClass(UserInfoActivity.this, ChatActivity.class);
					startActivity(intent);
					// Closing the profile means going back from the chat skips this screen.
					finish();
				}
			}
		});
	}
	
	@Override
	public void initData() {
		boolean showProcess = true;
		// Cached JSON is shown at once and the progress dialog is skipped; a missing or unparsable
		// entry leaves showProcess true. The request below runs in both cases to refresh the view.
		String dataJson= userCache.getAsString(id);
		if(dataJson != null){
			try {
				fillData(dataJson);
				showProcess = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(showProcess){
			UIHelper.startProcess(this);
		}
		RequestParams params = new RequestParams();
		params.put("id", id);
		ApiHttpClient.get("Contact/info",params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String json = new String(responseBody);
				try {
					org.json.JSONObject jsonObj = new org.json.JSONObject(json);
					String info = jsonObj.getString("info");
					// Status 0 means the server refused, and info holds the message to show.
					if(jsonObj.getInt("status") == 0){
						Toast.makeText(UserInfoActivity.this, info, Toast.LENGTH_SHORT).show();
					}else {
						String dataJson = jsonObj.getString("data");
						fillData(dataJson);
						// The cache is written only after fillData succeeds, because a
						// JSONException from fillData skips this put.
						userCache.put(id, dataJson);
					}
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFinish() {
				// Runs after success and after failure alike, and also when startProcess was
				// skipped for cached data.
				UIHelper.endProcess();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Toast.makeText(UserInfoActivity.this, "通信失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Every key is read with a required getter, so a missing key throws JSONException and leaves
	 * the widgets after that point unchanged.
	 */
	private void fillData(String json) throws JSONException{
		org.json.JSONObject dataObj = new org.json.JSONObject(json);
		String avatar = dataObj.getString("avatar");
		// Relative avatar paths get the server host prefixed; e.g. a value beginning with a slash
		// becomes host plus path, while an https URL is kept as is.
		if(!avatar.startsWith("http://") && !avatar.startsWith("https://")){
			 avatar = "http://www.app.example:8000" + avatar;
		}
		avatarSrc = avatar;
		boolean isFriend = dataObj.getBoolean("in_contact");
		// in_contact drives the remark link and the add-friend button; only the in-contact branch
		// touches the remark link.
		if(isFriend){
			tvSetRemark.setVisibility(View.VISIBLE);
			btnAddFriend.setVisibility(View.GONE);
		}else {
			btnAddFriend.setVisibility(View.VISIBLE);
		}
		// The view shows a small thumbnail from ThumbUtil, while avatarSrc keeps the full URL for
		// the photo browser.
		bitmapUtils.display(ivAvatar, ThumbUtil.getThumb(avatar, ThumbUtil.TYPE_SMALL));
		tvNickname.setText("称呼：" + dataObj.getString("nickname"));
		tvRemark.setText(dataObj.getString("remark"));
		name = dataObj.getString("remark");
		String number = dataObj.getString("number");
		// number is rendered as HTML, so markup in it is shown formatted.
		tvNumber.setText(Html.fromHtml(number));
		mToolbar.setTitle(dataObj.getString("remark"));
		tvRegion.setText(dataObj.getString("region"));
		int subscribe = dataObj.getInt("subscribe");
		// Only a value of 1 changes the star; any other value leaves the icon and isSubscribed as
		// they were.
		if(subscribe == 1){
			MenuItem item = mToolbar.getMenu().getItem(0);
			item.setIcon(R.drawable.star_full_24dp);
			isSubscribed = true;
		}
		if(dataObj.getInt("is_friend")==1)  {this.isFriend =true;}		
		//设置信息
		setting = dataObj.getJSONObject("setting");
	}
	
	/**
	 * Only action_subscribe is handled: unfollowing asks for confirmation, following starts at
	 * once. Returning false reports the tap as not consumed.
	 */
	private Toolbar.OnMenuItemClickListener menuItemClick = new Toolbar.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			switch(menuItem.getItemId()){
				case R.id.action_subscribe:
					if(isSubscribed){
						DialogHelp.getConfirmDialog(UserInfoActivity.this, "确定要取消关注吗?", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								subscribe();
							}
						}).show();
					}else {
						subscribe();
					}
					break;
			}
			return false;
		}
	};
	
	/**
	 * Sends only the id, so the server decides the direction; the reply's info then sets the star,
	 * with "subscribe" meaning now followed and any other info meaning not followed.
	 */
	public void subscribe(){
		 RequestParams params = new RequestParams();
		 params.put("id", id);
		 UIHelper.startProcess(this,"处理中...");
		 ApiHttpClient.get("Contact/subscribe",params,new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(int i, Header[] headers,byte[] bytes) {
					String json = new String(bytes);
					try {
						org.json.JSONObject jsonObj = new org.json.JSONObject(json);
						String info = jsonObj.getString("info");
						// A missing status counts as 1 through optInt, so only an explicit 0 is a
						// refusal.
						if(jsonObj.optInt("status", 1) == 0){
							Toast.makeText(UserInfoActivity.this, info, Toast.LENGTH_SHORT).show();
						}else if(info.equals("subscribe")){
							mToolbar.getMenu().getItem(0).setIcon(R.drawable.star_full_24dp);
							isSubscribed = true;
						}else {
							mToolbar.getMenu().getItem(0).setIcon(R.drawable.star_empty_24dp);
							isSubscribed = false;
						}
					} catch (org.json.JSONException e) {
						// A malformed reply gets the same toast as a network failure.
						Toast.makeText(UserInfoActivity.this, "处理失败!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(int i, Header[] headers,byte[] bytes, Throwable throwable) {
					Toast.makeText(UserInfoActivity.this, "处理失败!", Toast.LENGTH_SHORT).show();
				}
				
				@Override
				public void onFinish() {
					UIHelper.endProcess();
				}
			});
	}
	
	/**
	 * 修改会员信息
	 */
	private void updateContact(HashMap<String, String> data){
		// An empty map sends nothing and shows no progress dialog.
		if(data.size() < 1){
			return;
		}
		RequestParams params = new RequestParams();
		// Each map entry becomes one form field of the POST to Contact/save/id/ plus the contact
		// id.
		for (Map.Entry<String, String> entry : data.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			params.put(key, value);
		}
		UIHelper.startProcess(this);
		ApiHttpClient.post("Contact/save/id/"+id,params,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int i, Header[] headers,byte[] bytes) {
				String json = new String(bytes);
				try {
					org.json.JSONObject jsonObj = new org.json.JSONObject(json);
					String info = jsonObj.getString("info");
					if(jsonObj.getInt("status") == 0){
						Toast.makeText(UserInfoActivity.this, info, Toast.LENGTH_SHORT).show();
					}else {
						// On success the profile reloads through initData, which redraws from the
						// older cache entry first and then from the server.
						initData();
					}
				} catch (org.json.JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int i, Header[] headers,byte[] bytes, Throwable throwable) {
				Toast.makeText(UserInfoActivity.this, "操作失败!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				UIHelper.endProcess();
			}
		});
	}
}
