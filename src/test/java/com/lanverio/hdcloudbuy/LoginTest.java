/*
 * Covers logging in from the shop list and what the main window does afterwards. main(intent) runs
 * Login to completion and starts MainActivity from the intent Login launched; login() reaches it
 * from MyShop by tapping shop 1 and confirming. exits() swaps in a SecurityManager that turns
 * System.exit into an exception, so the double-back exit can be observed without ending the test
 * JVM. Several tests change the server's data or static DimConst fields before logging in, then
 * read DimConst and the cached files to see what Login fetched or reused.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanverio.cloud.CloudService;
import com.lanverio.control.DimConst;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Login from the shop list, the main window and the opening advert. */
public class LoginTest extends AppTestBase {
	/**
	 * TABS is in ViewPager page order: button i is expected to select page i and to be the only
	 * one with the darkred background.
	 */
	private static final int[] TABS = {R.id.btnNew, R.id.btnSpecial, R.id.btnYH, R.id.btnMsg, R.id.btnAbout};

	/** Runs Login started with this intent through its steps; returns the main window it opens. */
	public static MainActivity main(Intent toLogin) {
		Login login = start(Login.class, toLogin);
		// A progress value of 12 together with isFinishing means Login ran every step and handed
		// over to MainActivity.
		assertEquals(12, ((ProgressBar) login.findViewById(R.id.progressbar)).getProgress());
		assertTrue(login.isFinishing());
		// next() checks that the pending intent targets MainActivity; starting it by hand stands
		// in for the system launch.
		return start(MainActivity.class, next(login, MainActivity.class));
	}

	/** Taps shop 1 in the launcher, says yes and logs in. */
	public static MainActivity login() {
		MyShop shop = MyShopTest.open(0);
		ListView lv = MyShopTest.list(shop);
		// answerOk is called before the click, because the tap raises the confirmation it is meant
		// to accept.
		answerOk();
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertTrue(shop.isFinishing());
		return main(next(shop, Login.class));
	}

	public static Intent next(Activity from, Class<?> to) {
		// This consumes the pending intent; if none was started, intent is null and the call fails
		// with a NullPointerException.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static File shopFile(String name) {
		return new File(DimConst.PUB_CACHEPATH, name);
	}

	static void back(Activity a) {
		// Only a key-down is dispatched; each call counts as one back press in the exit tests.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Whether the step tries to end the process (System.exit is refused while it runs). */
	static boolean exits(Runnable step) {
		// The previous manager is restored in finally so later tests run unaffected. The empty
		// checkPermission allows everything else, and checkExit throws so that System.exit unwinds
		// into the catch. Any other SecurityException from the step also counts as an exit.
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			step.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** A finger drawn from right to left across the view. */
	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger moves from 90% of the width through 75, 60, 45, 30 and 15%, one step every 20
		// ms, lifting at 120 ms: 75% of the width in 120 ms, enough for the pager to turn a page.
		// Idling lets the scroll settle.
		float y = v.getHeight() / 2f, w = v.getWidth();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.15f * i), y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.15f, y, 0));
		idle(500);
	}

	static void assertTab(MainActivity main, int index) {
		assertEquals(index, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
		int red = main.getResources().getColor(R.color.darkred);
		for (int i = 0; i < TABS.length; i++) {
			Drawable bg = main.findViewById(TABS[i]).getBackground();
			// The message names the tab index, so a failure shows which button has the wrong
			// background.
			assertEquals("tab " + i, i == index, bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == red);
		}
	}

	@Test
	public void tappingShop1AndYesLogsInToTheMainWindow() {
		MainActivity main = login();
		assertEquals("示例商城", text(main, R.id.tvTitle));
		assertEquals(1, DimConst.PUB_SHOPID);
		assertEquals(4, DimConst.newPList.size());
		// Login is expected to store the opening advert and roll advert 3 in the shop cache.
		assertTrue(shopFile("OpenAdvImgPos.jpg").length() > 0 && shopFile("RollAdvImgID3Pos.jpg").length() > 0);
	}

	@Test
	public void withTheServerDownLoginStaysAndSaysSo() {
		// Port 1 on loopback refuses the connection, so every request fails at once.
		DimConst.sPubWebAddress = "http://127.0.0.1:1";
		Login login = start(Login.class, new Intent());
		assertEquals("数据获取错误，请检查网络连接！", text(login, R.id.tvTitle));
		assertEquals(0, ((ProgressBar) login.findViewById(R.id.progressbar)).getProgress());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aProductListThatFailsToParseIsHintedAndLoginGoesOn() throws Exception {
		// Without "p_id" the first product cannot be parsed; Login shows a hint but still reaches
		// progress 12 and finishes.
		server.data().getJSONArray("products").getJSONObject(0).remove("p_id");
		Login login = start(Login.class, new Intent());
		assertEquals("从云端获取商品资料失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(12, ((ProgressBar) login.findViewById(R.id.progressbar)).getProgress());
		assertTrue(login.isFinishing());
	}

	@Test
	public void mainWindowTabsSwipeShortcutsAdvertAndExit() {
		final MainActivity main = login();
		// MainActivity starts ShopAd first; consuming that intent here lets the later next() calls
		// see BuyCar and VipDetail.
		next(main, ShopAd.class);
		assertTab(main, 0);
		swipeLeft(main.findViewById(R.id.vPager));
		assertTab(main, 1);
		// Tabs are clicked from last to first, so each click moves the pager away from the page
		// the previous step left.
		for (int i = TABS.length - 1; i >= 0; i--) {
			main.findViewById(TABS[i]).performClick();
			idle(100);
			assertTab(main, i);
		}
		main.findViewById(R.id.IVLeft).performClick();
		next(main, BuyCar.class);
		main.findViewById(R.id.IVRight).performClick();
		next(main, VipDetail.class);
		// two backs within 2 s save the public variables and end the process
		File pubvar = MyShopTest.file("pubvar.properties");
		// The file is deleted first, so its presence after the second back shows it was written
		// then.
		assertTrue(pubvar.delete());
		assertFalse(exits(() -> back(main)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertTrue(exits(() -> back(main)));
		idle(2100);
		assertTrue(pubvar.exists());
		// the next process starts from them and fetches no advert whose id is unchanged
		DimConst.OpenAdvImgID = DimConst.RollAdvImgID1 = DimConst.RollAdvImgID2 = DimConst.RollAdvImgID3 = 0;
		assertTrue(shopFile("OpenAdvImgPos.jpg").delete());
		main(new Intent());
		assertFalse(shopFile("OpenAdvImgPos.jpg").exists());
		assertEquals(101, DimConst.OpenAdvImgID);
	}

	@Test
	public void backsFurtherApartDoNotExitAndAChangedAdvertIsFetched() throws Exception {
		final MainActivity main = login();
		// Each wait of 2.1 s exceeds the 2 s window, so each back press counts as the first one
		// again and neither exits.
		assertFalse(exits(() -> back(main)));
		idle(2100);
		assertFalse(exits(() -> back(main)));
		idle(2100);
		// The test expects this server value to become RollAdvImgID1; the changed id makes Login
		// download the image again, so the file's bytes differ.
		server.data().getJSONObject("adverts").getJSONObject("1").put("4", 105);
		File roll1 = shopFile("RollAdvImgID1Pos.jpg");
		byte[] old = java.nio.file.Files.readAllBytes(roll1.toPath());
		assertTrue(shopFile("OpenAdvImgPos.jpg").delete());
		main(new Intent());
		assertEquals(105, DimConst.RollAdvImgID1);
		assertFalse(java.util.Arrays.equals(old, java.nio.file.Files.readAllBytes(roll1.toPath())));
		// The opening advert's id did not change, so its deleted file is not fetched again.
		assertFalse(shopFile("OpenAdvImgPos.jpg").exists());
	}

	@Test
	public void loginTakesTheShopVersionTypeAndTheDeviceMember() throws Exception {
		server.data().getJSONObject("sys").getJSONObject("1").put("VersionType", "1");
		// Matching the first member's IMECode to this device makes login load that member into
		// DimConst.vipInfo.
		server.data().getJSONArray("members").getJSONObject(0).put("IMECode", IME);
		MainActivity main = login();
		assertEquals(1, DimConst.APP_VERSION);
		assertEquals("张三", DimConst.vipInfo.getName());
		main.findViewById(R.id.IVRight).performClick();
		// With VersionType 1, the member button opens the PF member screen and passes TYPE 1.
		assertEquals(1, next(main, VipDetail_PF.class).getIntExtra("TYPE", -1));
	}

	@Test
	public void shopAdShowsTheOpeningAdvertAndStartsTheCloudService() {
		MainActivity main = login();
		ShopAd ad = start(ShopAd.class, next(main, ShopAd.class));
		// ShopAd scales the stored advert to the screen width. The centre pixels are compared with
		// the file, and the corner pixel is checked to be non-zero so the comparison is not made
		// against an empty bitmap.
		Bitmap shown = ((BitmapDrawable) ((ImageView) ad.findViewById(R.id.ivAd)).getDrawable()).getBitmap();
		Bitmap stored = BitmapFactory.decodeFile(shopFile("OpenAdvImgPos.jpg").getPath());
		assertEquals(DimConst.PUB_SCREENWIDTH, shown.getWidth());
		assertEquals(stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2),
				shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
		assertNotEquals(0, stored.getPixel(0, 0));
		// The service intent is read from the application's shadow, since ShopAd starts
		// CloudService rather than an activity.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(CloudService.class.getName(), service.getComponent().getClassName());
	}
}
