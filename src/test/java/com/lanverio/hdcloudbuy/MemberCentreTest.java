/*
 * Checks the member-centre tab before and after a member registers. It logs in, switches to the
 * tab, and checks which rows refuse with a toast and which start a screen, reading the launched
 * activity's short class name through opened(). Registration is driven on a real VipDetail whose
 * text rows are answered by answerRow as InputText would. The result is then passed back to
 * MainActivity, so the header and the row behaviour can be checked again.
 */
package com.lanverio.hdcloudbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lanverio.control.DimConst;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The member centre, MainActivity's fifth tab. */
public class MemberCentreTest extends AppTestBase {
	/** Logs in to shop 1 (Login's real run), opens MainActivity as Login starts it and shows its fifth tab. */
	static MainActivity memberTab() {
		MainActivity main = TabsTest.main();
		main.findViewById(R.id.btnAbout).performClick();
		// Idling lets the pager finish moving to the fifth page before rows are clicked.
		idle(500);
		return main;
	}

	/** Clicks a row and hands back a text result (code 1, as InputText returns) for the screen it started. */
	static void answerRow(Activity screen, int rowId, String value) {
		screen.findViewById(rowId).performClick();
		// The result is delivered against the exact intent the row started, with code 1 and a
		// "RESULT" extra, which is what the screen expects back from text input.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 1,
				new Intent().putExtra("RESULT", value));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String opened(Activity a, int rowId) {
		a.findViewById(rowId).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		// getShortClassName gives the name relative to the package, such as ".BuyCar"; null means
		// the click started nothing.
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void memberCentreShowsTheMemberAndOpensEachRow() throws Exception {
		MainActivity main = memberTab();
		// The fifth tab is page index 4.
		assertEquals(4, main.vPager.getCurrentItem());
		assertEquals("点击注册新会员", text(main, R.id.tvVipName));
		// Without a registered member, the purchase history and cash-ticket rows start nothing and
		// show their own toasts, which differ only in punctuation.
		assertNull(opened(main, R.id.llBuyHistory));
		assertEquals("请先注册会员!", ShadowToast.getTextOfLatestToast());
		assertNull(opened(main, R.id.llCashTicket));
		assertEquals("请先注册会员...", ShadowToast.getTextOfLatestToast());
		assertEquals(".BuyCar", opened(main, R.id.llBuyCar));
		assertEquals(".AboutShop", opened(main, R.id.llAbout));
		assertEquals(".CtRecordLv", opened(main, R.id.llCtRecord));
		assertEquals(".QRCodeShow", opened(main, R.id.llQRCode));
		// Opening the QR-code row is expected to write QRCode.jpg into the cache path.
		assertTrue(new File(DimConst.PUB_CACHEPATH, "QRCode.jpg").length() > 0);

		// both the header and the settings row open the member screen (a new member: TYPE 0)
		main.findViewById(R.id.llSet).performClick();
		// Before registration the settings row opens the member screen with TYPE 0.
		assertEquals(0, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("TYPE", -1));
		main.findViewById(R.id.rlVip).performClick();
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		VipDetail vip = start(VipDetail.class, open.intent);
		answerRow(vip, R.id.llName, "李四");
		answerRow(vip, R.id.llPassword, "654321");
		answerRow(vip, R.id.llTel, "13900000009");
		answerRow(vip, R.id.llAddress, "示例市东路9号");
		answerOk(); // no invite code: register all the same
		vip.btnSave.performClick();
		assertTrue(vip.isFinishing());
		// Forwarding VipDetail's own result code and intent lets MainActivity refresh its header
		// from the new member.
		shadowOf(main).receiveResult(open.intent, shadowOf(vip).getResultCode(), shadowOf(vip).getResultIntent());
		assertEquals("李四", text(main, R.id.tvVipName));
		assertEquals("13900000009", text(main, R.id.tvVipTel));
		assertEquals("示例市东路9号", text(main, R.id.tvVipAddress));
		// Once registered, the purchase history row opens BuyHistory instead of showing a toast.
		assertEquals(".BuyHistory", opened(main, R.id.llBuyHistory));
		main.findViewById(R.id.llCashTicket).performClick();
		Intent tickets = shadowOf(main).getNextStartedActivity();
		assertEquals(CashTicket_PT.class.getName(), tickets.getComponent().getClassName());
		// From the member centre, the cash-ticket screen is opened with TYPE 1.
		assertEquals(1, tickets.getIntExtra("TYPE", 0));
		main.findViewById(R.id.llSet).performClick();
		// After registration the settings row asks for TYPE 1 instead of 0.
		assertEquals(1, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("TYPE", -1));
	}
}
