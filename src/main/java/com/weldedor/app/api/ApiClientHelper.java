/*
 * Builds user-agent strings for app requests from the package version, Android release, device
 * model and app id, all read through AppContext.
 */
package com.weldedor.app.api;

import android.os.Build;

import com.weldedor.app.AppContext;

public class ApiClientHelper {

	/**
	 * 获取UserAgent，用于区分手机请求
	 */
	public static String getUserAgent(AppContext appContext) {
		StringBuilder ua = new StringBuilder("XQMagic.COM");
		// A char '/' joined to a String concatenates as text, so versionName 1.2 and versionCode 5
		// give /1.2_5.
		ua.append('/' + appContext.getPackageInfo().versionName + '_'
				+ appContext.getPackageInfo().versionCode);// App版本
		ua.append("/Android");// 手机系统平台
		ua.append("/" + Build.VERSION.RELEASE);// 手机系统版本
		ua.append("/" + Build.MODEL); // 手机型号
		ua.append("/" + appContext.getAppId());// 客户端唯一标识
		return ua.toString();
	}
	
	public static String getBrowserUserAgent(AppContext appContext){
		StringBuilder ua = new StringBuilder("soulin123");
		ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);//App版本
		ua.append("/Android");//手机系统平台
		// Here the release follows a space rather than a slash, and no device model is added.
		ua.append(" "+ Build.VERSION.RELEASE);//手机系统版本
		ua.append("/"+appContext.getAppId());//客户端唯一标识
		return ua.toString();
	}
	
}
