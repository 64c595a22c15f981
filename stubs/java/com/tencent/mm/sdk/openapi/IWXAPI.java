// Stand-in for the WeChat SDK (com.tencent.mm.sdk): IWXAPI, the link to the WeChat app.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    /** Returns false when the request could not be handed to WeChat. */
    boolean sendReq(BaseReq req);

    /** Returns false when the intent holds no answer from WeChat. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
