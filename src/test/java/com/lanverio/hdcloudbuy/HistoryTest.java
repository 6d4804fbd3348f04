/*
 * Drives the member's history screens the way a user reaches them. It sets the device id, logs in,
 * clicks a member-centre row, and starts whatever activity that click launched. Expected lists are
 * computed from today's date, because the server data places records at day offsets from now, so
 * the tests hold on any day of the month. A month picker sets both a year-month label and a tag
 * holding the month's first and last day; the search then asks the server for that range. The
 * error cases break one server row, point DimConst.sPubWebAddress at a port that refuses
 * connections, or pick a month with no data.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.control.DimConst;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchase history (BuyHistory) and cash ticket records (CtRecordLv), opened from the member centre. */
public class HistoryTest extends AppTestBase {
	/** The stand-in's member of shop 1 (VipID 1) has this device. */
	static final String MEMBER_IME = "860000000000002";

	/** Logs in to shop 1 from this device (Login's real run) and shows MainActivity's member tab. */
	static MainActivity memberCentre(String device) {
		// The device id is set on the shadow TelephonyManager before login, because login picks
		// the member whose IMECode matches the device.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(device);
		MainActivity main = MemberCentreTest.memberTab();
		// Idling lets work posted during login and the tab change finish before the caller clicks
		// rows.
		idle(500);
		return main;
	}

	/** Clicks a row of the member centre and starts the screen it opens as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openRow(MainActivity main, int rowId) {
		main.findViewById(rowId).performClick();
		// getNextStartedActivity consumes the intent; if the click started nothing, the following
		// line throws a NullPointerException and the test fails.
		Intent intent = shadowOf(main).getNextStartedActivity();
		try {
			// The cast is unchecked, so a caller whose T differs from the launched class gets a
			// ClassCastException at the assignment. A missing class is rethrown as an
			// AssertionError.
			return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Picks the month in the month picker the date row opens (its day is the 1st). */
	static void pickMonth(Activity screen, int dateRowId, int year, int month) {
		screen.findViewById(dateRowId).performClick();
		// This assumes the click opened a DatePickerDialog; any other latest dialog fails with a
		// ClassCastException.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month is zero-based, as in DatePicker, so month 1 means February.
		picker.updateDate(year, month, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void purchaseHistoryListsTheMonthsBillsAndOpensAProduct() {
		BuyHistory history = openRow(memberCentre(MEMBER_IME), R.id.llBuyHistory);
		LocalDate today = LocalDate.now();
		// The label defaults to the current month: the first seven characters of the ISO date, its
		// year and month.
		assertEquals(today.toString().substring(0, 7), history.tvDate.getText().toString());

		history.btnSearch.performClick();
		ListView list = history.lvBuyHistory;
		assertEquals(3, list.getAdapter().getCount()); // bills 1-3 are today's, bill 4 is 40 days old
		// Passing null as convertView builds a fresh row, so the texts come from the adapter and
		// not from a recycled view.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("有机大米5kg", text(row, R.id.tvPName));
		assertEquals(today.toString(), text(row, R.id.tvDate));
		// The row shows unit price 59.0, quantity 2.0, and line total 59.0 × 2 = 118.0.
		assertEquals("￥ 59.0", text(row, R.id.tvNowPrice));
		assertEquals("X2.0", text(row, R.id.tvCount));
		assertEquals("=118.0", text(row, R.id.tvTotal));
		assertIcon(R.drawable.complete, row); // bill state 0 and sent
		assertIcon(R.drawable.wait, list.getAdapter().getView(1, null, list));
		assertEquals("合计消费金额:  ￥ 127.9", history.tvAllMoney.getText().toString());

		// Clicking the first line opens ProductDetail with that line's product id 1 in "PID".
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(ProductDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("PID", 0));
		list.performItemClick(null, 2, 2); // the cash-ticket line (p_id 2) has no product page
		assertNull(shadowOf(history).getNextStartedActivity());
	}

	private static void assertIcon(int drawableId, View row) {
		// Drawables loaded from the same resource share a ConstantState, so comparing the states
		// checks which icon is set even though getDrawable returns a new object each time.
		assertSame(row.getResources().getDrawable(drawableId).getConstantState(),
				row.findViewById(R.id.ivState).getBackground().getConstantState());
	}

	@Test
	public void ticketRecordsListTheChosenMonthsRecords() {
		CtRecordLv records = openRow(memberCentre(MEMBER_IME), R.id.llCtRecord);
		ListView list = (ListView) records.findViewById(R.id.lvCtRecord);
		records.findViewById(R.id.btnSave).performClick();
		LocalDate today = LocalDate.now();
		// The expected list is derived from today, not hard-coded, because an offset such as -10
		// days falls in the previous month early in a month.
		assertEquals(recordsOfMonth(today), ticketNos(list));
		// The row is located by ticket number, so the test does not rely on the order the server
		// returns records in.
		View used = list.getAdapter().getView(ticketNos(list).indexOf("T1004"), null, list);
		assertEquals("已使用", text(used, R.id.tvCTstate));
		assertEquals("￥30.00", text(used, R.id.ctRecordMoney));
		assertEquals("编号: T1004", text(used, R.id.ctRecordCode));
		assertEquals("时间: " + today + " 10:00:00", text(used, R.id.ctRecordDate)); // used today
		assertEquals("消费赠送", text(used, R.id.ctRecordNote));
		View unused = list.getAdapter().getView(ticketNos(list).indexOf("T1005"), null, list);
		assertEquals("未使用", text(unused, R.id.tvCTstate));

		LocalDate before = today.minusDays(60);
		// Sixty days back, with getMonthValue() - 1 converting to the picker's zero-based month.
		pickMonth(records, R.id.llCtDate, before.getYear(), before.getMonthValue() - 1);
		assertEquals(before.withDayOfMonth(1) + "," + before.withDayOfMonth(before.lengthOfMonth()),
				records.findViewById(R.id.llCtDate).findViewById(R.id.tvValue).getTag());
		records.findViewById(R.id.btnSave).performClick();
		// Only T1003, at -60 days, can fall in that month: T1001 and T1002 are at least 40 days
		// later, more than any month's length.
		assertEquals(Arrays.asList("T1003"), ticketNos(list));
	}

	/** The member's tickets whose record time (RecTime, for the used T1004 its UseTime) lies in the month. */
	private static List<String> recordsOfMonth(LocalDate month) {
		// Each ticket's offset is applied to today, and the ticket is kept when the resulting
		// YearMonth equals that of the given date.
		String[] nos = { "T1001", "T1002", "T1003", "T1004", "T1005" };
		int[] days = { -10, -20, -60, 0, 0 }; // as cloud-data.json gives them
		List<String> in = new ArrayList<String>();
		for (int i = 0; i < nos.length; i++) {
			if (YearMonth.from(LocalDate.now().plusDays(days[i])).equals(YearMonth.from(month))) {
				in.add(nos[i]);
			}
		}
		return in;
	}

	private static List<String> ticketNos(ListView list) {
		List<String> nos = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// substring(4) drops the four-character "编号: " prefix, so "编号: T1004" becomes "T1004".
			nos.add(text(list.getAdapter().getView(i, null, list), R.id.ctRecordCode).substring(4));
		}
		return nos;
	}

	@Test
	public void pickedMonthsRunFromTheirFirstToTheirLastDay() {
		// Both screens are started directly without logging in, since picking a month only updates
		// local views.
		BuyHistory history = start(BuyHistory.class, new Intent());
		CtRecordLv records = start(CtRecordLv.class, new Intent());
		View ctDate = records.findViewById(R.id.llCtDate).findViewById(R.id.tvValue);
		// Each case is a year, a zero-based month, the expected label, and the expected tag. Month
		// 1 of 2023 is February with 28 days, month 1 of 2024 is a leap February with 29, and
		// month 11 is December with 31.
		String[][] cases = { { "2023", "1", "2023-02", "2023-02-01,2023-02-28" },
				{ "2024", "1", "2024-02", "2024-02-01,2024-02-29" }, { "2025", "11", "2025-12", "2025-12-01,2025-12-31" } };
		for (String[] c : cases) {
			int year = Integer.parseInt(c[0]), month = Integer.parseInt(c[1]);
			pickMonth(history, R.id.llDate, year, month);
			assertEquals(c[2], history.tvDate.getText().toString());
			assertEquals(c[3], history.tvDate.getTag());
			// The dialog is read after it has closed; the title is expected as year, 年, one-based
			// month, 月.
			assertEquals(year + "年" + (month + 1) + "月", shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getTitle());
			pickMonth(records, R.id.llCtDate, year, month);
			assertEquals(c[2], ((TextView) ctDate).getText().toString());
			assertEquals(c[3], ctDate.getTag());
		}
	}

	@Test
	public void purchaseHistoryHintsAtABadRowAndAnEmptyMonth() throws Exception {
		// Removing product 3's "standard" field makes bill 2 fail to parse, so the toast names the
		// 2nd packet and only two rows remain, totalling 88.0.
		server.data().getJSONArray("products").getJSONObject(2).remove("standard"); // product 3, bill 2
		JSONArray bills = server.data().getJSONArray("bills");
		bills.getJSONObject(0).put("SendState", 0); // bill states (0, 0) and (1, 1): neither is completed
		bills.getJSONObject(2).put("SendState", 1);
		BuyHistory history = openRow(memberCentre(MEMBER_IME), R.id.llBuyHistory);
		history.btnSearch.performClick();
		assertTrue(ShadowToast.showedToast("解析第2个JSON数据包失败 "));
		ListView list = history.lvBuyHistory;
		assertEquals(2, list.getAdapter().getCount());
		assertIcon(R.drawable.wait, list.getAdapter().getView(0, null, list));
		assertIcon(R.drawable.wait, list.getAdapter().getView(1, null, list));
		assertEquals("合计消费金额:  ￥ 88.0", history.tvAllMoney.getText().toString());

		DimConst.sPubWebAddress = "http://127.0.0.1:1"; // no cloud: the old rows go
		history.btnSearch.performClick();
		// With the server unreachable, a new search clears the rows listed before.
		assertEquals(0, list.getAdapter().getCount());

		// The address is restored first, so the empty result below comes from January of last year
		// having no bills, not from a failed connection.
		DimConst.sPubWebAddress = server.getAddress();
		pickMonth(history, R.id.llDate, LocalDate.now().getYear() - 1, 0);
		history.btnSearch.performClick();
		assertEquals("所选时间段内没有找到消费记录,请重新选择日期查询!", ShadowToast.getTextOfLatestToast());
		assertEquals("合计消费金额:  ￥ 0.0", history.tvAllMoney.getText().toString());
	}

	@Test
	public void ticketRecordsSkipABadRowAndKeepTheirRowsWhenNoneCome() throws Exception {
		JSONObject t1005 = server.data().getJSONArray("tickets").getJSONObject(4);
		t1005.put("RecTime", t1005.getString("RecTime").substring(0, 10)); // too short to be a record time
		CtRecordLv records = openRow(memberCentre(MEMBER_IME), R.id.llCtRecord);
		ListView list = (ListView) records.findViewById(R.id.lvCtRecord);
		records.findViewById(R.id.btnSave).performClick();
		List<String> listed = recordsOfMonth(LocalDate.now());
		// The bad packet is expected to be numbered by this month's record count, so T1005 is the
		// last record the reply carries.
		assertTrue(ShadowToast.showedToast("解析第" + listed.size() + "个JSON数据包失败 "));
		listed.remove("T1005");
		assertEquals(listed, ticketNos(list));

		// Unlike BuyHistory, an empty month here keeps the rows already listed, as the following
		// assertion checks.
		pickMonth(records, R.id.llCtDate, LocalDate.now().getYear() - 1, 0);
		records.findViewById(R.id.btnSave).performClick();
		assertEquals("所选时间段内没有找到消费记录,请重新选择日期查询!", ShadowToast.getTextOfLatestToast());
		assertEquals(listed, ticketNos(list));
	}
}
