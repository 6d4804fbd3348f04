// Stand-in for the WeChat SDK, written for this project: WeChat is a host these machines lack.
// Only the members that SendToWx uses.
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
    public static class Req {
        public String transaction;
        public WXMediaMessage message;
        public int scene;   // 0 chat session, 1 timeline
    }
}
