/*
 * JUnit tests, run under Robolectric, that drive the app's CloudFunction calls against a local
 * CloudServer and feed the replies to the app's data parsers. One server is started on a free port
 * for the whole class. Before each test its data is reset and DimConst.sPubWebAddress is pointed
 * at it again, so every CloudFunction call reaches it. The helpers rows, ids and pids check that a
 * reply's Err is 0, unwrap its Data array and pull one integer field from each row.
 */
package com.lanverio.cloud;

import static org.junit.Assert.*;

import com.lanverio.control.DimConst;
import com.lanverio.data.*;

import java.io.ByteArrayInputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.*;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloudstub.CloudServer;

/**
 * The stand-in cloud server's rules, checked through the app's own CloudFunction calls and parsers,
 * on the app's host (Robolectric), so the SOAP client runs as the app runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFunctionTest {
	/**
	 * DEV is a device with no membership or shop list when a test starts; MEMBER_DEV is already
	 * member 1 in shop 1 and member 2 in shop 2.
	 */
	static final String DEV = "860000000000001", MEMBER_DEV = "860000000000002";
	/**
	 * ISO yyyy-MM-dd text of the day the class loads, matching the date part of server dates such
	 * as b_BillDate.
	 */
	static final String TODAY = LocalDate.now().toString();
	static CloudServer server;

	/**
	 * Port 0 lets the system pick a free port; getAddress then gives the URL that all calls use.
	 */
	@BeforeClass
	public static void startServer() throws Exception { server = CloudServer.start(0); }

	@AfterClass
	public static void stopServer() { server.stop(); }

	@Before
	public void resetServer() {
		// Each test begins from the server's initial data, since several tests change it through
		// server.data() or by storing members and orders.
		server.reset();
		// Set again before each test because transportFailureGivesTheEmptyAnswers points it at
		// other ports.
		DimConst.sPubWebAddress = server.getAddress();
	}

	static JSONArray rows(String reply) throws Exception {
		JSONObject o = new JSONObject(reply);
		// The whole reply is the assertion message, so a nonzero Err shows the server's answer.
		assertEquals(reply, 0, o.getInt("Err"));
		return o.getJSONArray("Data");
	}

	static List<Integer> ids(JSONArray a, String key) throws Exception {
		List<Integer> out = new ArrayList<>();
		// Rows are read in reply order, so comparing lists also checks order; a row without the
		// key throws JSONException.
		for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i).getInt(key));
		return out;
	}

	static List<Integer> pids(boolean isNew, boolean isDis, boolean isStar, int cls, int from, int step) throws Exception {
		// Asks shop 1 for at most step rows starting at the 1-based position from, with the given
		// list flags and class; class 0 leaves the list unfiltered. Every row must parse as a
		// simple product before its id is taken.
		JSONArray a = rows(CloudFunction.getPList(1, from, step, isNew, isDis, isStar, cls));
		for (int i = 0; i < a.length(); i++) assertTrue(new TProductInfo().getSimpInfoFromJSON(a.getJSONObject(i)));
		return ids(a, "p_id");
	}

	/**
	 * day(-45) is the ISO date 45 days before today.
	 */
	static String day(int offset) { return LocalDate.now().plusDays(offset).toString(); }

	@Test
	public void productListsPageAndFilter() throws Exception {
		// The new list holds 1, 3, 5, 6, 8, 10 and 12. From 1 with step 4 gives the first four,
		// from 5 gives the last three although step allows six, and from 20 lies past the end.
		assertEquals(List.of(1, 3, 5, 6), pids(true, false, false, 0, 1, 4));
		assertEquals(List.of(8, 10, 12), pids(true, false, false, 0, 5, 6));
		assertEquals(List.of(), pids(true, false, false, 0, 20, 6));
		// The discount list holds seven products, so the page from position 7 holds only 13.
		assertEquals(List.of(3, 4, 5, 7, 10, 11), pids(false, true, false, 0, 1, 6));
		assertEquals(List.of(13), pids(false, true, false, 0, 7, 6));
		assertEquals(List.of(1, 5, 8, 13), pids(false, false, true, 0, 1, 10));
		// Class 3 narrows the same discount list to 10, 11 and 13.
		assertEquals(List.of(10, 11, 13), pids(false, true, false, 3, 1, 6));
		assertEquals(List.of(1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13), pids(false, false, false, 0, 1, 50)); // 2 is not listed
		// Row index 2 must exist, so shop 1 has at least three classes.
		assertTrue(new TClassInfo().getInfoFromJson(rows(CloudFunction.getPClass(1)).getJSONObject(2)));

		TProductInfo p = new TProductInfo();
		// getPInfo's reply is parsed whole as the complete product, not through rows.
		assertTrue(p.getCompleteInfoFromJson(new JSONObject(CloudFunction.getPInfo(1, 10))));
		assertEquals(List.of("/img/big/p10_1.jpg", "/img/big/p10_2.jpg", "/img/big/p10_3.jpg"), p.getBigImgList());
		assertEquals(299f, p.getDisPrice(), 0.001);
		// An unknown product id gives a reply with a nonzero Err.
		assertNotEquals(0, new JSONObject(CloudFunction.getPInfo(1, 99)).getInt("Err"));

		// GetModPList names the products whose ModifyDate differs from the one sent
		String sent = "{\"Data\":[{\"p_id\":1,\"ModifyDate\":\"2024-03-01 09:00:00\"},{\"p_id\":3,\"ModifyDate\":\"2020-01-01 00:00:00\"}]}";
		// Product 1 is sent with the server's own ModifyDate and product 3 with an older one, so
		// only 3 is named.
		assertEquals(List.of(3), ids(rows(CloudFunction.getModPList(1, sent)), "p_id"));
		// Products row 0 is product 1; a new date there makes the sent date differ, so 1 joins the
		// result.
		server.data().getJSONArray("products").getJSONObject(0).put("ModifyDate", "2025-01-01 00:00:00");
		assertEquals(List.of(1, 3), ids(rows(CloudFunction.getModPList(1, sent)), "p_id"));
	}

	@Test
	public void messagesNewerThanTheSentId() throws Exception {
		// Each shop asks for messages above its own MaxMsgID: above 2 in shop 1 gives 3 and 4,
		// above 0 in shop 2 gives its one message, 5.
		String ask = "{\"Data\":[{\"ShopID\":1,\"MaxMsgID\":2},{\"ShopID\":2,\"MaxMsgID\":0}]}";
		JSONArray shops = rows(CloudFunction.GetAllMsgList(ask));
		assertEquals(List.of(1, 2), ids(shops, "ShopID"));
		assertEquals(List.of(3, 4), ids(shops.getJSONObject(0).getJSONArray("MsgList"), "MsgID"));
		assertEquals(List.of(5), ids(shops.getJSONObject(1).getJSONArray("MsgList"), "MsgID"));
		JSONArray all = rows(CloudFunction.getMsgList(1, 0));
		// From id 0, shop 1 returns four messages of mixed DataType, and the second parses as a
		// TMsgInfo.
		assertEquals(List.of(0, 1, 2, 1), ids(all, "DataType"));
		assertTrue(new TMsgInfo().getDataFromJson(all.getJSONObject(1)));
		// The second argument is the highest id already held, so 3 leaves only 4.
		assertEquals(List.of(4), ids(rows(CloudFunction.getMsgList(1, 3)), "MsgID"));
		assertEquals(3, rows(CloudFunction.getActionList(1)).length());
		assertTrue(new TActionInfo().getInfoFromJSON(rows(CloudFunction.getActionList(1)).getJSONObject(1)));
	}

	@Test
	public void ticketStatesAndNewTickets() throws Exception {
		// Arguments in the order the GetAllTicketList entries below use: shop 1, member 1, 3
		// warning days, highest held ticket id 0, so all five tickets come back.
		JSONArray t = rows(CloudFunction.getTicket(1, 1, 3, 0));
		assertEquals(List.of(1, 2, 3, 4, 5), ids(t, "id"));
		assertEquals(List.of(0, 1, 2, 0, 2), ids(t, "State_Ex")); // valid, ends in 3 days, expired, used, not begun
		assertEquals(List.of(0, 0, 0, 1, 0), ids(t, "State"));
		assertTrue(new TTicket().getDataFromJson(t.getJSONObject(0)));
		// With 0 warning days, ticket 2 is no longer flagged as ending soon and shows State_Ex 0.
		assertEquals(List.of(0, 0, 2, 0, 2), ids(rows(CloudFunction.getTicket(1, 1, 0, 0)), "State_Ex"));
		// Only ids above the held id 3 are returned.
		assertEquals(List.of(4, 5), ids(rows(CloudFunction.getTicket(1, 1, 3, 3)), "id"));
		// Row 0 is ticket 1; ending two days ahead puts it inside the 3-day warning, so its
		// State_Ex becomes 1.
		server.data().getJSONArray("tickets").getJSONObject(0).put("ValidEnd", day(2) + " 12:00:00");
		assertEquals(1, rows(CloudFunction.getTicket(1, 1, 3, 0)).getJSONObject(0).getInt("State_Ex"));

		String ask = "{\"Data\":[{\"ShopID\":1,\"IMECode\":\"" + MEMBER_DEV + "\",\"WarnDay\":3,\"MaxTicketID\":3},"
				+ "{\"ShopID\":2,\"IMECode\":\"" + MEMBER_DEV + "\",\"WarnDay\":3,\"MaxTicketID\":6},"
				+ "{\"ShopID\":1,\"IMECode\":\"" + DEV + "\",\"WarnDay\":3,\"MaxTicketID\":0}]}";
		// The member device asks for shops 1 and 2; DEV asks for shop 1 but is no member there.
		JSONArray shops = rows(CloudFunction.GetAllTicketList(ask));
		assertEquals(List.of(1, 2), ids(shops, "ShopID")); // the unregistered device has no entry
		assertEquals(List.of(1, 2), ids(shops, "VipID"));
		// Shop 1 above id 3 gives 4 and 5; shop 2 above id 6 gives none, though the shop keeps its
		// entry.
		assertEquals(List.of(4, 5), ids(shops.getJSONObject(0).getJSONArray("TicketList"), "id"));
		assertEquals(0, shops.getJSONObject(1).getJSONArray("TicketList").length());
	}

	@Test
	public void registerFindAndEditMembers() throws Exception {
		// DEV is not yet a member of shop 1.
		assertEquals(0, rows(CloudFunction.getVipInfoByIMEICode(1, DEV)).length());
		TVipInfo v = new TVipInfo();
		assertTrue(v.getInfoFromJSON(rows(CloudFunction.getVipInfoByTel(1, "13900000001")).getJSONObject(0)));
		// The lookup by phone returns the member's stored password.
		assertEquals("123456", v.getPassword());
		// Member template: the first %s takes the device id, the second the phone number.
		String json = "{\"VipID\":0,\"IMECode\":\"%s\",\"name\":\"李四\",\"Tel\":\"%s\",\"Password\":\"1\",\"State\":0}";
		// -1 for a device that is already a member, -2 for a phone number already used, -3 for
		// text that is not JSON; a valid new member gets its new VipID, 3, and may carry photo
		// bytes.
		assertEquals(-1, CloudFunction.regVip(1, String.format(json, MEMBER_DEV, "13700000000"), null));
		assertEquals(-2, CloudFunction.regVip(1, String.format(json, DEV, "13900000001"), null));
		assertEquals(-3, CloudFunction.regVip(1, "not json", null));
		assertEquals(3, CloudFunction.regVip(1, String.format(json, DEV, "13700000000"), new byte[] { 1, 2, 3 }));
		v = new TVipInfo();
		// The new member is now found by DEV's device id.
		assertTrue(v.getInfoFromJSON(rows(CloudFunction.getVipInfoByIMEICode(1, DEV)).getJSONObject(0)));
		assertEquals(3, v.getVipID());
		assertEquals("李四", v.getName());
		// Shops 1 and 2 together now list three members, the new one included.
		assertEquals(3, rows(CloudFunction.GetAllVipList("{\"Data\":[{\"ShopID\":1},{\"ShopID\":2}]}")).length());

		// EditVip changes the member; linking member 1 to this device moves its device id
		v = new TVipInfo();
		// Member 1 is fetched by phone, given a new device id and address, and sent back whole
		// through toJson.
		v.getInfoFromJSON(rows(CloudFunction.getVipInfoByTel(1, "13900000001")).getJSONObject(0));
		v.setIMECode("860000000000009");
		v.setAddress("新地址");
		// editVip takes the shop, then the VipID; 1 is its success answer here.
		assertEquals(1, CloudFunction.editVip(1, 1, v.toJson().toString(), null));
		JSONObject m = rows(CloudFunction.getVipInfoByIMEICode(1, "860000000000009")).getJSONObject(0);
		assertEquals(1, m.getInt("VipID"));
		assertEquals("新地址", m.getString("Address"));
		assertEquals("120", m.getString("Intergral")); // the server's own fields stay
		// The old device id no longer finds a member in shop 1, as the link moved.
		assertEquals(0, rows(CloudFunction.getVipInfoByIMEICode(1, MEMBER_DEV)).length());
		// An unknown VipID gives -4.
		assertEquals(-4, CloudFunction.editVip(1, 99, v.toJson().toString(), null));
	}

	static JSONObject billRow(int pid, float price, String ticketNo) throws Exception {
		// One bill line for member 1, quantity 1, with the discount price equal to the price; an
		// empty ticket number means no ticket is used.
		TBillInfo b = new TBillInfo();
		b.setVipID(1); b.setPid(pid); b.setQuantity(1); b.setPrice(price); b.setDiscountprice(price); b.setTicketNo(ticketNo);
		return b.toJson();
	}

	@Test
	public void ordersAreStoredAndUseTheirTicket() throws Exception {
		// Product 3 at 39.9, plus a ticket line for T1001 at -20 on product 2, which the product
		// list leaves out.
		String order = new JSONObject().put("Data", new JSONArray().put(billRow(3, 39.9f, "")).put(billRow(2, -20, "T1001"))).toString();
		// A stored order answers 3 here; the refusals below answer the index of the refused row,
		// or -1 for an empty order.
		assertEquals(3, CloudFunction.upBuyDetail(1, order));
		// Using T1001 marks member 1's first ticket as used, State 1.
		assertEquals(1, rows(CloudFunction.getTicket(1, 1, 3, 0)).getJSONObject(0).getInt("State"));
		assertEquals(1, CloudFunction.upBuyDetail(1, order)); // the ticket row (index 1) cannot use T1001 again
		assertEquals(-1, CloudFunction.upBuyDetail(1, "{\"Data\":[]}"));
		// Product 99 does not exist, so row 0 is refused.
		assertEquals(0, CloudFunction.upBuyDetail(1, "{\"Data\":[" + billRow(99, 1, "") + "]}"));
		assertEquals(1, CloudFunction.upBuyDetail(1, "{\"Data\":[" + billRow(4, 1, "") + "," + billRow(2, -50, "T1003") + "]}")); // expired

		// Today's history for member 1 holds the earlier bills 1, 2 and 3 and the two lines just
		// stored, 6 and 7; every row parses as TBuyHistoryInfo.
		JSONArray today = rows(CloudFunction.getBuyHis(1, 1, "0,1", "0,1", 0, TODAY, TODAY, -1));
		assertEquals(List.of(1, 2, 3, 6, 7), ids(today, "b_detail_id"));
		for (int i = 0; i < today.length(); i++) assertTrue(new TBuyHistoryInfo().getDataFromJson(today.getJSONObject(i)));
		// Row 3 is bill 6, the product line of the stored order, with the product, class and
		// member names joined in and today's bill date.
		JSONObject mine = today.getJSONObject(3);
		assertEquals("纯牛奶整箱", mine.getString("p_name"));
		assertEquals("食品饮料", mine.getString("pc_ClassName"));
		assertEquals("张三", mine.getString("v_name"));
		assertEquals(TODAY, mine.getString("b_BillDate").substring(0, 10));
		// Row 4, bill 7, keeps the ticket number it used.
		assertEquals("T1001", today.getJSONObject(4).getString("b_TicketNo"));
		// A last argument of 3 leaves only the two stored lines.
		assertEquals(List.of(6, 7), ids(rows(CloudFunction.getBuyHis(1, 1, "0,1", "0,1", 0, TODAY, TODAY, 3)), "b_detail_id"));
		assertEquals(List.of(1), ids(rows(CloudFunction.getBuyHis(1, 1, "0", "1", 0, TODAY, TODAY, -1)), "b_detail_id"));
		// The range 45 to 35 days back holds only bill 4.
		assertEquals(List.of(4), ids(rows(CloudFunction.getBuyHis(1, 1, "0,1", "0,1", 0, day(-45), day(-35), -1)), "b_detail_id"));
		// Member 2 has no bills in shop 1 today.
		assertEquals(0, rows(CloudFunction.getBuyHis(1, 2, "0,1", "0,1", 0, TODAY, TODAY, -1)).length());

		// ticket records: received (by RecTime) and used (by the time of use) within the dates
		JSONArray rec = rows(CloudFunction.getCtRecord(1, 1, TODAY, TODAY));
		List<String> nos = new ArrayList<>();
		for (int i = 0; i < rec.length(); i++) {
			TCtRecordInfo r = new TCtRecordInfo();
			assertTrue(r.getDataFromJson(rec.getJSONObject(i)));
			nos.add(r.getCtTicketNo() + "/" + r.getCtState());
		}
		// Three records fall on today, in this order; T1005 is received but not used.
		assertEquals(List.of("T1001/1", "T1004/1", "T1005/0"), nos);
		JSONArray old = rows(CloudFunction.getCtRecord(1, 1, day(-61), day(-59)));
		// Joined into one string so a single assertion checks both the count and the ticket number
		// of the record from about 60 days back.
		assertEquals("1 T1003", old.length() + " " + old.getJSONObject(0).getString("TicketNo"));
	}

	@Test
	public void shopsOfTheDeviceAndVersion() throws Exception {
		// DEV starts with no shops.
		assertEquals(0, rows(CloudFunction.GetShopList_IMECode(DEV)).length());
		TShopInfo s = new TShopInfo();
		// AddShop_IMECode answers with the added shop's row.
		assertTrue(s.getInfoFromJson(rows(CloudFunction.AddShop_IMECode(DEV, 1)).getJSONObject(0)));
		assertEquals("示例商城", s.getShopName());
		// Adding shop 1 a second time leaves one entry, as the list below shows only 1 and 3.
		CloudFunction.AddShop_IMECode(DEV, 1);
		CloudFunction.AddShop_IMECode(DEV, 3);
		// An unknown shop id is refused with a nonzero Err.
		assertNotEquals(0, new JSONObject(CloudFunction.AddShop_IMECode(DEV, 42)).getInt("Err"));
		assertEquals(List.of(1, 3), ids(rows(CloudFunction.GetShopList_IMECode(DEV)), "ShopID"));
		// DelShop_IMECode answers "0" on success and something else for a shop no longer in the
		// list.
		assertEquals("0", CloudFunction.DelShop_IMECode(DEV, 1));
		assertNotEquals("0", CloudFunction.DelShop_IMECode(DEV, 1));
		assertEquals(List.of(3), ids(rows(CloudFunction.GetShopList_IMECode(DEV)), "ShopID"));
		// The member device's shops carry its VipIDs.
		assertEquals(List.of(1, 2), ids(rows(CloudFunction.GetShopList_IMECode(MEMBER_DEV)), "VipID"));
		assertEquals(List.of(1, 2), ids(rows(CloudFunction.getShopList(1)), "ShopID"));
		assertEquals("010-88880001", rows(CloudFunction.getShopInfo(1)).getJSONObject(0).getString("Tel"));

		// Version and ForceVer are joined into one string for one assertion.
		assertEquals("1.0/0", rows(CloudFunction.GetCloudBuyVerInfo(0)).getJSONObject(0).getString("Ver") + "/"
				+ rows(CloudFunction.GetCloudBuyVerInfo(0)).getJSONObject(0).getInt("ForceVer"));
		// After the change, both GetCloudBuyVerInfo and getShopInfo report the new version data.
		server.data().getJSONObject("version").put("Ver", "2.0").put("ForceVer", 1);
		assertEquals("2.0", rows(CloudFunction.GetCloudBuyVerInfo(0)).getJSONObject(0).getString("Ver"));
		assertEquals(1, rows(CloudFunction.getShopInfo(1)).getJSONObject(0).getInt("ForceVer"));
	}

	@Test
	public void advertsSettingsAboutAndFiles() throws Exception {
		// Advert image ids depend on both shop and slot.
		assertEquals(101, CloudFunction.getAdvertImgID(1, DimConst.OpenAdvImgPos));
		assertEquals(104, CloudFunction.getAdvertImgID(1, DimConst.RollAdvImgID3Pos));
		assertEquals(203, CloudFunction.getAdvertImgID(2, DimConst.RollAdvImgID2Pos));
		assertEquals(0, CloudFunction.getAdvertImgID(9, DimConst.RollAdvImgID2Pos)); // a shop with no advert slots
		// The image comes back as Base64 text; ImageIO must be able to read the decoded bytes as a
		// picture.
		byte[] img = Base64.getDecoder().decode(CloudFunction.getAdvertImg(102));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(img)));
		// An unknown advert id gives the empty string.
		assertEquals("", CloudFunction.getAdvertImg(999));

		// VersionType differs per shop; setSysValue answers 0, and the new value is read back.
		assertEquals("0", rows(CloudFunction.getSysValue(1, "VersionType")).getJSONObject(0).getString("SysValue"));
		assertEquals("1", rows(CloudFunction.getSysValue(2, "VersionType")).getJSONObject(0).getString("SysValue"));
		assertEquals(0, CloudFunction.setSysValue(1, "VersionType", "1", "test"));
		assertEquals("1", rows(CloudFunction.getSysValue(1, "VersionType")).getJSONObject(0).getString("SysValue"));

		TAboutShopInfo about = new TAboutShopInfo();
		assertTrue(about.getDataFromJson(rows(CloudFunction.getAboutShopInfo(1)).getJSONObject(0)));
		assertEquals("/img/about1_1.jpg", about.getImgPath1());

		// Product and about images, the apk and an unknown path; each image answered with 200 must
		// also decode.
		assertEquals(List.of(200, 200, 200, 404), List.of(get("/img/big/p1_1.jpg"), get(about.getImgPath1()),
				get("/apk/HdCloudBuy.apk"), get("/img/unknown.jpg")));
	}

	/** GETs a path; for an image, checks that it decodes. */
	static int get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + path).openConnection();
		// The body is read only for a .jpg answered with 200.
		if (c.getResponseCode() == 200 && path.endsWith(".jpg")) assertNotNull(ImageIO.read(c.getInputStream()));
		// The response code is cached, so this second call sends no new request.
		return c.getResponseCode();
	}

	/** Posts a SOAP 1.2 call for GetPClass with or without the auth header; returns status and body. */
	static String post(String service, boolean auth) throws Exception {
		// The header is added only when auth is true, inside the same namespace as the call.
		String header = auth ? "<v:Header><a:auth xmlns:a=\"http://vipcenter.shop.example\"><a:UserName>u</a:UserName>"
				+ "<a:Password>p</a:Password></a:auth></v:Header>" : "";
		String env = "<v:Envelope xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\">" + header
				+ "<v:Body><n:GetPClass xmlns:n=\"http://vipcenter.shop.example\"><ShopID>1</ShopID></n:GetPClass></v:Body></v:Envelope>";
		HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + service).openConnection();
		// setDoOutput makes this a POST carrying the envelope.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		c.getOutputStream().write(env.getBytes(StandardCharsets.UTF_8));
		int code = c.getResponseCode();
		// A non-200 body is read from the error stream, where HttpURLConnection puts it.
		return code + " " + new String((code == 200 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void callsWithoutTheAuthHeaderAreRefused() throws Exception {
		// Both service paths must apply the same rule.
		for (String service : List.of("/axis2/services/wsVipCenter", "/axis2/services/testfw")) {
			String refused = post(service, false);
			// Without the header the answer is 500 with a SOAP Fault; with it, 200 and the class
			// list.
			assertTrue(refused, refused.startsWith("500 ") && refused.contains("Fault"));
			String answered = post(service, true);
			assertTrue(answered, answered.startsWith("200 ") && answered.contains("食品饮料"));
		}
	}

	@Test
	public void transportFailureGivesTheEmptyAnswers() throws Exception {
		int closedPort;
		// Binding port 0 and closing it leaves a port where nothing listens, so connections are
		// refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		DimConst.sPubWebAddress = "http://127.0.0.1:" + closedPort;
		// Transport failures give "" for text answers, 0 for advert ids and -100 for numeric
		// results.
		assertEquals("", CloudFunction.getPClass(1));
		assertEquals("", CloudFunction.getAdvertImg(101));
		assertEquals(0, CloudFunction.getAdvertImgID(1, 3));
		assertEquals(-100, CloudFunction.regVip(1, "{}", null));
		assertEquals(-100, CloudFunction.setSysValue(1, "VersionType", "0", ""));

		// A second server shows calls work again at a new address; once it stops, the same address
		// fails again.
		CloudServer other = CloudServer.start(0);
		DimConst.sPubWebAddress = other.getAddress();
		assertNotEquals("", CloudFunction.getPClass(1));
		other.stop();
		assertEquals("", CloudFunction.getPClass(1));

		// a reply whose result is empty (a nil return) is no advert id: 0, as for a failure
		com.sun.net.httpserver.HttpServer nil = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers every request with a SOAP body whose return element is empty.
		nil.createContext("/", ex -> {
			byte[] reply = "<v:Envelope xmlns:v=\"http://www.w3.org/2003/05/soap-envelope\"><v:Body><r><return/></r></v:Body></v:Envelope>".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		nil.start();
		DimConst.sPubWebAddress = "http://127.0.0.1:" + nil.getAddress().getPort();
		// The empty return yields 0.
		assertEquals(0, CloudFunction.getAdvertImgID(1, 3));
		// stop(0) closes at once, without waiting for open exchanges.
		nil.stop(0);
	}
}
