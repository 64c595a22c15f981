package com.weldedor.app.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.weldedor.app.util.TDevice;

/**
 * Locates the device and lets the user send the place. Returns RESULT_OK with the BDLocation in
 * the "location" extra, which ChatActivity turns into a location message (lat, lng, address).
 */
public class LocationActivity extends Activity {

    private LocationClient locationClient;
    private BDLocation location;
    private TextView tvAddress;
    private Button btnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("发送位置");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) TDevice.dpToPixel(16);
        root.setPadding(pad, pad, pad, pad);
        tvAddress = new TextView(this);
        tvAddress.setText("正在定位...");
        root.addView(tvAddress);
        btnSend = new Button(this);
        btnSend.setText("发送");
        btnSend.setEnabled(false);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("location", location);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        root.addView(btnSend);
        setContentView(root);

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        // The message carries the address, so it must be asked for.
        option.setIsNeedAddress(true);
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(final BDLocation result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocation(result);
                    }
                });
            }
        });
        locationClient.start();
    }

    /**
     * Only a GPS, network or offline fix counts; any other type is a failure and keeps the send
     * button disabled.
     */
    private void showLocation(BDLocation result) {
        int type = result == null ? 0 : result.getLocType();
        if (type == BDLocation.TypeGpsLocation || type == BDLocation.TypeNetWorkLocation
                || type == BDLocation.TypeOffLineLocation) {
            location = result;
            tvAddress.setText(result.getAddrStr());
            btnSend.setEnabled(true);
        } else {
            tvAddress.setText("定位失败");
        }
    }

    @Override
    protected void onDestroy() {
        locationClient.stop();
        super.onDestroy();
    }
}
