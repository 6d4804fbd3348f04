/*
 * Drives the cash-ticket pickers the way the app reaches them: it logs in, fills the cart, opens a
 * Settle screen, clicks its ticket row, and starts the picker with the exact intent Settle
 * launched. The PT case covers single selection: row colours, hidden checkboxes, refusal of
 * unusable tickets, and a one-ticket result. The PF case covers multi-selection totals and hands
 * the picker's result back to Settle_PF, which must fit the tickets against the bill. The last
 * case covers view mode and an empty ticket list for both pickers.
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
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanverio.data.TTicket;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Cash tickets: the member's T1001 (20, valid), T1002 (10, ends soon), T1003 (expired), T1004 (used), T1005 (not yet). */
public class CashTicketTest extends AppTestBase {
	/**
	 * Uses performItemClick with the row view from row(), so the list's OnItemClickListener runs
	 * as it would for a real tap; the id argument is always 0.
	 */
	static void tap(ListView list, int position) {
		list.performItemClick(row(list, position), position, 0);
	}

	@Test
	public void ptShowsTheTicketsInTheirColoursAndReturnsOnlyAValidOne() throws Exception {
		login();
		addToCart(1);
		Settle settle = start(Settle_PT.class, new Intent());
		settle.findViewById(R.id.llTicket).performClick();
		CashTicket_PT picker = start(CashTicket_PT.class, started(settle));
		ListView list = picker.findViewById(R.id.lvSelList);
		assertEquals(5, list.getCount());
		// Expected colours by row: valid T1001 and used T1004 are grayblack, T1002 (ends soon) is
		// grayred, and expired T1003 and not-yet T1005 are darkred.
		int[] colours = { R.color.grayblack, R.color.grayred, R.color.darkred, R.color.grayblack, R.color.darkred };
		for (int i = 0; i < 5; i++) {
			TextView date = row(list, i).findViewById(R.id.tvValidDate);
			assertEquals(picker.getResources().getColor(colours[i]), date.getCurrentTextColor());
			// The PT picker selects one ticket by tapping, so every row hides its checkbox.
			assertEquals(View.GONE, row(list, i).findViewById(R.id.ckOne).getVisibility());
		}
		assertEquals("编号: T1001", ((TextView) row(list, 0).findViewById(R.id.tvTicketCode)).getText().toString());

		// Tapping the expired row and the used row both raise the same out-of-range toast and
		// leave the picker open.
		tap(list, 2);
		assertEquals("该现金券超出有效期范围,请重新选择", ShadowToast.getTextOfLatestToast());
		// Clearing the toast makes sure the next assertion sees a toast from the second tap, not
		// the one left over from the first.
		ShadowToast.reset();
		tap(list, 3);
		assertEquals("该现金券超出有效期范围,请重新选择", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		// The ends-soon ticket is still usable, so tapping it finishes the picker with result code
		// 1 and a one-element "TICKET" list holding T1002 with face value 10.
		tap(list, 1);
		assertTrue(picker.isFinishing());
		assertEquals(1, shadowOf(picker).getResultCode());
		ArrayList<TTicket> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("TICKET");
		assertEquals(1, picked.size());
		assertEquals("T1002", picked.get(0).getTicketNo());
		assertEquals(10, picked.get(0).getMoney());
	}

	@Test
	public void pfPicksSeveralTotalsThemAndSettlePfFitsThemNeverBelowZero() throws Exception {
		// Setting shop 1's VersionType to "1" makes login choose the PF screens; the next
		// assertion confirms that Settle_PF launches CashTicket_PF.
		server.data().getJSONObject("sys").getJSONObject("1").put("VersionType", "1");
		login();
		addToCart(9);
		Settle settle = start(Settle_PF.class, new Intent());
		settle.findViewById(R.id.llTicket).performClick();
		// The request intent is kept because receiveResult needs it below to route the picker's
		// answer back to Settle.
		Intent request = started(settle);
		assertEquals(CashTicket_PF.class.getName(), request.getComponent().getClassName());
		CashTicket_PF picker = start(CashTicket_PF.class, request);
		ListView list = picker.findViewById(R.id.lvSelList);
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ckOne).getVisibility());

		// The expired ticket is refused both by a row tap and by a direct checkbox click, and its
		// checkbox is left unchecked.
		tap(list, 2);
		assertEquals("该现金券超出有效期范围,请重新选择", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		CheckBox expired = row(list, 2).findViewById(R.id.ckOne);
		expired.performClick();
		assertEquals("该现金券超出有效期范围,请重新选择", ShadowToast.getTextOfLatestToast());
		assertFalse(expired.isChecked());
		// Running total: tap row 0 gives 20; check row 1 gives 30; tap row 0 again deselects it,
		// giving 10; chkAll gives 30, so select-all takes only the two usable tickets; a second
		// chkAll gives 0; a third reselects both before saving.
		tap(list, 0);
		assertEquals("合计面值:  ￥20.0", text(picker, R.id.tvAllMoney));
		row(list, 1).findViewById(R.id.ckOne).performClick();
		assertEquals("合计面值:  ￥30.0", text(picker, R.id.tvAllMoney));
		tap(list, 0);
		assertEquals("合计面值:  ￥10.0", text(picker, R.id.tvAllMoney));
		picker.findViewById(R.id.chkAll).performClick();
		assertEquals("合计面值:  ￥30.0", text(picker, R.id.tvAllMoney));
		picker.findViewById(R.id.chkAll).performClick();
		assertEquals("合计面值:  ￥0.0", text(picker, R.id.tvAllMoney));
		picker.findViewById(R.id.chkAll).performClick();
		picker.findViewById(R.id.btnSave).performClick();
		assertEquals(1, shadowOf(picker).getResultCode());
		// Delivers the picker's result intent to Settle as onActivityResult would, using the
		// original request and code 1.
		shadowOf(settle).receiveResult(request, 1, shadowOf(picker).getResultIntent());

		TextView ticket = settle.findViewById(R.id.llTicket).findViewById(R.id.tvValue);
		assertEquals("编号: T1001; 金额: 20\n编号: T1002; 金额: 10", ticket.getText().toString());
		// After the 20 and 10 tickets are applied, the settle amount shown is 0.0 and not a
		// negative number.
		assertEquals("结算金额:  ￥ 0.0", text(settle, R.id.tvAllMoney));
		// Idling lets the posted layout pass run, so the line count and the height grown for the
		// two ticket lines are measured.
		idle(100);
		assertEquals(2, ticket.getLineCount());
		assertTrue(ticket.getLayoutParams().height >= 2 * ticket.getLineHeight());
	}

	@Test
	public void theViewModeIgnoresTapsAndWithoutTicketsThePickersSayNone() throws Exception {
		login();
		// In TYPE_VIEW mode a tap on the first, valid ticket does not finish the screen.
		CashTicket_PT view = start(CashTicket_PT.class, new Intent().putExtra("TYPE", CashTicket.TYPE_VIEW));
		tap((ListView) view.findViewById(R.id.lvSelList), 0);
		assertFalse(view.isFinishing());

		// With the server's ticket array empty, each picker shows the no-tickets toast and an
		// empty list.
		server.data().put("tickets", new JSONArray());
		CashTicket_PT pt = start(CashTicket_PT.class, new Intent());
		assertEquals("没有可用的现金券.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView) pt.findViewById(R.id.lvSelList)).getCount());
		ShadowToast.reset();
		CashTicket_PF pf = start(CashTicket_PF.class, new Intent());
		assertEquals("没有可用的现金券.", ShadowToast.getTextOfLatestToast());
		// Select-all on an empty list and then save gives the nothing-selected toast, and the
		// picker stays open.
		pf.findViewById(R.id.chkAll).performClick();
		pf.findViewById(R.id.btnSave).performClick();
		assertEquals("未选择现金券!", ShadowToast.getTextOfLatestToast());
		assertFalse(pf.isFinishing());
	}
}
