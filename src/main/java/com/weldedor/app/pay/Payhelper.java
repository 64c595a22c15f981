/*
 * Defines the operations every payment helper offers, plus a callback the hosting activity may
 * implement.
 */
package com.weldedor.app.pay;

public interface Payhelper {

	public void requestPayInfo(String ids);

	public void pay(String payinfo);
	
	public void verify(String result);
	
	public void check();
	
	public interface Callback{
		public void onVerifySuccess(String result);
		public void startPay();
	}
	
}
