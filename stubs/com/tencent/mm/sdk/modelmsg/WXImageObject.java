// Stand-in for the WeChat SDK, written for this project: WeChat is a host these machines lack.
// Only the members that SendToWx uses.
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public final Bitmap bitmap;   // the picture as handed over, for a run to read back

    public WXImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
