/*
 * Wraps a phone field and a button so that a tap posts the phone number and the fixed code type to
 * Public/sendsms, then locks the button through a one-second countdown. The constructor takes over
 * the button's click listener, and send() uses inprocess to refuse a new request while one is
 * still running. Only a reply whose status is not 0 starts countDown() and reaches the Listener.
 * The tick Runnable reposts itself on the shared Handler until timeLeft reaches 0, and stop()
 * drops a pending tick.
 */
package com.weldedor.app.ui;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The send-code button of the phone sign-in and binding screens: asks Public/sendsms for a code of
 * the type for the phone typed, then counts 59 seconds down on the button before another may be
 * asked. The owner calls stop() when it is destroyed.
 */
public class SmsCode {
    public interface Listener {
        /** The server sent the code; its answer. */
        void onSent(JSONObject answer);
    }

    private final Activity activity;
    private final EditText etPhone;
    private final Button btnSendSms;
    private final String type;
    private Listener listener;
    /**
     * Set when a request goes out and cleared in onFinish after success or failure, so taps while
     * a request is in flight are ignored.
     */
    private boolean inprocess = false;
    /** Seconds left before another SMS may be requested. */
    private int timeLeft = 0;
    /**
     * Built with the no-argument constructor, it is bound to the looper of the thread that creates
     * this object; BindPhoneActivity creates it in initView on the UI thread, so ticks may touch
     * the button.
     */
    private Handler handler = new Handler();

    public SmsCode(Activity activity, EditText etPhone, Button btnSendSms, String type) {
        this.activity = activity;
        this.etPhone = etPhone;
        this.btnSendSms = btnSendSms;
        this.type = type;
        btnSendSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void send() {
        if (inprocess) {
            return;
        }
        String phone = etPhone.getText().toString();
        // Only a number shorter than 11 characters is rejected here; longer input goes to the
        // server unchanged.
        if (phone.length() < 11) {
            Toast.makeText(activity, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        inprocess = true;
        UIHelper.startProcess(activity);
        RequestParams params = new RequestParams();
        params.put("phone", phone);
        params.put("type", type);
        ApiHttpClient.post("Public/sendsms", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject object = new JSONObject(new String(responseBody));
                    // Status 0 is the server's refusal, with its reason in info; any other status
                    // means the code was sent.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(activity, object.getString("info"), Toast.LENGTH_SHORT).show();
                    } else {
                        countDown();
                        Toast.makeText(activity, "短信验证码已发送, 请注意查收.", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            listener.onSent(object);
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(activity, "通信失败", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, "通信失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                inprocess = false;
                UIHelper.endProcess();
            }
        });
    }

    private void countDown() {
        // Worked through: the first tick shows 59 at once and leaves 58, later ticks show 58 down
        // to 1 a second apart, and the tick after 1 restores the button, so it stays disabled for
        // about 59 seconds.
        timeLeft = 59;
        btnSendSms.setEnabled(false);
        handler.post(tick);
    }

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (timeLeft > 0) {
                btnSendSms.setText("等待(" + timeLeft + ")秒");
                timeLeft--;
                handler.postDelayed(this, 1000);
            } else {
                btnSendSms.setText("发送验证码");
                btnSendSms.setEnabled(true);
            }
        }
    };

    public void stop() {
        // Removes a queued tick so no countdown step runs after the owner is gone; the button is
        // left as it stands.
        handler.removeCallbacks(tick);
    }
}
