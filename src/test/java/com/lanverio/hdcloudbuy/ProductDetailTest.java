/*
 * Drives ProductDetail and ActionDetail under Robolectric against the test base's cloud server.
 * The helpers open a product's detail by tapping a cell of the new products grid, then read back
 * its texts, pictures and the cart file. Each test checks one part of the detail: what it shows,
 * when the cart takes or refuses the product, when cached big pictures are reused, and which share
 * request reaches WeChat. Tests share static state through DimConst (cache path, cart list, cloud
 * address) and through the server's JSON data, which they edit before reopening a screen so the
 * next load fetches the change. WeChat requests are read from WXAPIFactory.sentRequests, which is
 * cleared first wherever a test counts or indexes them.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The product detail opened from a product cell, and the WeChat shares of ProductDetail and ActionDetail. */
public class ProductDetailTest extends AppTestBase {
	/** Opens the detail of the n-th cell of the new products grid, as a tap does. */
	static ProductDetail open(MainActivity main, int cell) {
		// Cell 1 of the new grid is the product with pid 3 that the tests below assert on. The tap
		// only queues an intent, so the intent is taken from MainActivity's shadow and started by
		// hand.
		TabsTest.cells(TabsTest.tab(main, 0), R.id.llNew).get(cell).performClick();
		return start(ProductDetail.class, shadowOf(main).getNextStartedActivity());
	}

	static String text(TextView view) {
		return view.getText().toString();
	}

	static Bitmap picture(ProductDetail detail, int n) {
		// Child n of llImg is a picture cell that holds its bitmap in a PCellIVCursor image view,
		// the same id the grid cells use.
		return TabsTest.picture(detail.llImg.getChildAt(n), R.id.PCellIVCursor);
	}

	static String cart() throws Exception {
		// Reads the cart the app persists as buycar.xml in the public cache, decoded as UTF-8, so
		// tests can search it for a product's pid attribute.
		return new String(Files.readAllBytes(new File(DimConst.PUB_CACHEPATH, "buycar.xml").toPath()), "UTF-8");
	}

	@Test
	public void detailShowsTheCloudsProductAndItsPicturesAddsItToTheCartOnceAndOpensTheCart() throws Exception {
		ProductDetail detail = open(TabsTest.main(), 1);
		assertEquals("纯牛奶整箱", text(detail.tvPName));
		assertEquals("货         号:    P0003", text(detail.tvCode));
		assertEquals("规         格:    250ml*12", text(detail.tvStandard));
		assertEquals("更新日期:    2024-03-02", text(detail.tvModifyDate));
		assertEquals("全脂纯牛奶", text(detail.tvNote));
		assertEquals("￥39.90", text(detail.tvNowPrice));
		assertEquals("￥45.00", text(detail.tvOldPrice));
		assertEquals("0.89折", text(detail.tvDisocunt));
		assertEquals(View.VISIBLE, detail.tvDisocunt.getVisibility());
		assertTrue((detail.tvOldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals(2, detail.llImg.getChildCount()); // its grid picture, then its one big picture
		// The cached big picture is 800 px wide. The shown pictures only keep its 4:3 ratio within
		// 0.02, because the view scales them.
		assertEquals(800, BitmapFactory.decodeFile(DimConst.PUB_CACHEPATH + "/p3_1.jpg").getWidth());
		assertEquals(4.0 / 3, aspect(picture(detail, 0)), 0.02);
		assertEquals(4.0 / 3, aspect(picture(detail, 1)), 0.02);

		// Both add buttons go the same way: the first tap adds the product and writes the cart
		// file, and the second is refused as a duplicate, so the list stays at one entry.
		detail.btnBuyCarTop.performClick();
		assertEquals("加入购物车成功", ShadowToast.getTextOfLatestToast());
		assertTrue(cart().contains("<buycarinfo pid=\"3\">"));
		detail.btnBuyCarBottom.performClick();
		assertEquals("该商品已经加入购物车,不能重复添加", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DimConst.buycarList.size());
		detail.btnSettle.performClick();
		assertEquals(BuyCar.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bigPicturesComeFromTheCacheUntilTheProductsModifyDateChanges() throws Exception {
		MainActivity main = TabsTest.main();
		open(main, 1);
		// Overwrites the cached big picture with a 40x10 red JPEG, so the reopened detail shows a
		// 4:1 picture. That proves it read the cache and did not download while the modify date
		// was unchanged.
		File big = new File(DimConst.PUB_CACHEPATH, "p3_1.jpg");
		Bitmap red = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		red.compress(Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(big));
		assertEquals(4.0, aspect(picture(open(main, 1), 1)), 0.05);

		// Index 2 of the products array is product 3. A new ModifyDate makes the next open
		// download the big picture again, so the ratio returns to 4:3 and the date label follows.
		server.data().getJSONArray("products").getJSONObject(2).put("ModifyDate", "2024-04-01 09:00:00");
		ProductDetail detail = open(main, 1);
		assertEquals(4.0 / 3, aspect(picture(detail, 1)), 0.02);
		assertEquals("更新日期:    2024-04-01", text(detail.tvModifyDate));
	}

	@Test
	public void aFullCartTakesNoMoreButAProductAlreadyInItGetsTheDuplicateHint() throws Exception {
		ProductDetail detail = open(TabsTest.main(), 1);
		// Fills the cart with dummy products whose ids count up from 100. The loop stops on size,
		// so it ends at exactly 50 entries whatever the cart held before.
		for (int id = 100; DimConst.buycarList.size() < 50; id++) {
			TProductInfo p = new TProductInfo();
			p.setP_id(id);
			DimConst.buycarList.add(new TBuycarInfo(p));
		}
		// At 50 entries the add is refused with the full-cart hint and no entry for pid 3 is
		// written; the last assert also passes when no cart file exists at all.
		detail.btnBuyCarTop.performClick();
		assertEquals("购物车已满,请结算或删除购物车中的部分商品", ShadowToast.getTextOfLatestToast());
		assertEquals(50, DimConst.buycarList.size());
		assertFalse(new File(DimConst.PUB_CACHEPATH, "buycar.xml").exists() && cart().contains("pid=\"3\""));

		// With this product in the last slot the same full cart now gives the duplicate hint, so
		// the duplicate check comes before the full check.
		DimConst.buycarList.set(49, new TBuycarInfo(detail.mPInfo));
		detail.btnBuyCarTop.performClick();
		assertEquals("该商品已经加入购物车,不能重复添加", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cloudFailuresHintAndLeaveNothingToAddOrShare() throws Exception {
		MainActivity main = TabsTest.main();
		server.data().getJSONArray("products").getJSONObject(2).getJSONArray("big").put(0, "/img/big/p3_1.gif");
		// The failed picture load leaves llImg empty, grid picture included, while the product
		// texts still show.
		ProductDetail detail = open(main, 1); // the stand-in serves no .gif
		assertEquals("加载图片失败!", ShadowToast.getTextOfLatestToast());
		assertEquals("纯牛奶整箱", text(detail.tvPName));
		assertEquals(0, detail.llImg.getChildCount());

		// PID 99 matches no product on the cloud: the fetch-failure hint shows, and tapping add
		// repeats that hint instead of adding anything.
		detail = start(ProductDetail.class, new Intent().putExtra("PID", 99));
		assertEquals("从云端获取商品资料失败!", ShadowToast.getTextOfLatestToast());
		detail.btnBuyCarTop.performClick();
		assertEquals("从云端获取商品资料失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DimConst.buycarList.size());

		// Port 1 on localhost refuses connections, so the product request fails with the retry
		// hint. With no product loaded, the share sends nothing.
		DimConst.sPubWebAddress = "http://127.0.0.1:1";
		detail = start(ProductDetail.class, new Intent().putExtra("PID", 3));
		assertEquals("获取商品信息失败,请重试!", ShadowToast.getTextOfLatestToast());
		WXAPIFactory.sentRequests.clear();
		// answerItem queues the entry to pick in the share dialog, so it must come before the
		// click that opens the dialog.
		answerItem("分享给微信好友");
		detail.btnShare.performClick();
		assertTrue(WXAPIFactory.sentRequests.isEmpty());
	}

	@Test
	public void sharesHandWeChatTheScreensPageTitleTextAndACachedThumbnail() throws Exception {
		WXAPIFactory.sentRequests.clear();
		MainActivity main = TabsTest.main();
		ProductDetail detail = open(main, 1);
		answerItem("分享给微信好友");
		detail.btnShare.performClick();
		// Scene 0 is the friends share. The link is the cloud address plus the product's small
		// picture path, and the description is the product note, which also ends the title.
		assertPage(WXAPIFactory.sentRequests.get(0), 0, "/img/p3.jpg", "示例商城-纯牛奶整箱-全脂纯牛奶", "全脂纯牛奶");

		ViewGroup actions = (ViewGroup) TabsTest.tab(main, 2).findViewById(R.id.llAction);
		// Waits until the promotions tab has written act3.jpg, so the promotion pictures are
		// cached before the share builds its thumbnail.
		TabsTest.waitFor(() -> new File(DimConst.PUB_CACHEPATH, "act3.jpg").exists());
		ActionDetail act = action(main, actions, 0);
		answerItem("分享到微信朋友圈");
		act.btnShare.performClick();
		assertPage(WXAPIFactory.sentRequests.get(1), 1, "/img/act1.jpg", "示例商城-春季食品节-食品饮料满100减20。", "食品饮料满100减20。");

		act = action(main, actions, 1);
		answerItem("分享到微信朋友圈");
		act.btnShare.performClick(); // no picture: a text
		// Without a picture the share goes out as a WXTextObject carrying the promotion's info
		// text, still to scene 1.
		SendMessageToWX.Req text = WXAPIFactory.sentRequests.get(2);
		assertEquals(1, text.scene);
		assertEquals("示例商城--会员日", text.message.description);
		assertEquals("每月8日会员积分双倍。", ((WXTextObject) text.message.mediaObject).text);
	}

	@Test
	public void aProductWhosePictureIsNotCachedYetSharesNothing() throws Exception {
		WXAPIFactory.sentRequests.clear();
		TabsTest.main(); // 护眼台灯 is in no grid: opened from a message, its picture was never downloaded
		ProductDetail detail = start(ProductDetail.class, new Intent().putExtra("PID", 13));
		assertEquals("护眼台灯", text(detail.tvPName));
		answerItem("分享到微信朋友圈");
		detail.btnShare.performClick();
		assertTrue(WXAPIFactory.sentRequests.isEmpty());
		// nor does a cached file cut short, which is no image
		java.nio.file.Files.write(new File(DimConst.PUB_CACHEPATH, detail.mPInfo.getSmallImgFileName()).toPath(), new byte[] { -1, -40, -1 });
		// The truncated file gives no bitmap, so the share again sends no request.
		answerItem("分享到微信朋友圈");
		detail.btnShare.performClick();
		assertTrue(WXAPIFactory.sentRequests.isEmpty());
	}

	static ActionDetail action(MainActivity main, ViewGroup actions, int row) {
		// Rows of llAction follow the promotion list order. The tap queues ActionDetail's intent,
		// which is then started by hand.
		actions.getChildAt(row).performClick();
		return start(ActionDetail.class, shadowOf(main).getNextStartedActivity());
	}

	/** A web page share of the cloud's picture at path, its thumbnail made from the cached file. */
	static void assertPage(SendMessageToWX.Req req, int scene, String path, String title, String text) {
		assertEquals(scene, req.scene);
		assertEquals(title, req.message.title);
		assertEquals(text, req.message.description);
		// The page link must be the server's address joined with the picture path exactly.
		assertEquals(server.getAddress() + path, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		Bitmap thumb = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length);
		// The thumbnail is scaled to 150x150 whatever the cached picture's size.
		assertEquals(150, thumb.getWidth());
		assertEquals(150, thumb.getHeight());
		// substring(4) drops the leading /img, so /img/p3.jpg maps to /p3.jpg under the cache
		// path. The thumbnail's centre pixel must match the cached pixel at (5,5) within 8 per
		// channel, which allows for scaling and JPEG loss.
		int cached = BitmapFactory.decodeFile(DimConst.PUB_CACHEPATH + path.substring(4)).getPixel(5, 5), shown = thumb.getPixel(75, 75);
		assertEquals(Color.red(cached), Color.red(shown), 8);
		assertEquals(Color.green(cached), Color.green(shown), 8);
		assertEquals(Color.blue(cached), Color.blue(shown), 8);
	}

	static double aspect(Bitmap bitmap) {
		// Width over height in double arithmetic; the 40x10 red picture gives 4.0.
		return bitmap.getWidth() / (double) bitmap.getHeight();
	}
}
