/*
 * Static helpers that open the app's screens through explicit intents, set up an X5 WebView, show
 * one shared progress dialog, start a download service and hide the soft keyboard. The progress
 * dialog lives in a static field. startProcess dismisses any dialog it holds before making a new
 * one, and updateProcess and endProcess act on whichever dialog was created last. openAd reads a
 * JSON string to pick the target screen and its extra. openDownLoadService starts the download
 * service, then binds to it only long enough to register a callback and call start.
 */
package com.weldedor.app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.weldedor.app.interf.ICallbackResult;
import com.weldedor.app.service.DownloadService;
import com.weldedor.app.ui.LoginActivity;
import com.weldedor.app.ui.PhotoBrowserActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.dialog.ProcessDialog;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.store.ProductActivity;
import com.weldedor.app.ui.store.ProductVideoActivity;
import com.weldedor.app.zxing.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UIHelper {

	/**
	 * Callers can pass this as reqcode to callCapture, so the scan result comes back to
	 * onActivityResult with this code.
	 */
	public final static int REQUEST_CODE_QRCODE_SCAN = 101;			//二维码扫描

    //load x5webview settings
    public static void initX5Webview(WebView webView,Context context) {
        // JavaScript and DOM storage are on, zoom and its controls are off, and file access is
        // allowed. LOAD_DEFAULT lets the cache follow normal HTTP cache rules.
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setSupportZoom(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setAllowFileAccess(true);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    }

    public static void browserPhoto(Context cx, String[] photos, int current) {
        Intent intent = new Intent();
        Bundle bdl = new Bundle();
        bdl.putStringArray("photos", photos);
        // current is the index into photos of the photo to show first; it is not checked against
        // the array length here.
        bdl.putInt("current", current);
        intent.putExtras(bdl);
        intent.setClass(cx, PhotoBrowserActivity.class);
        cx.startActivity(intent);
    }
    // 调用zxing的captrueActivity界面
    public static void callCapture(Activity cx,String character,int reqcode){
        Intent intent = new Intent();
        // setClass below makes the intent explicit, so it always goes to the in-app
        // CaptureActivity and the action is only carried along. The extras pass the charset and a
        // 600 by 400 scan frame.
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("CHARACTER_SET", character);
        intent.putExtra("SCAN_WIDTH", 600);
        intent.putExtra("SCAN_HEIGHT", 400);
        intent.setClass(cx, CaptureActivity.class);
        cx.startActivityForResult(intent, reqcode);
    }
    public static void callCapture(Fragment cx,String character,int reqcode){
        Intent intent = new Intent();
        intent.setAction("com.google.zxing.client.android.SCAN");
        intent.putExtra("CHARACTER_SET", character);
        intent.putExtra("SCAN_WIDTH", 600);
        intent.putExtra("SCAN_HEIGHT", 400);
        // The host activity is used only to resolve the class; starting through the fragment
        // delivers the result to the fragment's own onActivityResult.
        intent.setClass(cx.getActivity(), CaptureActivity.class);
        cx.startActivityForResult(intent, reqcode);
    }
    /**
     * One dialog shared by every caller of the process methods.
     */
    private static ProcessDialog processDialog = null;
    public static void startProcess(Context cx){
        startProcess(cx,null);
    }
    public static void startProcess(Context cx,String msg){
        // Dismissing the previous dialog first keeps at most one of these dialogs on screen before
        // the field is overwritten.
        endProcess();
        processDialog = new ProcessDialog(cx,msg);
        processDialog.show();
    }
    public static void updateProcess(String msg){
        // Does nothing if startProcess has never run.
        if(processDialog!=null) processDialog.setTitle(msg);
    }
    public static void endProcess(){
        if(processDialog!=null) processDialog.dismiss();
    }
    public static void openAd(Context cx,String param) {
        try {
            // For example {"type":"product","id":"12"} opens ProductActivity with extra id "12",
            // and {"type":"url","url":...} opens WebBrowserActivity with extra url.
            JSONObject json = new JSONObject(param);
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            Class clz = null;
            // getString throws JSONException when the key is absent, so a missing type or id ends
            // in the catch and nothing is launched.
            switch (json.getString("type")) {
                case "product":
                    clz = ProductActivity.class;
                    bdl.putString("id", json.getString("id"));
                    break;
                case "url":
                    clz = WebBrowserActivity.class;
                    bdl.putString("url", json.getString("url"));
                    break;
                case "video":
                    clz = ProductVideoActivity.class;
                    bdl.putString("id", json.getString("id"));
                    break;
            }
            // Any unrecognised type leaves clz null and returns without starting anything.
            if (clz == null) {
                return;
            }
            intent.putExtras(bdl);
            intent.setClass(cx, clz);
            cx.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    //打开聊天界面
    public static void chatTo(Context ctx, String uid, String nickname) {
        Intent intent = new Intent();
        intent.putExtra("uid", uid);
        intent.putExtra("nickname", nickname);
        intent.setClass(ctx, ChatActivity.class);
        ctx.startActivity(intent);
    }
    //打开登陆界面
    public static void goLogin(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(ctx, LoginActivity.class);
        ctx.startActivity(intent);
    }
    public static void openDownLoadService(Context context, String downurl, String tilte) {
        ICallbackResult callback = new ICallbackResult() {
            @Override
            public void OnBackResult(Object o) {

            }
        };
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast assumes the binder comes from DownloadService.
                DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service;
                binder.addCallback(callback);
                binder.start();
                // Unbinding right after start does not stop the download, because startService
                // above keeps the service running after its last client unbinds.
                context.getApplicationContext().unbindService(this);
            }
        };
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("download_url", downurl);
        intent.putExtra("title", tilte);
        context.startService(intent);
        // The application context is used both here and in the unbind, because unbindService must
        // be called on the same context that bound.
        context.getApplicationContext().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    public static void intent(Context ctx, Class c) {
        Intent intent = new Intent();
        // Starts the given activity class with no extras.
        intent.setClass(ctx, c);
        ctx.startActivity(intent);
    }
    public static void collapseSoftInputMethod(Context ctx, EditText et) {
        //隐藏Android输入法窗口
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not opened explicitly, and the
        // EditText's window token picks the window.
        imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
