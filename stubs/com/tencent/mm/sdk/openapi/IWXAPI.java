// Stand-in for the WeChat SDK, written for this project: WeChat is a host these machines lack.
// Only the members that SendToWx uses.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
    /** Hands a request to WeChat; the stand-in keeps it in WXAPIFactory.sentRequests. */
    boolean sendReq(SendMessageToWX.Req req);
}
