/*
 * Fetches an Alipay order string from the server, runs the Alipay SDK payment on a worker thread,
 * then posts the SDK result back to the server for verification. On success requestPayInfo calls
 * pay, and pay's thread sends a message to mHandler, which calls verify. When the server accepts
 * the result, verify notifies the activity through Callback. check runs the SDK account check on
 * another thread and stores the answer in isExist, which pay reads before starting. One static
 * instance is shared, and each getinstance call replaces the activity it uses.
 */
package com.weldedor.app.pay.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.pay.Payhelper;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayHelper implements Payhelper {

    // 商户PID
    public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
    // 商户收款账号
    public static final String SELLER = "";
    // 商户私钥
    public static final String RSA_PRIVATE = "";
    // 支付宝公钥
    public static final String RSA_PUBLIC = "";

    /**
     * Message codes that tell mHandler whether a message carries a payment result or an
     * account-check result.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;

    private static AlipayHelper helper = null;
    private Activity activity;
    /**
     * Starts true, so pay goes ahead unless check has run and reported no account; it is written
     * only on the handler's thread.
     */
    private boolean isExist = true;

    private AlipayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * The first call creates the instance; later calls only swap in the new activity, so toasts,
     * dialogs and PayTask use the most recent caller.
     */
    public static AlipayHelper getinstance(Activity activity) {
        if (helper == null) {
            helper = new AlipayHelper(activity);
        } else helper.activity = activity;
        return helper;
    }

    @Override
    public void requestPayInfo(String ids) {
        RequestParams params = new RequestParams();
        params.put("ids", ids);
        // Status 0 means the server refused, and its info text is shown; any other status takes
        // the data field as the order string and passes it straight to pay. A missing field or
        // malformed JSON goes to the catch block.
        ApiHttpClient.get("AlipayHelper/payinfo", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject o = new JSONObject(json);
                    String info = o.getString("info");
                    int status = o.getInt("status");
                    if (status == 0)
                        Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                    else {
                        String data = o.getString("data");
                        pay(data);
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, "参数错误!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, "网络通信失败!", Toast.LENGTH_SHORT).show();
                // When the failure response has a body, the raw text is shown in a dialog so the
                // server's error is visible.
                if (bytes != null) DialogHelp.getMessageDialog(activity, new String(bytes)).show();
            }
        });
    }

    @Override
    public void pay(String payinfo) {
        // This is false only after a check result has arrived reporting no Alipay account.
        if (!isExist) {
            Toast.makeText(activity, "未检测到已安装的支付宝, 无法使用支付宝支付!", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        final String payInfo = payinfo;
        // PayTask.pay blocks until the user leaves the Alipay flow, so it runs off the handler's
        // thread; its result comes back through mHandler so verify starts from there.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    @Override
    public void verify(String result) {
        RequestParams params = new RequestParams();
        params.put("result", result);
        params.put("type", "支付宝同步验证");
        // The progress indicator started here is closed on every success, failure and parse-error
        // path below.
        UIHelper.startProcess(activity, "结果校验中...");
        ApiHttpClient.post("AlipayHelper/verify", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject o = new JSONObject(json);
                    String info = o.getString("info");
                    int status = o.getInt("status");
                    // Both branches show the server's info text; a nonzero status also shows a
                    // success toast and passes the optional data value, null when absent, to the
                    // activity if it implements Callback.
                    if (status == 0) {
                        Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                        UIHelper.endProcess();
                    } else {
                        Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
                        UIHelper.endProcess();
                        Toast.makeText(activity, "支付成功!", Toast.LENGTH_SHORT)
                                .show();
                        String data = null;
                        if (o.has("data")) data = o.getString("data");
                        if (activity instanceof Callback) ((Callback) activity).onVerifySuccess(data);
                    }
                } catch (JSONException e) {
                    UIHelper.endProcess();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                UIHelper.endProcess();
                Toast.makeText(activity, "验证失败!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The Handler binds to the looper of the thread that constructs the helper, so messages from
     * the pay and check threads are handled there.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // What verify posts is the value from PayResult.getResult, not the raw SDK
                    // string.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultInfo = payResult.getResult();
                    verify(resultInfo);
                    break;
                }
                case SDK_CHECK_FLAG: {
                    // The Boolean boxed in check's runnable is unboxed here; the field changes
                    // only once this message is processed.
                    isExist = (Boolean) msg.obj;
                    break;
                }
                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void check() {
        // The answer arrives asynchronously, so a pay call made before the message is handled
        // still sees the previous isExist value.
        Runnable checkRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(activity);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();
                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };
        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }

}
