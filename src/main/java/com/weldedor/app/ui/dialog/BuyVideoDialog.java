/*
 * Lets the user buy one video singly or through a VIP plan, and creates the order on the server.
 * The two option views toggle the type field, which starts as single. The OK button posts the
 * video id and that type; on success it hands the returned order id to the Callback and closes.
 * The price label is filled from priceStr once, in onCreate, and the window is stretched to screen
 * width.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyVideoDialog extends Dialog {

    private Context context;
    private String id;
    private final String TYPE_SINGLE = "single";
    private final String TYPE_VIP = "vip";
    private Callback callback;
    /**
     * Sent as the order type; only select changes it, and only to one of the two constants above.
     */
    private String type = TYPE_SINGLE;
    View vBuyOne;
    View vBuyVip;
    TextView tvVideoPrice;
    /**
     * Copied to the label in onCreate, so setPrice must run before the dialog is first shown for a
     * new price to appear.
     */
    private String priceStr = "¥10";

    public BuyVideoDialog(Context context, String id) {
        super(context);
        this.context = context;
        this.id = id;
        this.setCancelable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_video);
        Button btnOk = (Button) findViewById(R.id.btn_ok);
        vBuyOne = findViewById(R.id.v_buy_one);
        vBuyVip = findViewById(R.id.v_buy_vip);
        tvVideoPrice = (TextView) findViewById(R.id.tv_video_price);
        tvVideoPrice.setText(priceStr);
        //默认是单买
        vBuyOne.setSelected(true);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeOrder();
            }
        });
        vBuyOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(TYPE_SINGLE);
            }
        });
        vBuyVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select(TYPE_VIP);
            }
        });

        // Stretches the dialog to the full screen width; its height follows the content.
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int width = (int) TDevice.getScreenWidth();
        lp.width = width;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    public void setPrice(double price) {
        // For example, a price of 12.5 gives the label text "¥12.5"; String.valueOf keeps a
        // trailing .0, so 10 becomes "¥10.0".
        priceStr = "¥" + String.valueOf(price);
    }

    public void initData() {

    }

    /**
     * Keeps exactly one option view selected, so their selected state matches the type that
     * makeOrder sends.
     */
    private void select(String type) {
        switch (type) {
            case TYPE_SINGLE:
                vBuyOne.setSelected(true);
                vBuyVip.setSelected(false);
                break;
            case TYPE_VIP:
                vBuyOne.setSelected(false);
                vBuyVip.setSelected(true);
                break;
        }
        this.type = type;
    }

    private void makeOrder() {
        // The progress indicator opened here is closed in onFinish, which runs after success and
        // failure alike.
        UIHelper.startProcess(context, "正在创建订单...");
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.put("type", type);
        ApiHttpClient.post("Video/buy", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject object = new JSONObject(new String(bytes));
                    String info = object.getString("info");
                    // A status of 0 means the server refused; its info text is shown and the
                    // dialog stays open for another try.
                    if (object.getInt("status") == 0) {
                        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                    } else {
                        // Any other status is read as success and must carry data.order_id; a
                        // missing field throws into the catch and leaves the dialog open.
                        JSONObject data = object.getJSONObject("data");
                        String orderId = data.getString("order_id");
                        callback.finish(orderId);
                        BuyVideoDialog.this.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(context, "网络故障, 购买失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {

        void cancel();

        void finish(String orderId);
    }
}
