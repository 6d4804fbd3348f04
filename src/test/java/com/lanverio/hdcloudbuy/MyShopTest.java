package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.control.SystemComm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launcher's version check and shop list, and deleting a shop. */
public class MyShopTest extends AppTestBase {

	/**
	 * Starts the launcher as the system does and runs its delayed start. When button is not 0 and an
	 * OK/cancel dialog shows before the list is loaded, that button of it is clicked.
	 */
	public static MyShop open(final int button) {
		final MyShop shop = Robolectric.buildActivity(MyShop.class).setup().get();
		final Handler h = new Handler(Looper.getMainLooper());
		final long deadline = System.currentTimeMillis() + 20000;
		if (button != 0) h.postDelayed(new Runnable() {
			@Override
			public void run() {
				Dialog d = ShadowDialog.getLatestDialog();
				View b = d == null || !d.isShowing() ? null : d.findViewById(button);
				if (b != null) b.performClick();
				else if (list(shop).getAdapter() == null && System.currentTimeMillis() < deadline) h.post(this);
			}
		}, 500);
		idle(1000);
		return shop;
	}

	public static ListView list(Activity shop) {
		return (ListView) shop.findViewById(R.id.lvMyShops);
	}

	public static File file(String name) {
		return new File(SystemComm.getShopCachePath(), name);
	}

	public static String read(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static JSONArray deviceShops() throws Exception {
		return server.data().getJSONObject("devices").optJSONArray(IME);
	}

	@Test
	public void listsTheDeviceShopsAddingShop1WhenItHasNone() throws Exception {
		ListView lv = list(open(0));
		assertEquals("[1]", deviceShops().toString());
		assertEquals(1, lv.getAdapter().getCount());
		View row = lv.getChildAt(0);
		assertEquals("示例商城", text(row, R.id.tvShopName));
		assertEquals("010-88880001", text(row, R.id.tvShopPhone));
		assertEquals("示例市中心路1号", text(row, R.id.tvShopAdress));
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivShopIco)).getDrawable()).getBitmap());
		assertTrue(file("shop1.png").length() > 0);
		assertTrue(read(file("shops.xml")).contains("<ModifyDate>2024-03-01 09:00:00</ModifyDate><ShopName>示例商城"));
	}

	@Test
	public void shopIconIsFetchedAgainOnlyWhenItsModifyDateChanges() throws Exception {
		open(0);
		assertTrue(file("shop1.png").delete());
		// (Robolectric's file reading leaves an empty file where the list looked for the icon)
		assertEquals(1, list(open(0)).getAdapter().getCount());
		assertEquals(0, file("shop1.png").length());
		server.data().getJSONArray("shops").getJSONObject(0).put("ModifyDate", "2024-05-01 09:00:00");
		open(0);
		assertTrue(file("shop1.png").length() > 0);
		assertTrue(read(file("shops.xml")).contains("2024-05-01 09:00:00"));
		assertFalse(read(file("shops.xml")).contains("2024-03-01"));
	}

	@Test
	public void anotherVersionIsFetchedOnYesOrForceButItsSignerIsRefused() throws Exception {
		JSONObject ver = server.data().getJSONObject("version").put("Ver", "2.0");
		File apk = file("HdCloudBuy.apk");
		// "no": nothing is fetched, so an older download stays
		Files.write(apk.toPath(), new byte[] {1});
		MyShop shop = open(R.id.btnCancel);
		assertTrue(apk.exists());
		assertEquals(1, list(shop).getAdapter().getCount());
		// "yes": the stand-in's APK replaces it and the signer check deletes it; no install, the list loads
		shop = open(R.id.btnOK);
		assertFalse(apk.exists());
		assertEquals(0, new File(DimConst.PUB_ShopCache).list((d, n) -> n.endsWith(".tmp")).length);
		assertNull(shadowOf(shop).getNextStartedActivity());
		assertEquals(1, list(shop).getAdapter().getCount());
		// ForceVer 1 fetches without asking (a "no" here would keep the file)
		Files.write(apk.toPath(), new byte[] {1});
		ver.put("ForceVer", 1);
		shop = open(R.id.btnCancel);
		assertFalse(apk.exists());
		assertNull(shadowOf(shop).getNextStartedActivity());
		// no version reply: a hint, and the list still loads
		server.data().getJSONObject("version").put("Type", 1);
		shop = open(0);
		assertEquals("获取版本信息失败(服务器返回结果异常)!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(shop).getAdapter().getCount());
	}

	@Test
	public void longPressAndYesDeletesTheShop() throws Exception {
		server.data().getJSONObject("devices").put(IME, new JSONArray("[1,2]"));
		ListView lv = list(open(0));
		assertEquals(2, lv.getChildCount());
		assertTrue(read(file("shops.xml")).contains("ShopID=\"2\""));
		answerOk();
		lv.getChildAt(1).performLongClick();
		assertEquals("[1]", deviceShops().toString());
		assertFalse(read(file("shops.xml")).contains("ShopID=\"2\""));
		idle(100);
		assertEquals(1, lv.getChildCount());
		assertEquals("示例商城", text(lv.getChildAt(0), R.id.tvShopName));
	}

	@Test
	public void deleteKeepsTheShopOnNoOrRefusal() throws Exception {
		server.data().getJSONObject("devices").put(IME, new JSONArray("[1,2]"));
		ListView lv = list(open(0));
		answerCancel();
		lv.getChildAt(1).performLongClick();
		assertEquals("[1,2]", deviceShops().toString());
		// the stand-in no longer lists shop 2 for the device, so it refuses
		server.data().getJSONObject("devices").put(IME, new JSONArray("[1]"));
		answerOk();
		lv.getChildAt(1).performLongClick();
		assertEquals("删除店铺失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(read(file("shops.xml")).contains("ShopID=\"2\""));
		assertEquals(2, lv.getAdapter().getCount());
		// no answer at all
		ShadowToast.reset();
		DimConst.sPubWebAddress = "http://127.0.0.1:1";
		answerOk();
		lv.getChildAt(0).performLongClick();
		assertEquals("删除店铺失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(read(file("shops.xml")).contains("ShopID=\"1\""));
	}
}
