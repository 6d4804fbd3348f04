/*
 * Tests BuyCar, the cart screen. It covers row contents, the count buttons and check boxes that
 * drive the two totals, and removing an item through its minus button behind an OK/cancel prompt.
 * It also covers the checks the settle button makes before opening an order screen. Each test logs
 * in as shop 1's member and fills DimConst.buycarList with addToCart, which fetches each product
 * from the server and saves it to the cart's XML, before starting BuyCar on that list. APP_VERSION
 * decides which order or registration screen settling opens.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;
import com.lanverio.data.TBuycarInfo;
import com.lanverio.data.TProductInfo;
import com.lanverio.data.TVipInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The cart. Its helpers (log in as shop 1's member, fill the cart) serve SettleTest and CashTicketTest too. */
public class BuyCarTest extends AppTestBase {
	/** Makes the test device the stand-in's member of shop 1 (VipID 1, who has tickets), then runs Login as a user does. */
	static void login() throws Exception {
		// Edited before Login runs, so Login finds a member for this device.
		server.data().getJSONArray("members").getJSONObject(0).put("IMECode", IME);
		// Login moving on to MainActivity shows it found the member.
		assertEquals(MainActivity.class.getName(), started(start(Login.class, new Intent())).getComponent().getClassName());
	}

	/** The activity that the screen started last (and forgets it). */
	static Intent started(Activity activity) {
		// The shadow removes the intent it returns, so a second call gives the next one or null.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Adds the stand-in's products to the cart as ProductDetail's "add to cart" does. */
	static void addToCart(int... pids) throws Exception {
		for (int pid : pids) {
			TProductInfo p = new TProductInfo();
			// Calls the server on the test thread and fills the product from its reply.
			p.getCompleteInfoFromJson(new JSONObject(CloudFunction.getPInfo(DimConst.PUB_SHOPID, pid)));
			TBuycarInfo item = new TBuycarInfo(p);
			// Saved as well as listed, so the cart's XML matches DimConst.buycarList; the last
			// test reads it back.
			item.writeToXML();
			DimConst.buycarList.add(item);
		}
	}

	/** The list's row at a position, scrolled into view. */
	static View row(ListView list, int position) {
		// A ListView holds views only for visible rows, so it scrolls, lays out, and then maps the
		// position to a child index.
		list.setSelection(position);
		idle(100);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static void click(View row, int id) {
		row.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void countsAndBoxesChangeTheTotalsAndSettleOpensTheOrder() throws Exception {
		login();
		addToCart(1, 3);
		BuyCar car = start(BuyCar.class, new Intent());
		ListView list = car.findViewById(R.id.lvBuyCar);
		assertEquals(2, list.getCount());
		assertEquals("有机大米5kg", ((TextView) row(list, 0).findViewById(R.id.tvPName)).getText().toString());
		// Product 1 sells at full price, so its old-price field is hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvOrgPrice).getVisibility());
		TextView oldPrice = row(list, 1).findViewById(R.id.tvOrgPrice);
		assertEquals("￥45.00", oldPrice.getText().toString());
		assertTrue((oldPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Both rows are checked at the start: 59.0 for product 1 plus 39.9 for product 3 gives
		// 98.9.
		assertEquals("总额:  ￥98.9", text(car, R.id.tvSelMoney));

		click(row(list, 0), R.id.tvAdd);
		assertEquals("2", ((TextView) row(list, 0).findViewById(R.id.tvCount)).getText().toString());
		// Two of product 1 plus one of product 3: 2 × 59.0 + 39.9 = 157.9.
		assertEquals("合计:  ￥157.9", text(car, R.id.tvAllMoney));
		click(row(list, 0), R.id.tvSub);
		assertEquals(1, DimConst.buycarList.get(0).getBuyCount());
		// Unchecking product 3 leaves only 59.0 selected.
		click(row(list, 1), R.id.chkOne);
		assertEquals("总额:  ￥59.0", text(car, R.id.tvSelMoney));
		car.findViewById(R.id.chkAll).performClick();
		assertEquals("总额:  ￥98.9", text(car, R.id.tvSelMoney));

		// The row view is kept, since the list changes under it.
		View second = row(list, 1);
		// At a count of 1, minus asks whether to remove the item; cancel keeps both rows.
		answerCancel();
		click(second, R.id.tvSub);
		assertEquals(2, list.getCount());
		answerOk();
		click(second, R.id.tvSub);
		assertEquals(1, list.getCount());
		assertEquals("合计:  ￥59.0", text(car, R.id.tvAllMoney));

		car.findViewById(R.id.btnSettle).performClick();
		assertEquals(Settle_PT.class.getName(), started(car).getComponent().getClassName());
	}

	@Test
	public void aRowReusedForAProductAtFullPriceHidesTheOldPriceAndDiscount() throws Exception {
		login();
		// Reversed order puts the discounted product 3 first, so removing it makes product 1
		// rebind into the same row view.
		addToCart(3, 1);
		BuyCar car = start(BuyCar.class, new Intent());
		ListView list = car.findViewById(R.id.lvBuyCar);
		View first = row(list, 0);
		assertEquals(View.VISIBLE, first.findViewById(R.id.tvDis).getVisibility());
		answerOk();
		click(first, R.id.tvSub);
		assertEquals(first, row(list, 0));
		assertEquals("有机大米5kg", ((TextView) first.findViewById(R.id.tvPName)).getText().toString());
		assertEquals(View.GONE, first.findViewById(R.id.tvOrgPrice).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.tvDis).getVisibility());
	}

	@Test
	public void settleRefusesNothingChosenAnInvalidMemberAndOffersRegistrationWithoutOne() throws Exception {
		login();
		addToCart(1);
		BuyCar car = start(BuyCar.class, new Intent());
		// Rows start checked, so two clicks on the select-all box leave nothing chosen.
		car.findViewById(R.id.chkAll).performClick();
		car.findViewById(R.id.chkAll).performClick();
		car.findViewById(R.id.btnSettle).performClick();
		assertEquals("未勾选结算商品,请先选择", ShadowToast.getTextOfLatestToast());
		assertEquals("总额:  ￥0.0", text(car, R.id.tvSelMoney));

		car.findViewById(R.id.chkAll).performClick();
		// A member state of 1 makes settling refuse with a toast.
		DimConst.vipInfo.setState(1);
		car.findViewById(R.id.btnSettle).performClick();
		assertEquals("会员状态异常,请联系店铺", ShadowToast.getTextOfLatestToast());
		assertNull(started(car));

		DimConst.vipInfo = new TVipInfo(); // what Login keeps when the device has no member
		// Settling without a member offers registration; cancel opens nothing.
		answerCancel();
		car.findViewById(R.id.btnSettle).performClick();
		assertNull(started(car));
		answerOk();
		car.findViewById(R.id.btnSettle).performClick();
		Intent reg = started(car);
		assertEquals(VipDetail.class.getName(), reg.getComponent().getClassName());
		// Registration opens VipDetail with TYPE 0 under APP_VERSION 0.
		assertEquals(0, reg.getIntExtra("TYPE", -1));
		// Version 1 opens VipDetail_PF instead.
		DimConst.APP_VERSION = 1;
		answerOk();
		car.findViewById(R.id.btnSettle).performClick();
		assertEquals(VipDetail_PF.class.getName(), started(car).getComponent().getClassName());
	}

	@Test
	public void aProductChangedOnTheCloudIsRefreshedBeforeSettling() throws Exception {
		login();
		addToCart(1, 3);
		// Changes the discount price and ModifyDate on the server; the asserts show that this is
		// product 3, the cart's second item.
		server.data().getJSONArray("products").getJSONObject(2).put("DiscountPrice", "35.00")
				.put("ModifyDate", "2024-04-01 09:00:00");
		BuyCar car = start(BuyCar.class, new Intent());
		// Settling first asks whether to refresh the changed product; cancel keeps the old price
		// 39.9.
		answerCancel();
		car.findViewById(R.id.btnSettle).performClick();
		assertEquals(39.9f, DimConst.buycarList.get(1).getProductInfo().getDisPrice(), 0);
		answerOk();
		car.findViewById(R.id.btnSettle).performClick();
		// After the refresh, settling stops without opening a screen, so the new total can be
		// seen: 59.0 + 35.0 = 94.0.
		assertNull(started(car));
		assertEquals(35f, DimConst.buycarList.get(1).getProductInfo().getDisPrice(), 0);
		assertEquals("总额:  ￥94.0", text(car, R.id.tvSelMoney));
		// The refreshed price is saved to the cart's XML too.
		assertEquals(35f, TBuycarInfo.readBuyCarListFromXML().get(1).getProductInfo().getDisPrice(), 0);

		DimConst.APP_VERSION = 1;
		// With nothing left to refresh, settling under version 1 opens Settle_PF.
		car.findViewById(R.id.btnSettle).performClick();
		assertEquals(Settle_PF.class.getName(), started(car).getComponent().getClassName());
	}
}
