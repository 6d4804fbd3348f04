/*
 * Shares text, an in-memory bitmap, or a web link through the WeChat SDK. The constructor creates
 * one IWXAPI handle that every send method reuses. Each send method builds a media object, wraps
 * it in a WXMediaMessage and then in a SendMessageToWX.Req with a time-based transaction id and a
 * scene chosen from typeCode, and passes the request to sendReq. The image and link sends also
 * attach a square thumbnail.
 */
package com.lanverio.hdcloudbuy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;


public class SendToWx {
    /**
     * Thumbnails are scaled to exactly this width and height, so a non-square source is stretched.
     */
    private static final int THUMB_SIZE = 150;
    private IWXAPI wxApi;

    public SendToWx(Context context) {
        this.wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
    }

    private String buildTransaction(String str) {
        // The id is the prefix plus the current milliseconds, so "img" at 12345 gives "img12345"
        // and a null prefix gives "12345"; two calls in the same millisecond with the same prefix
        // get the same id.
        return str == null ? String.valueOf(System.currentTimeMillis()) : str + System.currentTimeMillis();
    }

    public void SendText(int typeCode, String sText, String sTitle) {
        WXTextObject textObj = new WXTextObject();
        textObj.text = sText;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = sTitle;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        // typeCode 0 selects scene 1 and any other value selects scene 0, which are the SDK's
        // timeline and chat-session scenes.
        req.scene = typeCode == 0 ? 1 : 0;
        this.wxApi.sendReq(req);
    }

    public void SendImg(int typeCode, Bitmap bm, String title, String des) {
        WXImageObject imgObj = new WXImageObject(bm);
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = des;
        msg.mediaObject = imgObj;
        msg.thumbData = SystemComm.getWXBitmapBytes(Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true), true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        // This is the same mapping written the other way round: 0 gives scene 1, anything else
        // gives scene 0.
        req.scene = typeCode != 0 ? 0 : 1;
        this.wxApi.sendReq(req);
    }

    public void SendLocalPic(int typeCode, String sUrl, String sFileName, String sTitle, String sDetail) {
        // The file is read from the shared cache directory, so sFileName must be a name relative
        // to it.
        String sPath = DimConst.PUB_CACHEPATH + "/" + sFileName;
        Bitmap bm = BitmapFactory.decodeFile(sPath);
        // If the cached file is absent or no image, decodeFile gives null: nothing is sent and
        // the caller is not told.
        if (bm != null) {
            // The shared item is the link sUrl; the local picture serves only as its thumbnail.
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = sUrl;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = sTitle;
            msg.description = sDetail;
            Bitmap thumbBitmap = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE, true);
            msg.thumbData = SystemComm.getWXBitmapBytes(thumbBitmap, true);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = typeCode == 0 ? 1 : 0;
            this.wxApi.sendReq(req);
        }
    }
}
