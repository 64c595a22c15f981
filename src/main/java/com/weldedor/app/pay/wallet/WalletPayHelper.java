/*
 * Provides the wallet payment helper behind Payhelper as one shared instance, like the other
 * helpers. getinstance creates it once, and later calls only update the activity it holds.
 */
package com.weldedor.app.pay.wallet;

import android.app.Activity;

import com.weldedor.app.pay.Payhelper;

public class WalletPayHelper implements Payhelper {
	
	private static WalletPayHelper helper = null;
	
	private Activity activity;

	private WalletPayHelper(Activity activity){
		this.activity = activity;
	}
	
	
	public static WalletPayHelper getinstance(Activity activity){
		if(helper==null) helper=new WalletPayHelper(activity);
		else helper.activity = activity;
		return helper;
	}
	

	@Override
	public void requestPayInfo(String ids) {
	}

	@Override
	public void pay(String payinfo) {

	}

	@Override
	public void verify(String result) {
	
	}

	@Override
	public void check() {
		
	}
	
}
