/*
 * Drives CloudService's data pass against the test server and checks three things: what the pass
 * stores in shop 1's cache files, which notifications it posts, and which screen a tap on each one
 * opens. Every test first makes the device shop 1's member. Most tests then create the service
 * without starting it and call pass() to run one GetCloudDataThread on the test thread. The first
 * test instead goes through ShopAd and the service's own start, so its pass runs in the background
 * and is polled for. Notifications are read from the shared NotificationManager by the id the
 * service gave them, which matches the MsgID for message notifications.
 */
package com.lanverio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lanverio.control.SystemComm;
import com.lanverio.data.TMsgInfo;
import com.lanverio.hdcloudbuy.ActionDetail;
import com.lanverio.hdcloudbuy.AppTestBase;
import com.lanverio.hdcloudbuy.CashTicket_PT;
import com.lanverio.hdcloudbuy.LoginTest;
import com.lanverio.hdcloudbuy.MainActivity;
import com.lanverio.hdcloudbuy.MyShopTest;
import com.lanverio.hdcloudbuy.ProductDetail;
import com.lanverio.hdcloudbuy.R;
import com.lanverio.hdcloudbuy.ShopAd;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** CloudService's background pass over the device's shops, its notifications and where they lead. */
public class CloudServiceTest extends AppTestBase {
	/**
	 * Built by each test in its own way, and left null when a test never builds it, which is why
	 * stopService checks it first.
	 */
	private ServiceController<CloudService> service;
	private NotificationManager nm;

	/**
	 * JUnit runs AppTestBase's set-up first, so this edit lands on data the server has just reset.
	 */
	@Before
	public void memberOfShop1() throws Exception {
		// the device's member at shop 1 (VipID 1, tickets 1 to 5)
		server.data().getJSONArray("members").getJSONObject(0).put("IMECode", IME);
		// Taken from the Robolectric application so that shadowOf(nm) sees what the service
		// posted.
		nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void stopService() {
		// Runs the service's onDestroy so it does not outlive the test.
		if (service != null) service.destroy();
	}

	/**
	 * Reads from shop 1's public cache folder, where the pass keeps ticket.xml and message.xml.
	 */
	private static String shopFile(String name) throws Exception {
		return MyShopTest.read(new File(SystemComm.getPubCachePath(1), name));
	}

	/** The message a notification's tap hands to Login. */
	private TMsgInfo message(int id) {
		return (TMsgInfo) tap(id).getParcelableExtra("MESSAGE");
	}

	private Intent tap(int id) {
		// Unwraps the notification's PendingIntent to the Intent it was built with; a missing id
		// gives a null notification and a NullPointerException here.
		return shadowOf(shadowOf(nm).getNotification(id).contentIntent).getSavedIntent();
	}

	/** One pass as the service's timer starts it, run here; then the notifications it asked for. */
	private void pass() {
		// Calling run() rather than start() makes the pass finish before this returns; idle(0)
		// then runs what it posted to the main looper.
		new GetCloudDataThread().run();
		idle(0);
	}

	/** The launcher lists the device's shops (shops.xml); the service runs without its timer. */
	private void listShop1AndCreateService() {
		MyShopTest.open(0);
		service = Robolectric.buildService(CloudService.class).create();
	}

	@Test
	public void shopAdStartsThePassThatStoresAndNotifiesAndAProductMessageOpensItsProduct() throws Exception {
		MainActivity main = LoginTest.login();
		ShopAd ad = start(ShopAd.class, LoginTest.next(main, ShopAd.class));
		// ShopAd's service start was recorded by the shadow application, and it is replayed so the
		// service receives the same intent and extras.
		Intent started = shadowOf(ad.getApplication()).getNextStartedService();
		service = Robolectric.buildService(CloudService.class, started).create().startCommand(0, 1);
		// the timer starts the first pass after 2 s; it ends with the tickets
		long deadline = System.currentTimeMillis() + 20000;
		// The pass runs on another thread, so this polls until it is no longer running and the
		// ticket file holds all five tickets, or until 20 s pass; the asserts then report a
		// timeout.
		while ((GetCloudDataThread.doing || !shopFile("ticket.xml").contains("MaxTicketID=\"5\""))
				&& System.currentTimeMillis() < deadline) {
			idle(0);
			Thread.sleep(50);
		}
		// Catches any notification posted after the loop's last check.
		idle(0);
		assertTrue(shopFile("ticket.xml").contains("IMECode=\"" + IME + "\""));
		String xml = shopFile("message.xml");
		for (int i = 1; i <= 4; i++) assertTrue(xml.contains("<message MsgID=\"" + i + "\">"));
		assertTrue(xml.contains("<MaxMsgID MaxMsgID=\"4\"/>"));
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("示例商城", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("纯牛奶整箱特价39.9元", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Notification 1 carries DataType 999; the next test shows that tapping it opens the
		// cash-ticket screen, so it is the ticket notification rather than message 1.
		assertEquals(4, message(4).getMsgID());
		assertEquals(999, message(1).getDataType());
		// tapping message 2 opens Login with it; the main window then opens product 3
		main = LoginTest.main(tap(2));
		LoginTest.next(main, ShopAd.class);
		assertEquals(3, LoginTest.next(main, ProductDetail.class).getIntExtra("PID", 0));
	}

	@Test
	public void promotionAndTicketNotificationsOpenTheirScreens() throws Exception {
		// Message 6 points at promotion 99, which the server data does not list; the last tap in
		// this test relies on that.
		server.data().getJSONArray("messages").put(new JSONObject(
				"{ShopID:1,MsgID:6,Note:'old',DataType:2,DataID:99,SendDate:'2024-03-14 09:00:00'}"));
		listShop1AndCreateService();
		pass();
		MainActivity main = LoginTest.main(tap(3));
		LoginTest.next(main, ShopAd.class);
		assertEquals(0, LoginTest.next(main, ActionDetail.class).getIntExtra("ActIndex", -1));
		main = LoginTest.main(tap(1));
		LoginTest.next(main, ShopAd.class);
		assertEquals(1, LoginTest.next(main, CashTicket_PT.class).getIntExtra("TYPE", 0));
		// a promotion no longer listed shows the promotions tab
		main = LoginTest.main(tap(6));
		LoginTest.next(main, ShopAd.class);
		// No screen opens past ShopAd; instead the main window's pager moves to tab index 2.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vPager)).getCurrentItem());
	}

	@Test
	public void everyListedShopIsAskedAndALaterPassNotifiesOnlyWhatIsNew() throws Exception {
		// The server now lists shops 1 and 2 for this device, so one pass queries both.
		server.data().getJSONObject("devices").put(IME, new org.json.JSONArray("[1,2]"));
		listShop1AndCreateService();
		pass();
		assertEquals("示例批发", String.valueOf(shadowOf(nm).getNotification(5).extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Shop 2 keeps its own MaxMsgID in its own cache folder, separate from shop 1's.
		assertTrue(MyShopTest.read(new File(SystemComm.getPubCachePath(2), "message.xml")).contains("<MaxMsgID MaxMsgID=\"5\"/>"));
		// Clearing first means the next count holds only what the second pass posts.
		nm.cancelAll();
		pass();
		// With nothing new on the server, the stored MaxMsgID and MaxTicketID keep old items from
		// being notified again.
		assertEquals(0, shadowOf(nm).size());
		server.data().getJSONArray("messages").put(new JSONObject(
				"{ShopID:1,MsgID:7,Note:'new',DataType:0,DataID:0,SendDate:'2024-03-20 09:00:00'}"));
		server.data().getJSONArray("tickets").put(new JSONObject(
				"{id:8,ShopID:1,VipID:1,TicketNo:'T1008',Money:5,ValidBegin:'2024-01-01',ValidEnd:'2099-01-01',State:0,RecTime:'2024-01-01'}"));
		// The two new notifications are message 7 and the ticket notification under id 1.
		pass();
		assertEquals(2, shadowOf(nm).size());
		assertEquals("new", message(7).getNote());
		assertEquals(999, message(1).getDataType());
		assertTrue(shopFile("ticket.xml").contains("MaxTicketID=\"8\""));
		assertTrue(shopFile("message.xml").contains("<MaxMsgID MaxMsgID=\"7\"/>"));
	}
}
