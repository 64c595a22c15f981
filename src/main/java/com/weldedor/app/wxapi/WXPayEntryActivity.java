package com.weldedor.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldedor.app.pay.weixin.WxpayHelper;
import com.weldedor.app.service.ServiceConstants;
import com.weldedor.app.util.UIHelper;

/**
 * WeChat opens this screen with the result of a payment started by WxpayHelper. A paid result is
 * broadcast as INTENT_ACTION_PAY_OK to the screens waiting for it; anything else is shown as a
 * toast. The screen has no views and closes at once.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WxpayHelper.APP_ID, true);
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The paying screen's "支付发起中..." progress ends whatever the outcome.
        UIHelper.endProcess();
        if (resp.errCode == 0) {
            sendBroadcast(new Intent(ServiceConstants.INTENT_ACTION_PAY_OK));
        } else {
            Toast.makeText(this, resp.errCode == -2 ? "支付已取消" : "支付失败", Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
