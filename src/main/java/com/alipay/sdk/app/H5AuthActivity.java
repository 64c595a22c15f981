/*
 * Hosts an H5 authorization page in a full-screen WebView and reports its outcome to a thread
 * waiting on the `AuthTask.a_4` monitor. onCreate checks the "url" extra, then configures and
 * loads the WebView. The inner client watches every navigation: it hands app-scheme links to an
 * installed client whose signature matches, and it turns quit URLs into a value stored in the
 * static `p.a` before closing. Every exit goes through finish, which notifies the monitor. Page
 * starts and finishes drive a loading dialog and a 30-second `loadTimeout` on a main-thread
 * handler, and load errors set a flag that changes how back presses behave.
 */
package com.alipay.sdk.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.regex.Pattern;

@SuppressLint({"DefaultLocale"}) public class H5AuthActivity
  extends Activity
{
  private WebView webView;
  com.alipay.sdk.widget.a loadingDialog;
  private Handler handler;
  // when set, the next SSL error is accepted once
  boolean allowSslProceed;
  // Set by onReceivedError through markPageLoadFailed and never cleared afterwards, so one failed
  // load affects every later back press.
  private boolean pageLoadFailed;
  // Posted 30 seconds after each page start and withdrawn when a page finishes; `d` receives this
  // activity.
  private Runnable loadTimeout = new d(this);

  // Static accessor used by the inner client; it always returns true, and its one caller ignores
  // the value.
  static boolean markPageLoadFailed(H5AuthActivity activity)
  {
    activity.pageLoadFailed = true;
    return true;
  }

  // Creates the dialog lazily and reuses it across page starts; if `a()` throws, the reference is
  // dropped so the next page start builds a fresh one.
  static void showLoading(H5AuthActivity activity)
  {
    if (activity.loadingDialog == null)
      activity.loadingDialog = new com.alipay.sdk.widget.a(activity, "正在加载");
    try
    {
      activity.loadingDialog.a();
    }
    catch (Exception ex)
    {
      activity.loadingDialog = null;
    }
  }

  // Clears the reference even when there was no dialog, so the next showLoading always creates a
  // new instance.
  static void dismissLoading(H5AuthActivity activity)
  {
    if (activity.loadingDialog != null)
      activity.loadingDialog.b();
    activity.loadingDialog = null;
  }

  private static void notifyAuthTask()
  {
    Object lock = AuthTask.a_4;
    synchronized (lock)
    {
      try
      {
        lock.notify();
      }
      catch (Exception ex)
      {
      }
    }
  }

  private void showLoadingDialog()
  {
    if (this.loadingDialog == null)
      this.loadingDialog = new com.alipay.sdk.widget.a(this, "正在加载");
    try
    {
      this.loadingDialog.a();
    }
    catch (Exception ex)
    {
      this.loadingDialog = null;
    }
  }

  private void dismissLoadingDialog()
  {
    if (this.loadingDialog != null)
      this.loadingDialog.b();
    this.loadingDialog = null;
  }

  @Override
  @SuppressLint({"SetJavaScriptEnabled"})
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    String url;
    // A missing extras bundle, a failure reading it, or a url rejected by `i.b` closes the
    // activity at once, before any view is created.
    try
    {
      Bundle extras = getIntent().getExtras();
      if (extras == null)
      {
        finish();
        return;
      }
      url = extras.getString("url");
    }
    catch (Exception ex)
    {
      finish();
      return;
    }
    if (!com.alipay.sdk.util.i.b(url))
    {
      finish();
      return;
    }
    // These are platform constants: 1 requests FEATURE_NO_TITLE, -1 is MATCH_PARENT for both
    // dimensions, orientation 1 is VERTICAL and visibility 0 is VISIBLE.
    super.requestWindowFeature(1);
    this.handler = new Handler(getMainLooper());
    LinearLayout layout = new LinearLayout(getApplicationContext());
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1);
    layout.setOrientation(1);
    setContentView(layout, layoutParams);
    this.webView = new WebView(getApplicationContext());
    layoutParams.weight = 1.0F;
    this.webView.setVisibility(0);
    layout.addView(this.webView, layoutParams);
    WebSettings settings = this.webView.getSettings();
    // The suffix from `i.c` is appended to the platform user agent, which stays as its prefix.
    settings.setUserAgentString(settings.getUserAgentString() + com.alipay.sdk.util.i.c(getApplicationContext()));
    settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptEnabled(true);
    settings.setSavePassword(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setMinimumFontSize(settings.getMinimumFontSize() + 8);
    settings.setAllowFileAccess(false);
    settings.setTextSize(WebSettings.TextSize.NORMAL);
    this.webView.setVerticalScrollbarOverlay(true);
    this.webView.setWebViewClient(new AuthWebViewClient());
    this.webView.setDownloadListener(new b(this));
    this.webView.loadUrl(url);
    // A WebView keeps a single download listener, so `c` replaces `b` once this line runs.
    this.webView.setDownloadListener(new c(this));
    // setDomStorageEnabled is called by reflection; any lookup or invocation failure is ignored
    // and the page runs without it.
    if (Build.VERSION.SDK_INT >= 7)
    {
      try
      {
        Method method = this.webView.getSettings().getClass().getMethod("setDomStorageEnabled", boolean.class);
        if (method != null)
          method.invoke(this.webView.getSettings(), true);
      }
      catch (Exception ex)
      {
      }
    }
    // Removes three JavaScript bridge names the platform may inject; if the direct call throws, a
    // reflective attempt follows and its errors are swallowed too.
    try
    {
      this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
      this.webView.removeJavascriptInterface("accessibility");
      this.webView.removeJavascriptInterface("accessibilityTraversal");
    }
    catch (Throwable t)
    {
      try
      {
        Method method = this.webView.getClass().getMethod("removeJavascriptInterface");
        if (method != null)
        {
          method.invoke(this.webView, "searchBoxJavaBridge_");
          method.invoke(this.webView, "accessibility");
          method.invoke(this.webView, "accessibilityTraversal");
        }
      }
      catch (Throwable t1)
      {
      }
    }
    // From API 19, cache mode 1 (LOAD_CACHE_ELSE_NETWORK) serves cached resources when present,
    // even if they are stale.
    if (Build.VERSION.SDK_INT >= 19)
      this.webView.getSettings().setCacheMode(1);
  }

  @Override
  public void onBackPressed()
  {
    // When history exists, the press is consumed without navigating back, and the activity closes
    // only if a load error was flagged, with a network-error result stored first. With no history,
    // `p.a()` becomes the result.
    if (this.webView.canGoBack())
    {
      if (this.pageLoadFailed)
      {
        q result = q.a(q.NETWORK_ERROR.a());
        p.a = p.a(result.a(), result.b(), "");
        finish();
      }
      return;
    }
    p.a = p.a();
    finish();
  }

  // Back presses and quit URLs all end here after storing their result in `p.a`; notify wakes one
  // thread waiting on `AuthTask.a_4` while its lock is held.
  @Override
  public void finish()
  {
    Object lock = AuthTask.a_4;
    synchronized (lock)
    {
      try
      {
        lock.notify();
      }
      catch (Exception ex)
      {
      }
    }
    super.finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (this.webView != null)
    {
      // Child views are removed before destroy; a Throwable from destroy is swallowed so the
      // reference is still cleared.
      this.webView.removeAllViews();
      try
      {
        this.webView.destroy();
      }
      catch (Throwable t)
      {
      }
      this.webView = null;
      this.webView = null;
    }
  }

  final class AuthWebViewClient extends WebViewClient
  {
    private AuthWebViewClient()
    {
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      H5AuthActivity.markPageLoadFailed(H5AuthActivity.this);
      super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * Every SSL error is logged first. `allowSslProceed` lets exactly one error proceed and is
     * reset at once; any other error is passed with its handler to `e` on the UI thread.
     */
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler sslHandler, SslError error)
    {
      com.alipay.sdk.app.statistic.a.a("net", "SSLAUTHError", "证书错误");
      if (H5AuthActivity.this.allowSslProceed)
      {
        sslHandler.proceed();
        H5AuthActivity.this.allowSslProceed = false;
        return;
      }
      H5AuthActivity.this.runOnUiThread(new e(this, sslHandler));
    }

    /**
     * Returns true for every URL, so the WebView never follows a link by itself. Empty URLs are
     * dropped, app-scheme links go to the external client, quit URLs end the activity, and
     * everything else is loaded explicitly in the same view.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
      if (TextUtils.isEmpty(url))
        return true;
      // Both prefixes are compared in lower case, so any mix of cases in the URL matches.
      if (url.toLowerCase().startsWith("alipays://platformapi/startApp?".toLowerCase())
          || url.toLowerCase().startsWith("intent://platformapi/startapp?".toLowerCase()))
      {
        try
        {
          // If the package is missing or its signature differs, nothing is started, but the link
          // is still consumed.
          com.alipay.sdk.util.i.a packageInfo = com.alipay.sdk.util.i.a(H5AuthActivity.this, "com.eg.android.AlipayGphone");
          if (packageInfo != null)
          {
            String signature = com.alipay.sdk.util.i.a(packageInfo.a);
            // only hand the request over to a client carrying the expected signature
            if (signature == null || !TextUtils.equals(signature,
                "b6cbad6cbd5ed0d209afc69ad3b7a617efaae9b3c47eabe0be42d924936fa78c8001b1fd74b079e5ff9690061dacfa4768e981a526b9ca77156ca36251cf2f906d105481374998a7e6e6e18f75ca98b8ed2eaf86ff402c874cca0a263053f22237858206867d210020daa38c48b20cc9dfd82b44a51aeb5db459b22794e2d649"))
            {
              com.alipay.sdk.app.statistic.a.a("biz", "ClientSignError", signature);
            }
            else
            {
              // Only a URL with the exact lowercase intent prefix is rewritten to the alipays
              // scheme; other matches are passed on unchanged.
              String target = url.startsWith("intent://platformapi/startapp")
                  ? url.replaceFirst(Pattern.quote("intent://platformapi/startapp?"), "alipays://platformapi/startApp?")
                  : url;
              Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(target));
              H5AuthActivity.this.startActivity(intent);
            }
          }
        }
        catch (Throwable t)
        {
        }
        return true;
      }
      // The two bare quit URLs close the activity with the `p.a()` result and no payload.
      if (TextUtils.equals(url, "sdklite://h5quit") || TextUtils.equals(url, "http://m.alipay.com/?action=h5quit"))
      {
        p.a = p.a();
        H5AuthActivity.this.finish();
        return true;
      }
      if (url.startsWith("sdklite://h5quit?result="))
      {
        try
        {
          String resultPart = url.substring(url.indexOf("sdklite://h5quit?result=") + 24);
          int endCode = Integer.parseInt(resultPart.substring(resultPart.lastIndexOf("&end_code=") + 10));
          if (endCode == q.SUCCEEDED.a())
          {
            // The payload is cut from the URL-decoded string, with indices recomputed on it
            // because decoding changes lengths. Only the SUCCEEDED code keeps a payload; any other
            // code stores FAILED with an empty one.
            String decoded = URLDecoder.decode(url);
            String result = decoded.substring(decoded.indexOf("sdklite://h5quit?result=") + 24,
                decoded.lastIndexOf("&end_code="));
            q status = q.a(endCode);
            p.a = p.a(status.a(), status.b(), result);
          }
          else
          {
            q status = q.a(q.FAILED.a());
            p.a = p.a(status.a(), status.b(), "");
          }
        }
        catch (Exception ex)
        {
          p.a = p.b();
        }
        // The result is stored before `h` is queued on the UI thread.
        h quitTask = new h(this);
        H5AuthActivity.this.runOnUiThread(quitTask);
        return true;
      }
      view.loadUrl(url);
      return true;
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
      H5AuthActivity.dismissLoading(H5AuthActivity.this);
      // removeCallbacks drops every pending post of the timeout, so the several starts of a
      // redirect chain are all cancelled by one finish.
      H5AuthActivity.this.handler.removeCallbacks(H5AuthActivity.this.loadTimeout);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // Each start shows or reuses the dialog and schedules the timeout 30000 ms later.
      H5AuthActivity.showLoading(H5AuthActivity.this);
      H5AuthActivity.this.handler.postDelayed(H5AuthActivity.this.loadTimeout, 30000L);
      super.onPageStarted(view, url, favicon);
    }
  }
}
