// Stand-in for the WeChat SDK, written for this project: WeChat is a host these machines lack.
// Only the members that SendToWx uses.
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
