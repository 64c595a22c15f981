/*
 * Bridges JavaScript in a WebView to native screens: each @JavascriptInterface method can be
 * called from page script once an instance is registered with addJavascriptInterface. The open
 * methods start an explicit Activity and pass the value in a "url" or "id" extra. tel and openLink
 * hand off to the system's dialer or to a viewer for the URI.
 */
package com.weldedor.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.AppContext;
import com.weldedor.app.ui.WebviewActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.store.ProductActivity;

import org.afinal.simplecache.ACache;

public class AppWebInterface {
	Context context;
	private AppContext appContext;
	private ACache mCache;

	/** Instantiate the interface and set the context */
	public AppWebInterface(Context c) {
		context = c;
		// Casts the application context, so the app must run with AppContext as its Application
		// class.
		appContext = (AppContext) c.getApplicationContext();
		mCache = ACache.get(c);
	}

	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public void openUrl(String url) {
		final Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(context, WebBrowserActivity.class);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void openProduct(String id) {
		final Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.setClass(context, ProductActivity.class);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void openVideo(String id) {
		final Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.setClass(context, ProductVideoActivity.class);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public void innerWeb(String url) {
		final Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(context, WebviewActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Opens the dialer with the number filled in; for example, num "123" becomes the URI tel:123.
	 * Any exception from starting it is caught and ignored.
	 */
	@JavascriptInterface
	public void tel(String num) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + num));
			callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} catch (Exception e) {

		}
	}

	/**
	 * Lets the system pick an app for the URI. If starting one throws, the exception is printed
	 * and the page call returns normally.
	 */
	@JavascriptInterface
	public void openLink(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
