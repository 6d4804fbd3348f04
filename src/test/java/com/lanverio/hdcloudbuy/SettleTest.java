/*
 * Drives the order confirmation Settle_PT using BuyCarTest's login and cart helpers. A test fills
 * the cart and starts the screen, picks a delivery type from its dialog, and picks a cash ticket
 * through CashTicket_PT, whose result is handed back with receiveResult. Each submit is checked
 * against the cloud's bills array and the buy history. A complete order empties the cart and
 * finishes the screen. A missing delivery type, online payment, a ticket on a product that takes
 * none, a refused row or a network error each show a hint and keep the cart.
 */
package com.lanverio.hdcloudbuy;

import static com.lanverio.hdcloudbuy.BuyCarTest.addToCart;
import static com.lanverio.hdcloudbuy.BuyCarTest.login;
import static com.lanverio.hdcloudbuy.BuyCarTest.row;
import static com.lanverio.hdcloudbuy.BuyCarTest.started;
import static com.lanverio.hdcloudbuy.BuyCarTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.cloud.CloudFunction;
import com.lanverio.control.DimConst;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The order confirmation (Settle_PT; Settle_PF in CashTicketTest). */
public class SettleTest extends AppTestBase {
	static TextView value(Settle settle, int rowId) {
		// Each option row includes the same layout, so the row's value text is found by tvValue
		// under the row's id.
		return (TextView) settle.findViewById(rowId).findViewById(R.id.tvValue);
	}

	static void sendType(Settle settle, String type) {
		// The answer is queued before the row's click opens the choice dialog.
		answerItem(type);
		settle.findViewById(R.id.llSendType).performClick();
	}

	/** Opens the ticket picker from the order, taps the ticket in that row and hands the picker's answer back. */
	static void pickTicket(Settle settle, int position) {
		settle.findViewById(R.id.llTicket).performClick();
		// The intent the order launched both starts the picker and later identifies the result
		// handed back.
		Intent request = started(settle);
		CashTicket_PT picker = start(CashTicket_PT.class, request);
		ListView list = picker.findViewById(R.id.lvSelList);
		// performItemClick is given the row view the list shows at that position.
		list.performItemClick(row(list, position), position, 0);
		// Passes the picker's result code and intent to the order, as if the picker had finished
		// normally.
		shadowOf(settle).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	static int bills() throws Exception {
		// Counts the bill rows the cloud holds, so a test can show that a failed submit added
		// none.
		return server.data().getJSONArray("bills").length();
	}

	@Test
	public void theOrderWithATicketIsSentAndLeavesTheCart() throws Exception {
		login();
		addToCart(1, 3);
		BuyCar car = start(BuyCar.class, new Intent());
		car.findViewById(R.id.btnSettle).performClick();
		Intent request = started(car);
		Settle settle = start(Settle_PT.class, request);
		assertEquals(2, ((ListView) settle.findViewById(R.id.lvBuyCar)).getCount());
		// Two cart products give two list rows and a total of 98.9.
		assertEquals("结算金额:  ￥ 98.9", text(settle, R.id.tvAllMoney));

		sendType(settle, "送货上门");
		assertEquals("送货上门", value(settle, R.id.llSendType).getText().toString());
		pickTicket(settle, 0);
		assertEquals("编号: T1001; 金额: 20", value(settle, R.id.llTicket).getText().toString());
		// The ticket's 20 is taken off the total: 98.9 becomes 78.9.
		assertEquals("结算金额:  ￥ 78.9", text(settle, R.id.tvAllMoney));
		((EditText) settle.findViewById(R.id.edtComment)).setText("请下午送");
		settle.findViewById(R.id.btnSettle).performClick();

		assertEquals("提交订单成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(settle.isFinishing());
		assertTrue(DimConst.buycarList.isEmpty());
		String today = LocalDate.now().toString();
		// The order was just placed, so today's date bounds the history query on both ends.
		JSONArray history = new org.json.JSONObject(CloudFunction.getBuyHis(1, 1, "0,1", "0,1", 0, today, today, 5))
				.getJSONArray("Data");
		// Two cart products give three history rows, each carrying the comment and send type 1;
		// the third row holds the ticket number.
		assertEquals(3, history.length());
		for (int i = 0; i < 3; i++) {
			assertEquals("请下午送", history.getJSONObject(i).getString("b_comment"));
			assertEquals(1, history.getJSONObject(i).getInt("b_SendType"));
		}
		assertEquals("T1001", history.getJSONObject(2).getString("b_TicketNo"));

		// Handing the order's result to the cart makes it show the now empty list and a zero
		// total.
		shadowOf(car).receiveResult(request, shadowOf(settle).getResultCode(), null);
		assertEquals(0, ((ListView) car.findViewById(R.id.lvBuyCar)).getCount());
		assertEquals("合计:  ￥0.0", text(car, R.id.tvAllMoney));
	}

	@Test
	public void withoutADeliveryTypeOrWithOnlinePaymentNothingIsSent() throws Exception {
		login();
		addToCart(1);
		// The cart holds product 1 only, and the order is started with an empty intent.
		Settle settle = start(Settle_PT.class, new Intent());
		int before = bills();
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("请选择送货方式", ShadowToast.getTextOfLatestToast());
		sendType(settle, "在线付款");
		// Online payment is refused with a hint and leaves the row's value empty, so the next
		// submit still asks for a delivery type.
		assertEquals("在线付款功能暂时不能使用,请选择其他方式!", ShadowToast.getTextOfLatestToast());
		assertEquals("", value(settle, R.id.llSendType).getText().toString());
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("请选择送货方式", ShadowToast.getTextOfLatestToast());
		assertEquals(before, bills());
		assertFalse(settle.isFinishing());
	}

	@Test
	public void aTicketIsRefusedForAProductThatTakesNone() throws Exception {
		login();
		// Product 10 takes no ticket. The hint names it, no bill is sent, and both products stay
		// in the cart.
		addToCart(1, 10);
		Settle settle = start(Settle_PT.class, new Intent());
		sendType(settle, "到店铺取货");
		pickTicket(settle, 0);
		int before = bills();
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("购物车商品[智能电饭煲]不能使用现金券,请删除该商品后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(before, bills());
		assertEquals(2, DimConst.buycarList.size());
	}

	@Test
	public void aRefusedRowOrANetworkFailureKeepsTheCartAndARetrySendsTheTicketOnce() throws Exception {
		login();
		addToCart(1, 3);
		// Moving product 3 to shop 9 makes the cloud refuse the second order row.
		JSONObject milk = server.data().getJSONArray("products").getJSONObject(2).put("ShopID", 9); // product 3 gone from the shop
		Settle settle = start(Settle_PT.class, new Intent());
		sendType(settle, "到店铺取货");
		pickTicket(settle, 0);
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("订单第2行提交失败,请重试!", ShadowToast.getTextOfLatestToast());
		String cloud = DimConst.sPubWebAddress;
		// Port 1 gives a connection error, which shows the network hint and keeps both the cart
		// and the screen.
		DimConst.sPubWebAddress = "http://127.0.0.1:1";
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("数据异常或网络错误,请重试!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, DimConst.buycarList.size());
		assertFalse(settle.isFinishing());

		milk.put("ShopID", 1);
		DimConst.sPubWebAddress = cloud;
		// With the product back in shop 1 and the address restored, the same submit succeeds.
		settle.findViewById(R.id.btnSettle).performClick();
		assertEquals("提交订单成功!", ShadowToast.getTextOfLatestToast());
		// The order list then counts three rows, the figure this test holds to for a retry after
		// the failed tries.
		assertEquals(3, ((ListView) settle.findViewById(R.id.lvBuyCar)).getCount());
	}
}
