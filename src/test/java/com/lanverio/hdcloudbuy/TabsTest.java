/*
 * Exercises MainActivity's four pager tabs under Robolectric against the cloud server: new
 * products with its grids and rolling adverts, special products with the class menu, promotions,
 * and cached messages. main() logs in and opens the screen, and tab() finds a tab's view by the
 * pager adapter's fragment tag. cells(), names() and picture() read the product grids. Background
 * downloads post to the main looper, so waitFor() idles it until a condition holds. Grid sizes
 * live in DimConst statics that loading more increases, so they are reset before and after every
 * test. Tests also edit the server's JSON to make the cloud change between loads.
 */
package com.lanverio.hdcloudbuy;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.control.DimConst;
import com.lanverio.data.TMsgInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's tabs of new products, special products, promotions and messages. */
public class TabsTest extends AppTestBase {
	/** Logs in to shop 1 (Login's real run) and opens MainActivity as Login starts it. */
	static MainActivity main() {
		// Login runs its real login to shop 1 and queues MainActivity's intent, which is then
		// started from the shadow.
		Login login = start(Login.class, new Intent());
		MainActivity main = start(MainActivity.class, shadowOf(login).getNextStartedActivity());
		shadowOf(main).getNextStartedActivity(); // the opening advert
		return main;
	}

	/** The view of the tab's fragment, as its FragmentPagerAdapter names it. */
	static View tab(MainActivity main, int index) {
		// FragmentPagerAdapter tags each fragment with the pager id and the page position, so
		// indexes 0 to 3 reach the four tabs. getView is null until that fragment has been
		// created.
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":" + index).getView();
	}

	/** The product cells of a grid, in order. */
	static List<View> cells(View tab, int gridId) {
		List<View> cells = new ArrayList<View>();
		// Each grid child is a row, and each row child is a frame whose first child is the
		// clickable cell; cells come out row by row, left to right.
		ViewGroup grid = (ViewGroup) tab.findViewById(gridId);
		for (int r = 0; r < grid.getChildCount(); r++) {
			ViewGroup row = (ViewGroup) grid.getChildAt(r);
			for (int c = 0; c < row.getChildCount(); c++) cells.add(((ViewGroup) row.getChildAt(c)).getChildAt(0));
		}
		return cells;
	}

	static List<String> names(View tab, int gridId) {
		List<String> names = new ArrayList<String>();
		for (View cell : cells(tab, gridId)) names.add(text(cell, R.id.tvPCellPName));
		return names;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The picture an image view shows, or null. */
	static Bitmap picture(View parent, int id) {
		ImageView view = (ImageView) parent.findViewById(id);
		// Also returns null when the view shows no drawable or one of another kind.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	/** Runs the main looper until the condition holds (background tasks post to it), at most 10 s. */
	static void waitFor(BooleanSupplier condition) {
		// Idles the looper in 20 ms steps and sleeps as long between them so background threads
		// can finish. After 10 s it returns without failing and leaves the caller's assert to
		// report.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			idle(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static String opened(MainActivity main, String extra) {
		Intent next = shadowOf(main).getNextStartedActivity();
		// Consumes the next started intent and returns, for example, ".ProductDetail 3". It
		// returns null when nothing was started, and the number is -1 when the extra is missing.
		return next == null ? null : next.getComponent().getShortClassName() + " " + next.getIntExtra(extra, -1);
	}

	/** Puts a copy of the stand-in's product at index "of" on the cloud, last in display order. */
	static void addProduct(int of, int id, String name, int classId) throws Exception {
		// The product is copied through its JSON text, so the new entry shares no objects with the
		// original.
		JSONObject p = new JSONObject(server.data().getJSONArray("products").getJSONObject(of).toString());
		if (classId > 0) p.put("ClassID", classId);
		// DisplayOrder is 20 + id, for example 34 for id 14.
		server.data().getJSONArray("products").put(p.put("p_id", id).put("name", name).put("DisplayOrder", 20 + id));
	}

	/** A cell's picture keeps its 8 px margins inside the cell. */
	static void assertPictureInsideItsMargins(View cell) {
		// The frame's width minus two 8 px margins; a 200 px frame gives a 184 px picture.
		assertEquals(((View) cell.getParent()).getLayoutParams().width - 16, cell.findViewById(R.id.PCellIVCursor).getLayoutParams().width);
	}

	@Before
	@After
	public void gridCounts() {
		DimConst.NewCell_Count = 4; // the grids count what they show in statics ("more" adds to them)
		DimConst.SpecialCount = 6;
	}

	@Test
	public void newTabShowsItsGridsAndRollingAdvertsLoadsMoreAndOpensAProduct() throws Exception {
		MainActivity main = main();
		View tab = tab(main, 0);
		// The first load shows four new products, matching NewCell_Count. The today and week grids
		// list their own selections, so a product can appear in more than one grid.
		assertEquals(asList("有机大米5kg", "纯牛奶整箱", "坚果礼盒", "洗衣液"), names(tab, R.id.llNew));
		assertEquals(asList("有机大米5kg"), names(tab, R.id.llToday));
		assertEquals(asList("纯牛奶整箱", "特级橄榄油", "坚果礼盒"), names(tab, R.id.llWeek));
		View rice = cells(tab, R.id.llNew).get(0), milk = cells(tab, R.id.llNew).get(1);
		assertEquals("￥39.90", text(milk, R.id.tvPCellPrice));
		TextView old = (TextView) milk.findViewById(R.id.tvPCellOldPrice);
		assertEquals("￥45.00", old.getText().toString());
		assertEquals(View.VISIBLE, old.getVisibility());
		assertTrue((old.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// A product without an old price hides that view entirely rather than leaving it blank.
		assertEquals(View.GONE, rice.findViewById(R.id.tvPCellOldPrice).getVisibility());
		for (int grid : new int[] { R.id.llNew, R.id.llToday, R.id.llWeek })
			for (View cell : cells(tab, grid)) assertFalse(picture(cell, R.id.PCellIVCursor).isRecycled());

		ViewPager adverts = (ViewPager) tab.findViewById(R.id.viewpager);
		assertEquals(3, adverts.getAdapter().getCount());
		// Each of the three adverts is cached as RollAdvImgID<n>Pos.jpg, and every pager child
		// shows a bitmap.
		for (int i = 1; i <= 3; i++) assertTrue(new File(DimConst.PUB_CACHEPATH, "RollAdvImgID" + i + "Pos.jpg").exists());
		for (int i = 0; i < adverts.getChildCount(); i++) assertTrue(((ImageView) adverts.getChildAt(i)).getDrawable() instanceof BitmapDrawable);
		int shown = adverts.getCurrentItem();
		// The pager rolls by itself. Checking (shown + 1) % 3 after the change shows it steps
		// forward and wraps from the last advert to the first.
		waitFor(() -> adverts.getCurrentItem() != shown);
		assertEquals((shown + 1) % 3, adverts.getCurrentItem());

		tab.findViewById(R.id.btnMore).performClick();
		// More appends the three remaining products in display order, seven in all, and the new
		// cell's picture is live.
		assertEquals(asList("有机大米5kg", "纯牛奶整箱", "坚果礼盒", "洗衣液", "不锈钢保温杯", "智能电饭煲", "无线吸尘器"), names(tab, R.id.llNew));
		assertFalse(picture(cells(tab, R.id.llNew).get(6), R.id.PCellIVCursor).isRecycled());
		tab.findViewById(R.id.btnMore).performClick();
		// A further More with nothing new shows a hint and leaves the seven cells.
		assertEquals("无更多内容可显示", ShadowToast.getTextOfLatestToast());
		assertEquals(7, names(tab, R.id.llNew).size());
		addProduct(9, 14, "空气炸锅", 0); // new on the cloud since: it follows the part-filled last row
		tab.findViewById(R.id.btnMore).performClick();
		assertEquals("空气炸锅", names(tab, R.id.llNew).get(7));

		milk.performClick();
		// The milk cell opens ProductDetail with PID 3.
		assertEquals(".ProductDetail 3", opened(main, "PID"));
	}

	@Test
	public void leavingTheNewTabOrOpeningAProductReleasesItsPicturesAndComingBackShowsThemAgain() {
		MainActivity main = main();
		View cell = cells(tab(main, 0), R.id.llNew).get(0);
		Bitmap first = picture(cell, R.id.PCellIVCursor);
		// Switching to the special tab recycles the new tab's bitmaps; the idle lets the page
		// change run.
		main.findViewById(R.id.btnSpecial).performClick();
		idle(100);
		assertTrue(first.isRecycled());
		main.findViewById(R.id.btnNew).performClick();
		idle(100);
		assertEquals(0, main.vPager.getCurrentItem());
		// Coming back loads a fresh bitmap into the same cell.
		Bitmap again = picture(cell, R.id.PCellIVCursor);
		assertFalse(again.isRecycled());

		cell.performClick();
		// Opening a product also recycles the pictures, and handing back a cancelled result shows
		// them again.
		assertTrue(again.isRecycled());
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), android.app.Activity.RESULT_CANCELED, null);
		assertFalse(picture(cell, R.id.PCellIVCursor).isRecycled());
		assertPictureInsideItsMargins(cell);
	}

	@Test
	public void specialTabFiltersByTheClassPickedInItsSlidingMenuAndLoadsMore() throws Exception {
		MainActivity main = main();
		main.findViewById(R.id.btnSpecial).performClick();
		idle(100);
		View tab = tab(main, 1);
		assertEquals(1, main.vPager.getCurrentItem());
		// The special grid's first load shows six products, matching SpecialCount.
		assertEquals(asList("纯牛奶整箱", "特级橄榄油", "坚果礼盒", "纯棉毛巾套装", "智能电饭煲", "电水壶"), names(tab, R.id.llSpe));
		for (View cell : cells(tab, R.id.llSpe)) assertFalse(picture(cell, R.id.PCellIVCursor).isRecycled());

		LinearLayout.LayoutParams menu = (LinearLayout.LayoutParams) tab.findViewById(R.id.llMenu).getLayoutParams();
		// The class menu hides off the left edge by a negative margin equal to its width.
		assertEquals(-menu.width, menu.leftMargin);
		tab.findViewById(R.id.llType).performClick();
		assertEquals("点击隐藏分类", text(tab, R.id.tvTypeLabel));
		// The menu slides in through margin steps posted to the looper; the extra idle checks that
		// it stops at exactly 0.
		waitFor(() -> menu.leftMargin >= 0);
		idle(200);
		assertEquals(0, menu.leftMargin);
		ListView classes = (ListView) tab.findViewById(R.id.lvMenu);
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < classes.getAdapter().getCount(); i++) items.add(((Map<?, ?>) classes.getAdapter().getItem(i)).get("name"));
		assertEquals(asList("所有商品", "食品饮料", "日用百货", "家用电器"), items);

		// Item 3 is the fourth entry, the third class after the all-products entry, so only
		// products of that class remain.
		classes.performItemClick(null, 3, 3);
		assertEquals(asList("智能电饭煲", "电水壶", "护眼台灯"), names(tab, R.id.llSpe));
		for (View cell : cells(tab, R.id.llSpe)) assertFalse(picture(cell, R.id.PCellIVCursor).isRecycled());
		assertPictureInsideItsMargins(cells(tab, R.id.llSpe).get(0));
		addProduct(9, 14, "空气炸锅", 0); // a copy of 智能电饭煲 (new, special, class 3)
		// This copy is given class 1, so the class-3 filter must leave it out.
		addProduct(9, 15, "咖啡豆", 1);
		tab.findViewById(R.id.btnMore).performClick();
		// More adds only the class-3 copy, and the next More finds nothing.
		assertEquals(asList("智能电饭煲", "电水壶", "护眼台灯", "空气炸锅"), names(tab, R.id.llSpe));
		tab.findViewById(R.id.btnMore).performClick();
		assertEquals("无更多内容可显示", ShadowToast.getTextOfLatestToast());

		tab.findViewById(R.id.llType).performClick();
		assertEquals("点击显示分类", text(tab, R.id.tvTypeLabel));
		// Closing slides the margin back to minus the width.
		waitFor(() -> menu.leftMargin <= -menu.width);
		idle(200);
		assertEquals(-menu.width, menu.leftMargin);
	}

	@Test
	public void promotionsTabListsEachWithItsPictureAndOpensItsDetail() throws Exception {
		MainActivity main = main();
		ViewGroup list = (ViewGroup) tab(main, 2).findViewById(R.id.llAction);
		// Pictures download in the background, so the test waits for the third row's picture
		// before reading the list.
		waitFor(() -> picture(list.getChildAt(2), R.id.ivActImage) != null);
		assertEquals(3, list.getChildCount());
		String[][] shown = { { "春季食品节", "2024-03-10", "食品饮料满100减20。" }, { "会员日", "2024-03-12", "每月8日会员积分双倍。" },
				{ "家电以旧换新", "2024-03-15", "旧家电抵100元。" } };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			assertEquals(asList(shown[i]), asList(text(row, R.id.tvActionTitle), text(row, R.id.tvModifyDate), text(row, R.id.tvInfo)));
		}
		assertTrue(picture(list.getChildAt(0), R.id.ivActImage) != null);
		// The second promotion has no picture, so its image view is gone.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ivActImage).getVisibility());
		String cached = new String(java.nio.file.Files.readAllBytes(new File(DimConst.PUB_CACHEPATH, "action.xml").toPath()), "UTF-8");
		// action.xml records a ModifyDate for each promotion that has a picture; the pictureless
		// second one has no entry.
		assertTrue(cached, cached.contains("<action actID=\"1\"><ModifyDate>2024-03-10 09:00:00</ModifyDate></action>"));
		assertFalse(cached, cached.contains("actID=\"2\""));

		list.getChildAt(2).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(2, open.getIntExtra("ActIndex", -1));
		ActionDetail detail = start(ActionDetail.class, open);
		assertEquals("家电以旧换新", detail.tvActionTitle.getText().toString());
		assertEquals("2024-03-15", detail.tvModifyDate.getText().toString());
		assertEquals("旧家电抵100元。", detail.tvInfo.getText().toString());
		// The detail shows the promotion's picture 320 px wide.
		assertEquals(320, picture(detail.getWindow().getDecorView(), R.id.ivActImage).getWidth());
	}

	@Test
	public void aPromotionPictureIsDownloadedAgainOnlyWhenItsModifyDateChanges() throws Exception {
		// The cache path is set for shop 1 before main() runs, so these File objects point where
		// the app writes.
		File first = new File(DimConst.PUB_CACHEPATH = com.lanverio.control.SystemComm.getPubCachePath(1), "act1.jpg");
		File third = new File(DimConst.PUB_CACHEPATH, "act3.jpg");
		main();
		waitFor(() -> third.exists());
		// The single & runs both deletes even if the first one fails.
		assertTrue(first.delete() & third.delete());
		// Only the third promotion's date changes.
		server.data().getJSONArray("actions").getJSONObject(2).put("ModifyDate", "2024-04-01 09:00:00");
		// A second main() loads the promotions again, which compares the cached dates.
		ViewGroup list = (ViewGroup) tab(main(), 2).findViewById(R.id.llAction);
		waitFor(() -> picture(list.getChildAt(2), R.id.ivActImage) != null);
		assertTrue(third.length() > 0);
		assertEquals(0, first.length()); // not downloaded again
		// The first date is unchanged, so that picture is not fetched again and its now missing
		// file leaves the row without a picture.
		assertNull(picture(list.getChildAt(0), R.id.ivActImage));
		String cached = new String(java.nio.file.Files.readAllBytes(new File(DimConst.PUB_CACHEPATH, "action.xml").toPath()), "UTF-8");
		assertTrue(cached, cached.contains("<action actID=\"3\"><ModifyDate>2024-04-01 09:00:00</ModifyDate></action>"));
	}

	@Test
	public void messagesTabListsTheLastTenCachedAndOpensTheirProductOrPromotion() {
		DimConst.PUB_CACHEPATH = com.lanverio.control.SystemComm.getPubCachePath(1);
		// Twelve messages go to shop 1's cache. Message 10 is a product message for product 3,
		// messages 11 and 12 are promotion messages for ids 3 and 9, and the rest are plain
		// messages.
		for (int id = 1; id <= 12; id++) {
			TMsgInfo msg = new TMsgInfo();
			msg.setMsgID(id);
			msg.setNote("消息" + id);
			msg.setDataType(id == 10 ? 1 : id == 11 || id == 12 ? 2 : 0);
			msg.setDataID(id == 10 ? 3 : id == 11 ? 3 : id == 12 ? 9 : 0);
			msg.setModifyDate("2024-03-" + (10 + id) + " 09:00:00");
			msg.writeToXML(1);
		}
		MainActivity main = main();
		main.findViewById(R.id.btnMsg).performClick();
		idle(100);
		ViewGroup list = (ViewGroup) tab(main, 3).findViewById(R.id.llMsg);
		// Only ten rows show, messages 3 to 12 in id order, so row 0 is message 3 and row 7 is
		// message 10.
		assertEquals(10, list.getChildCount());
		View first = list.getChildAt(0), product = list.getChildAt(7);
		assertEquals(asList("消息3", "普通消息", "2024-03-13"),
				asList(text(first, R.id.tvMsgCellMsgDetail), text(first, R.id.tvMsgCellType), text(first, R.id.tvMsgCellModifyDate)));
		assertEquals("商品消息", text(product, R.id.tvMsgCellType));
		product.performClick();
		assertEquals(".ProductDetail 3", opened(main, "PID"));
		assertEquals("活动消息", text(list.getChildAt(8), R.id.tvMsgCellType));
		list.getChildAt(8).performClick();
		// Message 11's promotion id 3 opens ActionDetail at list index 2.
		assertEquals(".ActionDetail 2", opened(main, "ActIndex"));
		list.getChildAt(9).performClick(); // a promotion the shop no longer lists
		first.performClick(); // a plain message
		// Neither tap started an activity, so no intent is queued.
		assertNull(opened(main, "PID"));
	}
}
