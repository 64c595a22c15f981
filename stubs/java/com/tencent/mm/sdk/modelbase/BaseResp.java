// Stand-in for the WeChat SDK (com.tencent.mm.sdk): BaseResp, the WeChat app's answer (errCode 0 = done, -2 = cancelled).
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
}
