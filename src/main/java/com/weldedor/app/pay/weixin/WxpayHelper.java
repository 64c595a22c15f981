/*
 * Fetches WeChat Pay order parameters from the server and hands them to the WeChat app through the
 * SDK's IWXAPI. getinstance keeps one shared instance, points it at the calling activity and
 * registers the app again on every call. requestPayInfo shows a progress indicator, closes it on
 * every response path, and for a nonzero status forwards the data field to pay. pay builds a
 * PayReq from that JSON, sends it, and tells an activity that implements Callback that payment has
 * started.
 */
package com.weldedor.app.pay.weixin;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.pay.Payhelper;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WxpayHelper implements Payhelper {
	
	private static WxpayHelper helper = null;

	private Activity activity;
	
	private IWXAPI api;
	
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";

	private WxpayHelper(Activity activity){
		this.activity = activity;
	}
	
	
	public static WxpayHelper getinstance(Activity activity){
		if(helper==null) helper=new WxpayHelper(activity);
		else helper.activity = activity;
		// regToWx runs on every call, not only the first, so api is rebuilt against the current
		// activity.
		helper.regToWx();
		return helper;
	}
	
	private void regToWx(){
		api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
		api.registerApp(APP_ID);
	}

	@Override
	public void requestPayInfo(String ids) {
		RequestParams params = new RequestParams();
		params.put("ids", ids);
		UIHelper.startProcess(activity, "正在获取订单信息...");
		ApiHttpClient.get("WxpayHelper/payinfo", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String json = new String(bytes);
				try {
					JSONObject o = new JSONObject(json);
					String info = o.getString("info");
					int status = o.getInt("status");
					// Status 0 shows the server's message; otherwise the data field, a JSON object
					// in text form, goes to pay after the indicator closes.
					if(status==0) {
						UIHelper.endProcess();
						Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
					}
					else{
						String data = o.getString("data");
						UIHelper.endProcess();
						pay(data);
					}			
				} catch (JSONException e) {
					UIHelper.endProcess();
					Toast.makeText(activity, "参数错误!", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				UIHelper.endProcess();
				Toast.makeText(activity, "网络通信失败!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void pay(String payinfo) {
		Log.w("payinfo", payinfo);
		try {
			// All seven keys must be present; any missing key throws JSONException before sendReq,
			// so nothing reaches WeChat.
			JSONObject json = new JSONObject(payinfo);
			PayReq req = new PayReq();
			req.appId			= json.getString("appid");
			req.partnerId		= json.getString("partnerid");
			req.prepayId		= json.getString("prepayid");
			req.nonceStr		= json.getString("noncestr");
			req.timeStamp		= json.getString("timestamp");
			req.packageValue	= json.getString("package");
			req.sign			= json.getString("sign");
			boolean rs = api.sendReq(req);
			if(!rs) Toast.makeText(activity, "调用失败, 未知错误!", Toast.LENGTH_SHORT).show();
			// startPay is called whether or not sendReq returned true.
			if(activity instanceof Callback) ((Callback) activity).startPay();
		} catch (JSONException e) {
			Toast.makeText(activity, "参数错误!", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	

	@Override
	public void verify(String result) {
	}

	@Override
	public void check() {
		
	}
	
}
