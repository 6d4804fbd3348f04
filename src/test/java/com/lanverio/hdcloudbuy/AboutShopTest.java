/*
 * Opens AboutShop from the member centre and checks how it loads the shop's text and pictures from
 * the server. It caches the pictures as aboutN_M.jpg under PUB_CACHEPATH and downloads again only
 * when the shop's ModifyDate changes. It also covers the share button, whose requests are captured
 * in WXAPIFactory.sentRequests, and the toast shown for each kind of server failure. jpeg(),
 * shown() and aspect() let a test plant a recognisable picture in the cache and tell from the
 * shown bitmap's proportions which file was used.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.lanverio.control.DimConst;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About the shop (AboutShop), opened from the member centre, and its WeChat share. */
public class AboutShopTest extends AppTestBase {

	@Test
	public void aboutShopShowsItsImagesOnceDownloadedThenFromTheCacheAndSharesTheFirst() throws Exception {
		// The captured-request list is static, so it is cleared to make index 0 this test's
		// request.
		WXAPIFactory.sentRequests.clear();
		MainActivity main = HistoryTest.memberCentre(IME);
		AboutShop about = HistoryTest.openRow(main, R.id.llAbout);
		JSONObject info = server.data().getJSONObject("about").getJSONObject("1");
		assertEquals(info.getString("Comment"), about.tvComment.getText().toString());
		assertEquals(3, about.llImg.getChildCount());
		assertEquals(4.0 / 3, aspect(shown(about, 2)), 0.01); // the stand-in's 320x240 pictures

		// Same ModifyDate: nothing is downloaded, so a picture put in the cache stays and shows.
		File first = new File(DimConst.PUB_CACHEPATH, "about1_1.jpg");
		// A 40x10 picture has aspect 4, unlike the server's 4:3 pictures, so it shows whether the
		// cached file was used.
		byte[] red = jpeg(40, 10, Color.RED);
		Files.write(first.toPath(), red);
		about = HistoryTest.openRow(main, R.id.llAbout);
		// Identical bytes prove the reopen did not download the picture again.
		assertArrayEquals(red, Files.readAllBytes(first.toPath()));
		assertEquals(3, about.llImg.getChildCount());
		assertEquals(4.0, aspect(shown(about, 0)), 0.01);

		// Queued before the click because the share menu is modal.
		answerItem("分享给微信好友");
		about.btnShare.performClick();
		SendMessageToWX.Req req = WXAPIFactory.sentRequests.get(0);
		// Scene 0 is the SDK's chat-session scene, which matches the friend option picked.
		assertEquals(0, req.scene);
		assertEquals("欢迎来到示例商城", req.message.title);
		assertEquals(info.getString("Comment"), req.message.description);
		assertEquals(server.getAddress() + "/img/about1_1.jpg", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		// The thumbnail is scaled to 150x150 from the first picture, the planted red one; the
		// centre check allows for JPEG colour drift.
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		assertTrue(Color.red(thumb.getPixel(75, 75)) > 240 && Color.green(thumb.getPixel(75, 75)) < 15);
	}

	@Test
	public void aChangedModifyDateDownloadsAgainAndLeavesOutAPictureTheCloudCannotSend() throws Exception {
		MainActivity main = HistoryTest.memberCentre(IME);
		HistoryTest.openRow(main, R.id.llAbout);
		File second = new File(DimConst.PUB_CACHEPATH, "about1_2.jpg");
		// Planted in the second picture's file, so a new download would overwrite it.
		byte[] red = jpeg(40, 10, Color.RED);
		Files.write(second.toPath(), red);
		// A new ModifyDate forces a reload.
		server.data().getJSONObject("about").getJSONObject("1").put("ModifyDate", "2025-01-01 09:00:00")
				.put("ImgPath1", "/img/about1_1.gif"); // the stand-in serves no .gif

		AboutShop about = HistoryTest.openRow(main, R.id.llAbout);
		// Changed bytes show the second picture was fetched again despite being cached.
		assertFalse(Arrays.equals(red, Files.readAllBytes(second.toPath())));
		// The picture the server cannot serve is left out, leaving two cells instead of three.
		assertEquals(2, about.llImg.getChildCount());
	}

	@Test
	public void aboutShopHintsAtEachCloudFailureAndHasNothingToShare() throws Exception {
		MainActivity main = HistoryTest.memberCentre(IME);
		JSONObject about = server.data().getJSONObject("about");
		// Missing ImgPath5 makes the reply fail to parse, which gives the JSON hint.
		about.getJSONObject("1").remove("ImgPath5");
		HistoryTest.openRow(main, R.id.llAbout);
		assertEquals("解析JSON包失败,请重试!", ShadowToast.getTextOfLatestToast());

		// With no entry for shop 1, the server sends no data, which gives the fetch-failure hint.
		about.remove("1");
		HistoryTest.openRow(main, R.id.llAbout);
		assertEquals("从云端获取数据失败,请重试!", ShadowToast.getTextOfLatestToast());

		// Nothing listens on port 1, so the request fails to connect; setUpCloud restores the
		// address for the next test.
		DimConst.sPubWebAddress = "http://127.0.0.1:1";
		AboutShop shop = HistoryTest.openRow(main, R.id.llAbout);
		assertEquals("从云端获取店铺信息失败,请重试!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, shop.llImg.getChildCount());
		shop.btnShare.performClick();
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.lvSelList)); // no share list
	}

	/** The picture of the n-th image cell. */
	private static Bitmap shown(AboutShop about, int n) {
		ImageView view = (ImageView) about.llImg.getChildAt(n).findViewById(R.id.PCellIVCursor);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static double aspect(Bitmap bitmap) {
		return bitmap.getWidth() / (double) bitmap.getHeight();
	}

	private static byte[] jpeg(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the colours close to pure red, so the pixel checks hold.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
