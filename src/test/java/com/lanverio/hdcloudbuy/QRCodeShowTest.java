/*
 * Opens the member centre's QR code row through HistoryTest's helpers and reads the generated code
 * back with zxing from three places: the cached QRCode.jpg, the shown image and the WeChat
 * thumbnail. The code's text is the download address plus 2.htm, and the share links the address's
 * QRCode.jpg. A member's invite code heads the share text, while a non-member gets an empty label
 * and only the fixed text.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanverio.control.DimConst;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

/** The member centre's QR code row, QRCodeShow and its WeChat share. */
public class QRCodeShowTest extends AppTestBase {
	/**
	 * The fixed share text, which follows the invite line when there is one.
	 */
	static final String DOWNLOAD_TEXT = "点击链接扫描二维码下载APP,加入示例商城,更多精彩等你发现...";

	@Test
	public void qrRowWritesTheDownloadPageCodeAndShowsItWithTheInviteCode() throws Exception {
		WXAPIFactory.sentRequests.clear();
		// a fixed address: zxing's plain reader misses the codes of some texts, such as the stand-in's random port
		DimConst.DOWNLOAD_URL = "http://download.example:2001/";
		QRCodeShow show = HistoryTest.openRow(HistoryTest.memberCentre(HistoryTest.MEMBER_IME), R.id.llQRCode);
		Bitmap saved = BitmapFactory.decodeFile(DimConst.PUB_CACHEPATH + "/QRCode.jpg");
		assertEquals(DimConst.DOWNLOAD_URL + "2.htm", read(saved));
		// The shown picture is taken from a BitmapDrawable, so the image view must hold one or the
		// cast fails.
		assertEquals(DimConst.DOWNLOAD_URL + "2.htm", read(((BitmapDrawable) show.ivQrCode.getDrawable()).getBitmap()));
		assertEquals("我的邀请码: 1", show.tvMyInviteCode.getText().toString());

		answerItem("分享到微信朋友圈");
		// btnSave opens the share dialog. The moments entry gives scene 1 and the friends entry
		// gives scene 0.
		show.btnSave.performClick();
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		assertEquals(1, req.scene);
		assertEquals("示例商城", req.message.title);
		assertEquals("我的邀请码: 1\n" + DOWNLOAD_TEXT, req.message.description);
		assertEquals(DimConst.DOWNLOAD_URL + "QRCode.jpg", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		assertEquals(150, thumb.getWidth());
		assertEquals(DimConst.DOWNLOAD_URL + "2.htm", read(thumb)); // the cached code, made small
	}

	@Test
	public void aNonMemberGetsNoInviteCodeAndTheCodeFollowsTheAddressSetting() throws Exception {
		WXAPIFactory.sentRequests.clear();
		MainActivity main = HistoryTest.memberCentre(IME);
		// Set after the main screen opens but before the row is tapped, so the code written on
		// opening the row uses this address.
		DimConst.DOWNLOAD_URL = "http://shop.example:2001/";
		QRCodeShow show = HistoryTest.openRow(main, R.id.llQRCode);
		assertEquals("http://shop.example:2001/2.htm", read(BitmapFactory.decodeFile(DimConst.PUB_CACHEPATH + "/QRCode.jpg")));
		assertEquals("", show.tvMyInviteCode.getText().toString());
		answerItem("分享给微信好友");
		show.btnSave.performClick();
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		assertEquals(0, req.scene);
		assertEquals(DOWNLOAD_TEXT, req.message.description);
		assertEquals("http://shop.example:2001/QRCode.jpg", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
	}

	/** The text zxing reads from the picture. */
	private static String read(Bitmap bitmap) throws Exception {
		assertNotNull(bitmap);
		// The pixels are copied row by row, with the stride equal to the width, into one ARGB
		// array. RGBLuminanceSource turns them into grey levels for HybridBinarizer to threshold.
		// QRCodeReader throws when it finds no code, which fails the test.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}
}
